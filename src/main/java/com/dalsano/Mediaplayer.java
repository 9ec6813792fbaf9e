/*
 * Video activity: onCreate reads the URL extra, wires a MediaController to the VideoView and
 * starts playback, and a completion listener closes the activity. Any exception during setup,
 * including a missing extras bundle, prints the stack trace and finishes at once. finishme is a
 * click handler that also closes it.
 */
package com.dalsano;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the "com.dalsano.url" extra with a media controller, and closes itself when
 * playback completes.
 */
public class Mediaplayer extends Activity {
	
	String theurl ;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.mediaplayer) ;
		try {
			theurl = getIntent().getExtras().getString("com.dalsano.url");
			VideoView videoView = (VideoView) findViewById(R.id.video) ;
			MediaController mc = new MediaController(this) ;
			mc.setAnchorView(videoView);         
			mc.setMediaPlayer(videoView);
			Uri video = Uri.parse(theurl) ;
			videoView.setMediaController(mc);        
			videoView.setVideoURI(video);
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer arg0) {
					Mediaplayer.this.finish();
				}
			}) ;
			videoView.start() ;
		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
		}
			        
	}
	/**
	 * Takes a View so it can serve as a click handler.
	 */
	public void finishme(View v) {
		this.finish() ;
	}
}
