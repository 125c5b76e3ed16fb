/*
 * Queries the device's shared audio store for every track flagged as music, sorted by title
 * without regard to case. getAllSongsCursor passes the query to QueryUtils. When a cursor comes
 * back, it hands the same URI, projection, selection, sort order and id column to the application
 * object.
 */
package com.renvetro.kmc.queries;

import static android.provider.BaseColumns._ID;
import static android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC;
import static android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
import static android.provider.MediaStore.MediaColumns.DATA;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;

import com.renvetro.kmc.KMCApplication;
import com.renvetro.kmc.tools.QueryUtils;

public class MediaQueries {

    /**
     * Columns each song row carries. The same array is passed to setCursorInfo, so the recorded
     * query matches the returned cursor.
     */
    private final static String[] ALL_SONGS_PROJECTION = {
            _ID,
            DATA,
            MediaColumns.TITLE,
            AudioColumns.ARTIST,
            AudioColumns.ALBUM,
            AudioColumns.ALBUM_ID,
            AudioColumns.DURATION
    };
    /**
     * Keeps only rows whose IS_MUSIC value is non-zero, which excludes other audio in the store.
     */
    private final static String ALL_SONGS_SELECTION = IS_MUSIC + "!=0";
    /**
     * Lower-casing the title makes "apple" and "Banana" sort in alphabetical order rather than by
     * character code.
     */
    private final static String ALL_SONGS_SORTODER = "LOWER(" + MediaColumns.TITLE + ") ASC";

    /**
     * Throws IllegalArgumentException on a null activity. May return null, and the caller owns and
     * closes any cursor returned.
     */
    public static Cursor getAllSongsCursor(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException();
        }
        // 標準のContentProviderを使ってデータを取得
        Cursor cursor = QueryUtils.queryWithoutId(activity.getContentResolver(),
                EXTERNAL_CONTENT_URI, ALL_SONGS_PROJECTION, ALL_SONGS_SELECTION, null, ALL_SONGS_SORTODER);
        if (cursor != null) {
            // Cursor情報を保持
            KMCApplication app = (KMCApplication) activity.getApplication();
            // Runs only when the query produced a cursor, so a failed query leaves the stored
            // cursor information unchanged.
            app.setCursorInfo(EXTERNAL_CONTENT_URI, ALL_SONGS_PROJECTION, ALL_SONGS_SELECTION, null, ALL_SONGS_SORTODER, _ID, false);
        }
        return cursor;
    }

}
