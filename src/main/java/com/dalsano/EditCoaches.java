/*
 * Lists the coach sound items alphabetically or by sport and lets the user mark favorites. Each
 * list request cancels any running EditCoachesTask and starts a new one, which builds the list off
 * the UI thread behind a spinner and hands it to the list view. Favorites are written back through
 * Player.favoritetodb before every re-sort, before a fetch of more items and when the screen
 * pauses. The items field is shared by the task and these handlers.
 */
package com.dalsano;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.dalsano.music.Player;

import java.util.List;

public class EditCoaches extends NBActivity {
	public static final boolean DBG = true;
	
	private View alpha;
	private View sport;

	private AttaboyListView attaboylistview;
	private CheckBox allbox = null;
	/**
	 * Overwritten by each EditCoachesTask, so relist re-sorts by the last order the task ran with.
	 */
	private int sortparam = AttaboyListView.ATTABOY_ALPHA; // alpha initially
	
	/**
	 * Non-null only while a fetch is pending; moreattaboys starts nothing while it is set, and
	 * relist clears it.
	 */
	boolean fetching = false;
	Fetcher fetcher = null;
	private EditCoachesTask editcoachestask = null;
	Coachinator coachinator = null;
	List<Noise> items;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.editcoaches_layout);
        attaboylistview = (AttaboyListView)findViewById(android.R.id.list);
        alpha = findViewById(R.id.alpha);
        sport = findViewById(R.id.sport);
        allbox = (CheckBox)findViewById(R.id.selectall);
        
        getActivityHelper().setupActionBar("BOOM", 0);

        allbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	attaboylistview.markAll(allbox.isChecked());
            }
        });
    }
    
    @Override
    public void onPause() {
    	super.onPause();

    	if (fetcher != null) fetcher.cancel();
    	
		// Cancelling here also dismisses the task's spinner through onCancelled.
		if (editcoachestask != null) editcoachestask.cancel(true);
		editcoachestask = null;
		
		if (attaboylistview.playsample != null) {
			attaboylistview.playsample.halter();
			attaboylistview.playsample = null;
		}
		Player.favoritetodb(this, items); // when this activity pauses in favor of another
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Always lists alphabetically on return, whatever order was shown before the pause.
    	editcoaches(AttaboyListView.ATTABOY_ALPHA);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    public void settype(View view) {

    	Player.favoritetodb(this, items);
    	
    	// A null view only marks the alpha tab; neither branch below matches null, so nothing is
    	// re-listed.
    	if (view == null) alpha.setSelected(true);
    			
		if (view == alpha) {
			alpha.setSelected(true);
			sport.setSelected(false);
			editcoaches(AttaboyListView.ATTABOY_ALPHA);
		} else if (view == sport) {
			sport.setSelected(true);
			alpha.setSelected(false);
			editcoaches(AttaboyListView.ATTABOY_SPORT);
		}
    }

    public void relist() {
		if (DBG) System.out.println("RELISTING THE COACHES");
		fetcher = null;
		editcoaches(sortparam);
    }
    
    public void moreattaboys(View view) {
        if (fetcher == null) {
        	if (items != null) Player.favoritetodb(this, items); 	
		
        	fetcher = new Fetcher(this);
			fetcher.fetch(H.MAXDOWNLOADMP3);
			// When fetch starts no task, clearing fetcher keeps later taps able to try again.
			if (fetcher.fetchertask == null) fetcher = null; // offline: no fetch started, so none to wait for
        }
    }

    private void editcoaches(int n) {
    	// Only the newest request may fill the list; the older task's spinner is dismissed by its
    	// onCancelled.
    	if (editcoachestask != null) editcoachestask.cancel(true);
    	editcoachestask = new EditCoachesTask();
    	editcoachestask.execute(new Integer[]{n});
    }

    private class EditCoachesTask extends AsyncTask<Integer, Integer, Integer> {
    	private ProgressDialog mProgressDialog = null;

    	@Override
    	protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(EditCoaches.this);
            mProgressDialog.setTitle("Loading Attaboys");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }
    	
    	@Override
    	protected Integer doInBackground(Integer...n) {
			sortparam = n[0];
			if (n[0] == AttaboyListView.ATTABOY_ALPHA) {
				items = new Coachinator(EditCoaches.this).getcoachingsByAlpha();
			} else if (n[0] == AttaboyListView.ATTABOY_SPORT) {
				items = new Coachinator(EditCoaches.this).getcoachingsBySport();
	    	}
			// A favorite starts out marked as used, so the list shows current favorites checked.
			for (Noise i : items) {
				i.used = i.favorite;
			}

			return n[0];
    	}
    	
    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
        
    		if (mProgressDialog != null) mProgressDialog.dismiss();
    	}
    	
    	@Override
    	protected void onPostExecute(Integer n) {
    		// Cleared first so onPause and editcoaches do not cancel a task that has finished.
    		editcoachestask = null;
    		
    		if (mProgressDialog != null) {
    			mProgressDialog.dismiss();
    			mProgressDialog = null;
        	}
        
    		attaboylistview.setTextFilterEnabled(true);
        	attaboylistview.init(items, n);
		}
    }
}
