package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.MetaUtils;

/**
 * ジャンルリストアダプタ
 *
 */
public class GenresCursorAdapter extends SectionIndexableCursorAdapter {

    /** ログ用TAG */
    public static final String TAG = "GenresCursorAdapter";
    
    /** 被選択ジャンル IDを格納・取得するViewのタグ */
    public static final int TAG_GENRE_ID = R.id.tag_key_genre_id;
    /** 被選択ジャンル 名を格納・取得するViewのタグ */
    public static final int TAG_GENRE_NAME = R.id.tag_key_genre_name;
	
	/** クリックリスナ */
	private View.OnClickListener _onClickListener = null;

	public GenresCursorAdapter(Context context, Cursor c, View.OnClickListener onClickListener) {
		// false means there is no title row, so section positions map one-to-one to cursor rows.
		// The index is built on GENRE_NAME.
		super(context, c, R.layout.list_item_genre, false, "GENRE_NAME");
		_onClickListener = onClickListener;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if ( (cursor != null) && !cursor.isClosed() ) {
	        // ジャンル名ビュー
	        TextView genreTitle = (TextView)view.findViewById(R.id.genres_title);
	        
	        // アーティスト数カウントビュー
	        TextView numArtistsText = (TextView)view.findViewById(R.id.genres_num_artists);
	        
	        // ジャンルIDをタグに格納
	        long genreId = getLong(cursor, "GENRE_ID");
	        // The ID and the raw genre name, not the display text, go into tags for the click
	        // listener.
	        view.setTag(TAG_GENRE_ID, Long.valueOf(genreId));
	        
	        // ジャンル名をタグに格納
	        String localGenre = getString(cursor, "GENRE_NAME");
	        genreTitle.setText(MetaUtils.getDisplayGenre(context, localGenre));
	        view.setTag(TAG_GENRE_NAME, localGenre);

            // 収録アーティスト数
	        int numArtists = getInt(cursor, "ARTITST_COUNT");
            
            // The artist count comes straight from the cursor, so it is set synchronously, unlike
            // the counts fetched for artists and playlists.
            numArtistsText.setText(String.valueOf(numArtists));
            
            if (_onClickListener != null) {
    			view.setOnClickListener(_onClickListener);
    		}
		}
	}
}
