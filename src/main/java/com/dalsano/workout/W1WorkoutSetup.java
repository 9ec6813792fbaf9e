/*
 * Lets the user choose a workout type. Each button stores a workout number in the workoutno field
 * and opens the matching setup screen. onPause saves that number under "workoutno" in the "BOOM"
 * preferences, where WorkoutSetupDetail reads it. The LivestrongService path opens
 * LivestrongHomeActivity directly when logged in; otherwise it first runs LivestrongMenuActivity
 * for a result and opens the home screen only on RESULT_OK.
 */
package com.dalsano.workout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.dalsano.H;
import com.dalsano.NBActivity;
import com.dalsano.PowerupSetup;
import com.dalsano.R;
import com.dalsano.livestrong.LivestrongHomeActivity;
import com.dalsano.livestrong.LivestrongMenuActivity;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.util.Typefaces;

public class W1WorkoutSetup extends NBActivity  implements H{

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.w1workoutsetup_layout);
	   	   getActivityHelper().setupActionBar("BOOM",0);
	   	Typeface tf = Typefaces.get(this, "fonts/Gotham-Black.otf");

	   	((Button) findViewById(R.id.basicworkoutbutton)).setTypeface(tf);
	   	((Button) findViewById(R.id.intervalbutton)).setTypeface(tf);
	   	((Button) findViewById(R.id.powerupbutton)).setTypeface(tf);
	   	((Button) findViewById(R.id.livestrongworkoutbutton)).setTypeface(tf);
	   	// When LivestrongService already reports a login, the entry button and its caption are set
	   	// to GONE, which also frees their layout space.
	   	if (LivestrongService.getInstance().isLoggedIn()) {
	   		findViewById(R.id.livestrongworkoutbutton).setVisibility(View.GONE); 
	   		findViewById(R.id.livestrongtext).setVisibility(View.GONE); 	   		
	   	}
		
	}
	/**
	 * Starts at 0 and is written on every pause, so leaving without making a choice stores 0.
	 */
	int workoutno;
	
	   @Override
	    public void onPause() {
		   super.onPause();
	      	// The launched screen is only created after this onPause has returned, so the new
	      	// number is committed before WorkoutSetupDetail reads it in its onResume.
	      	SharedPreferences.Editor editor= getSharedPreferences("BOOM", MODE_PRIVATE).edit();
		   editor.putInt("workoutno", workoutno);
		   editor.commit();
	   }
	   
	   @Override
	   public void onResume() {
		   super.onResume();
		   
	   }

	  private static final int LIVESTRONG_SIGNIN = 1;
	   public boolean onPrepareOptionsMenu(Menu menu) {
		   	   menu.removeItem(R.id.workoutMenuItem);
		   	   return true;
		   	   }
	   
	   
	   
	   public void quickstart(View v)
	   {
		   
	   }
	  public void basicworkout(View v)
	  {
		  
		   // Stores the ordinal of Wo.WORKOUT; intervaltraining and powerup store their own
		   // ordinals the same way before starting their screens.
		   workoutno=Wo.WORKOUT.ordinal();
		   Intent i=new Intent(this,WorkoutSetupDetail.class);
		   startActivity(i);
	  }
	  public void intervaltraining(View v)
	  {
		   workoutno=Wo.INTERVAL.ordinal();
		   Intent i=new Intent(this,WorkoutSetupDetail.class);
		   startActivity(i);
	  }
	  
	  public void powerup(View v)
	  {
		   workoutno=Wo.GAMEDAY.ordinal();
		   Intent i=new Intent(this,PowerupSetup.class);
		   startActivity(i);
	  }
	  
	   public void livestrongWorkout(View v) {
	    if (LivestrongService.getInstance().isLoggedIn()) {
	     startActivity(new Intent(this,LivestrongHomeActivity.class));
	    } else {
	     startActivityForResult(new Intent(this, LivestrongMenuActivity.class), LIVESTRONG_SIGNIN);
	    }
	   }
	   
	   @Override 
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK) {
	     
	     switch (requestCode) {
	     // Only the sign-in request code is handled, and only on RESULT_OK; a cancelled sign-in
	     // starts nothing.
	     case LIVESTRONG_SIGNIN:
	      startActivity(new Intent(this,LivestrongHomeActivity.class));
	      break;
	     }
	    }
	   } 

}
