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
 * 再生モード選択画面・楽曲リストのアダプタ。
 * 
 */
public class MoodSongsCursorAdapter extends AbstractCursorAdapter {

    /** 被選択楽曲のIDを格納・取得するViewのタグ */
    public static final int TAG_SONG_ID = R.id.tag_key_song_id;
    /** 被選択楽曲のパスを格納・取得するViewのタグ */
    public static final int TAG_PATH = R.id.tag_key_song_path;
    /** There search word's detail mood which reference from the searcher. */
    public static final int TAG_DETAIL_MOOD = R.string.tag_key_detail_mood;
	
    /** クリックリスナ */
    private View.OnClickListener _onClickListener = null;
    
	/**
	 * This is a plain cursor adapter with no section index, bound to the list_item_song layout.
	 * Column names here are upper case.
	 */
	public MoodSongsCursorAdapter(Context context, Cursor c, View.OnClickListener onClickListener) {
		super(context, c, R.layout.list_item_song);
		_onClickListener = onClickListener;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// With a null or closed cursor the recycled view is left as it was.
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
            songTitle.setText(getString(cursor, "TITLE"));
    		// アーティスト名をアーティスト名ビューに設定
            songArtist.setText(MetaUtils.getDisplayArtist(context, getString(cursor, "ARTIST")));
    		// アルバム名をアルバム名ビューに設定
            songAlbum.setText(MetaUtils.getDisplayAlbum(context, getString(cursor, "ALBUM")));
    		// 再生時間をを再生時間ビューに設定
            long duration = getLong(cursor, "DURATION");
            songDuration.setText(StringUtils.formatTimeCode(duration));

            // Values are autoboxed to Long, String and Integer, so code reading these tags must
            // cast to those types.
            view.setTag(TAG_SONG_ID, getLong(cursor, "SONG_ID"));
            view.setTag(TAG_PATH, getString(cursor, "PATH"));
            view.setTag(TAG_DETAIL_MOOD, getInt(cursor, "DETAIL_MOOD_ID"));
            
            long albumId = getLong(cursor, "ALBUM_ID");
    		// Album art is loaded asynchronously into the image view.
    		AlbumArtUtils.setAlbumArtAsync(albumId, context, songAlbumArt, false);
    		
            if (_onClickListener != null) {
    			view.setOnClickListener(_onClickListener);
    		}
            
		}
    }
    
}
