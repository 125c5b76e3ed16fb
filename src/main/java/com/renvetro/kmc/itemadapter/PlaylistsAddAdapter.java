/*
 * List adapter whose first row offers a new playlist and whose other rows show the given playlists
 * in list order. Each row gets one of two click listeners and carries a tag, -1 or the playlist
 * id, for the listener to read.
 */
package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvetro.kmc.R;

import java.util.List;

/**
 * Row 0 is "add to new playlist" (tag -1L), row n shows playlist n - 1 with its id as the tag.
 */
public class PlaylistsAddAdapter extends BaseAdapter {
	/** View インフレータ */
	private final LayoutInflater _inflater;
	/** プレイリスト名とIDのリスト */
	private final List<Pair<String, Long>> _playlists;
	/** 新規プレイリストのクリックリスナ */
	private final View.OnClickListener _onNew;
	/** 既存プレイリストのクリックリスナ */
	private final View.OnClickListener _onExisting;

	public PlaylistsAddAdapter(Context context, List<Pair<String, Long>> playlists,
			View.OnClickListener onNew, View.OnClickListener onExisting) {
		_inflater = LayoutInflater.from(context);
		_playlists = playlists;
		_onNew = onNew;
		_onExisting = onExisting;
	}

	@Override
	public int getCount() {
		// One extra row for the new-playlist entry: three playlists give four rows.
		return _playlists.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Rows have no item objects; the playlist id is in each view's tag.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so row 0 has id 0 even though its tag is -1.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps its old state, so each branch below sets text, tag and listener
		// again; otherwise a playlist row could keep the new-playlist tag.
		View view = (convertView != null) ? convertView
				: _inflater.inflate(R.layout.video_list_item_add_playlist, parent, false);
		TextView name = (TextView)view.findViewById(R.id.list_item_playlist);
		if (position == 0) {
			name.setText(R.string.context_menu_add_to_new_playlist);
			view.setTag(Long.valueOf(-1L));
			view.setOnClickListener(_onNew);
		} else {
			// Positions are shifted by one for the leading row: position 1 shows list element 0.
			Pair<String, Long> playlist = _playlists.get(position - 1);
			name.setText(playlist.first);
			view.setTag(playlist.second);
			view.setOnClickListener(_onExisting);
		}
		return view;
	}
}
