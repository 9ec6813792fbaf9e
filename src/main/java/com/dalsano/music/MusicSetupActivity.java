/*
 * Music settings screen that shows the saved playlist name, the shuffle and no-music toggles, and
 * a Power Songs count. These values share the "BOOM" preferences that MusicPlaylistSetupActivity
 * writes. onResume reloads them and counts music tracks in the media store; onPause writes them
 * back and forces no-music on and shuffle off when that count is zero. Because onResume rereads
 * preferences, a playlist chosen on the picker screen shows here on return.
 */
package com.dalsano.music;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalsano.CheckBoom;
import com.dalsano.Coachinator;
import com.dalsano.H;
import com.dalsano.NBActivity;
import com.dalsano.R;
import com.dalsano.SpliText;
import com.dalsano.util.Typefaces;

public class MusicSetupActivity extends NBActivity implements H {

	private SpliText playlistview;
	private CheckBoom shuffleview, nomusicview;
	private Button powersongs;
	private int playlistid;
	private String playlistname;
	/**
	 * Set from the music count in onResume. A failed or empty query leaves the previous value,
	 * which starts at 0.
	 */
	private int nsongs=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_setup_layout);
		Typeface tf = Typefaces.get(this, "fonts/Gotham-Black.otf");
		
		playlistview = (SpliText) findViewById(R.id.playlist);
		playlistview.init(R.drawable.playlist_icon, R.string.playlist, 0, R.drawable.chevron_dark);
		playlistview.setTypeface(tf);

		shuffleview = (CheckBoom) findViewById(R.id.shuffle);
		shuffleview.init(R.string.shuffle, R.drawable.workout_icon_shuffle, false);
		shuffleview.setTypeface(tf);
		
		nomusicview = (CheckBoom) findViewById(R.id.nomusic);
		nomusicview.init(R.string.no_music, R.drawable.workout_icon_nomusic, false);
		nomusicview.setTypeface(tf);
		
		powersongs = (Button) findViewById(R.id.powersongs);
		
		((Button) findViewById(R.id.powersongs)).setTypeface(tf);
		((TextView) findViewById(R.id.musiclabel)).setTypeface(tf);
		
        getActivityHelper().setupActionBar("BOOM", 0);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = getSharedPreferences("BOOM", MODE_PRIVATE).edit();
		// With no music counted, the playlist is reset to -9 with an empty name before saving.
		// No-music is checked and shuffle cleared, so these saved states take effect.
		if(nsongs==0){
			this.playlistid=-9; 
	        this.playlistname="";
	        nomusicview.setChecked(true);
	        shuffleview.setChecked(false);
		}
		editor.putInt("playlistid", playlistid);
		editor.putString("playlistname", playlistname);
		editor.putBoolean("shuffle", shuffleview.isChecked());
		editor.putBoolean("nomusic", nomusicview.isChecked());
		editor.commit();
	}
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
		playlistid = settings.getInt("playlistid", -9);
		// Defaults to "All Songs" for display here, while the picker screen reads an empty default
		// name.
		playlistname = settings.getString("playlistname", "All Songs");
		playlistview.setRightText(playlistname);
        shuffleview.setChecked(settings.getBoolean("shuffle", false));
        nomusicview.setChecked(settings.getBoolean("nomusic", false));
        int pcount=(new Coachinator(this)).getfavoritecount(this);
        // With a favourite count of 5, for example, the button reads "Power Songs (5)".
        powersongs.setText(String.format("Power Songs (%d)", pcount));

	  	Cursor ca = null;		  		
  		try{
  		    Uri allaudio_uri =MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;	
  		    ca = managedQuery(allaudio_uri,
				new String[] { "count(" + MediaStore.Audio.Media._ID + ")" },
				MediaStore.Audio.Media.IS_MUSIC+"=1 and "+MediaStore.Audio.Media.IS_RINGTONE+"=0", 
				null, 
				null
				);
  		    if(ca != null && ca.getCount() > 0) {
	  					ca.moveToFirst();
		  				nsongs =ca.getInt(0);
  		  	}
  		}
  		catch(Exception ignore){
  		}
  		finally{
			if(ca!=null){
  				stopManagingCursor(ca);
  				ca.close();
  				ca=null;
  			}
  		}
  		// The Cancel button finishes the activity, and its onPause then saves the forced no-music
  		// state.
  		if(nsongs==0){
			new AlertDialog.Builder(MusicSetupActivity.this)
  			.setTitle("No Music")
  			.setMessage("BOOM has failed to detect any music.")
  			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
  				
  				public void onClick(DialogInterface dialog, int which) {
  					MusicSetupActivity.this.finish();
  					
  				}
  			}).show();
  		}
	}

	public void chooseplaylist(View v){
		// On return, onResume rereads the preferences, so the new playlist name appears on the
		// playlist row.
		Intent intent=new Intent(this, MusicPlaylistSetupActivity.class);
		startActivity(intent);
	}
	public void shuffle(View v){
	}
	public void nowplaying(View v){
		// Closing here still runs onPause, which saves the current settings.
		finish();
	}
	public void nomusic(View v){
	}
	public void powersongs(View v){
		

		Intent intent=new Intent(this, PowerSongSetupActivity.class);
		startActivity(intent);

	}
}
