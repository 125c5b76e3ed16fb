/*
 * Binds song rows for one of two layouts, chosen by the layout id given at construction. The plain
 * song layout shows title, artist, album, duration and album art, while the album-song layout
 * shows a running track number, title and duration. Both attach the song's file path from the
 * _data column as a view tag and share one click listener, so the tag is what distinguishes rows.
 */
package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.StringUtils;

/**
 * Cursor Adapter class for song list items and album song list items.
 */
@SuppressWarnings("deprecation")
public class GenreArtistAlbumSongsCursorAdapter extends AbstractCursorAdapter {

    public static final int TAG_PATH = R.id.tag_key_song_path;

    private View.OnClickListener _onClickListener = null;

    /**
     * Kept here as well because the parent's copy is private; bindView switches on it.
     */
    private int _layoutId = -1;

    public GenreArtistAlbumSongsCursorAdapter(Context context, Cursor cursor, View.OnClickListener listener, int layoutId) {
        super(context, cursor, layoutId);

        _onClickListener = listener;
        _layoutId = layoutId;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if ((cursor == null) || cursor.isClosed()) {
            return;
        }

        // A layout id that matches neither case leaves the inflated row unbound.
        switch (_layoutId) {
        case R.layout.list_item_album_song:
            buildItemAlbumSong(view,context,cursor);
            break;
        case R.layout.list_item_song:
            buildItemSong(view,context,cursor);
            break;
        default:
            break;
        }
    }

    private void buildItemSong(View view, Context context, Cursor cursor){
     // Text
        TextView title = (TextView) view.findViewById(R.id.songs_title);
        TextView artist = (TextView) view.findViewById(R.id.songs_artist);
        TextView album = (TextView) view.findViewById(R.id.songs_album);
        ImageView albumart = (ImageView) view.findViewById(R.id.songs_albumart);
        TextView duration = (TextView) view.findViewById(R.id.songs_duration);

        // The title is shown raw, while artist and album go through the MetaUtils display helpers.
        title.setText(getString(cursor, "title"));
        artist.setText(
                MetaUtils.getDisplayArtist(context, getString(cursor, "artist")));
        album.setText(MetaUtils.getDisplayAlbum(context, getString(cursor, "album")));

        long timeCode = getLong(cursor, "duration");
        duration.setText(StringUtils.formatTimeCode(timeCode));

        /////// Tag /////////////////////////////////////////
        // ID
        String path = getString(cursor, "_data");
        view.setTag(TAG_PATH, path);
        ////////////////////////////////////////////// Tag ///

        long albumId = getLong(cursor, "album_id");
        AlbumArtUtils.setAlbumArtAsync(albumId, context, albumart, false);

        if (null != _onClickListener) {
            view.setOnClickListener(_onClickListener);
        }
    }
    
    private void buildItemAlbumSong(View view, Context context, Cursor cursor){
     // Text
        TextView order = (TextView) view.findViewById(R.id.albumsongs_order);
        TextView songTitle = (TextView) view.findViewById(R.id.albumsongs_title);
        // The track number is the cursor position plus one, not a track-number column; for
        // example, the third row shows "3".
        order.setText(String.valueOf(cursor.getPosition()+1));
        songTitle.setText(getString(cursor, "title"));

        // This layout reuses the songs_duration id for its duration field.
        TextView songDuration = (TextView) view.findViewById(R.id.songs_duration);
        long timecode = getLong(cursor, "duration");
        songDuration.setText(StringUtils.formatTimeCode(timecode));

        /////// Tag /////////////////////////////////////////
        // ID
        String path = getString(cursor, "_data");
        view.setTag(TAG_PATH, path);
        ////////////////////////////////////////////// Tag ///

        if (null != _onClickListener) {
            view.setOnClickListener(_onClickListener);
        }
    }
}
