/*
 * Content provider over one SQLite table, "genres", in genres.db. sUriMatcher maps /genres to all
 * rows and /genres/<number> to one row by _ID. insert accepts only the collection URI. query,
 * update and delete accept both forms, and the row form adds an _ID condition ANDed with the
 * caller's selection. Each write notifies observers of the URI, and query cursors register for
 * that URI, so open cursors learn of changes.
 */
package com.renvetro.kmc.provider;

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
import android.text.TextUtils;

public class GenresProvider extends ContentProvider {

	/** テーブル名 */
	private static final String TABLE_NAME = "genres";

	/**
	 * Match codes from sUriMatcher; any other URI gets NO_MATCH and is rejected with
	 * IllegalArgumentException.
	 */
	private static final int RECORDS = 0;
	private static final int RECORD_ID = 1;

	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * プロバイダを呼び出すURIを設定
	 */
	static {
		sUriMatcher.addURI(GenresColumns.AUTHRITY, "genres", RECORDS);
		// "#" matches only a numeric segment, so path segment 1 used later is always the row
		// number.
		sUriMatcher.addURI(GenresColumns.AUTHRITY, "genres/#", RECORD_ID);
	}

	/**
	 * SQliteファイル名 DBバージョン
	 *
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Raising DATABASE_VERSION runs onUpgrade, which drops the table with all its rows.
		 */
		private static final String DATABASE_NAME = "genres.db";
		private static final int DATABASE_VERSION = 1;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			final StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
			sb.append(GenresColumns._ID).append(" INTEGER PRIMARY KEY,");
			sb.append(GenresColumns.GENRE_ID).append(" INTEGER,");
			sb.append(GenresColumns.GENRE_NAME).append(" TEXT,");
			sb.append(GenresColumns.ARTITST_COUNT).append(" INTEGER);");
			db.execSQL(sb.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The upgrade keeps no data: the table is recreated empty at the new version.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	private DatabaseHelper _OpenHelper = null;

	/**
	 * onCreate override メソッド DBオープンの処理を生成
	 */
	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		_OpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * insert データベースへデータを追加
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Row URIs are rejected because SQLite, not the caller, chooses the new row's id.
		if (sUriMatcher.match(uri) != RECORDS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = _OpenHelper.getWritableDatabase();
		long rowId = db.insert(TABLE_NAME, null, values);
		// insert returns -1 on failure. A positive rowid is appended to CONTENT_URI, and observers
		// of that new row URI, not the passed URI, are notified.
		if (rowId > 0) {
			Uri recUri = ContentUris.withAppendedId(
					GenresColumns.CONTENT_URI, rowId);
					getContext().getContentResolver()
					.notifyChange(recUri, null);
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
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);

		// uriに応じた値を追加
		switch (sUriMatcher.match(uri)) {
		case RECORDS:
			break;

		case RECORD_ID:
			// Example: .../genres/5 adds "_ID=5", which the builder combines with the caller's
			// selection.
			qb.appendWhere(GenresColumns._ID + "="
					+ uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = _OpenHelper.getReadableDatabase();

		Cursor cursor = qb.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);
		// Lets callers' cursors requery or refresh when a notifyChange is sent for this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	/**
	 * delete データベースからデータを削除
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = _OpenHelper.getWritableDatabase();
		int count;

		switch (sUriMatcher.match(uri)) {
		case RECORDS:
			// A null selection deletes every row.
			count = db.delete(TABLE_NAME, selection, selectionArgs);
			break;

		case RECORD_ID:
			String id = uri.getPathSegments().get(1);
			// Example: .../genres/5 with selection "GENRE_NAME=?" becomes "_ID=5 AND
			// (GENRE_NAME=?)". The parentheses keep an OR in the caller's selection from escaping
			// the id condition.
			count = db.delete(
					TABLE_NAME,
					GenresColumns._ID
							+ "="
							+ id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Sent even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * getType タイプ生成
	 */
	@Override
	public String getType(Uri uri) {
		// Reports the list MIME type for /genres and the single-item MIME type for
		// /genres/<number>.
		switch (sUriMatcher.match(uri)) {
		case RECORDS:
			return GenresColumns.CONTENT_TYPE;

		case RECORD_ID:
			return GenresColumns.CONTENT_ITEM_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * update データベースの更新
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = _OpenHelper.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case RECORDS:
			count = db.update(TABLE_NAME, values, selection, selectionArgs);
			break;

		case RECORD_ID:
			String id = uri.getPathSegments().get(1);
			// Builds the WHERE clause the same way as delete for a single row.
			count = db
					.update(TABLE_NAME,
							values,
							GenresColumns._ID
									+ "="
									+ id
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

}
