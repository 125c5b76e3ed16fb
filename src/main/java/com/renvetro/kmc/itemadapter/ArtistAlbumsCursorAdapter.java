/*
 * Lists an artist's albums beneath a fixed header row at position 0 that uses the all-songs
 * layout. Adapter positions are shifted by one against the cursor, so getCount adds one and
 * getView moves the cursor to position - 1 before binding. Recycled views carry a content-type tag
 * so a header view is never rebound as an album row, or the reverse. Each album row shows the
 * display name and album art, and its track count is requested for the pair of this artist and
 * that album.
 */
package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.tools.MetaUtils;

@SuppressWarnings("deprecation")
public class ArtistAlbumsCursorAdapter extends SectionIndexableBaseAdapter {

    public static final int CONTENT_TYPE_HEADER = 0;
    public static final int CONTENT_TYPE_CONTENT = 1;

    public static final int TAG_CONTENT_TYPE = R.string.tag_key_content_type;
    public static final int TAG_ALBUM_ID = R.id.tag_key_album_id;
    public static final int TAG_ALBUM_NAME = R.id.tag_key_album_name;

    private Cursor _cursor = null;
    private LayoutInflater _inflater = null;
    private Context _context = null;
    /**
     * Artist id passed to the track-count request of every album row, together with that row's
     * album id and name.
     */
    private long _artistId=-1L;

    private View.OnClickListener _onContentClickListener = null;
    private View.OnClickListener _onHeaderClickListener = null;

    public ArtistAlbumsCursorAdapter(Context context, Cursor cursor,
            View.OnClickListener onContentClickListener,
            View.OnClickListener onHeaderClickListener,
            long artistId) {
        super(context, cursor, true, "album");

        _cursor = cursor;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _context = context;
        _onContentClickListener = onContentClickListener;
        _onHeaderClickListener = onHeaderClickListener;
        _artistId = artistId;
    }

    @Override
    public int getCount() {
        // A null or closed cursor yields zero rows, so the header disappears as well.
        if ((_cursor == null) || _cursor.isClosed()) {
            return 0;
        }

        // Example: a cursor with 3 albums gives 4 rows, the header plus 3 albums.
        return _cursor.getCount() + 1; // 1 means header
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (position == 0) {
            view = getHeaderView(view); // get view for header
        } else {
            // A recycled view is reused only if its tag marks it as an album row; a header view,
            // or no view, is replaced by a fresh album layout inflated without a parent.
            if ((view == null) || (((int) view.getTag(TAG_CONTENT_TYPE)) == CONTENT_TYPE_HEADER)) {
                view = _inflater.inflate(R.layout.list_item_album, null);
                view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_CONTENT);
            }

            if ((_cursor == null) || _cursor.isClosed()) {
                return view;
            }

            // Position 1 maps to cursor row 0 and position 4 to row 3; if moveToPosition fails
            // because the row is out of range, the view is returned without being bound.
            int checkCount = position - 1;
            if ((checkCount >= 0) && _cursor.moveToPosition(checkCount)) {
                TextView tvName = null;
                TextView tvNumTracks = null;
                ImageView ivAlbumart = null;

                // Text
                tvName = (TextView) view.findViewById(R.id.albums_title);
                tvNumTracks = (TextView) view.findViewById(R.id.albums_num_tracks);

                // ImageView
                ivAlbumart = (ImageView) view.findViewById(R.id.albums_albumart);

                // Text area
                String albumName = getString(_cursor, "album");
                tvName.setText(MetaUtils.getDisplayAlbum(_context, albumName));
                
                // ID
                long id = getLong(_cursor, BaseColumns._ID);
                /////// Tag /////////////////////////////////////////
                view.setTag(TAG_ALBUM_ID, id);
                view.setTag(TAG_ALBUM_NAME, albumName);
                ////////////////////////////////////////////// Tag ///

                if (null != _onContentClickListener) {
                    view.setOnClickListener(_onContentClickListener);
                }

                // Album Art
                ivAlbumart.setTag(R.string.tag_key_albumart_id, id);
                AlbumArtUtils.setAlbumArtAsync(id, _context, ivAlbumart, false);
                //numtrack
                ChildItemCntUtils.setChildItemCntAsync(
                        ChildItemCntUtils.CHILDITEMKIND_ArtistAlbumSongs, _artistId, _context, tvNumTracks, id, new String[]{albumName});
            }
        }

        return view;
    }

    /**
     * Get header view.
     * 
     * @param view
     *            : View for the list item
     * 
     * @return the header view.
     */
    private View getHeaderView(View view) {
        // Inflates the header layout when there is no recycled view or the recycled one is an
        // album row, tagging it as a header so getView can tell the two kinds apart later.
        if (view == null || ((int) view.getTag(TAG_CONTENT_TYPE)) == CONTENT_TYPE_CONTENT) {
            view = _inflater.inflate(R.layout.list_item_all_songs, null);
            view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_HEADER);
        }

        // Set on every call, for reused and fresh views alike, so the header always carries the
        // current listener, even when it is null.
        view.setOnClickListener(_onHeaderClickListener);

        return view;
    }

    /**
     * Private copies of the column helpers, needed because this class does not extend
     * AbstractCursorAdapter.
     */
    private String getString(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }
    
    private long getLong(Cursor cursor, String name) {
        return cursor.getLong(cursor.getColumnIndex(name));
    }
}
