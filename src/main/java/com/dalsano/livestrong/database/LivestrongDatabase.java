/*
 * Keeps, in a local SQLite table, which gift ids each constituent has marked as thanked.
 * saveThanked writes the flagged gifts for one consId, and loadThanked sets the flag again on
 * matching gifts in a map keyed by id. Each call opens and closes its own database handle, and
 * errors are printed rather than passed to the caller.
 */
package com.dalsano.livestrong.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalsano.livestrong.api.LivestrongGift;

import java.util.List;
import java.util.Map;

public class LivestrongDatabase {
	private static final String TAG = "LivestrongDatabase";

	private static final String DBNAME = "LIVESTRONG";

	private static final int DBVERSION = 1;

	private static final boolean DBG = true;

	private Context context;

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DBNAME, null, DBVERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// Dropping first means onUpgrade, which calls onCreate, discards all stored
				// thanked rows.
				db.execSQL("DROP TABLE IF EXISTS thanked_gifts;");
				db.execSQL("CREATE TABLE IF NOT EXISTS thanked_gifts (" + "id INTEGER PRIMARY KEY," + "id_cons INT" + ");");
			} catch (Exception e) {
				Log.e(TAG, "Error " + e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("DB", "Upgrade " + oldVersion + " to " + newVersion);
			onCreate(db);
		}
	}

	public LivestrongDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Only gifts already in the map are flagged; stored ids with no matching gift are ignored, and
	 * gifts not stored keep their current flag.
	 */
	public void loadThanked(String consId, Map<Integer, LivestrongGift> gifts) {
		DatabaseHelper mOpenHelper;
		SQLiteDatabase myDB = null;
		Cursor cursor = null;

		try {
			mOpenHelper = new DatabaseHelper(context);
			myDB = mOpenHelper.getWritableDatabase();

			cursor = myDB.rawQuery("SELECT * FROM thanked_gifts WHERE id_cons = ?", new String[] { consId });

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				// Column 0 is id, per the table definition.
				LivestrongGift gift = gifts.get(cursor.getInt(0));

				if (gift != null) {
					gift.setThanked(true);
				}

				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (myDB != null) {
				myDB.close();
			}
		}
	}

	/**
	 * Replaces the stored rows for this consId with exactly the gifts whose thanked flag is set,
	 * so unflagged gifts drop out.
	 */
	public void saveThanked(String consId, List<LivestrongGift> gifts) {
		DatabaseHelper mOpenHelper;
		SQLiteDatabase myDB = null;

		try {
			mOpenHelper = new DatabaseHelper(context);
			myDB = mOpenHelper.getWritableDatabase();

			myDB.execSQL("DELETE FROM thanked_gifts WHERE id_cons = ?", new String[] { consId });

			for (LivestrongGift gift : gifts) {
				if (gift.isThanked()) {
					myDB.execSQL("INSERT INTO thanked_gifts (id, id_cons) VALUES (?, ?)", new String[] { String.valueOf(gift.getId()), consId });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (myDB != null) {
				myDB.close();
			}
		}
	}
}
