/*
 * Binds artist rows: the display form of the artist name, the artist id and raw name stored as
 * view tags, and an album count requested through ChildItemCntUtils into the row's count text
 * view. The same click listener is attached to every row, so the tags are what identify the artist
 * behind a click.
 */
package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.tools.MetaUtils;

public class ArtistsCursorAdapter extends SectionIndexableCursorAdapter {

    public static final int TAG_ARTIST_ID = R.id.tag_key_artist_id;
    public static final int TAG_ARTIST_NAME = R.id.tag_key_artist_name;

    private View.OnClickListener _onClickListener = null;

    public ArtistsCursorAdapter(Context context, Cursor cursor, View.OnClickListener listener) {
        super(context, cursor, R.layout.list_item_artist, false, "artist");

        _onClickListener = listener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if ((cursor == null) || cursor.isClosed()) {
            return;
        }

        TextView tvTitle = null;
        TextView tvNumAlbums = null;

        // Text area
        tvTitle = (TextView) view.findViewById(R.id.artists_title);
        tvNumAlbums = (TextView) view.findViewById(R.id.artists_num_albums);

        // The raw "artist" value goes into the tag, while only the title shows the MetaUtils
        // display form.
        String name = getString(cursor, "artist");
        tvTitle.setText(MetaUtils.getDisplayArtist(context, name));
        if (null != _onClickListener) {
            view.setOnClickListener(_onClickListener);
        }

        // ID
        long id = getLong(cursor, BaseColumns._ID);
        /////// Tag /////////////////////////////////////////
        view.setTag(TAG_ARTIST_ID, id);
        view.setTag(TAG_ARTIST_NAME, name);
        ////////////////////////////////////////////// Tag ///

        //Update _current_ item num
        ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.CHILDITEMKIND_ArtistAlbums, id, context, tvNumAlbums, id, null);
    }
}
