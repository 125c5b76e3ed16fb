/*
 * Serves incremental search suggestions by querying MediaStore's external audio table; it stores
 * nothing itself. query answers only the search-suggest path and returns null in every other case.
 * The write methods change nothing and getType returns null.
 */
package com.renvetro.kmc.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

public class IncrementalSuggestionProvider extends ContentProvider {

	private static final UriMatcher _uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	/**
	 * SUGGESTIONS and SUGGESTION_ID are registered, but query returns null for them.
	 */
	private static final int SUGGESTIONS = 0;
	private static final int SUGGESTION_ID = 1;
	private static final int SEARCH_SUGGESTION = 2;

	static {
		_uriMatcher.addURI(IncrementalSearchSuggestionColumns.AUTHORITY,
				"suggestions", SUGGESTIONS);
		_uriMatcher.addURI(IncrementalSearchSuggestionColumns.AUTHORITY,
				"suggestions/#",
				SUGGESTION_ID);
		// Registered without a trailing wildcard, so only the bare suggest path matches. A URI
		// with the typed text appended as an extra segment gets NO_MATCH.
		_uriMatcher.addURI(IncrementalSearchSuggestionColumns.AUTHORITY,
				SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGESTION);
	}

	// プロバイダー(インクリメンタルサーチ用)
	private static String[] INCREMENTAL_SEARCH_PROJECTION = {
			BaseColumns._ID, // サジェストがクリックされたことのID通知用
			MediaStore.Audio.AudioColumns.TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
			MediaStore.Audio.AudioColumns.ARTIST + " || ' / ' || "
					+ MediaStore.Audio.AudioColumns.ALBUM + " AS "
					+ SearchManager.SUGGEST_COLUMN_TEXT_2,
			BaseColumns._ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA,
			"'content://media/external/audio/albumart/' || " + MediaStore.Audio.AudioColumns.ALBUM_ID + " AS "
					+ SearchManager.SUGGEST_COLUMN_ICON_1
	};

	/**
	 * Limits results to rows flagged as music.
	 */
	private static String INCREMENTAL_SEARCH_SELECTION = 
			MediaStore.Audio.AudioColumns.IS_MUSIC + "!=0";

	private static String INCREMENTAL_SEARCH_SORTORDER = 
			MediaStore.Audio.AudioColumns.TITLE + " ASC";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// uriをチェック
		int uriType = _uriMatcher.match(uri);
		if (uriType != SEARCH_SUGGESTION) {
			return null;
		}
		// ContentResolverの生成
		Context context = getContext();
		if(context == null) {
			return null;
		}
		ContentResolver contentResolver = context.getContentResolver();
		if(contentResolver == null) {
			return null;
		}
		// クエリ発行
		Cursor cursor;
		// サジェストから呼び出されたらselectionArgsに入力文字列が入っている。

		String[] args;
		// With no text typed, all music is returned, sorted by title. The caller's own selection
		// is always replaced.
		if ((selectionArgs == null)
				|| (selectionArgs[0] == null)
				|| selectionArgs[0].equals("")) {
			selection = INCREMENTAL_SEARCH_SELECTION;
			args = null;
		} else {
			// The typed text is bound to all three placeholders, giving a substring match on
			// title, artist or album. For example, "love" matches '%love%' in any of them, and %
			// or _ in the input act as LIKE wildcards.
			selection = INCREMENTAL_SEARCH_SELECTION
					+ " AND (" + MediaStore.Audio.AudioColumns.TITLE + " LIKE '%' || ? || '%' OR "
					+ MediaStore.Audio.AudioColumns.ARTIST + " LIKE '%' || ? || '%' OR "
					+ MediaStore.Audio.AudioColumns.ALBUM + " LIKE '%' || ? || '%')";
			args = new String[3];
			args[0] = selectionArgs[0];
			args[1] = selectionArgs[0];
			args[2] = selectionArgs[0];
		}
		// The caller's projection and sort order are ignored in favor of the fixed ones above.
		cursor = contentResolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				INCREMENTAL_SEARCH_PROJECTION, selection, args,
				INCREMENTAL_SEARCH_SORTORDER);
		if(cursor == null) {
			return null;
		}
		// CrossProcessCursorWrapper adapts the cursor to the CrossProcessCursor interface used
		// when a provider's cursor is sent to another process.
		return new CrossProcessCursorWrapper(cursor);

	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stores nothing and returns the given URI unchanged.
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
