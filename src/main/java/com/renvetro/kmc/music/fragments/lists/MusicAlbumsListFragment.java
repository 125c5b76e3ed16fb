/*
 * Shows a list of albums, where the query and the row adapter depend on the page number and on the
 * genre and artist passed in. newInstance packs that filter into the arguments bundle and onCreate
 * reads it back. onActivityCreated then replaces it from saved state, and onSaveInstanceState
 * writes it out again, so the four fields survive recreation. onCreateLoader picks a loader for
 * the page. onLoadFinished attaches a change-notification URI to the cursor and builds the
 * matching adapter inside a delayed list update. Tapping an album opens its song list, and the
 * all-songs entry opens the combined song list, both through the parent fragment manager.
 */
package com.renvetro.kmc.music.fragments.lists;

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
import com.renvetro.kmc.itemadapter.AlbumsCursorAdapter;
import com.renvetro.kmc.itemadapter.ArtistAlbumsCursorAdapter;
import com.renvetro.kmc.itemadapter.GenreArtistAlbumsCursorAdapter;
import com.renvetro.kmc.itemadapter.UnknownAlbumsCursorAdapter;
import com.renvetro.kmc.itemadapter.mhl.MhlAlbumsCursorAdapter;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.PlaylistUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.video.fragments.FragmentUtils;
import com.renvetro.kmc.video.fragments.LoaderUtils;
import com.renvetro.kmc.video.fragments.VideoListFragment;

public class MusicAlbumsListFragment extends MusicListFragment {

	/**
	 * Prefixing keys with the class name keeps them apart from keys that the superclass puts into
	 * the same arguments and saved-state bundles.
	 */
	private static final String BASE_URI = MusicAlbumsListFragment.class
			.getName() + ".";
	public static final String KEY_GENRE_ID = BASE_URI + "KEY_GENRE_ID";
	public static final String KEY_ARTIST_ID = BASE_URI + "KEY_ARTIST_ID";
	public static final String KEY_GENRE_NAME = BASE_URI + "KEY_GENRE_NAME";
	public static final String KEY_ARTIST_NAME = BASE_URI + "KEY_ARTIST_NAME";

	/**
	 * -1 means no genre; onLoadFinished and onCreateContextMenu test for exactly -1 to pick the
	 * no-genre adapter and menu.
	 */
	private long _genreId = -1;
	private long _artistId = -1;
	private String _genreName = null;
	private String _artistName = null;

	/**
	 * インスタンスを生成する
	 */
	public static MusicAlbumsListFragment newInstance(long genreId,
			String genre, long artistId, String artist, boolean isTop,
			int fragmentId, int pageNo, FragmentManager manager) {
		// Filter values go into the arguments bundle so they come back when the platform recreates
		// the fragment; the parent manager is set directly and is not part of the bundle.
		MusicAlbumsListFragment fragment = new MusicAlbumsListFragment();
		Bundle bundle = new Bundle();

		bundle.putLong(KEY_GENRE_ID, genreId);
		bundle.putLong(KEY_ARTIST_ID, artistId);
		bundle.putString(KEY_GENRE_NAME, genre);
		bundle.putString(KEY_ARTIST_NAME, artist);
		bundle.putBoolean(KEY_IS_INITIAL_SCREEN, isTop);
		bundle.putInt(KEY_FRAGMENT_ID, fragmentId);
		bundle.putInt(KEY_PAGE_NUMBER_ID, pageNo);
		fragment.setArguments(bundle);
		fragment.setParentFragmentManager(manager);

		return fragment;
	}

	/**
	 * Arguments are read at creation, so the loader filters are set before onCreateLoader can run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			_genreId = args.getLong(KEY_GENRE_ID);
			_artistId = args.getLong(KEY_ARTIST_ID);
			_genreName = args.getString(KEY_GENRE_NAME);
			_artistName = args.getString(KEY_ARTIST_NAME);
		}
	}

	/**
	 * Saved state, when present, overwrites what onCreate read from arguments, so values changed
	 * or restored since creation win.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			_genreId = savedInstanceState.getLong(KEY_GENRE_ID);
			_artistId = savedInstanceState.getLong(KEY_ARTIST_ID);
			_genreName = savedInstanceState.getString(KEY_GENRE_NAME);
			_artistName = savedInstanceState.getString(KEY_ARTIST_NAME);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			outState.putLong(KEY_GENRE_ID, _genreId);
			outState.putLong(KEY_ARTIST_ID, _artistId);
			outState.putString(KEY_GENRE_NAME, _genreName);
			outState.putString(KEY_ARTIST_NAME, _artistName);
		}
	}

	/**
	 * Artist name takes priority over genre name, and with neither the generic albums label is
	 * used; returns null while the fragment is detached.
	 */
	@Override
	protected String getListTitle() {
		final Context context = getActivity();
		if (context == null)
			return null;

		String title = null;
		if (_artistName != null) {
			title = MetaUtils.getDisplayArtistCast(context, _artistName);
		} else if (_genreName != null) {
			title = MetaUtils.getDisplayCategory(context, _genreName);
		} else {
			title = ResUtils.getString(context, R.string.category_name_albums);
		}
		return title;
	}

	/**
	 * Page 0 filters by genre id and artist name, page 1 by artist id, and page 2 loads every
	 * album; any other page, or a detached fragment, yields a null loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Loader<Cursor> loader = null;

		final Context context = getActivity();
		if (context != null) {
			final int pageNumber = getPageNumber();
			if (pageNumber == 0) {
				loader = LoaderUtils.getMusicAlbumsLoader(context, _genreId,
						_artistName);
			} else if (pageNumber == 1) {
				loader = LoaderUtils.getMusicAlbumsLoader(context, _artistId);
			} else if (pageNumber == 2) {
				loader = LoaderUtils.getMusicAlbumsLoader(context);
			}
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		final Context context = getActivity();
		if (context != null) {

			// The notification URI lets the cursor be notified when the content behind it changes;
			// a page with no URI leaves the cursor as it is.
			if (data != null) {
				final ContentResolver resolver = context.getContentResolver();
				if (resolver != null) {
					final Uri uri = getNotificationUri();
					if (uri != null) {
						data.setNotificationUri(resolver, uri);
					}
				}
			}

			delayDisplayList(data, new VideoListFragment.IListUpdatable() {
				@Override
				public void update(Cursor data) {
					try {
						// Empty data only sets the empty text, and the adapter is still built
						// below, whereas a stale cursor ends the update right away with no new
						// adapter.
						if (data == null || data.getCount() <= 0) {
							setEmptyText();
						}
					} catch (StaleDataException e) {
						setEmptyText();
						return;
					}

					ListAdapter adapter = null;
					int pageNumber = getPageNumber();
					if (pageNumber == 0) {
						// On page 0 a real genre id gives genre-aware adapters, while -1 either
						// passes -1L to the isMhl() adapter or falls back to the unknown-albums
						// adapter keyed only by artist name.
						if (_genreId != -1) {
							if (isMhl()) {
								adapter = new MhlAlbumsCursorAdapter(context,
										data, _onTapListener, _onAllTapListener,
										_genreId, _artistName);
							} else {
								adapter = new GenreArtistAlbumsCursorAdapter(
										context, data, _onTapListener,
										_onAllTapListener, _genreId,
										_artistName);
							}
						} else {
							if (isMhl()) {
								adapter = new MhlAlbumsCursorAdapter(context,
										data, _onTapListener, _onAllTapListener,
										-1L, _artistName);
							} else {
								adapter = new UnknownAlbumsCursorAdapter(
										context, data, _artistName,
										_onTapListener, _onAllTapListener);
							}
						}
					} else if (pageNumber == 1) {
						if (isMhl()) {
							adapter = new MhlAlbumsCursorAdapter(context, data,
									_onTapListener, _onAllTapListener,
									_artistId);
						} else {
							adapter = new ArtistAlbumsCursorAdapter(context,
									data, _onTapListener, _onAllTapListener,
									_artistId);
						}
					} else if (pageNumber == 2) {
						if (isMhl()) {
							adapter = new MhlAlbumsCursorAdapter(context, data,
									_onTapListener);
						} else {
							adapter = new AlbumsCursorAdapter(context, data,
									_onTapListener);
						}

					} else {
						// An unhandled page leaves the current adapter and listeners untouched.
						return;
					}

					setListAdapter(adapter);

					final ListView listView = getListView();
					if (listView != null) {
						listView.setOnItemClickListener(_onItemListener);
					}

					// Restores the remembered scroll position after the adapter swap; the index
					// table is built only for the top-level list.
					setSelection(getCurrentListPosition());
					if (isTopLevel()) {
						setupIndexTable();
					}
				}

			});
		}
	}

	/**
	 * Page 0 watches the genre URI built from the genre id, while pages 1 and 2 watch the external
	 * albums table; any other page gets null and no notification.
	 */
	private Uri getNotificationUri() {
		int pageNumber = getPageNumber();
		Uri uri = null;
		if (pageNumber == 0) {
			uri = QueryUtils.GenreUriComposer.getUri(_genreId);
		} else if (pageNumber == 1) {
			uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		} else if (pageNumber == 2) {
			uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		}
		return uri;
	}

	private final View.OnClickListener _onTapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onAlbumClick(v);
		}
	};

	/**
	 * Row clicks and the adapters' tap listeners both end in onAlbumClick or onAllSongsClick, so
	 * both paths open the same screens.
	 */
	private final AdapterView.OnItemClickListener _onItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// 下位階層では先頭行が「全曲」
			if ((isTopLevel() == false) && position == 0) {
				onAllSongsClick(view);
				return;
			}
			onAlbumClick(view);
		}
	};

	/**
	 * Album name and id come from view tags set by the adapters, and the current genre and artist
	 * are passed on so the song list keeps the same filter; the remaining filter slots get -1 or
	 * null.
	 */
	private void onAlbumClick(View v) {
		Fragment fragment = null;
		String albumName = (String) v.getTag(R.id.tag_key_album_name);
		long albumId = (Long) v.getTag(R.id.tag_key_album_id);
		fragment = MusicSongsListFragment.newInstance(_genreId, _genreName,
				_artistId, _artistName, albumId, albumName, -1, null, -1,
				null, false, getFragmentId(), getPageNumber(),
				getParentFragmentManager());

		FragmentUtils.transit(getParentFragmentManager(), fragment,
				getFragmentId());
	}

	private final View.OnClickListener _onAllTapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onAllSongsClick(v);
		}
	};

	/**
	 * Opens the all-songs list for the current genre and artist with no mood (-1 and null),
	 * keeping this fragment's id and page number.
	 */
	private void onAllSongsClick(View v) {
		Fragment fragment = null;
		fragment = MusicAllSongsListFragment.newInstance(_genreId, _genreName,
				_artistId, _artistName, -1, null, getFragmentId(),
				getPageNumber(), getParentFragmentManager());
		FragmentUtils.transit(getParentFragmentManager(), fragment,
				getFragmentId());
	}

	/**
	 * Drops the adapter because the loader's cursor is about to become unusable.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loarder) {
		setListAdapter(null);
	}

	/**
	 * Rows without an album-name tag get no menu. The branches mirror the adapter choice: page 0
	 * with genre -1 builds the unknown-album menu, page 0 with a genre passes genre id and artist,
	 * page 1 passes the artist name, and any other page passes only the album name.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		final Context context = getActivity();
		if (context != null) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			View targetView = info.targetView;
			if (targetView != null) {
				final String albumName = (String) targetView
						.getTag(R.id.tag_key_album_name);
				if (albumName != null) {
					menu.setHeaderTitle(R.string.context_menu_add_to_playlist);
					int pageNumber = getPageNumber();
					if ((pageNumber == 0) && (_genreId == -1)) {
						PlaylistUtils.makePlaylistUnknownAlbumContextMenu(context, menu, _artistName, albumName, 0);
					} else if (pageNumber == 0) {
						PlaylistUtils.makePlaylistAlbumContextMenu(context,
								menu, _genreId, _artistName, albumName, 0);
					} else if (pageNumber == 1) {
						PlaylistUtils.makePlaylistAlbumContextMenu(context,
								menu, _artistName, albumName, 0);
					} else {
						PlaylistUtils.makePlaylistAlbumContextMenu(context,
								menu, albumName, 0);
					}
				}

			}
		}
	}

	/**
	 * Only page 2, the list of every album, shows the A–Z button.
	 */
	@Override
	protected boolean isShowAzButton() {
		int pageNumber = getPageNumber();
		if (pageNumber == 2) {
			return true;
		} else {
			return false;
		}
	}
}
