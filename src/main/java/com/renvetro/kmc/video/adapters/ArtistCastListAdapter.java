/*
 * Lists artists or cast from a cursor's "artist" column, with an optional leading All Movies row.
 * Each row shows the name and, filled in asynchronously, a count of albums under that artist. The
 * label for that count includes the category name only when the category constructor was used.
 */
package com.renvetro.kmc.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;

/**
 * 「All Movies」を含むアーティスト/キャストカーソルアダプター
 *
 */
public class ArtistCastListAdapter extends AbstractVideoHasAllItemAdapter {
	private final String categoryName;
	/**
	 * The single flag records whether the category name goes in front of the artist name in the
	 * count label.
	 */
	private final boolean[] mask;

	private final View.OnClickListener onItemClickListener;

	/**
	 * コンストラクター
	 */
	public ArtistCastListAdapter(Context context, Cursor cursor,
			View.OnClickListener onItemClickListener,
			View.OnClickListener onAllMoviesClickListener,
			boolean hasAllMovies, String categoryName) {
		super(context, cursor, hasAllMovies, "artist",
				onAllMoviesClickListener);

		this.onItemClickListener = onItemClickListener;
		this.categoryName = categoryName;

		this.mask = new boolean[]{true};
	}

	/**
	 * コンストラクター
	 */
	public ArtistCastListAdapter(Context context, Cursor cursor,
			View.OnClickListener onItemClickListener,
			View.OnClickListener onAllMoviesClickListener,
			boolean hasAllMovies) {
		super(context, cursor, hasAllMovies, "artist",
				onAllMoviesClickListener);

		this.onItemClickListener = onItemClickListener;
		this.categoryName = null;

		this.mask = new boolean[]{false};
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// With HasAllMovies, position 0 is handed off to the shared All Movies view.
		if (this.HasAllMovies && position == 0) {
			return getAllMoviesView(view);
		}

		// 各行のレイアウトを設定する
		if (view == null || ((Integer) view.getTag(LIST_TYPE)).intValue() == LIST_TYPE_ALL_MOVIES) {
			// A recycled view is reused only when its LIST_TYPE tag marks it as a normal row; any
			// other view is replaced by a freshly inflated one.
			view = Inflater.inflate(R.layout.video_list_item_artists, null);
			view.setTag(LIST_TYPE, LIST_TYPE_NORMAL);
		}

		if (this.Cursor == null || this.Cursor.isClosed()) {
			return view; // nothing
		}
		// With All Movies, cursor rows start at list position 1. For example, position 1 reads
		// cursor row 0.
		int cursorPos = (this.HasAllMovies) ? (position - 1) : position;
		if (this.HasAllMovies && position <= 0 || !this.HasAllMovies && position < 0) {
			// 範囲外
			return view; //nothing
		}
		// A failed move leaves the view without any artist text or click handler set.
		boolean success = this.Cursor.moveToPosition(cursorPos);
		if (!success) {
			return view; // nothing
		}

		// アーティストの情報を設定する
		String artistName = AdapterUtils.setStringText(
				this.Context, view, R.id.list_item_artist, this.Cursor, "artist");
		// The plain tag carries the artist name for the item click listener to read.
		view.setTag(artistName);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ArtistCastListAdapter.this.onItemClickListener != null) {
					ArtistCastListAdapter.this.onItemClickListener.onClick(v);
				}
			}
		});

		// アーティストの子アイテム数を設定する
		TextView textView = (TextView) view.findViewById(R.id.list_item_num_children);
		String[] label;
		// With the category constructor the label is {category, artist}; otherwise it is {artist}.
		if (this.mask[0]) {
			label = new String[]{this.categoryName, artistName};
		}
		else {
			label = new String[]{artistName};
		}
		// The album count under this artist is filled in asynchronously into the row's child-count
		// text view.
		ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.TYPE_VIDEO_ALBUMS_NUM_UNDER_ARTIST,
				-1L,
				this.Context, textView, position, label);

		return view;
	}
}
