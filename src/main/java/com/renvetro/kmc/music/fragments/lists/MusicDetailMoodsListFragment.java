/*
 * Lists the detailed moods under one summary mood and opens a song list for the chosen detailed
 * mood or for the whole summary mood. newInstance stores the summary mood id and name in the
 * arguments; onCreate reads them, onActivityCreated overrides them with saved state, and
 * onSaveInstanceState writes that state. onCreateLoader queries the detailed moods of
 * _summaryMoodId. onLoadFinished registers MoodsColumns.CONTENT_URI for change notices before
 * delayDisplayList installs an adapter chosen by isMhl(). Row taps read the detail mood id tag to
 * open MusicSongsListFragment, while the all-songs row opens MusicAllSongsListFragment.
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
import com.renvetro.kmc.itemadapter.DetailMoodsCursorAdapter;
import com.renvetro.kmc.itemadapter.mhl.MhlDetailMoodsCursorAdapter;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.tools.MoodsUtils;
import com.renvetro.kmc.tools.PlaylistUtils;
import com.renvetro.kmc.video.fragments.FragmentUtils;
import com.renvetro.kmc.video.fragments.LoaderUtils;
import com.renvetro.kmc.video.fragments.VideoListFragment;

/** 音楽-詳細ムードリストフラグメント */
public class MusicDetailMoodsListFragment extends MusicListFragment
{
	/** ベースURI要素 */
	private static final String BASE_URI = MusicDetailMoodsListFragment.class.getName() + ".";

	/** 大分類ムードID */
	public static final String KEY_MOOD_ID  = BASE_URI + "KEY_MOOD_ID";

	/** 大分類ムード名前 */
	public static final String KEY_MOOD_NAME = BASE_URI + "KEY_MOOD_NAME";

	/** 大分類ムードID */
	private int    _summaryMoodId   = -1;

	/** 大分類ムード名前 */
	private String _summaryMoodName = null;

	/** 
	 * インスタンス生成処理
	 * @param summaryMoodId   大分類ムードID
	 * @param summaryMoodName 大分類ムード名前
	 * @param fragmentId      フラグメントID
	 * @param pageNumber      ページ番号
	 * @param fm              フラグメントマネージャー
	 * @return 音楽-詳細ムードリストフラグメント
	 */
	public static MusicDetailMoodsListFragment newInstance(int             summaryMoodId,
													 String          summaryMoodName,
													 int             fragmentId,
													 int             pageNumber,
													 FragmentManager fm)
	{
		MusicDetailMoodsListFragment fragment = new MusicDetailMoodsListFragment();
		Bundle args = new Bundle();
		args.putInt    (KEY_MOOD_ID          , summaryMoodId  );
		args.putString (KEY_MOOD_NAME        , summaryMoodName);
		// KEY_IS_INITIAL_SCREEN is always false here, so this list is always created as a
		// lower-level list.
		args.putBoolean(KEY_IS_INITIAL_SCREEN, false);
		args.putInt    (KEY_FRAGMENT_ID      , fragmentId);
		args.putInt    (KEY_PAGE_NUMBER_ID   , pageNumber);
		fragment.setArguments(args);
		fragment.setParentFragmentManager(fm);
		return fragment;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null)
		{
			// getInt returns 0 when the key is missing rather than the field's -1; newInstance
			// always writes the key.
			_summaryMoodId   = args.getInt   (KEY_MOOD_ID  );
			_summaryMoodName = args.getString(KEY_MOOD_NAME);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null)
		{
			// This runs after onCreate, so saved values take precedence over the arguments after a
			// recreate.
			_summaryMoodId   = savedInstanceState.getInt   (KEY_MOOD_ID  );
			_summaryMoodName = savedInstanceState.getString(KEY_MOOD_NAME);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (outState != null)
		{
			outState.putInt   (KEY_MOOD_ID  , _summaryMoodId  );
			outState.putString(KEY_MOOD_NAME, _summaryMoodName);
		}
	}

	/**
	 * リストタイトル取得処理
	 * @return リストタイトル
	 */
	@Override
	protected String getListTitle()
	{
		// The title is the summary mood name exactly as passed in, and null if none was given.
		return _summaryMoodName;
	}

	/**
	 * ローダー生成処理
	 * @param id   ローダーID
	 * @param args 引数
	 * @return カーソルローダー
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Context context = getActivity();
		if (context == null)
		{
			return null;
		}

		Loader<Cursor> loader = null;
		// Every page uses the same loader; the page number plays no part in the query.
		loader = LoaderUtils.getMusicDetailMoodsLoader(context, _summaryMoodId);

		return loader;
	}

	/**
	 * ローダーデータ取得処理
	 * @param loader 取得元カーソルローダー
	 * @param data   取得カーソル
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		Context context = getActivity();
		if (context == null)
		{
			return;
		}

		// 通知先URI設定
		// リストの内容が変わった時にローダーを自動的に更新させるように
		// 通知を受け取るムードのコンテントURIを設定する
		if (data != null)
		{
			ContentResolver cr = context.getContentResolver();
			if (cr != null)
			{
				// Any change under the moods URI makes the loader reload this list.
				data.setNotificationUri(cr, MoodsColumns.CONTENT_URI);
			}
		}

		// リスト表示
		delayDisplayList(data, new VideoListFragment.IListUpdatable()
		{
			@Override
			public void update(Cursor cursor)
			{
				try
				{
					// An empty cursor shows the empty text but still gets an adapter below; a
					// stale cursor returns before any adapter is set.
					if (cursor == null || cursor.getCount() <= 0)
					{
						setEmptyText();
					}
				}
				catch (StaleDataException e)
				{
					setEmptyText();
					return;
				}

				// リストアダプタの生成
				ListAdapter listAdapter = null;
				// Both adapters receive both listeners, and the choice between them depends only
				// on isMhl().
				if (!isMhl())
				{
					listAdapter = new DetailMoodsCursorAdapter(context,
															   cursor,
															   _onTapListener,
															   _onAllTapListener);
				}
				else
				{
					listAdapter = new MhlDetailMoodsCursorAdapter(context,
																  cursor,
																  _onTapListener,
																  _onAllTapListener);
				}
				setListAdapter(listAdapter);

				ListView listView = getListView();
				if (listView != null)
				{
					listView.setOnItemClickListener(_onItemListener);
				}

				// カーソルの位置にスクロールを合わせる
				setSelection(getCurrentListPosition());
			}
		});
	}

	/** タップリスナ */
	private final View.OnClickListener _onTapListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onDetailMoodClick(v);
		}
	};

	/** アイテムリスナ */
	private final AdapterView.OnItemClickListener _onItemListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// In a lower-level list, row 0 is taken as the all-songs entry and all other rows as
			// detailed moods.
			if (!isTopLevel() && (position == 0))
			{
				onAllSongsClick(view);
			}
			else
			{
				onDetailMoodClick(view);
			}
		}
	};

	/** 全曲リストタップリスナ */
	private final View.OnClickListener _onAllTapListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onAllSongsClick(v);
		}
	};

	/**
	 * 詳細ムードクリック時処理
	 * @param view 詳細ムードビュー
	 */
	private void onDetailMoodClick(View view)
	{	
		Context context = getActivity();
		if (context == null)
		{
			return;
		}

		// The id is read as an Integer tag from the tapped view; a row without it is ignored.
		Integer detailMoodId = (Integer)view.getTag(R.id.tag_key_detail_mood_id);
		if (detailMoodId == null)
		{
			return;
		}

		// The name is looked up from the id rather than read from the row. Only the detailed-mood
		// pair is filled; every other filter pair is -1L/null, and the songs list is not
		// top-level.
		String detailMoodName = MoodsUtils.getMoodName(context, detailMoodId);
		Fragment fragment = MusicSongsListFragment.newInstance(-1L,
															   null,
															   -1L,
															   null,
															   -1L,
															   null,
															   -1L,
															   null,
															   detailMoodId,
															   detailMoodName,
															   false,
															   getFragmentId(),
															   getPageNumber(),
															   getParentFragmentManager());
		FragmentUtils.transit(getParentFragmentManager(), fragment, getFragmentId());
	}

	/**
	 * 「全曲」クリック時処理
	 * @param view クリックされたビュー
	 */
	private void onAllSongsClick(View view)
	{
		// The summary mood id and name fill the int id and name slots, with the genre pair and the
		// other long id pair left at -1L/null.
		Fragment fragment = MusicAllSongsListFragment.newInstance(-1L,
																  null,
																  -1L,
																  null,
																  _summaryMoodId,
																  _summaryMoodName,
																  getFragmentId(),
																  getPageNumber(),
																  getParentFragmentManager());
		FragmentUtils.transit(getParentFragmentManager(), fragment, getFragmentId());
	}

	/**
	 * ローダーリセット時処理
	 * @param loader リセット時処理を行うローダー
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// 既存のカーソルを利用しないようにする
		setListAdapter(null);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreateContextMenu(ContextMenu menu,
									View        v,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		Context context = getActivity();
		if (context == null)
		{
			return;
		}

		// プレイリストコンテキストメニューを生成する
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		View contextMenuView = adapterMenuInfo.targetView;
        if (contextMenuView == null)
        {
        	return;
        }

        // A row without a detail mood tag gets no menu; otherwise the header is set and the menu
        // is built from the id alone.
        Integer contextMenuDetailMoodId = (Integer)contextMenuView.getTag(R.id.tag_key_detail_mood_id);
        if (contextMenuDetailMoodId == null)
        {
        	return;
        }

		menu.setHeaderTitle(R.string.context_menu_add_to_playlist);
		PlaylistUtils.makePlaylistDetailMoodsContextMenu(context,
														 menu,
														 contextMenuDetailMoodId,
														 0);
	}
}
