/*
 * Shows songs matching a search text taken from the hosting activity, reusing the song list
 * behaviour of MusicSongsListFragment. newInstance clears every inherited filter key, so only
 * _filterText drives the query built by LoaderUtils.getMusicFilteredSongsLoader. onResume pulls a
 * pending search from the activity, which must implement ISearchResultGettable, and restarts
 * loader 0 when a new search replaces an earlier one. onLoadFinished registers the external audio
 * media URI for change notices and shows the results with SongsCursorAdapter and an index table.
 */
package com.renvetro.kmc.music.fragments.lists;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemadapter.SongsCursorAdapter;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.video.activities.ISearchResultGettable;
import com.renvetro.kmc.video.fragments.LoaderUtils;
import com.renvetro.kmc.video.fragments.VideoListFragment;

/** 音楽-フィルタリングリストフラグメント */
public class MusicFilteredSongsListFragment extends MusicSongsListFragment
{
	/** ベースURI要素 */
	private static final String BASE_URI = MusicFilteredSongsListFragment.class.getName() + ".";

	/** フィルタリング文字列 */
	public static final String KEY_FILTER_TEXT = BASE_URI + "KEY_FILTER_TEXT";
	/** フィルタリング文字列 */
	private String _filterText = null;

	/** インスタンス生成処理:
	 * @param fragmentId      フラグメントID
	 * @param pageNumber      ページ番号
	 * @param fm              フラグメントマネージャー
	 * @return 音楽-フィルタリングリストフラグメント
	 */
	public static MusicFilteredSongsListFragment newInstance(int             fragmentId,
													   		 int             pageNumber,
													   		 FragmentManager fm)
	{
		MusicFilteredSongsListFragment fragment = new MusicFilteredSongsListFragment();
		Bundle args = new Bundle();
		// KEY_FILTER_TEXT is never written here, so onCreate leaves _filterText null until
		// onResume receives a search.
		args.putLong   (KEY_GENRE_ID          , -1L);
		args.putLong   (KEY_ARTIST_ID         , -1L);
		args.putLong   (KEY_ALBUM_ID          , -1L);
		args.putLong   (KEY_PLAYLIST_ID       , -1L);
		args.putInt    (KEY_MOOD_ID           , -1);
		args.putString (KEY_GENRE_NAME        , null);
		args.putString (KEY_ARTIST_NAME       , null);
		args.putString (KEY_ALBUM_NAME        , null);
		args.putString (KEY_PLAYLIST_NAME     , null);
		args.putString (KEY_MOOD_NAME         , null);
		args.putBoolean(KEY_IS_INITIAL_SCREEN , false);
		args.putInt    (KEY_FRAGMENT_ID       , fragmentId);
		args.putInt    (KEY_PAGE_NUMBER_ID    , pageNumber);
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
			_filterText = args.getString(KEY_FILTER_TEXT);
		}
	}

	/**
	 * 再開処理
	 */
	@Override
	public void onResume()
	{
		// 検索結果の取得はスーパークラスのonResume()より前に行う
		ISearchResultGettable activity = (ISearchResultGettable)getActivity();
		// The activity fills this object; Action is compared with ACTION_SEARCH, and Parameter
		// becomes the new filter text.
		ISearchResultGettable.SearchResult searchResult = new ISearchResultGettable.SearchResult();
		activity.getSearchResult(searchResult);
		boolean ifRefreshLoader = false;
		if (Intent.ACTION_SEARCH.equals(searchResult.Action))
		{
			if (_filterText != null)
			{
				// すでに検索結果が表示されている場合は、リフレッシュが必要
				ifRefreshLoader = true;
			}
			// 新しい検索文字列が渡されたので、それを設定する
			_filterText = searchResult.Parameter;
			// Clearing the result consumes it, so the same search is not applied again on the next
			// resume.
			activity.clearSearchResult();
		}

		// リフレッシュするかどうかの判定に関わらず、
		// とにかく1回スーパークラスのonResume()は実行しとく
		super.onResume();

		// For example, a first search for "rock" finds _filterText null, so there is no restart. A
		// later search for "jazz" finds "rock" set, so loader 0 is restarted with this fragment as
		// callbacks and the query is rebuilt from "jazz".
		if (ifRefreshLoader)
		{
			LoaderManager lm = getLoaderManager();
			if (lm != null)
			{
				lm.restartLoader(0, null, this);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null)
		{
			// A saved filter text overrides the null read from the arguments in onCreate.
			_filterText = savedInstanceState.getString(KEY_FILTER_TEXT);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (outState != null)
		{
			outState.putString(KEY_FILTER_TEXT, _filterText);
		}
	}

	/**
	 * リストタイトル取得処理
	 * @return リストタイトル
	 */
	@Override
	protected String getListTitle()
	{
		Context context = getActivity();
		if (context == null)
		{
			return null;
		}

		// The title shows the current search text, or the songs label before any search has
		// arrived.
		return _filterText != null ? _filterText
								   : ResUtils.getString(context, R.string.category_name_songs);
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

		// The loader id and args are ignored; the query depends only on _filterText, which may
		// still be null.
		return LoaderUtils.getMusicFilteredSongsLoader(context, _filterText);
	}

	/**
	 * ローダーデータ取得処理
	 * @param loader 取得元カーソルローダー
	 * @param cursor 取得カーソル
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// The superclass handler runs first; this method then sets its own notification URI and
		// replaces the display with its own adapter.
		super.onLoadFinished(loader, cursor);

		Context context = getActivity();
		if (context == null)
		{
			return;
		}

		if (cursor != null)
		{
			ContentResolver cr = context.getContentResolver();
			if (cr != null)
			{
				// Any change to external audio media reloads the search results.
				cursor.setNotificationUri(cr, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			}
		}

		// リスト表示
		delayDisplayList(cursor, new VideoListFragment.IListUpdatable()
		{
			@Override
			public void update(Cursor cursor)
			{
				try
				{
					// An empty result shows the empty text but still installs an adapter; a stale
					// cursor returns without touching the list.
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
				ListAdapter listAdapter = new SongsCursorAdapter(context,
																 cursor,
																 _onTapListener,
																 R.layout.list_item_song);
				// Every row uses the list_item_song layout and only the tap listener; this adapter
				// gets no all-songs listener.
				setListAdapter(listAdapter);

				ListView listView = getListView();
				if (listView != null)
				{
					listView.setOnItemClickListener(_onItemListener);
				}

				// カーソルの位置にスクロールを合わせる
				setSelection(getCurrentListPosition());

				// インデックス表示設定
				setupIndexTable();
			}
		});
	}
}
