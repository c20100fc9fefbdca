/*
 * Keeps one SQLite table of played tracks and serves it as a content provider at CONTENT_URI.
 * onCreate opens the database once through the inner SQLiteOpenHelper, which creates the table on
 * first use and drops and rebuilds it when the version changes. That one handle in m_oDb then
 * serves every insert, query, update and delete. Update, delete and getType accept only the single
 * registered path and throw for any other, while insert and query never consult the matcher. Each
 * write notifies observers, so cursors returned by query can refresh.
 */
package kr.valnofen.tomplayerfull.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import kr.valnofen.tomplayerfull.util.Util;

public class PlayListDbHelper extends ContentProvider {
	private static final String	CLASS_TAG						= "PlayListDbHelper";

	public static final String	CONSTANTS_ID					= "_id";
	/**
	 * Lookup key that PlaylistHanlder uses to find a track's row; the schema puts no UNIQUE
	 * constraint on it, so one row per key holds only while callers check before inserting.
	 */
	public static final String	CONSTANTS_KEY					= "MUSIC_KEY";
	public static final String	CONSTANTS_TITLE					= "title";
	public static final String	CONSTANTS_TITLE_KEY				= "title_key";
	public static final String	CONSTANTS_ALBUM					= "album";
	public static final String	CONSTANTS_DURATION				= "duration";
	public static final String	CONSTANTS_ARTIST				= "artist";
	public static final String	CONSTANTS_DATA					= "_data";
	public static final String	CONSTANTS_ALBUM_ID				= "album_id";
	public static final String	CONSTANTS_ARTIST_ID				= "artist_id";
	/**
	 * Epoch milliseconds of the last play, and below it the play count; PlaylistHanlder writes
	 * both and sorts on them.
	 */
	public static final String	CONSTANTS_TIME					= "MUSIC_TIME";

	public static final String	CONSTANTS_COUNT					= "MUSIC_COUNT";

	private static final String	CONSTANTS_DATABASE_NAME			= "myplaylistdb";
	private static final String	CONSTANTS_DATABASE_TABLE		= "myplaylistdbtable";
	/**
	 * Raising this number makes onUpgrade drop the table, which discards all stored history.
	 */
	private static final int	CONSTANTS_DATABASE_VERSION		= 1;

	private static final String	PROVIDER_NAME					= "kr.valnofen.tomplayerfull.provider.PlayListDbHelper";

	/**
	 * The matcher registers only this exact path, so a row URI returned by insert, such as
	 * ".../PlayListDbHelper/5", gets NO_MATCH and is rejected by update, delete and getType.
	 */
	public static final Uri		CONTENT_URI						= Uri.parse("content://" + PROVIDER_NAME + "/PlayListDbHelper");

	// This Constants equal the database column
	private static final String	CONSTANTS_DATABASE_CREATE_COL	= " ( "
																+ CONSTANTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
																+ CONSTANTS_KEY + " TEXT NOT NULL, "
																+ CONSTANTS_TITLE + " TEXT NOT NULL, "
																+ CONSTANTS_TITLE_KEY + " TEXT, "
																+ CONSTANTS_DATA + " TEXT NOT NULL, "
																+ CONSTANTS_ALBUM + " TEXT, "
																+ CONSTANTS_ALBUM_ID + " TEXT, "
																+ CONSTANTS_ARTIST + " TEXT, "
																+ CONSTANTS_ARTIST_ID + " TEXT, "
																+ CONSTANTS_DURATION + " TEXT, "
																+ CONSTANTS_TIME + " INTEGER, "
																+ CONSTANTS_COUNT + " INTEGER "
																+ ") ";

	private static final String	CONSTANTS_DATABASE_CREATE		= " CREATE TABLE " + CONSTANTS_DATABASE_TABLE + CONSTANTS_DATABASE_CREATE_COL;

	private static final String	CONSTANTS_DATABASE_DROP			= " DROP TABLE IF EXISTS " + CONSTANTS_DATABASE_TABLE;

	private static final int	LISTS							= 1;

	/**
	 * With NO_MATCH as the root code, any unregistered URI yields -1 and lands in the default
	 * branches.
	 */
	private static final UriMatcher	m_poURIMatcher						= new UriMatcher(UriMatcher.NO_MATCH);

	static {
		m_poURIMatcher.addURI(PROVIDER_NAME, "PlayListDbHelper", LISTS);
	}

	/**
	 * Shared by all CRUD methods; it stays null when opening fails in onCreate.
	 */
	private SQLiteDatabase	m_oDb							= null;

	@Override
	public boolean onCreate() {

		try {
			Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
			Context context = getContext();

			DatabaseHelper dbHelper = new DatabaseHelper(context);
			// On first run this call triggers DatabaseHelper.onCreate, which builds the table
			// before any query can reach it.
			m_oDb = dbHelper.getWritableDatabase();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// A false result tells the platform that the provider failed to start.
		return (m_oDb != null);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Util.dLog(CLASS_TAG, ">>> [insert] <<<");

		// SQLite returns -1 on failure, for example when MUSIC_KEY, title or _data (all NOT NULL)
		// is missing; AUTOINCREMENT ids start at 1, so the check below separates success from
		// failure.
		long rowID = m_oDb.insert(CONSTANTS_DATABASE_TABLE, "", values);

		if (rowID > 0) {
			Uri poUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			// The notification goes to the new row's URI, not to the collection URI that callers
			// pass in.
			getContext().getContentResolver().notifyChange(poUri, null);
			Log.d(CLASS_TAG, "insert" + "...END");
			return poUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Util.dLog(CLASS_TAG, ">>> [delete] <<<");
		int count = 0;

		switch (m_poURIMatcher.match(uri)) {
			case LISTS:
				// A null selection deletes every row, and count then reports how many rows were
				// removed.
				count = m_oDb.delete(CONSTANTS_DATABASE_TABLE, selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				Log.d(CLASS_TAG, "delete" + "...END");
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		Util.dLog(CLASS_TAG, ">>> [getType] <<<");

		switch (m_poURIMatcher.match(uri)) {
			case LISTS:
				// Returns a directory type because only the collection URI is supported.
				return "vnd.android.cursor.dir/" + PROVIDER_NAME;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	// column projection DB 컬럼 제너레이터, selection 쿼리, sortOrder 소팅기준
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Util.dLog(CLASS_TAG, ">>> [query] <<<");
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		qBuilder.setTables(CONSTANTS_DATABASE_TABLE);

		// Group, having and limit are null, so callers that want a row limit append "LIMIT n" to
		// sortOrder, which is placed after ORDER BY.
		Cursor resultCursor = qBuilder.query(m_oDb, projection, selection, selectionArgs, null, null, sortOrder, null);
		// Ties the cursor to the caller's URI so that notifyChange calls from the write methods
		// can re-trigger loaders watching it.
		resultCursor.setNotificationUri(getContext().getContentResolver(), uri);

		return resultCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Util.dLog(CLASS_TAG, ">>> [update] <<<");
		int count = 0;

		switch (m_poURIMatcher.match(uri)) {
			case LISTS:
				// Returns the number of matched rows; a null selection updates the whole table.
				count = m_oDb.update(CONSTANTS_DATABASE_TABLE, values, selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				Log.d(CLASS_TAG, "update" + "...END");
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	// OPEN SQLITE HELPER //
	private class DatabaseHelper extends SQLiteOpenHelper {
		private static final String	CLASS_TAG	= "DatabaseHelper";
		
		/**
		 * Fixed name and version; if the version differs from the one on disk, onUpgrade runs.
		 */
		DatabaseHelper(Context context) {
			super(context, CONSTANTS_DATABASE_NAME, null, CONSTANTS_DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
			db.execSQL(CONSTANTS_DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Util.dLog(CLASS_TAG, ">>> [onUpgrade] <<<");
			Log.w(CLASS_TAG, String.format("Upgrading database from version %d to %d which will destroy all old data", oldVersion, newVersion));

			// Drops and then recreates instead of migrating, so an upgrade leaves an empty table.
			db.execSQL(CONSTANTS_DATABASE_DROP);
			onCreate(db);
		}
	}
}
