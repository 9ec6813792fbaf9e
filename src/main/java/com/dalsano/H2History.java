/*
 * Shows the detail of one stored workout: its date, duration, playlist, workout kind and the
 * cheers and likes it received. The workout arrives as a Bundle extra, read in onCreate together
 * with a playlist Bundle built from its "jumble" string. onResume then fills every view through
 * init, which also stores the workout id. repeatworkout reuses that id and the jumble string to
 * start the player again with the same coaches, and CommentListAdapter lists the cheers from the
 * items field.
 */
package com.dalsano;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsano.fb.FBComment;
import com.dalsano.music.P2NewPlayer;
import com.dalsano.music.Player;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class H2History extends NBActivity {
	private final String TAG = "H2History";
	public static final boolean DBG = true;
	private ListView listview;
	private TextView dateview;
	private TextView playlistname;
	private TextView playlistcount;
	private TextView bigtime;
	private TextView cheerCount;
	/**
	 * Workout passed by the list screen; stays null if the extra is missing.
	 */
	Bundle wobundle = null;
	/**
	 * Playlist details built from the workout's "jumble" string; init reads its name and track
	 * count.
	 */
	Bundle jubundle = null;
	/**
	 * Set by init; repeatworkout looks up coaches with it, so it is only meaningful after onResume
	 * has run init.
	 */
	private String workout_id;
	/**
	 * Cheers for this workout, reloaded on each init and read directly by the adapter.
	 */
	List<FBComment> items;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if (i != null) {
			Bundle b = getIntent().getExtras();
	        if (b != null) {
	          wobundle = b.getBundle("com.dalsano.wobundle");  
	          if (wobundle != null) {
	            // Debug dump of every key; getString yields null for values that are not strings.
	            if (DBG) for (String s: wobundle.keySet()) { Log.i("H2Historywo",s+"="+wobundle.getString(s));}
	            // Built only when a workout Bundle is present.
	            jubundle = Player.jumblebundle(this, wobundle.getString("jumble"));
	          }
	        }
		}
		setContentView(R.layout.h2history_layout);
		Player.applyfont(this);
		 getActivityHelper().setupActionBar("BOOM", 0);
		dateview = (TextView) findViewById(R.id.date);  
		bigtime = (TextView) findViewById(R.id.bigtime);  
		listview = (ListView) findViewById(android.R.id.list);
		playlistname = (TextView) findViewById(R.id.playlistname);
		playlistcount = (TextView) findViewById(R.id.playlistcount);
		cheerCount = (TextView) findViewById(R.id.cheerCount);
	}
	
	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		// wobundle is null when the activity was started without the "com.dalsano.wobundle" extra.
		// init dereferences it, so the screen closes before init can run.
		if (wobundle == null) {
			finish();
			return;
		}
		Analytics.send(this,"history","history>detail");
		init();
	}

	public void onDestroy() {
		super.onDestroy();
	}
	
	private void init() {
	     SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	     SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");

	     Date dateObj = new Date();
	     try {
	         // An unparseable date leaves dateObj at the current time.
	         dateObj = originalFormat.parse(wobundle.getString("date"));
	     } catch (ParseException e) {
	         e.printStackTrace();
	     }
         dateview.setText( dateFormat.format(dateObj) ); 
         
	       int millis = 0;
	       try {
	    	   // A missing or non-numeric totalmillis shows as a zero duration.
	    	   millis = Integer.parseInt(wobundle.getString("totalmillis"));
	       } catch (Exception e) {
	       }
         bigtime.setText(P2NewPlayer.hmsfrommillis(millis));
         
         // Relies on jubundle being non-null and holding a "playlistname" entry.
         playlistname.setText(jubundle.getString("playlistname").toUpperCase());
         playlistcount.setText(jubundle.getInt("playlistcount")+" tracks");
         
         workout_id = wobundle.getString("_id");
         Log.i(TAG,"WORKOUT_ID="+workout_id);
         History h = new History(this);
         
		 findViewById(R.id.coaches).setVisibility(View.GONE);
		 String desc = "WORKOUT TIME";
         // Kinds other than GAMEDAY and INTERVAL keep the generic label.
         switch (Coachinator.eworkout(wobundle)) {
         case GAMEDAY: desc="POWER UP TIME";break;
         case INTERVAL: desc="INTERVAL WORKOUT TIME";break;
         } 
         ((TextView)findViewById(R.id.workoutDescription)).setText(desc);
		 
		 items = h.getCheers(workout_id);
		 int likes = h.getLikes(workout_id);
         // Cheers are counted from the loaded list, likes from a separate count: 4 cheers and 2
         // likes show "(4)  /  (2) Likes".
         cheerCount.setText("("+items.size()+")  /  ("+likes+") Likes");
         
        if (DBG) Log.i(TAG,"ITEMS="+items.size());
        for (FBComment f : items) {
        	if (DBG) Log.i(TAG,"ITEM "+f.getName()+ " " +f.getComment()+ " "+f.getImageurl());
        }
        listview.setTextFilterEnabled(true);
        listview.setAdapter(new CommentListAdapter());
        // Taps on a cheer only log the position.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               if (DBG) Log.i(TAG,"CLICKED "+position);
            }
        	
        });
        
	}
	
	
	   /**
	    * Starts the player with the workout's jumble string and the ids of the coaches recorded
	    * for it; names come from History by workout_id and Coachinator maps them to ids.
	    * FLAG_ACTIVITY_SINGLE_TOP lets a player already on top of the stack receive the intent
	    * instead of a new instance being created.
	    */
	   public void repeatworkout(View v) {
		      Intent i = new Intent(this, P2NewPlayer.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("com.dalsano.start", true);
		      i.putExtra("com.dalsano.jumble",wobundle.getString("jumble"));
	         History h = new History(this);
			 List<String> coachnames = h.getCoachNames(workout_id);
			 ArrayList<Integer> coachids = new Coachinator(this).idlist_from_names(coachnames);
			 i.putExtra("com.dalsano.coachids", coachids);
		      startActivity(i);
	   }

	
	/**
	 * Same recycling pattern as the list screen's adapter, but over FBComment items.
	 */
	private class CommentListAdapter extends BaseAdapter {
	      public CommentListAdapter() {
	      }

	      public int getCount() {
	    	  return (items == null) ? 0 : items.size() ;
	      }

	      public Object getItem(int position) {
	        return items.get(position);
	      }

	      public long getItemId(int position) {
	        return position;
	      }

	      public View getView(int position, View convertView, ViewGroup parent) {
	    	ListItemView itemView;
	        if (convertView == null) {
	          itemView = new ListItemView(getApplicationContext());
	        } else {
	          itemView = (ListItemView) convertView;
	        }
	        itemView.setcontents(items.get(position));
	        return itemView;
	      }
	}
	
	protected class ListItemView extends RelativeLayout {
 		private RelativeLayout layout;
		private TextView text1;
		private TextView text2;
		private ImageView imageview;
		
		public ListItemView(Context context) {
			super(context);
			inflate(context, R.layout.songlistitem, this);
			layout = (RelativeLayout) findViewById(R.id.layout);
			text1 = (TextView) findViewById(R.id.text1);
			text2 = (TextView) findViewById(R.id.text2);
			imageview = (ImageView) findViewById(R.id.image);
		    layout.setBackgroundResource(R.drawable.songlistitembg);
		}

		public void setcontents(FBComment fbm) {
			setTag(fbm);
	        text1.setText(fbm.getName());
	        text2.setText(fbm.getComment());
	        String imagepath = fbm.getImageurl();
			// Only a path to an existing local file is loaded; null or anything else, such as a
			// web address, falls back to the default picture.
			if ((imagepath != null) && new File(imagepath).exists()) {
                 imageview.setImageURI(Uri.parse(imagepath));
			} else {
				imageview.setImageResource(R.drawable.facebook_default);
			}
		}

	}
		
	
}
