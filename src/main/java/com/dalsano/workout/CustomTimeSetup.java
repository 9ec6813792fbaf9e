/*
 * Lets the user pick a workout length from 1 to 179 minutes in a spinner and stores it under
 * "workoutminutes" in the private "BOOM" preferences. onCreate builds the labels, opens the
 * preferences and preselects the stored value. The done click handler reads the spinner back,
 * commits the value and closes the screen.
 */
package com.dalsano.workout;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalsano.H;
import com.dalsano.NBActivity;
import com.dalsano.R;
import com.dalsano.util.Typefaces;

import java.util.ArrayList;

public class CustomTimeSetup extends NBActivity 
{
   @Override 
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.custom_time_layout);    
   	   getActivityHelper().setupActionBar("BOOM",0);

      Typeface tf=Typefaces.get(this, "fonts/Gotham-Black.otf");

      editor= getSharedPreferences("BOOM", MODE_PRIVATE).edit();
      settings = getSharedPreferences("BOOM", MODE_PRIVATE);
      ArrayList<String> array=new ArrayList<String>();
      // Entry i-1 of the list holds i minutes, so spinner position p always means p+1 minutes;
      // only 1 gets the singular "min".
      for (int i=1;i<=179;i++)
      {
    	  if (i==1)
              array.add(String.format("%d min",i));
          else
        	  array.add(String.format("%d mins",i));
      }
      String[] array2=new String[array.size()];
      array.toArray(array2);
      spinner = (Spinner) findViewById(R.id.timeSpinner);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array2);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(adapter);
      
      
      // Stored minutes map back to a position by subtracting one, e.g. 30 minutes selects position
      // 29, with H.WORKOUT_DEF used when nothing is stored.
      spinner.setSelection(settings.getInt("workoutminutes", H.WORKOUT_DEF)-1);
      
      
      ((TextView)findViewById(R.id.titleText)).setTypeface(tf);
      ((Button)findViewById(R.id.doneButton)).setTypeface(tf);
      
      
   }
   	SharedPreferences.Editor editor = null;
   	SharedPreferences settings = null;
   	Spinner spinner=null;

	public void done(View v)
	{


		// This is the inverse of the onCreate mapping, so position 29 becomes 30 minutes. commit
		// writes synchronously before finish, so TimeSetup's onResume reads the new value when it
		// comes back.
		int value=spinner.getSelectedItemPosition()+1;
		editor.putInt("workoutminutes", value);
		editor.commit();
		finish();
		return;
	}
	   public boolean onPrepareOptionsMenu(Menu menu) {
	   	   menu.removeItem(R.id.workoutMenuItem);
	   	   return true;
	   	   }
}
