package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.StringUtils;

/**
 * Backed by a fixed array of song IDs rather than a cursor; each row queries its song's metadata
 * when it is shown.
 */
public class PlayingSongsListAdapter extends BaseAdapter {
	
	/**
	 * getView reads only these columns, so any column added to the binding must be added here too.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id", "_data", "title", "artist", "duration" };
	
	/** プレイリスト順を格納・取得するViewのタグ */
    public static final int TAG_PLAY_ORDER = R.string.tag_key_play_order;
	/**
	 * These keys are string resource IDs, not the R.id keys used by the cursor adapters, so
	 * readers must use this class's constants.
	 */
	public static final int TAG_SONG_ID = R.string.tag_key_song_id;
	public static final int TAG_PATH = R.string.tag_key_path;
	
	/** 楽曲IDリスト */
	private final long[] _songIds;
	/** 楽曲IDリストのポジション */
	private long _songIndex = -1;
	/** 楽曲ID */
	private long _songId = -1;
	/** アプリケーション・コンテキスト */
	private final Context _context;
	/** View インフレータ */
	private final LayoutInflater _inflater;
	/** アイテムクリックリスナ */
	private final View.OnClickListener _listener;
	
	public PlayingSongsListAdapter(Context context, long[] songIds, long songIndex, long songId, View.OnClickListener l) {
		_songIds = songIds;
		_songIndex = songIndex;
		_songId = songId;
		_listener = l;
		_context = context;
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null array gives an empty list.
		return (_songIds == null) ? 0 : _songIds.length;
	}

	@Override
	public Object getItem(@SuppressWarnings("unused") int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, @SuppressWarnings("unused") ViewGroup parent) {
		
		View view = convertView;
		
		if (view == null) {
		
			 view = _inflater.inflate(R.layout.list_item_playing_songs, null);
		}
		
		// Positions past the end of the array leave the view unbound.
		if (position < _songIds.length) {
			
			if (_listener != null) {
				view.setOnClickListener(_listener);
			}
			
			Cursor cursor = null;
			
			try {
				
				// One query runs per bound row, on the thread that calls getView.
				cursor = QueryUtils.queryWithId(_context.getContentResolver(), 
						QueryUtils.MediaUriComposer, 
						_songIds[position], 
						PROJECTION,
						null,
						null,
						null);
				
				// The row is bound only when exactly one song matches; otherwise it keeps its
				// previous content.
				if (    (cursor != null)
						&& cursor.moveToFirst()
						&& (cursor.getCount() == 1)) {
					
	                ImageView icon = (ImageView)view.findViewById(R.id.playing_mark);
	                
					long songId = getLong(cursor, "_id");
					// Both the queue index and the song ID must match, so a song queued twice is
					// marked only at the playing index.
					if ((_songIndex == position) 
							&& (songId == _songId)) {
						icon.setImageResource(R.drawable.icon_onlist_nowplaying);
					} else {
						icon.setImageResource(R.drawable.transparent);
					}
	                
	                // タイトルビューを取得
		            TextView songTitle = (TextView)view.findViewById(R.id.playing_songs_title);
		            // アーティスト名ビューを取得
		            TextView songArtist = (TextView)view.findViewById(R.id.playing_songs_artist);
		            // 再生時間ビューを取得
		            TextView songDuration = (TextView)view.findViewById(R.id.playing_songs_duration);

		    		// タイトルをタイトルビューに設定
		            songTitle.setText(getString(cursor, "title"));
		    		// アーティスト名をアーティスト名ビューに設定
		            songArtist.setText(MetaUtils.getDisplayArtist(_context, getString(cursor, "artist")));
		    		// 再生時間をを再生時間ビューに設定
		            long duration = getLong(cursor, "duration");
		            songDuration.setText(StringUtils.formatTimeCode(duration));
		              
		            // 楽曲IDをタグに格納
		            view.setTag(TAG_SONG_ID, _songIds[position]);
		        	// パスをタグに格納
		            view.setTag(TAG_PATH, getString(cursor, "_data"));
		            // プレイリスト順をタグに格納
		            view.setTag(TAG_PLAY_ORDER, Integer.valueOf(position));
				}
			} finally {
				// Closing in finally releases the cursor even if binding throws.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return view;
	}
	
	/**
	 * Moves the now-playing mark and redraws the rows. The int index is widened to long.
	 */
	public void setSongInfo(int songIndex, long songId) {
		_songIndex = songIndex;
		_songId = songId;
		this.notifyDataSetChanged();
	}
	
    /**
     * getColumnIndex returns -1 for a column not in PROJECTION.
     */
    private String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }
    
    private long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

}
