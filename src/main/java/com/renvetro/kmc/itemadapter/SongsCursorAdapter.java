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
 * 各タブにセットする楽曲リストのアダプタ。<br>
 * 
 */
public class SongsCursorAdapter extends SectionIndexableCursorAdapter {

	/** 被選択楽曲のIDを格納・取得するViewのタグ */
    public static final int TAG_SONG_ID = R.id.tag_key_song_id;
    /** 被選択楽曲のパスを格納・取得するViewのタグ */
    public static final int TAG_PATH = R.id.tag_key_song_path;
	
    /** クリックリスナ */
    private View.OnClickListener _onClickListener = null;
    /** リストアイテムのレイアウトID */
    private int _layoutId = -1;
    
	/**
	 * layoutId picks both the inflated layout and the bind method; the section index is built on
	 * "title".
	 */
	public SongsCursorAdapter(Context context, Cursor c, View.OnClickListener onClickListener, int layoutId) {
		super(context, c, layoutId, false, "title");
		_onClickListener = onClickListener;
		_layoutId = layoutId;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		if ( (cursor != null) && !cursor.isClosed() ) {
			
			// Any layout ID other than these two leaves views unbound.
			switch(_layoutId) {
			
			case R.layout.list_item_song:
				buildListItemSong(view, context, cursor);
				break;
				
			case R.layout.list_item_album_song:
				buildListItemAlbumSong(view, context, cursor);
				break;
				
			default:
				break;
			}
			

		}
    }
    
    /**
     * Binds the full song row: title, artist, album, duration and album art.
     */
    private void buildListItemSong(View view, Context context, Cursor c) {
    	// タイトルビューを取得
        TextView songTitle = (TextView)view.findViewById(R.id.songs_title);
        // アーティスト名ビューを取得
        TextView songArtist = (TextView)view.findViewById(R.id.songs_artist);
        // アルバム名ビューを取得
        TextView songAlbum = (TextView)view.findViewById(R.id.songs_album);
        // アルバムアートビューを取得
        ImageView songAlbumArt = (ImageView)view.findViewById(R.id.songs_albumart);
        // 再生時間ビューを取得
        TextView songDuration = (TextView)view.findViewById(R.id.songs_duration);

		// タイトルをタイトルビューに設定
        songTitle.setText(getString(c, "title"));
		// アーティスト名をアーティスト名ビューに設定
        songArtist.setText(MetaUtils.getDisplayArtist(context, getString(c, "artist")));
		// アルバム名をアルバム名ビューに設定
        songAlbum.setText(MetaUtils.getDisplayAlbum(context, getString(c, "album")));
		// 再生時間をを再生時間ビューに設定
        long duration = getLong(c, "duration");
        songDuration.setText(StringUtils.formatTimeCode(duration));
        
        // 楽曲IDをタグに格納
        view.setTag(TAG_SONG_ID, getLong(c, "_id"));
        // 楽曲パスをタグに格納
        view.setTag(TAG_PATH, getString(c, "_data"));

        // アルバムアートを非同期で取得し、アルバムアートビューに設定
		AlbumArtUtils.setAlbumArtAsync(getLong(c, "album_id"), context, songAlbumArt, false);

        if (_onClickListener != null) {
			view.setOnClickListener(_onClickListener);
		}
    }
    
    /**
     * Binds the compact album-track row, which has no artist, album or art views.
     */
    private void buildListItemAlbumSong(View view, Context context, Cursor c) {
    	TextView trackOrder = (TextView)view.findViewById(R.id.albumsongs_order);
    	TextView songTitle = (TextView)view.findViewById(R.id.albumsongs_title);
    	// The track number is the cursor position plus one, so it follows the cursor's sort order
    	// rather than any track-number column; for example, the third row shows 3.
    	trackOrder.setText(String.valueOf((c.getPosition() + 1)));
        songTitle.setText(getString(c, "title"));
    	
        // This reuses the songs_duration ID from list_item_song, so both layouts must define it.
        TextView songDuration = (TextView)view.findViewById(R.id.songs_duration);

        long duration = getLong(c, "duration");
        songDuration.setText(StringUtils.formatTimeCode(duration));
        
        // 楽曲IDをタグに格納
        view.setTag(TAG_SONG_ID, getLong(c, "_id"));
        // 楽曲パスをタグに格納
        view.setTag(TAG_PATH, getString(c, "_data"));

		if (_onClickListener != null) {
			view.setOnClickListener(_onClickListener);
		}
    }
}
