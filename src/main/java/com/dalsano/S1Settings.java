/*
 * Settings screen that runs in one of two modes: the main settings layout, or, when launched with
 * the com.dalsano.facebooking extra, a Facebook page that creates a FacebookSharing helper. Values
 * live in the private "BOOM" preferences; onResume loads them into fields and CheckBoom widgets,
 * and onPause writes them back, so edits persist whenever the screen leaves the foreground.
 * Facebook login arrives through onCredentials, which starts an image download task, and logout
 * runs on another task; each task ends by redrawing the account row with setfbentry. Twitter login
 * happens in TwitterEnable, and a Handler polls the preferences until a screen name appears.
 */
package com.dalsano;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsano.fb.FacebookShareListener;
import com.dalsano.fb.FacebookSharing;
import com.dalsano.music.PowerSongSetupActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class S1Settings extends NBActivity implements FacebookShareListener {
	public final static String TAG = "S1Settings";
	/**
	 * Every Log call in this class is guarded by this flag.
	 */
	public static final boolean DBG = true;
	private SharedPreferences settings;
	/**
	 * Replaced by each showspinner call and dismissed in each task's onPostExecute.
	 */
	private ProgressDialog mPD;			// for spinner
	private FacebookSharing facebookShare = null;
	/**
	 * The fb* fields mirror the preference keys of the same names: they are loaded in onResume and
	 * saved in onPause.
	 */
	private String fbname = null;
	private String fbtoken, fbid;
	private long fbexpires;
	private String fbimage = null;
	/**
	 * A non-null cbcheers marks the Facebook layout; inside those branches cbautoshare and
	 * facebookShare are dereferenced without their own null checks.
	 */
	private CheckBoom cbautoshare = null, cbcheers = null;
	private CheckBoom twitterautoshare = null;
	private Button twitteraccess = null;
	private String twittername = null;
	private TwitterNameHandler twitternamehandler = null;
	private TextView fbnametext = null;
	private ImageView fbimageview = null;
	/**
	 * File name in the app files directory that the download task writes the profile picture to
	 * and that setfbentry reads back.
	 */
	public static String IMAGENAME = "myfacebook.jpg";
	/**
	 * Logged-in and logged-out panels; setfbentry makes exactly one of them visible.
	 */
	private View vok, vng;
	private CheckBoom notifications = null;

	public String whome() {
		return facebookShare == null? " NO FACEBOOKSHARE "+toString() : toString()+" FBS="+facebookShare+facebookShare.fbtell();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DBG)Log.i(TAG,"ONCREATE");
		// Main layout by default; the extra switches to the Facebook layout and is the only path
		// that creates facebookShare.
		int layoutid = R.layout.s1settings_layout;
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras().getBoolean("com.dalsano.facebooking", false)) {
				layoutid = R.layout.s4facebook_layout;
				facebookShare = new FacebookSharing(this, this);
			}
		}
		settings = getSharedPreferences("BOOM", MODE_PRIVATE);
		setContentView(layoutid);
        getActivityHelper().setupActionBar("BOOM", 0);
		// findViewById gives null for views absent from the chosen layout, and the rest of the
		// class uses those nulls to tell the two pages apart.
		cbautoshare = (CheckBoom) findViewById(R.id.autoshareonoff);
		cbcheers = (CheckBoom) findViewById(R.id.replycheers);
		twitterautoshare = (CheckBoom) findViewById(R.id.twittershareonoff);
		notifications = (CheckBoom) findViewById(R.id.notificationbutton);
		twitteraccess = (Button) findViewById(R.id.twitteraccess);
		vok = findViewById(R.id.facebook_ok);
		vng = findViewById(R.id.facebook_ng);
		// The logged-in panel exists only on the Facebook layout; otherwise fbnametext and
		// fbimageview stay null.
		if (vok != null) {
			fbnametext = (TextView) vok.findViewById(R.id.text1);
			fbimageview = (ImageView) vok.findViewById(R.id.image);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (DBG)Log.i(TAG,"ONPAUSE");
		SharedPreferences.Editor editor = settings.edit();

		// Don't know which boxes are main or sub
		// There appear to be 2 different pauses: 1 when leaving to a config subpage, and one when actually paused.
		// So we have to do both at once, rather than compartmentalize the info.
		if (cbcheers != null) {
			// Writes only when the stored value differs from the box, so the analytics event fires
			// only on a real change; e.g. stored false with the box checked writes true and sends
			// autoshare_on.
			boolean tf = settings.getBoolean("autoshare", false);
			if (tf != cbautoshare.isChecked()) {
				editor.putBoolean("autoshare", !tf);
				Analytics.send(this, "Settings", tf? "autoshare_off" : "autoshare_on");
			}
			editor.putBoolean("replycheers", cbcheers.isChecked());
		}

		if (twitterautoshare != null) {
			boolean tf = settings.getBoolean("twittershare", false);
			if (tf != twitterautoshare.isChecked()) {
				editor.putBoolean("twittershare", !tf);
				Analytics.send(this, "Settings", tf? "twittershare_off" : "twittershare_on");
			}
		}
		if (notifications != null) {
			editor.putBoolean("notifications", notifications.isChecked());
		}
		// sleep posts only while this reference is non-null, so clearing it means an already
		// queued poll runs once without reposting.
		twitternamehandler = null; // Stop the handler thread, if run
		
		// Written on either page, storing whatever onResume loaded or the Facebook callbacks set
		// since.
		editor.putString("fbname", fbname);
		editor.putString("fbtoken", fbtoken);
		editor.putLong("fbexpires", fbexpires);
		editor.putString("fbimage", fbimage);
		editor.putString("fbid", fbid);
		
		editor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DBG)Log.i(TAG,"ONRESUME");
		// Reloading here overwrites the in-memory values, which is consistent only because onPause
		// saved them before.
		fbname = settings.getString("fbname", null);
		fbtoken = settings.getString("fbtoken", null);
		fbexpires = settings.getLong("fbexpires", 0L);
		fbimage = settings.getString("fbimage", null);
		fbid = settings.getString("fbid", null);
		if (DBG)Log.i(TAG, "FACEBOOK ID="+fbid);
		if (cbcheers != null) {
			// Auto share defaults to off, cheers to on.
			cbautoshare.init("AUTO SHARE", R.drawable.settings_autoshare_icon, settings.getBoolean("autoshare", false));
			cbcheers.init("FACEBOOK CHEERS", R.drawable.settings_attaboys_icon, settings.getBoolean("replycheers", true));
			cbcheers.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener toggles the box itself; checking cheers also forces auto share
					// on, while unchecking cheers leaves auto share as it is.
					cbcheers.setChecked(! cbcheers.isChecked());
					if (cbcheers.isChecked()) cbautoshare.setChecked(true); // Checking auto cheers, implies auto share
				}
			});
			
			// Only logged; the displayed state depends on fbtoken instead.
			boolean tf = facebookShare.isSessionValid();
			if (DBG)Log.i(TAG,"VALIDSESSION="+tf);
			// With a stored token and image, the profile data is refreshed when online; without a
			// token the image is dropped so the next onPause stores null.
			if (fbtoken != null) {
				if (fbimage != null && NikeBOOM.isConnected(this)) {
					// Go fetch data again (async), only when connected to the network
					facebookShare.getUserData();	// Just poke the image back up
				}
			} else {
				fbimage = null;
			}
			setfbentry();
		}

		if (twitterautoshare != null) { // ON TWITTER PAGE
			twitterautoshare.init("AUTO SHARE", R.drawable.settings_autoshare_icon, settings.getBoolean("twittershare", false));
			twittername = settings.getString("twitter_screen_name", null);
			// No screen name yet: poll the preferences every 250 ms and keep auto share unchecked
			// and disabled meanwhile.
			if (twittername == null) {
				// Threaded handler because we won't know until TwitterEnable tells us
				// So we park here waiting until that happens
				if (twitternamehandler == null) twitternamehandler  = new TwitterNameHandler();
				twitternamehandler.sleep(250);
				// Fall down to set the button appropriately
				twitteraccess.setText("NOT LOGGED IN");
				twitterautoshare.setChecked(false);
				twitterautoshare.setEnabled(false);
			} else { // We're logged into twitter already
				// Logged in: the same button becomes a log-out control, handled in twitter_access.
				twitteraccess.setText("LOG OUT "+twittername.toUpperCase());		// Offer log out button
				twitterautoshare.setEnabled(true);
			}
		}
		if (notifications != null) {
			// Notifications default to on.
			notifications.init("Notifications", R.drawable.setting_icon_notification, settings.getBoolean("notifications", true));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(R.id.settingsMenuItem);	// Relic of compatibility actionbar: remove the global
		return true;
	}

	/**
	 * Dereferences vok, vng, cbautoshare and cbcheers, so it only works on the Facebook layout.
	 * The default picture is set first and replaced only if the downloaded file exists.
	 */
	private void setfbentry() {
		if (fbtoken != null) {
			if (fbname != null ) fbnametext.setText(fbname); // Login name from Facebook
			if (fbimageview != null) {
				fbimageview.setImageResource(R.drawable.facebook_default);
				String imagepath = getFilesDir()+"/"+IMAGENAME;
				File dfile = new File(imagepath);
				if (dfile.exists()) {
					fbimageview.setImageURI(Uri.parse(imagepath));
				}
			}

			vok.setVisibility(View.VISIBLE);
			vng.setVisibility(View.GONE);
			cbautoshare.setEnabled(true);
			cbcheers.setEnabled(true);
		} else {
			vok.setVisibility(View.GONE);
			vng.setVisibility(View.VISIBLE);
			cbautoshare.setEnabled(false);
			cbcheers.setEnabled(false);
		}
	}
	
	/**
	 * Starts a second instance of this activity with the extra set, so it opens on the Facebook
	 * layout.
	 */
	public void fbpage(View v) {
		Intent i = new Intent(this, S1Settings.class);
		i.putExtra("com.dalsano.facebooking", true);
		startActivity(i);
	}
	
	public void fblogout(View v) {
	   new FBLogoutTask().execute();
	}
	
	/**
	 * Does nothing offline; the login result arrives later through onCredentials.
	 */
	public void fblogin(View v) {
		if (NikeBOOM.isConnected(this)) {
			facebookShare.getUserData();
		}
	}

	/**
	 * Request codes 2 and 3 match the startActivityForResult calls in twitter_access and
	 * workoutdefaults.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String tmes;
		switch(requestCode) {
		case 2:		// Twitter
			if (data != null) {
				// A reply containing "Auth" turns auto share on; any non-null reply is shown as a
				// toast.
				tmes = data.getExtras().getString("com.dalsano.twittereply");
				if (DBG)Log.i(TAG, "TWITTER returned "+tmes);
				if (tmes != null) {
					if (tmes.contains("Auth")) {
						// TwitterEnable has gone so far as a confirmation of a name
						if (twitterautoshare != null) twitterautoshare.setChecked(true); // default to as on behavior
					}
					Toast.makeText(this, tmes, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 3:		// Workout defaults
			if (DBG)Log.i(TAG, "settings code 3 returned");
			break;
		}
	}
	
	public void twitter_access(View v) {
		if (NikeBOOM.isConnected(this)) {
			// When logged in, the three Twitter keys are cleared and onResume is called directly,
			// which relabels the button "NOT LOGGED IN" and starts the name polling.
			if (twittername != null) { // Connected
				SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("twitter_token", null);
				editor.putString("twitter_secret", null);
				editor.putString("twitter_screen_name", null);
				editor.commit();
				onResume();	// Cheesy way of forcing a resynch on the state
			} else {
				Intent i = new Intent(this, TwitterEnable.class);
				startActivityForResult(i, 2);				
			}
		}
	}

	public void about_boom(View v) {
		Intent i = new Intent(this, AboutBoom.class);
		startActivity(i);
	}

	public void sign_into_nike(View v) {
	}

	public void athletemotivation(View v) {
		Intent i = new Intent(this, AttaboyFrequency.class);
		startActivity(i);
	}

	public void powersongs(View v) {
		Intent i = new Intent(this, PowerSongSetupActivity.class);
		startActivity(i);
	}
	
	public void workoutdefaults(View v) {
		// Request code 3 is only logged in onActivityResult.
		Intent i = new Intent(this, S2WorkoutTime.class).putExtra("hideworkout", true);
		startActivityForResult(i, 3);
	}

	public void athletecoachmessages(View v) {
		Intent i = new Intent(this, EditCoaches.class);
		startActivity(i);
	}

	public void settings(View v) {
		SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clears every key in "BOOM", including the Facebook and Twitter credentials, then leaves
		// for the home screen; onPause then has nothing to write back.
		fbname = fbtoken = fbimage = fbid = null; fbexpires = 0; notifications = null;
		editor.clear();
		editor.commit();
		Intent i = new Intent(Intent.ACTION_MAIN); 
	    i.addCategory(Intent.CATEGORY_HOME); 
	    this.startActivity(i); 			// Leave for launcher
	    finish();						// Go away root activity
	}

	public void changesport(View v) {
		Analytics.send(this, "Settings", "change_sport");
		SharedPreferences.Editor editor = settings.edit();
		// Resets the stored sport to 0; FLAG_ACTIVITY_CLEAR_TOP brings an existing NikeBOOM to the
		// front and removes the activities above it.
		editor.putInt("sportno",0);
		editor.commit();
		// Create a new intent and reset to be as if we had been called by main
		Intent intent = new Intent(this, NikeBOOM.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	public void onWallPost(String response) {
		// The response text is shown as an error dialog, and pressing OK redraws the account row.
		new AlertDialog.Builder(this).setTitle("Error").setMessage(response)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
	    		setfbentry();
            }
        }).show();
	}
	@Override
	public void onWallPostError(String errorMessage) {
	}

	@Override
	public void onCredentials(String token, long expires, String nombre, String imageurl, String id) {
		// We don't know the imageURL until this call, so we'll have to wait until 2nd half of logon process
		// to get the image.
		fbname = nombre;
		fbtoken = token;
		fbexpires = expires;
		fbimage = null;
		if (id != null) fbid = id;
		if (imageurl != null) {
			new FBGetImageTask().execute(imageurl);
		} 
	}


	// Show a spinner
	private void showspinner(String msg) {
		// A new dialog is built on each call rather than reused.
		mPD = new ProgressDialog(this);
		mPD.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPD.setMessage(msg);
		mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mPD.show();
	}

	private class FBGetImageTask extends AsyncTask<String, Void, Void> {
		@Override
	   protected void onPreExecute() {
			showspinner("Log onto Facebook");
	   }
	
		@Override
		protected Void doInBackground(String... imageurls) {
			// Runs off the UI thread and touches no views. A downloaded file of 10 bytes or fewer
			// is deleted; for a longer one, the first 72 bytes are read and logged only when more
			// than 72 are available.
			DownloadBoom db = new DownloadBoom(getApplicationContext(), imageurls[0]);
			if (db.getFile(false, IMAGENAME)) {
				File dfile = getApplicationContext().getFileStreamPath(IMAGENAME);
				if (dfile.exists() && dfile.length() > 10) {
					// Read some header bytes of the downloaded file and log them
					int hdrlen = 72;
					byte[] rba = new byte[hdrlen];
					try {
						FileInputStream  inputStream = new FileInputStream(dfile);
						String hdr = "";
						if (inputStream.available() > rba.length) {
							inputStream.read(rba);
							hdr = "Read ";
							for (int i = 0; i < rba.length; ++i) {
								// Bytes below 32 become '.', e.g. 0x0A gives '.' and 0x41 gives
								// 'A'; Java bytes at or above 0x80 are negative, so they also
								// become '.'.
								char ch = rba[i] < 32? '.' : (char)rba[i];
								hdr += ch;
							}
							if (DBG)Log.i(TAG, hdr);
							fbimage = null;
						} else {
							if (DBG)Log.i(TAG, "Read huh");
						}
						inputStream.close();					
					} catch (IOException e) {
						if (DBG)Log.e(TAG, "DOWNLOADBOOM FILE ERROR "+e);
					}
				} else {
					if (DBG)Log.i(TAG, "FILE of length "+dfile.length()+" is deficient");
					dfile.delete();
				}
			} else {
				if (DBG)Log.i(TAG, "Getfile returned null");
			}
			
			return null;
		}
		
		@Override
	   protected void onPostExecute(Void v) {
			// Pull our settings up, because we are logged in
			if (cbautoshare != null) {
				cbautoshare.setEnabled(true);
				cbcheers.setEnabled(true);
				cbautoshare.setChecked(true);
				cbcheers.setChecked(true);
			}
			setfbentry();
			mPD.dismiss();
	   }
	}

	private class FBLogoutTask extends AsyncTask<Void, Void, Void> {
		@Override
	   protected void onPreExecute() {
			showspinner("Log off Facebook");
			// The boxes are cleared on the UI thread before the background logout starts.
			cbautoshare.setChecked(false);	// Defensive paranoia
			cbcheers.setChecked(false);
		}
	
		@Override
		protected Void doInBackground(Void... v) {
			if (DBG)Log.i(TAG, "LOGOUT");
			// Fields and preferences are written from the background thread. fbimage is not
			// cleared, so the logged-out display relies on fbtoken being null.
			facebookShare.logout();
			// Zip our identity too
			fbname = null;
			fbtoken = null;
			fbexpires = 0;
			fbid = null;
			SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("fbname", fbname);
			editor.putString("fbtoken", fbtoken);
			editor.putLong("fbexpires", fbexpires);
			editor.putString("fbid", fbid);
			editor.commit();
			return null;
		}

	   protected void onPostExecute(Void v) {
			setfbentry();
			mPD.dismiss();
	   }
	}

	////////// Helper class go wait until twitter returns info
	class TwitterNameHandler extends Handler {
		int ctr = 0;
		/**
		 * Interval from the last sleep call, reused when a poll reposts itself.
		 */
		long delay;
	    @Override
	    public void handleMessage(Message m) {
	    	// Rereads the screen name on each poll. Once it is present, polling stops by dropping
	    	// the handler reference and Twitter auto share is unchecked; otherwise the handler
	    	// reposts after the same delay.
	    	twittername = settings.getString("twitter_screen_name", null);		// Refetch this bogie
	    	if (twittername != null && twitteraccess != null) {
	    		twitternamehandler = null;
	    		Analytics.send(S1Settings.this, "Settings", "twitter>logout");
	    		twitterautoshare.setChecked(false);		// user has to go and explicitly log in
	    	} else {
	    		sleep(delay);
	    	}
	    }
	    public synchronized void sleep(long delayMillis) {
	    	delay = delayMillis;
	    	// Removing pending messages keeps at most one poll queued, and a poll is posted only
	    	// while the button exists and this handler is still the registered one.
	    	this.removeMessages(0);
	    	if (twitteraccess != null && twitternamehandler != null) sendMessageDelayed(obtainMessage(0), delayMillis);
	    }
	};

}
