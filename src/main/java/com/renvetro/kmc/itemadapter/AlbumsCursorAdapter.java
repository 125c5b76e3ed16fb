/*
 * Binds album rows: each row shows the display form of the album name, a track count read from an
 * aggregate column, and album art loaded asynchronously by album id. The album id and raw name are
 * stored as view tags, so code that holds only the row view, such as the click listener set here,
 * can read back which album the row shows.
 */
package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.tools.MetaUtils;

public class AlbumsCursorAdapter extends SectionIndexableCursorAdapter {

    public static final int TAG_ALBUM_ID = R.id.tag_key_album_id;
    public static final int TAG_ALBUM_NAME = R.id.tag_key_album_name;

    private View.OnClickListener _onClickListener = null;

    public AlbumsCursorAdapter(Context context, Cursor cursor, View.OnClickListener listener) {
        super(context, cursor, R.layout.list_item_album, false, "album");

        _onClickListener = listener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if ((cursor == null) || cursor.isClosed()) {
            return;
        }

        TextView name = null;
        TextView numtracks = null;
        ImageView albumart = null;

        // Text
        name = (TextView) view.findViewById(R.id.albums_title);
        numtracks = (TextView) view.findViewById(R.id.albums_num_tracks);

        // ImageView
        albumart = (ImageView) view.findViewById(R.id.albums_albumart);

        // Text area
        String albumName = getString(cursor, "album");
        name.setText(MetaUtils.getDisplayAlbum(context, albumName));
        
        //text right area
        int albumNumTracks = getInt(cursor, "SUM(numsongs)");
        numtracks.setText(String.valueOf(albumNumTracks));

        // ID
        long albumId = getLong(cursor, BaseColumns._ID);
        /////// Tag /////////////////////////////////////////
        view.setTag(TAG_ALBUM_ID, albumId);
        view.setTag(TAG_ALBUM_NAME, albumName);
        ////////////////////////////////////////////// Tag ///

        if (null != _onClickListener) {
            view.setOnClickListener(_onClickListener);
        }

        // Album Art
        albumart.setTag(R.string.tag_key_albumart_id, albumId);
        AlbumArtUtils.setAlbumArtAsync(albumId, context, albumart, false);
    }
}
