/*
 * Runs the workout player screen on top of a separately started PlayerService, which it reaches
 * through an AIDL proxy once BindThread's bind completes. onResume reloads settings and starts
 * RefreshUITask, whose background loop loads the playlist and voiceovers into the service and then
 * polls playback, handing each change to the UI thread. onPause stops that loop, saves the
 * playlist, shuffle and position, and unbinds. Song changes go through SuddenThread, guarded by
 * suddenentered. Setting iskilled ends the loop, and onPostExecute then stops the service and
 * opens the completion screen or finishes. Most state is volatile because the loop thread, helper
 * threads and the UI thread all read and write it.
 */
package com.dalsano.music;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsano.Analytics;
import com.dalsano.Coachinator;
import com.dalsano.H;
import com.dalsano.History;
import com.dalsano.NikeBOOM;
import com.dalsano.Noise;
import com.dalsano.PlayerServiceInterface;
import com.dalsano.R;
import com.dalsano.TwitterEnable;
import com.dalsano.Where;
import com.dalsano.dialog.EndWorkoutDialog;
import com.dalsano.fb.FacebookService;
import com.dalsano.fb.FacebookShareListener;
import com.dalsano.fb.FacebookSharing;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.share.MessageFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class P2NewPlayer extends Activity implements FacebookShareListener, H {
	static final boolean DBG = true; // for development
	/**
	 * The negative ids mark the song sources that getsonglist handles apart from stored playlists:
	 * all songs, favourites and the silent list. The value -9, used elsewhere, means no playlist
	 * has been loaded yet.
	 */
	public static final int COACHDURATION = 12 * 60, ALLSONGSID = -1, FAVORITEID = -2, SILENTID = -3;
	static final String TAG = "P2NewPlayer";
	/**
	 * Holds only until onResume reads the saved position from the preferences.
	 */
	static final int POSITION_REDRAWUI = -1;
	private volatile Player mplayer = null;
	/**
	 * -9 marks the first load, which setupplaylist handles differently: it sends both lists with
	 * putLists and may reuse the service's songs.
	 */
	private volatile int currentplaylistid = -9; // no match
	/**
	 * Set by setupplaylist. The polling loop waits, for up to 5 s, until onProgressUpdate has run
	 * setupshow and player_setup and cleared it.
	 */
	private volatile boolean redrawui = true;
	/**
	 * While true, dispatchKeyEvent hands every key to the window, so the open dialog gets Back.
	 */
	public volatile boolean in_dialog = false;
	/**
	 * Back opens the end dialog only on an ACTION_UP that follows an ACTION_DOWN which armed this
	 * flag.
	 */
	private volatile boolean armbackkey = false;
	/**
	 * When true, the shutdown in onPostExecute finishes the activity instead of opening the
	 * completion screen.
	 */
	public volatile boolean backforce = false;
	/**
	 * Index of the current song in songlist as last reported by the service. It is saved in
	 * onPause and reused when a playlist switch restarts playback.
	 */
	private int position = POSITION_REDRAWUI, audiocueid;
	/**
	 * Stage returned by mplayer.checkstage. At stage 9, song changes and the Facebook share are
	 * refused.
	 */
	private volatile int currentstage = -1; // 9 = final stage
	private volatile int currenttype = -1;
	private Boolean shuffling = false;
	private volatile Boolean refreshing = false;
	private boolean draglock;
	/**
	 * Taken from the intent's start flag. It makes setupplaylist discard the service's songs once
	 * and is then cleared.
	 */
	private volatile Boolean bStarting = false;
	private volatile int playlistid;
	private volatile H.Wo workouttype;
	private boolean blistcaption = false;
	/**
	 * Once true, the refresh loop exits and onPostExecute pauses, kills and stops the service.
	 */
	private volatile Boolean iskilled = false;
	private volatile Boolean nomusic = false;
	private volatile boolean autoshare, replycheers;
	private volatile boolean twittershare;
	private volatile Boolean playbuttonpressed = false; // local playing indicator
	private PlayerServiceInterface playerServiceInterface = null;
	private volatile List<Noise> songlist = new Vector<Noise>();
	private volatile List<Noise> voiceoverlist = new Vector<Noise>();
	private volatile List<Noise> powersongs = new Vector<Noise>();
	private volatile List<Integer> repeated_workout_ids = null;
	/**
	 * Cleared by setupshow and set by setupshow2. The poll loop only treats an unchanged position
	 * as idle once this is true.
	 */
	private volatile boolean coacheslaidout = false;
	/**
	 * Set by onWallPost. While non-null it blocks further shares and makes the shutdown stop
	 * FacebookService.
	 */
	private volatile String postId = null;
	/**
	 * Song forced by the power song button. currentSong clears it once the service reports a
	 * different song id.
	 */
	private volatile Noise powersong = null;
	private Noise currentsong = null;
	private boolean livestrongShare = false;
	private boolean fberror = false;
	private ImageView coachimage;
	private Button musicbutton, killbutton;
	private View lockbutton, shade, imgunlocker;
	private ImageButton playpausebutton;
	private SeekBar songprogressbar;
	private TextView playlisttext, songnametext, timeleft, elapsed, elapsedlock, workouttext, stagetext;
	private String playlistname;
	/**
	 * Coach voiceover that showprogress currently shows or expects next.
	 */
	private Noise acnoise = null;
	/**
	 * Noise forced by the BOOM button. A voiceoverindex of -2 means it is playing.
	 */
	private Noise daboomer = null;
	/**
	 * Once true, onResume stops rereading the auto-share preferences, so a share that already
	 * fired is not armed again.
	 */
	private volatile boolean wasshared = false;
	private volatile FacebookSharing facebookShare = null;

	Intent fbsvci = null;
	private volatile RefreshUITask uitask = null;
	private volatile BindThread binder = null;
	/**
	 * Instance number, used only in log lines.
	 */
	private int myix = ++icounter;
	private static int icounter = 0;
	/**
	 * Lets only one SuddenThread run at a time. It is cleared by SuddenThread.tail or when the
	 * thread fails.
	 */
	private boolean suddenentered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		armbackkey = true;

		System.gc();
		Log.i(TAG, "ONCREATE  " + myix);
		setContentView(R.layout.p2newplayer_layout);

		// A jumble extra builds the workout and brings the coach ids for a repeated workout. The
		// start flag stops any running PlayerService so the new workout does not inherit old
		// playback.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			String jumble = b.getString("com.dalsano.jumble");
			if (jumble != null) {
				mplayer = Player.workout_from_jumble(this, jumble, true);
				repeated_workout_ids = getIntent().getIntegerArrayListExtra("com.dalsano.coachids");
			}
			bStarting = b.getBoolean("com.dalsano.start", false);
			if (bStarting) {
				stopService(new Intent(this, PlayerService.class));
			}
		}
		if (mplayer == null)
			mplayer = new Player(this);
		// A null songlist makes the refresh loop call setupplaylist.
		songlist = null;
		facebookShare = new FacebookSharing(this, this);
		coachimage = (ImageView) findViewById(R.id.coachimage);
		musicbutton = (Button) findViewById(R.id.music);
		killbutton = (Button) findViewById(R.id.kill);
		lockbutton = findViewById(R.id.lock);
		playpausebutton = (ImageButton) findViewById(R.id.PlayPause);
		playlisttext = (TextView) findViewById(R.id.playlist);
		songnametext = (TextView) findViewById(R.id.songname);
		timeleft = (TextView) findViewById(R.id.timeleft);
		elapsed = (TextView) findViewById(R.id.elapsed);
		elapsedlock = (TextView) findViewById(R.id.elapsedlock);

		wasshared = false;
		// Binding runs on its own thread. Until onServiceConnected fills playerServiceInterface,
		// the refresh loop sleeps in 125 ms steps.
		binder = new BindThread();
		binder.start();
	}

	/**
	 * Sets refreshing before the check, so a task that is still looping keeps running and no
	 * second task starts. onPostExecute clears uitask and calls this again if refreshing is still
	 * true.
	 */
	private void uiexec() {
		refreshing = true;
		if (uitask == null) {
			uitask = new RefreshUITask();
			uitask.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "ONPAUSE");
		// A false refreshing lets doInBackground leave its loop, and cancel(true) interrupts its
		// sleep. If the task is still not cancelled, it is checked once more after 200 ms.
		refreshing = false; // if we are backing then don't refresh GUI
		if (uitask != null) {
			// assume the task will cancel imediately
			uitask.cancel(true);
			if (!uitask.isCancelled()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ignore) {
				}
				Log.i(TAG, "uitask 2nd attempt isCancel got " + uitask.isCancelled());
			}
		}

		SharedPreferences.Editor editor = getSharedPreferences("BOOM", MODE_PRIVATE).edit();
		editor.putInt("position", position);
		editor.putBoolean("shuffle", shuffling);
		editor.putInt("playlistid", playlistid);
		editor.putString("playlistname", playlistname);
		editor.commit();
		// The service was also started with startService, so unbinding here leaves playback
		// running.
		if (binder != null)
			binder.unbind();
	}

	@Override
	public void onStop() {
		super.onStop();
		refreshing = false;
		// Clearing uitask lets the next uiexec create a new task.
		uitask = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		System.gc();
		SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
		// The defaults give -9 for no playlist, position 0, shuffle off and the whistle sound as
		// the interval cue.
		playlistid = settings.getInt("playlistid", -9);
		playlistname = settings.getString("playlistname", null);
		shuffling = settings.getBoolean("shuffle", false);
		position = settings.getInt("position", 0);
		workouttype = Coachinator.eworkout(settings.getInt("workoutno", 0));
		audiocueid = settings.getInt("intervalaudioid", R.raw.whistle);

		// Share flags are read only until a share has run or a share screen returned a result, so
		// returning from Twitter does not repost.
		if (!wasshared) {
			autoshare = settings.getBoolean("autoshare", false);
			twittershare = settings.getBoolean("twittershare", false);
			livestrongShare = settings.getBoolean("livestrong_workout", false);
		}
		replycheers = settings.getBoolean("replycheers", true);
		nomusic = settings.getBoolean("nomusic", false);
		Log.i(TAG, "ONRESUME binder=" + binder + " PS=" + playerServiceInterface);
		if (mplayer == null)
			mplayer = new Player(this);
		songlist = null;
		if (facebookShare == null)
			facebookShare = new FacebookSharing(this, this);
		// Calling getCurrentPosition probes the proxy. A RemoteException means the service is
		// gone, so a new BindThread binds again.
		try // maybe the player service was destroyed
		{
			if (playerServiceInterface != null) {
				playerServiceInterface.getCurrentPosition();
				playerServiceInterface.setNomusic(nomusic);
			}
		} catch (RemoteException e) {

			Log.e(TAG, "REBINDING PlayerService " + e.getMessage());
			binder = new BindThread();
			binder.start();

		}
		// Power songs are the favourites, reloaded on each resume so edits made elsewhere take
		// effect.
		powersongs = new Vector<Noise>();
		Player.getfavoritesonglist(this, powersongs);
		showshuffling();
		// Nulling uitask first makes uiexec always start a new task here.
		uitask = null;
		uiexec();
	}

	/**
	 * Enables and shows, or disables and hides, a view and all its children.
	 */
	private void enables(View v, boolean b) {
		v.setEnabled(b);
		v.setVisibility(b ? View.VISIBLE : View.GONE);
		if (v instanceof ViewGroup) {
			for (int n = ((ViewGroup) v).getChildCount(); --n >= 0;)
				enables(((ViewGroup) v).getChildAt(n), b);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		refreshing = false;
		uitask = null;
		mplayer = null;
		songlist = null;
		voiceoverlist = null;
		Log.i(TAG, "ONDESTROY " + myix);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result that carries data counts. Any such result also marks the workout as
		// shared.
		if (resultCode == RESULT_OK && data != null) {
			Bundle b = data.getExtras();
			wasshared = true;
			switch (requestCode) {
			case RQ_facebookpost: {
				String msg = b.getString("com.dalsano.fbmsg");
				String jpegurl = b.getString("com.dalsano.fbjpegurl");
				int sportno = b.getInt("com.dalsano.sportno", 0);
				String name = b.getString("com.dalsano.fb.name");
				String caption = b.getString("com.dalsano.fb.caption");
				String description = b.getString("com.dalsano.fb.description");
				String link = b.getString("com.dalsano.fb.link");

				Log.i(TAG, "FBPOST RESULT=" + msg);
				if (msg == null || msg.length() == 0) {
					Toast.makeText(this, "Nothing to post to Facebook", Toast.LENGTH_SHORT).show();
				} else {
					// sportno indexes Coachinator.sportnamestringid, with 0 when the extra is
					// absent.
					facebookShare.postWorkoutItem(Coachinator.sportnamestringid.get(sportno), msg, jpegurl, true, name, caption,
							description, link);
				}
			}
				break;
			case RQ_twitterpost: {
				String msg = b.getString("com.dalsano.fbmsg");
				Log.i(TAG, "TWITTERPOST RESULT=" + msg);
				@SuppressWarnings("unused")
				int sportno = b.getInt("com.dalsano.sportno", 0);
				if (msg == null || msg.length() == 0) {
					Toast.makeText(this, "Nothing to Twitter", Toast.LENGTH_SHORT).show();
				} else {
					// The composed tweet goes on to TwitterEnable, whose answer comes back under
					// RQ_twitterreply.
					startActivityForResult(new Intent(this, TwitterEnable.class).putExtra("com.dalsano.twittermessage", msg),
							RQ_twitterreply);
				}
			}
				break;

			case RQ_twitterreply: // reply from TwitterEnable
			{
				String msg = b.getString("com.dalsano.twittereply");
				Log.i(TAG, "TWITTER returned " + msg);
				if (msg != null)
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing the menu on every prepare leaves the options menu with no items.
		menu.clear();
		return true;
	}

	/**
	 * startService comes before bindService so the service runs as a started service and outlives
	 * unbinding. BIND_AUTO_CREATE creates it if needed.
	 */
	private class BindThread extends Thread {
		@Override
		public void run() {
			Intent i = new Intent(P2NewPlayer.this, PlayerService.class);
			getApplicationContext().startService(i);
			boolean ok = getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
			Log.d(TAG, "bindservice returned " + ok);
		}

		public void unbind() {
			Log.d(TAG, "UNBIND CALLED " + myix);
			if (mConnection != null)
				getApplicationContext().unbindService(mConnection);
			// Nulling binder stops onPause and onPostExecute from unbinding a second time.
			binder = null;

		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		/***
		 ** Called when we have a serviceConnection with the service
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder in the AIDL proxy that every service call in this activity uses.
			P2NewPlayer.this.playerServiceInterface = PlayerServiceInterface.Stub.asInterface(service);
			Log.d(TAG, "in onServiceConnected");
		}

		public void onServiceDisconnected(ComponentName className) {
			// A null proxy makes the refresh loop go back to waiting.
			P2NewPlayer.this.playerServiceInterface = null;
			Log.d(TAG, "in onServiceDisconnected");
		}
	};

	ProgressDialog mProgressDialog = null;
	/**
	 * mycurrentposition is the last published song position, rounded to whole seconds.
	 * workoutmillis is the workout time played. Above 10 it opens the completion screen, and below
	 * 10 it tells the end dialog that the clock has not run.
	 */
	volatile int mycurrentposition = -1, workoutmillis = -1;

	/**
	 * Background polling loop. doInBackground sets up the lists and reads the service;
	 * onProgressUpdate draws on the UI thread. The task ends when refreshing goes false.
	 */
	private class RefreshUITask extends AsyncTask<Void, Where, Void> {
		private ProgressDialog mprogress = null;
		long tstart = 0;

		protected void onPreExecute() {
			// The blocking spinner appears only when a playlist must be loaded. It is dismissed on
			// the first song redraw, on completion or on cancel.
			if (playlistid != currentplaylistid || songlist == null || songlist.size() == 0)
				mprogress = ProgressDialog.show(P2NewPlayer.this, "Loading...", "", true, false, null);
		}

		@Override
		protected Void doInBackground(Void... params) {
			while (refreshing) {
				// Clearing refreshing and continuing makes the while condition end the loop.
				if (iskilled) {
					refreshing = false;
					continue;
				}
				if (playerServiceInterface == null) {
					try {
						Thread.sleep(125);
					} catch (InterruptedException e) {
					}
				} else
					try {
						if (playlistid != currentplaylistid || songlist == null) {
							try {
								setupplaylist();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// When switching from one loaded playlist to another, suddennewsong
							// starts the new list at the saved position. The first load (-9)
							// leaves the service's choice alone.
							if (currentplaylistid != playlistid) {
								if (currentplaylistid != -9)
									suddennewsong(position);
								currentplaylistid = playlistid;
							}
							// Publishing right after loading makes onProgressUpdate do the full
							// redraw.
							publishProgress(playerServiceInterface.getCurrentPosition());

						} else // we have a list
						{
							if (redrawui) {
								// tstart is never reset, so the 5 s limit counts from the first
								// wait in this task.
								if (tstart == 0)
									tstart = new Date().getTime();
								try {
									Thread.sleep(125);
									if (new Date().getTime() - tstart > 5000) {
										Log.e(TAG, "Stuck waiting for redrawui, quitting");
										redrawui = false;
									}
								} catch (InterruptedException e) {
								}
							} else {
								Where where = playerServiceInterface.getCurrentPosition();
								where.currentposition = Math.round(where.currentposition / 1000f) * 1000;
								if (mycurrentposition == where.currentposition && position == where.position && coacheslaidout) {
									// Nothing changed, so the loop continues only while the
									// service plays. A paused player ends the task until playpause
									// or a seek calls uiexec again.
									refreshing = where.isplaying;
								} else {
									mycurrentposition = where.currentposition;
									workoutmillis = where.playedmillis;
									publishProgress(where);
								}
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
								}
							}
						}
					} catch (RemoteException e) {
						Log.e(TAG, "RemoteException: " + e.getMessage(), e);
					}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Where... progress) {
			Where where = progress[0];
			if (redrawui) {
				// An empty list after loading ends the workout with backforce, so onPostExecute
				// finishes without a completion screen.
				if (songlist == null || songlist.size() == 0) {
					redrawui = false;
					refreshing = false;
					backforce = true;
					iskilled = true;
					Log.i(TAG, "Quitting player because there are no songs!!!");
					return;
				}
				try {
					setupshow();
					// only the first time
					if (where.currentposition == 0) {
						wasshared = true;
						if (autoshare) {
							Log.i(TAG, "AUTOS=" + autoshare);
							autoshare = false;
							dofacebook(null);
						}
						if (twittershare) {
							twittershare = false;
							// The tweet starts with the clock time in h:mm, then the workout text.
							SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm");
							String status = new StringBuilder(timeFormat.format(new Date().getTime())).append(" ")
									.append(getResources().getString(R.string.workout_post_tweet)).toString();
							startActivity(new Intent(P2NewPlayer.this, TwitterEnable.class).putExtra("com.dalsano.twittermessage",
									status));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (!coacheslaidout) {
				if (voiceoverlist == null)
					return;
				setupshow2(where.playedmillis);
				if (songlist == null || voiceoverlist == null) {
					iskilled = true;
					refreshing = false;
					return;
				}
			}
			if (where.position < 0)
				Log.e(TAG, "No songs to play? I see " + songlist.size() + " songs");
			else {
				// The workout counts as ended within 200 ms of its total. For example, with a
				// total of 1,800,000 and 1,799,850 played, the player is killed.
				if (where.playedmillis > where.totalmillis - 200 && where.playedmillis > 0) {
					iskilled = true;
					refreshing = false;
				} else {
					// A new song index or a pending redraw refreshes the song captions and seek
					// bar through player_setup.
					if (position != where.position || redrawui) // update song info
					{
						if (mprogress != null)
							mprogress.dismiss();
						mprogress = null;
						player_setup(where);
						redrawui = false;
					}

					if (refreshing) {
						// checkstage returns the stage in st[0] and the current coaching type in
						// st[1]. The BOOM button uses that type.
						int [] st = mplayer.checkstage(P2NewPlayer.this,workouttext, stagetext, where.playedmillis, currentstage, audiocueid);
						int stage = st[0];
						currenttype = st[1];
						if (stage != currentstage) {
							if (stage == 9)
								Log.i(TAG, "STAGE 9");
							currentstage = stage;
						}
					}
					showprogress(where.currentposition, where.totalmillis, where.playedmillis, where.voiceoverindex, where.id);
				}

			} // there are still some songs
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mprogress != null)
				mprogress.dismiss();
			mprogress = null;
			if (iskilled) {
				if (playerServiceInterface != null) {
					// code records which service call failed, for the log.
					int code = 1;
					try {
						if (playerServiceInterface.isPlaying()) {
							code = 2;
							playerServiceInterface.pausePlayer();
						}
						code = 3;
						playerServiceInterface.kill();
					} catch (RemoteException e) {
					} catch (Exception e) {
						Log.e(TAG, "In iskilled code=" + code);
						e.printStackTrace();
					}
				}
				if (binder != null) binder.unbind();

				boolean tfps = stopService(new Intent(P2NewPlayer.this, PlayerService.class));
				Log.i(TAG, "BACKING playerservice stopped=" + tfps);

				playbuttonpressed = false;

				if (postId != null) {
					Log.i(TAG, "FACEBOOK BINDSERVICE POSTID=" + postId);
					// Flag 0 means the bind only connects if FacebookService is running.
					// mFbConnection then stops it.
					bindService(new Intent(P2NewPlayer.this, FacebookService.class), mFbConnection, 0);
				}

				// Once the workout clock has run, and unless backing out by force, the completion
				// screen opens; otherwise the activity just finishes.
				if (!backforce && workoutmillis > 10) {
					armbackkey = false;
					Intent completeIntent = new Intent(P2NewPlayer.this, P5Complete.class);
					completeIntent.putExtra("com.dalsano.finaltime", workoutmillis);
					completeIntent.putExtra("com.dalsano.totalmillis", mplayer.totalmillis);
					completeIntent.putExtra("com.dalsano.fberror", fberror);

					if (completeIntent != null) {
						// The finished workout is saved to History, and its id goes to the
						// completion screen.
						int workout_id = (new History(P2NewPlayer.this)).addworkout(mplayer, voiceoverlist);
						completeIntent.putExtra("com.dalsano.workoutid", workout_id);
					}
					startActivity(completeIntent);
				} else {
					finish();
				}
			}
			uitask = null;
			// A uiexec call that arrived while this task was ending still gets a new task.
			if (refreshing)
				uiexec();
		}

		public void onCancelled() {
			if (mprogress != null)
				mprogress.dismiss();
			mprogress = null;
			Log.d(TAG, "RefreshUI Cancelled");
		}
	} // ASyncRefreshUI END

	/**
	 * Runs on the loop thread. It decides whether to reuse the service's lists or build and send
	 * new ones, and it sets redrawui on success.
	 */
	public void setupplaylist() {

		currentstage = -1;
		Log.i(TAG, "SETUPPLAYLIST " + playlistid + " ");
		try {
			songlist = null;
			// Shuffle is sent before the lists, so the service applies it when it receives them.
			playerServiceInterface.setShuffle(shuffling);

			// A player reopened without the start flag (from the notification) keeps the service's songs.
			if (playlistid == currentplaylistid || currentplaylistid == -9 && !bStarting)
				songlist = playerServiceInterface.getSonglist();

			if (bStarting) {
				songlist = null;
				bStarting = false;
			}
			if (songlist == null || songlist.size() <= 0) {
				songlist = null;
				voiceoverlist = null;

				Log.i(TAG, "new player");
				getsonglist();

				// With no songs the method returns before redrawui is set.
				if (songlist == null || songlist.size() == 0) {
					songlist = null;
					return;
				}
				
				voiceoverlist = mplayer.setupvoiceovers(this, playlistid == FAVORITEID, repeated_workout_ids);

				// The first load sends songs, voiceovers and the total time; later switches send
				// only songs. The service returns the position to start from.
				position = (currentplaylistid == -9) ? playerServiceInterface.putLists(songlist, voiceoverlist, mplayer.totalmillis)
						: playerServiceInterface.putSonglist(songlist);
				
				// Interval and workout types schedule the cue sound audiocueid at the times the
				// player computes.
				if (workouttype == Wo.INTERVAL) {
					int[] horntimes = mplayer.intervalhorntimes();
					playerServiceInterface.putHorn(audiocueid, horntimes);
				}
				if (workouttype == Wo.WORKOUT) {
					int[] horntimes = mplayer.workouthorntimes();
					playerServiceInterface.putHorn(audiocueid, horntimes);
				}
			} else {
				// On reuse, the voiceovers also come from the service, so both lists stay in step.
				voiceoverlist = playerServiceInterface.getVoiceoverlist();
				Log.i(TAG, " keep " + songlist.size() + " songs, " + voiceoverlist.size() + " voiceovers");
			}

			playerServiceInterface.setNomusic(nomusic);

		} catch (RemoteException e) {
			Log.e(TAG, "playerservice putlists failed " + e);
			// Without the service the player cannot run, so the activity closes.
			finish();
		}
		redrawui = true;
		if (playlistid == ALLSONGSID)
			playlistname = "All Songs";

	}

	/**
	 * Reads the real playing state, sets up the buttons and play icon, and clears coacheslaidout
	 * so setupshow2 runs on the next update.
	 */
	public void setupshow() {
		try {
			this.playbuttonpressed = playerServiceInterface.isPlaying();
		} catch (RemoteException e) {
			playbuttonpressed = false;
		}

	
		if (playpausebutton != null) {
			setupbuttons();
			playpausebutton.setImageResource(this.playbuttonpressed ? R.drawable.musicplayer_pause : R.drawable.musicplayer_play);
		}
		Log.d(TAG, "SETUPSHOW listcaption=" + blistcaption + " pressed=" + playbuttonpressed);
		coacheslaidout = false;
	}

	public void setupshow2(int playedmillis) {
		// Rebuilds the voiceovers if they were lost. If that fails, an empty list is used so later
		// loops see a non-null list.
		if (voiceoverlist == null) {
			Log.e(TAG, "voiceoverlist disappeared ");
			if (songlist == null)
				getsonglist();

			try {
				voiceoverlist = mplayer.setupvoiceovers(this, playlistid == FAVORITEID, repeated_workout_ids);
			} catch (Exception e) {
				voiceoverlist = new Vector<Noise>();
			}
		}
		List<Noise> items = new Vector<Noise>(voiceoverlist.size());

		for (int j = 0; j < voiceoverlist.size(); ++j) {
			Noise vob = voiceoverlist.get(j);

			if (!vob.ismusic) {
				if (vob.start >= playedmillis)
					items.add(vob);
			}
		}

		// Clearing acnoise makes showprogress search for the next coach again.
		acnoise = null;
		if (!coacheslaidout) {
			coacheslaidout = true;
		}
	}

	private void suddennewsong(int position) {
		// Wraps forward indexes, so with 5 songs position 5 becomes 0. The negative shuffle codes
		// -1 and -2 pass through unchanged.
		if (position >= 0)
			position = position % songlist.size();
		// No change once killed, at the final stage, or while another change runs.
		if (iskilled || currentstage == 9 || suddenentered)
			return; // set suddenentered false in tail
		suddenentered = true;
		new SuddenThread(position).start();
	}

	/**
	 * While playing, the buttons become lock, POWER SONG and BOOM. While paused, they become
	 * MUSIC, which opens playlist setup, and END WORKOUT. The listeners are replaced on each call.
	 */
	private void setupbuttons() {
		if (playbuttonpressed) {
			lockbutton.setEnabled(true);
			lockbutton.setVisibility(View.VISIBLE);
			musicbutton.setText("POWER SONG");
			musicbutton.setEnabled(!nomusic && powersongs.size() > 0);
			musicbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					if (powersongs.size() > 0) {
						if (!suddenentered) {
							suddenentered = true;
							// Picks an index in [0, size). With 3 power songs, Math.random()*3
							// truncates to 0, 1 or 2.
							powersong = powersongs.get((int) (Math.random() * powersongs.size()));
							new SuddenThread(powersong).start();
						}
					}
				}
			});

			killbutton.setText("BOOM");
			killbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						// Asks for a coaching noise for the current stage type and sport and
						// forces it into the service. showprogress shows it when voiceoverindex is
						// -2.
						daboomer = (new Coachinator(P2NewPlayer.this)).getCoachingNoise(currenttype, mplayer.sportno, true, null);
						if (daboomer != null) playerServiceInterface.forceVoiceover(daboomer);
					} catch (RemoteException ignore) {
					}

				}
			});
		} else {
			lockbutton.setEnabled(false);
			lockbutton.setVisibility(View.INVISIBLE);
			musicbutton.setText("MUSIC");
			musicbutton.setEnabled(true);
			musicbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					toplaylist(arg0);
				}
			});

			killbutton.setText("END WORKOUT");
			killbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					killsongs(arg0);
				}
			});
		}
	}

	/**
	 * Playing or pausing button click.
	 */
	public void playpause(final View v) {
		// Starting playback also calls uiexec, because the poll loop stops while the player is
		// paused.
		if (iskilled || playerServiceInterface == null)
			return;
		try {
			if (playerServiceInterface.isPlaying()) {
				playerServiceInterface.pausePlayer();
				((ImageButton) v).setImageResource(R.drawable.musicplayer_play);
				v.setTag("play");
				this.playbuttonpressed = false;
			} else {
				playerServiceInterface.startPlayer();
				((ImageButton) v).setImageResource(R.drawable.musicplayer_pause);
				v.setTag("pause");
				this.playbuttonpressed = true;
				blistcaption = true;
				uiexec();
			}
		} catch (RemoteException e) {
		}
		setupbuttons();
	}

	/**
	 * nexttrack button clicked
	 */
	public void nexttrack(final View v) {
		// With shuffle on, -1 lets the service pick. Otherwise suddennewsong wraps the index, so
		// with 4 songs position 3 goes to 0.
		suddennewsong(shuffling ? -1 : position + 1);
	}

	/**
	 * lasttrack button clicked
	 */
	public void lasttrack(final View v) {
		// Adding the list size keeps the index non-negative. With 4 songs, position 0 gives 3,
		// which wraps to 3.
		suddennewsong(shuffling ? -2 : position - 1 + songlist.size());
	}

	public void lengthen(final View v) {
	}

	/**
	 * seekbar object accepted.
	 */
	public void seekbar_set(SeekBar seekbar, int duration) {
		// Starting a drag pauses playback and stops the loop, and the tag records whether it was
		// playing. Releasing seeks and resumes only if the tag is true.
		if (seekbar != null) {
			seekbar.setMax(duration);

			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
					try {
						if (playerServiceInterface.isPlaying()) {
							playerServiceInterface.pausePlayer();
							seekBar.setTag(Boolean.valueOf(true));
							refreshing = false;
						} else
							seekBar.setTag(Boolean.valueOf(false));
					} catch (RemoteException e) {
						seekBar.setTag(Boolean.valueOf(false));
					}
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
					try {
						int progress = seekBar.getProgress();

						playerServiceInterface.seekPlayer(progress);
						if (((Boolean) seekBar.getTag()).booleanValue()) {
							playerServiceInterface.startPlayer();
							uiexec();
						}
					} catch (RemoteException e) {
					}
				}
			});
		}
	}

	/**
	 * After a power song, once the service reports another id, the entry is looked up in songlist
	 * by its position and powersong is cleared. If the lookup fails, the service's noise is kept.
	 */
	Noise currentSong() throws RemoteException {
		Noise noise = playerServiceInterface.getCurrentSong();
		if (powersong != null && noise._id != powersong._id) {
			try {
				noise = songlist.get(noise.position);
			} catch (Exception e) {
			}
			powersong = null;
		}
		return noise;
	}

	/**
	 * Reset current song. Call repeatedly.
	 */
	public void player_setup(Where where) {

		position = where.position;
		if (position >= 0) {

			// The song is refetched only when the service's id differs. If the remote call fails,
			// the songlist entry at the position is used.
			if (currentsong == null || currentsong._id != where.id)
				try {
					currentsong = this.currentSong();
				} catch (Exception e) {
					currentsong = songlist.get(position);
				}
			int duration = currentsong.duration;
			if (duration > 0) {
				seekbar_set(songprogressbar, duration);

				showprogress(where.currentposition, where.totalmillis, where.playedmillis, where.voiceoverindex, where.id);
			}
			playlisttext.setText(nomusic ? "" : (powersong != null) ? "Power Song" : playlistname);
			songnametext.setText(nomusic ? "" : currentsong.title);
		}
	}

	/**
	 * Rounds to the nearest second and drops the hour when it is zero. For example, 59,600 gives
	 * 60 s, shown as "01:00", and 3,725,400 gives 3725 s, shown as "1:02:05".
	 */
	public static String hmsfrommillis(int millis) {
		String smin, ssec;
		int s = (millis + 500) / 1000;
		int m = s / 60;
		int h = m / 60;
		m = m % 60;
		s = s % 60;
		smin = (m < 10) ? ("0" + m) : ("" + m);
		ssec = (s < 10) ? (":0" + s) : (":" + s);
		smin += ssec;
		if (h > 0)
			smin = h + ":" + smin;
		return smin;
	}

	/**
	 * Show progress row. Call repeatedly
	 */
	private Noise prevnoise = null;

	public void showprogress(int curpos, int totalmillis, int playedmillis, int voiceoverindex, int musicid) {
		if (songprogressbar != null)
			songprogressbar.setProgress(curpos);

		// Time left excludes the end-of-workout tail and is clamped at 0. For example, 1,800,000 −
		// 30,000 − 600,000 = 1,170,000, shown as "19:30".
		int leftmillis = totalmillis - mplayer.eowmillis - playedmillis;
		if (leftmillis < 0)
			leftmillis = 0;

		String hms = hmsfrommillis(leftmillis);
		elapsed.setText(hms);
		elapsedlock.setText(hms);
		/**
		 * detect if we missed a coach
		 */
		if (acnoise == null || (voiceoverindex < 0 && acnoise.start < playedmillis - 500 && playedmillis > 0)) {
			// Takes the first non-music noise that starts at or after the played time.
			for (int i = 0; i < voiceoverlist.size(); ++i) {
				Noise n = voiceoverlist.get(i);
				if (n.start >= playedmillis && !n.ismusic) {
					acnoise = n;
					break;
				}
			}
		}
		try {
			Noise currentnoise;
			// A voiceoverindex of -2 shows the BOOM noise, 0 or above shows the coach, and
			// anything else shows the current song.
			if (voiceoverindex == -2 && daboomer != null) acnoise = currentnoise = daboomer;
			else
			if (voiceoverindex >= 0 && acnoise != null && acnoise.start >= 0)
				currentnoise = acnoise;
			else {
				if (currentsong == null || musicid != currentsong._id) {
					try {
						currentsong = this.currentSong();
					} catch (Exception ignore) {
					}
				}
				currentnoise = currentsong;
			}
			// Captions and the coach animation change only when the shown noise changes. Coach
			// captions show the artist with dashes turned to spaces and the coach type.
			if (currentnoise != prevnoise) {
				prevnoise = currentnoise;
				Log.i(TAG, "SHOWPROGRESS " + currentnoise.title);
				if (currentnoise.ismusic) {
					playlisttext.setText(nomusic ? "" : (powersong != null) ? "Power Song" : playlistname);
					songnametext.setText(nomusic ? "" : currentnoise.title);
					showcoach(false);
				} else {
					playlisttext.setText(currentnoise.artist.replace('-', ' '));
					songnametext.setText(Coachinator.coachtype(currentnoise.type));
					showcoach(true);
				}

			}
		} catch (Exception e) {
			// Any failure, such as a null noise, is logged and the captions stay as they were.
			Log.e(TAG, "Showfavorite " + voiceoverindex);
		}
	}

	private boolean wasshow = false;

	private void showcoach(boolean showit) {
		// Showing always animates, but hiding animates only after a show, so repeated hides do
		// nothing.
		if (showit || wasshow) new myAnim(showit, 650).act();
		wasshow = showit;
	}

	/**
	 * Showing fades the coach image in while the elapsed text shrinks to 40% and moves 35% of the
	 * parent width left and 17.5% of its height up, and timeleft fades out. Hiding reverses this,
	 * with an 80 ms delay on the move. setFillAfter keeps the end state.
	 */
	private class myAnim {
		private static final float fscale = 0.40f, ftrans = -0.35f;
		private Animation afade, cfade, ttran, ascal;
		private AnimationSet anset = new AnimationSet(true);
		private boolean show;
		int duration;

		public myAnim(boolean ishow, int duration) {
			if (coachimage.isDrawingCacheEnabled())
				coachimage.setDrawingCacheEnabled(false);
			show = ishow;
			this.duration = duration;
			if (show) try {
				// The image comes from the URI stored on acnoise. A failure only logs, and the
				// animation still runs.
				coachimage.setImageURI(Uri.parse(acnoise.image));
			} catch (Exception e) {
				Log.e(TAG, "myanim-nothing to show");
			}
			if (show) {
				afade = new AlphaAnimation(0f, 1f);
				cfade = new AlphaAnimation(1f, 0f);
				ttran = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, ftrans,
						Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.5f * ftrans);
				ascal = new ScaleAnimation(1f, fscale, 1f, fscale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
						0.5f);
			} else {

				afade = new AlphaAnimation(1f, 0f);
				cfade = new AlphaAnimation(0f, 1f);
				ttran = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, ftrans, Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.5f * ftrans, Animation.RELATIVE_TO_PARENT, 0.0f);
				ttran.setStartOffset(80);
				ascal = new ScaleAnimation(fscale, 1f, fscale, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
						0.5f);
			}
			anset.addAnimation(ascal);
			anset.addAnimation(ttran);
			anset.setFillAfter(true);
			aset(afade);
			aset(cfade);
			aset(ttran);
			aset(ascal);
			afade.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation arg0) {
					if (!show) {
						coachimage.setVisibility(View.INVISIBLE);
						// After hiding, the view becomes invisible and gets a blank 2x2 bitmap in
						// place of the coach picture.
						coachimage.setImageBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
					}
				}

				public void onAnimationRepeat(Animation arg0) {
				}

				public void onAnimationStart(Animation arg0) {
					if (show)
						coachimage.setVisibility(View.VISIBLE);

				}
			});
		}

		private void aset(Animation ani) {
			ani.setDuration(duration);
			ani.setRepeatCount(0);
			ani.setFillAfter(true);
		}

		public void act() {
			// The attached animations start when the views next draw.
			coachimage.setAnimation(afade);
			elapsed.setAnimation(anset);
			timeleft.setAnimation(cfade);
		}
	}

	public void screwu(View view) {
		// Paints the given view opaque black.
		view.setBackgroundColor(0xff000000);
	}

	/**
	 * Activate play list activity
	 * 
	 * @param v
	 */
	public void toplaylist(final View v) {
		// onResume rereads playlistid from the preferences, and the refresh loop reloads when it
		// differs.
		startActivity(new Intent(P2NewPlayer.this, MusicSetupActivity.class));
	}

	/**
	 * Randomize the song selection if user clicks the shuffle
	 * 
	 * @param view
	 */
	public void doshuffle(View view) {
		if (iskilled || suddenentered)
			return;
		try {
			Log.i(TAG, "shuffle hit " + shuffling);
			// The service is told first, and the local flag flips only if that call succeeds. With
			// two songs, turning shuffle on switches to the other song directly; otherwise -1 lets
			// the service pick.
			playerServiceInterface.setShuffle(!shuffling);
			shuffling = !shuffling;
			if (shuffling) {
				if (songlist.size() == 2) suddennewsong((position + 1) % 2);
				else suddennewsong(-1);
			}
		} catch (RemoteException e) {
		}
		showshuffling();
	}

	private void showshuffling() {
		TextView shuffleView = (TextView) findViewById(R.id.shuffle);
		// The shuffle state is shown as the view's left drawable.
		if (shuffleView != null) shuffleView.setCompoundDrawablesWithIntrinsicBounds(
				(shuffling ? R.drawable.musicplayer_shuffling : R.drawable.musicplayer_notshuffling), 0, 0, 0);
	}

	public void setfavorite(View view) {
		if (iskilled || playerServiceInterface == null)
			return;
		try {
			Where where = playerServiceInterface.getCurrentPosition();
			int voiceoverid = -1, songid = -1;
			int index = where.voiceoverindex;
			Noise b = null;
			// The noise is the voiceover at voiceoverindex, the BOOM noise at -2, or else the
			// current song. Only a voiceover or BOOM noise fills voiceoverid, and only those send
			// an analytics event.
			if (index >= 0 && index < voiceoverlist.size()) // voiceover
				b = voiceoverlist.get(index);
			// Index -2 is the forced BOOM noise while it plays.
			if (index == -2 && daboomer != null) b = daboomer;
			if (b != null) {
				voiceoverid = b._id;
			} else {
				if (currentsong != null)
					songid = (b = currentsong)._id;
			}
			if (b != null) {
				if (voiceoverid >= 0) {
					String arg = new StringBuilder("favorite").append(b.favorite ? ">" : ">delete>")
							.append(b._data.substring(0, b._data.length() - 2)).append("3").toString();
					Analytics.send(P2NewPlayer.this, "Favorites", arg);
				}
				(new SetFavorite(this, voiceoverid, songid, !b.favorite)).start();
			}

		} catch (RemoteException ignore) {
		}

	}

	/**
	 * Changes the song off the UI thread. On the UI thread it then restarts playback if it was on,
	 * or calls playpause to start it, so the player ends up playing either way.
	 */
	private class SuddenThread extends Thread {
		private int suddenposition;
		private Noise suddennoise = null;

		SuddenThread(int position) {
			suddenposition = position; // -1 next, -2 last
			// A position change drops any power song so the captions show the playlist again.
			powersong = null;
		}

		SuddenThread(Noise sudnoise) {
			suddennoise = sudnoise;
		}

		@Override
		public void run() {
			try {
				if (playerServiceInterface.isPlaying())
					playerServiceInterface.pausePlayer();
				if (suddennoise != null) {
					playerServiceInterface.forceSong(suddennoise);
					currentsong = suddennoise;
				} else {
					// For an explicit index, shuffle is switched off around playSong so the
					// service plays that index, then switched back on.
					if (shuffling && suddenposition >= 0)
						playerServiceInterface.setShuffle(false);
					playerServiceInterface.playSong(suddenposition);
					if (shuffling && suddenposition >= 0)
						playerServiceInterface.setShuffle(true);

					suddennoise = currentSong();
				}
				Log.i(TAG, "sudden " + suddennoise.position + " " + suddennoise.title);
			} catch (Exception e) {
				e.printStackTrace();
				suddenentered = false;
				return;
			}

			if (playbuttonpressed)
				playpausebutton.post(new Runnable() {
					public void run() {
						try {
							boolean restart = !(playerServiceInterface.isPlaying());
							Log.i(TAG, "sudden RESTARTING  " + restart);
							if (restart)
								playerServiceInterface.startPlayer();
							Noise noise = currentSong();
							Log.i(TAG, "sudden restarted" + noise.title);
						} catch (Exception e) {
							e.printStackTrace();
							suddenentered = false;
							return;
						}
						setupbuttons();
						tail();
					}
				});
			else
				playpausebutton.post(new Runnable() {
					public void run() {
						playpause(playpausebutton);
						tail();
					}
				});
		}

		/**
		 * Releases the change guard and restarts the poll loop.
		 */
		private void tail() {
			suddenentered = false;
			uiexec();
		}
	}

	public void startbutton(View v) {
		if (iskilled)
			return;
		// Disables the clicked view and starts playback if the toggle turned on while paused.
		blistcaption = !blistcaption;
		v.setEnabled(false);
		v.setFocusable(false);
		if (blistcaption && !playbuttonpressed)
			playpause(playpausebutton);
		else
			setupbuttons();
	}

	
	
	public void killsongs(View v) {
		if (iskilled)
			return;
		// While the dialog is open, key events go to the window instead of the Back handling.
		in_dialog = true;
		// True while the workout clock has not run yet.
		new EndWorkoutDialog(this, workoutmillis < 10).show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// try first to close backdialog, otherwise call superdispatch
		boolean handled;
		// Back is always consumed here. DOWN arms the handler, and the armed UP opens the end
		// dialog only on the unlocked main layout. Any other key, or any key during a dialog, goes
		// to the window and clears in_dialog.
		if (!in_dialog && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (armbackkey && event.getAction() == KeyEvent.ACTION_UP) {
				armbackkey = false;
				if ((findViewById(R.id.layout_main).isShown())) {
					in_dialog = true;
					new EndWorkoutDialog(this, true).show();
				}
			} else if (event.getAction() == KeyEvent.ACTION_DOWN)
				armbackkey = true;
			handled = true;
		} else {
			in_dialog = false;

			handled = getWindow().superDispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * Connects only to a running FacebookService, which it stops, unbinds from and then stops as a
	 * started service.
	 */
	private ServiceConnection mFbConnection = new ServiceConnection() {

		FacebookService fbService;
		private FacebookService.LocalBinder lBinder = null;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			lBinder = (FacebookService.LocalBinder) service;
			fbService = lBinder.getService();

			fbService = ((FacebookService.LocalBinder) service).getService();

			if (fbService != null) {
				Log.i(TAG, "FB SERVICE BOUND AND BEING STOPPED");
				// stop the service
				fbService.stopservice();

				// unbind from the service
				P2NewPlayer.this.unbindService(this);
				stopService(new Intent(P2NewPlayer.this, FacebookService.class));
			} else {
				Log.i(TAG, "fbservice not stopped, it's null");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			fbService = null;
		}

	};

	/**
	 * The post id blocks further shares. The service receives the id and the reply-cheers choice,
	 * and the sharing object is handed over through a static setter.
	 */
	public void onWallPost(String postId) {

		
		Log.i(TAG, "We are IN! and have postId " + postId);

		this.postId = postId;

		FacebookService.setFacebookSharing(facebookShare);

		fbsvci = new Intent(this, FacebookService.class);
		fbsvci.putExtra("com.dalsano.fb.postId", postId);
		fbsvci.putExtra("com.dalsano.replycheers", replycheers);

		startService(fbsvci);
	}

	public void onCredentials(String fbtoken, long fbexpires, String fbname, String imageurl, String fbid) {
		SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String oldtoken = settings.getString("fbtoken", null);
		// A new token stores the new image and clears the saved name. The token and expiry are
		// always saved, and fbid only when non-null.
		if (!fbtoken.equals(oldtoken)) {
			editor.putString("fbimage", imageurl);
			editor.putString("fbname", null);

		}
		editor.putString("fbtoken", fbtoken);
		editor.putLong("fbexpires", fbexpires);
		if (fbid != null) editor.putString("fbid", fbid);

		editor.commit();

	}

	public void onWallPostError(String errorMessage) {
		// The error flag is passed to the completion screen.
		fberror = true;
		Log.e(TAG, "Here's our facebook error : " + errorMessage);
	}

	public void dofacebook(View v) {
		// Shares are refused after kill, after a post has been made, when offline, or at the final
		// stage.
		if (iskilled || postId != null || !NikeBOOM.isConnected(this) || currentstage == 9)
			return;
		if (!livestrongShare) {
			if (!replycheers)
				facebookShare.shareMessage(MessageFactory.getMessage(this, MessageFactory.MESSAGE_TYPE.WORKOUT_START_CHEERLESS,
						MessageFactory.SHARE_WITH.FACEBOOK, null), true);
			else
				facebookShare.shareMessage(MessageFactory.getMessage(this, MessageFactory.MESSAGE_TYPE.WORKOUT_START,
						MessageFactory.SHARE_WITH.FACEBOOK, null), true);
		} else {
			// The fundraising branch takes its message and link from the current user of the
			// service singleton.
			Bundle parameters = new Bundle();
			parameters.putString("message", LivestrongService.getInstance().getCurrentUser().getFullFundraisingMessage());
			parameters.putString("link", LivestrongService.getInstance().getCurrentUser().getFullFundraisingUrl());
			facebookShare.shareMessage(MessageFactory.getMessage(this, MessageFactory.MESSAGE_TYPE.LIVESTRONG_WORKOUT_START,
					MessageFactory.SHARE_WITH.FACEBOOK, parameters), true);
		}

	}

	private void unlock() {
		findViewById(R.id.layout_locked).setVisibility(View.GONE);
		findViewById(R.id.layout_main).setVisibility(View.VISIBLE);
		// Removing the touch listener ends the slide-to-unlock handling.
		findViewById(R.id.lockscroll).setOnTouchListener(null);
	}

	public void lock(View v) {
		findViewById(R.id.layout_main).setVisibility(View.GONE);
		findViewById(R.id.layout_locked).setVisibility(View.VISIBLE);
		shade = findViewById(R.id.shade);
		imgunlocker = findViewById(R.id.unlock);
		// A drag counts only when it starts within the unlocker's width. Moves slide the content
		// with the finger, and release past three quarters of the width unlocks, so a 400 px view
		// unlocks beyond 300. The views always snap back, and returning false leaves the touch
		// unconsumed.
		findViewById(R.id.lockscroll).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				int x = (int) ev.getX();
				switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
					if (draglock && x > (v.getWidth() * 3 / 4))
						unlock();
					v.scrollTo(0, 0);
					shade.scrollTo(0, 0);
					break;
				case MotionEvent.ACTION_DOWN:
					draglock = x < imgunlocker.getWidth();
					break;
				case MotionEvent.ACTION_MOVE:
					if (draglock) {
						v.scrollTo(-x + (imgunlocker.getWidth() / 2), 0);
						shade.scrollTo(-x, 0);
					}
					break;
				}
				return false;
			}
		});
	}

	private class SetFavorite extends Thread {
		private boolean doset;
		int voiceoverid, songid;
		private Activity activity;

		SetFavorite(Activity a, int voiceoverid, int songid, boolean doset) {
			activity = a;
			this.voiceoverid = voiceoverid;
			this.songid = songid;
			this.doset = doset;
		}

		@Override
		public void run() {
			(new Coachinator(activity)).setfavorite(activity, voiceoverid, songid, doset);
		}
	}

	private void getsonglist() {
		/**
		 * select favorites
		 */
		if (playlistid == FAVORITEID) {
			songlist = new Vector<Noise>();
			Player.getfavoritesonglist(this, songlist);
		} else {
			// select playlist
			songlist = Player.getplaylistsongs(this, playlistid);
			// if playlist empty
			if (songlist == null || songlist.size() == 0) {
				playlistid = ALLSONGSID;
				songlist = Player.getplaylistsongs(this, ALLSONGSID);
			}
			if (songlist == null || songlist.size() == 0 || playlistid == SILENTID) {
				playlistid = SILENTID;
				playlistname = "";
				songlist = new Vector<Noise>();
				Player.getsilentsonglist(this, songlist);
			}
		}
		// Numbering each song and marking it as music lets currentSong index by position and
		// showprogress pick music captions.
		for (int i = 0; i < songlist.size(); ++i) {
			Noise noise = songlist.get(i);
			noise.position = i;
			noise.ismusic = true;
		}

	}

	public void setkilled(boolean force) {
		backforce = force;
		iskilled = true;
		// If no loop is running, one is started so onPostExecute performs the shutdown. A running
		// loop sees iskilled on its next pass.
		if (!refreshing)
			uiexec();
	}

}
