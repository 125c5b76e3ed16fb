/*
 * Shows every song under a genre, a genre plus artist, an artist, or a mood, chosen by page number
 * 0, 1 or 4. Arguments are read in onCreate, replaced from saved state in onActivityCreated and
 * written back in onSaveInstanceState, as in the albums list, with a mood id and name added.
 * onCreateLoader, getNotificationUri, onLoadFinished, getDataPathColumn and getSongId all branch
 * on the same page number and must stay in step. A page handled in one but not another yields a
 * null loader, URI, column or id. The superclass sees each load and reset before this class
 * rebuilds its own list.
 */
package com.renvetro.kmc.music.fragments.lists;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemadapter.GenreArtistAlbumSongsCursorAdapter;
import com.renvetro.kmc.itemadapter.MoodSongsCursorAdapter;
import com.renvetro.kmc.itemadapter.SongsCursorAdapter;
import com.renvetro.kmc.itemadapter.mhl.MhlSongsCursorAdapter;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.video.fragments.LoaderUtils;
import com.renvetro.kmc.video.fragments.VideoListFragment;

public class MusicAllSongsListFragment extends MusicAbstractSongsListFragment {

	private static final String BASE_URI = MusicAllSongsListFragment.class
			.getName() + ".";
	/**
	 * These keys are private, so the only way to set them from outside is newInstance.
	 */
	private static final String KEY_GENRE_ID = BASE_URI + "KEY_GENRE_ID";
	private static final String KEY_ARTIST_ID = BASE_URI + "KEY_ARTIST_ID";
	private static final String KEY_MOOD_ID = BASE_URI + "KEY_MOOD_ID";

	private static final String KEY_GENRE_NAME = BASE_URI + "KEY_GENRE_NAME";
	private static final String KEY_ARTIST_NAME = BASE_URI + "KEY_ARTIST_NAME";
	private static final String KEY_MOOD_NAME = BASE_URI + "KEY_MOOD_NAME";

	private long _genreId = -1;
	private long _artistId = -1;
	/**
	 * The mood id is an int, unlike the long genre and artist ids, so it is stored with putInt and
	 * read with getInt.
	 */
	private int _moodId = -1;
	private String _genreName = null;
	private String _artistName = null;
	private String _moodName = null;

	/**
	 * インスタンスを生成する
	 */
	public static MusicAllSongsListFragment newInstance(long genreId,
			String genre, long artistId, String artist, int moodId,
			String mood, int fragmentId, int pageNo, FragmentManager manager) {
		// The initial-screen flag is always stored as false, unlike the albums list, which takes
		// it as a parameter.
		MusicAllSongsListFragment fragment = new MusicAllSongsListFragment();
		Bundle bundle = new Bundle();

		bundle.putLong(KEY_GENRE_ID, genreId);
		bundle.putLong(KEY_ARTIST_ID, artistId);
		bundle.putInt(KEY_MOOD_ID, moodId);
		bundle.putString(KEY_GENRE_NAME, genre);
		bundle.putString(KEY_ARTIST_NAME, artist);
		bundle.putString(KEY_MOOD_NAME, mood);
		bundle.putBoolean(KEY_IS_INITIAL_SCREEN, false);
		bundle.putInt(KEY_FRAGMENT_ID, fragmentId);
		bundle.putInt(KEY_PAGE_NUMBER_ID, pageNo);
		fragment.setArguments(bundle);
		fragment.setParentFragmentManager(manager);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			_genreId = args.getLong(KEY_GENRE_ID);
			_artistId = args.getLong(KEY_ARTIST_ID);
			_moodId = args.getInt(KEY_MOOD_ID);
			_genreName = args.getString(KEY_GENRE_NAME);
			_artistName = args.getString(KEY_ARTIST_NAME);
			_moodName = args.getString(KEY_MOOD_NAME);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			_genreId = savedInstanceState.getLong(KEY_GENRE_ID);
			_artistId = savedInstanceState.getLong(KEY_ARTIST_ID);
			_moodId = savedInstanceState.getInt(KEY_MOOD_ID);
			_genreName = savedInstanceState.getString(KEY_GENRE_NAME);
			_artistName = savedInstanceState.getString(KEY_ARTIST_NAME);
			_moodName = savedInstanceState.getString(KEY_MOOD_NAME);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			outState.putLong(KEY_GENRE_ID, _genreId);
			outState.putLong(KEY_ARTIST_ID, _artistId);
			outState.putInt(KEY_MOOD_ID, _moodId);
			outState.putString(KEY_GENRE_NAME, _genreName);
			outState.putString(KEY_ARTIST_NAME, _artistName);
			outState.putString(KEY_MOOD_NAME, _moodName);
		}
	}

	/**
	 * Artist name comes first, then genre name, then the mood name used as-is; with none of them
	 * the albums label is the fallback.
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
		} else if (_moodName != null) {
			title = _moodName;
		} else {
			title = ResUtils.getString(context, R.string.category_name_albums);
		}
		return title;
	}

	/**
	 * On page 0 an artist id of -1 loads the whole genre, and otherwise the list is narrowed by
	 * genre id and artist name. Page 1 uses the artist name and page 4 the mood id. Any other page
	 * gets null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Loader<Cursor> loader = null;

		final Context context = getActivity();
		if (context != null) {
			final int pageNumber = getPageNumber();
			if (pageNumber == 0) {
				if (_artistId == -1) {
					loader = LoaderUtils.getMusicGenreAllSongsLoader(context,
							_genreId);
				} else {
					loader = LoaderUtils.getMusicGenreArtistAllSongsLoader(
							context, _genreId, _artistName);
				}
			} else if (pageNumber == 1) {
				loader = LoaderUtils.getMusicArtistAllSongsLoader(context,
						_artistName);
			} else if (pageNumber == 4) {
				loader = LoaderUtils
						.getMusicMoodAllSongsLoader(context, _moodId);
			}
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Calls the superclass first so it receives the cursor before this list is rebuilt.
		super.onLoadFinished(loader, data);

		final Context context = getActivity();
		if (context != null) {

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
						if (data == null || data.getCount() <= 0) {
							setEmptyText();
						}
					} catch (StaleDataException e) {
						setEmptyText();
						return;
					}

					ListAdapter adapter = null;
					int pageNumber = getPageNumber();
					// On page 0 both artist cases build the same adapter. When isMhl() is true,
					// each page instead gets its own layout and list-type constant.
					if (pageNumber == 0) {
						if (isMhl() == false) {
							if (_artistId == -1) {
								adapter = new GenreArtistAlbumSongsCursorAdapter(
										context, data, _onTapListener,
										R.layout.list_item_song);
							} else {
								adapter = new GenreArtistAlbumSongsCursorAdapter(
										context, data, _onTapListener,
										R.layout.list_item_song);
							}
						} else {
							adapter = new MhlSongsCursorAdapter(context, data,
									_onTapListener, R.layout.mhl_list_item_songs,
									MhlSongsCursorAdapter.LIST_TYPE_SONG);
						}
					} else if (pageNumber == 1) {
						if (isMhl() == false) {
							adapter = new SongsCursorAdapter(context, data,
									_onTapListener, R.layout.list_item_song);
						} else {
							adapter = new MhlSongsCursorAdapter(context, data,
									_onTapListener,
									R.layout.mhl_list_item_album_songs, MhlSongsCursorAdapter.LIST_TYPE_ARTIST);
						}
					} else if (pageNumber == 4) {
						if (isMhl() == false) {
							adapter = new MoodSongsCursorAdapter(context, data,
									_onTapListener);
						} else {
							adapter = new MhlSongsCursorAdapter(context, data,
									_onTapListener,
									R.layout.mhl_list_item_songs, MhlSongsCursorAdapter.LIST_TYPE_MOOD);
						}
					} else {
						// An unhandled page keeps the existing adapter and listeners.
						return;
					}

					setListAdapter(adapter);
					final ListView listView = getListView();
					if (listView != null) {
						listView.setOnItemClickListener(_onItemListener);
					}

					setSelection(getCurrentListPosition());
					if (isTopLevel()) {
						setupIndexTable();
					}
				}
			});
		}
	}

	/**
	 * Page 0 watches the genre URI whether or not an artist is set, page 1 the external audio
	 * media table and page 4 the moods provider URI.
	 */
	private Uri getNotificationUri() {
		int pageNumber = getPageNumber();
		Uri uri = null;
		if (pageNumber == 0) {
			if (_artistId == -1) {
				uri = QueryUtils.GenreUriComposer.getUri(_genreId);
			} else {
				uri = QueryUtils.GenreUriComposer.getUri(_genreId);
			}
		} else if (pageNumber == 1) {
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		} else if (pageNumber == 4) {
			uri = MoodsColumns.CONTENT_URI;
		}
		return uri;
	}

	/**
	 * Gives the column holding each row's file path: the MediaStore data column on pages 0 and 1
	 * and "PATH" for mood rows on page 4, otherwise null.
	 */
	@Override
	protected String getDataPathColumn() {
		String dataPath = null;
		int pageNumber = getPageNumber();
		if (pageNumber == 0) {
			if (_artistId == -1) {
				dataPath = MediaStore.Audio.Media.DATA;
			} else {
				dataPath = MediaStore.Audio.Media.DATA;
			}
		} else if (pageNumber == 1) {
			dataPath = MediaStore.Audio.Media.DATA;
		} else if (pageNumber == 4) {
			dataPath = "PATH";
		}
		return dataPath;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The superclass is reset before the adapter is cleared, matching the order used in
		// onLoadFinished.
		super.onLoaderReset(loader);
		setListAdapter(null);
	}

	/**
	 * Reads the song id from the cursor's current row. Genre-only and artist rows give _ID
	 * directly, mood rows give SONG_ID, and any other page gives null.
	 */
	@Override
	protected Long getSongId(Cursor cursor) {
		Long songId = null;
		int pageNumber = getPageNumber();
		if (pageNumber == 0) {
			if (_artistId == -1) {
				songId = CursorHelper.getLong(cursor, BaseColumns._ID);
			} else {
				// ジャンル＋アーティストの一覧ではパスから曲IDを引く
				final String pathBuf = CursorHelper.getString(cursor,
						getDataPathColumn());
				// The path column comes from getDataPathColumn, so the column name is defined in
				// one place.
				songId = getSongIdFromPath(getActivity(), pathBuf);
			}
		} else if (pageNumber == 1) {
			songId = CursorHelper.getLong(cursor, BaseColumns._ID);
		} else if (pageNumber == 4) {
			songId = CursorHelper.getLong(cursor, "SONG_ID");
		}
		return songId;
	}
}
