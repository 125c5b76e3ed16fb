/*
 * Shared base for single-table providers: a subclass passes a table name, content URI, column
 * definitions and MIME types, and this class creates the database file, matches URIs and runs the
 * SQL. Each call first classifies its URI through match, which rejects any URI not registered.
 * where and whereArgs then turn a one-row URI into an _ID condition placed ahead of the caller's
 * own selection. Writes notify observers, and queries register their cursor on the request URI, so
 * list cursors refresh after changes.
 */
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
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Provider over a single SQLite table "table" in "table.db". "path" (CONTENT_URI) addresses all rows
 * and "path/#" addresses one row by _ID. Projections, including "DISTINCT ..." ones, are passed
 * as written.
 */
abstract class TableProvider extends ContentProvider {

	/**
	 * Codes that the UriMatcher returns for the collection URI and for a one-row URI.
	 */
	private static final int RECORDS = 0;
	private static final int RECORD_ID = 1;

	/** テーブル名 */
	private final String _tableName;
	private final Uri _contentUri;
	private final String _columns;
	private final String _contentType;
	private final String _contentItemType;

	private final UriMatcher _uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * @param columns -> column definitions after _ID, e.g. "A INTEGER,B TEXT"
	 */
	TableProvider(String table, Uri contentUri, String columns, String contentType,
			String contentItemType) {
		_tableName = table;
		_contentUri = contentUri;
		_columns = columns;
		_contentType = contentType;
		_contentItemType = contentItemType;
		// プロバイダを呼び出すURIを設定
		String path = contentUri.getLastPathSegment();
		_uriMatcher.addURI(contentUri.getAuthority(), path, RECORDS);
		_uriMatcher.addURI(contentUri.getAuthority(), path + "/#", RECORD_ID);
	}

	/**
	 * SQliteファイル名 DBバージョン
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		private static final int DATABASE_VERSION = 1;

		public DatabaseHelper(Context context) {
			// Each subclass gets its own file named after its table, for example "moods.db".
			super(context, _tableName + ".db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _columns is spliced in after the key column, so a subclass's list must be
			// comma-separated with no leading or trailing comma.
			db.execSQL("CREATE TABLE " + _tableName + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," + _columns + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + _tableName);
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
	private int match(Uri uri) {
		// Every public call goes through here, so an unregistered URI fails with
		// IllegalArgumentException before any SQL runs on it.
		int match = _uriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	/**
	 * 一行のURIでは_IDの条件を呼び出し元の条件に加える
	 */
	private String where(Uri uri, String selection) {
		if (match(uri) == RECORDS) {
			return selection;
		}
		// Example: uri ".../moods/5" with selection "track=?" gives "_ID=? AND (track=?)". The
		// parentheses keep an OR in the caller's selection from escaping the _ID condition.
		return BaseColumns._ID + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
	}

	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (match(uri) == RECORDS) {
			return selectionArgs;
		}
		// For a path "name/7" the segments are [name, 7], so the ID "7" comes first and fills the
		// leading _ID placeholder. A null selectionArgs becomes an empty array, so the result is
		// just the ID.
		return DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(1) },
				selectionArgs != null ? selectionArgs : new String[0]);
	}

	/**
	 * insert データベースへデータを追加
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A one-row URI is refused here, so only the collection URI accepts new rows.
		if (match(uri) != RECORDS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long rowId = _OpenHelper.getWritableDatabase().insert(_tableName, null, values);
		// insert returns -1 on failure, which is reported as SQLException below.
		if (rowId > 0) {
			Uri recUri = ContentUris.withAppendedId(_contentUri, rowId);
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
		Cursor cursor = _OpenHelper.getReadableDatabase().query(_tableName, projection,
				where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Registering on the request URI lets notifyChange on that URI, or on a descendant such as
		// an inserted row's URI, reach this cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * delete データベースからデータを削除
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = _OpenHelper.getWritableDatabase().delete(_tableName, where(uri, selection),
				whereArgs(uri, selectionArgs));
		// The notification is sent whatever the count is, on the URI as given.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Unknown URIs throw here rather than returning null.
		return match(uri) == RECORDS ? _contentType : _contentItemType;
	}

	/**
	 * update データベースの更新
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// A one-row URI limits the update to that _ID. On the collection URI, a null selection
		// updates all rows.
		int count = _OpenHelper.getWritableDatabase().update(_tableName, values,
				where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
