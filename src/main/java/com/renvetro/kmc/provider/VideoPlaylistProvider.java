/*
 * Stores video playlists and their tracks in two separate SQLite database files and exposes both
 * through content URIs under one authority. A static UriMatcher sorts each URI into one of four
 * cases: all playlists, one playlist, one playlist's tracks, or one track. Each of insert, query,
 * update and delete then hands off to a private helper that opens the matching database and limits
 * the SQL with ids read from the URI path. A new track gets a play_order one past the highest
 * already in its playlist, and deleting a playlist also removes its tracks. Insert, update and
 * delete finish by notifying content observers.
 */
package com.renvetro.kmc.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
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
import android.text.TextUtils;

import com.renvetro.kmc.tools.AppLog;

import java.util.List;

/**
 * Video Playlist Provider
 *
 */
public class VideoPlaylistProvider extends ContentProvider {

	/** Log tag string */
	private static final String TAG = VideoPlaylistProvider.class
			.getSimpleName();

	/** Table names */
	private static final String PLAYLISTS_TABLE_NAME = "videoplaylists";
	/**
	 * Each table name, with ".db" appended, also names its database file, so playlists and tracks
	 * live in two different files opened by two helpers.
	 */
	private static final String TRACKS_TABLE_NAME = "videoplaylisttracks";

	/** Database version */
	private static final int DATABASE_VERSION = 3;

	/**
	 * DatabaseHelper
	 *
	 */
	private static class PlaylistsDatabaseHelper extends SQLiteOpenHelper {

		/** Database name */
		private static final String DATABASE_NAME = PLAYLISTS_TABLE_NAME + ".db";

		/**
		 * The database file is not opened here; SQLiteOpenHelper opens it on the first
		 * get*Database call, and onCreate or onUpgrade runs then if the stored version differs
		 * from DATABASE_VERSION.
		 */
		public PlaylistsDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is INTEGER PRIMARY KEY, so SQLite makes it the rowid and the value returned by
			// db.insert is the new _id.
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(PLAYLISTS_TABLE_NAME);
			sql.append(" (").append("_id")
					.append(" INTEGER PRIMARY KEY,");
			sql.append("name").append(" TEXT NOT NULL");
			sql.append(");");
			db.execSQL(sql.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and recreates it empty, so every stored playlist
			// is lost on upgrade.
			StringBuilder sql = new StringBuilder();
			sql.append("DROP TABLE IF EXISTS ").append(PLAYLISTS_TABLE_NAME);
			db.execSQL(sql.toString());
			onCreate(db);
		}

	}

	/**
	 * DatabaseHelper
	 *
	 */
	private static class TracksDatabaseHelper extends SQLiteOpenHelper {

		/** Database name */
		private static final String DATABASE_NAME = TRACKS_TABLE_NAME + ".db";

		public TracksDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column is NOT NULL, so a track insert must supply track_id, title, artist,
			// album, duration and path; playlist_id and play_order are filled in by
			// insertToTracksDb. There is no foreign key, because playlists are in another file,
			// and the link is kept by code in deleteOnePlaylist.
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(TRACKS_TABLE_NAME);
			sql.append(" (").append("_id")
					.append(" INTEGER PRIMARY KEY,");
			sql.append("playlist_id")
					.append(" INTEGER NOT NULL,");
			sql.append("track_id")
					.append(" INTEGER NOT NULL,");
			sql.append("title").append(" TEXT NOT NULL,");
			sql.append("artist").append(" TEXT NOT NULL,");
			sql.append("album").append(" TEXT NOT NULL,");
			sql.append("duration").append(" INTEGER NOT NULL,");
			sql.append("play_order")
					.append(" INTEGER NOT NULL,");
			sql.append("path").append(" TEXT NOT NULL");
			sql.append(");");
			db.execSQL(sql.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// As with playlists, any version change drops every stored track.
			StringBuilder sql = new StringBuilder();
			sql.append("DROP TABLE IF EXISTS ").append(TRACKS_TABLE_NAME);
			db.execSQL(sql.toString());
			onCreate(db);
		}

	}

	/** Definition of URI for playlists */
	private static final int PLAYLISTS = 0;

	/** Definition of URI for one of specified playlist */
	private static final int PLAYLIST_ID = 1;

	/** Definition of URI for tracks in playlists */
	private static final int TRACKS = 2;

	/** Definition of URI for one of specified track */
	private static final int TRACK_ID = 3;

	/** Definitions for UriMatcher */
	private static final String AUTHORITY = "com.renvetro.kmc.provider.VideoPlaylists";
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, PLAYLISTS_TABLE_NAME, PLAYLISTS);
		sUriMatcher.addURI(AUTHORITY, PLAYLISTS_TABLE_NAME + "/#", PLAYLIST_ID);
		sUriMatcher.addURI(AUTHORITY, PLAYLISTS_TABLE_NAME + "/#/"
				+ "members", TRACKS);
		sUriMatcher.addURI(AUTHORITY, PLAYLISTS_TABLE_NAME + "/#/"
				+ "members" + "/#", TRACK_ID);
	}

	/** Database helper */
	private PlaylistsDatabaseHelper _playlistsDbHelper = null;
	/**
	 * Both helpers stay null until onCreate runs, and every private method dereferences them
	 * without a null check.
	 */
	private TracksDatabaseHelper _tracksDbHelper = null;

	@Override
	public boolean onCreate() {
		// Returning false tells the framework the provider failed to start when no Context is
		// available.
		boolean result = true;
		Context context = getContext();
		if (context == null) {
			result = false;
		} else {
			_playlistsDbHelper = new PlaylistsDatabaseHelper(context);
			_tracksDbHelper = new TracksDatabaseHelper(context);
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri == null || values == null) {
			throw new IllegalArgumentException();
		}

		Uri result = null;
		// Only the collection URIs accept inserts: PLAYLISTS adds a playlist and TRACKS adds a
		// track to the playlist named in the path.
		int type = sUriMatcher.match(uri);
		switch (type) {
		case PLAYLISTS: {
			result = insertToPlaylistsDb(values);
			break;
		}
		case TRACKS: {
			result = insertToTracksDb(uri, values);
			break;
		}
		case PLAYLIST_ID:
			// thru
		case TRACK_ID:
			// thru
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// A failed db.insert (-1) leaves result null, so callers get an SQLException rather than a
		// null Uri.
		if (result == null) {
			throw new SQLException("Failed to create Uri for inserted record: "
					+ uri);
		}

		// Observers are notified on the new record's URI, not on the URI that was passed in.
		notifyChange(result);
		return result;
	}

	/**
	 * Inserts the new playlist into playlists database
	 * @param values Playlist information
	 * @return Uri of inserted playlist.
	 * @throws IllegalArgumentException Parameters are wrong.
	 */
	private Uri insertToPlaylistsDb(ContentValues values) {
		if (values == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = _playlistsDbHelper.getWritableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		Uri rec = null;
		// db.insert returns -1 on failure, for example when "name" is missing and breaks NOT NULL,
		// so only ids of 0 or more produce a Uri.
		long recId = db.insert(PLAYLISTS_TABLE_NAME, null, values);
		if (recId >= 0) {
			rec = ContentUris.withAppendedId(VideoPlaylistColumn.CONTENT_URI,
					recId);
		}
		return rec;
	}

	/**
	 * Inserts the new Track into tracks database
	 * @param uri content Uri to specify playlist
	 * @param values Track information
	 * @return Uri of inserted track.
	 * @throws IllegalArgumentException Parameters are wrong.
	 */
	private Uri insertToTracksDb(Uri uri, ContentValues values) {
		if (uri == null || values == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = _tracksDbHelper.getWritableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		String playlistId = getPlaylistId(uri);
		// The id is parsed with Long.parseLong below, so a non-digit segment is rejected here
		// first.
		if (playlistId == null || !TextUtils.isDigitsOnly(playlistId)) {
			throw new IllegalArgumentException();
		}
		// This overwrites any playlist_id the caller supplied, so the URI alone decides which
		// playlist the track joins.
		values.put("playlist_id", Long.parseLong(playlistId));

		Cursor cr = null;
		try {
			int lastPlayOrder = 0;
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(TRACKS_TABLE_NAME);
			// Rows are sorted by play_order ascending, so moveToLast lands on the highest value.
			// For orders 1, 2 and 5 the new track gets 6; for an empty playlist the cursor has no
			// rows and the track gets 1.
			cr = qb.query(db, PROJECTION_LAST_PLAYORDER, SELECTION_LAST_PLAYODER,
					new String[] { playlistId }, null, null, SORTORDER_LAST_PLAYORDER);
			if (cr != null && cr.moveToLast()) {
				lastPlayOrder = cr.getInt(cr.getColumnIndex("play_order"));
			}
			// Any play_order supplied by the caller is overwritten, so tracks are always appended
			// at the end.
			values.put("play_order", lastPlayOrder + 1);
			long recId = db.insert(TRACKS_TABLE_NAME, null, values);
			if (recId >= 0) {
				// The row id is appended to the request URI, so .../videoplaylists/7/members plus
				// 12 gives .../videoplaylists/7/members/12, which matches TRACK_ID.
				return ContentUris.withAppendedId(uri, recId);
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		return null;
	}

	/**
	 * A null observer argument means all registered observers are notified. If there is no Context
	 * or resolver, nothing is sent.
	 */
	private void notifyChange(Uri uri) {
		if (uri != null) {
			Context context = getContext();
			if (context != null) {
				ContentResolver resolver = context.getContentResolver();
				if (resolver != null) {
					resolver.notifyChange(uri, null);
				}
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (uri == null) {
			throw new IllegalArgumentException();
		}

		Cursor result = null;
		// Every one of the four URI kinds can be queried, and anything else throws.
		int type = sUriMatcher.match(uri);
		switch (type) {
		case PLAYLISTS: {
			result = queryPlaylists(projection, selection, selectionArgs,
					sortOrder);
			break;
		}
		case PLAYLIST_ID: {
			result = queryOnePlaylist(uri, projection, selection,
					selectionArgs, sortOrder);
			break;
		}
		case TRACKS: {
			result = queryTracks(uri, projection, selection, selectionArgs,
					sortOrder);
			break;
		}
		case TRACK_ID: {
			result = queryOneTrack(uri, projection, selection, selectionArgs,
					sortOrder);
			break;
		}
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return result;
	}

	private Cursor queryPlaylists(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = _playlistsDbHelper.getReadableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		// No fixed constraint is added; the caller's selection and sort order decide which
		// playlists are returned.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(PLAYLISTS_TABLE_NAME);
		return qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);

	}

	private Cursor queryOnePlaylist(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		if (uri == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = _playlistsDbHelper.getReadableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(PLAYLISTS_TABLE_NAME);
		String playlistId = getPlaylistId(uri);
		// SQLiteQueryBuilder ANDs this fixed clause with the caller's selection, so extra filters
		// cannot reach other playlists.
		qb.appendWhere("_id" + "=" + playlistId);
		return qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	private Cursor queryTracks(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		if (uri == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = _tracksDbHelper.getReadableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TRACKS_TABLE_NAME);
		String playlistId = getPlaylistId(uri);
		// The tracks are limited to the playlist id taken from the path; the caller's selection is
		// ANDed on top.
		qb.appendWhere("playlist_id" + "=" + playlistId);
		return qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	/**
	 * Gets playlist ID
	 * @param uri content Uri
	 * @return Playlist ID
	 */
	private String getPlaylistId(Uri uri) {
		if (uri == null) {
			throw new IllegalArgumentException();
		}

		// For /videoplaylists/7/members/12 the segments are [videoplaylists, 7, members, 12], so
		// index 1 is "7". A URI with only one segment throws.
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments == null || pathSegments.size() <= 1) {
			throw new IllegalArgumentException();
		}
		String playlistId = pathSegments.get(1);
		if (TextUtils.isEmpty(playlistId)) {
			throw new IllegalArgumentException();
		}
		return playlistId;
	}

	private Cursor queryOneTrack(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		if (uri == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = _tracksDbHelper.getReadableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TRACKS_TABLE_NAME);
		// Only the row id from the fourth segment filters the query; the playlist segment is not
		// checked, since _id is unique across the whole tracks table.
		String rowId = getRowId(uri);
		qb.appendWhere("_id" + "=" + rowId);
		return qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	/**
	 * Gets row ID
	 * @param uri content Uri
	 * @return Row ID
	 */
	private String getRowId(Uri uri) {
		if (uri == null) {
			throw new IllegalArgumentException();
		}

		List<String> pathSegments = uri.getPathSegments();
		// At least four segments are needed so that index 3, the track row id ("12" in the example
		// above), exists.
		if (pathSegments == null || pathSegments.size() <= 3) {
			throw new IllegalArgumentException();
		}
		String rowId = pathSegments.get(3);
		if (TextUtils.isEmpty(rowId)) {
			throw new IllegalArgumentException();
		}
		return rowId;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri == null) {
			throw new IllegalArgumentException();
		}

		int result = 0;
		int type = sUriMatcher.match(uri);
		switch (type) {
		// Deleting the whole playlists collection is refused, so playlists can only be deleted one
		// id at a time.
		case PLAYLISTS: {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		case PLAYLIST_ID: {
			result = deleteOnePlaylist(uri, selection, selectionArgs);
			break;
		}
		case TRACKS: {
			result = deleteTracks(uri, selection, selectionArgs);
			break;
		}
		case TRACK_ID: {
			result = deleteOneTrack(uri, selection, selectionArgs);
			break;
		}
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Observers are notified on the request URI even when no rows were deleted.
		notifyChange(uri);
		return result;
	}

	private int deleteOnePlaylist(Uri uri, String selection, String[] selectionArgs) {
		if (uri == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = _tracksDbHelper.getReadableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		String playlistId = getPlaylistId(uri);

		SQLiteDatabase playlistsDb = _playlistsDbHelper.getReadableDatabase();
		if (playlistsDb == null) {
			throw new IllegalStateException();
		}

		// The caller's selection is wrapped in parentheses so an OR inside it cannot escape the id
		// filter; for example "_id=7 AND (name=?)".
		String where = "_id" + "=" + playlistId;
		if (selection != null) {
			where += " AND (" + selection + ")";
		}

		int result = playlistsDb.delete(PLAYLISTS_TABLE_NAME, where, selectionArgs);
		// Every track with this playlist id is deleted only when the playlist row itself was
		// deleted. The two tables are in separate database files, so each delete runs on its own.
		if (result > 0) {
			int count = db.delete(TRACKS_TABLE_NAME, "playlist_id"
					+ "=" + playlistId, null);
			// The log reports how many track rows were removed along with the playlist.
			String log = "delete " + count + " movies";
			AppLog.d(TAG, log);
		}

		return result;
	}

	private int deleteTracks(Uri uri, String selection, String[] selectionArgs) {
		if (uri == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = _tracksDbHelper.getReadableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		String playlistId = getPlaylistId(uri);
		// Only tracks of the playlist in the path can be deleted; a null selection removes all of
		// that playlist's tracks.
		String where = "playlist_id" + "=" + playlistId;
		if (selection != null) {
			where += " AND (" + selection + ")";
		}
		return db.delete(TRACKS_TABLE_NAME, where, selectionArgs);
	}

	private int deleteOneTrack(Uri uri, String selection, String[] selectionArgs) {
		if (uri == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = _tracksDbHelper.getReadableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		String rowId = getRowId(uri);
		// Filters by track row id alone, narrowed further by any caller selection.
		String where = "_id" + "=" + rowId;
		if (selection != null) {
			where += " AND (" + selection + ")";
		}
		return db.delete(TRACKS_TABLE_NAME, where, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (uri == null || values == null) {
			throw new IllegalArgumentException();
		}

		int result = 0;
		int type = sUriMatcher.match(uri);
		switch (type) {
		// Unlike delete, an update on the whole collection is allowed and changes every playlist
		// the selection matches, or all of them when the selection is null.
		case PLAYLISTS:
			result = updatePlaylists(values, selection, selectionArgs);
			break;
		case PLAYLIST_ID:
			result = updateOnePlaylist(uri, values, selection, selectionArgs);
			break;
		case TRACKS:
			result = updateTracks(uri, values, selection, selectionArgs);
			break;
		case TRACK_ID:
			result = updateOneTrack(uri, values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// As with delete, observers are notified on the request URI whatever the row count.
		notifyChange(uri);
		return result;
	}

	private int updatePlaylists(ContentValues values, String selection,
			String[] selectionArgs) {
		if (values == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = _playlistsDbHelper.getWritableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		// The caller's values, selection and args pass straight to SQLite with no added
		// constraint.
		return db.update(PLAYLISTS_TABLE_NAME, values, selection, selectionArgs);
	}

	private int updateOnePlaylist(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		if (uri == null || values == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = _playlistsDbHelper.getWritableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		String playlistId = getPlaylistId(uri);
		// The id from the path is ANDed with the caller's selection, so at most one playlist row
		// changes.
		String where = "_id" + "=" + playlistId;
		if (selection != null) {
			where += " AND (" + selection + ")";
		}
		return db.update(PLAYLISTS_TABLE_NAME, values, where, selectionArgs);
	}

	private int updateTracks(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		if (uri == null || values == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = _tracksDbHelper.getWritableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		String playlistId = getPlaylistId(uri);
		// Updates are limited to the path's playlist; a changed play_order is stored as given,
		// without renumbering the other tracks.
		String where = "playlist_id" + "=" + playlistId;
		if (selection != null) {
			where += " AND (" + selection + ")";
		}
		return db.update(TRACKS_TABLE_NAME, values, where, selectionArgs);
	}

	private int updateOneTrack(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		if (uri == null || values == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = _tracksDbHelper.getWritableDatabase();
		if (db == null) {
			throw new IllegalStateException();
		}

		String rowId = getRowId(uri);
		// Changes at most the one track row named by the fourth path segment.
		String where = "_id" + "=" + rowId;
		if (selection != null) {
			where += " AND (" + selection + ")";
		}
		return db.update(TRACKS_TABLE_NAME, values, where, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		String result = null;
		// Collection URIs report the dir MIME type and single-row URIs the item type; playlists
		// and tracks share one subtype.
		switch (sUriMatcher.match(uri)) {
		case PLAYLISTS:
			// thru
		case TRACKS:
			result = "vnd.android.cursor.dir/vnd.renvetro.kmc.provider.videoplaylists";
			break;
		case PLAYLIST_ID:
			// thru
		case TRACK_ID:
			result = "vnd.android.cursor.item/vnd.renvetro.kmc.provider.videoplaylists";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return result;
	}

	/** Last track's information */
	private static final String[] PROJECTION_LAST_PLAYORDER = new String[] {
			"play_order"
	};
	/**
	 * The placeholder is bound to the playlist id string in insertToTracksDb, so only that
	 * playlist's orders are read.
	 */
	private static final String SELECTION_LAST_PLAYODER =
			"playlist_id=?";
	/**
	 * Ascending order puts the highest play_order on the last row, which is the row
	 * insertToTracksDb reads.
	 */
	private static final String SORTORDER_LAST_PLAYORDER =
			"play_order ASC";

}
