/*
 * Settings screen for the motivation toggle and its frequency, stored in the BOOM preferences as
 * enablecoaches and coachfreq. onResume loads both values into the CheckBoom and the radio group.
 * onPause writes them back, so leaving the screen saves any change.
 */
package com.dalsano;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

//------------------------------------------------------------------------------------------------------------------------------------------------
/** Subscreen to select AttaBoy enablement and frequency.*/
public class AttaboyFrequency extends NBActivity implements View.OnClickListener {

//================================================================================================================================================

	private SharedPreferences		settings;
	private CheckBoom				motivation;
	
	private RadioGroup				radiogroup;

//================================================================================================================================================
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attaboyfrequency_layout);
		//------------------------------------------------------
	    getActivityHelper().setupActionBar("BOOM",0);
        //------------------------------------------------------
		settings			= getSharedPreferences("BOOM", Context.MODE_PRIVATE);
	    motivation			= (CheckBoom)findViewById(R.id.motivation);
	    radiogroup			= (RadioGroup)findViewById(R.id.radioGroup1);
		
	}

    //----------------------------------------------------------------
    /// Resume activity
	@Override
	public void onResume() {
		super.onResume();
		// Initialised to the opposite of the stored value because onClick below flips it back.
		// With enablecoaches true, init leaves the box unchecked, then onClick checks it and
		// enables the radio buttons.
		motivation.init("Motivation", 0, !settings.getBoolean("enablecoaches",true));
		// Replaces the click listener that CheckBoom.init installed, so a tap runs this activity's
		// onClick instead.
		motivation.setOnClickListener(this);
		// Defaults to 10, as Player reads it. Each radio button's tag holds its frequency as text.
		// A child with a missing or non-numeric tag is skipped.
		int frequency = settings.getInt("coachfreq", 10);
		for(int i = 0; i < radiogroup.getChildCount(); i++) {
			try {
				View rb = radiogroup.getChildAt(i);
				if (frequency == Integer.parseInt(rb.getTag().toString()))
					radiogroup.check(rb.getId());
			}
			catch (Exception e) {}
		}
		onClick(motivation);
    }

    //----------------------------------------------------------------
    /// Pause activity
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor	= settings.edit();
		//--------------------------------------------------------
		try {
	        // With nothing checked, id is -1 and findViewById returns null. The catch then skips
	        // saving coachfreq, so the old value is kept.
	        int id	= radiogroup.getCheckedRadioButtonId();
	        RadioButton rb = (RadioButton)findViewById(id);
	        int frequency = Integer.parseInt(rb.getTag().toString());
	        editor.putInt("coachfreq", frequency);
	    } catch (Exception e) {}			
		//--------------------------------------------------------
		editor.putBoolean("enablecoaches",motivation.isChecked());
		//--------------------------------------------------------
		editor.commit();
	}

	//----------------------------------------------------------------
	/// Toggles motivation and enables the frequency choices to match
	
	public void onClick (View v) {
		// CheckBoom.setChecked does nothing while the widget is disabled. In that case the radio
		// buttons follow the unchanged state.
		motivation.setChecked(!motivation.isChecked());
		boolean enab = motivation.isChecked(); 
		for(int i = 0; i < radiogroup.getChildCount(); i++) {
			radiogroup.getChildAt(i).setEnabled(enab);
		}
	}

//------------------------------------------------------------------------------------------------------------------------------------------------

}
