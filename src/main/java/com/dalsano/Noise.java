/*
 * Holds one audio item's details and playback state and carries it between components as a
 * Parcelable. writeToParcel and the private Parcel constructor must keep the same field order,
 * because Parcel reads are positional: three booleans, five ints, five strings, then type, sport
 * and downloaded. CREATOR is what the platform uses to rebuild the object.
 */
package com.dalsano;

import android.os.Parcel;
import android.os.Parcelable;

public class Noise implements Parcelable{

    public boolean ismusic = false;
    public boolean used = false;
    public int _id = -1;
    public int duration = -1;
    public int position = -1;
    public int start = -1;
    public int totalmillis = -1;
    public String _data = null;
    public String artist = null;
    /**
     * Boxed, but writeToParcel unboxes it, so it must not be null when parcelled.
     */
    public Boolean favorite = false;
    public String image = null;
    public String thumb = null;
    public String title = null;
    public int type = -1;
    public int sport = 0;
    public boolean downloaded = false;

    public Noise(){
    }

    private Noise(Parcel in) {
        ismusic = readBoolean(in);
        used = readBoolean(in);
        favorite = readBoolean(in);

    	_id = in.readInt();
        duration = in.readInt();
        position = in.readInt();
        start = in.readInt();
        totalmillis = in.readInt();

        _data = in.readString();
        artist = in.readString();
        image = in.readString();
        thumb = in.readString();
        title = in.readString();

        type = in.readInt();
        sport = in.readInt();

        downloaded = readBoolean(in);
    }

    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns a new Noise with the same details, but with used reset to false and start reset to
	 * 0; the string and favorite references are shared with the original.
	 */
	public Noise copy(){
		Noise copy = new Noise();

		copy.ismusic = ismusic;
		copy.used = false;

		copy._id = _id;
		copy.duration = duration;
		copy.position = position;
		copy.start = 0;
		copy.totalmillis = totalmillis;

		copy._data = _data;
		copy.artist = artist; 
		copy.favorite = favorite;
		copy.image = image;
		copy.thumb = thumb;
		copy.title = title;
		copy.type = type;

		copy.downloaded = downloaded;
		copy.sport = sport;


		return copy;
	}

	public static final Parcelable.Creator<Noise> CREATOR = new Parcelable.Creator<Noise>() {
		public Noise createFromParcel(Parcel in) {
			return new Noise(in);
		}

		public Noise[] newArray(int size) {
			return new Noise[size];
		}
	};

	/**
	 * Booleans travel as the ints 1 or 0, and readBoolean treats any non-zero int as true.
	 */
	private void writeBoolean(Parcel out, boolean tf){
		out.writeInt((tf)?1:0);
	}

	private boolean readBoolean(Parcel in){
		return in.readInt() != 0;
	}

	/**
	 * Save the Noise object to a Parcel. 
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		writeBoolean(out, ismusic);  
		writeBoolean(out, used);
		writeBoolean(out, favorite);

		out.writeInt(_id);  
		out.writeInt(duration);  
		out.writeInt(position);  
		out.writeInt(start);  
		out.writeInt(totalmillis);

		out.writeString(_data);  
		out.writeString(artist);  
		out.writeString(image);  
		out.writeString(thumb);  
		out.writeString(title);

		out.writeInt(type);
		out.writeInt(sport);

		writeBoolean(out, downloaded);  
	}
}
