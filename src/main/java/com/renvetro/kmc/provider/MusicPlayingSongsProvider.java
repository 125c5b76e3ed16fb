/*
 * Stores the playing queue as rows of audio IDs in its own SQLite file and serves them through the
 * ContentProvider calls. onCreate only builds the open helper, and each call opens the database
 * through getWritableDatabase or getReadableDatabase. Every URI reaches the same table: the uri
 * argument is used only for change notifications and error text, and the selection alone decides
 * which rows a call touches. Inserts notify the new row's URI, while deletes and updates notify
 * the URI passed in.
 */
package com.renvetro.kmc.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Provider over the single SQLite table "musicplayingsongs", addressed only by its collection
 * URI. Rows come back in insertion (_ID) order unless a sort order is given.
 */
public class MusicPlayingSongsProvider extends ContentProvider {

	/** テーブル名 */
	private static final String TABLE_NAME = "musicplayingsongs";

	/**
	 * SQliteファイル名 DBバージョン
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "musicplayingsongs.db";
		/**
		 * Raising this version makes onUpgrade drop the table, so the stored queue is lost.
		 */
		private static final int DATABASE_VERSION = 1;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _ID as INTEGER PRIMARY KEY is SQLite's rowid, so each new row gets an ID above the
			// current largest one, and sorting by _ID keeps queue order.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + MusicPlayingSongsColumn._ID
					+ " INTEGER PRIMARY KEY," + MusicPlayingSongsColumn.AUDIO_ID + " INTEGER);");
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
	 * insert データベースへデータを追加
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and the check below
		// turns that into an SQLException.
		long rowId = _OpenHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
		if (rowId > 0) {
			Uri recUri = ContentUris.withAppendedId(MusicPlayingSongsColumn.CONTENT_URI, rowId);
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
		// projection, selection and selectionArgs go straight to SQLite; a null projection returns
		// both _ID and audio_id.
		return _OpenHelper.getReadableDatabase().query(TABLE_NAME, projection, selection, selectionArgs,
				null, null, TextUtils.isEmpty(sortOrder) ? MusicPlayingSongsColumn._ID : sortOrder);
	}

	/**
	 * delete データベースからデータを削除
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection removes every row, which empties the whole queue.
		int count = _OpenHelper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
		// The notification is sent even when count is 0, and only on the caller's uri.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Returns the directory type for any URI, including one that ends in an ID.
		return MusicPlayingSongsColumn.CONTENT_TYPE;
	}

	/**
	 * update データベースの更新
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// A null selection updates every row in the queue.
		int count = _OpenHelper.getWritableDatabase().update(TABLE_NAME, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
