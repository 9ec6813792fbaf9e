/*
 * Lets the user pick an anthem from a song list. Each resume reads the saved playlist id and
 * starts LoadSonglistTask, which fetches songs off the UI thread behind a spinner and then fills
 * the SongListView or shows the empty view. Tapping a song stores its id and title under the
 * gamedayanthem keys in the BOOM preferences, sends an analytics event and closes the screen.
 */
package com.dalsano;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dalsano.music.Player;

import java.util.List;
import java.util.Vector;

public class G2ChooseAnthem extends Activity {
	private List<Noise> songlist = new Vector<Noise>(); private int currentplaylistid; private ProgressDialog mProgressDialog;

	@Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); setContentView(R.layout.g2chooseanthem_layout); }
	/**
	 * songlist is dropped on pause and rebuilt by the task on the next resume.
	 */
	@Override public void onPause() { super.onPause(); songlist = null; }
	@Override public void onResume()
	{ 	super.onResume();
		SharedPreferences prefs=getSharedPreferences("BOOM",Activity.MODE_PRIVATE);
		currentplaylistid = prefs.getInt("playlistid", -1);
		new LoadSonglistTask().execute(currentplaylistid);
	}



	private class LoadSonglistTask extends AsyncTask<Integer, Integer, Void> { 
		@Override protected void onPreExecute() { progressdialog(); mProgressDialog.show(); }
		/**
		 * Runs off the UI thread; publishProgress hands control to onProgressUpdate, which builds
		 * the views on the UI thread.
		 */
		@Override protected Void doInBackground(Integer... params) {
			int playlistid = params[0];
			songlist  = Player.getplaylistsongs(G2ChooseAnthem.this, -1);
			publishProgress(playlistid); return null;  }
		@Override protected void onProgressUpdate(Integer... playlistid) {
			SongListView lv = (SongListView) G2ChooseAnthem.this.findViewById(android.R.id.list); lv.setTextFilterEnabled(true);
			// An empty result hides the list and shows the android.R.id.empty view instead.
			if (songlist.size() == 0)  { 
				lv.setVisibility(View.GONE);
				G2ChooseAnthem.this.findViewById(android.R.id.empty).setVisibility(View.VISIBLE); }
			else { G2ChooseAnthem.this.findViewById(android.R.id.empty).setVisibility(View.GONE);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {  @Override public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) 
			{ Noise song=(Noise)view.getTag(); if(song!=null){
				SharedPreferences prefs=getSharedPreferences("BOOM",Activity.MODE_PRIVATE);

				SharedPreferences.Editor editor=prefs.edit();
				editor.putInt("gamedayanthemid", song._id); editor.putString("gamedayanthemname", song.title);
				editor.commit();
				// The event is title:artist with spaces turned to underscores and lowercased, e.g.
				// "Song A" by "Band" gives song_a:band.
				Analytics.send(G2ChooseAnthem.this, (song.title + ":" + song.artist).replace(' ','_').toLowerCase());
			
			  } finish(); }});
			lv.init(songlist);
			}
		}

		/**
		 * The spinner closes only after onProgressUpdate has filled the list.
		 */
		@Override protected void onPostExecute(Void v) { mProgressDialog.dismiss(); }
	}
	
	private void progressdialog()	
	{ mProgressDialog = new ProgressDialog(this); mProgressDialog.setTitle("Loading Songlist"); mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); }

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
}
