/*
 * Bound and started service that polls one Facebook post for comments and likes every 15 seconds.
 * onStart reads the post id and a replycheers flag from the intent, replaces any running Timer and
 * schedules an FBTimerTask. That task fetches both lists through the static FacebookSharing
 * object, stores them in FacebookDataSingleton and plays a crowd sample when their combined count
 * grows. setFacebookSharing must be called before onStart, because each task captures that object
 * when it is built. The timer is cancelled in onDestroy and through stopService.
 */
package com.dalsano.fb;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dalsano.Analytics;
import com.dalsano.R;
import com.dalsano.music.PlaySample;

import java.util.Timer;
import java.util.TimerTask;

public class FacebookService extends Service {
  /**
   * Polling period in milliseconds.
   */
  private static final int INTERVAL=15000;
  private Timer timer = null;
  private boolean replycheers;
  /**
   * Counts FBTimerTask instances created in this process; it only tags log lines.
   */
  private static int ntt = 0;
  /**
   * Static so it can be set before the service exists; each new task takes the value current at
   * scheduling time.
   */
  private static FacebookSharing FACEBOOK_SHARING_OBJ;

  public final static boolean DBG = true;

  public static void setFacebookSharing(FacebookSharing fbSharing) {
  	FacebookService.FACEBOOK_SHARING_OBJ = fbSharing;
  }
	private String TAG = getClass().getName();
  private String postId = null;
  private final IBinder mBinder = new LocalBinder();
  
  /**
   * Class used for the client Binder.
   */
  public class LocalBinder extends Binder {
    public FacebookService getService() {
      // Return this instance so clients can call public methods
      return FacebookService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }
  
  @Override
  public void onCreate() {
      super.onCreate();
  }
  
  @Override
  public void onStart(Intent intent, int startId) {
      super.onStart(intent, startId);
      // A sticky restart after a kill brings no intent, and no post to poll.
      if (intent == null) return;
      // Cancelling the previous timer means a repeated start leaves only one polling task running.
      if (timer != null) {
          timer.cancel();
          timer.purge();
      }

      // A cancelled Timer cannot schedule tasks again, so each start needs a new one.
      timer = new Timer();
      // A missing postId extra (or no extras at all) becomes the text "null".
      postId = "" + intent.getStringExtra("com.dalsano.fb.postId");
      replycheers = intent.getBooleanExtra("com.dalsano.replycheers", true);
      FacebookDataSingleton.INSTANCE.setPostId(postId);
      Log.i(getClass().getName(), "This is happening with post id " + postId);

      startPolling(postId);
  }
  
  @Override
  public void onDestroy() {
      stopservice();
      super.onDestroy();
  }
  
  @Override
  public boolean stopService(Intent name) {
    if(DBG) Log.i(TAG,"stopservice called");
      this.stopservice();
      return super.stopService(name); 
  }
  
  public void startPolling(String postId) {
  	// A delay of 0 runs the first poll at once, then again every INTERVAL milliseconds at a fixed
  	// rate on the timer's thread.
  	timer.scheduleAtFixedRate((new FBTimerTask(postId, FACEBOOK_SHARING_OBJ)), 0, INTERVAL);  	
  }
  
  public void stopservice() {
      if (timer != null) {
          timer.cancel();
          timer.purge();
      }
  }
  
  private class FBTimerTask extends TimerTask {
  	String postId = "";
  	FacebookSharing fbSharing = null;
  	/**
  	 * Combined count of comments and likes last seen by this task; each new task starts at 0, so
  	 * its first poll that finds any entries counts as growth.
  	 */
  	Integer currentNum = 0;
  	public FBTimerTask(String postId, FacebookSharing fbSharing) {
  			this.postId = postId;
  			this.fbSharing = fbSharing;
  			ntt++;
   	}
  	
  	public void run(){
  		try {
  			FacebookDataSingleton.INSTANCE.setCurrentComments(fbSharing.getComments(postId));
  			FacebookDataSingleton.INSTANCE.setCurrentLikes(fbSharing.getLikes(postId));
				Integer numOfCommentsAndLikes = FacebookDataSingleton.INSTANCE.getCurrentComments().size()
				  + FacebookDataSingleton.INSTANCE.getCurrentLikes().size();
				// Example: 2 comments and 3 likes after an earlier total of 4 gives 5, which
				// raises currentNum to 5 and plays one cheer; a later total of 5 or less plays
				// nothing.
				if (numOfCommentsAndLikes > currentNum) {
					currentNum = numOfCommentsAndLikes;
          if(replycheers) {
            Analytics.send(FacebookService.this, "Comments", "fb_comment_cheer");  			  
            PlaySample playsample = new PlaySample();
            playsample.start(getApplicationContext(), R.raw.crowd);
          }
					
				}
        Log.i("FBTimerTask" + ntt, "Getting the number of likes : " + FacebookDataSingleton.INSTANCE.getCurrentLikes().size() + " comments :" + FacebookDataSingleton.INSTANCE.getCurrentComments().size());
			} catch (Exception e) {
			  Log.e("FBTimerTask" + ntt, "Error in run: " + e.getMessage());
			}
  	}
  }
}
