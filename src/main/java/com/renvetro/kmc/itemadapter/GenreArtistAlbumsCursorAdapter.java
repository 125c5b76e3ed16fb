/*
 * Lists one artist's albums within a genre beneath a fixed header at position 0 that uses the
 * all-songs layout; album row p binds cursor row p - 1, so getCount adds one to the cursor count.
 * Recycled views are told apart by a content-type tag. Each album row shows the display name,
 * album art and a song count requested for the genre, the artist name and the album.
 */
package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.tools.MetaUtils;

/**
 * Cursor Adapter class for album lists with an "all songs" header.
 */
@SuppressWarnings("deprecation")
public class GenreArtistAlbumsCursorAdapter extends SectionIndexableBaseAdapter {

    public static final int CONTENT_TYPE_HEADER = 0;
    public static final int CONTENT_TYPE_CONTENT = 1;

    public static final int TAG_CONTENT_TYPE = R.string.tag_key_content_type;
    public static final int TAG_ALBUM_ID = R.id.tag_key_album_id;
    public static final int TAG_ALBUM_NAME = R.id.tag_key_album_name;

    private View.OnClickListener _onContentClickListener = null;
    private View.OnClickListener _onHeaderClickListener = null;

    /**
     * Genre id and artist name are fixed per adapter and sent with every album's count request;
     * the artist is identified by name, not by id.
     */
    private long _genreId=-1;
    private String _artistName=null;

    private Cursor _cursor = null;
    private LayoutInflater _inflater = null;
    private Context _context = null;

    public GenreArtistAlbumsCursorAdapter(Context context, Cursor cursor, View.OnClickListener onContentClickListener, View.OnClickListener onHeaderClickListener,
            long genreId,String artistName) {
        super(context, cursor, true, "album");

        _context = context;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _cursor = cursor;
        _onContentClickListener = onContentClickListener;
        _onHeaderClickListener = onHeaderClickListener;

        _genreId = genreId;
        _artistName = artistName;
    }

    @Override
    public int getCount() {
        // A null or closed cursor gives no rows at all, not even the header.
        if ((_cursor == null) || _cursor.isClosed()) {
            return 0;
        }

        // Example: 5 albums in the cursor give 6 list rows.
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

            // A header view, or no view, gets a fresh album layout inflated without a parent; a
            // view already tagged as an album row is reused.
            if ((view == null) || (((int) view.getTag(TAG_CONTENT_TYPE)) == CONTENT_TYPE_HEADER)) {
                view = _inflater.inflate(R.layout.list_item_album, null);
                view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_CONTENT);
            }

            if ((_cursor == null) || _cursor.isClosed()) {
                return view;
            }

            // Position 3 binds cursor row 2; a failed move leaves the view unbound and still
            // returns it.
            int checkCount = position - 1;
            if ((checkCount >= 0) && _cursor.moveToPosition(checkCount)) {

                //Text area
                TextView tv = (TextView) view.findViewById(R.id.albums_title);
                String albumName = _cursor
                        .getString(_cursor.getColumnIndex("album"));
                tv.setText(MetaUtils.getDisplayAlbum(_context, albumName));

                // ImageView
                ImageView albumart = (ImageView) view.findViewById(R.id.albums_albumart);
                // The id here comes from the album_id column rather than _id, and it is used for
                // the art, the count and the tag alike.
                long albumId = _cursor.getLong(_cursor.getColumnIndex("album_id"));
                AlbumArtUtils.setAlbumArtAsync(albumId, _context, albumart, false);

                //Text right area
                TextView tvNumTracks = (TextView) view.findViewById(R.id.albums_num_tracks);
                //numsongs
                ChildItemCntUtils.setChildItemCntAsync(
                        ChildItemCntUtils.CHILDITEMKIND_GenreArtistAlbumSongs, _genreId, _context, tvNumTracks, albumId, new String[]{_artistName,albumName});

                /////// Tag /////////////////////////////////////////
                view.setTag(TAG_ALBUM_ID, albumId);
                view.setTag(TAG_ALBUM_NAME, albumName);
                ////////////////////////////////////////////// Tag ///
 
                if (null != _onContentClickListener) {
                    view.setOnClickListener(_onContentClickListener);
                }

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
        // Swaps in a freshly inflated, header-tagged view when there is none or the recycled one
        // is an album row.
        if (view == null || ((int) view.getTag(TAG_CONTENT_TYPE)) == CONTENT_TYPE_CONTENT) {
            view = _inflater.inflate(R.layout.list_item_all_songs, null);
            view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_HEADER);
        }

        // Set on each call, so a reused header always gets the current listener.
        view.setOnClickListener(_onHeaderClickListener);

        return view;
    }
}
