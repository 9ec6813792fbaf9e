/*
 * Shows the music power-up screen with a shuffle checkbox labelled "Shuffle Playlist", starting
 * from the "shuffle" flag saved in the private "BOOM" preferences, off when no value is stored.
 */
package com.dalsano.powerup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.dalsano.CheckBoom;
import com.dalsano.NBActivity;
import com.dalsano.R;

public class PowerUpMusic extends NBActivity
{
	CheckBoom shuffle;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.powerup_music_layout);

		getActivityHelper().setupActionBar("BOOM", 0);
		
		shuffle = (CheckBoom) findViewById(R.id.shuffle);
		
		SharedPreferences settings = this.getSharedPreferences("BOOM",MODE_PRIVATE);
		shuffle.init("Shuffle Playlist", 0, settings.getBoolean("shuffle", false));
		
	}

	public void chooseplaylist(View v)
	{
		
	}
	
}
