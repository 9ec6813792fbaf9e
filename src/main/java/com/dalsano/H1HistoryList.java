/*
 * Shows the stored workouts of one sport as a list and lets the user open or delete them. Each
 * resume reloads the rows from History into the items field, which HistoryListAdapter reads
 * directly, and each row view carries its workout Bundle as its tag. A tap passes that Bundle to
 * H2History. A long press asks for confirmation, deletes the workout by its id and reloads the
 * list.
 */
package com.dalsano;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsano.music.Player;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class H1HistoryList extends NBActivity implements H {
	private final String TAG = "H1HistoryList";
	static final boolean DBG = true;
	private ListView listview;
	/**
	 * Workout rows from the last reload, one Bundle per workout; replaced on every init and shared
	 * with the adapter.
	 */
	List<Bundle> items;
	TextView empty;
	/**
	 * Sport whose history is listed; set once in onCreate, before onResume first runs init.
	 */
	int sportno;
	/**
	 * Id of the workout named in the open delete dialog, set on long press and read when Delete is
	 * pressed.
	 */
	int delete_id;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.h1historylist_layout);
		Player.applyfont(this);
		getActivityHelper().setupActionBar("BOOM", 0);
		listview = (ListView) findViewById(android.R.id.list);
		empty = (TextView) findViewById(R.id.empty);
		getSharedPreferences("BOOM", MODE_PRIVATE);
		sportno=S_CROSSTRAINING;
	}
	
	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		Analytics.send(this,"history","history");
		// Reloading here, not only in onCreate, means that returning from the detail screen or
		// from elsewhere shows current data.
		init();
	}

	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// no historymenu item
		menu.removeItem(R.id.historyMenuItem);
        return true;
    }
	
	private void init() {
		History h = new History(this);
		items = h.getHistory(sportno);
		// The empty message is toggled by hand; the ListView still gets an adapter, just with zero
		// rows.
		if (items.size() == 0) {
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}
        listview.setTextFilterEnabled(true);
        listview.setAdapter(new HistoryListAdapter());
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
               if (view.getTag() instanceof Bundle) {
                   final Bundle b = (Bundle)view.getTag();
            	   // The "_id" value is stored as a string and must parse as a decimal int here.
            	   delete_id = Integer.parseInt(b.getString("_id")) ;
            	   AlertDialog alert = new AlertDialog.Builder(H1HistoryList.this)
            	   .setTitle("Delete this "+bminutes(b)+" minute workout?")
            	   .setNegativeButton("Cancel", null)
            	   .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            		    public void onClick(DialogInterface dialog, int whichButton) {
             		    	   if (DBG) Log.i(TAG,"positive button pressed  "+delete_id);
                               History h = new History(H1HistoryList.this);
            		    	   h.deleteworkout(delete_id);
            		    	   // Re-runs the whole load so the deleted row disappears and the
            		    	   // empty message can reappear when the last workout goes.
            		    	   init();
            		    }
            		})
            		.create();
            	   alert.show();
               }
               // Returning true consumes the long press, so the plain item click does not also
               // fire for it.
               return true;
            }

        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               if (DBG) Log.i(TAG,"CLICKED "+position);
               if (view.getTag() instanceof Bundle) {
            	   	Bundle b = (Bundle)view.getTag();
         		    Intent intent = new Intent(H1HistoryList.this,H2History.class);
        		    intent.putExtra("com.dalsano.wobundle", b);
        		    startActivity(intent);	            
               }
            }
        	
        });
        
	}

	
	/**
	 * Adapter over the activity's items field; a new instance is set on every init, right after
	 * items is replaced.
	 */
	private class HistoryListAdapter extends BaseAdapter {
	      public HistoryListAdapter() {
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
	        // Reuses a recycled row when the ListView offers one; this adapter only creates
	        // ListItemView rows, so the cast holds.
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
		private TextView date;
		private TextView wotype;
		private ImageView icon;
		private TextView minutesNumber;
		
		public ListItemView(Context context) {
			super(context);
			inflate(context, R.layout.historylistitem, this);
			date = (TextView) findViewById(R.id.date);
			wotype = (TextView) findViewById(R.id.workouttype);
			icon = (ImageView) findViewById(R.id.histicon);
			minutesNumber = (TextView) findViewById(R.id.mins);
		}

		public void setcontents(Bundle b) {
			// The tag is how the click listeners in init get back to this row's workout Bundle.
			setTag(b);
		     SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		     SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");

		     Date dateObj = new Date();
		     try {
		         // If the stored date does not parse, dateObj keeps the current time and that is
		         // shown instead.
		         dateObj = originalFormat.parse(b.getString("date"));
		     } catch (ParseException e) {
		         e.printStackTrace();
		     }
		     int fblikes=0;
		     int fbcomments=0;
		     try {
		      // If "counter" parses but "cheers" does not, the likes are kept and comments stay 0.
		      // Example: counter "3" and cheers "2" append "Cheers:5"; a sum of 0 appends nothing.
		      fblikes = Integer.parseInt(b.getString("counter"));
		      fbcomments = Integer.parseInt(b.getString("cheers"));
		     } catch (Exception e) {
		     }
		     minutesNumber.setText(bminutes(b)+" mins");
	         String dateline = dateFormat.format(dateObj);
	         if (fblikes+fbcomments > 0) {
	        	dateline += "       Cheers:"+(fblikes+fbcomments);
	         }
	         date.setText(dateline);
	         String s = "Basic Workout";
	         int res = R.drawable.workout_icon_basic;
	         
	         // Any workout kind other than GAMEDAY or INTERVAL keeps the basic label and icon set
	         // above.
	         switch (Coachinator.eworkout(b)) {
	         case GAMEDAY: s = "Power Up";res=R.drawable.workout_icon_powerup;break;
	         case INTERVAL: s = "Interval Workout";res=R.drawable.workout_icon_interval;break;
	         }
	         
	         wotype.setText(s);
	         icon.setImageResource(res);
	       
		}

	}
	
	// Rounds the workout duration to whole minutes, at least 1
	static String bminutes(Bundle b) {
	       // Adding 45000 before dividing rounds up once 15 s of the next minute have passed:
	       // 134999 ms gives 179999/60000 = 2, 135000 ms gives 3, and 10000 ms gives 0, clamped to
	       // 1. A missing or unparseable value skips the clamp and returns "0".
	       int mi = 0;
	       try {
               mi = Integer.parseInt(b.getString("totalmillis"));
               mi = (45000+mi)/60000;
               if (mi <= 0) {mi = 1;}
	       } catch (Exception e) {
            }
           return new Integer(mi).toString() ;
	}
	
}
