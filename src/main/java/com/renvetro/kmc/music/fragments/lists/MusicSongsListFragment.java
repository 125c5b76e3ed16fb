/*
 * Shows a list of songs narrowed by genre, artist, album, playlist or mood, or all songs, with the
 * page number choosing the loader, adapter, notification URI, path column and song-id column
 * together. Filter ids and names come from the arguments in onCreate and are replaced by saved
 * state in onActivityCreated when it exists; onSaveInstanceState writes them back under the same
 * keys. onResume can switch a playlist view to the playlist the activity has selected, then
 * restarts the loader. onLoadFinished hands the cursor to delayDisplayList, whose callback builds
 * the adapter, fills the album header and, on page 5, acts on a pending search result.
 */
package com.renvetro.kmc.music.fragments.lists;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.albumtime.AlbumTimeTask;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.itemadapter.GenreArtistAlbumSongsCursorAdapter;
import com.renvetro.kmc.itemadapter.MoodSongsCursorAdapter;
import com.renvetro.kmc.itemadapter.PSongsCursorAdapter;
import com.renvetro.kmc.itemadapter.SongsCursorAdapter;
import com.renvetro.kmc.itemadapter.mhl.MhlSongsCursorAdapter;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.provider.MusicPlaylistColumn;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.PlaylistUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.tools.SongAnalyzerUtils;
import com.renvetro.kmc.video.activities.ISearchResultGettable;
import com.renvetro.kmc.video.activities.ISelectedPlaylistGettable;
import com.renvetro.kmc.video.fragments.FragmentUtils;
import com.renvetro.kmc.video.fragments.LoaderUtils;
import com.renvetro.kmc.video.fragments.PagerFragment;
import com.renvetro.kmc.video.fragments.VideoListFragment;

import java.util.concurrent.RejectedExecutionException;

public class MusicSongsListFragment extends MusicAbstractSongsListFragment {
	private static final String TAG = MusicSongsListFragment.class.getSimpleName();
	/**
	 * Every key is prefixed with this class's full name plus a dot, so these argument and
	 * saved-state keys cannot collide with keys from other classes in the same Bundle.
	 */
	private static final String BASE_URI = MusicSongsListFragment.class.getName() + ".";
	public static final String KEY_GENRE_ID = BASE_URI + "KEY_GENRE_ID";
	public static final String KEY_ARTIST_ID = BASE_URI + "KEY_ARTIST_ID";
	public static final String KEY_ALBUM_ID = BASE_URI + "KEY_ALBUM_ID";
	public static final String KEY_PLAYLIST_ID = BASE_URI + "KEY_PLAYLIST_ID";
	public static final String KEY_MOOD_ID = BASE_URI + "KEY_MOOD_ID";
	public static final String KEY_GENRE_NAME = BASE_URI + "KEY_GENRE_NAME";
	public static final String KEY_ARTIST_NAME = BASE_URI + "KEY_ARTIST_NAME";
	public static final String KEY_ALBUM_NAME = BASE_URI + "KEY_ALBUM_NAME";
	public static final String KEY_PLAYLIST_NAME = BASE_URI + "KEY_PLAYLIST_NAME";
	public static final String KEY_MOOD_NAME = BASE_URI + "KEY_MOOD_NAME";

	/**
	 * Used only by getSongPathFromId, which reads back just the DATA column for a single song id.
	 */
	private static final String[] PROJECTION_SONG_PATH = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA
	};

	/**
	 * -1 means the filter is unset; isShowAzButton, isUnderPlaylist, onResume and the Mhl genre
	 * check all test against -1.
	 */
	private long _genreId = -1;
	private long _artistId = -1;
	private long _albumId = -1;
	private long _playlistId = -1;
	/**
	 * Mood id is an int rather than a long, and onCreateLoader treats the value 100 specially.
	 */
	private int _moodId = -1;

	/**
	 * A null name means the filter is unset; getListTitle uses the first non-null name in its
	 * priority order.
	 */
	private String _genreName = null;
	private String _artistName = null;
	private String _albumName = null;
	private String _playlistName = null;
	private String _moodName = null;

	/**
	 * Packs every filter, the initial-screen flag, the parent fragment id and the page number into
	 * the arguments so they can be restored after recreation. The page number later picks the
	 * loader and adapter. The FragmentManager is kept so the search branch can call
	 * FragmentUtils.transit on it.
	 */
	public static MusicSongsListFragment newInstance(long genreId, String genreName, long artistId, String artistName, long albumId, String albumName, long playlistId, String playlistName, int moodId, String moodName, boolean isTop, int parentFragmentId, int pageNo, FragmentManager fm) {
		MusicSongsListFragment f = new MusicSongsListFragment();
		Bundle args = new Bundle();
		args.putLong(KEY_GENRE_ID, genreId);
		args.putLong(KEY_ARTIST_ID, artistId);
		args.putLong(KEY_ALBUM_ID, albumId);
		args.putLong(KEY_PLAYLIST_ID, playlistId);
		args.putInt(KEY_MOOD_ID, moodId);
		args.putString(KEY_GENRE_NAME, genreName);
		args.putString(KEY_ARTIST_NAME, artistName);
		args.putString(KEY_ALBUM_NAME, albumName);
		args.putString(KEY_PLAYLIST_NAME, playlistName);
		args.putString(KEY_MOOD_NAME, moodName);
		args.putBoolean(KEY_IS_INITIAL_SCREEN, isTop);
		args.putInt(KEY_FRAGMENT_ID, parentFragmentId);
		args.putInt(KEY_PAGE_NUMBER_ID, pageNo);
		f.setArguments(args);
		f.setParentFragmentManager(fm);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments, the fields keep their -1 and null defaults and the list is
		// unfiltered.
		Bundle args = getArguments();
		if (args != null) {
			_genreId = args.getLong(KEY_GENRE_ID);
			_artistId = args.getLong(KEY_ARTIST_ID);
			_albumId = args.getLong(KEY_ALBUM_ID);
			_playlistId = args.getLong(KEY_PLAYLIST_ID);
			_moodId = args.getInt(KEY_MOOD_ID);
			_genreName = args.getString(KEY_GENRE_NAME);
			_artistName = args.getString(KEY_ARTIST_NAME);
			_albumName = args.getString(KEY_ALBUM_NAME);
			_playlistName = args.getString(KEY_PLAYLIST_NAME);
			_moodName = args.getString(KEY_MOOD_NAME);
		}
	}

	@Override
	public void onResume() {
		// The activity's selected playlist is read only when this fragment already shows a
		// playlist. Its position is treated as an index into playlists sorted by lowercase name,
		// the same order getPlaylistIdFromPosition queries.
		boolean needRefresh = false;
		if (_playlistId != -1) {
			Context context = getActivity();
			if (context instanceof ISelectedPlaylistGettable) {
				int position = ((ISelectedPlaylistGettable) context).getSelectedPlaylistPosition(true);
				if (position != -1) {
					final long id = getPlaylistIdFromPosition(position);
					// Nothing changes when the selection still matches, so resuming on the same
					// playlist does not reload the list.
					if (_playlistId != id) {
						_playlistName = getPlaylistNameFromId(id);
						_playlistId = id;
						needRefresh = true;
					}
				}
			}
		}

		super.onResume();

		// An album view shows the album header. Outside Mhl mode, the parent fragment is cast to
		// PagerFragment so it can hide its own title.
		if (_albumId != -1) {
			setHeaderHidden(false);
			if (!isMhl()) {
				PagerFragment pagerFragment = (PagerFragment) getParentFragment();
				if (pagerFragment != null) {
					pagerFragment.setTitleVisibility(false);
				}
			}
		}

		// This runs after super.onResume. Restarting loader 0 drops the old cursor and calls
		// onCreateLoader again, which now reads the new _playlistId.
		if (needRefresh) {
			LoaderManager loaderManager = getLoaderManager();
			if (loaderManager != null) {
				loaderManager.restartLoader(0, null, this);
			}
		}
	}

	/**
	 * Walks playlists sorted by LOWER(name) and returns the _id of the row at the given index. For
	 * example, position 2 gives the third playlist alphabetically. Returns -1 if the query yields
	 * no cursor or the position is past the last row. The finally block closes the cursor on every
	 * return path.
	 */
	private long getPlaylistIdFromPosition(int position) {
		final Context context = getActivity();
		Cursor cursor = null;
		try {
			final ContentResolver resolver = context.getContentResolver();
	    	final Uri uri = MusicPlaylistColumn.CONTENT_URI;
	    	final String[] projection = new String[] { "_id" };
	    	final String selection = null;
	    	final String[] selectionArgs = null;
	    	final String sortOrder = "LOWER(name) ASC";
	    	cursor = QueryUtils.queryWithoutId(resolver, uri, projection, selection, selectionArgs, sortOrder);
			if (cursor == null) {
				return -1;
			}
			if (cursor.moveToPosition(position)) {
				return CursorHelper.getLong(cursor, "_id");
			}
    	}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}

	/**
	 * Returns null unless exactly one playlist row has this id; otherwise returns its name column.
	 */
	private String getPlaylistNameFromId(long id) {
		final Context context = getActivity();
		Cursor cursor = null;
		try {
			final ContentResolver resolver = context.getContentResolver();
	    	final Uri uri = MusicPlaylistColumn.CONTENT_URI;
	    	final String[] projection = new String[] { "_id", "name" };
	    	final String selection = "_id=?";
	    	final String[] selectionArgs = new String[] { String.valueOf(id) };
	    	final String sortOrder = null;
	    	cursor = QueryUtils.queryWithoutId(resolver, uri, projection, selection, selectionArgs, sortOrder);
			if (cursor == null || !cursor.moveToFirst() || cursor.getCount() != 1) {
				return null;
			}
			return CursorHelper.getString(cursor, "name");
    	}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Saved state wins over the arguments read in onCreate. This keeps a playlist switched in
	 * onResume, or any other changed filter, across recreation.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			_genreId = savedInstanceState.getLong(KEY_GENRE_ID);
			_artistId = savedInstanceState.getLong(KEY_ARTIST_ID);
			_albumId = savedInstanceState.getLong(KEY_ALBUM_ID);
			_playlistId = savedInstanceState.getLong(KEY_PLAYLIST_ID);
			_moodId = savedInstanceState.getInt(KEY_MOOD_ID);
			_genreName = savedInstanceState.getString(KEY_GENRE_NAME);
			_artistName = savedInstanceState.getString(KEY_ARTIST_NAME);
			_albumName = savedInstanceState.getString(KEY_ALBUM_NAME);
			_playlistName = savedInstanceState.getString(KEY_PLAYLIST_NAME);
			_moodName = savedInstanceState.getString(KEY_MOOD_NAME);
		}
	}

	/**
	 * Writes the same ten keys that onActivityCreated reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			outState.putLong(KEY_GENRE_ID, _genreId);
			outState.putLong(KEY_ARTIST_ID, _artistId);
			outState.putLong(KEY_ALBUM_ID, _albumId);
			outState.putLong(KEY_PLAYLIST_ID, _playlistId);
			outState.putInt(KEY_MOOD_ID, _moodId);
			outState.putString(KEY_GENRE_NAME, _genreName);
			outState.putString(KEY_ARTIST_NAME, _artistName);
			outState.putString(KEY_ALBUM_NAME, _albumName);
			outState.putString(KEY_PLAYLIST_NAME, _playlistName);
			outState.putString(KEY_MOOD_NAME, _moodName);
		}
	}

	/**
	 * Priority is album, then artist, then genre, then playlist, then mood, then the generic songs
	 * label. For example, a view with both album and artist names gets the album's display title.
	 * Returns null when the fragment is detached.
	 */
	@Override
	protected String getListTitle() {
		final Context context = getActivity();
		if (context == null) {
			return null;
		}

		if (_albumName != null) {
			return MetaUtils.getDisplayAlbum(context, _albumName);
		}
		if (_artistName != null) {
			return MetaUtils.getDisplayArtistCast(context, _artistName);
		}
		if (_genreName != null) {
			return MetaUtils.getDisplayCategory(context, _genreName);
		}
		if (_playlistName != null) {
			return _playlistName;
		}
		if (_moodName != null) {
			return _moodName;
		}
		return ResUtils.getString(context, R.string.category_name_songs);
	}

	/**
	 * Each page number passes a different set of filters to LoaderUtils: page 0 uses genre id plus
	 * artist and album names, page 1 artist and album, page 2 album, page 3 playlist id, page 4
	 * mood id, and page 5 none. Any other page number, or a missing activity, returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final Context context = getActivity();
		if (context == null) {
			return null;
		}
		Loader<Cursor> loader = null;
		final int pageNumber = getPageNumber();
		if (pageNumber == 0) {
			loader = LoaderUtils.getMusicSongsLoader(context, _genreId, _artistName, _albumName);
		}
		else if (pageNumber == 1) {
			loader = LoaderUtils.getMusicSongsLoader(context, _artistName, _albumName);
		}
		else if (pageNumber == 2) {
			loader = LoaderUtils.getMusicSongsLoader(context, _albumName);
		}
		else if (pageNumber == 3) {
			loader = LoaderUtils.getMusicSongsLoader(context, _playlistId);
		}
		else if (pageNumber == 4) {
			// mood id 100 stands for songs without a known mood
			if (_moodId == 100) {
				loader = LoaderUtils.getMusicUnknownMoodSongsLoader(context);
			}
			else {
				loader = LoaderUtils.getMusicSongsLoader(context, _moodId);
			}
		}
		else if (pageNumber == 5) {
			loader = LoaderUtils.getMusicSongsLoader(context);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);

		final Context context = getActivity();
		if (context == null) {
			return;
		}

		// The cursor is registered for change notifications on the URI matching its page. A change
		// there can then notify observers of this cursor.
		if (cursor != null) {
			final ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				final Uri notifyUri = getNotificationUri();
				if (notifyUri != null) {
					cursor.setNotificationUri(resolver, notifyUri);
				}
			}
		}

		// The callback runs with the cursor that delayDisplayList passes back. An empty cursor
		// sets the empty text but still gets an adapter. A StaleDataException, raised when the
		// cursor has already been closed, stops the update entirely.
		delayDisplayList(cursor, new VideoListFragment.IListUpdatable() {
			@Override
			public void update(Cursor cursor) {
		    	try {
					if (cursor == null || cursor.getCount() <= 0) {
						setEmptyText();
					}
	    		}
	    		catch (StaleDataException e) {
					setEmptyText();
					return;
	    		}

		    	// Adapter choice per page is a plain adapter or, in Mhl mode,
		    	// MhlSongsCursorAdapter with a list type. Page 0 uses LIST_TYPE_GENRE only when a
		    	// genre id is set, otherwise LIST_TYPE_SONG. Page 1 uses LIST_TYPE_ALBUM and page
		    	// 2 uses LIST_TYPE_ARTIST.
		    	ListAdapter listAdapter = null;
				final int pageNumber = getPageNumber();
				if (pageNumber == 0) {
					if (!isMhl()) {
						listAdapter = new GenreArtistAlbumSongsCursorAdapter(context, cursor, _onTapListener, R.layout.list_item_album_song);
					}
					else {
						listAdapter = new MhlSongsCursorAdapter(context, cursor, _onTapListener, R.layout.mhl_list_item_album_songs, (_genreId != -1) ? MhlSongsCursorAdapter.LIST_TYPE_GENRE : MhlSongsCursorAdapter.LIST_TYPE_SONG);
					}
				}
				else if (pageNumber == 1 || pageNumber == 2) {
					if (!isMhl()) {
						listAdapter = new SongsCursorAdapter(context, cursor, _onTapListener, R.layout.list_item_album_song);
					}
					else {
						listAdapter = new MhlSongsCursorAdapter(context, cursor, _onTapListener, R.layout.mhl_list_item_album_songs, (pageNumber == 1) ? MhlSongsCursorAdapter.LIST_TYPE_ALBUM : MhlSongsCursorAdapter.LIST_TYPE_ARTIST);
					}
				}
				else if (pageNumber == 3) {
					if (!isMhl()) {
						listAdapter = new PSongsCursorAdapter(context, cursor, _onTapListener);
					}
					else {
						listAdapter = new MhlSongsCursorAdapter(context, cursor, _onTapListener, R.layout.mhl_list_item_songs, MhlSongsCursorAdapter.LIST_TYPE_PLAYLIST);
					}
				}
				else if (pageNumber == 4) {
					if (!isMhl()) {
						listAdapter = new MoodSongsCursorAdapter(context, cursor, _onTapListener);
					}
					else {
						listAdapter = new MhlSongsCursorAdapter(context, cursor, _onTapListener, R.layout.mhl_list_item_songs, MhlSongsCursorAdapter.LIST_TYPE_MOOD);
					}
				}
				else if (pageNumber == 5) {
					if (!isMhl()) {
						listAdapter = new SongsCursorAdapter(context, cursor, _onTapListener, R.layout.list_item_song);
					}
					else {
						listAdapter = new MhlSongsCursorAdapter(context, cursor, _onTapListener, R.layout.mhl_list_item_songs, MhlSongsCursorAdapter.LIST_TYPE_SONG);
					}
					LoaderUtils.setMusicSongsCursorInfo(context);
				}
				// A page number outside 0 to 5 leaves no adapter, so the list is left unchanged.
				if (listAdapter == null) {
					return;
				}

				setListAdapter(listAdapter);
				final ListView lv = getListView();
				if (lv != null) {
					lv.setOnItemClickListener(_onItemListener);
				}
				// Restores the list position reported by getCurrentListPosition after the new
				// adapter is set.
				setSelection(getCurrentListPosition());

				if (isTopLevel()) {
					setupIndexTable();
				}

				final View view = getView();
				if (view == null) {
					return;
				}

				// The album header is filled only for pages 0 to 2 outside Mhl mode. The
				// AlbumTimeTask constructor receives the same filters that page's loader used:
				// genre, artist and album on page 0, artist and album on page 1, album only on
				// page 2. The album id tag is set on the time label before the task starts.
				if (pageNumber == 0 || pageNumber == 1 || pageNumber == 2) {
					if (!isMhl()) {
						final TextView artistNameLabel = (TextView) view.findViewById(R.id.album_header_artist);
						final TextView albumNameLabel = (TextView) view.findViewById(R.id.album_header_album);
						final TextView albumTimeLabel = (TextView) view.findViewById(R.id.album_header_time);
						artistNameLabel.setText(MetaUtils.getDisplayArtist(context, _artistName));
						albumNameLabel.setText(MetaUtils.getDisplayAlbum(context, _albumName));
						albumTimeLabel.setTag(R.string.tag_key_album_id, Long.valueOf(_albumId));
						final AlbumTimeTask albumTimeTask;
						if (pageNumber == 0) {
							albumTimeTask = new AlbumTimeTask(context, _genreId, _artistName, _albumId, _albumName, albumTimeLabel);
						}
						else if (pageNumber == 1) {
							albumTimeTask = new AlbumTimeTask(context, _artistName, _albumId, _albumName, albumTimeLabel);
						}
						else {
							albumTimeTask = new AlbumTimeTask(context, _albumId, _albumName, albumTimeLabel);
						}
						try {
							albumTimeTask.execute();
						}
						catch (RejectedExecutionException e) {
							albumTimeLabel.setText(R.string.invalid_time_format);
						}
						final ImageView albumArtImageView = (ImageView) view.findViewById(R.id.album_header_albumart);
						AlbumArtUtils.setAlbumArtAsync(_albumId, context, albumArtImageView, false, false);
					}
				}
				else if (pageNumber == 5) {
					if (!isMhl()) {
						final Activity act = getActivity();
						if (act instanceof ISearchResultGettable) {
							final ISearchResultGettable srg = (ISearchResultGettable) act;
							ISearchResultGettable.SearchResult result = new ISearchResultGettable.SearchResult();
							srg.getSearchResult(result);
							if (result.Action != null) {
								if (Intent.ACTION_VIEW.equals(result.Action)) {
									// The view result is cleared before it is acted on, so later
									// reloads do not replay it.
									srg.clearSearchResult();
									try {
										// The parameter must be a decimal song id. A non-numeric
										// value is logged as an error, and an id with no matching
										// media row is logged as invalid instead of being played.
										final long id = Long.parseLong(result.Parameter);
										final String songPath = getSongPathFromId(act, id);
										if (id != -1 && songPath != null) {
											playSong(act, id, songPath);
										}
										else {
											AppLog.d(TAG, "Invalid search parameter!");
										}
									}
									catch (NumberFormatException e) {
										AppLog.e(TAG, e.toString());
									}
								}
								else if (Intent.ACTION_SEARCH.equals(result.Action)) {
									// A search action replaces this fragment with a filtered songs
									// list on page 5 in the same container. The search result is
									// not cleared in this branch.
									final FragmentManager fm = getParentFragmentManager();
									final Fragment fragment = MusicFilteredSongsListFragment.newInstance(getFragmentId(), 5, fm);
									FragmentUtils.transit(fm, fragment, getFragmentId());
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Pages 1, 2 and 5 share the external MediaStore audio URI. Genre and playlist pages get URIs
	 * composed from their ids, and mood pages get the moods table URI. Any other page gets null,
	 * so onLoadFinished sets no notification URI.
	 */
	private Uri getNotificationUri() {
    	final int pageNumber = getPageNumber();
		if (pageNumber == 0) {
			return QueryUtils.GenreUriComposer.getUri(_genreId);
		}
		if (pageNumber == 1) {
			return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		if (pageNumber == 2) {
			return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		if (pageNumber == 3) {
			return QueryUtils.PlaylistUriComposer.getUri(_playlistId);
		}
		if (pageNumber == 4) {
			return MoodsColumns.CONTENT_URI;
		}
		if (pageNumber == 5) {
			return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
    	return null;
    }

	/**
	 * Names the file-path column in the cursor that this page's loader returns. Pages 0, 1, 2 and
	 * 5 use MediaStore DATA, the playlist page uses "data", and the mood page uses "PATH". Any
	 * other page gets null.
	 */
	@Override
	protected String getDataPathColumn() {
    	final int pageNumber = getPageNumber();
		if (pageNumber == 0) {
			return MediaStore.Audio.Media.DATA;
		}
		if (pageNumber == 1) {
			return MediaStore.Audio.Media.DATA;
		}
		if (pageNumber == 2) {
			return MediaStore.Audio.Media.DATA;
		}
		if (pageNumber == 3) {
			return "data";
		}
		if (pageNumber == 4) {
			return "PATH";
		}
		if (pageNumber == 5) {
			return MediaStore.Audio.Media.DATA;
		}
    	return null;
	}

	/**
	 * Queries a single media row by id through MediaUriComposer. Returns its DATA path only when
	 * exactly one row comes back, and null otherwise. The cursor is always closed in finally.
	 */
	private String getSongPathFromId(Context context, long id) {
		Cursor cursor = null;
		try {
			final ContentResolver resolver = context.getContentResolver();
			final String[] projection = PROJECTION_SONG_PATH;
			final String selection = null;
			final String[] selectionArgs = null;
			final String sortOrder = null;
			cursor = QueryUtils.queryWithId(resolver, QueryUtils.MediaUriComposer, id, projection, selection, selectionArgs, sortOrder);
			if (cursor == null) {
				return null;
			}
			if (cursor.getCount() != 1 || !cursor.moveToFirst()) {
				return null;
			}
			return CursorHelper.getString(cursor, MediaStore.Audio.Media.DATA);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The adapter is removed so the list no longer holds the cursor that the loader is releasing.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		super.onLoaderReset(loader);
		setListAdapter(null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only playlist pages build their own menu, and they need the row view to carry song id,
		// playlist-song id and title tags. If any tag is missing, no menu is built. The group id
		// returned by the playlist menu is passed to the analyzer menu so that its items are added
		// after the playlist ones.
		final int pageNumber = getPageNumber();
		if (pageNumber == 3) {
			final Context context = getActivity();
			if (context == null) {
				return;
			}

			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final View targetView = info.targetView;
			if (targetView != null) {
				final Long songId = (Long) targetView.getTag(R.id.tag_key_song_id);
				final Long pSongId = (Long) targetView.getTag(R.id.tag_key_psong_id);
				final String title = (String) targetView.getTag(R.id.tag_key_song_title);
				if (songId == null || pSongId == null || title == null) {
					return;
				}

	    		menu.setHeaderTitle(title);
				int groupId = 0;
				groupId = PlaylistUtils.makePlaylistContextMenuWithDelete(context, menu, _playlistId, songId, pSongId, groupId);
				SongAnalyzerUtils.makeContextMenu(context, menu, songId, groupId);
			}
		}
		else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * Always false for MusicFilteredSongsListFragment, even when it carries a playlist id.
	 */
	public boolean isUnderPlaylist() {
		return !(this instanceof MusicFilteredSongsListFragment) && (_playlistId != -1);
	}

	public long getPlaylistId() {
		return _playlistId;
	}

	/**
	 * Returns 0 when the list view or its adapter does not exist yet.
	 */
	public int getItemCount() {
		int count = 0;
		final ListView lv = getListView();
		if (lv != null) {
			final ListAdapter adapter = lv.getAdapter();
			if (adapter != null) {
				count = adapter.getCount();
			}
		}
		return count;
	}

	/**
	 * The A–Z button is hidden whenever a playlist, album or mood filter is set. Genre and artist
	 * filters alone still show it.
	 */
	@Override
	protected boolean isShowAzButton() {
		return _playlistId == -1 && _albumId == -1 && _moodId == -1;
	}

	/**
	 * Reads the song id from the column that matches this page's cursor: MediaStore _ID on pages
	 * 1, 2 and 5, "audio_id" on playlists and "SONG_ID" on moods. On page 0 without a genre, the
	 * id is resolved from the row's file path with an extra lookup. Any other page returns null.
	 */
	@Override
	protected Long getSongId(Cursor cursor) {
		Long songId = null;
    	final int pageNumber = getPageNumber();
		if (pageNumber == 0) {
			if (_genreId != -1) {
				songId = CursorHelper.getLong(cursor, MediaStore.Audio.Media._ID);
			}
			else {
				String pathBuf = CursorHelper.getString(cursor, getDataPathColumn());
				songId = getSongIdFromPath(getActivity(), pathBuf);
			}
		}
		else if (pageNumber == 1) {
			songId = CursorHelper.getLong(cursor, MediaStore.Audio.Media._ID);
		}
		else if (pageNumber == 2) {
			songId = CursorHelper.getLong(cursor, MediaStore.Audio.Media._ID);
		}
		else if (pageNumber == 3) {
			songId = CursorHelper.getLong(cursor, "audio_id");
		}
		else if (pageNumber == 4) {
			songId = CursorHelper.getLong(cursor, "SONG_ID");
		}
		else if (pageNumber == 5) {
			songId = CursorHelper.getLong(cursor, MediaStore.Audio.Media._ID);
		}
		return songId;
	}
}
