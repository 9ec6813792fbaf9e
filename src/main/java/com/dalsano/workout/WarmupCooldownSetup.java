/*
 * Edits warmup and cooldown minutes with two MinuteSetter views and picks which preference keys to
 * use from the "type" extra. onResume loads the values and initialises the setters. onPause reads
 * them back and commits, so edits are saved whenever the screen leaves the foreground.
 */
package com.dalsano.workout;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.dalsano.H;
import com.dalsano.MinuteSetter;
import com.dalsano.NBActivity;
import com.dalsano.R;
import com.dalsano.util.Typefaces;

public class WarmupCooldownSetup extends NBActivity implements H{

	private MinuteSetter warmup; 
	private MinuteSetter cooldown;
	
	int warmupminutes;
	int cooldownminutes;
	private int type=TYPE_SETTING;
	
	/**
	 * TYPE_WORKOUT uses the warmupminutes/cooldownminutes keys and TYPE_INTERVAL the
	 * interval-prefixed keys. TYPE_SETTING reads the plain keys but writes both sets.
	 */
	public static final int TYPE_WORKOUT=1,TYPE_INTERVAL=2,TYPE_SETTING=3; 

	@Override public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState); 
	  setContentView(R.layout.warmup_cooldown_setup);
	  getActivityHelper().setupActionBar("BOOM",0);
	  // The launching Intent must carry extras. A missing "type" reads as 0, which matches no
	  // branch below: the minutes stay at 0 on screen and onPause writes nothing.
	  type=getIntent().getExtras().getInt("type");

	  Typeface tf = Typefaces.get(this, "fonts/Gotham-Black.otf");
	  warmup = (MinuteSetter)findViewById(R.id.warmup); 
	  cooldown = (MinuteSetter)findViewById(R.id.cooldown);
	  warmup.dofold();
	  
	  ((TextView)findViewById(R.id.titleText)).setTypeface(tf);
	  
	}
	
	
	
	
	
	
	
@Override 
	public void onResume() { 
		super.onResume();
		SharedPreferences settings=getSharedPreferences("BOOM", MODE_PRIVATE);
		if (type==TYPE_WORKOUT||type==TYPE_SETTING) {
			cooldownminutes=settings.getInt("cooldownminutes",WORKOUT_DEFCOOLDOWN);
			warmupminutes=settings.getInt("warmupminutes",WORKOUT_DEFWARMUP);
		} else if (type==TYPE_INTERVAL) {
			cooldownminutes=settings.getInt("intervalcooldownminutes",5);
			warmupminutes=settings.getInt("intervalwarmupminutes",5);
		}
		
		warmup.init("Warmup", 0,  warmupminutes, WORKOUT_MAXWARMUP, R.drawable.setting_icon_warmup); 
		cooldown.init("Cooldown", 0 , cooldownminutes, WORKOUT_MAXCOOLDOWN, R.drawable.setting_icon_cooldown); 
	
		
	  
	} 
	  
@Override 
public void onPause() {
		super.onPause();
		SharedPreferences.Editor settings=getSharedPreferences("BOOM", MODE_PRIVATE).edit(); 		

		// The current setter values are read back here, so anything changed on screen is saved
		// even if the user leaves with Back.
		warmupminutes =  warmup.getCurrent(); 
		cooldownminutes = cooldown.getCurrent();

		if (type==TYPE_WORKOUT ) {
			settings.putInt("warmupminutes", warmupminutes);
			settings.putInt("cooldownminutes", cooldownminutes);
		} else if (type==TYPE_INTERVAL) {
			settings.putInt("intervalwarmupminutes", warmupminutes);
			settings.putInt("intervalcooldownminutes", cooldownminutes);
		} else if (type==TYPE_SETTING) {
			settings.putInt("warmupminutes", warmupminutes);
			settings.putInt("intervalwarmupminutes", warmupminutes);
			settings.putInt("cooldownminutes", cooldownminutes);
			settings.putInt("intervalcooldownminutes", cooldownminutes);
		}
		settings.commit();
	}
	   public boolean onPrepareOptionsMenu(Menu menu) {
	   	   menu.removeItem(R.id.workoutMenuItem);
	   	   return true;
	   	   }
}
