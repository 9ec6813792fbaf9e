package com.dalsano.music;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.dalsano.Coachinator;
import com.dalsano.NBActivity;
import com.dalsano.Noise;
import com.dalsano.R;
import com.dalsano.SongListView;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Lists every song on external storage with a checkbox. Songs already saved as favorites start
 * checked, and the loaded list is handed back to the coach on pause.
 */
public class PowerSongSetupActivity extends NBActivity
{
	private ProgressDialog mProgressDialog = null;
	private SongListView songlistview;
	private TextView emptyText = null;
	List<Noise> items = new Vector<Noise>();
	List<Noise> currentsongs;
	Coachinator coach = null;
	
	  @Override
	  public void onCreate(Bundle savedInstanceState)
	  {
		  super.onCreate(savedInstanceState);
		  
		  setContentView(R.layout.powersong_setup_layout);
		  songlistview = (SongListView) findViewById(android.R.id.list);
		  
		  emptyText = (TextView) findViewById(R.id.empty);
		  coach = new Coachinator(this);
	      		
		  getActivityHelper().setupActionBar("BOOM", 0);
	  }
	  
	  @Override
	  public void onResume()
	  {
	      super.onResume();
	      
	      // This runs on every resume, so the song list is reloaded each time the screen comes
	      // back to the foreground. Until it ends there is no list to save.
	      items = null;
	      currentsongs = coach.getfavorites(this);
	      new LoadMusicTask().execute();
	  }
	  
	  @Override
	  public void onPause()
	  {
	      super.onPause();

	      // Stop any preview sample so it does not keep playing after the screen is left.
	      if (songlistview.playsample != null)
	      {
	    	  songlistview.playsample.halter();
	    	  songlistview.playsample = null;
	      }
	      
	      // Passes every loaded song, checked or not. Which entries count as favorites is left to
	      // setfavorites. Left before the load ended, the saved favorites stay as they are.
	      if (items != null)
	    	  coach.setfavorites(this,items);
	  }

	  private class LoadMusicTask extends AsyncTask<Void, Integer, Void>
	  {
	        // Each load fills its own list, which becomes items when the load ends.
	        private List<Noise> loaded = new Vector<Noise>();

	        protected void onPreExecute()
	        {
	        	// onPostExecute clears the dialog, so a fresh one is normally built for each load.
	        	if (mProgressDialog == null)
	        	{
	        		mProgressDialog = new ProgressDialog(PowerSongSetupActivity.this);
	        	}
	            mProgressDialog.setTitle("Loading Music");
	            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            mProgressDialog.show();
	        }
	        
	        @Override
	        protected Void doInBackground(Void... params)
	        {
	        	
	        	ContentResolver musicResolver = getContentResolver();
	        	Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	        	// A null projection returns all columns. A null cursor or an empty result adds
	        	// nothing, and the empty text then shows.
	        	Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);

	        	if(musicCursor != null && musicCursor.moveToFirst())
	        	{
	        		int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
	        		int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
	        		int artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
	        		int durationColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

	        		do
	        		{
	        			long thisId = musicCursor.getLong(idColumn);

	        			Noise n = new Noise();
	        			// MediaStore ids are longs. They are narrowed to int so they can be
	        			// compared with the int ids of the saved favorites.
	        			n._id= (int) thisId;
	        			n.title = musicCursor.getString(titleColumn);
	        			n.ismusic = true;
	        			n.artist = musicCursor.getString(artistColumn);
	        			n.duration = musicCursor.getInt(durationColumn);

	        			// Mark songs that are already saved as favorites
	        			Iterator <Noise> i = currentsongs.iterator();

	        			// Linear scan per song, so 500 songs against 20 favorites costs up to
	        			// 10,000 comparisons.
	        			while (i.hasNext())
	        			{
	        				int music_id = i.next()._id;

	        				if (music_id == n._id)
	        				{
	        					n.favorite = true;
	        					break;
	        				}
	        			}

	        			loaded.add(n);
	        		}

	        		while (musicCursor.moveToNext());
	            }
	        	if (musicCursor != null)
	        		musicCursor.close();
	        	return null;
	        }
	        
	        @Override
	        protected void onPostExecute(Void result)
	        {
	        	// Remove our progress dialog. Of two loads that overlap, the first to end removes it.
	        	if (mProgressDialog != null)
	        	{
	        		mProgressDialog.dismiss();
	        		mProgressDialog = null;
	        	}
	        	items = loaded;
	        	
	            songlistview.setTextFilterEnabled(true);
	            songlistview.initwithcheckboxes(items);
	            songlistview.init(items);
	            
	            // The empty text is only ever made visible here, never hidden.
	            if (items.size() == 0)
	            {
	            	emptyText.setVisibility(View.VISIBLE);
	            }
	        } 
	  }
}
