/*
 * Keeps a workout history in a local SQLite database with four tables: workouts, friends, cheers
 * that link a friend's comment to a workout, and attaboy rows that list a workout's coach names in
 * display order. Methods that query open their own database through the inner helper and close the
 * cursor and database in a finally block, so no connection is held between calls. addworkout
 * creates a row and returns its _id, which the other methods take as their key. Errors are caught
 * and logged, so callers get empty lists, 0, -1 or false instead of exceptions.
 */
package com.dalsano;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dalsano.fb.FBComment;
import com.dalsano.music.Player;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Holds the activity, which serves as the database context and is used to build image paths.
 */
public class History implements H {
	static final String TAG = "History";
	static final boolean DBG = true;
	static final String DBNAME = "HistoryDB";
	/**
	 * Raising this number runs onUpgrade, which recreates every table and so discards all stored
	 * rows.
	 */
	static final int DBVERSION = 8;
	String mytype;
	Activity act;

	public History(Activity activity) {
		act = activity;
	}

	/**
	 * Formats in the device's default time zone to millisecond precision, with fixed-width
	 * zero-padded fields, so the strings sort in time order; getHistory's ordering and
	 * addworkout's lookup of the new row both depend on this format.
	 */
	private String millis2date(long ms) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		return sdf.format(ms);
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DBNAME, null, DBVERSION);
		}
		/**
		 * Each table is dropped before it is created, so this also serves as the upgrade path;
		 * because one catch covers every statement, a failure leaves the later tables uncreated.
		 */
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL("DROP TABLE IF EXISTS workout;");
				db.execSQL("CREATE TABLE IF NOT EXISTS workout ("
				+"_id INTEGER PRIMARY KEY,"
				+"date TEXT DEFAULT '0',"
				+"counter INT DEFAULT 0,"
				+"jumble TEXT,"
				+"totalmillis INT DEFAULT 0,"
				+"favorite INT DEFAULT 0,"
				+"sport INT DEFAULT 0,"
				+"type INT DEFAULT 0,"
				+"cheers INT DEFAULT 0,"
				+"twitter INT DEFAULT 0"
				+");");
				
				db.execSQL("DROP TABLE IF EXISTS friend;");	
				db.execSQL("CREATE TABLE IF NOT EXISTS friend (_id INTEGER PRIMARY KEY,name TEXT,image TEXT);");	
				db.execSQL("DROP TABLE IF EXISTS cheer;");
				db.execSQL("CREATE TABLE IF NOT EXISTS cheer (_id INTEGER PRIMARY KEY,"
				+"workout_id INTEGER,"
				+"friend_id INTEGER,"
				+"comment TEXT,"
				+"FOREIGN KEY (workout_id) REFERENCES workout(_id),"
				+"FOREIGN KEY (friend_id) REFERENCES friend(_id));");

				db.execSQL("DROP TABLE IF EXISTS attaboy");
				// sindex defaults to 999, so rows inserted without a position sort after the
				// positioned ones in getCoachNames.
				db.execSQL("CREATE TABLE IF NOT EXISTS attaboy (_id INTEGER PRIMARY KEY,"
				+"workout_id INTEGER,"
				+"coach_name TEXT,"
				+"sindex INTEGER DEFAULT 999,"
				+"FOREIGN KEY (workout_id) REFERENCES workout(_id));");
			}
			catch (Exception e) { System.out.println("Error " + e); }
		}
		public void onUpgrade(SQLiteDatabase db,
		int oldVersion, int newVersion) {
			if (DBG) Log.i("DB", "Upgrade " + oldVersion + " to " + newVersion);
			onCreate(db);
		}
	}

	/**
	 * Builds a new helper on each call and returns an open database that the caller must close.
	 */
	public SQLiteDatabase Database(boolean write) {
		return (write? new DatabaseHelper(act).getWritableDatabase() : new DatabaseHelper(act).getReadableDatabase());
	}

	/**
	 * Stores the column as a string under its own name; integer columns are converted, so a
	 * counter of 3 becomes "3".
	 */
	private void bundler(Cursor c, Bundle b, String name) {
		b.putString(name, c.getString(c.getColumnIndex(name)));
	}

	public List<Bundle> getHistory(int categoryno) {
		List<Bundle> list = new Vector<Bundle>();
		SQLiteDatabase mDB = null;
		Cursor c = null;
		try {
			mDB = new DatabaseHelper(act).getWritableDatabase();
			// A category of 0 returns every workout in no set order; any other value filters by
			// sport and puts the newest date first.
			if (categoryno==0) c = mDB.rawQuery("select * from workout", null);
			else c = mDB.rawQuery("select * from workout where sport=? order by date desc", new String[] { ""+categoryno });
			// On an empty result isAfterLast is already true, so the loop does not run and an
			// empty list is returned.
			c.moveToFirst();
			while(!c.isAfterLast()){
				Bundle b = new Bundle();
				bundler(c, b, "_id");
				bundler(c, b, "date");
				bundler(c, b, "counter");
				bundler(c, b, "jumble");
				bundler(c, b, "totalmillis");
				bundler(c, b, "favorite");
				bundler(c, b, "sport");
				bundler(c, b, "type");
				bundler(c, b, "cheers");
				bundler(c, b, "twitter");
				list.add(b);
				c.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) c.close();
			if (mDB != null) mDB.close();
		}
		return list;
	}
	
	public List<FBComment> getCheers(String workout_id) {
		List<FBComment> clist = new Vector<FBComment>();
		SQLiteDatabase mDB = null;
		Cursor c = null, cc;
		try {
			mDB = new DatabaseHelper(act).getWritableDatabase();
			// Cheers store only friend ids, so each row needs a second query to get the friend's
			// name and image.
			c = mDB.rawQuery("select friend_id,comment from cheer where workout_id=?", new String[] { workout_id });
			c.moveToFirst();
			while(!c.isAfterLast()) {
				String comment = c.getString(1);
				String friendid = c.getString(0);
				cc = null;
				// If the friend row is missing, the exception is swallowed and only that cheer is
				// left out.
				try {
					cc = mDB.rawQuery("select name,image from friend where _id=?", new String[] {friendid});
					cc.moveToFirst();
					// The friend's image comes first, then the name, then the comment.
					clist.add(new FBComment(cc.getString(1),cc.getString(0),comment));
				}
				catch (Exception e) { }
				finally { if (cc != null) cc.close(); }
				c.moveToNext();
			}
			return clist;
		} catch (Exception e) { e.printStackTrace();
		} finally {	if (c != null) c.close(); if (mDB != null) mDB.close(); }
		return clist;
	}

	/**
	 * The like count is read from the workout's counter column, which addfbcomments overwrites; it
	 * stays 0 when no row matches.
	 */
	public int getLikes(String workout_id) {
		SQLiteDatabase mDB = null;
		Cursor cc = null;
		int likes = 0;
		try {
			mDB = new DatabaseHelper(act).getWritableDatabase();
			cc = mDB.rawQuery("select counter from workout where _id=?", new String[] {workout_id});
			if (cc != null && cc.getCount() > 0) { cc.moveToFirst(); likes = cc.getInt(0); }
			return likes;
		} catch (Exception e) { e.printStackTrace();
		} finally {	if (cc != null) cc.close(); if (mDB != null) mDB.close(); }
		return likes;
		
	}

	
	public ArrayList<String> getCoachNames(String workout_id) {
		ArrayList<String> names = new ArrayList<String>();
		SQLiteDatabase mDB = null;
		Cursor c = null;
		try {
			mDB = new DatabaseHelper(act).getWritableDatabase();
			// Ordering by sindex returns the coaches in the order they were passed to addworkout.
			c = mDB.rawQuery("select coach_name from attaboy where workout_id=? order by sindex", new String[] {workout_id});
			c.moveToFirst();
			while(!c.isAfterLast()) {
				names.add(c.getString(0));
				c.moveToNext();
			}
			return names;
		} catch (Exception e) { e.printStackTrace();
		} finally {	if (c != null) c.close(); if (mDB != null) mDB.close(); }
		return names;
	}

	/**
	 * The order matters: cheers go first so the next query finds the friends left with no cheers.
	 * Their image files are deleted while the friend rows still hold the paths. Attaboys, orphaned
	 * friends and finally the workout row follow.
	 */
	public void deleteworkout(int workout_id) {
		SQLiteDatabase mDB = null;
		Cursor c = null;
		try {
			mDB = new DatabaseHelper(act).getWritableDatabase();
			mDB.execSQL("DELETE FROM cheer WHERE workout_id="+workout_id+";");
			
			c = mDB.rawQuery("SELECT image FROM friend WHERE _id NOT IN(SELECT friend_id from cheer)", null);
			if (c != null) { c.moveToFirst();
				while(!c.isAfterLast()) {
					File f = new File(c.getString(0));
					if (DBG) Log.i(TAG, "deleting " + c.getString(0) + " " + f.exists());
					if (f.exists()) f.delete();
					c.moveToNext();
				}
			}
			mDB.execSQL("DELETE FROM attaboy WHERE workout_id="+workout_id+";");
			mDB.execSQL("DELETE FROM friend WHERE _id NOT IN (SELECT friend_id from cheer);");
			mDB.execSQL("DELETE FROM workout WHERE _id="+workout_id+";");
			if (DBG) Log.i(TAG, "DELETED " + workout_id);
		}
		catch (Exception e) { e.printStackTrace();
		} finally {	if (c != null) c.close(); if (mDB != null) mDB.close(); }
	}

	/**
	 * Returns at once for workout id 0, or when there are no likes and no comments; a null list
	 * counts as empty.
	 */
	public void addfbcomments(int workout_id, List<FBComment> Comments, int likes) {
		SQLiteDatabase mDB = null;
		Cursor c = null;
		if (Comments == null) Comments = new ArrayList<FBComment>();
		if (workout_id == 0 || (likes == 0 && Comments.size() == 0)) return;
		try {
			mDB = new DatabaseHelper(act).getWritableDatabase();
			int nc = Comments.size();
			// cheers is increased while counter is replaced. For example, cheers 2 with 3 new
			// comments and 5 likes gives cheers 5 and counter 5.
			mDB.execSQL("UPDATE workout SET cheers=cheers+?, counter=? where _id=?", new String[] {""+nc, ""+likes, ""+workout_id});
			for (int i=0; i < nc; i++) {
				FBComment fb = Comments.get(i);
				// Friends are matched by name. A new name is inserted and then selected again to
				// get its id; a known name has its image path refreshed.
				c = mDB.rawQuery("select _id from friend where name=?", new String[] {fb.getName()});
				if (c == null || c.getCount() == 0) {
					if (c != null) c.close(); c = null;
					mDB.execSQL("INSERT INTO friend (name,image) VALUES (?,?);", new String[] {fb.getName(),History.friendimagepath(act, fb.getName())});
					c = mDB.rawQuery("select _id from friend where name=?", new String[] {fb.getName()});
				} else {
					mDB.execSQL("UPDATE friend SET image=? where name=?;", new String[] {History.friendimagepath(act, fb.getName()),fb.getName()});
				}
				if (c != null) { c.moveToFirst(); int id = c.getInt(0);
					c.close(); c = null;
					// The comment is concatenated into the SQL, so sqlEscapeString quotes it and
					// doubles any embedded quotes.
					String sqlc = "INSERT INTO cheer (workout_id, friend_id, comment) VALUES ("+workout_id+","+id+","+DatabaseUtils.sqlEscapeString(fb.getComment())+");";
					if (DBG) Log.i(TAG, sqlc);
					mDB.execSQL(sqlc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) c.close();
			if (mDB != null) mDB.close();
		}
	}

	/**
	 * Returns 0 if the player's sport or workout number is 0, -1 if the new row's id can't be read
	 * back, and otherwise the new _id.
	 */
	public int addworkout(Player player, List<Noise> coaches) {
		int workoutno,workout_id=-1,sportno=0;
		SQLiteDatabase mDB = null;
		Cursor c = null;
		sportno = player.sportno;
		workoutno = player.workoutno;
		String jum = player.jumble();
		if (player.sportno == 0 || player.workoutno == 0) {
			Log.i(TAG, "Bad arguments to addworkout  " + sportno + " " + workoutno);
			return 0;
		}
		try {
			String ss;
			Date date = new Date();
			String datestr = millis2date(date.getTime());
			mDB = new DatabaseHelper(act).getWritableDatabase();
			ss = "INSERT INTO workout (date, jumble, totalmillis, sport, type, counter) VALUES (?,?,"+player.totalmillis+","+player.sportno+","+player.workoutno+", 0);";
			Log.i(TAG, "" + ss);
			mDB.execSQL(ss, new Object[] {datestr, String.valueOf(jum)});
			// The new row is found again by the date string just written, which is unique only
			// down to the millisecond.
			c = mDB.rawQuery("select _id from workout where date=?", new String[] {datestr});
			if (c != null && c.getCount() != 0) {
				c.moveToFirst();
				workout_id = c.getInt(0);
				Log.i(TAG, "=" + workout_id);
			} else Log.i(TAG, "GOT NULL CURSOR");
			if (c != null) c.close();
			// add attaboy's
			if (workout_id >= 0 && coaches.size() > 0) {
				// go forward so they're sorted in display
				for (int i=0; i < coaches.size(); i++) {
					Noise inoise = coaches.get(i);
					// sindex is set to the list position i, so the first coach gets 0 and
					// getCoachNames keeps this order.
					ss = "INSERT INTO attaboy (workout_id, coach_name, sindex) VALUES(" + workout_id + ", ?, "+i+");";
					Log.i(TAG, "SQL=" + ss);
					mDB.execSQL(ss, new Object[] {String.valueOf(inoise.artist)});
				}
			}
		} catch (Exception e) { e.printStackTrace();
		}
		finally {
			if (c != null) c.close();
			if (mDB != null) mDB.close();
		}
		return workout_id;
	}

	/**
	 * Stores 1 or 0, and returns false only when the update throws.
	 */
	boolean setfavorite(int workout_id, boolean onoff) {
		boolean rc = true;
		SQLiteDatabase mDB = null;
		try {
			mDB = new DatabaseHelper(act).getWritableDatabase();
			mDB.execSQL("UPDATE workout SET favorite=? WHERE _id=?;", new Integer[]{(onoff?1:0),workout_id});
		}
		catch (Exception e) { rc = false; Log.e(TAG,"SETFAVORITE "+e);
		}
		finally {
			if (mDB != null) mDB.close();
		}
		return rc;
	}

	public static void setcoachimage(Noise n, ImageView im) {
		String s;
		// The thumbnail is preferred over the full image; if both are null, the default album art
		// is shown.
		if (n.thumb == null) s = n.image; else s = n.thumb;
		if (s != null) im.setImageURI(Uri.parse(s));
		else im.setImageResource(R.drawable.albumart_default);
	}
	
	/**
	 * Coach names are mapped to ids through Coachinator, and their images fill the views from the
	 * first onward. Views beyond the number of coaches are hidden; with no coaches, i stays 0 and
	 * every view is hidden.
	 */
	public void setcoachimages(String workout_id, ImageView coachims[]) {
		Coachinator coach = new Coachinator(act);
		ArrayList<String> namelist = getCoachNames(workout_id);
		coach.repeatlist = coach.idlist_from_names(namelist);
		int i = 0, nc;
		if ((nc = coach.repeatlist.size())>0) {
			List<Noise> coach_noises = coach.getCoachingNoises(nc,0,0,false);
			for (i = 0; i < coachims.length && i < coach_noises.size(); i++) {
				Noise noise = coach_noises.get(i);
				setcoachimage(noise,coachims[i]);
			}
		}
		if (i < coachims.length) {
			for ( ; i < coachims.length; i++) {
				coachims[i].setVisibility(View.INVISIBLE);
			}
		}
	}
		
	static public String friendimagepath(Activity act, String name) {
		Coachinator coach = new Coachinator(act);
		StringBuilder s = new StringBuilder();
		// The name's spaces become underscores and it is lowercased in the default locale, so "A
		// B" gives the folder followed by "fb/a_b.jpx".
		s.append(coach.folder).append("fb/").append(name.replace(' ', '_').toLowerCase()).append(".jpx");
		return s.toString();
	}
	
	/**
	 * Logs each column of every workout and, for workouts whose cheers count is above 0, each of
	 * their cheer rows; output appears only while DBG is set.
	 */
	void dump() {
		SQLiteDatabase mDB = null;
		Cursor c = null, cc = null;
		try {
			mDB = new DatabaseHelper(act).getReadableDatabase();
			c = mDB.rawQuery("select * from workout", null);
				if (c != null) { int nrow = 0;
					c.moveToFirst();
					while(!c.isAfterLast()){
						for (int i =0; i < c.getColumnCount(); i++) 
							if (DBG) Log.i("Sp"+nrow, c.getColumnName(i)+"="+c.getString(i));
						String workout_id = c.getString((c.getColumnIndex("_id")));
						int cheers = c.getInt((c.getColumnIndex("cheers")));
						if (cheers > 0) {
							int n2=0;
							cc = mDB.rawQuery("select * from cheer where workout_id=?", new String[] {workout_id});
							if (cc != null) {
								cc.moveToFirst();
								while(!cc.isAfterLast()){
									if (DBG) Log.i("Ch"+n2, "--"+cc.getString(0)+"  "+cc.getString(1)+" "+cc.getString(2));
									n2++; cc.moveToNext();
								}
								cc.close(); cc = null;
							}
						}
						nrow++; c.moveToNext();
					}	
				c.close(); c = null;
			}
			
		} catch (Exception e) { e.printStackTrace();
		} finally {	if (cc != null) cc.close(); if (c != null) c.close(); if (mDB != null) mDB.close(); }

	}
}
