/*
 * Lists albums from a cursor, with one extra "all songs" header row at position 0, so list
 * position p shows cursor row p-1. The header and album rows use different layouts but share the
 * list's recycled views. TAG_CONTENT_TYPE on each inflated view records which layout it holds, and
 * getView and getHeaderView inflate again when a recycled view is of the other kind. Each album
 * row stores its album id and name in tags, gets the content listener, and starts async loads of
 * its album art and its song count, keyed by the artist name given at construction.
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
 * Unknown Albums Item adapater
 */
public class UnknownAlbumsCursorAdapter extends SectionIndexableBaseAdapter {

    /**
     * View Tag.<br>
     * View.getTag()時にAlbum IDを取得する場合は本TAGからIDを取得。
     */
    public final static int TAG_ALBUM_ID = R.id.tag_key_album_id;
    /**
     * View Tag.<br>
     * View.getTag()時にAlbum名を取得する場合は本TAGからIDを取得。
     */
    public final static int TAG_ALBUM_NAME = R.id.tag_key_album_name;
    /**
     * View Tag.<br>
     * View.getTag()時にcontent typeを取得する場合は本TAGからIDを取得。
     * <p><pre>
     * {@link UnknownAlbumsCursorAdapter#CONTENT_TYPE_HEADER}
     * {@link UnknownAlbumsCursorAdapter#CONTENT_TYPE_CONTENT}
     * </pre></p>
     */
    public final static int TAG_CONTENT_TYPE = R.string.tag_key_content_type;
    /**
     * headerの時の場合のTAG値
     */
    public final static int CONTENT_TYPE_HEADER = 0;
    /**
     * contentの時の場合のTAG値
     */
    public final static int CONTENT_TYPE_CONTENT = 1;
    
    private final Context _context;
    private final Cursor _cursor;
    /**
     * Sent together with each album name as the key for that album's song count.
     */
    private final String _nameArtist;
    private final LayoutInflater _inflater;
    private final View.OnClickListener _onContentClickListener;
    private final View.OnClickListener _onHeaderClickListener;

    /**
     * コンストラクタ
     * 
     * @param context {@link Context}
     * @param cursor Album(obj)を取得するカーソル
     * @param nameArtist ArtistName
     * @param onContentClickListener アイテムリスナ
     * @param onHeaderClickListener ヘッダ(ALL SONGS)リスナ
     */
    public UnknownAlbumsCursorAdapter(Context context, Cursor cursor,
            String nameArtist,
            View.OnClickListener onContentClickListener,
            View.OnClickListener onHeaderClickListener) {
        // AbstractMhlBaseAdapter passes its hasAllSongs flag in this same argument slot; true here
        // matches the header row that getCount adds. Section indexing uses the "album" column.
        super(context, cursor, true,
                "album");

        _context = context;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _cursor = cursor;
        _onContentClickListener = onContentClickListener;
        _onHeaderClickListener = onHeaderClickListener;
        _nameArtist = nameArtist;
    }

    @Override
    public int getCount() {
        // The +1 is the header, so an empty open cursor still shows one row and 3 albums give 4
        // rows; a null or closed cursor shows nothing, not even the header.
        return (_cursor != null && !_cursor.isClosed()) ? (_cursor.getCount() + 1) : 0;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; callers read the album id and name from the view tags.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Position 0 is the header, so an album's id here is its cursor row + 1.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // 先頭のヘッダ部のView生成
        if (position == 0) {
            // The header needs no cursor data, so it is served before any cursor check.
            return getHeaderView(view);
        }

        // viewがnullか、ヘッダViewか判断
        if (    view == null
                ||
                ((Integer)view.getTag(TAG_CONTENT_TYPE))
                        .equals(CONTENT_TYPE_HEADER)) {
            // A recycled header view lacks the album title, count and art views, so it is replaced
            // rather than refilled.
            view = _inflater.inflate(R.layout.list_item_album, null);
            view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_CONTENT); //viewが生成されたら、contentタグつけ
        }

        // The offset maps list position to cursor row, e.g. position 1 reads row 0 and position 4
        // reads row 3.
        if (_cursor == null || _cursor.isClosed()
                || position <= 0
                || !_cursor.moveToPosition(position - 1)) {
            return view;
        }

        TextView titleView = (TextView) view.findViewById(R.id.albums_title);
        TextView numSongsView = (TextView) view.findViewById(R.id.albums_num_tracks);
        ImageView imageView = (ImageView) view.findViewById(R.id.albums_albumart);

        // The raw album name goes into the tag and the count key; only the title shows the display
        // form from MetaUtils.
        String nameAlbum = _cursor.getString(_cursor.getColumnIndex("album"));
        titleView.setText(MetaUtils.getDisplayAlbum(_context, nameAlbum));
        long albumId = _cursor.getLong(_cursor.getColumnIndex("album_id"));

        // タグつけしとく
        view.setTag(TAG_ALBUM_ID, albumId);
        view.setTag(TAG_ALBUM_NAME, nameAlbum);
        // Set on every bind, since a recycled album view keeps whatever listener it had before.
        view.setOnClickListener(_onContentClickListener);

        // Album ArtをAsync取得
        AlbumArtUtils.setAlbumArtAsync(albumId, _context, imageView, false);

        // song数(child item数)を表示
        // view : List_item_album
        ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.CHILDITEMKIND_UnknownGenreAlbumSongs,
                -1L,
                _context,
                numSongsView,
                albumId,
                new String[]{_nameArtist, nameAlbum});

        return view;
    }

    /**
     * Reuses a recycled view only if it is already a header; an album view is replaced by the
     * all-songs layout. The header listener is set again on each call.
     */
    private View getHeaderView(View view) {

        if (    view == null
                ||
                ((Integer)view.getTag(TAG_CONTENT_TYPE))
                        .equals(CONTENT_TYPE_CONTENT)) {
            view = _inflater.inflate(R.layout.list_item_all_songs, null);
            view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_HEADER); // viewが生成されたら、headerタグつけ
        }

        view.setOnClickListener(_onHeaderClickListener);

        return view;
    }
}
