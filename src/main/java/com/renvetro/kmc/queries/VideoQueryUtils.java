/*
 * Reads and writes video metadata in the device's shared video store, and reads a playlist table
 * through the app's own provider. getCategoriesCursor collapses every video's category into one
 * distinct, ranked list in an in-memory cursor. getOneMovieCursor is the single-row lookup by id
 * that getMoviePath and getCategory build on. Those two helpers close the cursor themselves.
 * Callers of the cursor-returning methods own the cursor and must close it. All lookups use the
 * external video content URI, so ids refer to rows there.
 */
package com.renvetro.kmc.queries;

import static android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore.Video.VideoColumns;

import com.renvetro.kmc.R;
import com.renvetro.kmc.provider.VideoPlaylistColumn;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.ResUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoQueryUtils {

    private static final String SORTORDER_CATEGORIES_CURSOR = VideoColumns.CATEGORY + " ASC";
    /**
     * Columns of the cursor getCategoriesCursor returns. It also serves as the query projection,
     * so both always name the same two columns.
     */
    private static final String[] COLUMNS_CATEGORIES = {BaseColumns._ID, VideoColumns.CATEGORY};
    private static final String[] PROJECTION_CATEGORIES_CURSOR = COLUMNS_CATEGORIES;

    /**
     * Matches exactly one row by primary key. The id is bound as a selection argument rather than
     * pasted into the string.
     */
    private static final String SELECTION_ONE_MOVIE_CURSOR = BaseColumns._ID + "=?";
    private static final String[] PROJECTION_ONE_MOVIE_CURSOR = {
            BaseColumns._ID,
            VideoColumns.DATA,
            VideoColumns.DATE_ADDED,
            VideoColumns.DATE_MODIFIED,
            VideoColumns.DISPLAY_NAME,
            VideoColumns.MIME_TYPE,
            VideoColumns.SIZE,
            VideoColumns.TITLE,
            VideoColumns.ALBUM,
            VideoColumns.ARTIST,
            VideoColumns.BOOKMARK,
            VideoColumns.BUCKET_DISPLAY_NAME,
            VideoColumns.BUCKET_ID,
            VideoColumns.CATEGORY,
            VideoColumns.DATE_TAKEN,
            VideoColumns.DESCRIPTION,
            VideoColumns.DURATION,
            VideoColumns.IS_PRIVATE,
            VideoColumns.LANGUAGE,
            VideoColumns.LATITUDE,
            VideoColumns.LONGITUDE,
            VideoColumns.MINI_THUMB_MAGIC,
            VideoColumns.RESOLUTION,
            VideoColumns.TAGS,
    };

    /**
     * Sorts playlist rows by a column named "name" in the provider's table.
     */
    private static final String SORTORDER_VIDEO_PLAYLIST = "name ASC";


    /**
     * Returns one row per distinct category, or null when no resolver is available or the store
     * has no videos. The source cursor is always closed in the finally block, so the result is a
     * detached MatrixCursor.
     */
    public static Cursor getCategoriesCursor(Context context) {
        Cursor cursor = null;
        MatrixCursor realCursor = null;

        Context appContext = context;

        ContentResolver resolver = getContentResolver(appContext);
        if (resolver == null) {
            cursor = null;
        } else {
            try {
                final Uri tableUri = EXTERNAL_CONTENT_URI;
                cursor = resolver.query(tableUri, PROJECTION_CATEGORIES_CURSOR, null, null, SORTORDER_CATEGORIES_CURSOR);
                if (cursor == null || !cursor.moveToFirst()) {
                    realCursor = null;
                } else {
                    // Rows and categories grow together. The categories list only serves the
                    // duplicate check, and rows carries the id/category pairs to sort.
                    List<Object[]> rows = ListBuilder.createList();
                    List<String> categories = ListBuilder.createList();
                    // Ids are given in first-seen order before sorting, so after the sort a row's
                    // _ID no longer matches its position. For example, if "x" is seen first (id 0)
                    // and the music category second (id 1), the sorted cursor holds id 1 then id
                    // 0.
                    long index = 0;
                    do {
                        final String category = CursorHelper.getString(cursor, VideoColumns.CATEGORY);
                        // カテゴリの重複を判断。
                        boolean isIncluded = categories.contains(category);
                        if (!isIncluded) {
                            Object[] row = new Object[] {
                                    index++, category
                            };
                            rows.add(row);
                            categories.add(category);
                        }
                    } while (cursor.moveToNext()); // 全行数分まわす。
                    // 有効なカテゴリの並び順設定を配列で作成。
                    final String[] VALID_CATEGORIES = new String[] {
                            ResUtils.getString(appContext, R.string.category_music),
                            ResUtils.getString(appContext, R.string.category_movie),
                            ResUtils.getString(appContext, R.string.category_drama),
                    };
                    // 有効なカテゴリ毎に並び順情報を作成。
                    final Map<String, Integer> sortOrder = new HashMap<String, Integer>() {
                        // Needed only because the anonymous HashMap subclass is Serializable.
                        private static final long serialVersionUID = 1L;

                        {
                            put(VALID_CATEGORIES[0], 0);
                            put(VALID_CATEGORIES[1], 1);
                            put(VALID_CATEGORIES[2], 2);
                        }
                    };
                    // Comparator(比較)用の実装。
                    Comparator<Object[]> comparator = new Comparator<Object[]>() {
                        @Override
                        public int compare(Object[] object1, Object[] object2) {
                            int result = 0;
                            // When either row is null, result stays 0 and the two are treated as
                            // equal.
                            if (object1 == null || object2 == null) {
                            } else {
                                String category1 = (String) object1[1];
                                String category2 = (String) object2[1];
                                Integer order1 = sortOrder.get(category1);
                                Integer order2 = sortOrder.get(category2);
                                if ((order1 == null) && (order2 == null)) {
                                    if ((category1 != null) && (category2 != null)) {
                                        result = category1.compareToIgnoreCase(category2);
                                    } else if ((category1 == null) && (category2 == null)) {
                                        result = 0;
                                    } else if ((category1 == null) && (category2 != null)) {
                                        result = 1;
                                    } else {
                                        result = -1;
                                    }
                                } else if (order1 == null) {
                                    result = 1;
                                } else if (order2 == null) {
                                    result = -1;
                                } else {
                                    // Ranks lie only between 0 and 2, so the subtraction cannot
                                    // overflow.
                                    result = order1.intValue() - order2.intValue();
                                }
                            }
                            return result;
                        }
                    };
                    // きめられたComparatorの実装でソート。
                    Collections.sort(rows, comparator);
                    // ソートした配列を元にしてMatrixCursorを構築。
                    realCursor = new MatrixCursor(COLUMNS_CATEGORIES);
                    for (Object[] row : rows) {
                        realCursor.addRow(row);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return realCursor;
    }

    /**
     * Returns at most one row with the full video metadata projection, or null without a resolver.
     * The caller must close the cursor. An id with no match yields an empty cursor, not null.
     */
    public static Cursor getOneMovieCursor(Context context, long id) {
        Context appContext = context;
        Cursor cursor = null;
        ContentResolver resolver = getContentResolver(appContext);
        if (resolver != null) {
            final Uri externalTableUri = EXTERNAL_CONTENT_URI;
            final String selection = SELECTION_ONE_MOVIE_CURSOR;
            final String[] projection = PROJECTION_ONE_MOVIE_CURSOR;
            final String[] selectionArgs = new String[] {
                    String.valueOf(id)
            };
            cursor = resolver.query(externalTableUri, projection, selection, selectionArgs, null);
        } else {
            cursor = null;
        }
        return cursor;
    }

    public static Cursor getPlaylistCursor(Context context) {
        Cursor cursor = null;
        ContentResolver resolver = getContentResolver(context);
        if (resolver != null) {
            // A null projection asks the provider for all of its columns.
            cursor = resolver.query(VideoPlaylistColumn.CONTENT_URI, null, null, null, SORTORDER_VIDEO_PLAYLIST);
        }
        return cursor;
    }

    /**
     * Returns the DATA value for the video, or null when the context is null, the id is -1, or the
     * lookup does not give exactly one row.
     */
    public static String getMoviePath(Context context, final long id) {
        if (context == null || id == -1) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = getOneMovieCursor(context, id);
            // moveToFirst fails on an empty cursor, so an unknown id falls through to the null
            // return.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
                return cursor.getString(cursor.getColumnIndex(VideoColumns.DATA));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Writes the category onto one video row. It returns true only when the provider reports
     * exactly one updated row. A null category is stored as a null value through ContentValues.
     */
    public static boolean setCategory(Context context, long id, String category) {
        boolean result = false;
        if (context == null || id == -1) {
            result = false;
        } else {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                result = false;
            } else {
                // Appending the id targets a single row, which is why no selection is passed to
                // update.
                Uri uri = ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, id);
                if (uri == null) {
                    result = false;
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(VideoColumns.CATEGORY, category);
                    int updatedRows = resolver.update(uri, contentValues, null, null);
                    if (updatedRows == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same lookup and cursor handling as getMoviePath, but reads the CATEGORY column. Null means
     * no context, id -1, no single matching row, or a stored null.
     */
    public static String getCategory(Context context, final long id) {
        if (context == null || id == -1) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = getOneMovieCursor(context, id);
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
                return cursor.getString(cursor.getColumnIndex(VideoColumns.CATEGORY));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Calls getContentResolver on the given context, so a null context throws NullPointerException
     * here. Callers treat a null return as "no query possible".
     */
    private static ContentResolver getContentResolver(Context appContext) {
        ContentResolver contentResolver = appContext.getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        contentResolver = appContext.getContentResolver();
        return contentResolver;
    }

}
