/*
 * Shows the workout-complete screen with the elapsed time, Facebook cheers and comments, and share
 * buttons. onCreate reads the time and workout id from the launching intent and the sharing flags
 * from the "BOOM" preferences. With autoshare on, it takes the cheers and comments from
 * FacebookDataSingleton (or from saved state) and starts GoodJobTask. GoodJobTask binds
 * FacebookService, polls until the connection sets fbService, downloads each commenter's image and
 * stores the comments in History. It then unbinds and stops the service and fills the list from
 * History. Share results return through onActivityResult and onWallPost, and the back key goes to
 * the home activity.
 */
package com.dalsano.music;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsano.Analytics;
import com.dalsano.Coachinator;
import com.dalsano.DownloadBoom;
import com.dalsano.Gearup;
import com.dalsano.H;
import com.dalsano.History;
import com.dalsano.NBActivity;
import com.dalsano.NikeBOOM;
import com.dalsano.R;
import com.dalsano.TwitterEnable;
import com.dalsano.dialog.ShareDialog;
import com.dalsano.fb.FBComment;
import com.dalsano.fb.FacebookDataSingleton;
import com.dalsano.fb.FacebookService;
import com.dalsano.fb.FacebookShareListener;
import com.dalsano.fb.FacebookSharing;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.share.MessageFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class P5Complete
	extends 
		NBActivity
	implements 
		FacebookShareListener,
		H
{

	static final String TAG = "P5Complete";
	static final boolean DBG = true;
	
    private TextView elapsed;
    
    /**
     * Set to true when the share dialog opens. Nothing in this class sets it back to false.
     */
    public volatile boolean in_dialog = false;
    
    /**
     * Makes the back key go home once per press and release. onCreate arms it, a key release while
     * armed goes home and disarms it, and a later key press arms it again.
     */
    private volatile boolean armbackkey = false;
    
    public volatile boolean backforce = false;
    
    public static final int ALLSONGSID = -1;
    public static final int FAVORITEID = -2;

    private volatile H.Wo workouttype;
    
    private volatile boolean autoshare;
    private volatile boolean twittershare;
    private volatile boolean replycheers;
    private volatile boolean livestrongShare;
    
    /**
     * Set by onWallPost. dofacebook only shares while this is null, so once a wall post has gone
     * through, pressing the button again posts nothing.
     */
    private volatile String postId = null;
    /**
     * Stays -1 unless onCreate reads a cheer count. In that case the screen shows "(-1)".
     */
    private volatile int fbcheers = -1;
    /**
     * The two done flags drop the matching entry from the list that share passes to ShareDialog.
     */
    private boolean fbshare_done = false;
    private boolean twitter_done = false;

    private volatile FacebookSharing facebookShare = null;

    /**
     * Kept so that the service intent built in onWallPost stays referenced by the activity.
     */
    Intent fbsvci = null;

    private int finaltime = 0;
    /**
     * Key under which GoodJobTask stores the comments in History and under which onPostExecute
     * reads them back.
     */
    private int workout_id = 0;
    private int totalmillis = 0;
    /**
     * Never null once onCreate has passed its null check, because GoodJobTask and
     * onSaveInstanceState call size() on it.
     */
    private List<FBComment> workoutComments = null;

    private ListView listview;

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		boolean fberror = false;
		armbackkey = true;
		setContentView(R.layout.p5completed_layout);
        getActivityHelper().setupActionBar("BOOM", 0);
        
        Intent i = getIntent();
        if (i != null) {
        	Bundle b = getIntent().getExtras();
        	if (b != null) {
        		finaltime = b.getInt("com.dalsano.finaltime", 0);
        		totalmillis = b.getInt("com.dalsano.totalmillis", 0);
        		workout_id = b.getInt("com.dalsano.workoutid", 0);
        		// A Facebook error reported by the launching activity turns autoshare off for this
        		// screen, whatever the preference says.
        		fberror = b.getBoolean("com.dalsano.fberror", false); 
        	}
        }
		SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
		
		workouttype = Coachinator.eworkout(
							settings.getInt("workoutno", 0));

		autoshare = settings.getBoolean("autoshare", false) 
						&& !fberror;
		twittershare = settings.getBoolean("twittershare", false);
		// Defaults to true and is passed on to FacebookService in onWallPost.
		replycheers = settings.getBoolean("replycheers", true);
		livestrongShare = settings.getBoolean("livestrong_workout", false);
		
        facebookShare = new FacebookSharing(this, this);

		if (autoshare) {
			try {
				// On a fresh start, the data is taken from the singleton and then cleared, so it
				// is used only once. After recreation the singleton has already been cleared, so
				// the saved bundle is used instead.
				if (savedInstanceState == null) {
					workoutComments = FacebookDataSingleton.INSTANCE.getCurrentComments();
					// If this read throws, the catch below logs it, and fbcheers and
					// workoutComments keep their defaults.
					fbcheers = FacebookDataSingleton.INSTANCE.getCurrentLikes().size();
					FacebookDataSingleton.INSTANCE.setCurrentLikes(null);
					FacebookDataSingleton.INSTANCE.setCurrentComments(null);
					FacebookDataSingleton.INSTANCE.setPostId(null);
					
				} else {
					restoreInstanceState(savedInstanceState);
				}
				
			} catch (Exception e) {
				if (DBG) Log.e(TAG, "Reading FacebookDataSingleton " + 
							e.getMessage());
			}
		}

        listview = (ListView) findViewById(R.id.list);
        if (workoutComments == null) {
        	workoutComments = new ArrayList<FBComment>();
        }

		elapsed = (TextView) findViewById(R.id.elapsed);

		// totalmillis defaults to 0 when the intent carries no extras.
		String hms = P2NewPlayer.hmsfrommillis(totalmillis);
		elapsed.setText(hms);

    	Analytics.send(this, "complete");
		
		// Only the autoshare path shows the Facebook panel and loads the comments. Otherwise extra
		// padding fills out the elapsed-time view.
		if (autoshare) {
			findViewById(R.id.facebookresponse).setVisibility(View.VISIBLE);
			final TextView tv = (TextView) findViewById(R.id.cheerCount);
			tv.setText("(" + fbcheers + ")");
	
			final TextView tv1 = (TextView) findViewById(R.id.commentCount);
			tv1.setText("(" + workoutComments.size() + ")");
			new GoodJobTask().execute();
		} else {
			elapsed.setPadding(0, 32, 0, 32);
		}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	// Comments are flattened into indexed keys, for example "com.dalsano.name0" and
    	// "com.dalsano.name1" for two comments. The count key tells restoreInstanceState how many
    	// indices to read.
    	outState.putInt("com.dalsano.cheers", fbcheers);
    	// Saved even when autoshare is off, but onCreate only reads it back when autoshare is on.
    	outState.putInt("com.dalsano.count", workoutComments.size());

    	for (int i = 0; i < workoutComments.size(); i++) {
    		FBComment f = workoutComments.get(i);
        	outState.putString("com.dalsano.name"+i, f.getName());
        	outState.putString("com.dalsano.image"+i, f.getImageurl());
        	outState.putString("com.dalsano.comment"+i, f.getComment());
    	}
    }

    /**
     * Rebuilds what onSaveInstanceState flattened. A missing string becomes "", and missing cheers
     * become 0 rather than the field's -1. The constructor takes image, then name, then comment,
     * which differs from the order they were saved in.
     */
    private void restoreInstanceState(Bundle b)
    {
    	fbcheers = b.getInt("com.dalsano.cheers", 0); 
    	int n = b.getInt("com.dalsano.count", 0);
    	
    	workoutComments = new Vector<FBComment>(n+1);
    	
    	for (int i = 0; i < n; i++) {
    		String image = b.getString("com.dalsano.image"+i);
    		if (image == null) {
    			image = "";
    		}
    		String name = b.getString("com.dalsano.name"+i);
    		if (name == null) {
    			name = "";
    		}
    		String comment = b.getString("com.dalsano.comment"+i);
    		if (comment == null) {
    			comment = "";
    		}
    		workoutComments.add(new FBComment(image, name, comment));
    	}
    }
    
    @Override
	public void onPause()
    {
    	super.onPause();
        // Dismissing here stops the dialog from outliving the window. Clearing the field also
        // makes GoodJobTask.onPostExecute skip its own dismiss.
        if (mProgressDialog != null) {
        	mProgressDialog.dismiss();
        }
        mProgressDialog = null;
	}

    @Override
	public void onStop()
    {
    	super.onStop();
	}

    @Override
	public void onResume()
    {
    	super.onResume();
    	
    	System.gc();
    	
    	// Recreates the sharing helper if the field is null when the activity resumes.
    	if (facebookShare == null) {
        	this.facebookShare = new FacebookSharing(this, this);
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result or one with no data is ignored for every request code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle b = data.getExtras();
            switch(requestCode) {
	            case RQ_facebookpost: //FACEBOOK
	    			String msg = b.getString("com.dalsano.fbmsg");
	    			String jpegurl = b.getString("com.dalsano.fbjpegurl");
	    			int sportno = b.getInt("com.dalsano.sportno", 0);

	    			String name = b.getString("com.dalsano.fb.name");
	    			String caption = b.getString("com.dalsano.fb.caption");
	    			String description = b.getString("com.dalsano.fb.description");
	    			String link = b.getString("com.dalsano.fb.link");

            		// An empty message only shows a toast. fbshare_done stays false, so Facebook
            		// remains offered in the share dialog.
            		if (msg == null || msg.length() == 0) {
            			Toast.makeText(this, "Nothing to post to Facebook",
            							Toast.LENGTH_SHORT).show();
            			
            		} else {
	        			// sportno defaults to 0 and is mapped to a sport-name string id through
	        			// Coachinator.sportnamestringid.
	        			facebookShare.postWorkoutItem(
	        					Coachinator.sportnamestringid.get(sportno),
	        					msg, jpegurl,
	        					true,
	        					name,
	        					caption,
	        					description,
	        					link);
	        			fbshare_done = true;
            		}
                    break;

	            // The Twitter flow takes two steps: this result launches TwitterEnable with the
	            // message, and that activity's result comes back as RQ_twitterreply.
	            case RQ_twitterpost: //TWITTER
	    			String twittermessage = b.getString("com.dalsano.fbmsg");				
					b.getInt("com.dalsano.sportno", 0);

            		if (twittermessage == null || twittermessage.length() == 0) {
            			Toast.makeText(this, "Nothing to Twitter",
            							Toast.LENGTH_SHORT).show();
            			
            		} else {
						startActivityForResult(
								new Intent(this, TwitterEnable.class)
									.putExtra("com.dalsano.twittermessage", twittermessage),
								RQ_twitterreply);
            		}
                    break;

	            case RQ_twitterreply: // TWITTER REPLIES
	            	String twittereply = b.getString("com.dalsano.twittereply");
	            	if (DBG) Log.i(TAG,	"TWITTER returned " + twittereply);
            		if (twittereply != null) {
                        Toast.makeText(this, twittereply,
									Toast.LENGTH_SHORT).show();
                		// Only a reply flagged twitterok marks Twitter done. A reply without the
                		// flag is shown as a toast, and Twitter stays offered.
                		if (b.getBoolean("com.dalsano.twitterok")) {
                			twitter_done = true;
                		}
            		}
                    break;
	        }
        }
    }
	
    public void toplaylist(View v)
    {
    	startActivity(new Intent(this, MusicSetupActivity.class)); 
    }
    
    public void home()
    {
    	// Start home activity
    	Intent i = new Intent(this, NikeBOOM.class);
 
    	// Clear all activities above the home activity
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(i);
	}

    public void share(View v)
	{
    	// With no connection, nothing happens and no message is shown.
    	if (NikeBOOM.isConnected(this)) {
	    	List<ShareDialog.ShareWith> sw = new Vector<ShareDialog.ShareWith>();
	    	// If both services are already done, the dialog is opened with an empty list.
	    	if (!fbshare_done) {
	    		sw.add(ShareDialog.ShareWith.FACEBOOK);
	    	}
	    	if (!twitter_done) {
	    		sw.add(ShareDialog.ShareWith.TWITTER);
	    	}
	    	in_dialog = true;
	    	// livestrongShare picks the message type that ShareDialog uses.
	    	MessageFactory.MESSAGE_TYPE type = livestrongShare ? MessageFactory.MESSAGE_TYPE.LIVESTRONG_WORKOUT_DONE :
	    										  MessageFactory.MESSAGE_TYPE.WORKOUT_DONE;
			new ShareDialog(this, 
							sw,
							type,
							null)
				.show();
    	}
	}

    public void getsparqrated(View v)
	{
    	// The transition override below runs even when there is no connection and nothing is
    	// started.
    	if (NikeBOOM.isConnected(this)) {

        	startActivity(
        			new Intent(this, Gearup.class)
        				.putExtra("com.dalsano.done", "Close SPARQ")
        				.putExtra("com.dalsano.url",  "http://assets.example/rating.html"));
    	}
        this.overridePendingTransition(R.anim.up, 0); 
	}

    
    public void dofacebook(View v) {
    	
	// Requires that no wall post has been recorded yet and that the device is online.
	if (postId == null && NikeBOOM.isConnected(this)) 
	{
		
		if (!livestrongShare) {
			facebookShare.shareMessage(
					MessageFactory.getMessage(this, MessageFactory.MESSAGE_TYPE.WORKOUT_DONE, MessageFactory.SHARE_WITH.FACEBOOK, null),
					false);
        // LIVESTRONG
        } else {
        	// This branch sends the fundraising message and the current user's fundraising URL as
        	// parameters to MessageFactory.
        	Bundle parameters = new Bundle();
        	parameters.putString("message", getString(R.string.finish_workout_fundraising_message));
        	parameters.putString("link", 
        			LivestrongService
	        		.getInstance()
	        		.getCurrentUser()
	        		.getFullFundraisingUrl());
        	facebookShare.shareMessage(
        			MessageFactory.getMessage(this, MessageFactory.MESSAGE_TYPE.LIVESTRONG_WORKOUT_DONE, MessageFactory.SHARE_WITH.FACEBOOK, parameters), 
        			false);
        }
	}
}

    // Deal with hardware back key hit.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
    	boolean tf;
    	
    	// Every back key event is consumed (tf is true), so the activity's default back handling
    	// never runs. Home is reached only through home().
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
        {
        	if (armbackkey && event.getAction() == KeyEvent.ACTION_UP) 
        	{
        		armbackkey = false;

        		home();
        		
        	} 
        	else if (event.getAction() == KeyEvent.ACTION_DOWN) 
        	{
        		armbackkey = true;
        	}
        	tf = true;

        } 
    	else
    	{        	
        	// Other keys go straight to the window's view hierarchy.
        	tf = getWindow().superDispatchKeyEvent(event); 
        }

        return tf;
    }
    

	/**
	 * Runs after a successful wall post. It hands the sharing helper to FacebookService
	 * statically, then starts the service with the post id and the replycheers flag.
	 */
	@Override
	public void onWallPost(final
	String postId) {
		if (DBG) Log.i(TAG, "We are IN! and have postId " + postId);
		this.postId = postId;
		FacebookService.setFacebookSharing(facebookShare);
		fbsvci = new Intent(this, FacebookService.class); 
		fbsvci.putExtra("com.dalsano.fb.postId", postId);
		fbsvci.putExtra("com.dalsano.replycheers", replycheers);
		startService(fbsvci);
		fbshare_done = true;
	}

	/**
	 * Saves the Facebook credentials to the "BOOM" preferences. When the token differs from the
	 * stored one, it stores the new image URL and clears the cached name. The id is only
	 * overwritten when one is supplied.
	 */
	@Override
	public void onCredentials(final
	String fbtoken, final
	long fbexpires, final
	String fbname, final
	String imageurl, final
	String fbid) {
		
		SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String oldtoken = settings.getString("fbtoken", null);
		
		if (!fbtoken.equals(oldtoken)) {
			editor.putString("fbimage", imageurl);
			editor.putString("fbname", null);
		}
		editor.putString("fbtoken", fbtoken);
		editor.putLong("fbexpires", fbexpires);
		if (fbid != null) {
			editor.putString("fbid", fbid);
		}
		editor.commit();
	}

	/**
	 * Only logs the error. postId stays null, so dofacebook can try again.
	 */
	@Override
	public void onWallPostError(final
	String errorMessage) {
		Log.e(TAG, "Here's our facebook error : " + errorMessage);
	}
	
	/**
	 * Shared by onPause and GoodJobTask. Either may dismiss it, and each checks for null first.
	 */
	ProgressDialog mProgressDialog = null;

	/**
	 * Creates the dialog but does not show it. onPreExecute shows it.
	 */
	private void progressdialog() {
        mProgressDialog = new ProgressDialog(this);
      	mProgressDialog.setTitle("Loading Comments");
      	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	/**
	 * Written by the service connection callbacks and polled by GoodJobTask's background thread.
	 * volatile lets that thread see the change.
	 */
	private volatile FacebookService fbService = null;

    /**
     * The steps run in order: onPreExecute shows the spinner, doInBackground binds the service,
     * stores the comments and stops the service, and onPostExecute fills the list on the UI
     * thread.
     */
    private class GoodJobTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			progressdialog();
	        mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (DBG) Log.i(TAG, "IN BACKGROUND");
       		doBindService();
       		// The connection callback sets fbService on the main thread. This loop checks every
       		// 200 ms and keeps waiting until that happens.
       		while (fbService == null) {
           		if (DBG) Log.i(TAG, "IN sleep loop");
       			try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// Do nothing
				}
       		}
       		if (workoutComments.size() > 0) {
           		// Images are keyed by commenter name, so a friend who commented three times is
           		// downloaded once.
           		Set<String> names = new HashSet<String>();
	    		for (FBComment comment : workoutComments) {
	    			String imagename = comment.getName();
	    			if (!names.contains(imagename)) {
	    				names.add(imagename);
	    				// From here imagename holds the local file path that History gives for
	    				// that name.
	    				imagename = History.friendimagepath(P5Complete.this, imagename);
	    				boolean ok = new DownloadBoom(P5Complete.this, comment.getImageurl()).getFile(false, imagename);
	   					File file = new File(imagename);
	   					if (ok) {			
	   						byte[] buffer = new byte[512];
	    					try {
								FileInputStream fis = new FileInputStream(file);
					   			if (fis.available() > buffer.length) {
					   				fis.read(buffer);
					   			} else {
					   				if (DBG) Log.i(TAG, "Read huh");
					   			}
					   			fis.close();

							} catch (IOException e) {
								Log.e(TAG, "DOWNLOADBOOM FILE ERROR " + e);
							}
				   				
	   					} else {
	   						Log.i(TAG, "download failed on " + imagename + " exists=" + file.exists());
	   					}
	    			}
	    		}
				// Stores the comments and the cheer count under workout_id. onPostExecute reads
				// them back from History.
				History history = new History(P5Complete.this);
				history.addfbcomments(workout_id, workoutComments, fbcheers);
       		}

       		// Reached with or without comments, so the service is stopped in both cases.
       		doUnbindService();
 			return null;
		}
		

		@Override
		protected void onPostExecute(Void v) {
            if (DBG) Log.i(TAG, "ONPOSTEXECUTE");

   			if (mProgressDialog != null) {
   				mProgressDialog.dismiss();
   			}
   			mProgressDialog = null;
        	// The list is filled from what History returns for this workout, not from
        	// workoutComments. The id is passed as a decimal string, so workout 42 becomes "42".
        	if (workoutComments.size() > 0) {
        	    History history = new History(P5Complete.this);
        	    CommentListAdapter adapter = new CommentListAdapter(
        	    						history.getCheers(new Integer(workout_id).toString()));
        	    listview.setVisibility(View.VISIBLE);
        	    listview.setAdapter(adapter);
        	    listview.setTextFilterEnabled(true);
        	    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	      @Override
        	      public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        	        if (DBG) Log.i(TAG, "CLICKED " + pos);
        	      }
        	    });
        	}
		}
		
		/**
		 * Sends a cancelled task through the same path, so the spinner is still dismissed.
		 */
		@Override
		protected void onCancelled() {
			onPostExecute(null);
		}
    }


    /**
     * One row of the comment list: name, comment text and avatar, using the songlistitem layout.
     */
    protected class ListItemView extends RelativeLayout
    {
    	private RelativeLayout layout;
        private TextView text1;
        private TextView text2;
        private ImageView imageview;

    	public ListItemView(Context context)
    	{
    		super(context);
    		inflate(context, R.layout.songlistitem, this);
    		layout = (RelativeLayout) findViewById(R.id.layout);
    	    text1 = (TextView)findViewById(R.id.text1);
    	    text2 = (TextView)findViewById(R.id.text2);
    	    imageview = (ImageView)findViewById(R.id.image);
   	    	layout.setBackgroundResource(R.drawable.songlistitembg);
    	}

		/**
		 * Treats getImageurl as a local file path. If the path is null or the file does not exist,
		 * the default Facebook image is shown.
		 */
		public void setcontents(FBComment fbm)
		{
			setTag(fbm);
    	    text1.setText(fbm.getName());
    	    text2.setText(fbm.getComment());
    	    String imagepath = fbm.getImageurl();
    	    if (imagepath == null || !new File(imagepath).exists()) {
    	    	imageview.setImageResource(R.drawable.facebook_default);
    	    } else {
    	    	imageview.setImageURI(Uri.parse(imagepath));
    	    }
		}
}

    private class CommentListAdapter extends BaseAdapter
    {
    	List <FBComment> items;

    	public CommentListAdapter(List <FBComment> itemList)
    	{
    		items = itemList;
    	}

		@Override
		public int getCount()
		{
			// A null list counts as empty. getItem and getView call the list directly.
			return items==null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ListItemView view;
			// A recycled row is reused. The cast relies on this adapter creating only ListItemView
			// rows.
			if (convertView == null)
			{
				view = new ListItemView(getApplicationContext());
			}
			else
			{
				view = (ListItemView)convertView;
			}
			view.setcontents(items.get(position));
			return view;
		}			   	
    }

    /**
     * Connects GoodJobTask to FacebookService. Setting fbService here ends the background polling
     * loop.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
    	
    	FacebookService.LocalBinder lBinder = null;

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            lBinder = (FacebookService.LocalBinder) service;
            fbService = lBinder.getService();

            if (fbService != null) {
                if (FacebookDataSingleton.INSTANCE.getCurrentComments() != null) {
                    if (DBG) Log.i(TAG, "BIND FB COMPLETED comments size = " + FacebookDataSingleton.INSTANCE.getCurrentComments().size());
                }

            } else {
            	Log.i(TAG, "BIND fbservice not stopped, it's null");
            }
        }

        // Called when the connection with the service is lost
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Resetting to null makes doUnbindService skip the unbind.
        	fbService = null;
        }
    };

    /**
     * Called from GoodJobTask's background thread. BIND_AUTO_CREATE creates the service if it is
     * not already running.
     */
    void doBindService() {
        // Establish a connection with the service.
        boolean ok = bindService(new Intent(P5Complete.this, FacebookService.class), mConnection, Context.BIND_AUTO_CREATE);
    	if (DBG) Log.i(TAG, "BIND FACEBOOK " + ok);
    }

    /**
     * Unbinds only if the connection was made. The stopService call afterwards runs in every case.
     */
    void doUnbindService() {
		if (this.fbService != null) {
        	if (DBG) Log.i(TAG, "UNBIND FACEBOOK");
        	fbService.stopservice();

           	unbindService(mConnection);
           	fbService = null;
		}

	    boolean tf = stopService(new Intent(P5Complete.this, FacebookService.class));  // Kill the complete service
     	if (DBG) Log.i(TAG, "STOP FACEBOOKSERVICE="+tf);
    }   
}
