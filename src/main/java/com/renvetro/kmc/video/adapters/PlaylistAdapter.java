/*
 * Shows playlists from a cursor, one row per playlist, with its name, its row id, a click handler
 * and an asynchronously loaded count of the video tracks in that playlist. The name and the id are
 * stored as view tags under the two keys declared here, so the click listener can tell which
 * playlist was tapped.
 */
package com.renvetro.kmc.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.tools.CursorHelper;

public class PlaylistAdapter extends CursorAdapter {
	/**
	 * The tag keys reuse string resource ids, and any application resource id is valid as a setTag
	 * key.
	 */
	public static final int TAG_PLAYLIST_NAME = R.string.video_list_tag_playlist_name;
	public static final int TAG_PLAYLIST_ID = R.string.video_list_tag_playlist_id;
	private final View.OnClickListener _listener;

	public PlaylistAdapter(Context context, Cursor cursor, View.OnClickListener listener) {
		super(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		_listener = listener;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// A null context or a null or closed cursor skips binding entirely.
		if (context == null || cursor == null || cursor.isClosed()) {
			return;
		}

		if (view == null) {
			view = newView(context, cursor, null);
		}

		String playlist = AdapterUtils.setStringText(context, view, R.id.list_item_playlist, cursor,
				"name");

		view.setTag(TAG_PLAYLIST_NAME, playlist);

		// The '_id' column serves as the playlist id, both for the tag and for the track count
		// request.
		long playListId = CursorHelper.getLong(cursor, "_id");
		view.setTag(TAG_PLAYLIST_ID, playListId);

		final View.OnClickListener listener = _listener;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});

		TextView childText = (TextView)view.findViewById(R.id.list_item_num_children);
		// Here the playlist id is used in both id slots instead of the row position, and the
		// request needs no extra query arguments.
		ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.TYPE_VIDEO_TRACKS_NUM_UNDER_PLAYLIST, playListId, context, childText, playListId, null);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflation passes null as the root, so the layout params on the XML root element are not
		// applied.
		if (context == null || parent == null) {
			return null;
		}

		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return factory.inflate(R.layout.video_list_item_playlists, null, false);
	}
}
