/*
 * Lets the user set game-day minutes and pick music, keeping the choices in the "BOOM" shared
 * preferences. onResume loads each value with a default and sets up the minute setter and music
 * button from them. onPause reads the setter back and writes all six values. onActivityResult
 * merges the result of the anthem chooser (request 2) and of request 3. The quickstart handler
 * opens the player.
 */
package com.dalsano;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.dalsano.music.MusicSetupActivity;
import com.dalsano.music.P2NewPlayer;

public class PowerupSetup extends NBActivity implements H{

	int playlistid, gamedayminutes, gamedayanthemid, gamedayplaylistid;
	String playlistname, gamedayanthemname;
	
	MinuteSetter minutesetter;
	SpliText music;
		
	@Override 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.powerupsetup_layout);
				
		minutesetter = (MinuteSetter)findViewById(R.id.minuter);
		music = (SpliText)findViewById(R.id.musicbutton);
		
		music.init(R.drawable.workout_icon_music, R.string.music, 0, R.drawable.chevron_dark);
		
		getActivityHelper().setupActionBar("BOOM", 0);
	}
			
	@Override
	public void onPause(){
		super.onPause();
		// The setter is read here, the only place in this class where the user's minute choice
		// reaches gamedayminutes.
		gamedayminutes = minutesetter.getCurrent();
		
		SharedPreferences settings = this.getSharedPreferences("BOOM",MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("gamedayminutes", gamedayminutes);
		editor.putInt("gamedayanthemid", gamedayanthemid);
		editor.putInt("gamedayplaylistid", gamedayplaylistid);
		editor.putInt("playlistid", playlistid);
		editor.putString("playlistname", playlistname);
		editor.putString("gamedayanthemname", gamedayanthemname);
		// commit writes synchronously and returns only after the values are stored.
		editor.commit();
	}

	@Override
	public void onResume(){
		super.onResume();
		
		SharedPreferences settings = this.getSharedPreferences("BOOM",MODE_PRIVATE);
		// Defaults are no playlist (-1) shown as "All Songs", GAMEDAY_DEFMINUTES minutes, and no
		// anthem (-1, "none").
		playlistid = settings.getInt("playlistid", -1);
		playlistname = settings.getString("playlistname", "All Songs");
		
		gamedayminutes = settings.getInt("gamedayminutes", GAMEDAY_DEFMINUTES);
		gamedayanthemid = settings.getInt("gamedayanthemid", -1);
		gamedayanthemname = settings.getString("gamedayanthemname", "none");
		gamedayplaylistid = settings.getInt("gamedayplaylistid", -1);
		
		// The allowed range runs from 1 to GAMEDAY_MAXMINUTES, with the stored minutes as the
		// current value.
		minutesetter.init("Minutes", 1, gamedayminutes, GAMEDAY_MAXMINUTES);
		
		music.setRightText(playlistname);
		
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Removes the workout item each time the menu is prepared.
		menu.removeItem(R.id.workoutMenuItem);
		return true;
	}
		
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		switch(requestCode){		
		case 2:
			if(resultCode == Activity.RESULT_OK){
				settings = this.getSharedPreferences("BOOM",MODE_PRIVATE);
				// Reads the chosen anthem id from the "gamedayanthem" key and its name from
				// "gamedayanthemname".
				gamedayanthemid = settings.getInt("gamedayanthem", -1);
				gamedayanthemname = settings.getString("gamedayanthemname", "none");
			}
			break;
		case 3:
			if(resultCode == Activity.RESULT_OK){
				settings = this.getSharedPreferences("BOOM",MODE_PRIVATE);
				// Copies the general playlist id into the game-day playlist slot and saves it
				// straight away.
				gamedayplaylistid = settings.getInt("playlistid", -1);
				editor = settings.edit();
				editor.putInt("gamedayplaylistid", gamedayplaylistid);
				editor.commit();
			}
			break;
		default:
			break;
		}
	}

	public void musicbutton(View v){
		Intent i = new Intent(this, MusicSetupActivity.class);
        startActivity(i);
	}
	
	public void gamedayanthem(View v){
		Intent i = new Intent(this, G2ChooseAnthem.class);
        startActivityForResult(i, 2);
	}

	public void quickstart(View v){
		// SINGLE_TOP reuses a player that is already on top of the stack instead of stacking a
		// second one, and the start extra is passed as true.
		startActivity(new Intent(this, P2NewPlayer.class)
		.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
		.putExtra("com.dalsano.start", true));
	}

}
