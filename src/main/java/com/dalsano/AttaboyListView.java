/*
 * A ListView of Noise entries grouped under header rows, with a favourite check box on each entry
 * and preview playback for non-music entries. init flattens the entries into attaboylist,
 * inserting a header row each time the grouping key changes. The inner adapter renders that list.
 * Entry rows are AttaboyListItem views recycled through convertView, while header rows are
 * inflated fresh. playsample holds the preview that the check box and long-click listeners start
 * and stop.
 */
package com.dalsano;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsano.music.PlaySample;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

//------------------------------------------------------------------------------------------------------------------------------------------------
/** Attaboy list view.*/
public class AttaboyListView extends ListView {
	
//================================================================================================================================================

	/// Log support
	public static final boolean DBG = true;
	private static final String TAG = "AttaboyListView";

	/**
	 * One row of the list: either a header with text and no Noise, or an entry with a Noise and no
	 * header text.
	 */
	private class AttaboyItem {
		String	header		= null;
		Noise	n			= null;
		int		type		= TYPE_ATTABOY;
	}
	
//================================================================================================================================================

	List<AttaboyItem>	attaboylist		= new Vector<AttaboyItem>();
	/**
	 * Enabled state applied to rows as getView binds them, so rows scrolled into view later match
	 * setItemsEnabled.
	 */
	boolean  			itemsenabled	= true;
	/**
	 * The preview started from a row, or null when these listeners hold none.
	 */
	public PlaySample	playsample		= null; 
	Context				context;
	/**
	 * Adapter position of the row drawn as marked, or -1 for none. init resets it.
	 */
	int markedposition					= -1;
	/**
	 * Base for row view ids. init replaces it with this list's id plus one, and getView gives each
	 * entry row baseid + position.
	 */
	int	baseid							= 0x7f000000;
	int itemviewlayout					= R.layout.attaboylistitem;
	/**
	 * Created and attached by the first init; later calls only refresh it. markAll needs init to
	 * have run first.
	 */
	AttaboyListAdapter ala				= null;

//================================================================================================================================================
		
	public AttaboyListView(Context context) {
		super(context);
		this.context	= context;
	}
	public AttaboyListView(Context context,AttributeSet attrs) {
		super(context, attrs);
		this.context	= context;
	}
	public AttaboyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context	= context;
	}

	//----------------------------------------------------------------
	//
	
	static int TYPE_HEADER		= 1;
	static int TYPE_ATTABOY		= 2;

	/**
	 * sortType values for init. ATTABOY_ALPHA groups by the artist's first letter; any other value
	 * groups by sport.
	 */
	static final int ATTABOY_ALPHA		= 1;
	static final int ATTABOY_SPORT		= 2;
	
	/// Builds the list, inserting a header whenever the first letter or the sport changes
	public void init(List<Noise> attalist,int sortType) {
		if (DBG) Log.i(TAG,"init "+attalist.size());
		//-----------------------------------------
		baseid		= getId()+1;
		//-----------------------------------------
		markedposition	= -1;
		String lastheader		= null;
		attaboylist.clear();
		Iterator<Noise> it = attalist.iterator();
		while (it.hasNext()) {
			Noise n	= it.next();
			// Hyphens become spaces before the first letter is taken, matching how setcontents
			// shows the name.
			String athlete	= n.artist.replace('-',' ');
			//-----------------------------
			if (sortType==ATTABOY_ALPHA) {
				// Compares case-insensitively, so "Ann", "anna", "Bo" give headers "A" and "B",
				// with the first two under "A". A header is added only when the key differs from
				// the previous entry's, so input must already be sorted by that key or a key gets
				// several headers.
				if ((lastheader==null) || (lastheader.compareToIgnoreCase(athlete.substring(0,1))!=0)) {
					AttaboyItem ai	= new AttaboyItem();
					ai.header	= athlete.substring(0,1);
					ai.n		= null;
					ai.type		= TYPE_HEADER;
					attaboylist.add(ai);
					lastheader	= athlete.substring(0,1);
				}
			} else { 
				// The sport name from Coachinator.sportnamestring is both the grouping key and the
				// header text.
				if ((lastheader==null) || (lastheader.compareToIgnoreCase(Coachinator.sportnamestring(context,n.sport))!=0)) {
					lastheader	= Coachinator.sportnamestring(context,n.sport);
					AttaboyItem ai	= new AttaboyItem();
					ai.header	= lastheader; 
					ai.n		= null;
					ai.type		= TYPE_HEADER;
					attaboylist.add(ai);
				} 
			}
			//-----------------------------
			AttaboyItem ai	= new AttaboyItem();
			ai.type			= TYPE_ATTABOY;
			ai.n			= n;
			attaboylist.add(ai);
		}
		//-----------------------------------------
		if (ala==null) {
			ala = new AttaboyListAdapter ();
			setAdapter(ala);
		}
		else
			ala.notifyDataSetChanged();
		//-----------------------------------------
	}

	//----------------------------------------------------------------
	//
	
	public void setEnabled(boolean enab) {
		// Focus follows the enabled state, so a disabled list cannot take focus by key or touch.
		super.setEnabled(enab);
		super.setFocusable(enab);
		super.setFocusableInTouchMode(enab);
	}
	
	//----------------------------------------------------------------
	//
	
	public void setItemsEnabled(boolean enab) {
		// Applies only to the row views attached now; the stored flag covers rows that getView
		// binds later.
		itemsenabled	= enab;
		for (int i=0;i<getChildCount();i++) {
			View child = getChildAt(i);
			child.setEnabled(enab);
		}
	}
	
//================================================================================================================================================
	//
	
	public void markAll(boolean m) {
		// Header rows have no Noise and are skipped.
		for (int i=0;i<attaboylist.size();i++) {
			AttaboyItem ai	= attaboylist.get(i);
			if (ai.type==TYPE_ATTABOY)
				ai.n.favorite = m;
		}
		ala.notifyDataSetChanged();
	}

//================================================================================================================================================

	//----------------------------------------------------------------
	//
	
	private class AttaboyListAdapter extends BaseAdapter {
		
		public AttaboyListAdapter() {
			super();
		}

		public int getCount() {
			return attaboylist.size();
		}

		/**
		 * Returns the position itself rather than the row's data; the Noise is reached through the
		 * row view's tag.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			AttaboyListItem alitem	= null;
			View child				= null;
			AttaboyItem ai			= attaboylist.get(position);
			if (ai.type==TYPE_ATTABOY) {
				// A recycled header view is not an AttaboyListItem, so an entry row in its place
				// gets a new view.
				if ((convertView != null) && (convertView instanceof AttaboyListItem)) {
					if (convertView instanceof AttaboyListItem)
						alitem		= (AttaboyListItem) convertView;
				} else
					alitem		= new AttaboyListItem(context);
				Noise n				= ai.n;
				alitem.setcontents(n);
				// The tag lets the long-click listener find this row's Noise.
				alitem.setTag(n);
				alitem.setId(baseid+position);
				alitem.setmarked(position==markedposition);
				// The check box and both listeners are set only when the item layout contains a
				// view with id checkbox.
				CheckBox cb			= (CheckBox)alitem.findViewById(R.id.checkbox);
				if (cb != null) {
					cb.setVisibility(View.VISIBLE);
					cb.setChecked(n.favorite);
					cb.setTag(n);
					// A new listener is created on each bind. The box's tag, reset just above,
					// tells it which Noise it belongs to after recycling.
					cb.setOnClickListener(new myOnClickCheckboxListener());
					alitem.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							if (v.getTag() instanceof Noise) {
								Noise n	= (Noise)v.getTag();
								if (!n.ismusic) {
									// Long click toggles playback. It starts this entry's preview
									// if none is held; otherwise it stops the held preview, even
									// one started from another row.
									if (playsample==null) {
										playsample		= new PlaySample();
										playsample.start(n._data);
									} else {
										playsample.halter();
										playsample		= null;
									}
								}
							}
							return	true;
						}
					});
					
				}
				alitem.setEnabled(itemsenabled);
				child = alitem;
			} else if (ai.type==TYPE_HEADER) {
				// Header rows are never recycled, so a new view is inflated on every call.
				LayoutInflater li	= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				child				= li.inflate(R.layout.attaboyitem_header, null);
				{
					TextView tv	= (TextView) child.findViewById(R.id.header);
					tv.setText(ai.header);
				}
				
			}
			return child;
		}

		private class myOnClickCheckboxListener implements OnClickListener {

			public void onClick(View v) {
				if (v.getTag() instanceof Noise) {
					Noise n	= (Noise)v.getTag();
					// Ticking an entry makes it a favourite and plays its preview after stopping
					// any held one. Unticking only stops the preview. Music entries change
					// favourite without any playback.
					n.favorite = ((CheckBox)v).isChecked(); 
					if (!n.ismusic) {
						if (playsample!=null) {
							playsample.halter();
							playsample = null;
						}
						if (n.favorite) {
							playsample	= new PlaySample();
							playsample.start(n._data);
						}
					}
				}
			}
			
		}
		
	}
	
//================================================================================================================================================
	
	/// attaboy item list entry
	protected class AttaboyListItem extends RelativeLayout {

		TextView	name;
		TextView	durationview;
		String		durationtext;
		ImageView	imageview;
		RelativeLayout layout;
		Context context;

		/**
		 * Inflates itemviewlayout into this view and keeps references to its children. Every id
		 * lookup in the methods below depends on that layout.
		 */
		public AttaboyListItem(Context context) {
			super(context);
			this.context				= context;
			//------------------------------------------------------
			inflate(context, itemviewlayout, this);
			//------------------------------------------------------
			layout			= (RelativeLayout)findViewById(R.id.layout);
			name			= (TextView)findViewById(R.id.name);
			durationview	= (TextView)findViewById(R.id.duration);
			imageview		= (ImageView)findViewById(R.id.image);
		}
		
		//----------------------------------------------------------------
		//
		
		public void setcontents(Noise n) {
			String imagestr	= n.image;
			// Rewrites the Noise's artist in place, replacing hyphens with spaces.
			n.artist	= n.artist.replace('-',' ');
			name.setText(n.artist);
			// Minutes and seconds of the stored length in milliseconds, e.g. 65000 gives "1:05";
			// none when no length is stored.
			durationtext	= (n.duration>0) ? String.format("%d:%02d", n.duration/60000, n.duration/1000%60) : null;
			// A thumbnail, when present, is shown instead of the image. With neither, the row
			// shows the default album art.
			if (n.thumb!=null)
				imagestr = n.thumb;
			if (imagestr!=null)
				imageview.setImageURI(Uri.parse(imagestr));
			else
				imageview.setImageResource(R.drawable.albumart_default);
		}

		//----------------------------------------------------------------
		//
		
		public void setEnabled(boolean enab) {
			super.setEnabled(enab);
			// layout is used without a null check, so the item layout must contain R.id.layout.
			layout.setEnabled(enab);
			if (imageview!=null)
				imageview.setEnabled(enab);
			if (name!=null)
				name.setEnabled(enab);
			if (durationview!=null)
				durationview.setEnabled(enab);
		}

		//----------------------------------------------------------------
		//
		
		public void setmarked(boolean b) {
			// A marked row gets "> " before its duration, e.g. "3:45" becomes "> 3:45", and its name
			// the marked colour. A row without a duration shows no text.
			String d				= durationtext;
			int colorid				= R.color.white2black;
			if (b) {
				colorid				= R.color.yellow2black;
				if (d!=null) d		= "> "+d;
			}
			// Builds a colour state list from XML. On failure the name keeps its current colour,
			// and finally still closes the parser.
			XmlResourceParser xrp = null;
			try {
				xrp = getResources().getXml(colorid);
				name.setTextColor(ColorStateList.createFromXml(getResources(),xrp));
			} catch (Exception e) {
				if (DBG)Log.i(TAG,e.toString()+(colorid==R.color.white2black));
			} finally {
				if (xrp!=null) xrp.close();
			}
			durationview.setText(d);
		}
	
	}	
	
//------------------------------------------------------------------------------------------------------------------------------------------------

}
