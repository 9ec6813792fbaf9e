/*
 * Plays a timed session: a music list on one MediaPlayer and voiceover clips on a second, with
 * each clip or music entry fired by a timer when the played time reaches its start. Clients drive
 * it through the binder stub: putLists installs the lists and the length and zeroes the clock,
 * startPlayer, pausePlayer and stopPlayer change state, and getCurrentPosition polls progress.
 * Played time is kept by getPlayedMillis, which banks wall time only while shouldbeplaying is set.
 * Phone calls pause and resume play, a finished song advances through the shuffle order, and a
 * pause or stop arms an hour timer that shuts the service down.
 */
package com.dalsano.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalsano.Noise;
import com.dalsano.PlayerServiceInterface;
import com.dalsano.R;
import com.dalsano.Where;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PlayerService extends Service {
   private static final String TAG = "PlayerService";
   public static final boolean DBG = true;
	
   private boolean nomusic;
   /**
    * Music volume from 0 to 1, which the voiceover listeners restore after ducking. fader
    * overwrites it as it ramps, and start() resets it to 1, or to 0 under nomusic, whenever it is
    * not already 1.
    */
   private float maxvolume;
   /**
    * The end timer fires this many milliseconds before totalmillis, so the closing fade finishes
    * at the session length.
    */
   public static final int ENDFADEMILLIS = 3000;
   
   // mpstate values
   final static int 
      sIdle = 0, sError = 1, sInitialized = 2, sPrepared = 3,
      sStarted = 4, sCompleted = 5, sPaused = 6, sStopped = 7;
	
   private MediaPlayer mediaplayer = new MediaPlayer();
   private MediaPlayer voiceover = new MediaPlayer();
   /**
    * Each player's state, set by this class alongside its player calls and checked before pause,
    * stop, seek and start.
    */
   private int mpstate = sIdle, vostate = sIdle;
   /**
    * The intent to play, separate from the player's own state; while it is true, getPlayedMillis
    * advances the session clock.
    */
   private boolean shouldbeplaying = false;
   private boolean shuffle = false; // play in shuffled order?
   /**
    * Maps a play-order index to a songlist index; it holds identity order when shuffle is off.
    */
   private int shufforder[] = null;
   /**
    * playedmillis is the banked session time in ms, counted by wall clock while playing rather
    * than read from player positions; totalmillis is the session length.
    */
   private int playedmillis, totalmillis;
   private long startedmillis;
   private Noise voiceoverbundle = null; // next to start
   private int voiceoverindex = -1; // currently playing
   private String voiceoverfile = null;	
   /**
    * One timer serves both the next voiceover or music entry and the end-of-session fade. A
    * cancelled java.util.Timer cannot take new tasks, so the scheduling code builds a new Timer
    * each time.
    */
   private Timer endtimer = new Timer(true);
   /**
    * Armed by pause and stop to shut the service down after an hour; start() cancels it.
    */
   private Timer quittimer = null;

   private List<Noise> songlist = new Vector<Noise>(); // the music
   private Noise currentsong = null;
   private int songindex = 0; // position of currentsong in the shuffle order
   private int currentsongmillis = -1; // where in currentsong
   
   private List<Noise> voiceoverlist = new Vector<Noise>();
   private boolean mResumeAfterCall = false; // should resume music after phone call
   private boolean forcingvoiceover = false; // was voiceover forced?
   int hornid = 0;
   /**
    * Horn times in ms of played time; schedulehorn takes the first entry, in array order, that is
    * at least 1.5 s ahead.
    */
   int horntimes[] = null;
   private Timer horntimer = null;
	
   // for catching phone state changes
   private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
	   // The resume flag is ORed rather than assigned, so a ring followed by pick-up keeps it.
	   // Ringing clears shouldbeplaying, so without the OR the off-hook step would record false
	   // and the music would not resume at idle. A silent ringer (ring volume 0) leaves playback
	   // running.
	   public void onCallStateChanged(int state, String incomingNumber) {
		   if (state == TelephonyManager.CALL_STATE_RINGING) {
			   AudioManager audiomanager = (AudioManager)
			      getSystemService(Context.AUDIO_SERVICE);
			   int ringvolume = audiomanager.getStreamVolume(
			      AudioManager.STREAM_RING);
			   if (ringvolume > 0) {
				   mResumeAfterCall = (shouldbeplaying || mResumeAfterCall);
				   pause();
				   shouldbeplaying = false;
			   }
		   } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
			   // pause the music while a conversation is in progress
			   mResumeAfterCall = (shouldbeplaying || mResumeAfterCall);
			   pause();
			   shouldbeplaying = false;
		   } else if (state == TelephonyManager.CALL_STATE_IDLE) {
			   // start playing again
			   if (mResumeAfterCall) {
				   shouldbeplaying = true;
				   start();
				   mResumeAfterCall = false;
			   }
		   }
	   }
   };

   /**
    * Wall-clock time of the first start(). While it is -1 and shouldbeplaying is set,
    * getPlayedMillis reports 0.
    */
   private long startdate = -1;
  
   
   public void onCreate() {
	   Log.d(TAG, "PlayerService onCreate");

	   // Attach our phone state listener:
	   TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	   // Registered here and removed in onDestroy and mykill, so calls pause and resume the music
	   // for the whole life of the service.
	   tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);	   
   }
   
   /**
    * Start commands do nothing; the service is driven entirely through the binder.
    */
   @Override
   public void onStart(Intent i, int n) {
   }

   /**
    * Cancels and drops all three timers; purge removes the cancelled tasks from each queue.
    * endtimer is left null, and only schedulenextvoiceover builds a new one.
    */
   private void stomptimers() {
	   if (quittimer != null) {
		   quittimer.cancel();
		   quittimer.purge();
		   quittimer = null;
	   }
	   if (horntimer != null) {
		   horntimer.cancel();
		   horntimer.purge();
		   horntimer = null;
	   }
	   if (endtimer != null) {
		   endtimer.cancel();
		   endtimer.purge();
		   endtimer = null;
	   }
   }
   
   @Override
   public void onDestroy() {
	   statusbarnotification_cancel();
	   Log.d(TAG, "PlayerService onDestroy");

	   // The timers go first so that no pending task touches the players after they are released
	   // below.
	   stomptimers();
	   
	   if (voiceover != null) voiceover.release();
	   voiceover = null;
	   
	   if (mediaplayer != null) mediaplayer.release();
	   mediaplayer = null;

	   // Remove our phone state listener
	   TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	   tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
   }

   @Override
   public IBinder onBind(Intent in) {
	   return mBinder;
   }
   /**
    * Returning true asks Android to call onRebind, rather than onBind, when a client binds again.
    */
   public boolean onUnbind(Intent in) {
	   super.onUnbind(in);
	   return true;
   }
   @Override
   public void onRebind(Intent in) {
	   super.onRebind(in);
   }

   /**
    * Banks elapsed wall time into playedmillis while shouldbeplaying holds, then moves
    * startedmillis to now so repeated calls never count the same stretch twice. Example:
    * playedmillis 60,000 with startedmillis 10 s ago returns 70,000. With shouldbeplaying false it
    * returns the banked value unchanged, so anything that halts play must call this before
    * clearing the flag.
    */
   private int getPlayedMillis() {
	   if (DBG) {
		   if (shouldbeplaying) {
			   if (startdate < 0) {
				   return 0;
			   }
			   long now = (new Date()).getTime();
			   playedmillis += (int) (now - startedmillis); 
			   startedmillis = now;
		   }
	   }
	   return playedmillis;
   }
   
   /**
    * Shuffles shufforder in place, rebuilding it as identity order only when its length no longer
    * matches songlist; otherwise it reshuffles the previous order. Each pass swaps slot last with
    * a random slot r in 0..last-1, so a list of zero or one song is left untouched.
    */
   private void shuffler() {
	   if (shufforder == null || shufforder.length != songlist.size()) {
		   shufforder = new int[songlist.size()];
		   for(int n=0; n < songlist.size(); n++) shufforder[n] = n;
	   }
	   int last = songlist.size();
	   while (--last > 0) {
		   int r = (int) (Math.random() * last);
		   // Only on the first pass (last is size-1), a draw of 0 skips the swap, so that pass
		   // never moves the value in slot 0 into the final slot.
		   if (last >= songlist.size() - 1 && r <= 0) continue;
		   int tmp = shufforder[last];
		   shufforder[last] = shufforder[r];
		   shufforder[r] = tmp;
	   }
   }
   
   /**
    * Resumes or begins play. It cancels pending end and quit tasks, restarts the wall-clock
    * stretch and loads the current song if the player has nothing prepared. It then starts the
    * music and any loaded voiceover, and re-arms the voiceover timer and the horn chain from the
    * current played time.
    */
   private void start() {
	   Log.d(TAG, "Start reached");
	   String filename = currentsong._data;
	   if (endtimer != null) endtimer.cancel();
	   if (quittimer != null) quittimer.cancel();
	   quittimer = null;

	   // Set before any getPlayedMillis call below, so the paused gap is not counted as played
	   // time.
	   startedmillis = (new Date()).getTime();
	   if (startdate == -1) startdate = startedmillis;

	   // only set volume if NOT set
	   if (maxvolume != 1) {
		   maxvolume = nomusic ? 0 : 1;
		   mediaplayer.setVolume(maxvolume, maxvolume);
	   }
	   // An idle or stopped player has no prepared source, so the file is loaded first.
	   if (mpstate == sIdle || mpstate == sStopped) playMySong(filename); // just in case
	   else statusbarnotification(filename);
	   // A file that failed to load leaves the player idle, with nothing to start.
	   if (mpstate != sIdle) {
		   mediaplayer.start();
		   mpstate = sStarted;
	   }
	   if (DBG) Log.d(TAG, "GETPLAYEDMILLIS STARTED "+getPlayedMillis()/1000.0f);
	   // voiceoverfile is non-null only while a clip is loaded and unfinished, so this resumes a
	   // clip paused mid-play.
	   if (voiceoverfile != null && !voiceover.isPlaying()) {
		   voiceover.start();
		   vostate = sStarted;
	   }
	   // The end timer was cancelled above, so the pending entry must be scheduled again, with its
	   // delay recomputed from the played time.
	   schedulenextvoiceover(true); // reset the next timer	  
	   
	   // run through horntimes if need be
	   if (hornid > 0 && horntimer == null) {
		   schedulehorn();
	   }
   }

   /** Schedule the next upcoming horn */
   void schedulehorn() {
	   int tnow = getPlayedMillis();
	   int tfuture = -1;
	   int i = 0;
	   while (i < horntimes.length && tfuture < 1500) {
		   tfuture = horntimes[i] - tnow;
		   ++i;
	   }
	   if (tfuture >= 1500) {
		   // schedule once
		   Log.w(TAG, "HORN IN " + tfuture + " " + horntimer);
		   if (horntimer == null) horntimer = new Timer(true);
		   horntimer.schedule(new TimerTask() {
			   public void run() {
				   PlaySample playsample = new PlaySample();
				   playsample.start(getApplicationContext(), hornid);
				   schedulehorn();
			   }}, tfuture, 24*3600*1000);
	   }
   }
   
   /** Schedule the next upcoming voiceover / music 
    *  @param reschedule - should not be true if called at the time of a sched
    *  but is true if voiceovers got edited and we need to calculate the next time. */
   void schedulenextvoiceover(boolean reschedule) {
	   // Does nothing when an entry is already pending and reschedule is false. Otherwise it keeps
	   // the pending entry, or takes the first unused voiceoverlist entry and marks it used at
	   // once so the next search moves past it, and times it. With no entries left, it times the
	   // end of the session instead.
	   if (voiceoverbundle == null || reschedule) {
		   // find the 1st one that is !used, and we will find it again when it comes up
		   // This one should become timed - used = true
		   if (voiceoverbundle == null) {
			   for(int i=0; i<voiceoverlist.size(); i++) {
				   Noise bvo = voiceoverlist.get(i);
				   if (!bvo.used) {
					   voiceoverbundle = bvo;	
					   voiceoverbundle.used = true;
					   break;
				   }
			   }
		   }

		   if (voiceoverbundle == null) {
			   // schedule to end the workout
			   long delay = totalmillis - getPlayedMillis() - ENDFADEMILLIS;
			   Log.i(TAG, "ENDING WORKOUT IN " + delay + " AT " + totalmillis);
			   // Already inside the fade window: music and voiceover are muted at once with no
			   // fade, and only if an end timer object exists.
			   if (delay <= 0) {
				   if (endtimer != null) {
					   endtimer.cancel();
					   if (vostate == sStarted) {
						   voiceover.setVolume(0, 0);
					   }
					   if (mediaplayer != null && mpstate == sStarted) {
						   mediaplayer.setVolume(0, 0);
						   // bring the player activity up
						   Intent statusintent = new Intent(this, P2NewPlayer.class).setFlags(
								   Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						   startActivity(statusintent);						   
					   }
				   }					   
			   } else {
				   if (endtimer != null) endtimer.cancel();
				   endtimer = new Timer(true);
				   try {
					   endtimer.schedule(new TimerTask() {
						   public void run() {
							   Log.i(TAG, "WOOT. ALL DONE. STOPSELFING TIME!");
							   // COMPLETE THE FADE OUT SMOOTHLY IF NEED BE
							   int dt = totalmillis - getPlayedMillis();
							   if (dt > ENDFADEMILLIS) dt = ENDFADEMILLIS;
							   fader(1.0f, dt);
							   Log.i(TAG, "ALL FADED");
							   if (vostate == sStarted)
								   voiceover.setVolume(0, 0);

							   if (mediaplayer != null && mpstate == sStarted) {				  
								   mediaplayer.setVolume(0, 0);
								   // bring the player activity up
								   Intent statusintent = new Intent(PlayerService.this, P2NewPlayer.class).setFlags(
										   Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								   startActivity(statusintent);						   
							   }
						   }}, delay, 24*3600*1000);
				   } catch (Exception e) {
					   // scheduling failures are ignored
				   }
			   }
			   
		   } else {
			   try {
				   // An overdue entry gets a negative delay, which is clamped to 0 below, so it
				   // fires at once.
				   long delay = (voiceoverbundle.start) - getPlayedMillis();
				   if (DBG) {
					   String logtext = voiceoverbundle._data;
					   if (logtext != null) {
						   String rfile = logtext.substring(logtext.lastIndexOf('/') );
						   logtext = voiceoverbundle.start + " " + rfile;
						   Log.i(TAG, "NEXT VOICEOVER AT " + voiceoverbundle.start*0.001 + " IN " + delay + " " + logtext);
					   }
				   }
				   if (delay < 0) delay = 0;
				   if (endtimer != null) endtimer.cancel();
				   endtimer = new Timer(true);
				   endtimer.schedule(new TimerTask() {
					   public void run() {
						   // Reads voiceoverbundle when the task fires, not when it was scheduled.
						   if (!voiceoverbundle.ismusic) {
							   voiceoverindex = voiceoverbundle.position; // 0-based
							   // While a forced clip plays, the scheduled clip is skipped, but it
							   // still counts as consumed because it was marked used.
							   if (!forcingvoiceover) {	
								   playVoiceover(voiceoverbundle._data);
								   // A clip that would run to within 2 s of the end fades the
								   // music from 0.25 down to 0 over half the remaining time.
								   // Example: total 1,800,000, played 1,790,000 and duration
								   // 12,000 give 1,802,000 >= 1,798,000, so the fade lasts 5,000
								   // ms.
								   if (getPlayedMillis() + voiceoverbundle.duration >= totalmillis - 2000) {
									   fader(0.25f, (totalmillis - getPlayedMillis()) / 2);
								   }
								   if (DBG) Log.i(TAG, "STARTED VO AT " + getPlayedMillis()*0.001 + " FOR " + voiceoverbundle.start*0.001);
							   } else {
								   if (DBG) Log.i(TAG, "FORCED TO SKIP VO AT " + getPlayedMillis()*0.001 + " FOR " + voiceoverbundle.start*0.001);
							   }
							   // The next entry is scheduled from the voiceover's completion or
							   // error path, which calls this method with reschedule false.
							   voiceoverbundle = null; // OK because next will not change anything if indeed null
							   // leave voiceoverfile set until done, then null it
						   } else {
							   // music!
							   currentsong = voiceoverbundle;
							   voiceoverbundle = null;
							   Log.i(TAG, "gameday play " + currentsong.title);
							   playMySong(currentsong._data);
							   start();
						   }
					   }}, delay, 24*3600*1000);
			   } catch (Exception e) {
				   Log.e(TAG, "nextvo failed");
			   }
		   }
	   }
   }
   
   /** Fade out smoothly music - 200 millisecond increments */
   private void fader(float vol, int fademillis) {
	   // Ramps the music volume linearly from vol toward 0 in 200 ms steps, blocking the calling
	   // thread. Example: vol 1.0 over 3,000 ms gives about 0.33 with 1,000 ms left, and under 210
	   // ms left the volume is forced to 0. A fademillis of 0 or less skips the loop, so there is
	   // no division by zero.
	   long tfinal = (new Date()).getTime() + fademillis;
	   long tleft;
	   while((tleft = tfinal - (new Date()).getTime()) > 0) {
		   maxvolume = (tleft * vol) / fademillis;
		   if (nomusic) maxvolume = 0;
		   if (maxvolume < 0 || tleft < 210) maxvolume = 0;
		   if (mediaplayer != null && mpstate == sStarted) {				  
			   mediaplayer.setVolume(maxvolume, maxvolume);
		   }
		   try {
			   Thread.sleep(200);
		   } catch (InterruptedException e) {
			   // ignore
		   }
	   }
   }
   
   /**
    * Full shutdown: releases and nulls both players, unregisters the call listener and stops the
    * service. getCurrentPosition, isPlaying and putLists recreate the players on their next call.
    */
   private void mykill() {
	   Log.i(TAG, "mykill called");
	   statusbarnotification_cancel();
	   shouldbeplaying = false;
	   stomptimers();
	   if (mediaplayer != null) {
		   mpstate = sIdle;
		   mediaplayer.reset();
		   mediaplayer.release();
		   mediaplayer = null;
	   }
	   if (voiceover != null) {
		   vostate = sIdle;
		   voiceover.reset();
		   voiceover.release();
		   voiceover = null;
	   }
	   forcingvoiceover = false;
	   // Remove our phone state listener
	   TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	   tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	   stopSelf();
   }
   
   /** Start a one hour music stop timer */
   private void setquittimer() {
	   // Replaces any earlier quit timer, so only one hour-long countdown runs. The horn chain
	   // stops here, and start() rebuilds it.
	   if (quittimer != null)
		   quittimer.cancel();
	   if (horntimer != null) horntimer.cancel();
	   horntimer = null;
	   quittimer = new Timer(true);
	   quittimer.schedule(new TimerTask() {
		   public void run() {
			   if (PlayerService.this != null) {
				   mykill();
			   }
		   }}, new Date((new Date()).getTime() + 1000*60*60));
   }
   
   private void pause() {
	   if (DBG) Log.i(TAG, "PAUSE " + (mpstate != sIdle) + mediaplayer.isPlaying());
	   // Banks the running stretch while shouldbeplaying is still true; callers clear the flag
	   // after this returns.
	   getPlayedMillis();
	   // Cancels any pending voiceover or end task so nothing fires while paused; start()
	   // schedules it again.
	   endtimer.cancel();
	   
	   if (mpstate != sIdle && mpstate != sError) {
		   if (mediaplayer.isPlaying())
			   mediaplayer.pause();
		   mpstate = sPaused;
	   }
	   if (vostate != sIdle && vostate != sError) {
		   if (voiceover.isPlaying()) voiceover.pause();
		   vostate = sPaused;
	   }
	   setquittimer();
	   statusbarnotification_cancel();
   }
   
   /**
    * Acts only on a loaded player. A stopped player must be prepared again, so mpstate sStopped
    * makes start() reload the file. The voiceover is only paused, so it can resume.
    */
   private void stop() {
	   getPlayedMillis();
	   if (mpstate != sIdle && mpstate != sError) {
		   endtimer.cancel();
		   mediaplayer.stop();
		   if (voiceover.isPlaying()) voiceover.pause();
		   mpstate = sStopped;
		   setquittimer();
		   statusbarnotification_cancel();
	   }
   }
   
   /**
    * A seek does not move the session clock. currentsongmillis is recorded because
    * getCurrentPosition reads the player position only while it plays.
    */
   private void seekto(int millis) {
	   if (mpstate != sIdle && mpstate != sError) {
		   getPlayedMillis();
		   pause();
		   currentsongmillis = millis;
		   mediaplayer.seekTo(millis);
	   }
   }
	
   /**
    * Installs fresh listeners, then loads and prepares filepath, leaving mpstate at sPrepared; it
    * does not start play. Past the session length nothing is loaded and the player stays idle,
    * which start() checks for. An IOException is logged and also leaves the player idle.
    */
   private void playMySong(String filepath) {
	   try {
   		   mediaplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			   // Returning true marks the error as handled, so Android does not follow it with the
			   // completion callback.
			   public boolean onError(MediaPlayer mp, int what, int extra) {
				   Log.e(TAG, "mediaplayer error " + what +" "+extra);
				   mpstate = sError;
				   getPlayedMillis();
				   shouldbeplaying = false;
				   return true;
			   }
		   });
		   mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			   public void onCompletion(MediaPlayer mp) {
				   // Guards against a second completion for the same song.
				   if (mpstate == sCompleted || mpstate == sStopped) return;
				   mpstate = sCompleted;
				   // stop() banks the played time and arms the quit timer, which the start() call
				   // below cancels.
				   stop();
				   // Example: with 5 songs, songindex 4 wraps to 0, and with shuffle on, that wrap
				   // triggers a fresh shuffle.
				   songindex = (songindex + 1) % songlist.size();
				   if (shuffle && songindex == 0) shuffler(); // full circuit done, reshuffle
				   currentsong = songlist.get(shufforder[songindex]);
				   if (currentsong != null) {
					   currentsong.favorite = false;
					   playMySong(currentsong._data);
					   start();
				   }
			   }	
		   });
		   mediaplayer.reset();
		   mpstate = sIdle;
		   
		   if (getPlayedMillis() <= totalmillis) {
			   File file=new File(filepath);
			   // While paused, no notification is posted here; start() posts one when it does not
			   // load.
			   if (shouldbeplaying) statusbarnotification(filepath);
			   FileInputStream fis=new FileInputStream(file);
			   mediaplayer.reset();
			   try { mediaplayer.setDataSource(fis.getFD()); } finally { fis.close(); }
			   mediaplayer.prepare();
			   mpstate = sPrepared;
			   currentsongmillis = 0;
			   Log.w(TAG, "STARTPLAY " + filepath.substring(filepath.lastIndexOf('/')+1));
		   }
	   } catch (IOException ex) {
		   Log.e(TAG, ex.getMessage());
	   }
   }
   
   private void playVoiceover(String ilfile) {
	   try {
		   // Both listeners restore the music to maxvolume, undoing the duck applied when the clip
		   // starts.
		   voiceover.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			   public boolean onError(MediaPlayer mp, int what, int extra) {
				   if (nomusic) maxvolume = 0;
				   mediaplayer.setVolume(maxvolume, maxvolume);      			 
				   Log.e(TAG, "voiceover error " + what +" "+extra);
				   vostate = sError;
				   voiceoverindex = -1;
				   forcingvoiceover = false;
				   return true;
			   }
		   });
		   voiceover.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			   public void onCompletion(MediaPlayer mp) {
				   if (nomusic) maxvolume = 0;
				   mediaplayer.setVolume(maxvolume, maxvolume); 
				   Log.d(TAG, "END VO " + voiceoverfile);
				   // If an entry is still pending, as after a forced clip, its timing is kept.
				   // Otherwise the firing task has cleared voiceoverbundle, so this picks and
				   // times the next unused entry.
				   schedulenextvoiceover(false);
				   voiceoverfile = null;
				   voiceoverindex = -1;
				   mp.stop();
				   vostate = sStopped;
				   forcingvoiceover = false;
			   }	
		   });
		   Log.d(TAG, "START VO " + ilfile);
		   voiceover.reset();
		   if (getPlayedMillis() <= totalmillis) {
			   voiceoverfile = ilfile; // set after reset
			   
			   File file=new File(ilfile);
			   FileInputStream fis=new FileInputStream(file);
			   try { voiceover.setDataSource(fis.getFD()); } finally { fis.close(); }
			   voiceover.prepare();
			   voiceover.setLooping(false);
			   voiceover.start();
			   vostate = sStarted;
			   // duck the music under the voiceover
			   if (mediaplayer != null && !nomusic)
				   mediaplayer.setVolume(0.25f, 0.25f);
		   }
	   } catch (Exception e) {
		   // A failed clip still advances the schedule, so later entries keep firing.
		   Log.e(TAG, "VO ERROR " + e.getMessage());
		   voiceover.reset();
		   vostate = sIdle;
		   schedulenextvoiceover(false);  
		   voiceoverfile = null;
		   voiceoverindex = -1;
		   forcingvoiceover = false;
	   }
   }
   
   /**
    * Posts a single ongoing notification under R.id.busy, so each call replaces the previous one;
    * tapping it opens the player activity.
    */
   void statusbarnotification(String filename) {
	   String ns = Context.NOTIFICATION_SERVICE;
	   NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

	   int icon = R.drawable.status_icon_swoosh;
	   CharSequence tickerText = "";
	   long when = (new Date()).getTime();
	   Notification notification = new Notification(icon, tickerText, when);
	   notification.flags |= Notification.FLAG_ONGOING_EVENT;

	   Context context = getApplicationContext();
	   CharSequence contentTitle = context.getResources().getString(R.string.app_name);
	   CharSequence contentText = "";
	   try {
		   // Takes the text between the last '/' and the last '.': "music/run.mp3" gives "run".
		   // With no usable extension, substring throws and the text stays empty.
		   contentText = filename.substring(filename.lastIndexOf('/')+1, filename.lastIndexOf('.'));
	   } catch (Exception ignore) {}
	   Intent notificationIntent = new Intent(this, P2NewPlayer.class).setFlags(
			   Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	   PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
 
	   notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	   mNotificationManager.notify(R.id.busy, notification);
   }
   
   void statusbarnotification_cancel() {
	   String ns = Context.NOTIFICATION_SERVICE;
	   NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	   mNotificationManager.cancel(R.id.busy);
   }
   
   // This is what the activity calls
   private final PlayerServiceInterface.Stub mBinder = new PlayerServiceInterface.Stub() {
	   // An ino of 0 or more picks songlist index ino directly, and an index out of range keeps
	   // the current song. A negative ino with shuffle on reshuffles until a different song lands
	   // at songindex. setShuffle turns shuffle off for two or fewer songs, so this loop runs only
	   // with three or more. A negative ino with shuffle off keeps the current song.
	   public void playSong(int ino) throws RemoteException
	   {		
		   if (ino >= 0) {
			   try {
				   currentsong = songlist.get(ino);
				   songindex = ino;
			   } catch (IndexOutOfBoundsException ignore) {
				   // keep the current song
			   }
		   } else if (shuffle) {
			   // go shuffle another song
			   do {
				   shuffler();
			   } while (songlist.get(shufforder[songindex]) == currentsong);
			   currentsong = songlist.get(shufforder[songindex]);
		   }
		   Log.i(TAG, "playsong " + currentsong.position + " " + currentsong.title);
		   currentsong.favorite = false;
		   playMySong(currentsong._data);
		   // the caller starts playback
	   }
	   public void forceSong(Noise forcer) {
		   Log.i(TAG, "forceSong " + forcer.title);
		   // The forced song takes over the current song's position, so position reports keep the
		   // same list slot.
		   forcer.position = currentsong.position;
		   currentsong = forcer;
		   playMySong(currentsong._data);
	   }
	   public Where getCurrentPosition() throws RemoteException
	   {
		   // Players released by mykill are recreated here, in isPlaying and in putLists.
		   if (mediaplayer == null) {
			   mediaplayer = new MediaPlayer();
			   voiceover = new MediaPlayer();
			   vostate = mpstate = sIdle; 
		   }
		   Where where = new Where();
		   if (songlist.size() != 0) {
			   // The first poll after loading lists defaults to the first song in play order and
			   // zeroes the clocks.
			   if (currentsong == null) {
				   songindex = 0;
				   currentsong = songlist.get(shufforder[songindex]);
				   currentsongmillis = 0;
				   playedmillis = 0;
			   }
			   
			   where.playedmillis = getPlayedMillis();
			   where.totalmillis = totalmillis;

			   if (mediaplayer.isPlaying())
				   currentsongmillis = mediaplayer.getCurrentPosition();
			   where.currentposition = currentsongmillis;
			   
			   where.voiceoverindex = forcingvoiceover ? -2 : voiceoverindex;
			   if (currentsong != null) {
				   where.position = currentsong.position;
				   where.id = currentsong._id;
				   where.isplaying = shouldbeplaying || mediaplayer.isPlaying();
			   }
		   }
		   return where;
	   }
	   public void setNomusic(boolean bset) {
		   nomusic = bset;
		   maxvolume = nomusic ? 0 : 1;
		   if (mediaplayer != null) mediaplayer.setVolume(maxvolume, maxvolume);
	   }
	   public void seekPlayer(int millis) throws RemoteException {
		   seekto(millis);
	   }
	   public void stopPlayer() throws RemoteException {
		   shouldbeplaying = false;
		   stop(); 
	   }
	   public void pausePlayer() throws RemoteException {
		   // pause() banks the played time while shouldbeplaying still holds.
		   pause();
		   shouldbeplaying = false;
	   }
	   public void startPlayer() throws RemoteException
	   {
		   shouldbeplaying = true;
		   start();
	   }
	   public boolean isPlaying() throws RemoteException {
		   if (mediaplayer == null) {
			   mediaplayer = new MediaPlayer();
			   voiceover = new MediaPlayer();
			   vostate = mpstate = sIdle; 
		   }
		   // This really means should be playing, not actual.
		   return mediaplayer.isPlaying() || shouldbeplaying;
	   }
	   // Replaces only the music list; the session clock and the voiceover schedule carry on.
	   // currentsong is unchanged, and because the player is reset to idle, start() reloads it.
	   // Returns the position of the first song in play order, or 0 for an empty list.
	   public int putSonglist(List<Noise> slist) { 
		   boolean playing = mediaplayer.isPlaying();
		   if (playing) mediaplayer.pause();
		   mediaplayer.reset();
		   mpstate = sIdle;

		   songlist = slist;
		   setShuffle(shuffle); // make shuffle order
		   if (playing) start();

		   if (songlist.size() == 0) return 0;
		   return songlist.get(shufforder[0]).position; // where to start
	   }
	   public boolean forceVoiceover(Noise forcer) {
		   // While the flag is set, a scheduled clip that comes due is skipped and
		   // getCurrentPosition reports -2. The voiceover listeners and the error path clear it.
		   forcingvoiceover = true;
		   playVoiceover(forcer._data);
		   return true;
	   }
	   // Starts a new session: stops and resets both players, zeroes the clock, installs the lists
	   // and the length, renumbers the voiceovers and marks them unused, and drops the horn chain.
	   // Play does not begin until startPlayer. Returns the position of the first song in play
	   // order, or 0 when the music list is empty.
	   public int putLists(List<Noise> slist, 
			   List<Noise> vlist, int ilengthmillis) throws RemoteException {
		   if (mediaplayer == null) {
			   mediaplayer = new MediaPlayer();
			   voiceover = new MediaPlayer();
			   vostate = mpstate = sIdle; 
		   }
		   if (mediaplayer.isPlaying()) mediaplayer.pause();
		   if (voiceover.isPlaying()) voiceover.pause();
		   mediaplayer.reset();
		   voiceover.reset();
		   mpstate = sIdle;
		   totalmillis = ilengthmillis;
		   startedmillis = (new Date()).getTime();
		   playedmillis = 0;
		   currentsongmillis = 0;
		   currentsong = null;
		   
		   songlist = slist;
		   songindex = 0; // in shufforder
		   voiceoverlist = vlist;
		   voiceoverindex = -1; // i.e. /no/ valid voiceover yet
		   voiceoverbundle = null;
		   voiceoverfile = null;
		   for(int i=0; i<vlist.size(); i++) {
			   vlist.get(i).position = i; // in list
			   vlist.get(i).used = false; // so 1st is timed/current
		   }
		   if (horntimer != null) horntimer.cancel();
		   horntimer = null;
		   shouldbeplaying = false;
		   if (songlist.size() == 0) return 0;
		   setShuffle(shuffle);
		   return songlist.get(shufforder[0]).position;
	   }
	   // Always rebuilds identity order first, so turning shuffle off restores list order.
	   // Example: with 2 songs, setShuffle(true) leaves shuffle false.
	   public void setShuffle(boolean ishuffle) {
		   shuffle = ishuffle;
		   if (songlist == null) return;
		   shufforder = new int[songlist.size()];
		   for (int i=0; i < songlist.size(); i++) shufforder[i] = i;
		   if (songlist.size() <= 2) shuffle = false;
		   if (shuffle) shuffler(); // shuffles list in place
	   }
		// Takes effect at the next start() that finds no horn timer running.
		public void putHorn(int ihornid, int[] ihorntimes) {
			hornid = ihornid;
			horntimes = ihorntimes;
		}
	   // Orders the songs by their position field. Each position must lie within 0..size-1, and a
	   // position that no song holds leaves a null slot.
	   public List<Noise> getSonglist() throws RemoteException {
		   List<Noise> sl = new Vector<Noise>(songlist.size());
		   // pad with null entries
		   for(int i=0; i<songlist.size(); i++) sl.add(null);
		   // fill out where they belong - we can't assume they are in position order
		   for(Noise nextone : songlist) {
			   int pos = nextone.position;
			   sl.set(pos, nextone);
		   }
		   return sl;
	   }
	   public List<Noise> getVoiceoverlist() throws RemoteException {
		   return voiceoverlist != null ? voiceoverlist : new Vector<Noise>();
	   }
	   public Noise getCurrentSong() throws RemoteException {
		   return currentsong;
	   }
	   // Only changes the stored length; the delay of an end task that is already armed is not
	   // recomputed until the next scheduling.
	   public void setWorkoutLength(int millis) throws RemoteException {
		   totalmillis = millis;
	   }
	   public int kill() throws RemoteException {
		   shouldbeplaying = false;
		   mykill();
		   return 711;
	   }
	   /** If millis has not been reached yet, lengthen the workout by addedmillis
	    * and shift the voiceovers from millis on by the same amount. */
	   public void lengthen(int millis, int addedmillis) {
		   Log.i(TAG, "lengthen " + millis  + "/" + totalmillis + " by" + addedmillis);
		   // Applies only if millis is more than 0.5 s ahead of the played time. Example: played
		   // 100,000 and millis 100,400 changes nothing.
		   if (getPlayedMillis() < millis-500) {
			   // Voiceovers at or after millis move later, including the pending one, since it is
			   // the same object. The end timer is then cancelled and rebuilt so the shifted times
			   // apply. Example: millis 600,000 and addedmillis 60,000 move a clip at 600,000 to
			   // 660,000 and leave a clip at 599,000 where it is.
			   totalmillis += addedmillis;
			   for(Noise vox : voiceoverlist) {
				   if (vox.start >= millis) {
					   Log.i(TAG, "lengthen " + vox.start+" "+vox.title+" "+(vox == voiceoverbundle));
					   vox.start += addedmillis;
				   }
			   }
			   // fix the end timer
			   endtimer.cancel();
			   schedulenextvoiceover(true);
		   }
	   }
   };
}
