/*
 * Lists playlists for an add-to-playlist choice. Position 0 is a fixed header row that offers a
 * new playlist, and one row follows for each cursor row, so list position p maps to cursor row p -
 * 1. Both kinds of row use the same layout and are told apart by an Integer tag under
 * TAG_CONTENT_TYPE, so a recycled view is reused only for its own kind. Every row carries
 * TAG_PLAYLIST_ID, which is -1 for the header, and clicks go straight to the given listener.
 */
package com.renvetro.kmc.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvetro.kmc.R;

public class PlaylistAddAdapter extends BaseAdapter {
	public final static int TAG_CONTENT_TYPE = R.string.video_list_tag_playlist_type;
	/**
	 * These are the values stored under TAG_CONTENT_TYPE.
	 */
	public final static int CONTENT_TYPE_HEADER = 0;
	public final static int CONTENT_TYPE_CONTENT = 1;

	public final static int TAG_PLAYLIST_ID = R.string.video_list_tag_playlist_id;
	private final Context _context;
	private final LayoutInflater _inflater;
	private final Cursor _cursor;
	private final View.OnClickListener _listener;

	public PlaylistAddAdapter(Context context, Cursor cursor, String defPlaylistName, View.OnClickListener listener) {
		// A null context is rejected up front because both the inflater and the text binding
		// depend on it.
		if (context == null) {
			throw new IllegalArgumentException();
		}

		_context = context;
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (_inflater == null) {
			throw new IllegalStateException();
		}

		_cursor = cursor;
		_listener = listener;
	}

	@Override
	public int getCount() {
		if (_cursor == null || _cursor.isClosed()) {
			// The header row is always counted, so the count is at least 1 even with no cursor;
			// with 3 playlists the count is 4.
			return 1;
		}
		return _cursor.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return getHeaderView(convertView);
		}

		// A recycled header view is not reused for content but re-inflated, so its type tag stays
		// correct. The Integer cast requires that every recycled view was tagged by this adapter.
		if (convertView == null || ((Integer)convertView.getTag(TAG_CONTENT_TYPE)).equals(CONTENT_TYPE_HEADER)) {
			convertView = _inflater.inflate(R.layout.video_list_item_add_playlist, null);

			if (convertView == null) {
				return null;
			}

			convertView.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_CONTENT);
			// The value -1 marks a row with no playlist yet; it is replaced below once the cursor
			// row is read.
			convertView.setTag(TAG_PLAYLIST_ID, -1);

			convertView.setOnClickListener(_listener);
		}

		if (_cursor == null || _cursor.isClosed()) {
			return convertView;
		}

		if (position <= 0) {
			return convertView;
		}

		// For example, position 3 reads cursor row 2. If the move fails, the view keeps its
		// earlier text and id tag.
		if (!_cursor.moveToPosition(position - 1)) {
			return convertView;
		}

		AdapterUtils.setStringText(_context, convertView, R.id.list_item_playlist, _cursor,
				"name");
		// This id is stored as a Long, while the -1 set for the header and for new views is an
		// Integer.
		convertView.setTag(TAG_PLAYLIST_ID, _cursor.getLong(_cursor.getColumnIndex("_id")));

		return convertView;
	}

	private View getHeaderView(View convertView) {
		// Any recycled view not tagged as content is reused as the header unchanged, since its
		// text and tags were set when it was created.
		if (convertView != null && !((Integer)convertView.getTag(TAG_CONTENT_TYPE)).equals(CONTENT_TYPE_CONTENT)) {
			return convertView;
		}

		convertView = _inflater.inflate(R.layout.video_list_item_add_playlist, null);

		if (convertView == null) {
			return null;
		}

		convertView.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_HEADER);
		convertView.setTag(TAG_PLAYLIST_ID, -1);

		convertView.setOnClickListener(_listener);

		TextView playlistNameView = (TextView)convertView.findViewById(R.id.list_item_playlist);

		if (playlistNameView == null) {
			return convertView;
		}

		playlistNameView.setText(R.string.menu_title_add_to_new_playlist);
		return convertView;
	}
}
