/*
 * Offers preset workout lengths of 5, 15, 30, 45 and 60 minutes, plus rows that open the
 * warmup/cooldown and custom-length screens. onCreate looks up the views and opens the "BOOM"
 * preferences. onResume redraws every row from the stored "workoutminutes", marking the matching
 * preset or, failing that, the custom row with a checkmark. Each preset handler stores its
 * minutes, commits and finishes; the custom and warmup/cooldown handlers start other screens whose
 * saved values show up on this screen's next onResume.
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
import com.dalsano.R;
import com.dalsano.SpliText;
import com.dalsano.util.Typefaces;

public class TimeSetup extends NBActivity 
{
   @Override 
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.timesetup_layout);    
   	   getActivityHelper().setupActionBar("BOOM",0);
   	warmupButton=(SpliText) findViewById(R.id.warmupcooldown);    
   	customButton=(SpliText) findViewById(R.id.custom);    
   	fiveButton=(Button)findViewById(R.id.fiveminutes);    
   	fifteenButton=(Button)findViewById(R.id.fifteenminutes);    
   	thirtyButton=(Button)findViewById(R.id.thirtyminutes);    
   	fortyfiveButton=(Button)findViewById(R.id.fortyfiveminutes);    
   	sixtyButton=(Button)findViewById(R.id.sixtyminutes);    

   	Typeface tf=Typefaces.get(this, "fonts/Gotham-Black.otf");
   	warmupButton.setTypeface(tf);
   	customButton.setTypeface(tf);
   	fiveButton.setTypeface(tf);
   	fifteenButton.setTypeface(tf);
   	thirtyButton.setTypeface(tf);
   	fortyfiveButton.setTypeface(tf);
   	sixtyButton.setTypeface(tf);
    // These are kept as fields because the click handlers write through editor and onResume reads
    // through settings.
    editor= getSharedPreferences("BOOM", MODE_PRIVATE).edit();
    settings = getSharedPreferences("BOOM", MODE_PRIVATE);
      
   }
   	SharedPreferences.Editor editor = null;
   	SharedPreferences settings=null;

   	SpliText warmupButton;
   	SpliText customButton;
   	Button fiveButton;
   	Button fifteenButton;
   	Button thirtyButton;
   	Button fortyfiveButton;
   	Button sixtyButton;
   	
   	/**
   	 * Also runs on return from CustomTimeSetup or WarmupCooldownSetup, so the labels and marks
   	 * reflect whatever those screens committed.
   	 */
   	@Override
   public void onResume()
   {
	   super.onResume();
	   int workoutminutes= settings.getInt("workoutminutes", H.WORKOUT_DEF);
	   	// The subtitle shows warmup and cooldown as "w/c", e.g. 5/3, read from the same keys
	   	// WarmupCooldownSetup writes for TYPE_WORKOUT.
	   	warmupButton.init(0,"Warmup/Cooldown",String.format("%d/%d", settings.getInt("warmupminutes", H.WORKOUT_DEFWARMUP),settings.getInt("cooldownminutes", H.WORKOUT_DEFCOOLDOWN)), R.drawable.btn_bg_chevron_gray2litegray);
	   	// Every row is first reset to the gray chevron, so a checkmark left from an earlier value
	   	// is cleared before the current one is marked.
	   	fiveButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_bg_chevron_gray2litegray, 0);
	   	fifteenButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_bg_chevron_gray2litegray, 0);
	   	thirtyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_bg_chevron_gray2litegray, 0);
	   	fortyfiveButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_bg_chevron_gray2litegray, 0);
	   	sixtyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_bg_chevron_gray2litegray, 0);
	   	customButton.init(0,"Custom","",R.drawable.btn_bg_chevron_gray2litegray);
	   	if (workoutminutes ==5)
	   	{
		   	fiveButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cell_accessory_checkmark_blue, 0);
	   	}
	   	else if (workoutminutes ==15)
	   	{
		   	fifteenButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cell_accessory_checkmark_blue, 0);
	   	}
	   	else if (workoutminutes ==30)
	   	{
		   	thirtyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cell_accessory_checkmark_blue, 0);
	   	}
	   	else if (workoutminutes ==45)
	   	{
		   	fortyfiveButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cell_accessory_checkmark_blue, 0);
	   	}
	   	else if (workoutminutes ==60)
	   	{
		   	sixtyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cell_accessory_checkmark_blue, 0);
	   	}
	   	else
	   	{
	   		customButton.init(0,"Custom",String.format("%d mins",workoutminutes),R.drawable.cell_accessory_checkmark_blue);
	   	}
   }
	public void warmupcooldown(View v)
	{
		// The type extra makes WarmupCooldownSetup read and write the plain warmup and cooldown
		// keys rather than the interval ones.
		startActivity(new Intent(this, WarmupCooldownSetup.class)
		.putExtra("type", WarmupCooldownSetup.TYPE_WORKOUT));
	}
	   public boolean onPrepareOptionsMenu(Menu menu) {
	   	   menu.removeItem(R.id.workoutMenuItem);
	   	   return true;
	   	   }
	   public void custom(View v)
	   {
	   	   startActivity(new Intent(this, CustomTimeSetup.class));
	   }
	public void fiveminutes(View v)
	{
		// The value is committed before finish so the calling screen sees the new length when it
		// resumes; the other preset handlers below follow the same steps.
		editor.putInt("workoutminutes", 5);
		editor.commit();
		finish();
		return;
	}
	public void fifteenminutes(View v)
	{
		editor.putInt("workoutminutes", 15);
		editor.commit();
		finish();
		return;
	}
	public void thirtyminutes(View v)
	{
		editor.putInt("workoutminutes", 30);
		editor.commit();
		finish();
		return;
	}
	public void fortyfiveminutes(View v)
	{
		editor.putInt("workoutminutes", 45);
		editor.commit();
		finish();
		return;
	}
	public void sixtyminutes(View v)
	{
		editor.putInt("workoutminutes", 60);
		editor.commit();
		finish();
		return;
	}
}
