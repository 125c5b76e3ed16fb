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
 * 音楽プレイリストプロバイダ
 *
 */
public class MusicPlaylistProvider extends ContentProvider {
    /** ログ用タグ */
    private static final String TAG = MusicPlaylistProvider.class.getSimpleName();
    /** プレイリストテーブル名 */
    private static final String PLAYLISTS_TABLE_NAME = "musicplaylists";
    /** トラックテーブル名 */
    private static final String TRACKS_TABLE_NAME = "musicplaylisttracks";
    /** データベースのバージョン */
    private static final int DATABASE_VERSION = 2;
    /** 音楽プレイリスト(0個ORN個) */
    private static final int PLAYLISTS = 0;
    /** 音楽プレイリスト(1個) */
    private static final int PLAYLIST_ID = 1;
    /** プレイリストのトラック(0個ORN個) */
    private static final int TRACKS = 2;
    /** プレイリストのトラック(1個) */
    private static final int TRACK_ID = 3;
    /** URIマッチャ */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /** 最終再生順取得クエリの条件 */
    private static final String SELECTION_LAST_PLAYODER = "playlist_id=?";
    /** 最終再生順取得クエリの項目 */
    private static final String PROJECTION_LAST_PLAYORDER[] = {
            "play_order"
    };
    /** 最終再生順取得クエリのソート順 */
    private static final String SORTORDER_LAST_PLAYORDER = "play_order" + " ASC";
    /** プレイリストDB */
    private PlaylistsDatabaseHelper _playlistsDbHelper = null;
    /** トラックDB */
    private TracksDatabaseHelper _tracksDbHelper = null;

    /**
     * URIマッチャの初期化
     */
    static {
        //マッチルール追加
        sUriMatcher.addURI("com.renvetro.kmc.provider.MusicPlaylists", PLAYLISTS_TABLE_NAME, PLAYLISTS);
        // Path segments are positional: musicplaylists/{playlist}/members/{track}. getPlaylistId
        // reads segment 1 and getRowId reads segment 3, so these patterns and those indexes must
        // change together. "#" only matches a numeric segment.
        sUriMatcher.addURI("com.renvetro.kmc.provider.MusicPlaylists", PLAYLISTS_TABLE_NAME + "/#", PLAYLIST_ID);
        sUriMatcher.addURI("com.renvetro.kmc.provider.MusicPlaylists", PLAYLISTS_TABLE_NAME + "/#/members", TRACKS);
        sUriMatcher.addURI("com.renvetro.kmc.provider.MusicPlaylists", PLAYLISTS_TABLE_NAME + "/#/members/#", TRACK_ID);
    }

    /**
     * コンテントプロバイダの新規作成時の初期化処理
     *
     * @return boolean 初期化結果
     */
    @Override
    public boolean onCreate() {
        // Returning false leaves both helpers null. Constructing a helper does not open its
        // database; that happens on the first getReadableDatabase or getWritableDatabase call.
        boolean result;
        Context context = getContext();
        if (context == null) {
            result = false;
        } else {
            _playlistsDbHelper = new PlaylistsDatabaseHelper(context);
            _tracksDbHelper = new TracksDatabaseHelper(context);
            result = true;
        }
        return result;
    }

    /**
     * レコードの新規挿入
     *
     * @param url    URL
     * @param values ContentValues
     * @return 挿入レコードのURL
     */
    @Override
    public Uri insert(Uri url, ContentValues values) {
        // Both arguments are checked before URI matching, so a null URI or null values fails here
        // with IllegalArgumentException.
        if ((url == null) || (values == null)) {
            throw new IllegalArgumentException();
        }
        Uri uriOfInsertedRecord = null;
        switch (sUriMatcher.match(url)) {
            case PLAYLISTS:
                uriOfInsertedRecord = insertToPlaylistsDb(values);
                break;
            // Only the collection URIs accept inserts. A single-record URI already names an
            // existing row.
            case PLAYLIST_ID:
            case TRACK_ID:
                throw new IllegalArgumentException("Unsupported URI: " + url);
            case TRACKS:
                uriOfInsertedRecord = insertToTracksDb(url, values);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + url);
        }
        // Did we succeed in creating a URI that represents the newly inserted
        // record?
        if (uriOfInsertedRecord == null) {
            // A helper returns null when SQLiteDatabase.insert reports -1, for example when a NOT
            // NULL column is missing. That is turned into an exception, so a successful call never
            // returns null.
            throw new SQLException("Failed to create Uri for inserted record: " + url);
        }
        // Notify the resolver of the new record
        notifyChange(uriOfInsertedRecord);
        return uriOfInsertedRecord;
    }

    // A quick private helper used to write new records into our playlists
    // database
    private Uri insertToPlaylistsDb(ContentValues values) {
        // No values is an error
        if (values == null) {
            throw new IllegalArgumentException();
        }
        // Make sure we have a place to store the record we are about to insert.
        // If we don't have a place to put it, then obviously we can't perform
        // the insertion.
        SQLiteDatabase db = _playlistsDbHelper.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }
        Uri uriOfInsretedRecord = null;
        // The insert returns -1 on failure. Because the table requires "name", values without a
        // name fail and produce a null result.
        long row_id = db.insert(PLAYLISTS_TABLE_NAME, null, values);
        if (row_id >= 0) {
            uriOfInsretedRecord = ContentUris.withAppendedId(
                    MusicPlaylistColumn.CONTENT_URI, row_id);
        }
        return uriOfInsretedRecord;
    }

    // A quick private helper used to write new records into our tracks database
    private Uri insertToTracksDb(Uri url, ContentValues values) {
        // No arguments or values is an error
        if ((url == null) || (values == null)) {
            throw new IllegalArgumentException();
        }
        // Make sure we have a place to store the record we are about to insert.
        // If we don't have a place to put it, then obviously we can't perform
        // the insertion.
        SQLiteDatabase db = _tracksDbHelper.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }
        // If this URI did not specify a playlist ID, then it cannot be used to
        // insert a track.
        String playlistIdString = getPlaylistId(url);
        // Digits-only is checked before parseLong so that text like "7a" is rejected here. An
        // empty string cannot reach this point because getPlaylistId rejects it. A digit string
        // longer than the long range still makes parseLong throw NumberFormatException.
        if ((playlistIdString == null) || !TextUtils.isDigitsOnly(playlistIdString)) {
            throw new IllegalArgumentException();
        }
        // Force the correct playlist ID as specified in the URI.
        values.put("playlist_id", Long.parseLong(playlistIdString));
        // Place the new track after the last play order in this playlist.
        Cursor queryResult = null;
        db.beginTransaction();
        try {
            // Starting from 0 gives the first track of an empty playlist play_order 1.
            int lastPlayOrder = 0;
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(TRACKS_TABLE_NAME);
            queryResult = queryBuilder.query(db, PROJECTION_LAST_PLAYORDER,
                    SELECTION_LAST_PLAYODER, new String[]{playlistIdString},
                    null, null, SORTORDER_LAST_PLAYORDER);
            // The sort is ascending, so the last row holds the largest play_order. moveToLast is
            // false when the playlist has no tracks. Example: existing orders 1, 2, 5 give 5, and
            // the new track gets 6.
            if ((queryResult != null) && queryResult.moveToLast()) {
                lastPlayOrder = queryResult.getInt(queryResult
                        .getColumnIndex("play_order"));
            }
            // Any play_order the caller put in values is overwritten, so a new track always goes
            // to the end.
            values.put("play_order", lastPlayOrder + 1);
            Uri uriOfInsretedRecord = null;
            // Every track column except _id is NOT NULL. Values missing any of them make the
            // insert return -1, which insert() turns into an SQLException.
            long row_id = db.insert(TRACKS_TABLE_NAME, null, values);
            if (row_id >= 0) {
                // The row id is appended to the members URI, e.g. .../musicplaylists/7/members
                // plus 12 gives .../musicplaylists/7/members/12, which matches TRACK_ID.
                uriOfInsretedRecord = ContentUris.withAppendedId(url, row_id);
            }
            db.setTransactionSuccessful();
            return uriOfInsretedRecord;
        } finally {
            // Clean up after ourselves
            if (queryResult != null) {
                // The finally block closes the play-order cursor even when the insert throws.
                queryResult.close();
            }
            db.endTransaction();
        }
    }

    /**
     * @param modified modified Uri
     */
    private void notifyChange(Uri modified) {
        // Notification is skipped without error when the URI, context or resolver is null. A null
        // observer means every registered observer is told.
        if (modified != null) {
            Context ctx = getContext();
            if (ctx != null) {
                ContentResolver r = ctx.getContentResolver();
                if (r != null) {
                    r.notifyChange(modified, null);
                }
            }
        }
    }

    /**
     * データベースクエリ実行
     *
     * @param url           URL
     * @param projection    カラム指定配列
     * @param selection     選択条件
     * @param selectionArgs selection引数
     * @param sortOrder     ソート順指定
     * @return Cursor
     */
    @Override
    public Cursor query(Uri url, String[] projection,
            String selection, String[] selectionArgs,
            String sortOrder) {
        if (url == null) {
            throw new IllegalArgumentException();
        }
        Cursor queryResult = null;
        switch (sUriMatcher.match(url)) {
            case PLAYLISTS:
                queryResult = queryPlaylists(projection, selection, selectionArgs,
                        sortOrder);
                break;
            case PLAYLIST_ID:
                queryResult = queryOnePlaylist(url, projection, selection,
                        selectionArgs, sortOrder);
                break;
            case TRACKS:
                queryResult = queryTracks(url, projection, selection, selectionArgs,
                        sortOrder);
                break;
            case TRACK_ID:
                queryResult = queryOneTrack(url, projection, selection,
                        selectionArgs, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + url);
        }
        return queryResult;
    }

    // A quick private helper used to perform playlist queries
    private Cursor queryPlaylists(String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        // Only allow queries if we have an database to query.
        SQLiteDatabase db = _playlistsDbHelper.getReadableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }
        // Perform the query
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(PLAYLISTS_TABLE_NAME);
        // The caller owns the returned cursor and must close it.
        return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    // A quick private helper used to perform single playlist queries
    private Cursor queryOnePlaylist(Uri url, String[] projection, String selection,
                                    String[] selectionArgs,
                                    String sortOrder) {
        // Only allow queries if we have an database to query.
        if (url == null) {
            throw new IllegalArgumentException();
        }
        SQLiteDatabase db = _playlistsDbHelper.getReadableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }
        // Perform the query
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(PLAYLISTS_TABLE_NAME);
        String selectionId = getPlaylistId(url);
        // PLAYLIST_ID only matches when segment 1 is numeric, so this clause is "_id=<digits>".
        // The query builder ANDs it with the caller's selection.
        queryBuilder.appendWhere("_id=" + selectionId);
        return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    // A quick private helper used to perform playlist track queries
    private Cursor queryTracks(Uri url, String[] projection,
                               String selection, String[] selectionArgs,
                               String sortOrder) {
        // Only allow queries if we have an database to query.
        if (url == null) {
            throw new IllegalArgumentException();
        }
        SQLiteDatabase db = _tracksDbHelper.getReadableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }
        // Perform the query
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TRACKS_TABLE_NAME);
        String playlistId = getPlaylistId(url);
        // TRACKS also requires a numeric segment 1, so every result is limited to that one
        // playlist.
        queryBuilder.appendWhere("playlist_id=" + playlistId);
        return queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns segment 1 unchanged, e.g. "7" for musicplaylists/7/members. Fewer than two segments
     * or an empty segment throws IllegalArgumentException.
     */
    private String getPlaylistId(Uri url) {
        if (url == null) {
            throw new IllegalArgumentException();
        }
        List<String> uriPathArray = url.getPathSegments();
        String playlistId = null;
        if ((uriPathArray == null) || (uriPathArray.size() <= 1)) {
            throw new IllegalArgumentException();
        }
        playlistId = uriPathArray.get(1);
        if (TextUtils.isEmpty(playlistId)) {
            throw new IllegalArgumentException();
        }
        return playlistId;
    }

    // A quick private helper used to perform single track queries
    private Cursor queryOneTrack(Uri url, String[] projection, String selection,
                                 String[] selectionArgs,
                                 String sortOrder) {
        // Only allow queries if we have an database to query.
        if (url == null) {
            throw new IllegalArgumentException();
        }
        SQLiteDatabase db = _tracksDbHelper.getReadableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }
        // Perform the query
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TRACKS_TABLE_NAME);
        String rowId = getRowId(url);
        queryBuilder.appendWhere("_id=" + rowId);
        return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns segment 3, e.g. "12" for musicplaylists/7/members/12. Callers restrict only by this
     * _id, so segment 1 plays no part in single-track access.
     */
    private String getRowId(Uri url) {
        if (url == null) {
            throw new IllegalArgumentException();
        }
        List<String> uriPathArray = url.getPathSegments();
        String rowId = null;
        if ((uriPathArray == null) || (uriPathArray.size() <= 3)) {
            throw new IllegalArgumentException();
        }
        rowId = uriPathArray.get(3);
        if (TextUtils.isEmpty(rowId)) {
            throw new IllegalArgumentException();
        }
        return rowId;
    }

    /**
     * データベースのレコード削除
     *
     * @param url           URL
     * @param where         カラムの条件指定
     * @param selectionArgs where引数
     */
    @Override
    public int delete(Uri url, String where, String[] selectionArgs) {
        // Deleting the whole playlist collection is refused. Observers are notified with the
        // request URI even when nothing was deleted.
        if (url == null) {
            throw new IllegalArgumentException();
        }
        int deleteResult = 0;
        switch (sUriMatcher.match(url)) {
            case PLAYLISTS:
                throw new IllegalArgumentException("Unsupported URI: " + url);
            case PLAYLIST_ID:
                deleteResult = deleteOnePlaylist(url, where, selectionArgs);
                break;
            case TRACKS:
                deleteResult = deleteTracks(url, where, selectionArgs);
                break;
            case TRACK_ID:
                deleteResult = deleteOneTrack(url, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + url);
        }
        notifyChange(url);
        return deleteResult;
    }

    // A quick private helper used to perform single playlist deletions
    private int deleteOnePlaylist(Uri url, String where, String[] whereArgs) {
        // Only allow deletions if we have an database to write.
        if (url == null) {
            throw new IllegalArgumentException();
        }
        // All tracks of the playlist are deleted only when the playlist row itself was deleted,
        // and the caller's where is not applied to them. The two tables live in separate database
        // files, so no single transaction covers both deletes.
        SQLiteDatabase tracksDb = _tracksDbHelper.getReadableDatabase();
        if (tracksDb == null) {
            throw new IllegalStateException();
        }
        String idString = getPlaylistId(url);
        // Only allow deletions if we have an database to write.
        SQLiteDatabase db = _playlistsDbHelper.getReadableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }
        // Compose the query.
        String finalWhere = "_id=" + idString;
        // The caller's clause is wrapped in parentheses so an OR inside it cannot widen the id
        // restriction. Example: "_id=7 AND (name=?)".
        if (where != null) {
            finalWhere += " AND (" + where + ')';
        }
        // Delete the playlist.
        int result = db.delete(PLAYLISTS_TABLE_NAME, finalWhere, whereArgs);
        if (result > 0) {
            int numTracksDeleted = tracksDb.delete(
                    TRACKS_TABLE_NAME, "playlist_id=" + idString, null);
            AppLog.d(TAG, "delete " + numTracksDeleted + " movies");
        }
        return result;
    }

    // A quick private helper used to perform playlist track deletions
    private int deleteTracks(Uri url, String where, String[] whereArgs) {
        // Only allow deletions if we have an database to write.
        if (url == null) {
            throw new IllegalArgumentException();
        }
        SQLiteDatabase db = _tracksDbHelper.getReadableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }
        String playlistId = getPlaylistId(url);
        // With a null where, every track of the playlist is removed.
        String finalWhere = "playlist_id=" + playlistId;
        if (where != null) {
            finalWhere += " AND (" + where + ')';
        }
        return db.delete(TRACKS_TABLE_NAME, finalWhere, whereArgs);
    }

    // A quick private helper used to perform single track deletions
    private int deleteOneTrack(Uri url, String where, String[] whereArgs) {
        // Only allow deletions if we have an database to write.
        if (url == null) {
            throw new IllegalArgumentException();
        }
        SQLiteDatabase db = _tracksDbHelper.getReadableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }
        String rowId = getRowId(url);
        String finalWhere = "_id=" + rowId;
        if (where != null) {
            finalWhere += " AND (" + where + ')';
        }
        return db.delete(TRACKS_TABLE_NAME, finalWhere, whereArgs);
    }

    /**
     * データベースのデータ更新
     *
     * @param url ContentValues
     * @param values ContentValues
     * @param where String
     * @param whereArgs String
     */
    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        if ((url == null) || (values == null)) {
            throw new IllegalArgumentException();
        }
        int numRowsModified = 0;
        switch (sUriMatcher.match(url)) {
            case PLAYLISTS:
                numRowsModified = updatePlaylists(values, where, whereArgs);
                break;
            case PLAYLIST_ID:
                numRowsModified = updateOnePlaylist(url, values, where,
                        whereArgs);
                break;
            case TRACKS:
                numRowsModified = updateTracks(url, values, where, whereArgs);
                break;
            case TRACK_ID:
                numRowsModified = updateOneTrack(url, values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + url);
        }
        notifyChange(url);
        return numRowsModified;
    }

    // A quick private helper used to perform playlist updates
    private int updatePlaylists(ContentValues values, String where, String[] whereArgs) {
        // No values is an error
        if (values == null) {
            throw new IllegalArgumentException();
        }
        // Make sure we have a database to update.
        SQLiteDatabase db = _playlistsDbHelper.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }
        // A null where updates every playlist row.
        return db.update(PLAYLISTS_TABLE_NAME, values, where, whereArgs);
    }

    // A quick private helper used to perform single playlist updates
    private int updateOnePlaylist(Uri url, ContentValues values, String where, String[] whereArgs) {
        // No values is an error
        if ((url == null) || (values == null)) {
            throw new IllegalArgumentException();
        }
        // Make sure we have a database to update.
        SQLiteDatabase db = _playlistsDbHelper.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }
        // Compose the query.
        String playlistId = getPlaylistId(url);
        String finalWhere = "_id=" + playlistId;
        if (where != null) {
            finalWhere += " AND (" + where + ')';
        }
        return db.update(PLAYLISTS_TABLE_NAME, values, finalWhere, whereArgs);
    }

    // A quick private helper used to perform playlist track updates
    private int updateTracks(Uri url, ContentValues values, String where, String[] whereArgs) {
        // No arguments or values is an error
        if ((url == null) || (values == null)) {
            throw new IllegalArgumentException();
        }
        // Make sure we have a database to update.
        SQLiteDatabase db = _tracksDbHelper.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }
        String playlistId = getPlaylistId(url);
        // Compose the query.
        String finalWhere = "playlist_id=" + playlistId;
        if (where != null) {
            finalWhere += " AND (" + where + ')';
        }
        return db.update(TRACKS_TABLE_NAME, values, finalWhere, whereArgs);
    }

    // A quick private helper used to perform single track updates
    private int updateOneTrack(Uri url, ContentValues values, String where, String[] whereArgs) {
        // No values is an error
        if ((url == null) || (values == null)) {
            throw new IllegalArgumentException();
        }
        // Make sure we have a database to update.
        SQLiteDatabase db = _tracksDbHelper.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException();
        }

        // Compose the query.
        String rowId = getRowId(url);
        String finalWhere = "_id=" + rowId;
        if (where != null) {
            finalWhere += " AND (" + where + ')';
        }
        return db.update(TRACKS_TABLE_NAME, values, finalWhere, whereArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Playlists and tracks report the same MIME strings, so the type separates only list from
        // single item.
        switch (sUriMatcher.match(uri)) {
            case PLAYLISTS:
                // fall through
            case TRACKS:
                return "vnd.android.cursor.dir/vnd.renvetro.kmc.provider.musicplaylists";
            case PLAYLIST_ID:
                //fall through
            case TRACK_ID:
                return "vnd.android.cursor.item/vnd.renvetro.kmc.provider.musicplaylists";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    // Our private playlists database.  Keeps track of playlists by name.
    private static class PlaylistsDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "musicplaylists.db";

        public PlaylistsDatabaseHelper(Context context) {
            // Both helpers share DATABASE_VERSION. Raising it runs onUpgrade in both files.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // "_id INTEGER PRIMARY KEY" aliases SQLite's rowid, so the row id returned by insert
            // is the _id used in URIs.
            db.execSQL("CREATE TABLE " + PLAYLISTS_TABLE_NAME + " ("
                    + "_id" + " INTEGER PRIMARY KEY,"
                    + "name" + " TEXT NOT NULL"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops and recreates the table, so every stored playlist is lost.
            db.execSQL("DROP TABLE IF EXISTS " + PLAYLISTS_TABLE_NAME);
            onCreate(db);
        }
    }

    // Our private tracks database.  Keeps track of tracks in each playlist.
    private static class TracksDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "musicplaylisttracks.db";
        public TracksDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // playlist_id refers to _id in the separate playlists database. No foreign key
            // enforces that link; the provider's own delete keeps the two in step.
            db.execSQL("CREATE TABLE " + TRACKS_TABLE_NAME + " ("
                    + "_id" + " INTEGER PRIMARY KEY,"
                    + "audio_id" + " INTEGER NOT NULL,"
                    + "playlist_id" + " INTEGER NOT NULL,"
                    + "title" + " TEXT NOT NULL,"
                    + "artist" + " TEXT NOT NULL,"
                    + "album" + " TEXT NOT NULL,"
                    + "album_id" + " INTEGER NOT NULL,"
                    + "duration" + " INTEGER NOT NULL,"
                    + "play_order" + " INTEGER NOT NULL,"
                    + "data" + " TEXT NOT NULL,"
                    + "is_music" + " INTEGER NOT NULL"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops and recreates the table, so every stored track is lost.
            db.execSQL("DROP TABLE IF EXISTS " + TRACKS_TABLE_NAME);
            onCreate(db);
        }
    }
}
