/*
 * Each time the service is created, it prunes playlist entries whose media files are gone from
 * storage. onCreate launches a background task. That task first gathers all storage paths and the
 * mounted ones, and checks that storage is available. Only then does it walk each video playlist
 * and each music playlist, comparing member paths with the file system. Missing tracks are removed
 * through a per-kind ITrackDeletable callback, so one checking routine serves both kinds. When the
 * task finishes it stops the service, and onDestroy cancels a task that is still running.
 */
package com.renvetro.kmc.video.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.analyzer.AnalyzerUtils;
import com.renvetro.kmc.extpath.SDMountChecker;
import com.renvetro.kmc.provider.MusicPlaylistColumn;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.VideoPlaylistUtils;
import com.renvetro.kmc.video.fragments.LoaderUtils;

import java.io.File;

public class PlaylistCheckerService extends Service {
    private static final String TAG = PlaylistCheckerService.class
            .getSimpleName();

    /**
     * Held so onDestroy can cancel the scan; it is set in onCreate and cleared in onDestroy.
     */
    private PlaylistCheckerTask checkerTask = null;

    @Override
    public void onCreate() {
        AppLog.d(TAG, "onCreate");
        super.onCreate();

        // task start
        checkerTask = new PlaylistCheckerTask(this);
        // The service itself is the task's context. Since onCreate runs once per service instance,
        // one scan runs per instance, and it is the task that later calls stopSelf.
        checkerTask.execute();
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "onDestroy");
        super.onDestroy();

        // task stop
        if (checkerTask != null) {
            // cancel(true) may interrupt the worker thread. A cancelled AsyncTask skips
            // onPostExecute, so the task does not call stopSelf afterwards.
            if (!checkerTask.isCancelled()) {
                checkerTask.cancel(true);
            }
            checkerTask = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null gives bind requests no interface, so the
        // service works only when started.
        AppLog.d(TAG, "onBind");
        // ignore
        return null;
    }

    /**
     * Background scan bound to the enclosing service. Its Boolean result tells only whether
     * storage was ready for the scan, not whether anything was deleted.
     */
    private class PlaylistCheckerTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        /**
         * Column pairs for the member queries. Index 0 must be the track id and index 1 the file
         * path, because checkValidationTracks reads them by position; video members keep the path
         * in path and music members in data.
         */
        private final String VIDEO_PROJECTION[] = {
                "_id",
                "path" };
        private final String MUSIC_PROJECTION[] = {
                "_id",
                "data" };

        public PlaylistCheckerTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            AppLog.d(TAG, "doInBackground");
            boolean result = false;

            // extInfos is passed on to every path check, so those checks use the same storage
            // description as the two path lists built here.
            PreferenceUtilities.ExtStorageInfo[] extInfos = PreferenceUtilities
                    .getExtStorageInfos(context);
            String[] allPaths = SDMountChecker.getAllStoragePaths(context,
                    extInfos);
            String[] mountPaths = SDMountChecker.getAllMountedStoragePaths(
                    context, extInfos);

            // Both lists must be non-null and non-empty; otherwise nothing is checked and result
            // stays false.
            if (allPaths != null && allPaths.length > 0 && mountPaths != null
                    && mountPaths.length > 0) {
                // Availability is checked against the mounted paths only, so while storage is not
                // ready the scan is skipped rather than treating its tracks as missing.
                boolean available = AnalyzerUtils.checkStorageAvailability(
                        context, mountPaths);
                if (available) {
                    // result is true from here on, even if no playlist exists or nothing is
                    // removed.
                    result = true;

                    // ビデオプレイリスト
                    Cursor playlistCursor = null;
                    try {
                        playlistCursor = LoaderUtils
                                .getVideoPlaylistsCursor(context);
                        if (playlistCursor != null
                                && playlistCursor.moveToFirst()) {
                            do {
                                // Each playlist row is checked in turn; this cursor stays open
                                // while that playlist's members are queried and possibly deleted.
                                long playlistId = CursorHelper.getLong(
                                        playlistCursor, "_id");
                                checkValidationTracks(
                                        playlistId,
                                        allPaths,
                                        extInfos,
                                        QueryUtils.VideoPlaylistComposer,
                                        VIDEO_PROJECTION,
                                        new ITrackDeletable() {
                                            @Override
                                            public void deleteTrack(Context context, long playlistId, long trackId) {
                                                // Video members are removed through the app's video
                                                // playlist helper.
                                                VideoPlaylistUtils.deleteTrackPlaylist(context, playlistId, trackId);
                                            }
                                        });

                            } while (playlistCursor.moveToNext());
                        }
                    } finally {
                        if (playlistCursor != null) {
                            playlistCursor.close();
                        }
                    }

                    // ミュージックプレイリスト
                    Cursor musicCursor = null;
                    try {
                        musicCursor = LoaderUtils
                                .getMusicPlaylistsCursor(context);
                        if (musicCursor != null && musicCursor.moveToFirst()) {
                            do {
                                long playlistId = CursorHelper.getLong(
                                        musicCursor, "_id");
                                checkValidationTracks(
                                        playlistId,
                                        allPaths,
                                        extInfos,
                                        QueryUtils.PlaylistUriComposer,
                                        MUSIC_PROJECTION,
                                        new ITrackDeletable() {
                                            @Override
                                            public void deleteTrack(Context context, long playlistId, long trackId) {
                                                // プレイリストのメンバーURIから該当トラックを削除する
                                                final ContentResolver resolver = context.getContentResolver();
                                                // A null at any step skips the deletion silently.
                                                // For playlist 5 and track 12, the deleted row is
                                                // that playlist's members URI with /12 appended.
                                                if (resolver != null) {
                                                    final Uri contentUri = MusicPlaylistColumn.Members.getContentUri(playlistId);
                                                    if (contentUri != null) {
                                                        Uri uri = ContentUris.withAppendedId(contentUri, trackId);
                                                        if (uri != null) {
                                                            resolver.delete(uri, null, null);
                                                        }
                                                    }
                                                }
                                            }
                                        });
                            } while (musicCursor.moveToNext());
                        }
                    } finally {
                        if (musicCursor != null) {
                            musicCursor.close();
                        }
                    }
                } else {
                    AppLog.d(TAG, "The storage is not available yet.");
                }
            } else {
                AppLog.d(TAG, "Retreiving the path information has been failed.");
            }

            return result;
        }

        /**
         * Checks one playlist's members by reading each row's track id and path by projection
         * position. It stops the whole playlist at the first path AnalyzerUtils does not accept,
         * and otherwise deletes any track whose path is not an existing regular file. Tracks after
         * a rejected path are left unchecked, so a playlist that mixes ready and not-ready storage
         * is only partly processed.
         */
        private void checkValidationTracks(long playlistId, String[] allPaths,
                PreferenceUtilities.ExtStorageInfo[] extInfos, QueryUtils.IUri iUri, String[] projection,
                ITrackDeletable deletable) {
            Cursor cursor = null;

            try {
                cursor = QueryUtils.queryWithId(context.getContentResolver(),
                        iUri, playlistId, projection, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        long trackId = CursorHelper.getLong(cursor, projection[0]);
                        String path = CursorHelper.getString(cursor, projection[1]);

                        // パスが有効か確認する
                        if (!AnalyzerUtils.isPathValild(context, path,
                                allPaths, extInfos)) {
                            AppLog.d(
                                    TAG,
                                    "The path (" + path
                                            + ") is not available yet.");
                            // Returning here ends this playlist only: the finally block still
                            // closes the cursor, and the caller moves on to the next playlist.
                            return;
                        }

                        File file = new File(path);
                        // A directory at the path also counts as missing, because isFile must hold
                        // as well.
                        if (file.exists() && file.isFile()) {
                            AppLog.d(
                                    TAG,
                                    ">>>>>>>>>> Track in a playlist is available. Path: "
                                            + path + " <<<<<<<<<<");
                        } else {
                            AppLog.d(
                                    TAG,
                                    ">>>>>>>>>> Track in a playlist is deleted. Path: "
                                            + path + " <<<<<<<<<<");
                            // Deletion goes through the callback, so video and music playlists can
                            // remove entries from different stores.
                            deletable.deleteTrack(context, playlistId, trackId);
                        }
                    } while (cursor.moveToNext());
                } else {
                    // An empty playlist also ends up here.
                    AppLog.d(TAG, "checkValidationTracks cursor is not valid.");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppLog.d(TAG, "onPostExecute: result " + result.toString());
            super.onPostExecute(result);

            // The service stops once the scan completes, whatever the result. onDestroy then finds
            // the task not cancelled and calls cancel, which has no effect on a finished task.
            PlaylistCheckerService.this.stopSelf();
        }

    }

    /**
     * Per-kind removal of one track from one playlist, supplied by doInBackground.
     */
    private interface ITrackDeletable {
        void deleteTrack(Context context, long playlistId, long trackId);
    }
}
