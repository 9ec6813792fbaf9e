/*
 * Holds a snapshot of playback state (several positions and times, an index, an id and a playing
 * flag) so it can pass between Android components as a Parcelable. writeToParcel writes six ints
 * and then the flag, and the private Parcel constructor reached through CREATOR reads them back in
 * exactly that order. The two must change together; note that totalmillis goes after position, not
 * in field order.
 */
package com.dalsano;

import android.os.Parcel;
import android.os.Parcelable;

public class Where implements Parcelable {
	/**
	 * Each int field except id starts at -1 on a new instance, while id starts at 0 and isplaying
	 * starts false.
	 */
	public int currentposition = -1;
	public int playedmillis = -1;
	/** total millis */
	public int totalmillis = -1;

	public int position = -1;
	public int voiceoverindex = -1;
	public int id = 0;

	public boolean isplaying = false;

	public Where() {
	}

// -------------------- Parcelable implementation ----------------------
	public int describeContents() {
		return 0;
	}

	private void writeBoolean( Parcel out, boolean b ) {
		// A boolean crosses the parcel as an int, 1 for true and 0 for false; readBoolean treats
		// any nonzero int as true.
		out.writeInt( b ? 1 : 0 );
	}

	private boolean readBoolean( Parcel in ) {
		return in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt( currentposition );
		out.writeInt( playedmillis );
		out.writeInt( position );
		out.writeInt( totalmillis);
		out.writeInt( voiceoverindex );
		out.writeInt( id );

		writeBoolean( out, isplaying );
	}

	public static final Parcelable.Creator<Where > CREATOR =
		new Parcelable.Creator<Where >() {
			public Where createFromParcel(Parcel in) {
				return new Where( in );
		}

		public Where[] newArray(int size) {
			return new Where[size];
		}
	};

	/** reconstruct from parcel */
	private Where(Parcel in) {
		// These reads follow the write order in writeToParcel; swapping any two of them would put
		// values into the wrong fields.
		this.currentposition = in.readInt();
		this.playedmillis = in.readInt();
		this.position = in.readInt();
		this.totalmillis = in.readInt();
		this.voiceoverindex = in.readInt();
		this.id = in.readInt();
		this.isplaying = readBoolean( in);
	}
// ----------- end Parcelable implementation.

	public String toString() {
		return "cp=" + currentposition + " pm=" + playedmillis +
			" tm=" + totalmillis + " pos=" + position + " vo=" + voiceoverindex +
			" id=" + id + " isplayind=" + isplaying;
	}
}
