package com.obdator.security.browser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Browser;

import com.obdator.security.Log;

import java.util.Calendar;
import java.util.Date;

/**
 * Stores browsing history and bookmarks in a local SQLite database.
 */
public class SiteHistoryDatabase {
	private static final String TAG = "WebrootSecurity";
	private static final String DATABASE_NAME = "sites";
	/**
	 * Raising this runs onUpgrade, which drops the table and erases all history and bookmarks.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "history_table";

	public static final String FIELD_KEY_ID = "_id";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_URL = "url";
	public static final String FIELD_VISITS = "visits";
	public static final String FIELD_DATE = "date";
	public static final String FIELD_BOOKMARK = "bookmark";
	public static final String FIELD_FAVICON = "favicon";

	private SQLiteDatabase m_db;
	private Context m_context;
	private final SiteHistoryDbHelper m_dbHelper;

	public SiteHistoryDatabase(Context context) {
		m_context = context;
		m_dbHelper = new SiteHistoryDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Open the database
	 * @return void
	 */
	public void open() {
		// Old history is pruned on every writable open. If the writable open throws, a readable
		// handle is used and nothing is pruned.
		try {
			m_db = m_dbHelper.getWritableDatabase();
			truncateHistory();
		} catch (SQLiteException e) {
			Log.w(TAG, "open database exception caught:" + e.getMessage(), e);
			m_db = m_dbHelper.getReadableDatabase();
		}
	}

	/**
	 * Closes the database connection
	 * @return void
	 */
	public void close() {
		// open() must run first, because m_db is only set there.
		m_db.close();
	}

	/**
	 * Gets a cursor for the history table
	 * @return Cursor
	 */
	public Cursor getHistoryCursor() {
		return m_db.query(TABLE_NAME, null, null, null, null, null, null);
	}

	/**
	 * Returns the 'id' of the record matching the given url
	 * @param url full url of the record you are looking for
	 * @param oldUrl not used
	 * @return integer id value for the record with the given url. Returns -1 if nothing is found
	 */
	public int lookupIdByUrl(String url, String oldUrl) {
		int result = -1;
		// A null url returns -1 without running a query.
		if (url != null) { 
			// Get a list of all records matching the url
			Cursor c = m_db.query(TABLE_NAME, null, FIELD_URL + " = ?", new String[] { url }, null, null, null);
			if (c != null) {
				try {
					// Return the id of the record
					if (c.moveToFirst()) {
						// When several rows share one url, only the first returned row's id is
						// used.
						result = c.getInt(c.getColumnIndex(FIELD_KEY_ID));
					}
				} finally {
					c.close();
				}
			}
		}
		return result;
	}

	/**
	 * Returns the visit count of the record with the given id
	 * @param id id of the record
	 * @return the stored visit count, or null when no record has that id
	 */
	public Integer lookupVisitsById(int id) {
		Integer result = null;
		Cursor c = m_db.query(TABLE_NAME, new String[] { FIELD_VISITS }, FIELD_KEY_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					result = c.getInt(0);
				}
			} finally {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Inserts a record into the history table
	 * @param title - the title of the page
	 * @param url - full url of the page
	 * @param favicon - byte array representing the favicon. open using BitmapFactory
	 * @param accessDate
	 * @param numVisits
	 * @param isBookmark
	 */
	public long insertHistoryRecord(String title, String url, byte[] favicon, Long accessDate, int numVisits, int isBookmark) {
		long result = -1;
		try {

			// title is declared not null in the schema, so null becomes an empty string.
			if (title == null) {
				title = "";
			}
			// begin the SQL insert procedure
			ContentValues newValues = new ContentValues();
			newValues.put(FIELD_TITLE, title);
			newValues.put(FIELD_URL, url);
			newValues.put(FIELD_FAVICON, favicon);
			newValues.put(FIELD_DATE, accessDate);
			newValues.put(FIELD_VISITS, numVisits);
			newValues.put(FIELD_BOOKMARK, isBookmark);

			// insert returns the new row id, or -1 on failure.
			result = m_db.insert(TABLE_NAME, null, newValues);
		} catch (SQLiteException e) {
			Log.w(TAG, "insert into database exception caught: " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Updates a record in the history table
	 * @param id - the id of the record to update
	 * @param title - the title of the page
	 * @param url - full url of the page
	 * @param favicon - byte array representing the favicon. open using BitmapFactory
	 * @param accessDate
	 * @param numVisits
	 * @param isBookmark
	 */
	public long updateHistoryRecord(int id, String title, String url, byte[] favicon, Long accessDate, Integer numVisits, Integer isBookmark) {
		String where = FIELD_KEY_ID + " = " + id;
		long result = -1;
		if (title == null) {
			title = "";
		}
		try {
	        // begin the SQL update procedure
	        ContentValues newValues = new ContentValues();
			newValues.put(FIELD_TITLE, title);
			newValues.put(FIELD_URL, url);
			newValues.put(FIELD_FAVICON, favicon);
	        // accessDate works only as a switch: any non-null value stores the current time, not
	        // the given value. The 0 passed by importStockBookmarks therefore becomes now.
	        if (accessDate != null) {
	        	newValues.put(FIELD_DATE, (new Date()).getTime());
	        }
			// A null count or flag leaves that column unchanged.
			if (numVisits != null) newValues.put(FIELD_VISITS, numVisits.intValue());
			if (isBookmark != null) newValues.put(FIELD_BOOKMARK, isBookmark.intValue());
			result = m_db.update(TABLE_NAME, newValues, where, null);
		} catch (SQLiteException e) {
			Log.w(TAG, "insert into database exception caught: " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Clears the bookmark flag of a record in the history table
	 * @param recordId - the id of the record
	 * @return The number of affected rows, or -1 if the record is not a bookmark
	 */
	public int deleteBookmarkRecord(int recordId) {
		int result = -1;
		String where = FIELD_KEY_ID + " = " + recordId;
		Cursor c = m_db.query(TABLE_NAME, null, where, null, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					// Only the flag is cleared, and the row stays as a history entry. Returns -1
					// when the id is missing or the row is not a bookmark.
					if (c.getInt(c.getColumnIndex(FIELD_BOOKMARK)) == 1) {
						ContentValues newValues = new ContentValues();
						newValues.put(FIELD_BOOKMARK, 0);
						result = m_db.update(TABLE_NAME, newValues, where, null);
					}
				}
			} finally {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Removes a visit record. A bookmark row is kept with date and visits set to 0, which
	 * SiteAdapter shows as never visited; any other row is deleted. Returns -1 for an unknown id.
	 */
	public int deleteHistoryRecord(int recordId) {
		int result = -1;
		String where = FIELD_KEY_ID + " = " + recordId;
		Cursor c = m_db.query(TABLE_NAME, null, where, null, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					if (c.getInt(c.getColumnIndex(FIELD_BOOKMARK)) == 1) {
						ContentValues newValues = new ContentValues();
						newValues.put(FIELD_DATE, 0);
						newValues.put(FIELD_VISITS, 0);
						result = m_db.update(TABLE_NAME, newValues, where, null);
					} else {
						result = m_db.delete(TABLE_NAME, where, null);
					}
				}
			} finally {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Clears all of the records from the history table; bookmarks are kept with their date and visits reset
	 * @return The number of rows affected by the last update or delete, or -1 if there were none
	 */
	public int clearHistoryTable() {
		int result = -1;
		Cursor c = getHistoryCursor();
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						// Each row is handled by its own id, with the same rule as
						// deleteHistoryRecord.
						String where = FIELD_KEY_ID + " = " + c.getInt(c.getColumnIndex(FIELD_KEY_ID));
						if (c.getInt(c.getColumnIndex(FIELD_BOOKMARK)) == 1) {
							ContentValues newValues = new ContentValues();
							newValues.put(FIELD_DATE, 0);
							newValues.put(FIELD_VISITS, 0);
							result = m_db.update(TABLE_NAME, newValues, where, null);
						} else {
							result = m_db.delete(TABLE_NAME, where, null);
						}
						c.moveToNext();
					}
				}
			} finally {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Imports the stock bookmarks
	 * @return always -1
	 */
	public int importStockBookmarks() {
		// Get a list of all of the currently stored bookmarks in the stock list
		ContentResolver cr = m_context.getContentResolver();
		int result = -1;
		// This is the bookmark check string
		String where = Browser.BookmarkColumns.BOOKMARK + " = 1";
		String orderBy = Browser.BookmarkColumns.VISITS + " DESC";
		// These are the columns we will be pulling from the bookmark table
		String[] projection = new String[] { Browser.BookmarkColumns._ID, Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.URL, Browser.BookmarkColumns.VISITS, Browser.BookmarkColumns.DATE, Browser.BookmarkColumns.FAVICON };
		// Get a cursor of all of the stored bookmarks in the stock table
		Cursor c = cr.query(Browser.BOOKMARKS_URI, projection, where, null, orderBy);
		if (c != null) { // if the cursor exists
			try {
				// these will be used to pull information from the cursor
				int titleIndex = c.getColumnIndex(Browser.BookmarkColumns.TITLE);
				int urlIndex = c.getColumnIndex(Browser.BookmarkColumns.URL);
				int faviconIndex = c.getColumnIndex(Browser.BookmarkColumns.FAVICON);
				// move to the first record in the cursor
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) { // repeat until we are at the last record
						// check to see if this record already exists
						int id = lookupIdByUrl(c.getString(urlIndex), c.getString(urlIndex));
						if (id == -1) { // add the record
							insertHistoryRecord(c.getString(titleIndex), c.getString(urlIndex), c.getBlob(faviconIndex), new Long(0), 0, 1);
						} else { // update the record
							updateHistoryRecord(id, c.getString(titleIndex), c.getString(urlIndex), c.getBlob(faviconIndex), new Long(0), null, 1);
						}
						c.moveToNext();
					}
				}
			} finally {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Deletes old records from the history table
	 * @return The number of affected rows
	 */
	private int truncateHistory() {
		int result = -1;
		// Keep this in step with the 30 in the log message below.
		int days = 30;
		try {
			// Get a date
			Calendar historyDateLimit = Calendar.getInstance();
			historyDateLimit.setTime(new Date());
			// set the time to the midnight
			historyDateLimit.set(Calendar.HOUR_OF_DAY, 0);
			historyDateLimit.set(Calendar.MINUTE, 0);
			historyDateLimit.set(Calendar.SECOND, 0);
			historyDateLimit.set(Calendar.MILLISECOND, 0);
			// determine the date limit based off of input
			historyDateLimit.add(Calendar.DAY_OF_YEAR, -days);
			// add a where clause to delete old records
			String where = "(" + FIELD_BOOKMARK + " = 0 OR " + FIELD_BOOKMARK + " IS NULL) AND " + FIELD_DATE + " < " + historyDateLimit.getTimeInMillis();
			result = m_db.delete(TABLE_NAME, where, null);
			Log.v(TAG, String.format("Deleted %d history entries older than 30 days", new Object[] {result}));
		} catch (SQLiteException e) {
			Log.w(TAG, "truncate history exception caught: " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * This class extends SQLiteOpenHelper. Used to create, manage, and connect to the database
	 */
	private class SiteHistoryDbHelper extends SQLiteOpenHelper {
		public SiteHistoryDbHelper(Context c, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(c, name, factory, version);
		}

		/**
		 * title and url are required. SQLite gives the declared type "long" numeric affinity, so
		 * millisecond dates are stored as integers.
		 */
		private static final String CREATE_TABLE = "create table " + TABLE_NAME + " (" + 
				FIELD_KEY_ID + " integer primary key autoincrement, " + 
				FIELD_TITLE + " text not null, " + 
				FIELD_URL + " text not null, " + 
				FIELD_DATE + " long, " + 
				FIELD_VISITS + " integer, " +
				FIELD_BOOKMARK + " integer, " +
				FIELD_FAVICON + " blob);";
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.v("MyDBhelper onCreate", "Creating all the tables");
			try {
				db.execSQL(CREATE_TABLE);
			} catch (SQLiteException ex) {
				Log.w("Create table exception", ex.getMessage(), ex);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("TaskDBAdapter", "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("drop table if exists " + TABLE_NAME);
			onCreate(db);
		}
	}
}
