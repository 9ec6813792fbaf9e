// Stand-in for the host's media store: a ContentProvider for authority "media" over SQLite, scanned from a folder.
package com.dalsano.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class MediaStub extends ContentProvider {
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT, album_id INT,"
				+ " duration INT, is_music INT DEFAULT 1, is_ringtone INT DEFAULT 0)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE, album_art TEXT)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
		db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INT, audio_id INT, play_order INT)");
		return true;
	}

	/** Adds the audio files of the folder (named "Artist - Title.ext") and its .m3u playlists. */
	public void scan(File folder) throws Exception {
		File[] files = folder.listFiles();
		if (files == null) return;
		java.util.Arrays.sort(files);
		for (File f : files) {
			String n = f.getName();
			if (!n.matches(".*\\.(mp3|wav)")) continue;
			String base = n.substring(0, n.lastIndexOf('.'));
			// Artist and title come from the file name, and each artist gets one albums row named
			// after the artist, whereas the real media scanner reads these from the file's tags.
			String artist = base.contains(" - ") ? base.substring(0, base.indexOf(" - ")) : "<unknown>";
			String title = base.substring(base.indexOf(" - ") < 0 ? 0 : base.indexOf(" - ") + 3);
			File art = new File(folder, artist + ".png");
			db.execSQL("INSERT OR IGNORE INTO albums (album, album_art) VALUES (?, ?)",
					new Object[] {artist, art.exists() ? art.getPath() : null});
			db.execSQL("INSERT INTO audio (_data, title, artist, album_id, duration) VALUES (?, ?, ?,"
					+ " (SELECT _id FROM albums WHERE album = ?), ?)",
					new Object[] {f.getPath(), title, artist, artist, durationMillis(f)});
		}
		for (File f : files) {
			if (!f.getName().endsWith(".m3u")) continue;
			db.execSQL("INSERT INTO playlists (name, _data) VALUES (?, ?)",
					new Object[] {f.getName().replace(".m3u", ""), f.getPath()});
			int order = 0;
			for (String line : Files.readAllLines(f.toPath())) {
				if (line.isBlank() || line.startsWith("#")) continue;
				db.execSQL("INSERT INTO members (playlist_id, audio_id, play_order) SELECT"
						+ " (SELECT max(_id) FROM playlists), _id, ? FROM audio WHERE _data = ?",
						new Object[] {order++, new File(folder, line.trim()).getPath()});
			}
		}
	}

	/** Length of a WAV file from its format, of an MP3 file from its MPEG-1 Layer III frame headers. */
	public static int durationMillis(File f) throws Exception {
		if (f.getName().endsWith(".wav")) {
			AudioFileFormat ff = AudioSystem.getAudioFileFormat(f);
			return (int) (ff.getFrameLength() * 1000L / (long) ff.getFormat().getFrameRate());
		}
		int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
		int[] rates = {44100, 48000, 32000};
		long samples = 0, rate = 44100;
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			byte[] h = new byte[4];
			long pos = 0;
			while (pos + 4 <= in.length()) {
				in.seek(pos);
				in.readFully(h);
				int b = (h[2] >> 4) & 15, s = (h[2] >> 2) & 3;
				if ((h[0] & 0xff) != 0xff || (h[1] & 0xfe) != 0xfa || b == 0 || b == 15 || s == 3) break;
				rate = rates[s];
				pos += 144L * kbps[b] * 1000 / rate + ((h[2] >> 1) & 1);
				samples += 1152;
			}
		}
		return (int) (samples * 1000 / rate);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> p = uri.getPathSegments(); // external, audio, media|albums|playlists[, id, members]
		// The volume segment is ignored, so internal and external URIs read the same tables,
		// unlike MediaStore, which keeps them apart.
		String table = p.get(2);
		if (table.equals("media")) table = "audio";
		if (p.size() >= 5 && p.get(4).equals("members")) {
			table = "(SELECT audio.*, members._id AS member_id, members.audio_id, members.play_order FROM members"
					+ " JOIN audio ON audio._id = members.audio_id WHERE playlist_id = " + Long.parseLong(p.get(3)) + ")";
			if (order == null) order = "play_order";
		} else if (p.size() >= 4) {
			selection = "_id = " + Long.parseLong(p.get(3)) + (selection == null ? "" : " AND (" + selection + ")");
		}
		String cols = projection == null ? "*" : String.join(", ", projection);
		return db.rawQuery("SELECT " + cols + " FROM " + table + (selection == null ? "" : " WHERE " + selection)
				+ (order == null ? "" : " ORDER BY " + order), args);
	}

	@Override
	public String getType(Uri uri) {
		// Null here, while the real media provider returns MIME types such as
		// vnd.android.cursor.dir/audio.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes always throw here, while MediaStore accepts inserts, updates and deletes, for
		// example of playlists.
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("read-only");
	}
}
