package com.renvetro.kmc.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Provider over the single SQLite table "analyzingsongs". "songs" addresses all rows and "songs/#"
 * addresses one row by _ID.
 */
public class AnalyzingSongsProvider extends ContentProvider {

	/** テーブル名 */
	private static final String TABLE_NAME = "analyzingsongs";

	private static final int RECORDS = 0;
	private static final int RECORD_ID = 1;

	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * プロバイダを呼び出すURIを設定
	 */
	static {
		sUriMatcher.addURI(AnalyzingSongsColumns.AUTHRITY, "songs", RECORDS);
		sUriMatcher.addURI(AnalyzingSongsColumns.AUTHRITY, "songs/#", RECORD_ID);
	}

	/**
	 * SQliteファイル名 DBバージョン
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "analyzingsongs.db";
		private static final int DATABASE_VERSION = 1;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + AnalyzingSongsColumns._ID + " INTEGER PRIMARY KEY,"
					+ AnalyzingSongsColumns.SONG_ID + " INTEGER,"
					+ AnalyzingSongsColumns.PATH + " TEXT,"
					+ AnalyzingSongsColumns.TITLE + " TEXT,"
					+ AnalyzingSongsColumns.ARTIST + " TEXT,"
					+ AnalyzingSongsColumns.ALBUM + " TEXT,"
					+ AnalyzingSongsColumns.GENRE + " TEXT,"
					+ AnalyzingSongsColumns.DURATION + " INTEGER,"
					+ AnalyzingSongsColumns.TRACK + " INTEGER,"
					+ AnalyzingSongsColumns.ALBUM_ID + " INTEGER,"
					+ AnalyzingSongsColumns.STATUS + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	private DatabaseHelper _OpenHelper = null;

	@Override
	public boolean onCreate() {
		_OpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * URIの種別を取得（不明なURIは例外）
	 */
	private static int match(Uri uri) {
		int match = sUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	/**
	 * 一行のURIでは_IDの条件を呼び出し元の条件に加える
	 */
	private static String where(Uri uri, String selection) {
		if (match(uri) == RECORDS) {
			return selection;
		}
		return AnalyzingSongsColumns._ID + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (match(uri) == RECORDS) {
			return selectionArgs;
		}
		return DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(1) },
				selectionArgs != null ? selectionArgs : new String[0]);
	}

	/**
	 * insert データベースへデータを追加
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (match(uri) != RECORDS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long rowId = _OpenHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
		if (rowId > 0) {
			Uri recUri = ContentUris.withAppendedId(AnalyzingSongsColumns.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(recUri, null);
			return recUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * query DBのデータリストをストレージから読み込む
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = _OpenHelper.getReadableDatabase().query(TABLE_NAME, projection,
				where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * delete データベースからデータを削除
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = _OpenHelper.getWritableDatabase().delete(TABLE_NAME, where(uri, selection),
				whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return match(uri) == RECORDS ? AnalyzingSongsColumns.CONTENT_TYPE : AnalyzingSongsColumns.CONTENT_ITEM_TYPE;
	}

	/**
	 * update データベースの更新
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = _OpenHelper.getWritableDatabase().update(TABLE_NAME, values,
				where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
