/*
 * Holds one workout's settings, read from the "BOOM" preferences, and turns them into a playback
 * plan: total length, a timed list of coaching voice-overs, horn times, and the stage shown at any
 * playback position. Settings travel as a pipe-separated string made by jumble and read back by
 * workout_from_jumble, which can also save them to preferences. Song lists come from the Android
 * media store, and their favorite flags come from a SQLite database opened through Coachinator.
 * Every media-store query first rewrites the first entry of the shared static songargs array,
 * because songcursornoise reads the id from column 0. checkstage and lengthen use totalmillis,
 * eowmillis and anthemstarttime as setupvoiceovers leaves them, so setupvoiceovers runs first.
 */
package com.dalsano.music;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsano.Analytics;
import com.dalsano.Coachinator;
import com.dalsano.H;
import com.dalsano.Noise;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Vector;

/**
 * Implements H so its sport, stage and default constants can be used unqualified.
 */
public class Player implements H {
	
	static final String TAG = "Player";				
	static final boolean DBG = true;

	//columns read from the media store; the first one is switched between _id and audio_id
	private static final String[] songargs = {Audio.Media._ID, Audio.Media.DATA, Audio.Media.DURATION
			, Audio.Media.TITLE, Audio.Media.ARTIST, Audio.Media.ALBUM_ID};
	
	public int sportno;
	public int workoutno;
	
	public int warmupminutes;
	public int cooldownminutes;
	public int workoutminutes;
	/**
	 * Length in ms of the end-of-workout cue; gettotalmillis adds it, so it must be 0 while that
	 * cue's own start is computed.
	 */
	public int eowmillis=0;	
	public H.Wo workouttype;
	
	public int gamedayminutes;	
	public int gamedayanthemid;
	/**
	 * Playback position in ms where the gameday anthem begins; checkstage switches to stage 2
	 * there, and each lengthen call moves it 60 s later.
	 */
	int anthemstarttime;
	
	public int intervalreps;
	public int intervalworksecs;
	public int intervalrestsecs;
	public int intervalwarmupminutes;
	public int intervalcooldownminutes;
	
	public int coachfreq; //how often we play the coaching feedback (in minutes)
	
	/**
	 * Media-store playlist id; getplaylistsongs treats a negative value as all songs.
	 */
	private int currentplaylistid;	
	/**
	 * Whole plan length in ms, end cue included once setupvoiceovers has run; lengthen grows it
	 * with each accepted extension.
	 */
	public int totalmillis;
	
	public String currenttitle="";
	public String currentartist="";	
	public String currentalbumart=null;	
	public String currentfilepath;
	
	public String voiceovertitle="";
	/**
	 * Milliseconds added by lengthen; it moves the cooldown and end cues later and marks the
	 * overtime stages in checkstage.
	 */
	public int overtime=0;
	public boolean enablecoaches; 	//whether coaches are turned on or off

	
	/**
	 * Leaves every setting at its Java default, including a null workouttype.
	 */
	public Player(){
	}
	
	/**
	 * Loads the saved settings, so a decoded jumble only has to overwrite the fields it carries.
	 */
	public Player(Activity a){
	    setWorkoutparams(a);
	}

	/**
	 * Reads each setting from the private "BOOM" preferences, falling back to the H defaults, then
	 * derives totalmillis. workouttype must be set before gettotalmillis, which switches on it,
	 * and eowmillis is still 0 here, so this total leaves out the end cue.
	 */
	private void setWorkoutparams(Activity a){
		SharedPreferences settings = a.getSharedPreferences("BOOM", Activity.MODE_PRIVATE);
		// sportno is fixed here; only a decoded jumble replaces it.
		sportno = S_CROSSTRAINING;
		workoutno = settings.getInt("workoutno", 0);   		
		workouttype = Coachinator.eworkout(workoutno);				
				
		gamedayminutes = settings.getInt("gamedayminutes", GAMEDAY_DEFMINUTES);   		
		gamedayanthemid = settings.getInt("gamedayanthemid", -1);   		
		
		workoutminutes = settings.getInt("workoutminutes", WORKOUT_DEF);
		warmupminutes = settings.getInt("warmupminutes", WORKOUT_DEFWARMUP);
		cooldownminutes = settings.getInt("cooldownminutes", WORKOUT_DEFCOOLDOWN);				
		
		intervalwarmupminutes = settings.getInt("intervalwarmupminutes", INTERVAL_DEFWARMUP);
		intervalcooldownminutes = settings.getInt("intervalcooldownminutes", INTERVAL_DEFCOOLDOWN);
		intervalreps = settings.getInt("intervalreps", INTERVAL_DEFSET);
		intervalworksecs = settings.getInt("intervalworksecs", INTERVAL_DEFWORKSEC);
		intervalrestsecs = settings.getInt("intervalrestsecs", INTERVAL_DEFRESTSEC);
		
		currentplaylistid = settings.getInt("playlistid", -7);
		coachfreq = settings.getInt("coachfreq", 10);
		enablecoaches = settings.getBoolean("enablecoaches", true);		
		totalmillis = gettotalmillis(a);
		if (DBG) Log.d(TAG, "new totalmillis=" + totalmillis);
	}


	/**
	 * Serializes the settings as bar-terminated fields: sport, workout number and playlist, then
	 * only the fields of the current type. A 30-minute WORKOUT with 5 minutes of warm-up and
	 * cooldown on playlist 4 gives sportno|workoutno|4|30|5|5|, which workout_from_jumble reads
	 * back by position.
	 */
	public String jumble(){
		StringBuffer sb = new StringBuffer();
		sb.append(sportno);			sb.append('|');
		sb.append(workoutno);		sb.append('|');
		sb.append(currentplaylistid);	sb.append('|');
		switch (workouttype){
			case GAMEDAY:
				sb.append(gamedayminutes);		sb.append('|');
				sb.append(gamedayanthemid);		sb.append('|');
				break;
			case INTERVAL:
				sb.append(intervalwarmupminutes);		sb.append('|');
				sb.append(intervalcooldownminutes);		sb.append('|');
				sb.append(intervalreps);		sb.append('|');
				sb.append(intervalworksecs);		sb.append('|');
				sb.append(intervalrestsecs);		sb.append('|');
				break;
			case WORKOUT:
				sb.append(workoutminutes);		sb.append('|');
				sb.append(warmupminutes);		sb.append('|');
				sb.append(cooldownminutes);		sb.append('|');
				break;
			default:
				break;
		}
		return sb.toString();
	}

	
	/**
	 * Returns "All Songs" for a negative id, a missing row or any query error; workout_from_jumble
	 * compares against this exact text.
	 */
	public static String playlistname(Activity a, int id){
		String pname = "All Songs";
		Cursor cc = null;
		try{
			Uri playlist_uri = Audio.Playlists.EXTERNAL_CONTENT_URI;
			if (id >= 0){
				cc = a.managedQuery(playlist_uri
					 ,new String[]{Audio.PlaylistsColumns.NAME}
					 ,Audio.Playlists._ID + "=?"
					 ,new String[]{id + ""}
					 ,null);

				// On an empty cursor getString throws, and the catch keeps the default name.
				cc.moveToFirst();			
				pname = cc.getString(0);
			}
		}catch(Exception ex){}
		finally{
			if (cc != null) {
				a.stopManagingCursor(cc);
				cc.close();
			}
		}
		return pname;
	}

	
	/**
	 * Decodes the jumble without saving it and packs its fields, a song count and the playlist
	 * name into a Bundle whose keys mirror the field names.
	 */
	public static Bundle jumblebundle(Activity c, String jum){
		Player m = workout_from_jumble(c, jum, false);
		Bundle b = new Bundle();
		b.putInt("sportno", m.sportno);				
		b.putInt("workoutno", m.workoutno);			
		b.putInt("currentplaylistid", m.currentplaylistid);
		switch (Coachinator.eworkout(m.workoutno)){
			case GAMEDAY:
				b.putInt("gamedayminutes", m.gamedayminutes);
				b.putInt("gamedayanthemid", m.gamedayanthemid);
				break;
			case INTERVAL:
				b.putInt("intervalwarmupminutes", m.intervalwarmupminutes);
				b.putInt("intervalcooldownminutes", m.intervalcooldownminutes);
				b.putInt("intervalreps", m.intervalreps);
				b.putInt("intervalworksecs", m.intervalworksecs);
				b.putInt("intervalrestsecs", m.intervalrestsecs);
				break;
			case WORKOUT:
				b.putInt("workoutminutes", m.workoutminutes);				
				b.putInt("warmupminutes", m.warmupminutes);				
				b.putInt("cooldownminutes", m.cooldownminutes);
				break;
			default:
				break;
		}
		
		int playlistcount = 0;
		Cursor ca = null;
		
		// Ids of 0 or below skip the playlist count and go straight to the all-songs count.
		if (m.currentplaylistid > 0){
			try{
				Uri   membersUri = Audio.Playlists.Members.getContentUri("external", m.currentplaylistid);
				// Playlist member rows hold the song id in AUDIO_ID, so column 0 is switched
				// before the query.
				songargs[0] = Audio.Playlists.Members.AUDIO_ID;
				ca = c.managedQuery(membersUri
								  , songargs
								  , Audio.Media.IS_MUSIC + "=1 and " + Audio.Media.IS_RINGTONE + "=0"					
						 		  , null
						 		  , null);
				playlistcount = ca.getCount();
			}catch(Exception ex){}
			finally{
				if (ca != null) {
					c.stopManagingCursor(ca);
					ca.close();
					ca = null;
				}
			}
		}
		
		// An empty playlist or a failed query also falls back to the count of all music.
		if (playlistcount == 0){
			try{
				Uri allaudio_uri	= Audio.Media.EXTERNAL_CONTENT_URI;
				songargs[0] = Audio.Media._ID;
				ca = c.managedQuery(allaudio_uri
						  , songargs
						  , Audio.Media.IS_MUSIC + "=1 and " + Audio.Media.IS_RINGTONE + "=0"					
				 		  , null
				 		  , null);
				playlistcount = ca.getCount();
			}catch(Exception ex){			
			}
			finally{
				if (ca != null) {
					c.stopManagingCursor(ca);
					ca.close();
				}
			}
		}
		b.putInt("playlistcount", playlistcount);
		b.putString("playlistname", playlistname(c, m.currentplaylistid));
		return b;
	}
	
	/**
	 * Starts from the saved settings and overwrites them field by field from the jumble. With
	 * doedit true and a positive main length, the decoded settings are also committed to
	 * preferences. A NumberFormatException is logged, and the partly filled Player is still
	 * returned.
	 */
	public static Player workout_from_jumble(Activity a, String jum, boolean doedit){
		// The bar is escaped because split takes a regex; the positive limit keeps the empty field
		// after the trailing bar.
		String [] as = jum.split("\\" + "|",10);
		Player m = new Player(a);		
			try{
			m.sportno = Integer.parseInt(as[0]);				
			m.workoutno = Integer.parseInt(as[1]);			
			m.currentplaylistid = Integer.parseInt(as[2]);
			String playlistname = playlistname(a, m.currentplaylistid);
			Cursor ca = null;
			SharedPreferences settings = a.getSharedPreferences("BOOM", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			boolean ok=false;
			m.workouttype = Coachinator.eworkout(m.workoutno);
			switch (m.workouttype){
				case GAMEDAY:
					m.gamedayminutes = Integer.parseInt(as[3]);
					m.gamedayanthemid = Integer.parseInt(as[4]);
					// ok is set only after the anthem's title is found, so a missing anthem leaves
					// the gameday settings unsaved.
					if (doedit && m.gamedayminutes > 0){
						try{
							Uri allaudio_uri	= Audio.Media.EXTERNAL_CONTENT_URI;
							ca = a.managedQuery(allaudio_uri
									  , new String[]{Audio.Media.TITLE}
									  , Audio.Media._ID + "=?"
							 		  , new String[]{m.gamedayanthemid + ""}
							 		  ,null);
							ca.moveToFirst();
							editor.putString("gamedayanthemname", ca.getString(0));
							editor.putInt("gamedayminutes", m.gamedayminutes);
							editor.putInt("gamedayanthemid", m.gamedayanthemid);
							editor.putInt("gamedayplaylistid", m.currentplaylistid);
							ok=true;
						}catch(Exception ex){
						}
						finally{
							if (ca != null) {
								a.stopManagingCursor(ca);
								ca.close();
							}
						}
					}
					break;
				case INTERVAL:
					m.intervalwarmupminutes = Integer.parseInt(as[3]);
					m.intervalcooldownminutes = Integer.parseInt(as[4]);
					m.intervalreps = Integer.parseInt(as[5]);
					m.intervalworksecs = Integer.parseInt(as[6]);
					m.intervalrestsecs = Integer.parseInt(as[7]);
					if (doedit && m.intervalreps > 0){
						editor.putInt("intervalwarmupminutes", m.intervalwarmupminutes);
						editor.putInt("intervalcooldownminutes", m.intervalcooldownminutes);
						editor.putInt("intervalreps", m.intervalreps);
						editor.putInt("intervalworksecs", m.intervalworksecs);
						editor.putInt("intervalrestsecs", m.intervalrestsecs);
						ok=true;
					}
					break;
				case WORKOUT:
					m.workoutminutes = Integer.parseInt(as[3]);
					m.warmupminutes = Integer.parseInt(as[4]);
					m.cooldownminutes = Integer.parseInt(as[5]);					
					if (doedit && m.workoutminutes>0){
						editor.putInt("workoutminutes", m.workoutminutes);
						editor.putInt("warmupminutes", m.warmupminutes);
						editor.putInt("cooldownminutes", m.cooldownminutes);
						ok=true;
					}
					break;
				default:
					break;
			}					
			// Any id whose name comes back as "All Songs", failed lookups included, is stored as
			// the all-songs id.
			if (playlistname.equals("All Songs")) m.currentplaylistid = P2NewPlayer.ALLSONGSID;
			// Workout number, playlist id and playlist name are saved only together with a
			// type-specific block.
			if (ok){
				editor.putInt("workoutno", m.workoutno);
				editor.putInt("playlistid", m.currentplaylistid);
				editor.putString("playlistname", playlistname);
				editor.commit();
			}
		}catch(NumberFormatException ex){
			Log.i(TAG, "Very bad jumble=" + jum);
		}
		return m; 
	}
	
	
	/**
	 * Lists a playlist's songs in play order, or all music ordered by id when playlistid is
	 * negative. Entries rejected by songcursornoise are dropped, as is anything of 2000 ms or
	 * less. Favorite flags are applied in the finally block, so a list cut short by an error still
	 * gets them.
	 */
	public static List<Noise> getplaylistsongs(Activity c, int playlistid){
		List<Noise> songlist = new Vector<Noise>();
		songlist.clear();
		Cursor ca = null;
		
		try {
		
			if (playlistid < 0){ //all songs
				Uri allaudio_uri	= Audio.Media.EXTERNAL_CONTENT_URI;
				songargs[0] = Audio.Media._ID;
				ca = c.managedQuery(allaudio_uri
						  , songargs
						  , Audio.Media.IS_MUSIC + "=1 and " + Audio.Media.IS_RINGTONE + "=0"					
				 		  , null
				 		  , Audio.Media._ID + " asc");
			}else{	
				Uri   membersUri = Audio.Playlists.Members.getContentUri("external", playlistid);
				songargs[0] = Audio.Playlists.Members.AUDIO_ID;
				ca = c.managedQuery(membersUri
								  , songargs
								  , Audio.Media.IS_MUSIC + "=1 and " + Audio.Media.IS_RINGTONE + "=0"					
						 		  , null
						 		  , Audio.Playlists.Members.PLAY_ORDER + " asc");
			}
			
			if (ca != null && ca.getCount() > 0){
				ca.moveToFirst();				
				while (ca.isAfterLast() == false){
					Noise b = songcursornoise(c, ca);
					if (b != null && b.duration > 2000){
						b.ismusic = true;
						songlist.add(b);
					}
					ca.moveToNext();
				}				
			}
		}catch (Exception e){
			if (DBG) Log.e(TAG, "GETPLAYLISTSONGS ERROR " + e);
		} finally {
			if (ca != null) {
				c.stopManagingCursor(ca);
				ca.close();
			}			

			//FAVORITIZE THE LIST TO MARK THE FAVORITE SONGS
			
			favoritize(c, songlist);
		}
		return songlist;
	}

	
	/**
	 * Fetches one media-store song by its _id and returns null if none matches or the query fails;
	 * the artist filter in songcursornoise applies here too.
	 */
	public Noise songnoise(Activity c, int _id){
		Cursor ca = null;
		Noise b = null;
		try {
		
			Uri allaudio_uri	= Audio.Media.EXTERNAL_CONTENT_URI;
			songargs[0] = Audio.Media._ID;
			ca = c.managedQuery(allaudio_uri
							  , songargs
					 		  , Audio.Media._ID + "=?"
					 		  , new String[]{Integer.toString(_id)}
					 		  , null);
			
			if (ca != null && ca.getCount() > 0){
				ca.moveToFirst();
				
				b = songcursornoise(c, ca);

			}
		}catch (Exception e){
			if (DBG) Log.e(TAG, "Error in songnoise " + e);
			b = null;
		} finally {
			if (ca != null) {
				c.stopManagingCursor(ca);
				ca.close();
			}
		}
		
		return b;
	}

	
	/**
	 * Builds a Noise from the cursor's current row. The id is read from position 0, so the
	 * caller's projection decides whether it is a media _id or a playlist AUDIO_ID. A row whose
	 * artist text contains "unknown" gives null; otherwise album art is looked up by album id and
	 * left unset if absent.
	 */
	public static Noise songcursornoise(Activity c, Cursor ca){
		Noise b = new Noise();
		b._id = ca.getInt(0);   	//the ID column
		b._data = ca.getString(ca.getColumnIndex(Audio.Media.DATA));
		b.duration = ca.getInt(ca.getColumnIndex(Audio.Media.DURATION));
		b.title = ca.getString(ca.getColumnIndex(Audio.Media.TITLE));
		b.artist = ca.getString(ca.getColumnIndex(Audio.Media.ARTIST));
		// String.contains is case-sensitive, so only the lowercase text is matched.
		if (b.artist.contains("unknown")){
			b = null;
		}else{
			String ida = ca.getString(ca.getColumnIndex(Audio.Media.ALBUM_ID));
			Cursor albumc = c.managedQuery(Audio.Albums.EXTERNAL_CONTENT_URI
					, new String[]{Audio.Albums.ALBUM_ART}
					, Audio.Albums._ID + "=?"
					, new String[]{ida}
					, null);			
			if (albumc != null){				
				if (albumc.getCount() > 0){
					albumc.moveToFirst();				
					b.image = albumc.getString(0);
				}
				c.stopManagingCursor(albumc);
				albumc.close();
			}
		}				
		return b;
	}
		

	
	/**
	 * Music entries are deleted from the music table by song id. Other entries have their speech
	 * row's favorite cleared, and each is logged to Analytics with its lowercased file path. An
	 * exception stops the loop and leaves later entries unchanged.
	 */
	public void removefavorites(Activity activ, List<Noise> namelist){
		SQLiteDatabase myDB = null;
		String sql = "UPDATE speech SET favorite=0 WHERE _id=?";
		String[] aobj = new String[1];
		try {
			myDB = new Coachinator(activ).Database(true);
			for (Noise b : namelist){
				aobj[0] = b._id + "";
				if (b.ismusic){										
					myDB.execSQL("DELETE FROM music WHERE music_id=?;", aobj);										
				}else{				
					myDB.execSQL(sql, aobj);
					Analytics.send(activ, "Settings", "favorites>delete>" + b._data.toLowerCase());					
				}	
			}			
		}catch (Exception e){
			Log.e(TAG, "REMOVE FAVORITE SONG FAILED " + e + " id=" + aobj[0]);		
		} finally{
			if (myDB != null) myDB.close();
		}		
	}

	
	/**
	 * Sets each Noise's favorite flag from whether its id appears as a music_id in the music
	 * table. An exception stops the loop and leaves the remaining flags as they were.
	 */
	public static void favoritize(Activity activ, List<Noise> namelist){
		Cursor c = null;
		SQLiteDatabase myDB = null;
		try {
			myDB = new Coachinator(activ).Database(true);
			for (Noise b : namelist){
				String[] arg = new String[]{b._id+""};					
				c = myDB.rawQuery("select _id from music where music_id=?", arg);			
				if (c != null){
					b.favorite = (c.getCount() > 0);
					c.close();
				}
			}
		}catch (Exception e){
			Log.i("DB", "FAVORITIZE ERROR " + e);
		} finally {
			if (c != null) { c.close();   c = null; }			
			if (myDB != null) myDB.close();
		}
		
	}
	
	
	//WRITE CHANGED FAVORITE FLAGS BACK TO THE SPEECH TABLE
	public static void favoritetodb(Activity activ, List<Noise> namelist){
		SQLiteDatabase myDB = null;
		try {
			myDB = new Coachinator(activ).Database(true);
			for (Noise b : namelist){
				// Only entries whose favorite flag differs from their used flag are written.
				if (b.used != b.favorite){
					String sql  = "UPDATE speech SET favorite=? WHERE name=?;";
					// The speech row is matched by name, which is the artist with spaces turned
					// into hyphens; "Big Coach" becomes "Big-Coach".
					String[] aobj = new String[]{ "" + (b.favorite? 1 : 0) , b.artist.replaceAll(" ", "-") };
					Log.i(TAG, "ARTIST=" + b.artist);
					myDB.execSQL (sql, aobj);						
				}	
			}
		}catch (Exception e){
			Log.i("DB", "FAVORITETODB ERROR " + e);
		} finally {
			if (myDB != null) myDB.close();
		}		
	}


	/**
	 * Appends one 30-second entry pointing at the file from Coachinator.getSilentmp3, with a fixed
	 * id and an empty title and artist.
	 */
	public static void getsilentsonglist(Activity activ, List<Noise> li){
		Noise b = new Noise();
		b._id = 999999;   				
		b._data = Coachinator.getSilentmp3();
		b.duration = 30000;
		b.title = "";
		b.artist = "";
		li.add(b);
	}

	
	//READ DB INSTEAD OF MEDIA STORE TO GET FAVORITE SONGS
	//THEN GET ID, THEN READ CURSOR TO POPULATE NOISE
	//METHOD TO CATCH NONEXISTANT FILES AND DELETE FROM FAVORITED TOO
	public static void getfavoritesonglist(Activity activ, List<Noise> li){
		Cursor c = null, cs=null;
		SQLiteDatabase myDB = null;

		try {
				
			myDB = new Coachinator(activ).Database(true);
	
			//GET ALL MUSIC IDS
			c = myDB.rawQuery("select * from music order by _id desc", null);
			
			// Rows are visited newest _id first; an empty table leaves the cursor after last, so
			// the loop body never runs.
			c.moveToFirst();
			while (c.isAfterLast() == false){
			
				int id = c.getInt(c.getColumnIndex("music_id"));
	
				String[] idarg = new String[]{id+""};
				
				Uri allaudio_uri	= Audio.Media.EXTERNAL_CONTENT_URI;
				songargs[0] = Audio.Media._ID;
				cs = activ.managedQuery(allaudio_uri
								 , songargs
								 , Audio.Media.IS_MUSIC + "=1 and " + Audio.Media.IS_RINGTONE + "=0"					
								 		+ " and " + Audio.Media._ID + "=?"
						 		 , idarg
						 		 , null);			
				// A song gone from the media store gives an empty cursor.
				boolean gone = (cs == null || cs.getCount() == 0);
						
				if (cs != null){
					if (cs.getCount() > 0){
						cs.moveToFirst();
						
						Noise b = songcursornoise(activ, cs);
						// A row rejected by songcursornoise is skipped, but unlike a vanished song
						// it stays in the table.
						if (b != null){
							li.add(b);
							// Column 0 already held this id because the query filtered on it; the
							// entry is marked as a favorite song.
							b._id = id;
							b.ismusic = true;
							b.favorite = true;
						}
					}
					activ.stopManagingCursor(cs);
					cs.close();
					cs = null;
				}
				if (gone){
					//IF WE COULDNT GET A BLOB FROM THE MUSIC ID, DELETE!
					try{
						myDB.execSQL("DELETE FROM music WHERE music_id=?;", idarg);									
					}catch (Exception e2){
						Log.e(TAG, "delete music_id=" + id + " failed " + e2);							
					}
				}
				
				c.moveToNext();
			}				
		}catch (Exception e){
			Log.i("DB", "GETFAVORITESONGLIST ERROR " + e);
		} finally {
			if (cs != null) {
				activ.stopManagingCursor(cs);
				cs.close();
				cs = null;
			}
			if (c != null) { c.close();   c = null; }			
			if (myDB != null) myDB.close();
		}
	}

	
	/**
	 * Builds the timed voice-over list for the current type: warm-up, spaced mid-workout and
	 * cooldown cues, the gameday anthem, and the end-of-workout cue last, each with a start in ms
	 * from playback start. It also sets eowmillis, totalmillis and, for gameday, anthemstarttime.
	 * With enablecoaches false, only the timings are set and the returned list is empty.
	 */
	public List<Noise> setupvoiceovers(Activity a, boolean favoritesonly, List<Integer> repeated_workout_ids){
		Coachinator coachinator= new Coachinator(a);
		List<Noise> vlist = new Vector<Noise>();

		coachinator.repeatlist = null;
		
		Noise sbeow;
		// The end cue is chosen while repeatlist holds only the last repeated id; the full list is
		// then installed for the other lookups and cleared before returning.
		if (repeated_workout_ids != null && repeated_workout_ids.size() > 0){
			coachinator.repeatlist = new Vector<Integer>(repeated_workout_ids.size());
			coachinator.repeatlist.add( repeated_workout_ids.get(repeated_workout_ids.size() - 1) );
			sbeow = coachinator.getCoachingNoise(ENDOFWORKOUT, sportno, favoritesonly, null);
			coachinator.repeatlist.clear();
			for (int i=0;i<repeated_workout_ids.size();i++)
				coachinator.repeatlist.add( repeated_workout_ids.get(i) );
		}else{
			sbeow = coachinator.getCoachingNoise(ENDOFWORKOUT, sportno, favoritesonly, null);
		}
		// eowmillis is zeroed so that gettotalmillis gives the length without the end cue, which
		// is where that cue starts; for 5+30+5 minutes it starts at 2,400,000 ms.
		eowmillis=0;
		
		if (sbeow != null){
			sbeow.start = gettotalmillis(a) + overtime;
			if (sbeow.duration <= 0)
				sbeow.duration = getduration(sbeow._data);
			eowmillis = sbeow.duration;
		}			

		// Now that eowmillis holds the cue length, the total includes it: an 8,000 ms cue makes
		// 2,408,000.
		totalmillis = gettotalmillis(a);
		int csep;

		// coachfreq is in minutes; 10 gives one cue slot every 600,000 ms.
		int secondspercoach = coachfreq * 60;
		int secondspermilliscoach = secondspercoach*1000;
		
		switch(workouttype){
		case GAMEDAY:
			
			anthemstarttime = totalmillis;
			
			Noise sb = songnoise(a,gamedayanthemid);	
			if (sb != null){
				sb.ismusic=true;
				// The anthem is placed so it ends exactly at the gameday length, and one longer
				// than that starts at 0. Without an anthem, anthemstarttime stays at totalmillis.
				sb.start = (gamedayminutes*60000 - sb.duration);
				if (sb.start < 0) sb.start = 0;
				anthemstarttime = sb.start;
			}
			if (enablecoaches){
				int sbpos=0;
				// One cue per coaching period plus one is requested; 30 minutes at coachfreq 10
				// asks for 4.
				List<Noise> midlist = coachinator.getCoachingNoises( (gamedayminutes*60/secondspercoach)+1, PREGAME, sportno, favoritesonly);		
				
				if (midlist.size() > 0){
					// Cues are spread evenly but never closer than one period: 1,800,000/4 =
					// 450,000 is raised to 600,000, so only starts 0, 600,000 and 1,200,000 fit,
					// and the first is moved to 1000 ms.
					csep = (gamedayminutes*60000/midlist.size());	
					if (csep < secondspermilliscoach) csep = secondspermilliscoach;
					for (int i=0;i<midlist.size() && (i*csep < gamedayminutes*60000);i++){
						Noise bm = midlist.get(i);
						bm.start = (i*csep);
						if (bm.start==0) bm.start=1000;
						vlist.add(bm);
						// sbpos counts the cues before the anthem, so the anthem is inserted in
						// start order.
						if (sb != null && bm.start < sb.start) sbpos++;
					}
				}
				if (sb != null)	vlist.add(sbpos,sb);
			}			
			break;

		case INTERVAL:
			//ADD ONE ON THE WAY IN				
			if (enablecoaches){
				// Length of the sets alone; 8 reps of 30 s work and 30 s rest give 480 s.
				int totalsecs = intervalreps*(intervalworksecs+intervalrestsecs);
				
				if (intervalwarmupminutes>0){
					Noise b=coachinator.getCoachingNoise(WARMUP, sportno, favoritesonly, null);
					if (b!=null){			
						b.start=10000;
						vlist.add(b);	
					}						
				}
				
				//SCHEDULE ENTRY INTERVAL SEPERATED NOISE
				List<Noise> midlist = coachinator.getCoachingNoises( totalsecs/secondspercoach + 1, HIGHINTENSITY, sportno, favoritesonly);		
				if (midlist.size() > 0){
					csep = (totalsecs*1000/midlist.size());	
					if (csep < secondspermilliscoach) csep = secondspermilliscoach;
					for (int i=0;i<midlist.size() && (i*csep < totalsecs*1000);i++){
						Noise bm = midlist.get(i);
						// Mid cues are offset by the warm-up; with 480 s of sets and coachfreq 10
						// only one fits, at the end of warm-up.
						bm.start = (i*csep) + intervalwarmupminutes*60000;
						vlist.add(bm);									
					}
				}		
				
				//ADD ONE ON THE WAY OUT
				if (intervalcooldownminutes>0){
					Noise b=coachinator.getCoachingNoise(COOLDOWN, sportno, favoritesonly, null);
					if (b!=null){			
						// The cooldown cue starts right after the last set and is pushed later by
						// any overtime.
						b.start=intervalwarmupminutes*60000 + totalsecs*1000 + overtime;
						vlist.add(b);	
					}						
				}
			}			
			break;

		case WORKOUT:
			if (enablecoaches){
				//ADD ONE ON THE WAY IN				
				if (warmupminutes>0){
					Noise b=coachinator.getCoachingNoise(WARMUP, sportno, favoritesonly, null);
					if (b!=null){			
						b.start=125;
						vlist.add(b);	
					}						
				}
				
				//SCHEDULE ENTRY MINUTE SEPERATED NOISE
				List<Noise> midlist = coachinator.getCoachingNoises( (workoutminutes*60/secondspercoach) + 1, HIGHINTENSITY, sportno, favoritesonly);		
				if (midlist.size() > 0){
					// With coachfreq below 2, cues cycle through midlist once per period, and each
					// is a copy so repeated entries keep their own start; 30 minutes gives 30
					// cues.
					if (secondspercoach < 120){
						for (int i=0;(i*secondspermilliscoach) < (workoutminutes*60000);i++){
							Noise bm = midlist.get((i) % midlist.size()).copy();						
							bm.start = warmupminutes*60000 + i*secondspermilliscoach;
							vlist.add(bm);
						}									
					}else{
						csep = (workoutminutes*60000/midlist.size());	
						if (csep < secondspermilliscoach) csep = secondspermilliscoach;					
						for (int i=0;i<midlist.size() && (i*csep < workoutminutes*60000);i++){
							Noise bm = midlist.get(i);
							bm.start = (i*csep) + warmupminutes*60000;
							vlist.add(bm);					
						}
					}					
				}		
				
				//ADD ONE ON THE WAY OUT
				if (cooldownminutes>0){
					Noise b=coachinator.getCoachingNoise(COOLDOWN, sportno, favoritesonly, null);
					if (b!=null){			
						b.start=(warmupminutes+workoutminutes)*60000 + overtime;
						vlist.add(b);	
					}			
				}
			}	
			break;

		default:
			break;
		
		}


		//PUT THE EOW AFTER ALL OTHERS
		if (enablecoaches && sbeow != null ){
			vlist.add(sbeow);
		}
		
		// Each entry records the plan length without the end cue.
		for (Noise n : vlist)
			n.totalmillis = (totalmillis - eowmillis);
		
		coachinator.repeatlist=null;
		return vlist;
	}

	
	//SETS ADDED AS OVERTIME GET THEIR HORNS TOO
	public int []intervalhorntimes(){

		// lengthen counts each added set in intervalreps as well as in overtime, so intervalreps
		// already holds them.
		int reps = intervalreps;
		// Each set gives two entries, its work start and work end in ms; with 5 minutes of warm-up
		// and 30/30 sets, set 1 gives 360,000 and 390,000.
		int[] atimes= new int[reps * 2];
		int i;
		for (i=0;i<reps;i++){			
			atimes[i*2] = (intervalwarmupminutes*60 + (intervalworksecs+intervalrestsecs)*i)*1000;
			atimes[i*2+1] = atimes[i*2] + intervalworksecs*1000;
		}
		
		return atimes;
	}

	/**
	 * Returns the start and end of the main block in ms; 5 minutes of warm-up and 30 of workout
	 * give 300,000 and 2,100,000.
	 */
	public int []workouthorntimes(){

		int[] atimes= new int[2];
		atimes[0] = warmupminutes*60000;
		atimes[1] = workoutminutes*60000 + atimes[0];
		
		return atimes;
	}

	
	/**
	 * Measures an audio file's length in ms by preparing it in a throwaway MediaPlayer; any
	 * failure, such as a missing file, gives 0. The stream is closed once the data source is set,
	 * and the player is always released.
	 */
	public int getduration(String nam){
		int duration=0;
		MediaPlayer mp = new MediaPlayer();
		File myfile = null;
		try{				
			mp.reset();
			myfile = new File(nam);			
			FileInputStream fis = new FileInputStream(myfile);
			
			try { mp.setDataSource(fis.getFD()); } finally { fis.close(); }
			mp.prepare();		
			
			duration = mp.getDuration();
			if (DBG) Log.i(TAG, "millis="+duration);
		}catch(Exception ex){}
		finally{
			if (mp != null) mp.release();
		}

		return duration;	
	}


	
	/**
	 * Sums the current type's phases in ms plus eowmillis, and types other than gameday and
	 * interval use the warm-up, workout and cooldown minutes. For intervals, 5+5 minutes with 8
	 * sets of 60 s give (480+600)*1000 = 1,080,000 plus the end cue.
	 */
	public int gettotalmillis(Activity a){
		int  t;
		switch (workouttype){
			case GAMEDAY:
				t = (gamedayminutes*60000) + eowmillis; //PLUS THE EOW!
				break;
			case INTERVAL:
				int tls= (intervalwarmupminutes + intervalcooldownminutes) * 60;
				t = ((intervalreps * (intervalworksecs+intervalrestsecs)) + tls) * 1000 + eowmillis; //PLUS THE EOW!
				break;
			default:
				t = ((warmupminutes + workoutminutes + cooldownminutes) * 60000) + eowmillis; //PLUS THE EOW!
				break;
		}
		return t;
	}

	//WALK THROUGH COUNTDOWN, WARMUP, WORKOUT, AND COOLDOWN
	//AND CHANGE THE TITLE STAGE
	//RETURN THE NEW STAGE AND THE STAGE TYPE
	public int []checkstage(Activity act,TextView wt, TextView st,int posmillis,int curstage,int audiocueid){

		String workoutname=null,text=null;
		// Stage codes: 0 at position 0, 1 warm-up, 2 work or anthem, 3 rest or workout overtime, 4
		// cooldown, 5 interval overtime work, 9 end cue.
		int newstage = (posmillis==0)? 0 : 1;
		int newtype= WARMUP;

		switch (workouttype){
		case GAMEDAY:
			newtype= PREGAME;
			if (posmillis >= anthemstarttime)
				newstage=2;
			if (curstage!=newstage){
				workoutname="Gameday";
				text="Anthem";
			}
			break;
		case INTERVAL:
			if (posmillis>intervalwarmupminutes*60000){
				// Cooldown starts that far before the end cue; totalmillis already counts sets
				// added by lengthen.
				int tcoolstart= totalmillis - eowmillis - intervalcooldownminutes*60000;
				if (posmillis>tcoolstart){
					newtype=COOLDOWN;
					newstage=4;
				}else{
					newtype=HIGHINTENSITY;
					// The position inside the current set decides work or rest: with 5 minutes of
					// warm-up and 30/30 sets, 345,000 ms is 45 s into a set, past its 30 s of
					// work, so it shows rest.
					int secpos = posmillis/1000 - intervalwarmupminutes*60;
					int secpossets = secpos % (intervalworksecs + intervalrestsecs);
					if (secpossets < intervalworksecs) 	newstage=2;
					else								newstage=3;
					// Work time in sets added by lengthen, which lie just before cooldown, shows
					// as overtime.
					if ((newstage==2) && (posmillis>tcoolstart-overtime))
						newstage=5;
				}
			}
				if (curstage!=newstage){
					workoutname="Interval";
					switch (newstage){
						case 2:text="Work Time"; break;
						case 3:text="Rest Time"; break;
						case 4:text="Cooling Down"; break;
						case 5:text="Overtime"; break;
					}
				}
			break;
		default: 
			if (posmillis>=warmupminutes*60000){
				int tcoolstart= totalmillis - eowmillis - cooldownminutes*60000;
				newtype=HIGHINTENSITY;
				// The last overtime ms of the main block show as stage 3.
				if (posmillis<tcoolstart-overtime){
					newstage=2;
				}else{
					if (posmillis<tcoolstart){
						newstage=3;
					}else{
						newtype=COOLDOWN;
						newstage=4;
					}
				}
			}
			if (curstage!=newstage){
				workoutname="Workout";
				switch (newstage){
					case 2:text=""; break;
					case 3:text="Overtime"; break;
					case 4:text="Cooling Down"; break;
				}
			}
			break;
		}

		//AND FINAL COUNTDOWN??
		if ((posmillis>totalmillis-eowmillis)){
			if (DBG){ Log.d(TAG, "STAGE9 at pos=" + posmillis + " total=" + totalmillis + " eow=" + eowmillis);}
			newstage=9;
		}


		//GO THROUGH THE STAGES AND CHECK WHAT'S UP
		if (curstage!=newstage){
			if (newstage==0) text="Get Ready";
			if (newstage==1){
				text="Warming Up";
				analytics_startworkout(act);
			}
			if (newstage==9) text="Workout Complete";
			if (wt!=null){
				wt.setText(workoutname);
			}
			if (st!=null){
				st.setText(text);	
			}
		}
		return new int[]{newstage,newtype};
	}

	/**
	 * Label for lengthen: one minute, or for intervals one set written as m:ss; 45+30 s gives "Add
	 * 1:15 (1 Set)".
	 */
	public String lengthen_legend(){
		String plus = "Add 1:00";
		if (workouttype==H.Wo.INTERVAL){
			int n = intervalworksecs+intervalrestsecs;
			plus = "Add " + (n/60);
			n = n%60;
			plus += ((n>=10)? (":" + n) : (":0" + n)) + " (1 Set)";
		}
		return plus;
	}
	
	/**
	 * Extends the running plan at a fixed point and returns that point and the ms added, or null
	 * if playback is within 400 ms of the point or past it. Gameday delays the anthem by 60 s,
	 * intervals add one set before cooldown, and other types add a minute at the end of the main
	 * block.
	 */
	public int []lengthen(int posmillis){
		
		int []ans=new int[2];
		
		switch (workouttype){
		case GAMEDAY:
			ans[0]=anthemstarttime;
			if (posmillis>ans[0]-400) return null;
			ans[1]=	60000;
			anthemstarttime+=60000;
			break;
		case INTERVAL:
			ans[0]=	totalmillis - eowmillis - intervalcooldownminutes*60000;
			ans[1]=	(intervalworksecs+intervalrestsecs)*1000;
	
			// The sets already in the main part are counted from the span between warm-up end and
			// cooldown start.
			if ((ans[0] - intervalwarmupminutes*60000)/ans[1] >= INTERVAL_MAXSET)
				return null; //cant add more than 100 reps
			
			if (posmillis>ans[0]-400) return null;
			intervalreps+=1;
			
			break;
		default:
			ans[0]=	(warmupminutes+workoutminutes)*60000;
			if (posmillis>ans[0]-400) return null;
			ans[1]=	60000;
			workoutminutes+=1;
			break;
		}
	
		// The three-hour cap is checked before adding, so a plan at exactly 10,800,000 ms still
		// grows once more; past it, the point is returned with 0 added.
		if ((totalmillis-eowmillis) <= 10800000){
			totalmillis += ans[1];			
			overtime += ans[1];
		}else{
			ans[1] = 0; //NO MORE, ALREADY 3 HRS
		}
		return ans;
	}


	public static void applyfont(Activity a){
	}
	/**
	 * Walks the view tree depth first, last child first. Text views with a hint get the bold face
	 * in bold style, and all others get the regular face.
	 */
	public static void stuffface(Typeface myface, Typeface mybold, View v) {
			if (v instanceof ViewGroup){
				ViewGroup vg = (ViewGroup)v;
				int k = vg.getChildCount(); 
			    while (--k >= 0) stuffface(myface,mybold,vg.getChildAt(k)); 
	            return; 
			} else if (v instanceof TextView){
				if (((TextView) v).getHint() != null){
					((TextView)v).setTypeface(mybold,Typeface.BOLD);
				}else{
					((TextView)v).setTypeface(myface,Typeface.NORMAL);					
				}
			}
	}
	
	
	public static void applyfonttoview(Context c, View v){
	}	
	
	
	/**
	 * Reports the workout's settings in one action string; a 5/30/5 workout sends
	 * "start>5min-warmup>5min-cooldown>30min-workout".
	 */
	private void analytics_startworkout(Activity act) {
		String gaact;
		switch (workouttype){
			case INTERVAL: 
				gaact = "start>" + intervalwarmupminutes + "min-warmup>" + intervalcooldownminutes + "min-cooldown>" + intervalreps + "sets>" + intervalworksecs + "sec-work>" + intervalrestsecs + "sec-rect";
				break;
			case GAMEDAY:
				gaact = "start>" + gamedayminutes + "min-gamedaywarmup";
				break;
			default:
				gaact = "start>" + warmupminutes + "min-warmup>" + cooldownminutes + "min-cooldown>" + workoutminutes + "min-workout";
				break;
		}
		Analytics.send(act, gaact);		
	}
	
	
}
