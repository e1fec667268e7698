/*
 * Wraps one SQLite table of timers behind an open and close lifecycle. open() must run before any
 * insert, update, delete or fetch, because those calls use the database it opens, and close()
 * releases it. Every write builds its values through one shared helper, so each write sets all
 * four data columns. Reads turn each row into a TimerData object.
 */
package telvetro.toolbox.timer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import telvetro.toolbox.timer.object.TimerData;

/**
 * SQLite storage of the timers. Nothing uses the context before open(), as the list creates this
 * before it has one.
 */
public class TimerDBAdapter {
	private static final String DATABASE_NAME = "timer.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "timer";
	private static final String KEY_ROWID = "_id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_TOTAL_SEC = "total_sec";
	private static final String KEY_REMAIN_MILLIS = "remain_millis";
	private static final String KEY_EXTRA = "extra";
	/**
	 * AUTOINCREMENT keeps row ids rising and never reuses them, so ordering by id gives insertion
	 * order even after deletes.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE + " ("
			+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_TITLE + " TEXT, "
			+ KEY_TOTAL_SEC + " INTEGER NOT NULL, "
			+ KEY_REMAIN_MILLIS + " INTEGER NOT NULL, "
			+ KEY_EXTRA + " TEXT);";

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public TimerDBAdapter(Context ctx) {
		mCtx = ctx;
	}

	public TimerDBAdapter open() {
		mDbHelper = new DatabaseHelper(mCtx);
		// The first call creates the file and runs onCreate to make the table; later calls reuse
		// the existing file.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closes through the helper, which closes the database it handed out; calling this before
		// open() throws, because the helper is still null.
		mDbHelper.close();
	}

	public long insertTimerRow(String title, int totalSec, long remainMillis, String extra) {
		// Returns the new row id, or -1 when SQLite reports an error.
		return mDb.insert(TABLE, null, timerValues(title, totalSec, remainMillis, extra));
	}

	public boolean updateTimerRow(long rowId, String title, int totalSec, long remainMillis, String extra) {
		// True only when a row with that id existed; an unknown id changes nothing and returns
		// false.
		return mDb.update(TABLE, timerValues(title, totalSec, remainMillis, extra),
				KEY_ROWID + " = ?", new String[]{String.valueOf(rowId)}) > 0;
	}

	public boolean deleteTimerRow(long rowId) {
		return mDb.delete(TABLE, KEY_ROWID + " = ?", new String[]{String.valueOf(rowId)}) > 0;
	}

	// In the order they were added; none is counting.
	public ArrayList<TimerData> fetchAllTimerList() {
		ArrayList<TimerData> timers = new ArrayList<TimerData>();
		// The projection leaves out the extra column, and its order fixes the column indexes read
		// below.
		Cursor c = mDb.query(TABLE, new String[]{KEY_ROWID, KEY_TITLE, KEY_TOTAL_SEC, KEY_REMAIN_MILLIS},
				null, null, null, null, KEY_ROWID + " ASC");
		while (c.moveToNext()) {
			// Indexes 0 to 3 follow the projection: id, title, total seconds, remaining millis. A
			// null title comes back as null.
			timers.add(new TimerData(c.getLong(0), c.getString(1), c.getInt(2), c.getLong(3)));
		}
		c.close();
		return timers;
	}

	private ContentValues timerValues(String title, int totalSec, long remainMillis, String extra) {
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, title);
		values.put(KEY_TOTAL_SEC, totalSec);
		values.put(KEY_REMAIN_MILLIS, remainMillis);
		values.put(KEY_EXTRA, extra);
		return values;
	}
}
