/*
 * Keeps a SQLite catalogue of coaching sound clips (table speech), their pictures (table images)
 * and favorite music ids (table music), with every clip and picture stored as a file in one local
 * folder whose extension records its kind and sport, such as ".mpx3" or ".pnx3". Rebuilding the
 * schema re-registers whatever such files are still on disk. Downloading runs in three steps:
 * checkindownload turns a DownloadBoom listing into a queue of file-plus-SQL items through
 * checkinsql and deletes local files the listing no longer has; performdownload is then called
 * once per item to fetch it and run its SQL; enddownloadsok closes the connection that the fetches
 * shared. realize_resource_files sends the bundled raw resources through the same checkinsql path.
 * The query methods each open and close their own database, and pick clips at random while
 * skipping ones already chosen or replaying a queued repeat list.
 */
package com.dalsano;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import com.dalsano.music.Player;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Coachinator implements H
{
   static final String TAG = "Coachinator";
   static final String DBNAME = "BoomDB";
   static final boolean DBG = true;
   /**
    * Any change to this number makes the helper call onUpgrade, which drops every table and
    * rebuilds speech and images from the files on disk, so favorites, durations and the music
    * table do not survive it.
    */
   static final int DBVERSION = 30;

   /**
    * Preferred storage folder; the constructor falls back to the app's private files folder when
    * this one neither exists nor can be created.
    */
   static final String BOOMFOLDER = "/sdcard/boom";

   /**
    * Sport filter set by checkindownload and read by checkinsql and the local-file filter; 0
    * accepts every sport.
    */
   private int wantsport;

   /**
    * Maps lowercase words found in folder and file names to coaching type codes, with several
    * words sharing one code. onCreate matches them as substrings of a path, while checkinsql looks
    * up the type subfolder name exactly, and an unknown name there fails the unboxing and makes
    * checkinsql return null.
    */
   static final HashMap<String, Integer> types = new HashMap<String, Integer>();

   static {
      types.put("pretraining", WARMUP);
      types.put("pregame", PREGAME);
      types.put("warmup", WARMUP);
      types.put("cooldown", COOLDOWN);
      types.put("highintensity", HIGHINTENSITY);
      types.put("workout", HIGHINTENSITY);
      types.put("gameday", PREGAME);
      types.put("endofworkout", ENDOFWORKOUT);
   }

   /**
    * Maps the first folder of a download path, in lowercase, to a sport number; checkinsql rejects
    * any folder not listed here, and sport 0 holds the default coachings that the random queries
    * fall back to.
    */
   static final HashMap<String, Integer> sportname = new HashMap<String, Integer>();

   static {
      sportname.put("default", 0);
      sportname.put("football", S_FOOTBALL);
      sportname.put("basketball", S_BASKETBALL);
      sportname.put("hockey", S_HOCKEY);
      sportname.put("baseball", S_BASEBALL);
      sportname.put("soccer", S_SOCCER);
      sportname.put("rugby", S_RUGBY);
       sportname.put("fighting", 7);
       sportname.put("crosstraining", S_CROSSTRAINING);
   }

   /**
    * Maps each sport number from sportname to the string resource shown for it, and
    * sportnamestring reads it.
    */
   public static final HashMap<Integer, Integer> sportnamestringid = new HashMap<Integer, Integer>();

   static {
      sportnamestringid.put(0, R.string.defaultsport);
      sportnamestringid.put(S_FOOTBALL, R.string.football);
      sportnamestringid.put(S_BASKETBALL, R.string.basketball);
      sportnamestringid.put(S_HOCKEY, R.string.hockey);
      sportnamestringid.put(S_BASEBALL, R.string.baseball);
      sportnamestringid.put(S_SOCCER, R.string.soccer);
      sportnamestringid.put(S_RUGBY, R.string.rugby);
       sportnamestringid.put(7, R.string.fighting);
       sportnamestringid.put(S_CROSSTRAINING, R.string.crosstraining);
   }

   /**
    * Maps Wo.BAD to 0 and Wo.WORKOUT to a view id.
    */
   static final HashMap<Wo, Integer> workoutid = new HashMap<Wo, Integer>();

   static {
      workoutid.put(Wo.BAD, 0);
      workoutid.put(Wo.WORKOUT, R.id.workout);
   }

   /**
    * Looks up the resource for the sport and returns "" when the mapped id is 0, otherwise the
    * localized text.
    */
   static String sportnamestring(Context c, int sportno) {
      int sid = sportnamestringid.get(sportno);

      if (sid == 0) {
         return "";
      }
      return c.getString(sid);
   }
   
   /**
    * Uses n as an ordinal into Wo.values(), so a negative or too large n, for example -1, yields
    * Wo.BAD instead of throwing.
    */
   public static Wo eworkout (int n) {
      Wo ev = Wo.BAD;
      try {
         ev = Wo.values()[n];
      } catch (ArrayIndexOutOfBoundsException e) {}
      return ev;
   }
   
   /**
    * Reads "type" as a decimal string; a null bundle, a missing key or a value such as "abc"
    * throws inside the try, and the result stays Wo.BAD.
    */
   public static Wo eworkout (Bundle b) {
      Wo ev = Wo.BAD;
      try {
         ev = eworkout (Integer.parseInt(b.getString("type")));
      } catch (Exception e) {}
      return ev;
   }

   /**
    * Each key has the same sport-folder/type-folder/file shape as a downloaded path, so
    * realize_resource_files can register it through checkinsql. The local-file filter in
    * checkindownload also compares file names against these keys, which keeps copies of bundled
    * files off the deletion list.
    */
   static final HashMap<String, Integer> resfiles = new HashMap<String, Integer>();

   static {
      //
      // Raw resources bundled with the app, keyed by their relative download path
      //
      resfiles.put("silence.mp3x", R.raw.silence);

      resfiles.put("Default/Matt-James.png", R.raw.matt_james);
     resfiles.put("Default/Matt-James_Thumbnail.png", R.raw.matt_james_thumbnail);
     resfiles.put("Default/Cooldown/Matt-James_Cooldown1.mp3",R.raw.matt_james_cooldown1);
     resfiles.put("Default/Cooldown/Matt-James_Cooldown2.mp3",R.raw.matt_james_cooldown2);
     resfiles.put("Default/Workout/Matt-James_HighIntensity1.mp3",R.raw.matt_james_highintensity1);
     resfiles.put("Default/Workout/Matt-James_HighIntensity2.mp3",R.raw.matt_james_highintensity2);
     resfiles.put("Default/Workout/Matt-James_HighIntensity3.mp3",R.raw.matt_james_highintensity3);
     resfiles.put("Default/Workout/Matt-James_HighIntensity4.mp3",R.raw.matt_james_highintensity4);
     resfiles.put("Default/Workout/Matt-James_HighIntensity5.mp3",R.raw.matt_james_highintensity5);
     resfiles.put("Default/Workout/Matt-James_HighIntensity6.mp3",R.raw.matt_james_highintensity6);
     resfiles.put("Default/Workout/Matt-James_HighIntensity7.mp3",R.raw.matt_james_highintensity7);
     resfiles.put("Default/Gameday/Matt-James_PreGame1.mp3",R.raw.matt_james_pregame1);
     resfiles.put("Default/Gameday/Matt-James_PreGame2.mp3",R.raw.matt_james_pregame2);
     resfiles.put("Default/Warmup/Matt-James_Warmup1.mp3",R.raw.matt_james_warmup1);
     resfiles.put("Default/Warmup/Matt-James_Warmup2.mp3",R.raw.matt_james_warmup2);
     resfiles.put("Default/Warmup/Matt-James_Warmup3.mp3",R.raw.matt_james_warmup3);
     resfiles.put("Default/Warmup/Matt-James_Warmup4.mp3",R.raw.matt_james_warmup4);
     resfiles.put("Football/Adrian-Peterson.png",R.raw.adrian_peterson);
     resfiles.put("Football/Adrian-Peterson_Thumbnail.png",R.raw.adrian_peterson_thumbnail);
     resfiles.put("Football/Gameday/Adrian-Peterson_GameDay1_5.26.10.mp3",R.raw.adrian_peterson_gameday1_5_26_10);
     resfiles.put("Football/Workout/Adrian-Peterson_HighIntensity_5.26.10.mp3",R.raw.adrian_peterson_highintensity_5_26_10);
     resfiles.put("Rugby/Chris-Ashton.png",R.raw.chris_ashton);
     resfiles.put("Rugby/Chris-Ashton_Thumbnail.png",R.raw.chris_ashton_thumbnail);
     resfiles.put("Rugby/Cooldown/Chris-Ashton_CoolDown.mp3",R.raw.chris_ashton_cooldown);
     resfiles.put("Rugby/Gameday/Chris-Ashton_PreGame.mp3",R.raw.chris_ashton_pregame);
     resfiles.put("Rugby/Warmup/Chris-Ashton_WarmUp.mp3",R.raw.chris_ashton_warmup);
     resfiles.put("Rugby/Workout/Chris-Ashton_HighIntensity.mp3",R.raw.chris_ashton_highintensity);
     resfiles.put("Soccer/Cooldown/Joe-Cole_CoolDown.mp3",R.raw.joe_cole_cooldown);
     resfiles.put("Soccer/Gameday/Joe-Cole_PreGame.mp3",R.raw.joe_cole_pregame);
     resfiles.put("Soccer/Joe-Cole.png",R.raw.joe_cole);
     resfiles.put("Soccer/Joe-Cole_Thumbnail.png",R.raw.joe_cole_thumbnail);
     resfiles.put("Soccer/Warmup/Joe-Cole_WarmUp.mp3",R.raw.joe_cole_warmup);
     resfiles.put("Soccer/Workout/Joe-Cole_HighIntensity.mp3",R.raw.joe_cole_highintensity);
     resfiles.put("Basketball/LeBron-James.png",R.raw.lebron_james);
     resfiles.put("Basketball/LeBron-James_Thumbnail.png",R.raw.lebron_james_thumbnail);
     resfiles.put("Basketball/Warmup/LeBron-James_PreTraining_6.1.10.mp3",R.raw.lebron_james_pretraining_6_1_10);
     resfiles.put("Hockey/Cooldown/Steven-Stamkos_CoolDown03.mp3",R.raw.steven_stamkos_cooldown03);
     resfiles.put("Hockey/Gameday/Steven-Stamkos_PreGame04.mp3",R.raw.steven_stamkos_pregame04);
     resfiles.put("Hockey/Steven-Stamkos.png",R.raw.steven_stamkos);
     resfiles.put("Hockey/Steven-Stamkos_Thumbnail.png",R.raw.steven_stamkos_thumbnail);
     resfiles.put("Hockey/Warmup/Steven-Stamkos_Warmup01.mp3",R.raw.steven_stamkos_warmup01);
     resfiles.put("Hockey/Workout/Steven-Stamkos_HighIntensity02.mp3",R.raw.steven_stamkos_highintensity02);
     resfiles.put("Baseball/Cooldown/Jacoby-Ellsbury_CoolDown.mp3",R.raw.jacoby_ellsbury_cooldown);
     resfiles.put("Baseball/Gameday/Jacoby-Ellsbury_PreGame.mp3",R.raw.jacoby_ellsbury_pregame);
     resfiles.put("Baseball/Jacoby-Ellsbury.png",R.raw.jacoby_ellsbury);
     resfiles.put("Baseball/Jacoby-Ellsbury_Thumbnail.png",R.raw.jacoby_ellsbury_thumbnail);
     resfiles.put("Baseball/Warmup/Jacoby-Ellsbury_WarmUp.mp3",R.raw.jacoby_ellsbury_warmup);
     resfiles.put("Baseball/Workout/Jacoby-Ellsbury_HighIntensity.mp3",R.raw.jacoby_ellsbury_highintensity);
   }

   /**
    * Stays null until realize_resource_files has copied the silence resource; it is static, so
    * every instance sees the last value set.
    */
   public static String getSilentmp3() {
      return silentmp3;
   }

   String mytype;
   /**
    * After the constructor this always ends with a separator, and every _data value stored in the
    * tables is this folder plus a file name.
    */
   String folder = null;
   /**
    * Context used to open the database helper, read the private files folder and open raw
    * resources.
    */
   Activity act;
   String filename;
   ProgressDialog progress;
   private static String silentmp3;


   /**
    * Every public method builds a new helper on act; onCreate also reads the outer folder field to
    * find the files to re-register.
    */
   private class DatabaseHelper extends SQLiteOpenHelper
   {

      DatabaseHelper (Context context) {
         super(context, DBNAME, null, DBVERSION);
      }
      
      /**
       * Fixed-width fields with the most significant first, so two such strings compare as text in
       * time order, which checkinsql relies on when it compares dates.
       */
      private String millis2date (long millis) {
         SimpleDateFormat outdate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
         return outdate.format(millis);
      }

      /**
       * Drops each table before creating it so onUpgrade can reuse this method; _data is UNIQUE ON
       * CONFLICT REPLACE, so inserting a path that is already present replaces that row, and the
       * row gets a new _id.
       */
      @Override
      public void onCreate(final SQLiteDatabase db) {
         try {
            db.execSQL("DROP TABLE IF EXISTS speech;");
            db.execSQL(
                  "CREATE TABLE IF NOT EXISTS speech (_id INTEGER PRIMARY KEY,_data TEXT UNIQUE ON CONFLICT REPLACE,"+
                  "date TEXT DEFAULT '0',name TEXT,duration INT DEFAULT 0,favorite INT DEFAULT 0,sport INT DEFAULT 0,type INT DEFAULT 0);");

            db.execSQL("DROP TABLE IF EXISTS images;");
            db.execSQL("CREATE TABLE IF NOT EXISTS images (_id INTEGER PRIMARY KEY,_data TEXT UNIQUE ON CONFLICT REPLACE,is_thumb INT DEFAULT 0,"+
                  "date TEXT DEFAULT '0',name TEXT,sport INT DEFAULT 0);");
            
            // Holds only the ids of favorite music tracks, written by setfavorite and
            // setfavorites.
            db.execSQL("DROP TABLE IF EXISTS music;");
            db.execSQL("CREATE TABLE IF NOT EXISTS music (_id INTEGER PRIMARY KEY,music_id INT DEFAULT -1);");
            
            //
            // Remove everything in the boom folder that isn't a .mpx or .pnx file
            //
            File ffolder = new File(folder);
            // Selects everything except clip and picture files. Because nxt must be above 0, a
            // name starting with its only dot, such as ".nomedia", gets an empty extension and is
            // deleted. "a.mpx" is also deleted, since the length check requires a sport digit
            // after ".mpx". Subfolders pass the filter too, and File.delete removes a folder only
            // when it is empty.
            FileFilter dff = new FileFilter() {
               public boolean accept(File pathname) {

                  String fname = pathname.getName();
                  int nxt = fname.lastIndexOf('.');
                  String ext = (nxt > 0 ? fname.substring(nxt) : "");
                  if (ext.length() > 4 && (ext.startsWith(".mpx") || ext.startsWith(".pnx")))
                     return false;
                  return true;
               }
            };
            // listFiles returns null when the folder cannot be listed; the loop then throws into
            // the catch at the end, and the new tables stay empty.
            File[] delitems = ffolder.listFiles(dff);
            for (int i = 0; i < delitems.length; i++)
               delitems[i].delete();

            // The exact complement of the filter above, so after the deletion pass it returns
            // every file that remains.
            FileFilter ff = new FileFilter() {
               public boolean accept(File pathname) {

                  String fname = pathname.getName();
                  int nxt = fname.lastIndexOf('.');
                  String ext = (nxt > 0 ? fname.substring(nxt) : "");
                  if (ext.length() > 4 && (ext.startsWith(".mpx") || ext.startsWith(".pnx")))
                     return true;
                  return false;
               }
            };

            //
            // Re-register the remaining sound and image files in the fresh tables
            //
            File[] items = ffolder.listFiles(ff);
            
            for (int i = 0; i < items.length; i++) {
               String filepath = items[i].getAbsolutePath();
               String lcase = filepath.toLowerCase();
               // Taken from the lowercased path, so ".MPX3" on disk is read as ".mpx3".
               String ext = lcase.substring(lcase.lastIndexOf('.'));
               long ldate = items[i].lastModified();
               // Both stay 0 when no key matches the path or the extension has no numeric suffix.
               int type = 0;
               int sport = 0;
               // The longest key found wins, so "endofworkout" is not taken for the "workout" it
               // contains, and the whole lowercase path is searched. Example: ".../x_pregame1.mpx1"
               // contains "pregame" and gets type 1.
               int keylength = 0;
               for (String key : types.keySet()) {
                  if (lcase.contains(key) && key.length() > keylength) {
                     type = types.get(key);
                     keylength = key.length();
                  }
               }

               try {
                  // Skips the four characters of ".mpx" or ".pnx": ".mpx3" gives sport 3 and
                  // ".pnx12" gives 12.
                  sport = Integer.parseInt(ext.substring(4));
               } catch (Exception e) {
               }

               // The name is the file name up to its first '_', for example "Coach_Warmup1.mpx6"
               // gives "Coach"; with no '_' the index is -1, substring throws, and the name is cut
               // at the first '.' instead.
               int ns = filepath.lastIndexOf('/') + 1;
               String name = filepath.substring(ns);
               try {
                  name = name.substring(0, name.indexOf('_'));
               } catch (Exception e) {
                  name = name.substring(0, name.indexOf('.'));
               }

               if (ext.startsWith(".mpx")) {
                  // A clip whose path holds no type word is logged and left out of speech,
                  // although its file stays on disk.
                  if (type == 0) {
                     Log.e(TAG, "DB couldnt get type of " + filepath);
                  }else {
                    // Only the extension is replaced by its lowercase form, so
                    // ".../Coach_Warmup1.MPX2" is stored as ".../Coach_Warmup1.mpx2" and the rest
                    // of the path keeps its case.
                    filepath = filepath.substring(0, filepath.lastIndexOf('.')) + ext;
                     db.execSQL("INSERT INTO  speech (" + 
                                  "_data,date,name,type,sport)" + 
                                  "VALUES (?, ?, ?, ?, ?);",
                                  new Object[] { filepath, millis2date(ldate), name, type, sport });
                  }
               } else {
                  filepath = filepath.substring(0, filepath.lastIndexOf('.')) + ext;
                  // The test is case sensitive and looks at the whole path, not only at the file
                  // name.
                  int isThumb = filepath.contains("Thumbnail") ? 1: 0;
                  db.execSQL("INSERT INTO images (" + 
                        "_data,is_thumb,date,name,sport)" + 
                        "VALUES (?, ?, ?, ?, ?);",
                        new Object[] { filepath, isThumb, millis2date(ldate), name, sport });
               }
            }
         } catch (Exception e) {
            // Any failure ends the scan but is swallowed, so onCreate returns normally and the
            // helper still records the database as being at DBVERSION.
            System.out.println("Error " + e);
          }
      }

      /**
       * The old version is only logged; every change rebuilds the schema from scratch.
       */
      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         Log.i("DB", "Upgrade " + oldVersion + " to " + newVersion);

         onCreate(db);
      }
   }

   /**
    * Type codes not listed here give an empty string.
    */
   public static String coachtype (int type) {
      String s ="";
      
      switch (type) {
      case ENDOFWORKOUT: s = "End of Workout"; break;
      case COOLDOWN: s = "Cool Down"; break;
      case HIGHINTENSITY: s = "Workout"; break;
      case WARMUP: s = "Warm Up"; break;
      case PREGAME: s = "Gameday"; break;
      } 
      return s;
      
   }   
   
   /**
    * Passing true also flags the current downloader so that a transfer in progress can stop;
    * passing false clears only the local flag and leaves dlb.abort as it was.
    */
   public void setabort (boolean tf) {
      abortified = tf;
      if (dlb != null && tf)
         dlb.abort = true;
   }
   
   /**
    * Read by the item loop in checkindownload and by performdownload before it runs an item's SQL.
    */
   boolean abortified = false;
   
   /**
    * Both values are ints joined into the SQL text; a missing id updates nothing, and any
    * exception is swallowed.
    */
   public void setDuration (int id, int duration) {
      SQLiteDatabase myDB = null;
      
      try {
         myDB = (new DatabaseHelper(act)).getWritableDatabase();
         
         myDB.execSQL("UPDATE " + "speech" + " SET " + "duration" + "=" + duration + " WHERE " + "_id"+ "=" + id + ";");
         
      } catch (Exception e) {
      } finally {
         if (myDB != null)
            myDB.close();
      }
   }
   
   /**
    * The cursor must already be on a speech row; the caller owns myDB and closes it. Pictures are
    * joined by coach name, so all clips of one name share artwork. Rows whose file is missing are
    * ignored, and when several rows exist the last one read wins for the thumbnail and for the
    * full image. Errors are rethrown after the picture cursor is closed.
    */
   public Noise coachfromcursor (SQLiteDatabase myDB, Cursor c) throws Exception {
      Noise noise = new Noise();

      noise._id = c.getInt(c.getColumnIndex("_id"));
      noise._data = c.getString(c.getColumnIndex("_data"));
      noise.artist = c.getString(c.getColumnIndex("name"));
      noise.duration = c.getInt(c.getColumnIndex("duration"));
      noise.favorite = c.getInt(c.getColumnIndex("favorite")) != 0;
      noise.type = c.getInt(c.getColumnIndex("type"));
      noise.sport = c.getInt(c.getColumnIndex("sport"));
      
      Cursor ca = null;
      try {
         // get artwork
         ca = myDB.rawQuery("SELECT _data,is_thumb from images where name=?",
               new String[] { String.valueOf(noise.artist) });

         ca.moveToFirst();
         while (!ca.isAfterLast()) {
            File f = new File(ca.getString(0));
            if (f.exists()) {
               if (ca.getInt(1) == 1) {
                  noise.thumb = ca.getString(0);
               } else {
                  noise.image = ca.getString(0);
               }
            }
            ca.moveToNext();
         }
      } catch (Exception e) {
         throw e;
      } finally {
         if (ca != null)
            ca.close();
      }
      return noise;
   }

   //
   // There may not be any favorites in given sport, so return empty handed or whatever we have after getting all possible favorites
   //
   
   public List <Noise> getCoachingNoises(int nnoises, int type, int sportno, boolean favoritesonly) {   
      // getCoachingNoise returns null only when no row qualifies or a query fails; otherwise it
      // always returns something, repeating an earlier pick once the rows run out. For example,
      // nnoises 3 with two matching rows gives a list of three in which one clip appears twice.
      // Since the count is checked only after an add, nnoises 0 still returns one clip.
      List <Noise> noises = new Vector<Noise>(nnoises + 1);
      Noise n;
      while ((n = getCoachingNoise(type, sportno, favoritesonly, noises)) != null) {
         noises.add(n);
         nnoises--;
         if (nnoises <= 0)
            break;
      }
      if (nnoises <= 0)
         return noises;
      
      // The second pass without the favorites limit is reached only when the first pass stopped on
      // a null.
      if (!favoritesonly)
         return noises;
      
      while ((n = getCoachingNoise(type, sportno, false, noises)) != null) {
         noises.add(n);
         nnoises--;
         if (nnoises <= 0)
            break;
      }
      return noises;
   }
   
   /**
    * Queue of speech _ids taken from the front by getCoachingNoise, one per call, before any
    * random pick; idlist_from_names builds such lists, and an id of 0 matches no row, so that call
    * falls through to a random clip.
    */
   public List<Integer> repeatlist = null;

   private void ilprint (List<Integer> l) {
      if (l != null) {
         String s = "ilprint ";
         for (int i = 0; i < l.size(); i++) {
            s += " " + l.get(i);
         }
         Log.i("Coachinator", s);
      }
   }
   
   /**
    * Counts distinct coach names rather than clips, so three clips by two coaches give 2; an error
    * returns 0.
    */
   public int getCoachingCount(boolean favoritesonly) {
      SQLiteDatabase myDB = null;
      Cursor c = null;
      int nrows = 0;
      try {
         myDB = (new DatabaseHelper(act)).getReadableDatabase();
         String selects = "select distinct name from speech";
         if (favoritesonly) 
            selects += " where favorite=1";
         
         c = myDB.rawQuery(selects, null);
         nrows = c.getCount();
      } catch (Exception e) {
         Log.i("DB", "ERROR " + e);
      } finally {
         if (c != null)
            c.close();
         if (myDB != null)
            myDB.close();
      }
      return nrows;
   }
   
   /**
    * Sources are tried in order: the head of repeatlist, then the type-based queries, then a
    * random row that is not yet in noiselist, and last any random row. Each call opens and closes
    * its own database, and an early return from the repeat branch still passes through the finally
    * block that closes both.
    */
   public Noise getCoachingNoise(int type, int sportno, boolean favoritesonly, List <Noise> noiselist) {
      SQLiteDatabase myDB = null;
      Cursor c = null;
      Noise noise = null;
      try {
         myDB = (new DatabaseHelper(act)).getReadableDatabase();

         // The head id is removed whether or not it matches a row or the wanted type, so a bad
         // entry is used up by one call.
         if (repeatlist != null && repeatlist.size() > 0) {
            ilprint (repeatlist);
            String[] selid = new String [1];
            selid[0] = repeatlist.get(0).toString();
            repeatlist.remove(0);
            c = myDB.rawQuery("select * from speech where _id=?", selid);
            if (c.getCount() > 0) {
               c.moveToFirst();
               noise = coachfromcursor(myDB, c);
               // Check the type the caller wants consistent with what the repeat list gave
               if (type == 0 || noise.type == type)
                  return noise;
               Log.i("Coachinator", "repeatlist error on id="+selid[0]+"type"+noise.type+" not desired "+type);
               noise = null;
            }
            c.close();
            c = null;
         }

         //
         // A zero type means use all values and don't discriminate by type
         // GetCoachingNoises keeps on calling this until it returns null
         // until it fills requested list
         // 
         if (type == 0) {
            String[] selid = new String[1];
            selid[0] = "" + sportno;

            // With type 0, the favorites query ignores both sport and type; when it finds nothing,
            // or favorites were not asked for, the default-sport rows are used instead.
            if (favoritesonly)            
               c = myDB.rawQuery("select * from speech where favorite=1 order by date desc", null);
            if (!favoritesonly || c.getCount() == 0) {
               if (c != null)
                  c.close();
               // Sport 0 holds the default coachings
               c = myDB.rawQuery("select * from speech where sport = 0 order by date desc", null);
            }
         }
         
         // Either type was given as single decimal arg, or we fell through because asked for favorite, found none
         if (c == null) {
            String[] selid = new String[1];
            selid[0] = "" + type;

            // Favorites of the wanted type across every sport come first, and the default-sport
            // clips of that type are used only when there are none.
            c = myDB.rawQuery("select * from speech where type=? and favorite=1", selid);
            if (c.getCount() == 0) {
               if (c != null)
                  c.close();
               // Sport 0 holds the default coachings
               c = myDB.rawQuery("select * from speech where sport = 0 and type=?", selid);
            }
         }

         // Starts at a random row and walks the result circularly, for example with 4 rows and
         // Math.random() 0.6 it tries rows 2, 3, 0, 1, taking the first whose _id is not in
         // noiselist. When noiselist already holds at least as many entries as there are rows, the
         // walk is skipped.
         if (c.getCount() > 0) {
            int nr = c.getCount();
            int initialposition = (int) (nr * Math.random());
            
            //
            // Omitlist alread had data, we were called again to make it fill up. 
            //
            if (noiselist != null && noiselist.size() < c.getCount()) {
               for (int j = 0; noise == null && j < c.getCount(); j++) {
                  c.moveToPosition((initialposition+j) % c.getCount());
                  noise = coachfromcursor(myDB, c);

                  for (Noise n : noiselist) {
                     if (n._id == noise._id) {
                        noise = null;
                        break;
                     }
                  }
               }
            }
            // Give it another chance
            if (noise == null) {
               // Reached when every row is already in noiselist or the walk was skipped, so the
               // random start row is returned even though it repeats an earlier pick.
               c.moveToPosition(initialposition % c.getCount());
               noise = coachfromcursor(myDB, c);               
            }
         }
      } catch (Exception e) {
         // Any failure returns null, which also ends the filling loops in getCoachingNoises.
         Log.i("DB", "ERROR " + e);
      } finally {
         if (c != null)
            c.close();
         if (myDB != null)
            myDB.close();
      }
      return noise;
   }

   /**
    * One entry per coach name within the sport, sorted by name. Only a row whose name equals the
    * previous one is skipped, so an empty first name is skipped because prev starts as "", and a
    * null name throws and returns the list built so far.
    */
   public List<Noise> getcoachings(int sportno, boolean favoritesonly) {
      List<Noise> noiselist = new Vector<Noise>();

      SQLiteDatabase myDB = null;
      Cursor c = null;
      try {
         myDB = (new DatabaseHelper(act)).getReadableDatabase();

         // Show only favorites, if any
         String[] whereargs = new String [1];
         whereargs[0] = "" + sportno;

         if (favoritesonly) 
            c = myDB.rawQuery("select * from speech where sport=? and favorite=1 order by name asc", whereargs);
         else 
            c = myDB.rawQuery("select * from speech where sport=? order by name asc", whereargs);

         String prev = "";
         
         c.moveToFirst();
         while (!c.isAfterLast()) {
            if (prev.compareTo(c.getString(c.getColumnIndex("name"))) != 0) {
               // Not doing date order, so be sure to get first coaching with this name
               prev = c.getString(c.getColumnIndex("name"));
               noiselist.add(coachfromcursor(myDB, c));
            }
            c.moveToNext();
         }
      } catch (Exception e) {
         Log.e(TAG, "GETCOACHINGS " + e);
      } finally {
         if (c != null)
            c.close();
         if (myDB != null)
            myDB.close();
      }
      return noiselist;
   }
   
   
   public List<Noise> getcoachingsByAlpha() {
      List<Noise> noiselist = new Vector<Noise>();

      SQLiteDatabase myDB = null;
      Cursor c = null;
      try {
         myDB = (new DatabaseHelper(act)).getReadableDatabase();

         // Every non-default sport, one entry per name, with the same rule that skips only a name
         // equal to the previous one.
         c = myDB.rawQuery("select * from speech where sport <> 0 order by name asc", null);

         String prev = "";
         
         c.moveToFirst();
         while (!c.isAfterLast()) {
            if (prev.compareTo(c.getString(c.getColumnIndex("name"))) != 0) {
               // Not doing date order, so be sure to get first coaching with this name
               prev = c.getString(c.getColumnIndex("name"));
               noiselist.add(coachfromcursor(myDB, c));
            }
            c.moveToNext();
         }
      } catch (Exception e) {
         Log.e(TAG, "GETCOACHINGS " + e);
      } finally {
         if (c != null)
            c.close();
         if (myDB != null)
            myDB.close();
      }
      return noiselist;
   }
   
   public List<Noise> getcoachingsBySport() {
      List<Noise> noiselist = new Vector<Noise>();

      SQLiteDatabase myDB = null;
      Cursor c = null;
      try {
         myDB = (new DatabaseHelper(act)).getReadableDatabase();

         // The CASE gives the display order of sports: 4, 2, 8, 1, 3, 6, 5, then 7. A sport
         // missing from the CASE gets NULL, which SQLite sorts before all numbers. Rows inside one
         // sport are not sorted by name, so a name is skipped only when it directly repeats the
         // row before it.
         c = myDB.rawQuery("SELECT *, CASE "+
               "when sport = 4 then 1 "+
               "when sport = 2 then 2 "+
               "when sport = 8 then 3 "+
               "when sport = 1 then 4 "+
               "when sport = 3 then 5 "+
               "when sport = 6 then 6 "+
               "when sport = 5 then 7 "+
               "when sport = 7 then 8 "+
               "END AS sportOrder FROM speech where sport <> 0 order by sportOrder", null);
         
         String prev = "";
         
         c.moveToFirst();
         while (!c.isAfterLast()) {
            if (prev.compareTo(c.getString(c.getColumnIndex("name"))) != 0) {
               // Not doing date order, so be sure to get first coaching with this name
               prev = c.getString(c.getColumnIndex("name"));
               noiselist.add(coachfromcursor(myDB, c));
            }
            c.moveToNext();
         }
      } catch (Exception e) {
         Log.e(TAG, "GETCOACHINGS " + e);
      } finally {
         if (c != null)
            c.close();
         if (myDB != null)
            myDB.close();
      }
      return noiselist;
   }
   
   /**
    * The column name is placed in the SQL text, but only "favorite" leads to any update; with
    * another name the loop writes nothing. Values are bound as the strings "1"/"0" and the _id.
    */
   public void updatecoachings(List<Noise>noiselist, String columnname) {
      SQLiteDatabase myDB = null;
      String sql = "UPDATE " + "speech" + " SET " + columnname + "=? WHERE " + "_id" + "=?";
      try {
         myDB = (new DatabaseHelper(act)).getWritableDatabase();

         for (Noise n : noiselist) {
            if (columnname.equals("favorite")) {
               Object[] args = new Object[2];
               args[0] = n.favorite ? "1" : "0";
               args[1] = ""+n._id;
               
               myDB.execSQL(sql, args);
            }
         }
      } catch (Exception e) {
         Log.e(TAG, "UPDATECOACHINGS " + e);
         Log.e(TAG, sql);
      } finally {
         if (myDB != null)
            myDB.close();
      }
   }

   /**
    * mkdir creates only the last folder level; when the folder is missing and cannot be made, the
    * app's private files folder is used instead.
    */
   public Coachinator (Activity act1) {
      super();

      act = act1;
      folder = BOOMFOLDER;
      File f = new File(folder);
      if (!f.exists() && !f.mkdir()) {
         folder = act.getFilesDir().getAbsolutePath();
      }
      folder += File.separator;
   }

   /**
    * The caller must close the returned database; each call opens a new helper.
    */
   public SQLiteDatabase Database (boolean modifyok) {
      if (modifyok) {
         return (new DatabaseHelper(act)).getWritableDatabase();
      } else {
         return (new DatabaseHelper(act)).getReadableDatabase();
      }
   }
   
   /**
    * Deletes the file behind each speech and images row, ignoring any delete that fails, then
    * empties both tables; the music table is left as it is.
    */
   public void removeold (Activity act) {
      
      SQLiteDatabase myDB = null;
      Cursor c = null;
      
      try {
         myDB = (new DatabaseHelper(act)).getWritableDatabase();

         c = myDB.rawQuery("SELECT _data from speech", null);
         c.moveToFirst();
         while (!c.isAfterLast()) {
            File f = new File(c.getString(0));
            f.delete();
            c.moveToNext();
         }
         c.close();
         c = null;
         
         c = myDB.rawQuery("SELECT _data from images", null);
         c.moveToFirst();
         while (!c.isAfterLast()) {
            File f = new File(c.getString(0));
            f.delete();
            c.moveToNext();
         }
         c.close();
         c = null;

         myDB.execSQL("delete from speech");
         myDB.execSQL("delete from images");

      } catch (Exception e) {
         Log.e(TAG, "REMOVEOLD " + e);
      } finally {
         if (c != null)
            c.close();
         if (myDB != null)
            myDB.close();
      }
   }
      
   /**
    * Builds the whole favorites list just to count it.
    */
   public int getfavoritecount(Activity act) {
      return getfavorites(act).size();
   }
   
   /**
    * The list is filled by Player.getfavoritesonglist.
    */
   public List<Noise> getfavorites(Activity act) {
      List<Noise> noiselist = new Vector<Noise>();
      
      Player.getfavoritesonglist (act ,noiselist);
      return noiselist;
   }
   
   /**
    * A clip id of 0 or more takes precedence and the music id is then ignored; when both are
    * negative nothing is written and true is returned. For music, a row is inserted only when it
    * is absent and isadd is set, and deleted only when it is present and isadd is clear, so
    * repeated adds leave one row. false means an exception occurred.
    */
   public boolean setfavorite (Activity act, int vo_favoriteid, int music_favoriteid, boolean isadd) {
      boolean okstatus = true;
      SQLiteDatabase myDB = null;
      Cursor c = null;

      if (DBG) Log.i ("DB", "vo="+vo_favoriteid+" mu="+music_favoriteid+ " "+isadd);
      try {
         myDB = (new DatabaseHelper(act)).getWritableDatabase();
         if (vo_favoriteid >= 0) {
            myDB.execSQL("UPDATE " + "speech" + " SET " + "favorite" + "=? WHERE " + "_id"+ "=?;",
                  new Integer[] { (isadd ? 1 : 0), vo_favoriteid });
         } else if (music_favoriteid >= 0) {
            String[] mid = new String[1];
            mid[0] = Integer.toString(music_favoriteid);
            c = myDB.rawQuery("SELECT * from music where music_id=?", mid);
            if (c.getCount() == 0) {
               if (isadd)
                  myDB.execSQL("INSERT INTO music (music_id) VALUES (?);", mid);
            } else if (!isadd) {
               myDB.execSQL("DELETE FROM music WHERE music_id=?;", mid);
            }
         }
      } catch (Exception e) {
         okstatus = false;
         Log.e("DB", "SETFAVORITE " + e);
      } finally {
         if (c != null)
            c.close();
         if (myDB != null)
            myDB.close();
      }
      return okstatus;
   }
   
   public void setfavorites(Activity act, List<Noise> noiselist) {
      Iterator<Noise> iter = noiselist.iterator();

      // The whole music table is cleared first, then each Noise marked favorite is written with
      // its _id as music_id, so the table ends up matching the list.
      String thesql = "delete from music"; 
      SQLiteDatabase myDB = null;
      try {
         myDB = (new DatabaseHelper(act)).getWritableDatabase();
         myDB.execSQL(thesql);
         
         while (iter.hasNext()) {
            Noise n = iter.next();
            String[] mid = new String[1];
            mid[0] = Integer.toString(n._id);

            thesql = "insert into music (music_id) VALUES (?);"; 
            if (n.favorite)
               myDB.execSQL(thesql, mid);
         }
      } catch (Exception e) {
         Log.e(TAG, "SETMUSIC " + e);
      } finally {
         if (myDB != null)
            myDB.close();
      }
   }

   /**
    * Given list of coaching names, fill in list with corresponding array of ids. 
    * Non coaching names (such as music) have id 0
    */
   ArrayList<Integer> idlist_from_names (List<String> coachnames) {
      // One entry per name, in input order; when several clips share a name, the _id of the first
      // row SQLite returns is used. An exception stops the loop, and the returned list is then
      // shorter than the input.
      ArrayList<Integer> idlist = new ArrayList<Integer>();
      SQLiteDatabase myDB = null;
      Cursor c = null;
      try {
         myDB = (new DatabaseHelper(act)).getReadableDatabase();
         for (int i = 0; i < coachnames.size(); i++) {
            String[] arg = new String[1];
            arg[0] = coachnames.get(i);

            c = myDB.rawQuery("SELECT _id from speech where name=?", arg);
            if (c.getCount() > 0) {
               c.moveToFirst();
               idlist.add(c.getInt(0));
            } else {
               idlist.add(0);
            }
            c.close();
            c = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (c != null)
            c.close();
         if (myDB != null)
            myDB.close();
      }
      return idlist;
   }

   /**
    * Logs every column of every row in speech, images and music, giving each row's type as text
    * through coachtype.
    */
   void dump(Activity act) {

      SQLiteDatabase myDB = null;
      Cursor c = null;
      try {
         myDB = (new DatabaseHelper(act)).getReadableDatabase();

         c = myDB.rawQuery("select * from speech", null);
         
         int n = 0;
         c.moveToFirst();
         while (!c.isAfterLast()) {
            Log.i("Sp+n", coachtype (c.getInt(c.getColumnIndex("type"))));
            for (int no = 0; no < c.getColumnCount(); no++)
               Log.i("Sp" + n, c.getColumnName(no) + "=" + c.getString(no));
            n++;
            c.moveToNext();
         }
         c.close();
         c = null;
         
         c = myDB.rawQuery("select * from images", null);
         
         n = 0;
         c.moveToFirst();
         while (!c.isAfterLast()) {

            for (int no = 0; no < c.getColumnCount(); no++)
               Log.i("Im" + n, c.getColumnName(no) + "=" + c.getString(no));
            n++;
            c.moveToNext();
         }
         c.close();
         c = null;

         c = myDB.rawQuery("select * from music", null);
         
         n = 0;
         c.moveToFirst();
         while (!c.isAfterLast()) {

            for (int no = 0; no < c.getColumnCount(); no++)
               Log.i("Mu" + n, c.getColumnName(no) + "=" + c.getString(no));
            n++;
            c.moveToNext();
         }
         c.close();
         c = null;
         
      } catch (Exception e) {

         e.printStackTrace();
      } finally {
         if (c != null)
            c.close();
         if (myDB != null)
            myDB.close();
      }
   }
       
   /**
    * One queued download: data is the local file name inside folder, path is the remote key,
    * coachname groups items by coach, and sql registers the file once it has been fetched.
    */
   private class Downloadstr {
      String sql;
      String data;
      String path;
      String coachname;
   }

   /**
    * Built and sorted by checkindownload and used up from its head by performdownload.
    */
   List<Downloadstr> thesqls = null;
   /**
    * The listing being checked in; performdownload builds each file URL from its address, and
    * setabort flags it.
    */
   DownloadBoom dlb = null;

   /**
    * Figure out if given path qualifies for download
    * If it does, construct an SQL that can be used to add it to the Android database,
    * 
    * @param argDB the database we'll use
    * @param path is a path like football/gameday/Coach-Name_PreGame.mp3
    * @param date is the last modified timestamp string, or null if one may as well accept any date
    * @param myfolder is the base folder for output
    * @param sportlist, when non-null, is list of existing files
    * @return a string "datafilename=SQl" that can be used to generate database entry, or null
    */
   public String checkinsql(SQLiteDatabase argDB, String path, String date, String myfolder, List<String> sportlist) {
      // Example: "Football/Gameday/Coach_PreGame.mp3" gives sport folder "football", type folder
      // "gameday", local name "Coach_PreGame.mpx" plus the sport number, and name "Coach". The
      // result is that local name, '=', then an INSERT, or an UPDATE when the stored row is older.
      String ss = null;

      int ns = path.indexOf('/');
      int nsx = path.lastIndexOf('/');
      int ne = path.lastIndexOf('.');
      // Requires a '/' and an extension after the last one; otherwise the result is null.
      if (nsx >= 0 && ne > nsx) {

         // First folder is the sport
         String sportstr = path.substring(0, ns).toLowerCase();
         if (sportstr.equals("crosstraining"))
            sportstr = "crosstraining";
         int sportnum = -1;
         if (sportname.get(sportstr) != null)
            sportnum = sportname.get(sportstr);
         if (sportnum < 0)
            return null;
         
         // Don't want other sports wasting storage, especially if sportno not default
         if (wantsport != 0) {
            if (sportnum != wantsport) {
               Log.i(TAG, "checkin reject " + path);
               return null;
            }
         }
         
         String ext = path.substring(ne).toLowerCase();
         String data = path.substring(nsx + 1);
         // The returned string separates the data name from the SQL with the first '='
         if (data.indexOf('=') >= 0)
            return null;
         // The coach name is the text before the first '_', or before the first '.' when there is
         // no '_'.
         ne = data.indexOf('_');
         if (ne < 0)
            ne = data.indexOf('.');
         String name = data.substring(0, ne);

         // Reject facebook and gearup filenames
         if (name.startsWith("facebook") || name.startsWith("gearup"))
            return null;
         
         //
         // Once we've determined here that we want it, and construct an SQL for it, if it's already in there, it'll be replaced
         //
         int ns2 = path.substring(ns + 1).indexOf('/');
         // A clip needs a type subfolder between the sport folder and the file; without one the
         // path is handled as a picture.
         boolean ismp3 = false;
         if (ns2 > 0 && ext.equals(".mp3"))
            ismp3 = true;

         // With a null date the value is "0", which equals the "0" stored by such earlier inserts,
         // so a path that is already registered produces no SQL and the result is null.
         if (date == null)
            date = "0";

         Cursor cursor = null;
         try {
            String sql = null;
            if (ismp3) {
               // 1st subfolder is sound type, pregame, gameday, whatever
               String typestr = path.substring(ns + 1, ns + 1 + ns2).toLowerCase();
               int type = types.get(typestr);

               // The clip's extension becomes ".mpx" plus the sport number, the form that onCreate
               // and the local-file filter read back.
               data = data.substring (0, data.lastIndexOf('.')) + ".mpx" + sportnum;
               cursor = argDB.rawQuery("select * from speech where _data=?", new String[] {myfolder+data});
               if (cursor.getCount() > 0) {
                  cursor.moveToFirst();
                  String dbdate = cursor.getString(cursor.getColumnIndex("date"));
                  // The dates compare as text; an equal or older date gives no SQL, so the item is
                  // not queued at all.
                  if (date.compareTo(dbdate) > 0 ) {
                     // Record is out of date, so update it
                     sql = "UPDATE " + "speech" + " SET date="+DatabaseUtils.sqlEscapeString(date)+", sport="+sportnum+",type="+type+" WHERE _data="+DatabaseUtils.sqlEscapeString(myfolder+data)+";";
                  }
               } else {
                  sql = "INSERT INTO " + "speech" + " (" +
                        "_data,name,type,sport,date)" + 
                        "VALUES" + " (" + DatabaseUtils.sqlEscapeString(myfolder+data) + ", " + DatabaseUtils.sqlEscapeString(name) + ", "+
                        type + "," + sportnum + "," + DatabaseUtils.sqlEscapeString(date) + ");";
               }
            } else {
               //
               // PNG images get the extension .pnx followed by the sport number
               //
               if (ext.equals(".png")) {
                  // Other picture formats keep their extension and are still registered in images.
                  data = data.substring (0, data.lastIndexOf('.')) + ".pnx" + sportnum;
               }
               
               cursor = argDB.rawQuery("select * from images where _data=?", new String[] {myfolder+data});
               if (cursor.getCount() > 0) {
                  cursor.moveToFirst();
                  // Only update if the download is newer
                  String dbdate = cursor.getString(cursor.getColumnIndex("date"));
                  if (date.compareTo(dbdate) > 0 ) {
                     sql = "UPDATE " + "images" + " SET sport="+sportnum+", date="+DatabaseUtils.sqlEscapeString(date)+" WHERE _data="+DatabaseUtils.sqlEscapeString(myfolder+data)+";";
                  }
               } else {
                  // Case sensitive, like the same test in onCreate.
                  int is_thumb = data.contains("Thumbnail") ?  1: 0;
                  sql = "INSERT INTO " + "images" + " (" +
                        "_data,name,is_thumb,sport,date)" + 
                        "VALUES" + " (" + DatabaseUtils.sqlEscapeString(myfolder+data) + ", " + DatabaseUtils.sqlEscapeString(name) + ","+ is_thumb + ","+sportnum+","+DatabaseUtils.sqlEscapeString(date)+");";
               }
            }
            if (sportlist != null) {  // removes string if does exist, so sportlist is remainder
               sportlist.remove(myfolder+data);
            }
            // The path is taken off sportlist even when no SQL is needed, so a file that is
            // already current is not deleted later as dead.
            if (sql != null)
               ss = data + '=' + sql;
         } catch (Exception e) {
            // Any failure, including an unknown type folder, returns null before the path leaves
            // sportlist, so a local copy of it is then treated as dead.
            return null;
         } finally {
            if (cursor != null)
               cursor.close();
         }
      }

      return ss;
   }

   /**
    * Check in a download. Builds the list of database calls needed to add the downloaded items to the SQLite db,
    * and deletes local files of the wanted sport that are no longer in the download.
    * @param dlb the downloader to check in
    * @param wantsportx the sport to accept, 0 for any
    * @param maxcoaches the largest count to return
    * @return the number of distinct coaching names that will result, at most maxcoaches
    */
   public int checkindownload(DownloadBoom dlb, int wantsportx, int maxcoaches) {
      SQLiteDatabase myDB = null;
      Cursor c = null;
      this.dlb = dlb;
      FileFilter sportfilter;
      File [] sportfiles;
      List <String> sportlist;
      
      // Must be set before the filter below and checkinsql read it.
      wantsport = wantsportx;
      
      // Accepts files of the wanted sport that aren't bundled resources
      sportfilter = new FileFilter() {
         // Accepts a file only when the number after the first four characters of its extension
         // equals wantsport and its base name matches no bundled resource. For example
         // "Coach_WarmUp.mpx3" passes when wantsport is 3. Names whose last dot is at index 2 or
         // less are rejected outright.
         public boolean accept(File pathname) {
            String fname = pathname.getName();
            int nxt = fname.lastIndexOf('.');
            if (nxt <= 2) return false;
            String ext = (nxt > 0 ? fname.substring(nxt) : "");
            
            int sx;
            try {
               sx = Integer.parseInt(ext.substring(4));
            } catch (Exception e) {
               Log.i(TAG, "ERROR EXT="+ext+" "+fname);
               return false;
            }
            if (sx != wantsport)
               return false;
            try {
               fname = fname.substring(0, nxt);
               for (String key : resfiles.keySet()) {
                  int slash = key.lastIndexOf('/');
                  String keyname = key.substring(slash+1, key.lastIndexOf('.'));
                  if (keyname.equals(fname))
                     return false;
               }
               return true;
            } catch (Exception e) {}
            return false;
         }
      };
     
      //
      // Get a list of all sport-specific files, so we can delete dead ones
      //
      sportfiles = (new File (folder)).listFiles(sportfilter);
      // Starts as every local file of the sport; checkinsql removes each one the listing still
      // holds, so what is left at the end is deleted.
      sportlist = new Vector <String>(sportfiles.length);
      for (int i = 0; i < sportfiles.length; i++)
         sportlist.add(sportfiles[i].getAbsolutePath());

      thesqls = new Vector<Downloadstr>();
      
      try {
         myDB = (new DatabaseHelper(act)).getReadableDatabase();

         int n = 0;
         // Reads item 0, 1, 2, and so on until itemkey returns null or an abort is requested.
         while (!abortified) {
            String itemkey = dlb.itemkey(n);
            n++;
            if (itemkey == null)
               break;
            String fname = dlb.valueforkey(itemkey+".Key");
            // A key ending in '/' names a folder and is skipped.
            if (fname.lastIndexOf('/') == fname.length()-1) // folder, not file
               continue;
            String date = dlb.valueforkey(itemkey+".LastModified");
            String sqlres = checkinsql(myDB, fname, date, folder, sportlist);
            if (sqlres != null) {
               // Splitting at the first '=' works because checkinsql rejects data names that
               // contain '=', while the SQL itself may contain more of them.
               String datacol = sqlres.substring(sqlres.indexOf('=')+1);
               String data = sqlres.substring(0, sqlres.indexOf('='));
               
               Downloadstr dstr = new Downloadstr();
               dstr.data = data;
               dstr.path = fname;
               // The same name rule as checkinsql, but a name that is empty or has neither '_' nor
               // '.' becomes " ", which the count below does not treat as a coach.
               int namend = data.indexOf('_');
               if (namend <= 0)
                  namend = data.indexOf('.');
               if (namend > 0)
                  dstr.coachname = data.substring(0, namend);
               else
                  dstr.coachname = " ";
               dstr.sql = datacol;
               // Add to list of things to process later
               thesqls.add(dstr);
            }
         }
         //
         // Delete out of date files.
         // Remaining items in sportlist are presumably dead, ie, not checked in (duplicates or removed)
         //

         if (!abortified) {
            // Skipped after an abort, because the listing may not have been read in full. The
            // table is chosen by the first letter after the last dot: ".../Coach_CoolDown.mpx4"
            // gives 'm' and speech, and ".pnx" gives images.
            Iterator<String> i = sportlist.iterator();
            while (i.hasNext()) {
               String fn = i.next();
               int nc = fn.lastIndexOf('.');
               if (nc > 0) {
                  String table = null;
                  char mp = fn.charAt(nc+1);
                  if (mp == 'm')
                     table = "speech";
                  if (mp == 'p')
                     table = "images";
                  if (table != null) {
                     myDB.execSQL("DELETE from " + table + " where _data=?;", new Object[] { fn });
                     (new File(fn)).delete();
                     Log.i(TAG, "Deleted file " + fn);
                  } 
               } 
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (c != null)
            c.close();
         if (myDB != null)
            myDB.close();
      }

      // Collections.sort is stable, so items keep their listing order within each coach group, and
      // performdownload sees each group as one run.
      Collections.sort(thesqls, new Comparator<Downloadstr>() {
         public int compare(Downloadstr object1, Downloadstr object2) {
            return object1.coachname.compareTo(object2.coachname);
         }
      });

      // Counts groups of equal coach names; names A, A, B give 2, and with maxcoaches 1 the result
      // is 1, although the queue itself is not trimmed.
      String prevname = " ";
      int ncoaches = 0;
      for (int isql = 0; isql < thesqls.size(); isql++) {
         Downloadstr ds = thesqls.get(isql);
         if (!ds.coachname.equals(prevname)) {
            ncoaches++;
            prevname = ds.coachname;
            Log.i(TAG, "COACH"+ncoaches+" "+prevname);
         }
      }
      if (ncoaches < maxcoaches)
         return ncoaches;
      return maxcoaches;
   }
   
   /**
    * Using the list built up during checkindownload, download and register the next item.
    * 
    * @return 0 means keep going for the same coaching, 1 means a particular coaching has finished,
    *       -1 means error or nothing left to process
    */

   boolean gotmp3 = false;
   
   /**
    * Handles only the head of the queue on each call, and gotmp3 records whether the current coach
    * group has had a clip yet. With a queue of A.png, A.mp3, B.png the three calls return 0, 1, 1.
    */
   public int performdownload () {
      // default -1 for unexpected exception or nothing to do
      int retval = -1;
      
      // A null or empty queue returns -1 right away.
      if (thesqls != null && thesqls.size() > 0) {
         try {
            // Opened on first use and kept open across calls until enddownloadsok closes it.
            if (checkinDB == null)
               checkinDB = (new DatabaseHelper(act)).getWritableDatabase();

            Downloadstr dstr = thesqls.get(0);
            Log.i(TAG, "AT "+dstr.data+" "+dstr.path);

            if (dstr.path!=null && dstr.path.contains(".mp3"))
               gotmp3 = true;
            
            // An item with no local file name only runs its SQL.
            if (dstr.data == null) {
               checkinDB.execSQL(dstr.sql);
            } else {
               DownloadBoom dlb2 = new DownloadBoom(act, dlb.getUrlstring() + dstr.path);
               // The SQL runs only after the fetch succeeds and no abort has been requested; a
               // failed fetch sets downloadfailed, but the item is still removed so the next call
               // moves on.
               if (dlb2.getFile(false, folder + dstr.data)) {
                  if (!abortified) {
                     checkinDB.execSQL(dstr.sql);
                  }
               } else {
                  downloadfailed = true;
               }
            }
            thesqls.remove(0);
            
            if (thesqls.size() == 0) {
               gotmp3 = false;
               retval = 1;
            } else {
               // When the coach changes, 1 is returned only if the group that ended had a clip, so
               // a group of pictures alone does not count as a finished coaching.
               if (dstr.coachname.equals(thesqls.get(0).coachname))
                  retval = 0;
               else {
                  if (gotmp3) {
                     gotmp3 = false;
                     retval = 1;
                  } else {
                     // Didn't get an mp3 for a coaching...keep on going... 
                     retval = 0;
                  }
               }
            }
         } catch (Exception e) {
            // When the exception is thrown before the item is removed, it stays at the head and
            // the next call tries it again.
            e.printStackTrace();
            Log.e(TAG, "on exec ");
            retval = -1;
         }
      }
      return retval;
   }

   /**
    * Closes the connection that performdownload kept open. Returns true only when the queue was
    * never built or has been fully consumed, and no file of it failed to download.
    */
   public boolean enddownloadsok () {
      // Must be called after the performdownload calls, since only this closes checkinDB.
      Log.i(TAG, "ENDDOWNLOADSOK "+(checkinDB != null) );
      if (checkinDB != null)
         checkinDB.close();
      checkinDB = null;
      return (thesqls == null || thesqls.size() == 0) && !downloadfailed;
   }
   /**
    * Shared by the performdownload calls and closed by enddownloadsok.
    */
   SQLiteDatabase checkinDB = null;
   boolean downloadfailed = false; // set by performdownload when a fetch fails
   
   /**
    * Copies the bundled raw resources into the boom folder and registers them in the database.
    */

   public void realize_resource_files () {
      // Every resource except silence goes through checkinsql with a null date and no sport list,
      // and a null result (already registered, another sport than wantsport, or a bad path) skips
      // it before any copy. Silence is copied without a row, and its path is kept in silentmp3.
      String data;
      int rid;
      SQLiteDatabase myDB = null;

      try {
         myDB = (new DatabaseHelper(act)).getWritableDatabase();
   
         for (Iterator<String> it = resfiles.keySet().iterator(); it.hasNext(); ) {
            String path = it.next();
            rid = resfiles.get(path);
            String sqlstr = null;
            // Matches any key whose path contains "silence"; its local name is the key itself.
            if (path.contains("silence")) {
               data = path;
               silentmp3 = folder + data;
            } else {
               String sql = checkinsql(myDB, path, null, folder, null);
               if (sql == null)
                  continue;
               sqlstr = sql.substring(sql.indexOf('=') + 1);
               data = sql.substring(0, sql.indexOf('='));
            }
   
            FileOutputStream fo = null;
            InputStream r = null;
            try {
               File created = new File(folder + data);
               // A file that already exists is neither copied nor registered, so its SQL runs only
               // when the copy was made here.
               if (!created.exists()) {                  
                  // data holds no folder part, so this creates the storage folder itself when it
                  // is missing.
                  created.getParentFile().mkdirs();
                  created.createNewFile();
                  fo = new FileOutputStream(created);
   
                  byte[] inbuf = new byte[4096];
                  int insize;
                  r = act.getResources().openRawResource(rid);
                  // Reads until read returns -1 and skips zero-length reads.
                  while ((insize = r.read(inbuf)) >= 0) {
                     if (insize > 0)
                        fo.write(inbuf, 0, insize);
                  }
                  r.close();
                  fo.flush();
                  fo.close();
                  // Runs only after the whole resource has been written and closed, so a partly
                  // copied file never gets a row.
                  if (sqlstr != null)
                     myDB.execSQL(sqlstr);
               }
            } catch (Exception e3) { // Ignore if no assets around
               // but drop a partial copy, which the exists check would keep on every later run
               new File(folder + data).delete();
            } finally {
               try { if (r != null) r.close(); } catch (Exception e4) { }
               try { if (fo != null) fo.close(); } catch (Exception e4) { }
            }
         }
      } catch (Exception e) {
         Log.e("Coachinator", "REAlIZE RESOURCE ERROR "+e);
      } finally {
         if (myDB != null)
            myDB.close();
      }
   }

}
