/*
 * Shows the songs of one playlist in play order and lets the user reorder them by dragging a
 * handle at the right edge of each row. onCreate reads the playlist id from the intent and sets
 * the window title from the playlist's name. onResume queries the songs and attaches a fresh
 * adapter, and onPause detaches it and closes the cursor, so the cursor exists only between those
 * two calls. During a drag, DragListener writes each step of the move to the playlist through
 * PlaylistUtils, and the adapter hides the row at _hoveringPosition so the dragged item leaves a
 * gap.
 */
package com.renvetro.kmc.music.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.kmc.KMCApplication;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.tools.CommonActivity;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.player.SongPlayerSettings;
import com.renvetro.kmc.provider.MusicPlaylistColumn;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.PlaylistUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.views.DragDropListView;

import java.util.Observable;
import java.util.Observer;

public class PlaylistSongOrderSettingActivity extends CommonActivity {

    private static final String TAG = PlaylistSongOrderSettingActivity.class.getSimpleName();

    private static final String[] PROJECTION = {
        "_id",
        "title",
        "artist",
        "album",
        "album_id",
        "audio_id",
        "play_order"
    };

    private static final String[] PROJECTION_PLAYLIST_NAME = {
        "name"
    };

    private static final String SELECTION_PLAYLIST_SONGS = "is_music!=0";

    private static final String SELECTION_PLAYLIST_NAME = "_id=?";

    private static final String SORTORDER_PLAYLIST_SONGS = "play_order ASC";

    /**
     * Stays -1 until onCreate reads a real id; a -1 id ends the activity before any query uses it.
     */
    private long _playlistId = -1;
    private DragDropListView _listView = null;
    private PlaylistSongAdapter _adapter = null;
    private Cursor _cursor = null;
    /**
     * Adapter position of the row being dragged, or -1 when no drag is in progress; getView hides
     * the row at this position.
     */
    private int _hoveringPosition = -1;
    /**
     * First visible row, saved in onSaveInstanceState and restored in onRestoreInstanceState, so
     * onResume can scroll back to where the user was.
     */
    private int _displayPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_songs_list);

        Button button = (Button) findViewById(R.id.jump_player_button);
        button.setOnClickListener(_jumpClickListener);

        // PlaylistIdを取り出す
        final Intent intent = getIntent();
        // A missing extra yields the default -1, which takes the finish path below.
        final Long playlistId = intent.getLongExtra("PLAYLIST_ORDER_OPTION_PID", -1);

        if (null == playlistId || playlistId == -1) {
            finish();
            return;
        }

        _playlistId = playlistId;

        setPlaylistTitle();

        // Only the view is looked up here; the adapter is attached in onResume because onPause
        // closes the cursor behind it.
        _listView = (DragDropListView) findViewById(R.id.track_list);

        // スライディングメニュー表示ボタンは非表示とする
        Button menuButton = (Button) findViewById(R.id.sliding_menu_button);
        menuButton.setVisibility(View.GONE);
    }

    // ダイレクトジャンプボタンクリックリスナ
    private final View.OnClickListener _jumpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            KMCApplication application = (KMCApplication)getApplication();
            long[] playList = application.getSongIdList(
                    PlaylistSongOrderSettingActivity.this
                );
            if(playList != null) {
                final Intent intent = new Intent(
                        PlaylistSongOrderSettingActivity.this,
                        PlayingSongActivity.class
                );
                intent.putExtra("PLAYER_PARAM_SONG_ID_LIST", playList);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onResume() {

        // When the common resume reports false, no adapter, title bar or observer is set up for
        // this resume.
        boolean result = super.onCommonResume();

        if (!result) {
            return;
        }

        // A new cursor and adapter are built on every resume, since the previous cursor was closed
        // in onPause.
        _adapter = new PlaylistSongAdapter(this, getPlaylistSongsCursor());
        _listView.setAdapter(_adapter);
        _listView.setSelection(_displayPosition);

        boolean isSabi = SongPlayerSettings.getInstance(this).getSabiMode();
        ActivityUtils.setupTitleBar(this, isSabi, false);
        // Registered here and removed in onPause, so each resume adds the observer exactly once.
        SongPlayerSettings.getInstance(this).addObserver(_sabiObserver);

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Resources res = getResources();
        final int right = _listView.getRight();
        final int iconWidth = (int)res.getDimension(R.dimen.list_play_order_button_size);
        final int margin = (int)res.getDimension(R.dimen.list_play_order_right_padding);
        // The drag handle is the icon at the list's right edge minus its padding; for example,
        // right 720, margin 16 and icon 48 give a left edge of 656, with a width of 48 passed
        // alongside it.
        final int dragRangeLeft = right - margin - iconWidth;

        _listView.setRangeForStartDragging(dragRangeLeft, iconWidth);
        // This runs on every focus change, so a new DragListener replaces the old one each time.
        _listView.setOnDragListener(new DragListener());
        _listView.setSortable(true);
    };


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        _displayPosition = savedInstanceState.getInt("STORED_STATUS_DISPLAY_POSITION");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Taken from the list at save time, so the stored value is the scroll position at the
        // moment the state is saved.
        _displayPosition = _listView.getFirstVisiblePosition();

        outState.putInt("STORED_STATUS_DISPLAY_POSITION", _displayPosition);
    }



    protected void onPause() {
        super.onCommonPause();

        // The adapter is detached before the cursor is closed, so the list has no adapter that
        // could still read the closed cursor.
        _listView.setAdapter(null);
        if (null != _cursor) {
            _cursor.close();
            _cursor = null;
        }

        SongPlayerSettings.getInstance(this).deleteObserver(_sabiObserver);
    }

    @Override
    protected void moveToUnmountScreen() {
        ActivityUtils.goToNoOperation(this, 4);
    }

    private final Observer _sabiObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // The notification data is cast to String, and only the "SABI" key refreshes the jump
            // button's background.
            if (((String)data).equals("SABI")) {
                updateSabiStatus();
            }
        }
    };

    private void updateSabiStatus() {
        Button button = (Button) findViewById(R.id.jump_player_button);
        if (SongPlayerSettings.getInstance(this).getSabiMode()) {
            button.setBackgroundResource(R.drawable.button_direct_jump_sabi);
        } else {
            button.setBackgroundResource(R.drawable.button_direct_jump);
        }
    }

    private void setPlaylistTitle() {
        Cursor cursor = null;
        try {
            ContentResolver resolver = this.getContentResolver();
            cursor = QueryUtils.queryWithoutId(
                resolver,
                MusicPlaylistColumn.CONTENT_URI,
                PROJECTION_PLAYLIST_NAME,
                SELECTION_PLAYLIST_NAME,
                new String[]{ String.valueOf(_playlistId) },
                null);

            if (null == cursor) {
                return;
            }

            // The title is set only when exactly one playlist row matches the id; zero or several
            // rows leave the title unchanged.
            if ((1 != cursor.getCount()) || !cursor.moveToFirst()) {
                return;
            }

            String title = cursor.getString(0);
            setTitle(title);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    private Cursor getPlaylistSongsCursor() {
        // Any earlier cursor is closed before the field is replaced, so at most one songs cursor
        // is open at a time.
        if (null != _cursor) {
            _cursor.close();
        }

        ContentResolver resolver = this.getContentResolver();
        _cursor = QueryUtils.queryWithId(
            resolver,
            QueryUtils.PlaylistUriComposer,
            _playlistId,
            PROJECTION,
            SELECTION_PLAYLIST_SONGS,
            null,
            SORTORDER_PLAYLIST_SONGS);

        // Combined with the adapter's auto-requery flag, this lets a change notified on the
        // playlist URI refresh the list.
        _cursor.setNotificationUri(
            resolver,
            MusicPlaylistColumn.CONTENT_URI);

        return _cursor;
    }


    class PlaylistSongAdapter extends CursorAdapter {

        /**
         * A string resource id used as a view-tag key, so the play order can be stored on each row
         * view.
         */
        public static final int TAG_PLAY_ORDER = R.string.tag_key_play_order;

        public PlaylistSongAdapter(Context context, Cursor c) {
            super(context, c, true);
        }

        public void bindView(View view, Context context, Cursor cursor) {
            TextView title = (TextView) view.findViewById(R.id.title_name);
            TextView artist = (TextView) view.findViewById(R.id.artist_name);
            TextView album = (TextView) view.findViewById(R.id.album_name);
            ImageView artwork = (ImageView) view.findViewById(R.id.albumart_image);
            title.setText(cursor.getString(cursor.getColumnIndex("title")));
            artist.setText(MetaUtils.getDisplayArtist(context,
                cursor.getString(cursor.getColumnIndex("artist"))));
            album.setText(MetaUtils.getDisplayAlbum(context,
                cursor.getString(cursor.getColumnIndex("album"))));

            // Each row carries its play_order value, so the drag code can move songs by playlist
            // order rather than by list position.
            view.setTag(TAG_PLAY_ORDER,
                cursor.getLong(cursor.getColumnIndex("play_order")));

            AlbumArtUtils.setAlbumArtAsync(
                cursor.getLong(cursor.getColumnIndex("album_id")),
                context, artwork, false
            );
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            View view = super.getView(position , convertView , parent);

            // INVISIBLE rather than GONE keeps the row's space, leaving a gap where the dragged
            // item will land; every other row is made visible again because views are recycled.
            if (position == _hoveringPosition) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            return inflater.inflate(R.layout.list_item_playlist_order_song, parent, false);
        }
    }


    class DragListener extends DragDropListView.SimpleDragListener {

        @Override
        public int onStartDrag(int itemIndex) {

            // Marks the row being dragged and redraws so getView hides it; the drag starts from
            // the same index.
            _hoveringPosition = itemIndex;
            _listView.invalidateViews();

            return itemIndex;
        }

        @Override
        public int onDuringDrag(int positionFrom, int positionTo) {

            // Negative positions or a move onto the same position leave the current position
            // unchanged.
            if ((positionFrom < 0) || (positionTo < 0)) { return positionFrom; }
            if (positionFrom == positionTo) { return positionFrom; }

            if (_hoveringPosition == positionTo) { return positionFrom; }

            final int firstVisiblePos = _listView.getFirstVisiblePosition();
            // Child indexes count from the first visible row; for example, with row 5 first
            // visible, position 7 is child 2, and a row scrolled off screen has no child view, so
            // the move is skipped.
            final View fromView = _listView.getChildAt(_hoveringPosition - firstVisiblePos);
            final View toView = _listView.getChildAt(positionTo - firstVisiblePos);
            if (null == fromView || null == toView) {
                AppLog.d(TAG, "from: " + (_hoveringPosition - firstVisiblePos) + ", to: " + (positionTo - firstVisiblePos));
                return positionFrom;
            }

            Long from = (Long)fromView.getTag(PlaylistSongAdapter.TAG_PLAY_ORDER);
            Long to = (Long)toView.getTag(PlaylistSongAdapter.TAG_PLAY_ORDER);
            // If either row lacks a play-order tag, the drag moves on to positionTo without
            // changing the playlist.
            if (null == from || null == to) { return positionTo; }

            // The playlist is updated on every step of the drag, not only on drop, using the two
            // rows' play_order values.
            PlaylistUtils.moveSongInPlaylist(PlaylistSongOrderSettingActivity.this, _playlistId, from, to);

            // The hidden gap follows the dragged item to its new position.
            _hoveringPosition = positionTo;
            _listView.invalidateViews();

            return positionTo;
        }

        @Override
        public boolean onDragDrop(int itemIndexFrom, int itemIndexTo) {

            // Clears the hidden row so every row is visible again after the drop.
            _hoveringPosition = -1;
            _listView.invalidateViews();


            return super.onDragDrop(itemIndexFrom, itemIndexTo);
        }

        @Override
        public boolean onStopDrag() {

            // A stopped drag also clears the hidden row, the same as a drop.
            _hoveringPosition = -1;
            _listView.invalidateViews();

            return super.onStopDrag();
        }

    }
}
