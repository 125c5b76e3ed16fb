/*
 * Answers search-suggestion queries by searching the device's external video media through the
 * content resolver and shaping each row into the search framework's suggestion columns. The static
 * block builds the URI matcher, projection and sort order once per class load. Only the
 * suggestion-query path produces a cursor, which is wrapped for cross-process use. Insert, delete,
 * update and type lookup store and report nothing.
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
import android.provider.MediaStore;

/**
 * 動画インクリメンタルサーチサジェストデータプロバイダ
 */
public class VideoIncrementalSuggestionProvider extends ContentProvider {

    /**
     * Match codes for the registered paths. Only SEARCH_SUGGESTION makes query return a cursor;
     * the other two codes get null.
     */
    private static final int SUGGESTIONS = 0;
    private static final int SUGGESTION_ID = 1;
    private static final int SEARCH_SUGGESTION = 2;
    private static final UriMatcher _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static String[] INCREMENTAL_SEARCH_PROJECTION;
    private static String INCREMENTAL_SEARCH_SORTORDER;

    static {
        _uriMatcher.addURI(VideoIncrementalSearchSuggestionColumns.AUTHORITY, "suggestions",
                SUGGESTIONS);
        _uriMatcher.addURI(VideoIncrementalSearchSuggestionColumns.AUTHORITY, "suggestions/#",
                SUGGESTION_ID);
        // Registers the path the search framework uses when it asks a provider for suggestions.
        _uriMatcher.addURI(VideoIncrementalSearchSuggestionColumns.AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_QUERY,
                SEARCH_SUGGESTION);

        // _ID is selected twice, once as the row id and once aliased as intent data, so each
        // suggestion carries its video id. The second text line uses SQL concatenation: artist "A"
        // and album "B" give "A / B", and a NULL in either column makes the whole line NULL.
        INCREMENTAL_SEARCH_PROJECTION = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                MediaStore.Video.Media.ARTIST + " || ' / ' || " +
                        MediaStore.Video.Media.ALBUM + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2,
                MediaStore.Video.Media._ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA
        };
        // Suggestions are listed by title, ascending.
        INCREMENTAL_SEARCH_SORTORDER = MediaStore.Video.Media.TITLE + " ASC";
    }

    /**
     * 生成処理
     *
     * @return 生成結果
     */
    @Override
    public boolean onCreate() {
        // Nothing to open here; the content resolver is fetched on each query instead.
        return true;
    }

    /**
     * データ挿入(処理無し)
     *
     * @param uri    URI
     * @param values 保存する値のコンテナ
     * @return 引数のURI
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored; the given URI is handed back unchanged.
        return uri;
    }

    /**
     * 独自の問い合わせ
     * 問い合わせの結果はCursorで返ってくる
     *
     * @param uri           URI
     * @param projection    問い合わせの種類
     * @param selection     選択対象
     * @param selectionArgs 選択対象の引数
     * @param sortOrder     ソート順
     * @return 問い合わせデータのCursor
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor resultCursor = null;
        // Any URI other than the suggestion query falls through and returns null.
        if (_uriMatcher.match(uri) == SEARCH_SUGGESTION) {
            Context ctx = getContext();
            // The do-while(false) lets each failed step break out to the single return with a null
            // cursor.
            do {
                if (ctx == null) {
                    resultCursor = null;
                    break;
                }
                ContentResolver contentResolver = ctx.getContentResolver();
                if (contentResolver == null) {
                    resultCursor = null;
                    break;
                }
                // Left null when there is no search term, so every external video is returned.
                String strSelection = null;
                String[] arrSelectionArgs = null;
                // 検索語がある場合はタイトル・アーティスト・アルバムの部分一致で絞り込む
                if (selectionArgs != null && selectionArgs[0] != null &&
                        !selectionArgs[0].equals("")) {
                    // The "0 = 0" prefix is always true; each placeholder is bound to the same
                    // term, and wrapping it in '%' makes a substring match. For example, the term
                    // "cat" matches the title "Concatenate" or the album "Cats".
                    strSelection = "0 = 0 AND (" + MediaStore.Video.Media.TITLE + " LIKE '%' || ?"
                            + " || '%' OR " + MediaStore.Video.Media.ARTIST + " LIKE '%' || ?"
                            + " || '%' OR " + MediaStore.Video.Media.ALBUM + " LIKE '%' || ?"
                            + " || '%')";
                    arrSelectionArgs = new String[] {
                            selectionArgs[0],
                            selectionArgs[0],
                            selectionArgs[0]
                    };
                }
                Cursor queryCursor = contentResolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        INCREMENTAL_SEARCH_PROJECTION,
                        strSelection,
                        arrSelectionArgs,
                        INCREMENTAL_SEARCH_SORTORDER
                );
                // A null cursor from the media query is returned as null rather than wrapped.
                if (queryCursor == null) {
                    resultCursor = null;
                    break;
                }
                resultCursor = new CrossProcessCursorWrapper(queryCursor);
            } while (false);
        }
        return resultCursor;
    }

    /**
     * データベースのデータ削除
     *
     * @param uri           URI
     * @param selection     選択対象
     * @param selectionArgs 選択対象の引数
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        /* 削除処理無し */
        return 0;
    }

    /**
     * データベースのデータ更新
     *
     * @param uri           URI
     * @param values        更新する値
     * @param selection     選択対象
     * @param selectionArgs 選択対象の引数
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        /* 更新処理無し */
        return 0;
    }

    /**
     * MIMEタイプ取得
     *
     * @param uri URI
     */
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
