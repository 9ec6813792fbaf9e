/*
 * Summary and launch screen for one workout: it shows total time, the playlist name, the number of
 * chosen coaching messages and two toggles, and it starts P2NewPlayer. onResume rebuilds every row
 * from the "BOOM" preferences. That includes the workout type from "workoutno", which selects the
 * header image, the analytics event and where the time row leads. onPause and onActivityResult
 * save the toggles through saveSettings. quickstart starts the player directly, or goes through
 * LivestrongMenuActivity first when livestrongView is checked without a login.
 */
package com.dalsano.workout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dalsano.Analytics;
import com.dalsano.CheckBoom;
import com.dalsano.Coachinator;
import com.dalsano.EditCoaches;
import com.dalsano.H;
import com.dalsano.Intervals1;
import com.dalsano.NBActivity;
import com.dalsano.R;
import com.dalsano.SpliText;
import com.dalsano.livestrong.LivestrongHomeActivity;
import com.dalsano.livestrong.LivestrongMenuActivity;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.music.MusicSetupActivity;
import com.dalsano.music.P2NewPlayer;
import com.dalsano.music.Player;
import com.dalsano.util.Typefaces;

public class WorkoutSetupDetail extends NBActivity {
	  /**
	   * Request code for the sign-in screen; onActivityResult starts the player only for this code
	   * with RESULT_OK.
	   */
	  private static final int LIVESTRONG_SIGNIN = 1;
  SpliText timeView;
    SpliText musicView;
    SpliText attaboysView;
    CheckBoom cheersview;
    CheckBoom livestrongView;
    /**
     * Set in onResume; workouttime and quickstart switch on it, so both rely on onResume having
     * run.
     */
    H.Wo workouttype;

    public static final String LIVESTRONG_WORKOUT = "livestrong_workout";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workoutdetail_layout);
        getActivityHelper().setupActionBar("BOOM",0);

        timeView = (SpliText)findViewById(R.id.workouttimebutton);
        musicView = (SpliText)findViewById(R.id.musicbutton);
        attaboysView = (SpliText)findViewById(R.id.attaboybutton);
        cheersview = (CheckBoom)findViewById(R.id.cheersbutton);
        livestrongView = (CheckBoom)findViewById(R.id.livestrongbutton);
        Typeface tf = Typefaces.get(this, "fonts/Gotham-Black.otf");
        timeView.setTypeface(tf);
        musicView.setTypeface(tf);
        attaboysView.setTypeface(tf);
        ((Button)findViewById(R.id.quickstartbutton)).setTypeface(tf);

        // Created once and reused by each onResume to count the coaching messages shown in the
        // attaboys row.
        coach = new Coachinator(this);
    }

    Coachinator coach = null;
    
    @Override
    public void onPause() {
        super.onPause();
        saveSettings();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(R.id.workoutMenuItem);
        return true;
    }

    /**
     * Turning cheers on also sets autoshare once and logs that; nothing here turns autoshare off.
     * The livestrong flag is saved as true only while LivestrongService reports a login, so a
     * checked box with no login stores false.
     */
    private void saveSettings() {
	    SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
     SharedPreferences.Editor editor = settings.edit(); 
     
     editor.putBoolean(PREF_CHEERS, cheersview.isChecked());
     if (cheersview.isChecked() && !settings.getBoolean("autoshare", false)) {
      editor.putBoolean("autoshare", true);
      Analytics.send(this, "Settings","autoshare_on");
     } 
     editor.putBoolean(LIVESTRONG_WORKOUT, livestrongView.isChecked() && LivestrongService.getInstance().isLoggedIn());
     editor.commit();
    }
    

    @Override
    public void onResume() {
        super.onResume();
        ImageView im = (ImageView)findViewById(R.id.topImage);
        SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE); 
        Typeface gothamType = Typefaces.get(this, "fonts/Gotham-Black.otf");
        // Reads the number W1WorkoutSetup saved on pause, defaulting to 0.
        workouttype=Coachinator.eworkout(settings.getInt("workoutno", 0));
        
        int nc=coach.getCoachingCount(true);

        // The time row shows totalmillis of a newly built Player, formatted by
        // P2NewPlayer.hmsfrommillis, rather than the raw workoutminutes value.
        String totalTime = P2NewPlayer.hmsfrommillis(new Player(this).totalmillis);
        timeView.init(R.drawable.workout_icon_time,getString(R.string.time),totalTime,R.drawable.chevron_dark);
        musicView.init(R.drawable.workout_icon_music,getString(R.string.music),settings.getString("playlistname", ""),R.drawable.chevron_dark);
        attaboysView.init(R.drawable.workout_icon_attaboys,getString(R.string.athlete_coach_messages),String.format("%d chosen", nc),R.drawable.chevron_dark);
        
        String fbtoken = settings.getString("fbtoken", null);
        
        // Cheers starts checked only when fbtoken exists and PREF_CHEERS is on, and it is disabled
        // without fbtoken.
        cheersview.init(R.string.cheers, R.drawable.workout_icon_getcheers, fbtoken != null &&  settings.getBoolean(PREF_CHEERS, false));
        cheersview.setTypeface(gothamType);
        cheersview.setEnabled(fbtoken != null);

        livestrongView.init(R.string.livestrong, R.drawable.livestrong_icon, settings.getBoolean(LIVESTRONG_WORKOUT, false));
        livestrongView.setTypeface(gothamType);
        livestrongView.setEnabled(LivestrongService.getInstance().isLoggedIn());
        livestrongView.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
          // The listener flips the inner checkbox itself. Turning it on without fbtoken reverts it
          // and shows a dialog; with fbtoken it sets autoshare if that was off.
          livestrongView.cbx.setChecked(!livestrongView.cbx.isChecked());
          if (livestrongView.isChecked()) {
           SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE); 
           String fbtoken = settings.getString("fbtoken", null);
           if (fbtoken == null) {
            livestrongView.setChecked(false);
            new AlertDialog.Builder(WorkoutSetupDetail.this).setTitle("Livestrong")
            .setMessage("Please log in to Facebook to share your Livestrong workout")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() { 
              
              @Override public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
              }
             }).show(); 
               
             
            
           } else {
            // if the user turns on livestrong sign him up for autoshare if not already active 
            SharedPreferences.Editor editor = settings.edit(); 
            if (!settings.getBoolean("autoshare", false)) {
             editor.putBoolean("autoshare", true );
             editor.commit();
            }
           }
          } 
         }
        });
        
        // GAMEDAY and INTERVAL get their own header and analytics event; every other type falls to
        // the basic workout case.
        switch (workouttype) {
            case GAMEDAY: im.setImageResource(R.drawable.workout_header_powerup);
                          Analytics.send(this, "workout","powerup","powerup");
                          break;
            case INTERVAL:  
                          im.setImageResource(R.drawable.workout_header_interval);
                          Analytics.send(this, "workout","interval","interval");
                          break;
            default:
                          im.setImageResource(R.drawable.workout_header_basic);
                          Analytics.send(this, "workout","basic_workout","basic_workout");
                          break;
        }

        // Runs last, so the final check state comes from PREF_CHEERS alone, replacing the
        // fbtoken-gated value passed to init above.
        cheersview.setChecked(settings.getBoolean(PREF_CHEERS, false));
    }

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     // Settings are saved first, so the livestrong flag reflects the new login before the player
     // starts.
     if (requestCode == LIVESTRONG_SIGNIN && resultCode == RESULT_OK) {
      saveSettings();
      // SINGLE_TOP reuses a player already on top of the stack. "com.dalsano.start" tells it to
      // begin.
      startActivity(new Intent(this, P2NewPlayer.class ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("com.dalsano.start", true));
      
     }
    }
    
    public void workouttime(View v) {
    // For GAMEDAY the time row does nothing; INTERVAL opens Intervals1 and any other type
    // TimeSetup, both with request code 1.
    switch (workouttype) {
    case GAMEDAY:
        break;
    case INTERVAL: 
    	startActivityForResult(new Intent(this, Intervals1.class ),1);
     break;
    default:
    	startActivityForResult(new Intent(this, TimeSetup.class ),1);
     break; }
 }
       
    
    public void musicbutton(View v) {
		startActivityForResult(new Intent(this, MusicSetupActivity.class),2);
	}
	 public void attaboybutton(View v) {
	   	   startActivity(new Intent(this, EditCoaches.class));
	}
	 
	 private static final String PREF_CHEERS = "replycheers";

	 public void startLivestrong() {
	  if (LivestrongService.getInstance().isLoggedIn()) {
	   startActivity(new Intent(this,LivestrongHomeActivity.class));
	  } else {
	   startActivityForResult(new Intent(this, LivestrongMenuActivity.class), LIVESTRONG_SIGNIN);
	  }
	 }
	 
   /**
    * First logs a quick-start event for the workout type, with none for GAMEDAY. A checked
    * livestrong toggle without a login goes to sign-in, and its RESULT_OK starts the player;
    * otherwise the player starts at once.
    */
   public  void quickstart(View v) {
     
   switch (workouttype) {
   	case GAMEDAY: 
          break;
	case INTERVAL:
    
           Analytics.send(this, "workout","interval","interval>quick_start");

	   break;
	default: 

           Analytics.send(this, "workout","basic_workout","basic_workout>quick_start");
	   break;
    }
   
    if (livestrongView.isChecked() && !LivestrongService.getInstance().isLoggedIn()) {
     startLivestrong(); 
    } else {
     startActivity(new Intent(this, P2NewPlayer.class ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("com.dalsano.start", true)); 
    }

   }
 


}
