// Stands in for the device's media store: the ContentProvider for authority "media" (MediaStore).
package kr.valnofen.tomplayerfull.stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The media store over an in-memory SQLite database. Rows of audio, video and images are the files
 * that DeviceHost indexes; albums and artists are derived from the audio rows; playlists and their
 * members are written by the app. Volumes "external" and "internal" are both matched; "internal"
 * (the system's own sounds) is empty.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5,
			ARTIST_ID = 6, ARTIST_ALBUMS = 7, PLAYLISTS = 8, PLAYLIST_ID = 9, MEMBERS = 10,
			MEMBER_ID = 11, VIDEO = 12, VIDEO_ID = 13, IMAGES = 14, IMAGE_ID = 15;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = MediaStore.AUTHORITY;
		// The volume segment is a wildcard, so any volume name matches and reads as external,
		// whereas the device's media provider rejects a volume it does not know.
		MATCHER.addURI(a, "*/audio/media", AUDIO);
		MATCHER.addURI(a, "*/audio/media/#", AUDIO_ID);
		MATCHER.addURI(a, "*/audio/albums", ALBUMS);
		MATCHER.addURI(a, "*/audio/albums/#", ALBUM_ID);
		MATCHER.addURI(a, "*/audio/artists", ARTISTS);
		MATCHER.addURI(a, "*/audio/artists/#", ARTIST_ID);
		MATCHER.addURI(a, "*/audio/artists/#/albums", ARTIST_ALBUMS);
		MATCHER.addURI(a, "*/audio/playlists", PLAYLISTS);
		MATCHER.addURI(a, "*/audio/playlists/#", PLAYLIST_ID);
		MATCHER.addURI(a, "*/audio/playlists/#/members", MEMBERS);
		MATCHER.addURI(a, "*/audio/playlists/#/members/#", MEMBER_ID);
		MATCHER.addURI(a, "*/video/media", VIDEO);
		MATCHER.addURI(a, "*/video/media/#", VIDEO_ID);
		MATCHER.addURI(a, "*/images/media", IMAGES);
		MATCHER.addURI(a, "*/images/media/#", IMAGE_ID);
	}

	private static final String AUDIO_COLS = "_data, _display_name, _size, mime_type, date_added,"
			+ " date_modified, title, title_key, duration, track, year, composer, is_music,"
			+ " is_ringtone, is_notification, is_alarm, is_podcast, album, album_id, album_key,"
			+ " artist, artist_id, artist_key";
	/** The albums of the audio rows; album art is never known (the app shows its default). */
	private static final String ALBUM_COLS = "album_id AS _id, album_id, album, album_key,"
			+ " MAX(artist) AS artist, NULL AS album_art, COUNT(*) AS numsongs,"
			+ " MIN(year) AS minyear, MAX(year) AS maxyear";

	private SQLiteDatabase m_oDb;
	private long m_nLastDateAdded;

	@Override
	public boolean onCreate() {
		// The database lives only in memory, so everything indexed or written is lost with this
		// provider instance, whereas a device keeps its media store on disk.
		m_oDb = SQLiteDatabase.create(null);
		m_oDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
				+ " _display_name TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER,"
				+ " date_modified INTEGER, title TEXT, title_key TEXT, duration INTEGER, track INTEGER,"
				+ " year INTEGER, composer TEXT, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
				+ " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
				+ " is_podcast INTEGER DEFAULT 0, album TEXT, album_id INTEGER, album_key TEXT,"
				+ " artist TEXT, artist_id INTEGER, artist_key TEXT)");
		// Album and artist ids stay the same for a name across scans.
		m_oDb.execSQL("CREATE TABLE album_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
		m_oDb.execSQL("CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
		for (String t : new String[] { "video", "images" }) {
			m_oDb.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
					+ " _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER,"
					+ " date_modified INTEGER, duration INTEGER, mini_thumb_magic INTEGER,"
					+ " bucket_id TEXT, bucket_display_name TEXT)");
		}
		m_oDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
				+ " _data TEXT, date_added INTEGER, date_modified INTEGER)");
		m_oDb.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		m_oDb.execSQL("CREATE VIEW albums AS SELECT " + ALBUM_COLS + " FROM audio WHERE is_music = 1"
				+ " GROUP BY album_id");
		m_oDb.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist, artist_key,"
				+ " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
				+ " FROM audio WHERE is_music = 1 GROUP BY artist_id");
		m_oDb.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id, m.audio_id,"
				+ " m.play_order, " + AUDIO_COLS.replaceAll("(\\w+)", "a.$1")
				+ " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = MATCHER.match(uri);
		String from = table(match);
		String where = "1";
		List<String> args = new ArrayList<String>();
		switch (match) {
		case AUDIO_ID: case ALBUM_ID: case ARTIST_ID: case PLAYLIST_ID: case VIDEO_ID: case IMAGE_ID:
		case MEMBER_ID:
			where = "_id = ?";
			args.add(uri.getLastPathSegment());
			if (match == MEMBER_ID) {
				where += " AND playlist_id = ?";
				args.add(uri.getPathSegments().get(3));
			}
			break;
		case MEMBERS:
			where = "playlist_id = ?";
			args.add(uri.getPathSegments().get(3));
			break;
		case ARTIST_ALBUMS:
			// Like the device, the albums of one artist are grouped from the audio rows, so the
			// rows also carry a title (the app sorts them by it).
			from = "(SELECT " + ALBUM_COLS.replace("COUNT(*) AS numsongs",
					"(SELECT COUNT(*) FROM audio b WHERE b.album_id = audio.album_id) AS numsongs")
					+ ", SUM(artist_id = ?) AS numsongs_by_artist, MIN(title) AS title FROM audio"
					+ " WHERE is_music = 1 AND album_id IN (SELECT album_id FROM audio WHERE artist_id = ?)"
					+ " GROUP BY album_id)";
			args.add(uri.getPathSegments().get(3));
			args.add(uri.getPathSegments().get(3));
			break;
		}
		if (match == MEMBERS || match == MEMBER_ID) from = "members";
		// Only query treats the internal volume as empty; insert, update and delete on an internal
		// URI change the same tables that external uses.
		if (isInternal(uri)) where = "0";
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(projection == null ? "*" : String.join(", ", projection));
		sql.append(" FROM ").append(from).append(" WHERE (").append(where).append(")");
		if (selection != null && selection.length() > 0) sql.append(" AND (").append(selection).append(")");
		if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
		// The app appends "LIMIT n" to some sort orders; SQL takes it as it stands.
		if (sortOrder != null && sortOrder.length() > 0) sql.append(" ORDER BY ").append(sortOrder);
		return m_oDb.rawQuery(sql.toString(), args.toArray(new String[0]));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		ContentValues v = new ContentValues(values);
		switch (match) {
		case PLAYLISTS:
			if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
			break;
		case MEMBERS:
			v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
			break;
		case AUDIO:
			fillAudio(v);
			// Band levels are kept per audio session and shared by every Equalizer on it, whereas
			// Robolectric's own ShadowAudioEffect keeps the parameters that were set per effect
			// instance.
			break;
		case VIDEO: case IMAGES:
			fillFile(v);
			break;
		default:
			throw new UnsupportedOperationException("insert " + uri);
		}
		// Insert, update and delete call no notifyChange, and query sets no notification URI on
		// its cursor, so ContentObservers of media URIs hear nothing here, unlike on a device,
		// whose media provider notifies them.
		long id = m_oDb.insert(table(match), null, v);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		String where = idWhere(uri, match);
		ContentValues v = new ContentValues(values);
		if (match == AUDIO || match == AUDIO_ID) fillAudio(v);
		return m_oDb.update(table(match), v, and(where, selection), args(uri, match, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		String where = idWhere(uri, match);
		String[] a = args(uri, match, selectionArgs);
		if (match == PLAYLISTS || match == PLAYLIST_ID) {
			m_oDb.execSQL("DELETE FROM playlist_members WHERE playlist_id IN (SELECT _id FROM playlists WHERE "
					+ and(where, selection) + ")", a == null ? new String[0] : a);
		}
		int n = m_oDb.delete(table(match), and(where, selection), a);
		if (match == AUDIO || match == AUDIO_ID) dropLostMembers();
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// This method always returns null, whereas the device's media provider answers a MIME type
		// for its item and directory URIs.
		return null;
	}

	// ===========================================================
	// Indexing (called by DeviceHost)
	// ===========================================================

	/** True when the file is indexed with this modification time and size. */
	boolean isCurrent(String table, File f) {
		Cursor c = m_oDb.rawQuery("SELECT _id FROM " + table + " WHERE _data = ? AND date_modified = ? AND _size = ?",
				new String[] { f.getPath(), String.valueOf(f.lastModified() / 1000), String.valueOf(f.length()) });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/** Adds or refreshes the row of one file (by its _data); a known file keeps its id. */
	void index(String table, ContentValues v) {
		if (table.equals("audio")) fillAudio(v); else fillFile(v);
		if (m_oDb.update(table, v, "_data = ?", new String[] { v.getAsString("_data") }) == 0) {
			m_oDb.insert(table, null, v);
		}
	}

	/** The paths of all indexed files of a table. */
	List<String> paths(String table) {
		List<String> list = new ArrayList<String>();
		Cursor c = m_oDb.rawQuery("SELECT _data FROM " + table, null);
		while (c.moveToNext()) list.add(c.getString(0));
		c.close();
		return list;
	}

	/** Removes the row of a file that is gone, and its playlist entries. */
	void remove(String table, String path) {
		m_oDb.delete(table, "_data = ?", new String[] { path });
		dropLostMembers();
	}

	/** The stored duration of an audio/video row by id or by path, or -1. */
	long duration(String table, String id, String path) {
		Cursor c = m_oDb.rawQuery("SELECT duration FROM " + table + " WHERE " + (id != null ? "_id" : "_data")
				+ " = ?", new String[] { id != null ? id : path });
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	// ===========================================================
	// Helpers
	// ===========================================================

	private static String table(int match) {
		switch (match) {
		case AUDIO: case AUDIO_ID: return "audio";
		case ALBUMS: case ALBUM_ID: return "albums";
		case ARTISTS: case ARTIST_ID: return "artists";
		case PLAYLISTS: case PLAYLIST_ID: return "playlists";
		case MEMBERS: case MEMBER_ID: return "playlist_members";
		case VIDEO: case VIDEO_ID: return "video";
		case IMAGES: case IMAGE_ID: return "images";
		case ARTIST_ALBUMS: return null;
		default: throw new IllegalArgumentException("Unknown URI");
		}
	}

	private static boolean isInternal(Uri uri) {
		return "internal".equals(uri.getPathSegments().get(0));
	}

	/** The rows that the URI itself names (by its _id, or its playlist for members). */
	private static String idWhere(Uri uri, int match) {
		switch (match) {
		case AUDIO_ID: case PLAYLIST_ID: case VIDEO_ID: case IMAGE_ID: case MEMBER_ID:
			return "_id = ?";
		case MEMBERS:
			return "playlist_id = ?";
		default:
			return null;
		}
	}

	private static String[] args(Uri uri, int match, String[] selectionArgs) {
		if (idWhere(uri, match) == null) return selectionArgs;
		String id = match == MEMBERS ? uri.getPathSegments().get(3) : uri.getLastPathSegment();
		List<String> a = new ArrayList<String>();
		a.add(id);
		if (selectionArgs != null) a.addAll(Arrays.asList(selectionArgs));
		return a.toArray(new String[0]);
	}

	private static String and(String a, String b) {
		if (b == null || b.length() == 0) return a == null ? "1" : a;
		if (a == null) return b;
		return "(" + a + ") AND (" + b + ")";
	}

	private void dropLostMembers() {
		m_oDb.execSQL("DELETE FROM playlist_members WHERE audio_id NOT IN (SELECT _id FROM audio)");
	}

	/** Sort keys and album/artist ids, as the device derives them from the names. */
	private void fillAudio(ContentValues v) {
		if (v.containsKey("title")) v.put("title_key", MediaStore.Audio.keyFor(v.getAsString("title")));
		if (v.containsKey("album")) {
			v.put("album_key", MediaStore.Audio.keyFor(v.getAsString("album")));
			v.put("album_id", nameId("album_ids", v.getAsString("album")));
		}
		if (v.containsKey("artist")) {
			v.put("artist_key", MediaStore.Audio.keyFor(v.getAsString("artist")));
			v.put("artist_id", nameId("artist_ids", v.getAsString("artist")));
		}
		fillFile(v);
	}

	private void fillFile(ContentValues v) {
		String path = v.getAsString("_data");
		if (path != null && !v.containsKey("_display_name")) v.put("_display_name", new File(path).getName());
		if (!v.containsKey("date_added") && path != null && !isIndexed(path)) {
			// Strictly increasing, so "recently added" has a stable order.
			m_nLastDateAdded = Math.max(System.currentTimeMillis() / 1000, m_nLastDateAdded + 1);
			v.put("date_added", m_nLastDateAdded);
		}
	}

	private boolean isIndexed(String path) {
		for (String t : new String[] { "audio", "video", "images" }) {
			Cursor c = m_oDb.rawQuery("SELECT _id FROM " + t + " WHERE _data = ?", new String[] { path });
			boolean b = c.moveToFirst();
			c.close();
			if (b) return true;
		}
		return false;
	}

	private long nameId(String table, String name) {
		String n = name == null ? "" : name;
		Cursor c = m_oDb.rawQuery("SELECT _id FROM " + table + " WHERE name = ?", new String[] { n });
		try {
			if (c.moveToFirst()) return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put("name", n);
		return m_oDb.insert(table, null, v);
	}
}
