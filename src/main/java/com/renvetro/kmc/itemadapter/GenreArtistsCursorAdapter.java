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
 * Lists the artists of one genre with an extra title row at position 0, so list position p shows
 * cursor row p - 1.
 */
public class GenreArtistsCursorAdapter extends SectionIndexableBaseAdapter {
	
	/** コンテンッタイプ タイトル */
    public static final int CONTENT_TYPE_HEADER = 0;
    /** コンテンッタイプ スクロールコンテンツ */
    public static final int CONTENT_TYPE_CONTENT = CONTENT_TYPE_HEADER + 1;
    
    /**
     * These tag keys let the click listener read which artist was tapped from the row view.
     */
    public static final int TAG_ARTIST_ID = R.id.tag_key_artist_id;
    public static final int TAG_CONTENT_TYPE = R.string.tag_key_content_type;
    public static final int TAG_ARTIST_NAME = R.id.tag_key_artist_name;
    
	private View.OnClickListener _onContentClickListener = null;
	private View.OnClickListener _onHeaderClickListener = null;
	private long _genreId = -1;
	
	/** カーソル */
	private Cursor _cursor = null;
	/** レイアウトインフレータ */
	private LayoutInflater _inflater = null;
	private Context _context = null;

	public GenreArtistsCursorAdapter(Context context, Cursor c, View.OnClickListener onContentClickListener, View.OnClickListener onHeaderClickListener, long genreId) {
		// The true flag shifts section positions by one to allow for the title row; "artist" is
		// the column the alphabet index is built from.
		super(context, c, true, "artist");
		_context = context;
		_cursor = c;
		_onContentClickListener = onContentClickListener;
		_onHeaderClickListener = onHeaderClickListener;
		_genreId = genreId;
        // レイアウトインフレータを取得
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
        // カーソルの件数、または 0 を返す
		int ret = 0;
        // A null or closed cursor gives an empty list, with no title row either.
        if (_cursor != null && !_cursor.isClosed()) {
            // For example, 12 artists give 13 rows.
            ret = _cursor.getCount() + 1;	// ＋1:タイトルビュー
        }
        return ret;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object; listeners read the view tags instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// position位置のアイテムのID(ここでは、ポジションをそのまま返す)
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
    	
		if (position == 0) {
			// タイトル
			view = getHeaderView(view);
		} else {
			// A recycled view may be a title view. Its content-type tag tells the two layouts
			// apart, so a title view is never reused as an artist row.
			if (	(view == null)
					|| ((Integer)view.getTag(TAG_CONTENT_TYPE)).equals(CONTENT_TYPE_HEADER) ) {
	            view = _inflater.inflate(R.layout.list_item_artist, null);
				view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_CONTENT);
	        }
			
			 // カーソルからポジションの行を取得
			if (	(_cursor != null) 
					&& !_cursor.isClosed() 
					&& (position > 0)
					&& _cursor.moveToPosition(position - 1) ) {		//  position - 1個の1件データから値を取得
				
				 // タイトル名を取得してタイトルビューに設定
	            TextView artistTitle = (TextView)view.findViewById(R.id.artists_title);
	            // If moveToPosition fails, the view is returned unbound and keeps what it showed
	            // before.
	            String localArtist = _cursor.getString(_cursor.getColumnIndex("artist"));
	            artistTitle.setText(MetaUtils.getDisplayArtist(_context, localArtist));
	            
	            if (_onContentClickListener != null) {
	            	view.setOnClickListener(_onContentClickListener);
	            }
	            
	            long artist_id = _cursor.getLong(_cursor.getColumnIndex("artist_id"));
	            // The raw artist name is tagged, not the display text.
	            view.setTag(TAG_ARTIST_ID, artist_id);
	            view.setTag(TAG_ARTIST_NAME, localArtist);
	            
	            // 収録アルバム数
	            TextView numAlbumsText = (TextView)view.findViewById(R.id.artists_num_albums);
	            // The album count is fetched asynchronously for this genre and artist.
	            ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.CHILDITEMKIND_GenreArtistAlbums, _genreId, _context, numAlbumsText, artist_id, new String[]{localArtist});
			}
		}
        return view;
    }
	
    /**
     * ヘッダ View を取得します。
     * 
     * @param	view リユーズする View
     * @return	ヘッダ View
     */
    private View getHeaderView(View view) {
    	// Inflate again when there is nothing to reuse or the recycled view is an artist row.
    	if (    (view == null)
				|| ((Integer)view.getTag(TAG_CONTENT_TYPE)).equals(CONTENT_TYPE_CONTENT) ) {
    		view = _inflater.inflate(R.layout.list_item_all_songs, null);
    		view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_HEADER);
        }
    	// This is set on every call, even when null, so a null listener clears any earlier one.
    	view.setOnClickListener(_onHeaderClickListener);
    	
    	return view;
    }
}
