/*
 * Checks stored mood-analysis rows against the audio files they point to, deleting stale rows and
 * relinking rows whose media-store ids changed. checkAnalyzeResult first needs known and mounted
 * external storage and a writable probe file on every mounted path, then walks every Moods row.
 * Rows on unmounted storage are skipped through isPathValild; rows whose file is gone or whose
 * modification time or size differ are collected for deletion; matching rows get their song and
 * album ids refreshed from the media store. Deletions run only after the walk, and a cancellation
 * during the walk returns false before any of them.
 */
package com.renvetro.kmc.analyzer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.extpath.SDMountChecker;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.QueryUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** 解析と関係する処理を担うユーティリティクラス<br> */
public class AnalyzerUtils {

    /**
     * Captured once when the class loads; isPathValild uses it as the prefix that marks a path as
     * lying on primary storage.
     */
    private static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().toString();

    private static final String TAG = AnalyzerUtils.class.getSimpleName();
    /**
     * Finds the media-store row for one file, with the path bound as the single argument.
     */
    private static final String SELECTION_TRACKS = "_data=?";

    /**
     * Columns are read by name through getColumnIndex, so their order here does not matter; each
     * one listed is read in checkAnalyzeResult.
     */
    private static final String[] PROJECTION_MOOD_SONGS = { "_id", "SONG_ID",
        "PATH", "DATE_UPDATED", "FILE_SIZE", "ALBUM_ID" };
    private static final String[] PROJECTION_TRACKS = { "_id", "album_id" };

    /**
     * Fixed probe name. The cleanup in checkStorageAvailability deletes a file with this name on
     * every path, whether or not this call created it, so calls are serialized.
     */
    private static final String SD_CHECK_FILE_NAME = "a8e9c080-db9f-11e1-9c73-0002a5d5c51b.txt";

    /**
     * Moodsテーブルの各楽曲データのパスが正しいかチェック<br>
     * @param context
     * @return キャンセルされた場合はfalse、それ以外はtrue
     */
    public static boolean checkAnalyzeResult(Context context) {
        // Stays true on every path except cancellation, which returns false directly; storage
        // problems end the check quietly with true and change nothing.
        boolean ret = true;

        // 外部ストレージ状態取得
        final PreferenceUtilities.ExtStorageInfo[] storages = PreferenceUtilities.getExtStorageInfos(context);
        final String []allStoragePaths = SDMountChecker.getAllStoragePaths(context, storages);
        final String []allMountedStoragePaths = SDMountChecker.getAllMountedStoragePaths(context, storages);

        // 外部ストレージの状態による処理
        if (allStoragePaths == null || allStoragePaths.length <= 0 // 外部ストレージ情報の取得が無い
                || allMountedStoragePaths == null || allMountedStoragePaths.length <= 0) { // マウントされている外部ストレージ無し
            // 戻り値はtrueとして中断。この場合、削除される要素はなくなる
        } else {

            // すべてのマウントされている外部ストレージでファイルを作成できる場合のみ実行
            final boolean isAvailable = checkStorageAvailability(context, allMountedStoragePaths);
            if (!isAvailable) {
                // 状態に異常ありのため、処理中断。戻り値はtrueとして中断。
                // この場合、削除される要素はなくなる
            } else {
                final ContentResolver resolver = context.getContentResolver();
                Cursor moodCursor = null;

                try {
                    moodCursor = QueryUtils.queryWithoutId(
                            resolver,
                            MoodsColumns.CONTENT_URI,
                            PROJECTION_MOOD_SONGS,
                            null,
                            null,
                            null);

                    // An empty Moods table is not an error: nothing is deleted and true is
                    // returned.
                    if (moodCursor == null || !moodCursor.moveToFirst()) {
                        // cursorがnull または 中身が無い の場合
                    } else {
                        // Ids are collected here and deleted after the loop, so a cancel midway
                        // deletes no rows, though id updates already written below remain.
                        List<Long> deleteIdList = ListBuilder.createList();
                        do {
                            // キャンセルが呼ばれたら削除せずに処理をキャンセル
                            if (CancelableThread.canceled()) {
                                AppLog.d(TAG, "Thread canceled");
                                // Returning here still runs the outer finally, which closes the
                                // mood cursor.
                                return false;
                            }
                            // パス取得
                            final long moodId = moodCursor.getLong(moodCursor.getColumnIndex("_id"));
                            final String path = moodCursor.getString(moodCursor.getColumnIndex("PATH"));
                            // A row on storage that is not mounted is kept untouched, so an absent
                            // card does not make its entries look deleted. Inside a do-while,
                            // continue jumps to moveToNext, so the walk goes on.
                            if (!isPathValild(context, path, allStoragePaths, storages)) {
                                continue;
                            }

                            File file = new File(path);
                            // 存在チェック
                            if (!file.exists() || !file.isFile()) {
                                // A path that is missing or names a directory counts as a removed
                                // track.
                                AppLog.d(TAG, ">>>>>>>>>> Mood Delete1 path: " + path + " <<<<<<<<<<");
                                deleteIdList.add(moodId);
                            } else {
                                // 更新日時チェック（取得できない場合は何もしない）
                                long dateTime = file.lastModified();
                                // lastModified returns 0 when the time cannot be read; such a row
                                // is neither deleted nor relinked.
                                if (dateTime == 0) {
                                    continue;
                                }
                                // Compared directly with lastModified's milliseconds, so any
                                // difference, earlier or later, marks the row for deletion.
                                if (dateTime != moodCursor.getLong(moodCursor.getColumnIndex("DATE_UPDATED"))) {
                                    AppLog.d(TAG, ">>>>>>>>>> Delete2 path: " + path + " <<<<<<<<<<");
                                    deleteIdList.add(moodId);
                                } else {
                                    // ファイルサイズ更新チェック（取得できない場合は何もしない）
                                    long fileSize = file.length();
                                    // A size of 0 is treated as unreadable, so empty files are
                                    // skipped rather than compared.
                                    if (fileSize == 0) {
                                        continue;
                                    }
                                    if (fileSize != moodCursor.getLong(moodCursor.getColumnIndex("FILE_SIZE"))) {
                                        AppLog.d(TAG, ">>>>>>>>>> Delete3 path: " + path + " <<<<<<<<<<");
                                        deleteIdList.add(moodId);
                                    } else {

                                        // Mediaテーブルで同一パスを持つデータが異なるIDになるケースへの対応
                                        Cursor mediaCursor = null;

                                        try {
                                            // Reached only when path, time and size all match: the
                                            // media store may hold the same file under other ids,
                                            // so the row is relinked instead of deleted.
                                            mediaCursor = QueryUtils.queryWithoutId(
                                                    resolver,
                                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                    PROJECTION_TRACKS,
                                                    SELECTION_TRACKS,
                                                    new String[] { path },
                                                    null);
                                            // With no media row for the path the Moods row stays
                                            // as it is; if several rows share the path, only the
                                            // first is used.
                                            if (mediaCursor == null || !mediaCursor.moveToFirst()) {
                                                // cursorがnull または 中身が無い の場合
                                            } else {
                                                // Moodsテーブルとメディアのsong_idとalbum_id
                                                long song_id1 = moodCursor.getLong(moodCursor.getColumnIndex("SONG_ID"));
                                                long song_id2 = mediaCursor.getLong(mediaCursor.getColumnIndex("_id"));
                                                long album_id1 = moodCursor.getLong(moodCursor.getColumnIndex("ALBUM_ID"));
                                                long album_id2 = mediaCursor.getLong(mediaCursor.getColumnIndex("album_id"));
                                                // 一致判定
                                                if (song_id1 != song_id2 || album_id1 != album_id2) {
                                                    // Moodsテーブルの書き込み
                                                    Uri ctUri = ContentUris.withAppendedId(MoodsColumns.CONTENT_URI, moodId);
                                                    // Example: Moods SONG_ID 12 and ALBUM_ID 3 against
                                                    // media _id 40 and album_id 3 differ in song id, so
                                                    // both columns are rewritten to 40 and 3.
                                                    ContentValues values = new ContentValues();
                                                    values.put("SONG_ID", song_id2);
                                                    values.put("ALBUM_ID", album_id2);
                                                    // Unlike deletions, updates are written during the
                                                    // walk, each through the row's own URI.
                                                    resolver.update(ctUri, values, null, null);
                                                }
                                            }
                                        } finally {
                                            if (mediaCursor != null) {
                                                mediaCursor.close();
                                            }
                                        }
                                    }
                                }
                            }
                        } while (moodCursor.moveToNext());

                        // 削除対象のデータを削除
                        for (int i = 0; i < deleteIdList.size(); i++) {
                            // One delete per collected id through its row URI; an empty list
                            // issues none.
                            Uri ctUri = ContentUris.withAppendedId(MoodsColumns.CONTENT_URI, deleteIdList.get(i));
                            resolver.delete(ctUri, null, null);
                        }
                    }
                } finally {
                    if (moodCursor != null) {
                        moodCursor.close();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 渡されたストレージ状態が全て正常かどうかを判定する。<br>
     * 以下の項目を満たさないケースがあれば、正常でないと判定する。<br>
     * ・チェック用ファイルの作成に失敗<br>
     * ・作成したチェック用ファイルが存在しない<br>
     * @param context
     * @param allPaths パス
     * @return　true,false
     */
    public static synchronized boolean checkStorageAvailability(Context context, String[] allPaths) {
        // Stays false until every path passes; an early return or an IOException leaves it false.
        boolean result = false;
        try {
            // 各外部ストレージに対してチェックを実施
            // どれか一つでも異常がある場合は、処理を中断して戻り値はfalseとする
            for (String path : allPaths) {
                // allPaths must be non-null because the loop would throw on null;
                // checkAnalyzeResult checks this first. An empty array yields true.
                File dstFile = new File(path + File.separator + SD_CHECK_FILE_NAME);

                // チェック用ファイルが存在しない場合のみ作成を行う
                if (!dstFile.exists()) {
                    // ファイルを作成
                    boolean ret = dstFile.createNewFile();
                    // A probe already present counts as a pass without being recreated;
                    // createNewFile returns false if the file exists by then, which is treated as
                    // failure.
                    if (!ret) {
                        AppLog.d(TAG, "checkStorageAvailability 1");
                        return result;
                    }

                    // 作成したファイルの存在チェック
                    if (!dstFile.exists()) {
                        AppLog.d(TAG, "checkStorageAvailability 2");
                        return result;
                    }
                }
            }
            result = true;
        } catch (IOException e) {
            AppLog.d(TAG, e.toString());
        } finally {

            // Runs after success, after each early return and after an IOException, so the probe
            // check covers every listed path, including ones the loop never reached.
            for (String path : allPaths) {
                File dstFile = new File(path + File.separator + SD_CHECK_FILE_NAME);
                // チェック用ファイルが存在する場合は削除する
                if (dstFile.exists()) {
                    dstFile.delete();
                }
            }
        }

        return result;
    }

    /**
     * 指定されたパスのストレージがマウントされているかを判定する。
     *
     * @param context
     * @param path
     * @param allStoragePaths
     * @param storages
     * @return マウントされている場合true
     */
    public static boolean isPathValild(final Context context, final String path,
            final String[] allStoragePaths,
            final PreferenceUtilities.ExtStorageInfo[] storages) {
        boolean isValid = false;

        // A null or empty path is invalid, so the caller skips such rows rather than deleting
        // them.
        if (!TextUtils.isEmpty(path)) {
            // パスがストレージ配下かどうかの判定
            final String targetPrefix = EXTERNAL_STORAGE_PATH;
            // Paths under primary external storage, as judged with all storage paths, take the
            // primary storage state; any other path is judged against the storage list.
            final boolean isExtPath = SDMountChecker.isExistUnderThePath(
                    path, targetPrefix, allStoragePaths);

            if (isExtPath) {
                final String state = Environment.getExternalStorageState();
                // Only MEDIA_MOUNTED counts; read-only and every other state make the path
                // invalid.
                if (!TextUtils.isEmpty(state) && Environment.MEDIA_MOUNTED.equals(state)) {
                    isValid = true;
                }
            } else {
                isValid = SDMountChecker.isExtStorageMounted(context, path, storages);
            }
        }

        return isValid;
    }

}
