/*
 * Lists albums or series from a cursor's "album" column, with an optional leading All Movies row.
 * Each row shows the album name and, filled in asynchronously, a count of tracks under that album.
 * The constructor chosen decides which parent names go into the count label: category and artist,
 * artist only, or neither.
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
 * 「All Movies」を含むアルバム/シリーズデータのカーソルアダプター
 *
 */
public class AlbumSeriesListAdapter extends AbstractVideoHasAllItemAdapter {
	private final String categoryName;
	private final String artistName;
	/**
	 * mask[0] puts the category name in the count label, and mask[1] puts the artist name in it.
	 */
	private final boolean[] mask;

	private final View.OnClickListener onItemClickListener;

	/**
	 * コンストラクター
	 */
	public AlbumSeriesListAdapter(Context context, Cursor cursor,
			View.OnClickListener onItemClickListener,
			View.OnClickListener onAllMoviesClickListener,
			boolean hasAllMovies, String categoryName, String artistName) {
		super(context, cursor, hasAllMovies, "album",
				onAllMoviesClickListener);

		this.onItemClickListener = onItemClickListener;
		this.categoryName = categoryName;
		this.artistName = artistName;

		this.mask = new boolean[]{true, true};
	}

	/**
	 * コンストラクター
	 */
	public AlbumSeriesListAdapter(Context context, Cursor cursor,
			View.OnClickListener onItemClickListener,
			View.OnClickListener onAllMoviesClickListener,
			boolean hasAllMovies, String artistName) {
		super(context, cursor, hasAllMovies, "album",
				onAllMoviesClickListener);

		this.onItemClickListener = onItemClickListener;
		this.categoryName = null;
		this.artistName = artistName;

		this.mask = new boolean[]{false, true};
	}

	/**
	 * コンストラクター
	 */
	public AlbumSeriesListAdapter(Context context, Cursor cursor,
			View.OnClickListener onItemClickListener,
			View.OnClickListener onAllMoviesClickListener,
			boolean hasAllMovies) {
		super(context, cursor, hasAllMovies, "album",
				onAllMoviesClickListener);

		this.onItemClickListener = onItemClickListener;
		this.categoryName = null;
		this.artistName = null;

		this.mask = new boolean[]{false, false};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Position 0 is the All Movies row only when HasAllMovies is set; otherwise it is the
		// first cursor row.
		if (this.HasAllMovies && position == 0) {
			return getAllMoviesView(view);
		}

		// 各行のレイアウトを設定する
		if (view == null || ((Integer) view.getTag(LIST_TYPE)).intValue() == LIST_TYPE_ALL_MOVIES) {
			// A recycled All Movies view has the wrong layout, so a normal row is inflated and
			// tagged instead.
			view = Inflater.inflate(R.layout.video_list_item_albums, null);
			view.setTag(LIST_TYPE, LIST_TYPE_NORMAL);
		}

		if (this.Cursor == null || this.Cursor.isClosed()) {
			return view; // nothing
		}
		// Maps a list position to a cursor row. With All Movies, position 3 reads cursor row 2;
		// without it, position 3 reads row 3.
		int cursorPos = this.HasAllMovies ? (position - 1) : position;
		if (this.HasAllMovies && position <= 0 || !this.HasAllMovies && position < 0) {
			// 範囲外
			return view; //nothing
		}
		// If the cursor cannot move to that row, the view is returned without its album text or
		// click handler being set.
		boolean success = this.Cursor.moveToPosition(cursorPos);
		if (!success) {
			return view; // nothing
		}

		// アルバムの情報を設定する
		String albumName = AdapterUtils.setStringText(
				this.Context, view, R.id.list_item_album, this.Cursor, "album");
		// The plain tag holds the album name, so the item listener can read it from the clicked
		// view.
		view.setTag(albumName );
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ( AlbumSeriesListAdapter.this.onItemClickListener != null )
				{
					AlbumSeriesListAdapter.this.onItemClickListener.onClick(v);
				}
			}
		});


		// 子アイテム数の情報を設定して表示する。
		TextView textView = (TextView) view.findViewById(R.id.list_item_num_children);
		// The label lists the parent names first and the album last. For example, with both mask
		// flags set it is {category, artist, album}.
		String[] label;
		if (this.mask[0] && this.mask[1]) {
			label = new String[]{this.categoryName, this.artistName, albumName};
		}
		else if (this.mask[1]) {
			label = new String[]{this.artistName, albumName};
		}
		else {
			label = new String[]{albumName};
		}

		// The count is looked up asynchronously for this row position and written into the row's
		// child-count text view.
		ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.TYPE_VIDEO_TRACKS_NUM_UNDER_ALBUM,
				-1L, this.Context, textView,
				position, label);

		return view;
	}
}
