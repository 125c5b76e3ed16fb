/*
 * When created, reads the playlists in the system media store sorted by name, creates a same-named
 * playlist for each through PlaylistUtils, and inserts that playlist's music members in play
 * order. The work runs in an AsyncTask's background method, and the service stops itself from
 * onPostExecute on the main thread. Binding is not supported, so the service can only be started.
 */
package com.renvetro.kmc.music.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.MediaStore;

import com.renvetro.kmc.provider.MusicPlaylistColumn;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.PlaylistUtils;
import com.renvetro.kmc.tools.QueryUtils;

/**
 * Started service that copies the phone's playlists (music members in play order) into
 * MusicPlaylistProvider in the background, then stops itself.
 */
public class PlaylistTransitService extends Service {
    private static final String TAG = PlaylistTransitService.class.getSimpleName();

    /**
     * The copy loop reads columns by index into this array and writes each into a fixed
     * destination column, so reordering it would put values into the wrong columns.
     */
    private static final String[] MEMBER_PROJECTION = {
            MediaStore.Audio.Playlists.Members.AUDIO_ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA };

    @Override
    public void onCreate() {
        AppLog.d(TAG, "onCreate");
        super.onCreate();

        // Only onCreate starts the task, so one import runs however often the service is started.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                transitPlaylists(getContentResolver());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs after transitPlaylists returns, whether or not any playlist was copied.
                stopSelf();
            }
        }.execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null rejects binding; callers must use startService.
        return null;
    }

    private void transitPlaylists(ContentResolver resolver) {
        // With NAME as the sort order, the new playlists are created in name order.
        Cursor playlists = QueryUtils.queryWithoutId(resolver,
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME },
                null, null, MediaStore.Audio.Playlists.NAME);
        // A null cursor ends the import with nothing copied.
        if (playlists == null) {
            return;
        }
        try {
            while (playlists.moveToNext()) {
                // The new playlist is created before its members are queried.
                long playlistId = PlaylistUtils.createPlaylist(this,
                        CursorHelper.getString(playlists, MediaStore.Audio.Playlists.NAME));
                AppLog.d(TAG, "transit playlist " + playlistId);
                Cursor members = QueryUtils.queryWithoutId(resolver,
                        MediaStore.Audio.Playlists.Members.getContentUri("external",
                                CursorHelper.getLong(playlists, MediaStore.Audio.Playlists._ID)),
                        MEMBER_PROJECTION,
                        MediaStore.Audio.Media.IS_MUSIC + "!=0",
                        null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                // Either a -1 playlist id or a null member cursor skips this playlist, closing the
                // cursor if one was opened; with a null cursor the created playlist stays, empty.
                if ((playlistId == -1) || (members == null)) {
                    if (members != null) {
                        members.close();
                    }
                    continue;
                }
                try {
                    while (members.moveToNext()) {
                        // The provider appends each member after the last play_order.
                        ContentValues values = new ContentValues();
                        values.put(MusicPlaylistColumn.Members.AUDIO_ID, CursorHelper.getLong(members, MEMBER_PROJECTION[0]));
                        values.put(MusicPlaylistColumn.Members.TITLE, CursorHelper.getString(members, MEMBER_PROJECTION[1]));
                        values.put(MusicPlaylistColumn.Members.ARTIST, CursorHelper.getString(members, MEMBER_PROJECTION[2]));
                        values.put(MusicPlaylistColumn.Members.ALBUM, CursorHelper.getString(members, MEMBER_PROJECTION[3]));
                        values.put(MusicPlaylistColumn.Members.ALBUM_ID, CursorHelper.getLong(members, MEMBER_PROJECTION[4]));
                        values.put(MusicPlaylistColumn.Members.DURATION, CursorHelper.getLong(members, MEMBER_PROJECTION[5]));
                        values.put(MusicPlaylistColumn.Members.DATA, CursorHelper.getString(members, MEMBER_PROJECTION[6]));
                        values.put(MusicPlaylistColumn.Members.IS_MUSIC, 1);
                        // Rows are inserted one at a time under the new playlist's URI, in the
                        // PLAY_ORDER sort of the query.
                        resolver.insert(MusicPlaylistColumn.Members.getContentUri(playlistId), values);
                    }
                } finally {
                    // Nested finally blocks close each member cursor and then the playlist cursor,
                    // even if an insert throws.
                    members.close();
                }
            }
        } finally {
            playlists.close();
        }
    }
}
