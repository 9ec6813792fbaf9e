/*
 * Lets the user set an interval workout on five MinuteSetter views: sets, work and rest seconds,
 * and warmup and cooldown minutes. It shows the resulting total time and lets the user pick an
 * audio cue from a dialog. onResume loads the values from the "BOOM" shared preferences into
 * fields and into the setters. User changes flow from the seekbar listener or the plus/minus press
 * handler through doshowtotaltime into showtotaltime, and onPause reads the setters back and
 * commits them. The int fields mirror the setters and are refreshed from them before each total or
 * save.
 */
package com.dalsano;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalsano.music.PlaySample;

public class Intervals1  extends NBActivity implements H {

	/**
	 * Set from the launching intent in onCreate; when true it also keeps onResume from expanding
	 * the sets setter.
	 */
	private boolean bwarmcool= false ;
	
	int intervalreps, intervalworksecs, intervalrestsecs, intervalwarmupminutes, intervalcooldownminutes ;
	/**
	 * Read from preferences with a default of -1 and written back unchanged; nothing in this class
	 * alters it.
	 */
	int currentplaylistid ;
	/**
	 * Holds a raw resource id, not an array index; it defaults to R.raw.whistle and is replaced by
	 * a pick in the audio dialog.
	 */
	int audiocueid ;
	MinuteSetter countsets, secswork, secsrest, warmup, cooldown ;
	TextView totaltime ;
	
	/**
	 * Display names for the audio dialog. Entry i must match audioids[i], because a pick indexes
	 * both arrays with the same list position.
	 */
	String audiocues[] = {
			"BOOM", 
			"WHISTLE",
			"HORN",
			"TACKLE",
			"SLAPSHOT",
			"HOME RUN",
			"STOLEN BASE",
			"ALL NET",
			"SNAP",
			"SLIDESHOT",
			"SCRUM",
			"HIT NET"

	} ;
	
	/**
	 * Raw sound resources in the same order as audiocues; both arrays hold twelve entries.
	 */
	int audioids[] = {
			R.raw.boom, 
			R.raw.whistle,
			R.raw.horn,
			R.raw.grunt1,
			R.raw.slapshot,
			R.raw.home_run,
			R.raw.stolen_base,
			R.raw.all_net,
			R.raw.snap, 
			R.raw.slideshot, 
			R.raw.scrum, 
			R.raw.hit_net
	} ;
	
	String suffix ;
	/**
	 * Holds the dialog from the latest pickaudiocue call; the item listener dismisses the dialog
	 * through this field.
	 */
	Dialog audiodialog ;
	TextView warmcooltext ;
	
	/**
	 * A true "com.dalsano.warmcool" extra hides the sets, work and rest setters. A missing intent or
	 * extras bundle leaves it false.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent() ;
		if ( i != null ) {
			Bundle b = getIntent().getExtras() ;
			if ( b != null )
				bwarmcool = b.getBoolean("com.dalsano.warmcool", false) ; 
		}
		setContentView(R.layout.intervals1_layout);
        getActivityHelper().setupActionBar("BOOM", 0);
        
        countsets = (MinuteSetter)findViewById(R.id.sets) ;
        warmup = (MinuteSetter)findViewById(R.id.warmup) ;
        cooldown = (MinuteSetter)findViewById(R.id.cooldown) ;
        secswork = (MinuteSetter)findViewById(R.id.work) ;
        secsrest = (MinuteSetter)findViewById(R.id.rest) ;
        totaltime = (TextView)findViewById(R.id.totaltime) ;
        
        secswork.setStyle( MinuteSetter.Style.MS_TIME_STYLE) ;
        secsrest.setStyle( MinuteSetter.Style.MS_TIME_STYLE) ;
        
        countsets.setUnits("sets") ;
        secswork.setUnits("") ;
        secsrest.setUnits("") ;
        
        // warmup/cooldown-only mode hides the interval setters
        int visibility ;
        if ( bwarmcool )
            visibility = View.GONE ;
        else
        	visibility = View.VISIBLE ;
        countsets.setVisibility(visibility) ;
        secswork.setVisibility(visibility) ;
        secsrest.setVisibility(visibility) ;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Each value is taken from its setter at pause time, so what is saved is what is on
		// screen; commit writes the preferences synchronously.
		SharedPreferences.Editor settings = getSharedPreferences("BOOM", MODE_PRIVATE).edit();
		intervalreps = countsets.getCurrent() ;
		intervalworksecs = secswork.getCurrent() ;
		intervalrestsecs = secsrest.getCurrent() ;
		intervalwarmupminutes = warmup.getCurrent() ;
		intervalcooldownminutes = cooldown.getCurrent() ;
		settings.putInt("intervalreps", intervalreps) ;
		settings.putInt("intervalworksecs", intervalworksecs) ;
		settings.putInt("intervalrestsecs", intervalrestsecs) ;
		settings.putInt("intervalwarmupminutes", intervalwarmupminutes) ;
		settings.putInt("intervalcooldownminutes", intervalcooldownminutes) ;
		settings.putInt("playlistid", currentplaylistid) ;
		settings.putInt("intervalaudioid", audiocueid) ;
		settings.commit() ;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE) ;
		// Missing keys fall back to the INTERVAL_DEF constants, so a first run starts from those
		// defaults.
		intervalwarmupminutes = settings.getInt("intervalwarmupminutes", INTERVAL_DEFWARMUP) ;
		intervalcooldownminutes = settings.getInt("intervalcooldownminutes", INTERVAL_DEFCOOLDOWN) ;
		intervalreps = settings.getInt("intervalreps", INTERVAL_DEFSET) ;
		intervalworksecs = settings.getInt("intervalworksecs", INTERVAL_DEFWORKSEC) ;
		intervalrestsecs = settings.getInt("intervalrestsecs", INTERVAL_DEFRESTSEC) ;
		currentplaylistid = settings.getInt("playlistid", -1) ;
		audiocueid = settings.getInt("intervalaudioid", R.raw.whistle) ;
		int audioindex ;
		for ( audioindex = audioids.length ; --audioindex > 0 ; )                                    
			if ( audiocueid == audioids[audioindex] )
				break ;
		// Computed from the freshly loaded fields before the setters are initialised, so the label
		// is correct on first display.
		showtotaltime() ;
        // Low bounds are one set and five work seconds, while warmup, cooldown and rest may be
        // zero; each setter stores the loaded value relative to its low bound.
        initminutesetter( countsets, "SETS", 1, intervalreps, INTERVAL_MAXSET, R.drawable.reps_cell_icon, "") ;
        initminutesetter( warmup, "WARMUP", 0, intervalwarmupminutes, INTERVAL_MAXWARMUP, R.drawable.setting_icon_warmup, "") ;
        initminutesetter( cooldown, "COOLDOWN", 0, intervalcooldownminutes, INTERVAL_MAXCOOLDOWN, R.drawable.setting_icon_cooldown, "") ;
        initminutesetter( secswork, "WORK TIME", 5, intervalworksecs, INTERVAL_MAXWORKSEC, R.drawable.work_time_cell_icon, " Secs") ;
        initminutesetter( secsrest, "REST TIME", 0, intervalrestsecs, INTERVAL_MAXRESTSEC, R.drawable.cooldown_icon_cool, " Secs") ;
        // In normal mode the sets setter is expanded and every other MinuteSetter in its parent is
        // collapsed; in warmup/cooldown mode all of them stay collapsed from initminutesetter.
        if ( ! bwarmcool ) {
        	countsets.dofold() ;
        	countsets.setFocusable(false) ;
        }
	}

	/**
	 * Public so that MinuteSetter's press handler can refresh the total while a plus or minus
	 * button is held; it re-reads all five setters rather than trusting the fields.
	 */
	public void doshowtotaltime() {
		intervalreps = countsets.getCurrent() ;
		intervalworksecs = secswork.getCurrent() ;
		intervalrestsecs = secsrest.getCurrent() ;
		intervalcooldownminutes = cooldown.getCurrent() ;
		intervalwarmupminutes = warmup.getCurrent() ;
		showtotaltime() ;
	}
	
	/**
	 * ms.init runs first because it tags the seekbar with its setter and installs the setter's own
	 * listener; the listener set here then replaces it, so drags also refresh the total. Reversing
	 * the order would leave init's listener in place. The setter ends up collapsed.
	 */
	private void initminutesetter( MinuteSetter ms, 
			String label, int low, int current, int hi, int drawid, String suffix) {
		ms.init(label, low, current, hi, drawid) ;
		SeekBar seekbar = (SeekBar) ms.findViewById(R.id.minuteseekbar) ;
		seekbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
		    @Override
		    public void onProgressChanged(SeekBar seekBar, 
		                                  int progress, 
		                                  boolean fromUser)
		    {
		    	if ( fromUser ) {
		    		// Found through the tag set in MinuteSetter.init, so one listener body serves
		    		// any setter. Example: work time with low 5 and progress 25 gives 30, shown as
		    		// 0:30.
		    		MinuteSetter minutesetter = (MinuteSetter) seekBar.getTag() ;
		    		minutesetter.setCurrent(progress) ;
					minutesetter.showcurrent() ;
					doshowtotaltime() ;
		    	}
		    }

		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar)
		    {
		    }

		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar)
		    {
		    }
		});
		ms.dofold(false) ;
	}
	
	/*
	 * This handles popping up 'pick an audio cue' dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// A new dialog is built on every call, because pickaudiocue calls this method directly
		// instead of going through showDialog.
		Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.dialoglist_layout);
		dialog.setTitle("Pick an Audio Cue:");
		ListView listview = (ListView) dialog.findViewById(android.R.id.list);
		listview.setTextFilterEnabled(true);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes both parallel arrays: position 1 stores R.raw.whistle,
				// plays it as a preview and logs warmup_cooldown>audio_cue>whistle.
				audiocueid = audioids[position] ;
				new PlaySample().start(getApplicationContext(), audiocueid);
				audiodialog.dismiss() ;
				Analytics.send( Intervals1.this, "warmup_cooldown>audio_cue>"+ audiocues[position].toLowerCase()
					);
				}
		});
		
		listview.setAdapter(new DialogListAdapter());

		return dialog;
	}

	/**
	 * Button handler; the dialog is stored before it is shown, so the item listener can dismiss
	 * it.
	 */
	public void pickaudiocue(View v) {
		audiodialog = onCreateDialog(0) ;
		audiodialog.show() ;
  	}

	/**
	 * Logs the help event, then opens EmptyActivity with the help layout id passed as an extra.
	 */
	public void intervalhelp(View v) {
		Analytics.send( this, ">help") ;
		Intent i = new Intent(this, EmptyActivity.class);
		i.putExtra("com.dalsano.layout", R.layout.intervalhelp_layout) ;
		startActivity(i);
	}
		
	/**
	 * Lists the audiocues entries by position; getItem and getItemId both return the position
	 * itself.
	 */
	private class DialogListAdapter extends BaseAdapter {
		public DialogListAdapter() {
		}

		public int getCount() {
			return audiocues.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemView itemview;
			// Reuses a recycled row when the list supplies one; otherwise it builds a new
			// ListItemView.
			if (convertView == null) {
				itemview = new ListItemView(getApplicationContext());
			} else {
				itemview = (ListItemView) convertView;
			}
			itemview.setcontents(audiocues[position], "");
			return itemview;
		}
	}

	/**
	 * A row view inflated from the sharelistitem layout, with two text fields; the audio list
	 * fills only the first one.
	 */
	protected class ListItemView extends RelativeLayout {
		private TextView text1;
		private TextView text2;

		public ListItemView(Context context) {
			super(context);
			inflate(context, R.layout.sharelistitem, this);
			text1 = (TextView) findViewById(R.id.text1);
			text2 = (TextView) findViewById(R.id.text2);
		}

		public void setcontents( String t1, String t2) {
			// Clears any compound drawables on the first text field before setting both texts.
			text1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			text1.setText(t1);
			text2.setText(t2);
		}
	}
      

    /**
     * Converts warmup and cooldown minutes to seconds and adds one work and one rest period per
     * set, then shows minutes and zero-padded seconds. Example: 3 and 2 minutes plus 3 sets of 20
     * work and 5 rest seconds give 300 + 75 = 375 seconds, shown as Total Time: 6:15.
     */
    private void showtotaltime() {
    	int totalsecs = (intervalcooldownminutes + intervalwarmupminutes) * 60 + intervalreps * ( intervalworksecs + intervalrestsecs ) ;
    	totaltime.setText(String.format( "Total Time:  %d:%02d",totalsecs/60, totalsecs%60 )) ;
    	}
}
