package com.dalsano;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsano.music.PlaySample;

import java.util.List;
import java.util.Vector;

//------------------------------------------------------------------------------------------------------------------------------------------------
/** Song list view: rows tagged with their Noise, optional favourite check boxes, long press previews.*/
public class SongListView extends ListView {

	List<Noise>			songlist		= new Vector<Noise>();
	boolean				checkboxes		= false;
	public PlaySample	playsample		= null;
	SongListAdapter		sla				= null;

	public SongListView(Context context) {
		super(context);
	}
	public SongListView(Context context,AttributeSet attrs) {
		super(context, attrs);
	}

	//----------------------------------------------------------------
	/// Shows the songs
	public void init(List<Noise> songs) {
		songlist	= songs;
		if (sla==null) {
			sla = new SongListAdapter();
			setAdapter(sla);
		} else
			sla.notifyDataSetChanged();
	}

	/// Shows the songs with a favourite check box each
	public void initwithcheckboxes(List<Noise> songs) {
		checkboxes	= true;
		init(songs);
	}

	/// The song's file: its path, else the media store's path for its id
	String path(Noise n) {
		if (n._data!=null)
			return n._data;
		Cursor c	= getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID+"=?", new String[] {""+n._id}, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private class SongListAdapter extends BaseAdapter {
		public int getCount() {return songlist.size();}
		public Object getItem(int position) {return songlist.get(position);}
		public long getItemId(int position) {return position;}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row	= (convertView!=null) ? convertView : View.inflate(getContext(), R.layout.songlistitem, null);
			Noise n		= songlist.get(position);
			row.setTag(n);
			((TextView)row.findViewById(R.id.name)).setText(n.title);
			((TextView)row.findViewById(R.id.duration)).setText(String.format("%d:%02d", n.duration/60000, n.duration/1000%60));
			CheckBox cb	= (CheckBox)row.findViewById(R.id.checkbox);
			cb.setVisibility(checkboxes ? View.VISIBLE : View.GONE);
			cb.setChecked(n.favorite);
			cb.setTag(n);
			cb.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((Noise)v.getTag()).favorite = ((CheckBox)v).isChecked();
				}
			});
			// A long press previews the song; a second one stops the preview.
			row.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					if (playsample==null) {
						playsample	= new PlaySample();
						playsample.start(path((Noise)v.getTag()));
					} else {
						playsample.halter();
						playsample	= null;
					}
					return true;
				}
			});
			return row;
		}
	}
}
