/*
 * Lists artists from a cursor, with one extra "all songs" header row at position 0, so list
 * position p shows cursor row p-1. TAG_CONTENT_TYPE on each inflated view records whether it holds
 * the header or the artist layout, and a recycled view of the other kind is inflated again. Each
 * artist row stores its id and raw name in tags, gets the content listener, and starts an async
 * load of its album count. Section indexing is done by the superclass over the "artist" column.
 */
package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.tools.MetaUtils;

/**
 * Unknown Artist Item adapater
 */
public class UnknownArtistsCursorAdapter extends SectionIndexableBaseAdapter {

    /**
     * View Tag.<br>
     * View.getTag()時にテキスト等を取得する場合、本タグからIDを取得。<br>
     * Unknown Artist ID．
     */
    public final static int TAG_ARTIST_ID = R.id.tag_key_artist_id;
    /**
     * View Tag.<br>
     * View.getTag()時にテキスト等を取得する場合、本タグからIDを取得。<br>
     * Unknown Artist 表示名．
     */
    public final static int TAG_ARTIST_NAME = R.id.tag_key_artist_name;
    /**
     * View Tag.<br>
     * View.getTag()時にcontent typeを取得する場合は本TAGからIDを取得。
     * <p><pre>
     * {@link UnknownArtistsCursorAdapter#CONTENT_TYPE_HEADER}
     * {@link UnknownArtistsCursorAdapter#CONTENT_TYPE_CONTENT}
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
    private final LayoutInflater _inflater;
    private final View.OnClickListener _onContentClickListener;
    private final View.OnClickListener _onHeaderClickListener;

    /**
     * コンストラクタ
     * 
     * @param context {@link Context}
     * @param cursor UnknownArtist(obj)を取得するカーソル
     * @param onContentClickListener リスナ
     * @param onHeaderClickListener リスナ
     */
    public UnknownArtistsCursorAdapter(Context context, Cursor cursor,
            View.OnClickListener onContentClickListener,
            View.OnClickListener onHeaderClickListener) {
        // The true flag goes in the slot AbstractMhlBaseAdapter uses for hasAllSongs and matches
        // the header row counted in getCount.
        super(context, cursor, true,
                "artist");
        
        _context = context;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _cursor = cursor;
        _onContentClickListener = onContentClickListener;
        _onHeaderClickListener = onHeaderClickListener;
    }

    @Override
    public int getCount() {
        // The +1 is the header: 0 artists give 1 row and 10 artists give 11 rows; a null or closed
        // cursor gives 0 rows.
        return (_cursor != null && !_cursor.isClosed()) ? (_cursor.getCount() + 1) : 0;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; row data is read from the view tags.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, offset by one from cursor rows because of the header.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // 先頭のヘッダ部のView生成
        if (position == 0) {
            // The header is returned before any cursor check, so it does not depend on the
            // cursor's state.
            return getHeaderView(view);
        }

        // viewがnullか、ヘッダViewか判断
        if (    view == null
                ||
                ((Integer)view.getTag(TAG_CONTENT_TYPE))
                        .intValue() == CONTENT_TYPE_HEADER) {
            // A recycled header view lacks the artist title and count views, so a new artist row
            // is inflated in its place.
            view = _inflater.inflate(R.layout.list_item_artist, null);
            view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_CONTENT); //viewが生成されたら、contentタグつけ
        }
        
        if (_cursor == null || _cursor.isClosed()
                || position <= 0
                || !_cursor.moveToPosition(position - 1)) {
            // Position 2 reads cursor row 1; on a failed move the view is returned unfilled and
            // without the listener being set.
            return view;
        }
        
        // Set on each bind, since recycled views keep their previous listener.
        view.setOnClickListener(_onContentClickListener);

        TextView titleView = (TextView) view.findViewById(R.id.artists_title);
        TextView numAlbumsView = (TextView) view.findViewById(R.id.artists_num_albums);
        String artist = _cursor.getString(_cursor.getColumnIndex("artist"));
        // The title shows MetaUtils' display form, while the tag and the count key keep the raw
        // cursor value.
        titleView.setText(MetaUtils.getDisplayArtist(_context, artist));
        long artistId = _cursor.getLong(_cursor.getColumnIndex("artist_id"));

        // タグつけしとく
        view.setTag(TAG_ARTIST_ID, artistId);
        view.setTag(TAG_ARTIST_NAME, artist);

        // album数(child item数)を表示
        ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.CHILDITEMKIND_UnknownGenreArtistAlbums,
                artistId,
                _context,
                numAlbumsView,
                artistId,
                new String[]{artist});

        return view;
    }

    private View getHeaderView(View view) {
        // Only a recycled header is reused; a content view or no view at all leads to inflating
        // the all-songs layout.
        if (view == null || ((Integer)view.getTag(TAG_CONTENT_TYPE)).equals(CONTENT_TYPE_CONTENT)) {
            view = _inflater.inflate(R.layout.list_item_all_songs, null);
            view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_HEADER); // viewが生成されたら、headerタグつけ
        }

        // Set again on each call, because the view may have been recycled from an earlier header
        // bind.
        view.setOnClickListener(_onHeaderClickListener); // 先頭View
        
        return view;
    }
}
