package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;

/**
 * プレイリストリストアダプタ
 *
 */
public class PlaylistsCursorAdapter extends SectionIndexableCursorAdapter {
	
    /** 被選択プレイリストIDを格納・取得するViewのタグ */
	public static final int TAG_PLAYLIST_ID = R.id.tag_key_playlist_id;
    /** 被選択プレイリスト名を格納・取得するViewのタグ */
	public static final int TAG_PLAYLIST_NAME = R.id.tag_key_playlist_name;
	
	/** クリックリスナ */
	private View.OnClickListener _onClickListener = null;
	
	public PlaylistsCursorAdapter(Context context, Cursor c ,View.OnClickListener onClickListener) {
		// There is no title row; the section index is built on "name".
		super(context, c, R.layout.list_item_playlist, false, "name");
		_onClickListener = onClickListener;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Only the ID and name come from the cursor; the track count is fetched asynchronously by
		// playlist ID.
		if ( (cursor != null) && !cursor.isClosed() ) {
			
	        // タイトルビュー
	        TextView playlistTitle = (TextView)view.findViewById(R.id.playlists_title);
	        
	        // 収録曲数カウントビュー
	        TextView numTracksText = (TextView)view.findViewById(R.id.playlists_num_tracks);
	        
	        // プレイリストIDを取得
	        long pid = getLong(cursor, "_id");
	        
	        // 収録曲数を非同期で取得し、カウントビューに設定
	        ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.CHILDITEMKIND_PlaylistSongs, pid, context, numTracksText, pid, new String[0]);
	        
	        // プレイリスト名をタイトルビューに設定
	        String title = getString(cursor, "name");
	        // The name is shown as it is, without MetaUtils, and the same value goes into the tag.
	        playlistTitle.setText(title);
	        
	        if (_onClickListener != null) {
    			view.setOnClickListener(_onClickListener);
    		}
	        
			// プレイリストIDをタグに格納
	        view.setTag(TAG_PLAYLIST_ID, Long.valueOf(pid));
			// プレイリスト名をタグに格納
			view.setTag(TAG_PLAYLIST_NAME, title);
		}
	}
}
