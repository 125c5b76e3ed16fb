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
 * プレイリスト選択画面・楽曲リストのアダプタ。
 * 
 */
public class PSongsCursorAdapter extends AbstractCursorAdapter {

    /** 被選択楽曲のIDを格納・取得するViewのタグ */
    public static final int TAG_SONG_ID = R.id.tag_key_song_id;
    /** 被選択楽曲のパスを格納・取得するViewのタグ */
    public static final int TAG_PATH = R.id.tag_key_song_path;
    /** 被選択楽曲のプレイリストIDを格納・取得するViewのタグ */
    public static final int TAG_PSONG_ID = R.id.tag_key_psong_id;
    /** 被選択楽曲のプレイリスト順を格納・取得するViewのタグ */
    public static final int TAG_PLAY_ORDER = R.string.tag_key_play_order;
	/** 被選択楽曲のタイトルを格納・取得するViewのタグ */
    public static final int TAG_SONG_TITLE = R.id.tag_key_song_title;
	
    /** クリックリスナ */
    private View.OnClickListener _onClickListener = null;
    
	/**
	 * This uses the same row layout as the mood list but lower-case column names from the playlist
	 * member cursor.
	 */
	public PSongsCursorAdapter(Context context, Cursor c, View.OnClickListener onClickListener) {
		super(context, c, R.layout.list_item_song);
		_onClickListener = onClickListener;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		if ( (cursor != null) && !cursor.isClosed() ) {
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
            String title = getString(cursor, "title");
			// The title is read once and reused for the tag below.
			songTitle.setText(title);
			// アーティスト名をアーティスト名ビューに設定
			songArtist.setText(MetaUtils.getDisplayArtist(context, getString(cursor, "artist")));
			// アルバム名をアルバム名ビューに設定
			songAlbum.setText(MetaUtils.getDisplayAlbum(context, getString(cursor, "album")));
			// 再生時間をを再生時間ビューに設定
			long duration = getLong(cursor, "duration");
			songDuration.setText(StringUtils.formatTimeCode(duration));
		
            // 「楽曲IDプレイリスト順タイトル」をタグに格納
			view.setTag(TAG_SONG_ID, Long.valueOf(getLong(cursor, "audio_id")));	// 楽曲ID
			view.setTag(TAG_PATH, getString(cursor, "data"));						// 楽曲パス
			// _id here is the playlist member row, not the song; the song ID comes from audio_id.
			view.setTag(TAG_PSONG_ID, Long.valueOf(getLong(cursor, "_id")));	// プレイリストID
			// The play order is stored as a Long. PlayingSongsListAdapter stores an Integer under
			// the same key, so readers must know which adapter filled the view.
			view.setTag(TAG_PLAY_ORDER, Long.valueOf(getLong(cursor, "play_order")));// プレイリスト順
			view.setTag(TAG_SONG_TITLE, title);																		// タイトル
            
			// アルバムアートを非同期で取得し、アルバムアートビューに設定
			long albumId = getLong(cursor, "album_id");
			// Album art is loaded asynchronously into the image view.
			AlbumArtUtils.setAlbumArtAsync(albumId, context, songAlbumArt, false);

            if (_onClickListener != null) {
    			view.setOnClickListener(_onClickListener);
    		}
		}
    }
    
}
