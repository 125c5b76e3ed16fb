/*
 * Serves as a base for song list fragments: it plays a tapped song with the loaded list as its
 * queue and builds a long-press context menu for adding the song to a playlist. The loader
 * callbacks keep the current cursor in _songsCursor, and subclasses supply getSongId to read each
 * row's id. Both the tap and the context menu take the song id from the row view's tags, falling
 * back to a media store lookup by file path. Playback walks the whole cursor to collect the queue
 * and then restores the cursor's position.
 */
package com.renvetro.kmc.music.fragments.lists;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renvetro.kmc.KMCApplication;
import com.renvetro.kmc.R;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.PlayerUtils;
import com.renvetro.kmc.tools.PlaylistUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.SongAnalyzerUtils;

import java.util.List;

public abstract class MusicAbstractSongsListFragment extends MusicListFragment {

    private static final String TAG = MusicAbstractSongsListFragment.class.getSimpleName();

    private static final String[] PROJECTION_SONG_ID = {
        MediaStore.Audio.Media._ID
    };

    /**
     * Matches a file path only when the media store marks the entry as music.
     */
    private static final String SELECTION_SONG_ID = "_data=? AND is_music!=0";

    /**
     * Belongs to the loader; it is only referenced here and set to null on reset so the released
     * cursor is not used afterwards.
     */
    protected Cursor _songsCursor = null;

    abstract protected String getDataPathColumn();

    abstract protected Long getSongId(Cursor cursor);

    // ローダマネージャからデータを参照できるようにする
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        _songsCursor = cursor;
    }

    // ローダマネージャからデータを参照できないようにする
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        _songsCursor = null;
    }

    protected final View.OnClickListener _onTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSongClick(v);
        }
    };

    protected final AdapterView.OnItemClickListener _onItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onSongClick(v);
        }
    };

    protected void onSongClick(View v) {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        // Rows without a path tag are ignored, so the path is required even when an id tag is
        // present.
        String path = (String)v.getTag(R.id.tag_key_song_path);
        if (null == path) {
            return;
        }

        // The id tag is used when present; otherwise the id is looked up by path, and an
        // unresolved path plays nothing.
        Long songId = (Long)v.getTag(R.id.tag_key_song_id);
        if (null == songId) {
            songId = getSongIdFromPath(activity, path);
            if (null == songId) {
                return;
            }
        }

        playSong(activity, songId, path);
    }

    protected void playSong(Activity activity, long songId, String path) {

        // Taps before the loader has delivered data do nothing.
        if (null == _songsCursor) {
            return;
        }

        // カーソル位置を保存し、最後に元に戻す
        final int position = _songsCursor.getPosition();

        try {
            if ( ! _songsCursor.moveToFirst()) {
                /*
                 * 先頭にも移動できないようなので、諦める
                 */
                return;
            }

            // Rows for which getSongId returns null are skipped, so the queue can be shorter than
            // the cursor.
            List<Long> songIdList = ListBuilder.createList();
            do {
                Long id = getSongId(_songsCursor);
                if (null != id) {
                    songIdList.add(id);
                }
            } while (_songsCursor.moveToNext());

            // isMhl selects PlayerUtils.playMhl instead of PlayerUtils.play; both receive the same
            // id, path and queue.
            if(isMhl()) {
                PlayerUtils.playMhl(activity, songId, path, songIdList, true);
            } else {
                PlayerUtils.play(activity, songId, path, songIdList, true);
            }

            KMCApplication app = (KMCApplication)activity.getApplication();
            app.commit();
        } finally {
            // The finally block restores the saved position even on the empty-cursor return, so
            // adapters that share this cursor see it where they left it; the album art and
            // item-count caches are also cleared.
            _songsCursor.moveToPosition(position);

            AlbumArtUtils.clear();
            ChildItemCntUtils.clear();
        }

    }

    protected Long getSongIdFromPath(Context context, String path) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = QueryUtils.queryWithoutId(
                    resolver,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_SONG_ID,
                    SELECTION_SONG_ID,
                    new String[]{ path },
                    null);

            if (null == cursor) {
                return null;
            }

            // Exactly one match is required; zero or several rows give null, so an ambiguous path
            // is treated as unresolved.
            if ((1 != cursor.getCount()) || !cursor.moveToFirst()) {
                return null;
            }

            // 最初の１つだけを取得する
            return cursor.getLong(0);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }


    /**
     * コンテキストメニュー構築時のフック
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        Context context = getActivity();
        if(null == context) { return; }

        AdapterView.AdapterContextMenuInfo info = ((AdapterView.AdapterContextMenuInfo)menuInfo);
        View view = info.targetView;
        if (null == view) {
            return;
        }

        // リスト要素から曲IDを引き出してくる
        Long songId = (Long)view.getTag(R.id.tag_key_song_id);
        if (null == songId) {
            String path = (String)view.getTag(R.id.tag_key_song_path);
            if (TextUtils.isEmpty(path)) {
                AppLog.d(TAG, "The song's path is not valid.");
                return;
            }

            songId = getSongIdFromPath(context, path);
            if (null == songId) {
                AppLog.d(TAG, "The song's ID is not valid.");
                return;
            }
        }

        // When this check passes, the header is the row's title, looked up first as songs_title
        // and then as albumsongs_title; otherwise a fixed playlist string is used.
        boolean menuHeaderEnable = SongAnalyzerUtils.isValidateSongAnalyzerContextMenu(context);
        if(menuHeaderEnable) {
            TextView title = (TextView)view.findViewById(R.id.songs_title);
            if(null == title) {
                title = (TextView)view.findViewById(R.id.albumsongs_title);
            }
            if (null != title) {
                menu.setHeaderTitle(title.getText());
            }
        } else {
            menu.setHeaderTitle(R.string.context_menu_add_to_playlist);
        }

        /*
         * Playlist関連を追加
         */
        int id = PlaylistUtils.makePlaylistContextMenu(context, menu , songId.longValue(),  0, menuHeaderEnable);

        // Takes the int returned by the playlist menu builder, so the playlist entries have to be
        // built first.
        SongAnalyzerUtils.makeContextMenu(context, menu, songId, id);

    }
}
