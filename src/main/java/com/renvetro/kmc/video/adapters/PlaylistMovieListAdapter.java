/*
 * Binds the movies of a playlist from a cursor into movie rows that show the title, artist, album
 * and duration, with a thumbnail looked up by the 'track_id' column. Each row carries three tags:
 * the row's '_id', its 'track_id' and its title. Clicks go to the listener given at construction,
 * so that handler can tell which entry and which movie were tapped.
 */
package com.renvetro.kmc.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvetro.kmc.R;

public class PlaylistMovieListAdapter extends CursorAdapter {
	/**
	 * Two of these keys are string resource ids and one is a view id; all three serve only as
	 * setTag keys.
	 */
	public static final int TAG_MOVIE_TRACK_ID = R.string.video_list_tag_playlist_movie_track_id;
	public static final int TAG_MOVIE_TITLE_ID = R.id.video_list_movie_title_tag;
	public static final int TAG_MOVIE_ID = R.string.video_list_tag_playlist_movie_id;

	private final View.OnClickListener _listener;

	public PlaylistMovieListAdapter(Context context, Cursor cursor, View.OnClickListener listener) {
		super(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		_listener = listener;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (context == null || cursor == null || cursor.isClosed()) {
			return;
		}

		if (view == null) {
			view = newView(context, cursor, null);
		}

		String title = AdapterUtils.setStringText(context, view, R.id.list_item_title, cursor,
				"title");
		AdapterUtils.setStringText(context, view, R.id.list_item_artist, cursor,
				"artist");
		AdapterUtils.setStringText(context, view, R.id.list_item_album, cursor,
				"album");
		AdapterUtils.setTimeText(context, view, R.id.list_item_duration, cursor,
				"duration");
		// The thumbnail is keyed by 'track_id', while TAG_MOVIE_ID below holds '_id', so the two
		// ids stay separate.
		AdapterUtils.setThumbnail(context, view, R.id.list_item_thumbnail, cursor,
				"track_id");

		final View.OnClickListener listener = _listener;

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});

		// The primitive result of getLong is boxed here before it is stored as a tag.
		Long movieId = cursor.getLong(cursor.getColumnIndex("_id"));

		if (movieId != null) {
			view.setTag(TAG_MOVIE_ID, movieId);
		}

		Long movieTrackId = cursor.getLong(cursor.getColumnIndex("track_id"));

		if (movieTrackId != null) {
			view.setTag(TAG_MOVIE_TRACK_ID, movieTrackId);
		}

		// TAG_MOVIE_TITLE_ID has the same resource id as MovieListAdapter.TAG_TITLE, so the title
		// is found under one key in rows from either adapter.
		view.setTag(TAG_MOVIE_TITLE_ID, title);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (context == null || parent == null) {
			return null;
		}

		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return factory.inflate(R.layout.video_list_item_movies, null, false);
	}
}
