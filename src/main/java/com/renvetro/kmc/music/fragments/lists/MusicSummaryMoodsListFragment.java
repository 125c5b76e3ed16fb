/*
 * Shows the top-level list of summary moods and opens the next list when one is picked.
 * onCreateLoader supplies the cursor loader. onLoadFinished ties the cursor to the moods content
 * URI, then hands it to delayDisplayList, whose callback installs the adapter, the item listener
 * and the scroll position. Taps inside a row and whole-row clicks both go to onSummaryMoodClick.
 * That method and the context menu read the mood id that the adapter stores as a tag on each row
 * view.
 */
package com.renvetro.kmc.music.fragments.lists;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemadapter.SummaryMoodsCursorAdapter;
import com.renvetro.kmc.itemadapter.mhl.MhlSummaryMoodsCursorAdapter;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.tools.MoodsUtils;
import com.renvetro.kmc.tools.PlaylistUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.video.fragments.FragmentUtils;
import com.renvetro.kmc.video.fragments.LoaderUtils;
import com.renvetro.kmc.video.fragments.VideoListFragment;

public class MusicSummaryMoodsListFragment extends MusicListFragment {
	/**
	 * Passed to the adapter so taps on views inside a row reach the same handler as row clicks.
	 */
	private final View.OnClickListener		_onTapListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onSummaryMoodClick(view);
		}
	};

	/**
	 * Attached to the ListView each time an adapter is installed, so a row click needs no separate
	 * lookup.
	 */
	private final AdapterView.OnItemClickListener		_onItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onSummaryMoodClick(view);
		}
	};

	/**
	 * インスタンス生成
	 */
	public static MusicSummaryMoodsListFragment newInstance(int fragmentId, int pageNo, FragmentManager fragmentManager) {
		MusicSummaryMoodsListFragment fragment = new MusicSummaryMoodsListFragment();

		// The arguments mark this list as the page's initial screen and record the fragment id and
		// page number. The stored parent manager is later used to transit to the next list.
		Bundle params = new Bundle();
		params.putBoolean(KEY_IS_INITIAL_SCREEN, true);
		params.putInt(KEY_FRAGMENT_ID, fragmentId);
		params.putInt(KEY_PAGE_NUMBER_ID, pageNo);
		fragment.setArguments(params);
		fragment.setParentFragmentManager(fragmentManager);

		return fragment;
	}

	/*
	 * (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.lists.MusicListFragment#getListTitle()
	 */
	@Override
	protected String getListTitle() {
		Context context = getActivity();
		// With no attached activity there is no title.
		if(context==null) return null;

		return ResUtils.getString(context, R.string.category_name_moods);
	}

	/*
	 * (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.lists.MusicListFragment#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Context context = getActivity();
		// Returning null creates no loader while the fragment is detached.
		if (context == null) return null;

		return LoaderUtils.getMusicSummaryMoodsLoader(context);
	}

	/*
	 * (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.lists.MusicListFragment#onLoadFinished(android.support.v4.content.Loader, android.database.Cursor)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		final Context context = getActivity();
		if (context == null) return;

		// 変更を検出したらUIを更新する
		if (cursor != null) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				// Observers of this cursor, such as a cursor loader, then hear of changes notified
				// on the moods URI and can reload, which runs this method again.
				cursor.setNotificationUri(resolver, MoodsColumns.CONTENT_URI);
			}
		}

		// リスト更新処理は、サイズ小さくても、Fragmentのアニメーションと排他
		delayDisplayList(cursor, new VideoListFragment.IListUpdatable() {
			@Override
			public void update(Cursor cursor) {
				// リストの更新
				try{
					// An empty or null cursor only sets the empty text and still installs an
					// adapter, so old rows are cleared. If the cursor is already closed, getCount
					// throws StaleDataException, and the method returns without touching the
					// adapter.
					if (cursor == null || cursor.getCount() <= 0){
						setEmptyText();
					}
				}catch(StaleDataException e){
					setEmptyText();
					return;
				}

				ListAdapter adapter;
				// Both adapter variants get the same cursor and tap listener; isMhl only picks the
				// layout variant.
				if (!isMhl()) {
					adapter = new SummaryMoodsCursorAdapter(context, cursor, _onTapListener);
				} else {
					adapter = new MhlSummaryMoodsCursorAdapter(context, cursor, _onTapListener);
				}

				setListAdapter(adapter);

				// tap とitem選択の両方に対応
				ListView view = getListView();
				// If there is no ListView, only the in-row tap listener can start navigation.
				if(view!=null){
					view.setOnItemClickListener(_onItemListener);
				}

				// カレントポジションに移動
				setSelection(getCurrentListPosition());
			}
		});
	}

	/**
	 * "リストから Summary Moods 選択"時の挙動
	 */
	private void onSummaryMoodClick(View view) {
		Context context = getActivity();
		if (context == null) return;

		// 選択されたリストから次の画面のフィルタ条件を取り出す
		Integer moodId = (Integer)view.getTag(R.id.tag_key_summary_mood_id);
		// A row without the mood id tag is ignored.
		if (moodId != null) {
			String moodName = MoodsUtils.getSummaryMoodName(context, moodId.intValue());
			Fragment nextFragment;
			// The unknown summary id has no detail level, so it goes straight to the songs list.
			// That list is filtered only by this mood's id and name, and the other id and name
			// pairs stay at -1 and null.
			if (moodId.intValue() == MoodsUtils.SUMMARY_ID_UNKNOWN) {
				// MoodId=100 の詳細はMusicSongsListFragmentに渡す
				nextFragment = MusicSongsListFragment.newInstance(
					-1, null, -1, null, -1, null, -1, null,
					moodId.intValue(), moodName,
					false,
					getFragmentId(), getPageNumber(), getParentFragmentManager());
			} else {
				// Any other id opens the detail moods list for that summary mood, the next layer
				// of the moods page.
				nextFragment = MusicDetailMoodsListFragment.newInstance(moodId.intValue(), moodName,
					getFragmentId(), getPageNumber(), getParentFragmentManager());
			}

			// フラグメントの遷移
			FragmentUtils.transit(getParentFragmentManager(), nextFragment, getFragmentId());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.lists.MusicListFragment#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the adapter stops the list from reading the cursor that the loader is
		// releasing.
		setListAdapter(null);
	}

	/**
	 * コンテキストメニューコールバック
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Context context = getActivity();
		if (context == null)
			return;

		// 選択されたリストアイテムのIDを取得
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The cast assumes the menu was opened on a list row. Without a target row view, no menu
		// is built.
		View targetView = info.targetView;
		if (targetView == null) return;

		Integer moodId = (Integer)targetView.getTag(R.id.tag_key_summary_mood_id);
		// Only rows that carry a mood id get a header and playlist entries, with menu ids starting
		// at menuStartId.
		if(moodId != null){
			// 表示するメニューのタイトル(EXT)を生成
			menu.setHeaderTitle(R.string.context_menu_add_to_playlist);

			// プレイリストコンテキストメニュー生成
			int menuStartId = 0;
			PlaylistUtils.makePlaylistSummaryMoodsContextMenu(context, menu, moodId, menuStartId);
		}
	}
}
