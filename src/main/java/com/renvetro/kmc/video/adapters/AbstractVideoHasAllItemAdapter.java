/*
 * Base list adapter that can add a synthetic "All Movies" row at position 0 ahead of the cursor
 * rows. getCount adds one for that row. Subclasses call getAllMoviesView for position 0 and shift
 * the other positions down by one to reach cursor rows. Views carry a LIST_TYPE tag so a recycled
 * view is reused only for a row of the same kind.
 */
package com.renvetro.kmc.video.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemadapter.SectionIndexableBaseAdapter;

/**
 * 「All Movies」の項目を持つ MeteLibrary のカーソルアダプターの抽象クラス
 */
public abstract class AbstractVideoHasAllItemAdapter extends SectionIndexableBaseAdapter {

	/**
	 * アイテムのタイプ
	 */
	public static final int LIST_TYPE = R.id.video_list_type_tag;
	public static final int LIST_TYPE_ALL_MOVIES = R.id.video_list_type_all_movies;
	public static final int LIST_TYPE_NORMAL = R.id.video_list_type_normal;

	/**
	 * Protected state shared with subclasses, which read rows from this cursor and inflate their
	 * row layouts with this inflater.
	 */
	protected Cursor Cursor;
	protected Context Context;
	protected ContentResolver Resolver;
	protected LayoutInflater Inflater;

	protected boolean HasAllMovies;
	private View.OnClickListener onClickListener;

	/**
	 * コンストラクター
	 */
	public AbstractVideoHasAllItemAdapter(Context context, Cursor cursor, boolean hasAllMovies,
			String titleColumnName, View.OnClickListener listener) {
		super(context, cursor, hasAllMovies, titleColumnName);
		this.Cursor = cursor;
		this.HasAllMovies = hasAllMovies;
		this.Context = context;
		this.Resolver = context.getContentResolver();
		this.Inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.onClickListener = listener;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		// A null or closed cursor counts as zero rows, even with All Movies set. For example, 5
		// cursor rows with HasAllMovies gives 6.
		int count = 0;

		if (this.Cursor != null && !this.Cursor.isClosed()) {
			count = this.Cursor.getCount();

			if (this.HasAllMovies) {
				count ++;
			}
		}

		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int position) {
		// Returns null because subclasses read row data straight from the cursor in getView.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 「All Movies」のビューを取得する。
	 *
	 * <ul>
	 * <li>ビューが null または通常アイテムのものなら新しいビュー(All Movies)を作成し、
	 * そうでなければカレントビューを使う。
	 * <li>ビューにクリックリスナーをセットする。
	 * <li>正しいレイアウトにセットされたビューを返す。
	 * </ul>
	 *
	 * @param view 再利用するビュー
	 *
	 * @return ビュー(All Movies)
	 */
	protected View getAllMoviesView(View view) {
		// A recycled view tagged as a normal row has the wrong layout, so a fresh All Movies view
		// is inflated and tagged in its place.
		if (view == null || ((Integer) view.getTag(LIST_TYPE)).equals(LIST_TYPE_NORMAL)) {
			view = Inflater.inflate(R.layout.video_list_item_all_movies, null);
			view.setTag(LIST_TYPE, LIST_TYPE_ALL_MOVIES);
		}
		view.setOnClickListener(this.onClickListener);
		return view;
	}
}
