/*
 * Runs the home screen: on every resume it rebuilds the layout, styles the buttons and countdown
 * labels, and on the first resume of an instance it starts and binds the reveal service and
 * registers a receiver for its "Updated" and "Alarm" broadcasts. Reveal data reaches the screen
 * three ways: through the service connection, through the "Updated" broadcast, and by a direct
 * query when the service is already bound. Each path hands the data to setRevealHome, which passes
 * it to the Countdown. The Countdown is built with this activity, which is also a RevealCallback;
 * revealStart and revealEnd swap the main image, logo, reveal button and countdown views. The
 * button handlers open other screens, and the ones that need the network are gated on a
 * connectivity check.
 */
package com.dalsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsano.livestrong.LivestrongHomeActivity;
import com.dalsano.livestrong.LivestrongMenuActivity;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.plist.DataModel;
import com.dalsano.reveal.Countdown;
import com.dalsano.reveal.Reveal;
import com.dalsano.reveal.RevealCallback;
import com.dalsano.reveal.RevealService;
import com.dalsano.util.ImageDownloader;
import com.dalsano.util.Typefaces;
import com.dalsano.workout.W1WorkoutSetup;

public class NikeBOOM extends NBActivity implements H, RevealCallback

{
	private static final String TAG = "NikeBOOM";
	/**
	 * Gates the debug logging throughout this class.
	 */
	static final boolean DBG = true;

	String folder;
	int sportno = 8;
	String versionname = "";

	private static final int LIVESTRONG_SIGNIN = 1;


	volatile SharedPreferences settings;
	volatile int remainingcount = 0;
	volatile TextView downloadremainingbutton = null;
	boolean internetconnected = false;
	boolean mIsBound = false;
	
	/**
	 * Created in onResume whenever it is null and nulled in onStop, so each stop and resume cycle
	 * gets a fresh Countdown bound to the newly inflated views.
	 */
	private Countdown reveal_timer = null;
	ImageView homeMainImage = null;
	ImageView homeLogoImage = null;
	Button revealButton = null;
	RelativeLayout countdownWrapper = null;
	
	/**
	 * Set when the bind connects and reset to null on disconnect; onResume checks it before
	 * querying the service.
	 */
	RevealService rService = null;

	/**
	 * Doubles as a once-per-instance flag: non-null means the service was started and bound and
	 * the receiver was registered. onDestroy unregisters it and sets it back to null.
	 */
	private DownloadBroadcastReceiver dlbr = null;
	
	/**
	 * Latest reveal data; revealStart builds the home image path from it.
	 */
	DataModel data = null;
	
	@Override 
	public void onCreate(Bundle savedInstanceState){
		if(DBG) Log.d("MEMORY", "NikeBoom" +" onCreate");
		super.onCreate(savedInstanceState);
		
		PackageManager packageManager = this.getPackageManager();
		PackageInfo pi;
		try {
			// Looks up this app's own package to read its version name; if the lookup fails,
			// versionname keeps its empty default.
			pi = packageManager.getPackageInfo("com.dalsano", 0);
			versionname = pi.versionName; 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		settings = this.getSharedPreferences("BOOM",MODE_PRIVATE);

		folder = new Coachinator(this).folder;
		new Coachinator(this).realize_resource_files();
	}

	@Override
	public void onPause(){
		super.onPause();
		if(DBG) Log.d("NikeBOOM", " in onPause");
	}

	@Override
	public void onStop(){
		super.onStop();
		// The timer is cleared before being dropped, and the null field makes the next onResume
		// build a new one.
		reveal_timer.clear();
		reveal_timer = null;
		
	}

	/**
	 * Unbinds only if the last bindService call reported success, then clears the flag so a second
	 * call does nothing.
	 */
	public void doUnbindService(){
		if(mIsBound){
			unbindService(sConnection);
			mIsBound=false;
		}
	}
	
	@Override
	public void onDestroy(){
		if(DBG) Log.d("MEMORY", "NikeBoom" +" onDestroy");
		super.onDestroy();
		
		// Pairs with the one-time setup in onResume; dlbr is nulled so nothing keeps the
		// unregistered receiver.
		doUnbindService();
		if(dlbr!=null){
			unregisterReceiver(dlbr);
		}
		dlbr=null;
		Log.i("NikeBOOM", "ONDESTROY CALLED");
	}

	private ServiceConnection sConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// The cast relies on the binder being the in-process RevealService's LocalBinder.
			rService = ((RevealService.LocalBinder) service).getService();

			// Pulls data only when the service reports it has been updated; otherwise the screen
			// waits for the "Updated" broadcast or the next resume.
			if(rService.updated==true){
				if(DBG) Log.d(TAG, "'updated' bool is true");
				data = rService.getCurrentRevealData(); 
				setRevealHome(data);
			}
		
		}

		public void onServiceDisconnected(ComponentName arg0) {
			rService = null;
		}
	};

	/**
	 * Pushes the data to the current Countdown if there is one; between onStop and the next
	 * onResume there is no timer, and the call only logs.
	 */
	private void setRevealHome(DataModel data) {
		if(data!= null &&data.getStatus() != DataModel.ScheduleStatus.HIBERNATE){
		}

			if (reveal_timer != null){
				reveal_timer.setData(data);
			}
			Log.i("NikeBOOM", "setRevealHome set a reveal_timer with data");		

	}


	@Override
	public void onResume(){
		if(DBG) Log.d("MEMORY", "NikeBoom" +" onResume");
		super.onResume();
		System.gc();

		Analytics.send(this, "home");
		
        internetconnected = detectConnection(this);
        
        // Runs only on the first resume of this instance, because dlbr stays set until onDestroy.
        // startService keeps the service running apart from the binding, and BIND_AUTO_CREATE lets
        // the bind create it as well.
        if (dlbr == null){
			startService(new Intent(this, RevealService.class));
			
   			mIsBound = bindService(new Intent(this, RevealService.class), sConnection, Context.BIND_AUTO_CREATE);
   			Log.i("NikeBOOM", "mIsBound: " + mIsBound);
    		
    		dlbr = new DownloadBroadcastReceiver(); 
            // Accepts both "Updated" and "Alarm", the two actions the receiver tells apart.
            IntentFilter filter = new IntentFilter("Updated"); 
            filter.addAction("Alarm");
            
            registerReceiver(dlbr, filter);
            
            Log.i("NikeBOOM", "Bound to Nike Service");
        }
        
        // The layout is inflated again on every resume, so the view fields and the Countdown's
        // text views are looked up afresh below.
        setContentView(R.layout.homepage_layout);
        getActivityHelper().setupActionBar("BOOM", 0);
        
        final Typeface tf = Typefaces.get(this, "fonts/Gotham-Black.otf");
        
        homeMainImage = (ImageView)findViewById(R.id.boommainimage);
        homeLogoImage = (ImageView)findViewById(R.id.boomlogoimage);
        revealButton = (Button)findViewById(R.id.reveal);
        
            ((Button)findViewById(R.id.reveal)).setTypeface(tf);
            ((Button)findViewById(R.id.workout)).setTypeface(tf);
            ((Button)findViewById(R.id.sparqrated)).setTypeface(tf);
            ((Button)findViewById(R.id.gearup)).setTypeface(tf);
            
            
        countdownWrapper = (RelativeLayout) findViewById(R.id.reveal_wrapper);
        
        final Typeface cf = Typefaces.get(this, "fonts/HelveticaLTStd-UltraComp.otf");
        
        TextView reveal_countdown_hours_label = (TextView) countdownWrapper.findViewById(R.id.reveal_countdown_hours_label);
        
        TextView reveal_countdown_mins_label = (TextView) countdownWrapper.findViewById(R.id.reveal_countdown_mins_label);
        TextView reveal_countdown_secs_label = (TextView) countdownWrapper.findViewById(R.id.reveal_countdown_secs_label);
        TextView reveal_countdown_until_label = (TextView) countdownWrapper.findViewById(R.id.reveal_countdown_until_label);
        TextView reveal_countdown_days_label = (TextView) countdownWrapper.findViewById(R.id.reveal_countdown_days_label);
        
        reveal_countdown_hours_label.setTypeface(cf);
        reveal_countdown_mins_label.setTypeface(cf);
        reveal_countdown_secs_label.setTypeface(cf);
        reveal_countdown_until_label.setTypeface(cf);
        reveal_countdown_days_label.setTypeface(cf);
        
        TextView daysCountdown = (TextView) countdownWrapper.findViewById(R.id.reveal_countdown_days);
        TextView timeCountdown = (TextView) countdownWrapper.findViewById(R.id.reveal_countdown);
        
        // A timer that survived since the last resume is pointed at the new text views rather than
        // recreated.
        if (reveal_timer == null){
        	reveal_timer = new Countdown(this, daysCountdown, timeCountdown);
        }else{
            reveal_timer.setTextViews(daysCountdown, timeCountdown);
        }
        reveal_timer.context = this;
        
        // Colours the last text line of these two buttons white; see setlastbuttonline.
        setlastbuttonline((Button)findViewById(R.id.workout), Color.WHITE);
        setlastbuttonline((Button)findViewById(R.id.sparqrated), Color.WHITE);

        // On later resumes the service is already bound and the connection callback will not run
        // again, so the data is refreshed and shown directly here.
        if(rService != null){
			rService.refresh();
			data = rService.getCurrentRevealData(); 
        	
        	if(data != null){
        		Log.i("NikeBOOM", "data IS NOT null" );
        		setRevealHome(data);
        	}else{
        		Log.i("NikeBOOM", "data IS null" );
        	}
        }else{
    		Log.i("NikeBOOM", "rService IS null" );  	
        }
        if(DBG)Log.d("MEMORY", Long.toString( android.os.Debug.getNativeHeapFreeSize() ));

    }



	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater i = getMenuInflater();
		i.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.history:
			startActivity(new Intent(this, H1HistoryList.class));
			return true;
		case R.id.settings:
			startActivity(new Intent(this, S1Settings.class));
			return true;
		case R.id.livestrong:
			startLivestrong();
			return true;
		}
		return false;
	}

	public void startLivestrong() {

		// Signed-in users go straight to the home screen; others go to the sign-in menu, and
		// onActivityResult opens the home screen when that menu returns RESULT_OK.
		if(LivestrongService.getInstance().isLoggedIn()){
			startActivity(new Intent(this, LivestrongHomeActivity.class));
		}else{
			startActivityForResult(new Intent(this, LivestrongMenuActivity.class), LIVESTRONG_SIGNIN);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, and any request code other than LIVESTRONG_SIGNIN, is
		// ignored.
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
				case LIVESTRONG_SIGNIN:
					startActivity(new Intent(this, LivestrongHomeActivity.class));
					break;
			}
		}
	}

	/**
	 * Colours the text from just after the last newline to the end. Example: "GET\nRATED" has
	 * length 9, the loop stops at index 3, and characters 4 to 9 ("RATED") get the span. With no
	 * newline, or with empty text, the index ends at -1 and the text is left as it was.
	 */
	void setlastbuttonline(TextView tv, int rgb){
		SpannableString text = new SpannableString(tv.getText());
		int newlineIndex = text.length();
		while(--newlineIndex>=0){
			if(text.charAt(newlineIndex)=='\n'){
				break;
			}
		}

		if(newlineIndex >=0){
			text.setSpan(new ForegroundColorSpan(rgb), newlineIndex+1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(text);
		}
	}



	public void workoutbutton(View v){
		startActivity(new Intent(this, W1WorkoutSetup.class));
	}
	
	public void revealbutton(View v){
		// Opens the reveal screen only when connected; otherwise isConnected has already shown the
		// dialog.
		if(isConnected(this)){
			startActivity(new Intent(this, Reveal.class));
		}
	}

	public void getsparqrated(View v){		
		if(isConnected(this)){
			startActivity(new Intent(this, Gearup.class)
			.putExtra("com.dalsano.done", "Close SPARQ")
			.putExtra("com.dalsano.url", "http://nike-blast-iphone.s3.amazonaws.com/sparqrated.html")
			);
		}
		this.overridePendingTransition(R.anim.up, 0);
	}
	public void settings(View v){
		Intent i = new Intent(this, S1Settings.class);
        startActivity(i);
	}

	/**
	 * Counts a network that is still connecting as connected; no active network gives false.
	 */
	public static boolean detectConnection(Activity a){ 
		ConnectivityManager conMgr = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo ni = conMgr.getActiveNetworkInfo(); 
		return (ni != null && ni.isConnectedOrConnecting()); 
	}

	/**
	 * Shows a dialog with a Close button and returns false when offline; callers start network
	 * screens only when it returns true.
	 */
	public static boolean isConnected(Activity a){
		if(!NikeBOOM.detectConnection(a)){
			new AlertDialog.Builder(a)
			.setTitle("No Internet Connection")
			.setMessage("You must be connected to the Internet. Try again later.")
			.setPositiveButton("Close", null)
			.show();
			return false;
		}else{
			return true;
		}
	}

	public void gearup(View v){
		startActivity(new Intent(this, Gearup.class)
		.putExtra("com.dalsano.done", "Close Gearup")
		.putExtra("com.dalsano.url", "http://nike-blast-iphone.s3.amazonaws.com/gearup.html")
		);
		this.overridePendingTransition(R.anim.up, 0);
	}
	
	/**
	 * Switches to the countdown layout. It uses the view fields, so onResume must have set them
	 * first.
	 */
	public void countdownStart(){
		Log.i("NikeBOOM", "COUNTDOWN START");
        
        TextView daysCountdown = (TextView) countdownWrapper.findViewById(R.id.reveal_countdown_days);
        TextView timeCountdown = (TextView) countdownWrapper.findViewById(R.id.reveal_countdown);
        
        homeMainImage.setVisibility(View.GONE);
        revealButton.setVisibility(View.GONE);
        
		countdownWrapper.setVisibility(View.VISIBLE);
		homeLogoImage.setVisibility(View.VISIBLE);
		daysCountdown.setVisibility(View.VISIBLE);
		timeCountdown.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void revealStart() {
		Log.i("NikeBOOM", "REVEAL START");
		
        // These locals shadow the fields for the wrapper and the button; homeMainImage and
        // homeLogoImage below are still the fields.
        RelativeLayout countdownWrapper = (RelativeLayout) findViewById(R.id.reveal_wrapper);
        
        TextView daysCountdown = (TextView) countdownWrapper.findViewById(R.id.reveal_countdown_days);
        TextView timeCountdown = (TextView) countdownWrapper.findViewById(R.id.reveal_countdown);
        
        Button revealButton = (Button)findViewById(R.id.reveal);
        
		countdownWrapper.setVisibility(View.GONE);
		daysCountdown.setVisibility(View.GONE);
		timeCountdown.setVisibility(View.GONE);
		revealButton.setVisibility(View.GONE);
		
		homeMainImage.setVisibility(View.VISIBLE);
		homeLogoImage.setVisibility(View.VISIBLE);
		// Caps the main image at 153 while the reveal image shows; revealEnd restores 500.
		homeMainImage.setMaxHeight(153);
		
		// The image name comes from the data field, so data must be non-null when this runs.
		ImageDownloader.download("http://nike-blast-iphone.s3.amazonaws.com/Reveal/"+data.getCurrentRevealHomeImageName(), homeMainImage);
		
		homeMainImage.setBackgroundDrawable(null);
		
		// onclick listener
		homeMainImage.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	revealbutton(v);
		    }
		});
	}
	
	@Override
	public void revealEnd() {
		Log.i("NikeBOOM", "REVEAL END");
		
		// The old background's callback is detached and the image cleared before the default
		// drawable is set, so the previous drawables no longer refer back to this view.
		if(homeMainImage.getBackground() != null){
			homeMainImage.getBackground().setCallback(null);
		}
		homeMainImage.setImageDrawable(null);
		homeMainImage.setBackgroundDrawable(null);
		homeMainImage.setBackgroundResource(R.drawable.home_athlete);
		homeMainImage.setMaxHeight(500);
		
		
		homeLogoImage.setVisibility(View.GONE);
		
		revealButton.setVisibility(View.VISIBLE);
		
			// Reloads the data from the service and hands it to the timer unless the schedule
			// status is HIBERNATE; this needs rService to be bound.
			DataModel data = rService.getCurrentRevealData(); 
			if(data!= null &&data.getStatus() != DataModel.ScheduleStatus.HIBERNATE){
				if (reveal_timer != null){
					reveal_timer.setData(data);
				}
			}
	}
	
		// receives the "Updated" and "Alarm" broadcasts from the RevealService
		public class DownloadBroadcastReceiver extends BroadcastReceiver {	  
			@Override public void onReceive(Context context, Intent intent) {
				  Log.d(TAG, "intent=" + intent);
			      String action = intent.getAction(); 
			      // On "Updated" it re-reads the service's data and shows it when it is non-null;
			      // "Alarm" is only logged and any other action is ignored.
			      if(action.equals("Updated")) { 
			    	  if(DBG) Log.d(TAG, "'Updated' Service Message Received");
			    	  data = rService.getCurrentRevealData();
			    	  if(data != null){
			    	  	setRevealHome(data);
			    	  }
			      } else if (action.equals("Alarm")){
			    	  if(DBG) Log.d(TAG, "'Alarm' Service Message Received");
			      }
			    }
		}
		
	

}
