/*
 * Plays one short audio sample on its own thread, taken from a file path, a File or a raw
 * resource, for at most maxmillis. The volume fades out over the last fadems. The caller sets any
 * limits, then calls a start overload, which records the source and starts the thread. The static
 * sampleplayer, guarded by the class lock, holds the current player, so a new sample releases the
 * one still playing. halter, a playback error or completion ends the loop, and the finally block
 * then releases this thread's player.
 */
package com.dalsano.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public class PlaySample 
	extends Thread 
{
	static final String TAG = "PlaySample";
	public static final boolean DBG = true;

	private static volatile MediaPlayer sampleplayer = null;
	private MediaPlayer myplayer = null; // the player this thread made
	File file = null;
	int resid = 0;
	Context context = null;
	/**
	 * Cleared by halter, the error and completion listeners, a missing file or an IOException. The
	 * fade loop checks it every 125 ms.
	 */
	volatile boolean running = true;

	/**
	 * With the defaults, a sample plays up to 8 s and fades during its last 2 s.
	 */
	long maxmillis = 8000;
	float fadems = 2000;
	
	public void start(String filepath)
	{
		file = new File(filepath);
		super.start();
	}
	
	public void start(File file)
	{
		this.file = file;
		super.start();
	}
	
	public void start(Context context, int resid)
	{
		this.context = context;
		this.resid = resid;
		Log.i(TAG, "resid=" + resid);
		super.start();
	}
	
	public void setMaxMillis(int millis)
	{
		maxmillis = millis;
	}
	
	public void setFadeMillis(int millis)
	{
		fadems = millis;
	}
	
	private void playsample()
	{
		synchronized (PlaySample.class) {
			// A nonzero resid takes a player that MediaPlayer.create has already prepared from the
			// resource. Otherwise an empty player is filled from the file below.
			sampleplayer = myplayer = (resid != 0 ? MediaPlayer.create(context, resid) : new MediaPlayer());
		}

		try
		{
			myplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                	  if (DBG) Log.e(TAG, "sampleplayer error " + what + " " +extra);
                	  running = false;
                    return true;
                }
            });
	
			myplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					running = false;
				}
	        });
			
			if (file != null) {
	    		if (!file.exists()) {
	    	    	running = false;
	    		} else {
		    		FileInputStream fis = new FileInputStream(file);
		    		try { myplayer.setDataSource(fis.getFD()); } finally { fis.close(); }
	    		}
	    		// Only the file source needs prepare, because MediaPlayer.create returns a
	    		// prepared player.
	    		if (running) {
	    			myplayer.prepare();
	    		}
			}
			if (running) {
				myplayer.start();
			}
			myplayer.setVolume(1.0f, 1.0f);
		}
		catch (IOException e)
		{
			Log.e(TAG, "PLAYSAMPLE " + e.getMessage());
			e.printStackTrace();
			running = false;
		}
	}
	
	@Override
	public void run()
	{
		if (running) {
			try
			{
				//If already started, stop it
				synchronized (PlaySample.class) {
					if (sampleplayer != null) {
						if (DBG) Log.w(TAG, "HISTOP");
						sampleplayer.release();
						sampleplayer = null;
					}
				}
				playsample();
				float t;
				long now = new Date().getTime();
				long endmillis = now + maxmillis;
				while (running && now < endmillis) {
					// For example, with 8000 and 2000, 1000 ms left gives t = 0.5 and half volume.
					// With more than 2000 ms left, t is at least 1 and the volume is left alone.
					t = (endmillis - now) / fadems;
					if (t < 1) {
						myplayer.setVolume(t, t);
					}
					sleep(125);
					now = new Date().getTime();
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "PLAYSAMPLE " +  e);
			}
			finally 
			{
				// A newer sample has already released this thread's player and made its own.
				synchronized (PlaySample.class) {
					if (sampleplayer == myplayer) {
						if (myplayer != null) {
							myplayer.release();
						}
						sampleplayer = null;
					}
				}
				if (DBG) Log.i(TAG, "playsample done");
			}
		}
	}
	/**
	 * Ends the loop within one 125 ms sleep. The finally block then releases the player if no
	 * newer sample has taken it over.
	 */
	public void halter()
	{
		running = false;
	}
}
