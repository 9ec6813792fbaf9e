/*
 * Lets the user pick one playlist from the device's external audio media store and saves that
 * choice in the "BOOM" shared preferences. onResume reads the saved id, name and shuffle flag,
 * then starts LoadPlaylistTask. The task fills the shared items list off the UI thread with an
 * "All Songs" entry and each playlist that has music members. onPostExecute then either shows a
 * "No Music" dialog or binds the list through PlaylistListAdapter. Tapping a row stores its id and
 * name and finishes, and onPause writes the fields back and clears items so the next resume
 * queries again.
 */
package com.dalsano.music;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsano.Analytics;
import com.dalsano.CheckBoom;
import com.dalsano.H;
import com.dalsano.NBActivity;
import com.dalsano.R;
import com.dalsano.util.Typefaces;

import java.util.List;
import java.util.Vector;

public class MusicPlaylistSetupActivity extends NBActivity implements H{

	/**
	 * Shared by the background task, the adapter and onPause. It stays null while nothing is
	 * loaded, and also when no music was counted.
	 */
	List<Listitem> items=null;
	ListView listview = null;
	/**
	 * Read with a default of -9 when nothing is saved. The "All Songs" row carries the id -1.
	 */
	int playlistid;
	String playlistname;
	private CheckBoom shuffleview;
	static final String TAG="MusicPlaylistSetupActivity";
	static final boolean DBG=true;

	/**
	 * The id is kept as a string. onItemClick turns it back into an int with Integer.parseInt.
	 */
	private class Listitem{
		public String playlistname,playlistid;
		public int count;
		public Listitem(String id,String name,int count){
			playlistname=name;playlistid=id;this.count=count;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_playlist_setup_layout);
		listview=(ListView)findViewById(R.id.playlist);
		Typeface tf = Typefaces.get(this, "fonts/Gotham-Black.otf");
		shuffleview = (CheckBoom) findViewById(R.id.shuffle);
		shuffleview.init(R.string.shuffle, R.drawable.workout_icon_shuffle, false);
		shuffleview.setTypeface(tf);
		((TextView)findViewById(R.id.chooseText)).setTypeface(tf);
        getActivityHelper().setupActionBar("BOOM", 0);
        Analytics.send(this, "choose_playlist");

	}
	
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = getSharedPreferences("BOOM", MODE_PRIVATE).edit();
		// The list stays hidden until onPostExecute of the next load makes it visible again.
		listview.setVisibility(View.GONE);
		editor.putInt("playlistid", playlistid);
		editor.putString("playlistname", playlistname);
		editor.putBoolean("shuffle", shuffleview.isChecked());
		editor.commit();
		// Clearing items lets the items==null check in doInBackground pass on the next resume, so
		// playlists are fetched again.
		items=null;
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
		playlistid = settings.getInt("playlistid", -9);
		playlistname = settings.getString("playlistname", "");
        shuffleview.setChecked(settings.getBoolean("shuffle", false));
		(new LoadPlaylistTask()).execute((Void[])null);
	}
	/**
	 * The fields are set before finish so that onPause, which runs as the activity closes, saves
	 * this choice.
	 */
	private void saveresultsandstop(int playlistid,String playlistname){
		this.playlistid=playlistid;
		this.playlistname=playlistname;
		finish();
	}
	protected class ListItemView extends RelativeLayout {

		TextView text1,text2;
		View itemlayout;
		private int[] bgids={R.drawable.bg_whitegray_one,R.drawable.bg_whitegray_top,R.drawable.bg_whitegray_mid,R.drawable.bg_whitegray_bottom};

		public ListItemView(Context context) {
			super(context);
			inflate(context, R.layout.playlistitem, this);
			itemlayout=findViewById(R.id.itemlayout);
			text1=(TextView)findViewById(R.id.text1);
			text2=(TextView)findViewById(R.id.text2);

		}

		/**
		 * bgcode indexes bgids and must be 0 to 3. The count is shown as plain decimal text.
		 */
		public void setcontents(String name, int count, int bgcode) {
			itemlayout.setBackgroundResource(bgids[bgcode]);
			text1.setText(name);
			text2.setText(""+count);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	private class PlaylistListAdapter extends BaseAdapter{
		 public PlaylistListAdapter() {

		    }
		    @Override
		    public int getCount() {
		    	 return  (items==null)?0:items.size();
		    }

		    @Override
		    public Object getItem(int position) {
		        return  items.get(position);
		    }

		    @Override
		    public long getItemId(int position) {
		        return position;
		    }

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		 
		    	ListItemView slv;
		        if (convertView == null) {
		            slv = new ListItemView(getApplicationContext());
		           
		        } else {
		        	slv=(ListItemView) convertView;
		    }
		        // background: 0 = single, 1 = top, 2 = middle, 3 = bottom
		        int code=(position+1==getCount())?3:2;
		        // With one item, position 0 is also the last, so code 3 becomes 0 (single). With
		        // three items, positions 0, 1 and 2 get 1, 2 and 3.
		        code=(position==0)?((code==3)?0:1):code;
		    slv.setcontents(items.get(position).playlistname,items.get(position).count,code);
		    // onItemClick reads this tag back to find the tapped Listitem.
		    slv.setTag(items.get(position));
		    return slv;
		    
		}
	}
	private class LoadPlaylistTask extends AsyncTask<Void, Integer, Void>{
		private ProgressDialog mProgressDialog;



		/** The system calls this to perform work in a worker thread and
		 *   delivers it the parameters given to AsyncTask.execute() */
		protected Void doInBackground(Void... params) {
			// Queries run only when items is null, so an already loaded list is kept.
			if(items==null){
					items=null;		      
		  		Uri playlist_uri =MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		  		Cursor cursor = managedQuery(playlist_uri, new String[] {
		  				MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
		  				null, 
		  				null, 
		  				null
	  				);
	  		
		  		Cursor ca = null;		  		
		  	
		  		if(cursor!=null){
			
				  		try{
				  		    Uri allaudio_uri =MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				  		    // The count() projection returns a single row holding the number of
				  		    // tracks that are music and not ringtones.
				  		    ca = managedQuery(allaudio_uri,
			  						new String[] { "count(" + MediaStore.Audio.Media._ID + ")" },
			  						MediaStore.Audio.Media.IS_MUSIC+"=1 and "+MediaStore.Audio.Media.IS_RINGTONE+"=0", 
			  						null, 
			  						null
			  						);
				  		    if(ca!=null){
		  						if(ca.getCount()>0){
		  							ca.moveToFirst();
			  						if(ca.getInt(0)>0){
			  							// The capacity is the number of playlists plus one for
			  							// "All Songs". If the count is zero, items stays null and
			  							// onPostExecute shows "No Music".
			  							items = new Vector<Listitem>(cursor.getCount()+1);
		  								items.add(new Listitem("-1", "All Songs", ca.getInt(0)));

			  						}
		  						}
		  						stopManagingCursor(ca);
		  						ca.close();
		  						ca = null;
				  		    }	
				  		    // playlists are only listed when there is any music at all
				  		    if(items!=null && cursor.getCount() > 0) {
		  		    			cursor.moveToFirst();
		  		    			while (!cursor.isAfterLast()) {
									// Column 0 is the playlist _ID. It is read as an int for the
									// members URI and again as a string for the Listitem.
									long playlist_id = cursor.getInt(0);
									Uri membersUri =MediaStore.Audio.Playlists.Members.getContentUri("external",playlist_id);
			  		    			ca = managedQuery(membersUri,
					  		    			new String[] { "count(*)" },
					  		    			MediaStore.Audio.Media.IS_MUSIC+"=1 and "+MediaStore.Audio.Media.IS_RINGTONE+"=0", 
					  		    			null, 
					  		    			null
			  		    				);
									if(ca!=null){
				  						if(ca.getCount()>0){
				  							ca.moveToFirst();
					  						// Playlists with no music members are left out of the
					  						// list.
					  						if(ca.getInt(0)>0) items.add(
					  								new Listitem(cursor.getString(0),cursor.getString(1),ca.getInt(0))
					  								);
				  						}
				  						stopManagingCursor(ca);
				  						ca.close();
				  						ca=null;
				  		    		}		  		    				cursor.moveToNext();
		  		    			}
				  		    }
				  		}
				  		catch(Exception e1){
				  			// The error is only logged. Rows added before the failure stay in
				  			// items.
				  			if(DBG) Log.e(TAG,"ERROR FETCHING PLAYLISTS"+e1);
				  		}
				  		finally{
				  			// Closes a member cursor that an exception left open partway through
				  			// the loop.
				  			if(ca!=null){
				  				stopManagingCursor(ca);
				  				ca.close();
				  				ca=null;
				  			}
				  		}

		  		}
		  	
		  		if(ca!=null){
		  			stopManagingCursor(ca);
		  			ca.close();
		  		}
		  		// The playlist cursor is closed whether or not its members were read.
		  		if(cursor!=null){
			  		stopManagingCursor(cursor);
			  		cursor.close();
		  		}
	  		} 
			return null;
		}
		@Override
		protected void onPreExecute() {
	     	mProgressDialog = new ProgressDialog(MusicPlaylistSetupActivity.this);
	    	mProgressDialog.setTitle("Loading Playlists");
	    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	// The show is posted to the list's message queue. The null check skips it if
	    	// onPostExecute has already dismissed and cleared the dialog.
	    	listview.post(new Runnable(){
	    	public void run() {
		     	if(mProgressDialog!=null){
		     		
			    	mProgressDialog.show();
		     	}
	    	}
	    	});
	     }
		  

		  /** The system calls this to perform work in the UI thread and
		   *   delivers the result from doInBackground() */

		  protected void onPostExecute(Void v) {
			  mProgressDialog.dismiss();
			  // Nulling the field stops a still-pending posted show from opening the dialog.
			  mProgressDialog=null;
			  if(items==null){
				 

					new AlertDialog.Builder(MusicPlaylistSetupActivity.this)
					.setTitle("No Music")
					.setMessage("BOOM has failed to detect any music.")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// Finishing here also runs onPause, which saves the preference fields
							// as they stand.
							MusicPlaylistSetupActivity.this.finish();
							
						}
					}).show();
			  }
			  
			  else{
			        listview.setTextFilterEnabled(true);
			        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							Listitem li = (Listitem) view.getTag();
							// For "All Songs" this parses "-1", and that value is what gets saved
							// as the playlist id.
							saveresultsandstop(Integer.parseInt(li.playlistid),li.playlistname);
						}
					});
			        // The adapter reads items directly rather than keeping its own copy.
			        listview.setAdapter(new PlaylistListAdapter());
			        listview.setVisibility(View.VISIBLE);
			}
		  }

		}
	}
