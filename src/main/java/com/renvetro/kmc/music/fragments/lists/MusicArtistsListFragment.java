/*
 * Shows a list of music artists, either limited to one genre (page 0) or covering all artists
 * (page 1), and opens the next list when an entry is tapped. newInstance packs the genre and
 * screen flags into the arguments; onCreate reads them, onActivityCreated replaces them with saved
 * values, and onSaveInstanceState writes them back. onCreateLoader picks a cursor loader by page
 * number. onLoadFinished registers a change-notification URI and, through delayDisplayList,
 * installs the adapter that matches the page, isMhl() and the genre. The tap listeners read artist
 * tags from the row view and move to the albums list or the all-songs list through
 * FragmentUtils.transit.
 */
package com.renvetro.kmc.music.fragments.lists;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemadapter.ArtistsCursorAdapter;
import com.renvetro.kmc.itemadapter.GenreArtistsCursorAdapter;
import com.renvetro.kmc.itemadapter.UnknownArtistsCursorAdapter;
import com.renvetro.kmc.itemadapter.mhl.MhlArtistsCursorAdapter;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.PlaylistUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.video.fragments.FragmentUtils;
import com.renvetro.kmc.video.fragments.LoaderUtils;
import com.renvetro.kmc.video.fragments.VideoListFragment;

/** 音楽-アーティストリストフラグメント */
public class MusicArtistsListFragment extends MusicListFragment
{
	/** ベースURI要素 */
	private static final String BASE_URI = MusicArtistsListFragment.class.getName() + ".";

	/** ジャンルID */
	public static final String KEY_GENRE_ID  = BASE_URI + "KEY_GENRE_ID";

	/** ジャンル名 */
	public static final String KEY_GENRE_NAME = BASE_URI + "KEY_GENRE_NAME";

	/** ジャンルID */
	private long   _genreId   = -1;

	/** ジャンル名 */
	private String _genreName = null;

	/** 
	 * インスタンス生成処理
	 * @param genreId    ジャンルID
	 * @param genreName  ジャンル名
	 * @param isTopLevel Trueなら最上位リスト、Falseなら下位リスト
	 * @param fragmentId フラグメントID
	 * @param pageNumber ページ番号
	 * @param fm         フラグメントマネージャー
	 * @return 音楽-アーティストリストフラグメント
	 */
	public static MusicArtistsListFragment newInstance(long   genreId  ,
													   String genreName,
													   boolean isTopLevel,
													   int     fragmentId,
													   int     pageNumber,
													   FragmentManager fm)
	{
		// All screen state travels in the arguments Bundle so the framework can recreate the
		// fragment from it; the parent manager is set directly and is not stored in the Bundle.
		MusicArtistsListFragment fragment = new MusicArtistsListFragment();
		Bundle args = new Bundle();
		args.putLong   (KEY_GENRE_ID         , genreId  );
		args.putString (KEY_GENRE_NAME       , genreName);
		args.putBoolean(KEY_IS_INITIAL_SCREEN, isTopLevel);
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
			// getLong returns 0 when the key is missing, not the -1 that means no genre;
			// newInstance always writes the key.
			_genreId   = args.getLong  (KEY_GENRE_ID  );
			_genreName = args.getString(KEY_GENRE_NAME);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null)
		{
			// This runs after onCreate, so after a recreate the saved values override the original
			// arguments.
			_genreId   = savedInstanceState.getLong  (KEY_GENRE_ID  );
			_genreName = savedInstanceState.getString(KEY_GENRE_NAME);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (outState != null)
		{
			outState.putLong  (KEY_GENRE_ID  , _genreId  );
			outState.putString(KEY_GENRE_NAME, _genreName);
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

		// With a genre, the title is the genre name passed through MetaUtils.getDisplayGenre;
		// otherwise it is the generic artists label; while detached it is null.
		return _genreName != null ? MetaUtils.getDisplayGenre(context, _genreName)
								  : ResUtils.getString(context, R.string.category_name_artists);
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
		// Page 0 queries the artists of _genreId and page 1 queries all artists; any other page
		// number yields a null loader.
		int pageNumber = getPageNumber();
		if (pageNumber == 0)
		{
			loader = LoaderUtils.getMusicArtistsLoader(context, _genreId);
		}
		else if (pageNumber == 1)
		{
			loader = LoaderUtils.getMusicArtistsLoader(context);
		}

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
		// 通知を受け取るExternalStorageコンテントURIを設定する
		if (data != null)
		{
			ContentResolver cr = context.getContentResolver();
			if (cr != null)
			{
				// The URI is null for pages other than 0 and 1, and then no notification is
				// registered.
				Uri uri = getNotificationUri();
				if (uri != null)
				{
					data.setNotificationUri(cr, uri);
				}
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
					// An empty cursor only shows the empty text, and the adapter below is still
					// built so the old rows are replaced; a stale cursor stops here without
					// changing the adapter.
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
				int pageNumber = getPageNumber();
				if (pageNumber == 0)
				{
					if (!isMhl())
					{
						// On page 0, -1 means no genre: a real genre gets the genre-scoped adapter
						// and -1 gets UnknownArtistsCursorAdapter; both also receive the all-songs
						// listener.
						if (_genreId != -1)
						{
							listAdapter = new GenreArtistsCursorAdapter(context, cursor,
																		_onTapListener,
																		_onAllTapListener,
																		_genreId);
						}
						else
						{
							listAdapter = new UnknownArtistsCursorAdapter(context,
																		  cursor,
																		  _onTapListener,
																		  _onAllTapListener);
						}
					}
					else
					{
						// When isMhl() is true, the genre id goes to MhlArtistsCursorAdapter
						// whatever its value, including -1.
						listAdapter = new MhlArtistsCursorAdapter(context,
																  cursor,
																  _onTapListener,
																  _onAllTapListener,
																  _genreId);
					}
				}
				else if (pageNumber == 1)
				{
					if (!isMhl())
					{
						listAdapter = new ArtistsCursorAdapter(context, cursor, _onTapListener);
					}
					else
					{
						listAdapter = new MhlArtistsCursorAdapter(context, cursor, _onTapListener);
					}
				}
				else
				{
					// For unknown pages the current adapter, listener and index table stay as they
					// are.
					return;
				}
				setListAdapter(listAdapter);

				ListView listView = getListView();
				if (listView != null)
				{
					listView.setOnItemClickListener(_onItemListener);
				}

				// カーソルの位置にスクロールを合わせる
				setSelection(getCurrentListPosition());

				// The index table is set up only for top-level lists.
				if (isTopLevel())
				{
					setupIndexTable();
				}
			}
		});
	}

	/**
	 * 通知URI取得処理
	 * @return 通知URI
	 */
	private Uri getNotificationUri()
	{
		Uri notificationUri = null;
		int pageNumber = getPageNumber();
		if (pageNumber == 0)
		{
			// Notifications follow the genre's URI, so changes within that genre reload page 0.
			notificationUri = QueryUtils.GenreUriComposer.getUri(_genreId);
		}
		else if (pageNumber == 1)
		{
			notificationUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		}

		return notificationUri;
	}

	/** タップリスナ */
	private final View.OnClickListener _onTapListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onArtistClick(v);
		}
	};

	/** アイテムリスナ */
	private final AdapterView.OnItemClickListener _onItemListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// In a lower-level list, row 0 is treated as the all-songs entry; every other row, and
			// every row of a top-level list, opens the artist.
			if (!isTopLevel() && (position == 0))
			{
				onAllSongsClick(view);
			}
			else
			{
				onArtistClick(view);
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
	 * アーティストクリック時処理
	 * @param view アーティストビュー
	 */
	private void onArtistClick(View view)
	{	
		// Name and id are read from view tags; a row missing either tag is ignored and no
		// transition happens.
		String artistName = (String)view.getTag(R.id.tag_key_artist_name);
		Long artistId = (Long)view.getTag(R.id.tag_key_artist_id);
		if (artistName == null | artistId == null) return;

		// The genre is passed on so the albums list stays within it; a value of -1 carries through
		// as no genre.
		Fragment fragment = MusicAlbumsListFragment.newInstance(_genreId,
																_genreName,
																artistId,
																artistName,
																false, // 最上位のリストでない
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
		FragmentManager fm = getParentFragmentManager();
		// The -1L, null, -1, null arguments leave the artist and the int id and name slots unset,
		// so only the genre narrows the all-songs list.
		Fragment fragment = MusicAllSongsListFragment.newInstance(_genreId,
																  _genreName,
																  -1L,
																  null,
																  -1,
																  null,
																  getFragmentId(),
																  getPageNumber(),
																  fm);
		FragmentUtils.transit(fm, fragment, getFragmentId());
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
		Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}

		// プレイリストコンテキストメニューを生成する
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The cast assumes the menu comes from an AdapterView row; rows missing the id or name tag
		// get no menu.
		View contextMenuView = adapterMenuInfo.targetView;
        if (contextMenuView == null)
        {
        	return;
        }

        Long contextMenuArtistId = (Long)contextMenuView.getTag(R.id.tag_key_artist_id);
        if (contextMenuArtistId == null)
        {
        	return;
        }

        String contextMenuArtistName = (String)contextMenuView.getTag(R.id.tag_key_artist_name);
        if (contextMenuArtistName == null)
        {
        	return;
        }

		menu.setHeaderTitle(R.string.context_menu_add_to_playlist);
		int pageNumber = getPageNumber();
		// Page 0 without a genre (-1) builds the unknown-artist menu from the name alone; page 0
		// with a genre also passes the genre id; page 1 uses only the name. The artist id is
		// checked but never passed.
		if ((pageNumber == 0) && (_genreId == -1))
			PlaylistUtils.makePlaylistUnknownArtistContextMenu(activity, menu, contextMenuArtistName, 0);
		else if (pageNumber == 0)
		{
			PlaylistUtils.makePlaylistArtistContextMenu(activity,
														menu,
														_genreId,
														contextMenuArtistName,
														0);
		}
		else if (pageNumber == 1)
		{
			PlaylistUtils.makePlaylistArtistContextMenu(activity,
														menu,
														contextMenuArtistName,
														0);
		}
	}

	/**
	 * インデックス表示可否判定処理
	 * @return Trueならインデックス表示可能、Falseなら不可能
	 */
	@Override
	protected boolean isShowAzButton()
	{
		int pageNumber = getPageNumber();
		// Only the all-artists page shows the Az button.
		return (pageNumber == 1);
	}
}
