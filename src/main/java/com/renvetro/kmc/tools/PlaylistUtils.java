/*
 * Builds context-menu entries and dialogs that add groups of audio items to playlists, create,
 * rename and delete playlists, and remove or reorder playlist members through content providers.
 * Each public make...ContextMenu method first resolves a list of media ids for a genre, artist,
 * album, mood or unknown category, then hands it to makePlaylistContextSubMenu. That method either
 * adds one item that opens a playlist picker or adds one item per playlist directly. Choosing a
 * target leads to startPlaylistOperations, which runs the inserts on a CancelableThread while a
 * TimeWaitProgressDialog is shown, and the worker posts its result back through a Handler. The
 * thread, handler and dialog live in static fields, so only one operation is tracked at a time,
 * and starting a new one cancels the previous thread.
 */
package com.renvetro.kmc.tools;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.provider.MusicPlaylistColumn;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlaylistUtils {

	/**
	 * Passed as the time argument to each TimeWaitProgressDialog that startPlaylistOperations
	 * creates; its unit and meaning are those of that dialog class.
	 */
	private static final long MODAL_TIME = 2000;
	
	/**
	 * Orders media rows by album and then by track, so the ids collected for a genre, artist or
	 * album reach the playlist in album track order.
	 */
	private static final String SORTORDER_UNKNOWN_SONGS = "album ASC, track ASC";
	/**
	 * Ascending play_order lets addSongToPlaylist take the last row as the current highest order.
	 */
	private static final String SORTORDER_ADD_SONG = "play_order ASC";
	
	/**
	 * Shared state for the single tracked background operation: the worker thread, the Handler
	 * that carries its result back to the starting thread, and the progress dialog that result is
	 * delivered to. Each call to startPlaylistOperations replaces all three.
	 */
	private static CancelableThread _thread = null;
	private static Handler _handler = null;
	private static TimeWaitProgressDialog _progress = null;

	/**
	 * Only the row id is needed when collecting ids for the unknown categories.
	 */
	private static final String[] PROJECTION_UNKNOWN_SONGS = {
		MediaStore.Audio.Media._ID
	};
	
	/**
	 * Only play_order is read from a playlist's members, to work out the next order value.
	 */
	private static final String[] PROJECTION_ADD_SONG = {
		"play_order"
	};
	
	/**
	 * Columns copied from the media row into the new playlist member row by addSongToPlaylist;
	 * each value is read back by its column name.
	 */
	private static final String[] PROJECTION_ADD_SONG_INFO = {
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.DURATION,
		MediaStore.Audio.Media.DATA,
	};
	
	/**
	 * Shows a progress dialog and runs operations on a new background thread. The no-argument
	 * Handler binds to the calling thread's Looper, so this must be called from the UI thread for
	 * posted results to reach the dialog. _handler is set before the thread starts because the
	 * worker posts through it when it finishes. Cancelling the dialog cancels the thread through
	 * cancelThread.
	 */
	private static void startPlaylistOperations(final Context context, String title, final Runnable operations) {
		_progress = new TimeWaitProgressDialog(
			context,
			MODAL_TIME,
			title,
			new TimeWaitProgressDialog.OnCanceled() {
				@Override
				public void onCanceled() {
					cancelThread();
				}
			});

		_handler = new Handler();
		startThread(operations);
		_progress.start();
	}

	/**
	 * Any earlier worker is cancelled before the new one replaces it in _thread, so at most one
	 * worker is referenced at a time.
	 */
	private static void startThread(Runnable runnable) {
		cancelThread();
		_thread = new CancelableThread(runnable);
		_thread.start();
	}

	/**
	 * Cancels and forgets the tracked worker; a second call with nothing tracked does nothing.
	 */
	private static void cancelThread() {
		if (_thread != null) {
			_thread.cancel();
			_thread = null;
		}
	}

	
	/**
	 * Single-song convenience that defaults to submenu mode, where one add-to-playlist item opens
	 * a picker dialog.
	 */
	public static int makePlaylistContextMenu(
		final Context context,
		ContextMenu menu,
		long songId,
		int startIndex) {
		return makePlaylistContextMenu(context, menu, songId, startIndex, true);
	}
	
	/**
	 * Wraps the one song id in a list so that a single song takes the same path as a group in
	 * makePlaylistContextSubMenu.
	 */
	public static int makePlaylistContextMenu(
		final Context context,
		ContextMenu menu,
		long songId,
		int startIndex,
		boolean isSubMenu) { 
		final List<Long> songIds = ListBuilder.createList();
		songIds.add(songId);
		return makePlaylistContextSubMenu(context, menu, songIds, startIndex, isSubMenu);
	}

	/**
	 * Adds the add-to-playlist entries for one song plus a delete entry. songId is the media id
	 * used when adding, while pSongId is the playlist member row id passed to
	 * deleteSongInPlaylist. The delete item takes the id returned by the add entries, and the
	 * method returns one past it.
	 */
	public static int makePlaylistContextMenuWithDelete(
		final Context context,
		ContextMenu menu, 
		final long playlistId, 
		final long songId,
		final long pSongId, 
		int startIndex) {
		
		int index = makePlaylistContextMenu(context, menu, songId, startIndex);
		menu.add(0, index, 0, context.getString(R.string.context_menu_delete_song_from_playlist)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				deleteSongInPlaylist(context, playlistId, pSongId);
				return true;
			}
		});

		// Example: if the add entries leave the menu with 1 item, makePlaylistContextMenu returns
		// 1, the delete item gets id 1 and the caller receives 2.
		return index + 1;
	}
	
	/**
	 * Maps a genre to media ids in two passes: first it collects the file paths of the genre's
	 * members, then it scans all music rows in album and track order and keeps the ids whose path
	 * is in that list. Returns null when the resolver is missing, either query gives no cursor, or
	 * either query has no rows. It returns an empty list when rows exist but no path matches.
	 */
	private static List<Long> getSongIdsInGenre(Context context, long genreId) {
		ContentResolver resolver = context.getContentResolver();

		if (resolver == null)
			return null;

		Cursor gSongs = null;
		try {
			List<String> paths = null;
			// Genre members are read through the genre's own URI and only their DATA paths are
			// kept; the ids come from the media table in the second query.
			gSongs = QueryUtils.queryWithId(resolver,
				QueryUtils.GenreUriComposer,
				genreId,
				new String[] { MediaStore.Audio.Genres.Members.DATA },
				MediaStore.Audio.Media.IS_MUSIC + "!=0",
				null,
				null);
			if (gSongs != null) {
				if (gSongs.moveToFirst()) {
					paths = ListBuilder.createList();
					do {
						// Column 0 is DATA, the only projected column.
						String aPath = gSongs.getString(0);
						paths.add(aPath);
					} while (gSongs.moveToNext());
				} else {
					return null;
				}
			} else {
				return null;
			}

			Cursor mSongs = null;
			try {
				List<Long> songIds = null;
				// This pass matches IS_MUSIC against the literal 1, whereas the genre query
				// accepts any non-zero value.
				mSongs = QueryUtils.queryWithoutId(resolver,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { 
						MediaStore.Audio.Media._ID, 
						MediaStore.Audio.Media.DATA
					},
					MediaStore.Audio.Media.IS_MUSIC + "=?",
					new String[] { "1" },
					SORTORDER_UNKNOWN_SONGS);
				if (mSongs != null) {
					if (mSongs.moveToFirst()) {
						songIds = ListBuilder.createList();
						int counter = 0;
						do {
							String path = mSongs.getString(mSongs.getColumnIndex(MediaStore.Audio.Media.DATA));
							// paths is a List, so each lookup is a linear scan and the cost grows
							// with genre size times library size.
							if (paths.contains(path)) {
								long songId = mSongs.getLong(mSongs.getColumnIndex(MediaStore.Audio.Media._ID));
								songIds.add(songId);
								counter++;
								// The scan stops once as many matches as genre paths have been
								// found. Example: with 3 genre paths, the loop breaks right after
								// the third matching media row instead of reading the rest of the
								// library.
								if (counter >= paths.size())
									break;
							}
						} while (mSongs.moveToNext());
					} else {
						return null;
					}
				} else {
					return null;
				}
				return songIds;
			} finally {
				// Each cursor has its own finally block, so both are closed on every exit,
				// including the early null returns.
				if (mSongs != null) {
					mSongs.close();
				}
			}

		} finally {
			if (gSongs != null) {
				gSongs.close();
			}
		}
	}


	/**
	 * Adds the playlist entries for every music item in a genre, in flat mode. If no ids are
	 * found, the menu is left untouched and startIndex comes back unchanged.
	 */
	public static int makePlaylistGenreContextMenu(
		final Context context,
		ContextMenu menu, 
		final long genreId,
		int startIndex) {

		List<Long> songIds = getSongIdsInGenre(context, genreId);
		if (songIds != null) {
			startIndex = makePlaylistContextSubMenu(context, menu, songIds, startIndex, false);
		}
		return startIndex;
	}

	/**
	 * Runs one media query with a caller-built selection and returns the ids in album and track
	 * order. Returns null when the resolver is missing, the cursor is null or no row matches.
	 */
	private static List<Long> getUnknownSongIds(
		final Context context,
		String selection,
		String[] selectionArgs) {
			
		List<Long> songIds = null;
		
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null)
			return null;

		Cursor cursor = null;
		try {
			cursor = QueryUtils.queryWithoutId(resolver,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				PROJECTION_UNKNOWN_SONGS,
				selection,
				selectionArgs,
				SORTORDER_UNKNOWN_SONGS);
			if ((cursor != null) && cursor.moveToFirst()) {
				songIds = ListBuilder.createList();
				do {
					long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
					songIds.add(songId);
				} while ( cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return songIds;
	}

	/**
	 * The selection text comes from PreferenceUtilities; when that is null there is no
	 * unknown-genre query, and the result is null.
	 */
	private static List<Long> getSongIdsInUnknownGenre(final Context context) {
		String selection = PreferenceUtilities.getUnknownQueryString(context);
		if (selection != null) {
			return getUnknownSongIds(context, selection, null);
		}
		return null;
	}

	/**
	 * Flat add-to-playlist entries for the unknown-genre songs; the menu is unchanged when nothing
	 * is found.
	 */
	public static int makePlaylistUnknownGenreContextMenu(
		final Context context,
		ContextMenu menu, 
		int startIndex) {
			
		List<Long> songIds = getSongIdsInUnknownGenre(context);
		if (songIds != null) {
			startIndex = makePlaylistContextSubMenu(context, menu, songIds, startIndex, false);
		}
		return startIndex;
	}

	/**
	 * Narrows the unknown-category selection to one artist; returns null when there is no unknown
	 * query string.
	 */
	private static List<Long> getSongIdsInUnknownArtist(
		final Context context,
		String artist) {
		
		List<Long> songIds = null;

		String selection = PreferenceUtilities.getUnknownQueryString(context);
		if (selection != null) {
			// LinkedHashMap keeps insertion order, so the order of keys given to makeSelection is
			// fixed. makeSelection returns the condition text and its argument values as a pair.
			Map<String, String> selectElem = new LinkedHashMap<String, String>();
			selectElem.put(MediaStore.Audio.Media.ARTIST, artist);
			
			Pair<String, String[]> selectData = QueryUtils.makeSelection(selectElem);
			// The joiner closes the unknown condition and opens the artist condition, giving text
			// of the form "unknown) AND (artist part". Any change to either string must keep the
			// parentheses of the final WHERE text balanced.
			selection += ") AND (" + selectData.first;
			songIds = getUnknownSongIds(context, selection, selectData.second);
		}
		
		return songIds;
	}
	
	/**
	 * Flat entries for the unknown songs of one artist.
	 */
	public static int makePlaylistUnknownArtistContextMenu(
		final Context context,
		ContextMenu menu, 
		String artist,
		int startIndex) {
			
		List<Long> songIds = getSongIdsInUnknownArtist(context, artist);
		if (songIds != null) {
			startIndex = makePlaylistContextSubMenu(context, menu, songIds, startIndex, false);
		}
		return startIndex;
	}
	
	/**
	 * Same as the artist variant but with both an artist and an album condition; the map puts
	 * ARTIST first and ALBUM second.
	 */
	private static List<Long> getSongIdsInUnknownAlbum(
		final Context context,
		String artist,
		String album) {
		
		List<Long> songIds = null;
		
		String selection = PreferenceUtilities.getUnknownQueryString(context);
		if (selection != null) {
			Map<String, String> selectElem = new LinkedHashMap<String, String>();
			selectElem.put(MediaStore.Audio.Media.ARTIST, artist);
			selectElem.put(MediaStore.Audio.Media.ALBUM, album);

			Pair<String, String[]> selectData = QueryUtils.makeSelection(selectElem);
			selection += ") AND (" + selectData.first;
			songIds = getUnknownSongIds(context, selection, selectData.second);
		}
		
		return songIds;
	}

	/**
	 * Flat entries for the unknown songs on one artist's album.
	 */
	public static int makePlaylistUnknownAlbumContextMenu(
		final Context context,
		ContextMenu menu, 
		String artist,
		String album,
		int startIndex) {
			
		List<Long> songIds = getSongIdsInUnknownAlbum(context, artist, album);
		if (songIds != null) {
			startIndex = makePlaylistContextSubMenu(context, menu, songIds, startIndex, false);
		}
		return startIndex;
	}

	/**
	 * Two-pass lookup like getSongIdsInGenre, with both passes also filtered by artist name. It
	 * reads the genre member paths first, then collects the media ids whose path is among them in
	 * album and track order, and stops after as many matches as there are paths.
	 */
	private static List<Long> getSongIdsInArtist(Context context, long genreId, String artistName) {
		ContentResolver resolver = context.getContentResolver();

		if (resolver == null)
			return null;

		Cursor gSongs = null;
		try {
			List<String> paths = null;
			gSongs = QueryUtils.queryWithId(resolver,
				QueryUtils.GenreUriComposer,
				genreId,
				new String[] { MediaStore.Audio.Genres.Members.DATA },
				MediaStore.Audio.Media.ARTIST + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "!= 0",
				new String[] { artistName },
				null);
			if ( gSongs != null) {
				if (gSongs.moveToFirst()) {
					paths = ListBuilder.createList();
					do {
						String aPath = gSongs.getString(0);
						paths.add(aPath);
					} while (gSongs.moveToNext());
				} else {
					return null;
				}
			} else {
				return null;
			}

			Cursor mSongs = null;
			try {
				List<Long> songIds = null;
				mSongs = QueryUtils.queryWithoutId(resolver,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { 
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.DATA
					},
					MediaStore.Audio.Media.ARTIST + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
					new String[] { artistName },
					SORTORDER_UNKNOWN_SONGS);
				if (mSongs != null) {
					if (mSongs.moveToFirst()) {
						songIds = ListBuilder.createList();
						int counter = 0;
						do {
							String path = mSongs.getString(mSongs.getColumnIndex(MediaStore.Audio.Media.DATA));
							if (paths.contains(path)) {
								long songId = mSongs.getLong(mSongs.getColumnIndex(MediaStore.Audio.Media._ID));
								songIds.add(songId);
								counter++;
								if (counter >= paths.size())
									break;
							}
						} while (mSongs.moveToNext());
					} else {
						return null;
					}
				} else {
					return null;
				}
				return songIds;
			} finally {
				if (mSongs != null) {
					mSongs.close();
				}
			}

		} finally {
			if (gSongs != null) {
				gSongs.close();
			}
		}
	}

	/**
	 * Flat entries for one artist's songs within a genre.
	 */
	public static int makePlaylistArtistContextMenu(
		final Context context,
		ContextMenu menu, 
		final long genreId, 
		final String artistName, 
		int startIndex) {
		
		List<Long> songIds = getSongIdsInArtist(context, genreId, artistName);
		if (songIds != null) {
			startIndex = makePlaylistContextSubMenu(context, menu, songIds, startIndex, false);
		}
		return startIndex;
	}
		
	/**
	 * Single-pass variant without a genre: all music rows for the artist, in album and track
	 * order. Returns null, not an empty list, when nothing matches.
	 */
	private static List<Long> getSongIdsInArtist(Context context, String artistName) {

		List<Long> songIds = null;

		ContentResolver resolver = context.getContentResolver();
		if (resolver == null)
			return songIds;

		Cursor mSongs = null;
		try {
			mSongs = QueryUtils.queryWithoutId(resolver,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.ARTIST + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "!=0",
				new String[] { artistName },
				SORTORDER_UNKNOWN_SONGS);
			if (mSongs != null) {
				if (mSongs.moveToFirst()) {
					songIds = ListBuilder.createList();
					do {
						long songId = mSongs.getLong(mSongs.getColumnIndex(MediaStore.Audio.Media._ID));
						songIds.add(songId);
					} while (mSongs.moveToNext());
				}
			}
		} finally {
			if (mSongs != null) {
				mSongs.close();
			}
		}
		
		return songIds;
	}

	/**
	 * Overload without a genre; it shares its name with the genre variant, and the argument types
	 * select between them.
	 */
	public static int makePlaylistArtistContextMenu(
		final Context context,
		ContextMenu menu, 
		final String artistName,
		int startIndex) {
		
		List<Long> songIds = getSongIdsInArtist(context, artistName);
		if (songIds != null) {
			startIndex = makePlaylistContextSubMenu(context, menu, songIds, startIndex, false);
		}
		return startIndex;
	}

	/**
	 * Two-pass lookup for one album of one artist inside a genre. In both queries the two
	 * placeholders take artistName and then albumName, and the scan stops after as many matches as
	 * genre paths.
	 */
	private static List<Long> getSongIdsInAlbum(Context context, long genreId, String artistName, String albumName) {
		ContentResolver resolver = context.getContentResolver();

		if (resolver == null)
			return null;

		Cursor gSongs = null;
		try {
			List<String> paths = null;
			gSongs = QueryUtils.queryWithId(resolver,
				QueryUtils.GenreUriComposer,
				genreId,
				new String[] { MediaStore.Audio.Genres.Members.DATA },
				MediaStore.Audio.Media.ARTIST + "=? AND " + 
				MediaStore.Audio.Media.ALBUM + "=? AND " + 
				MediaStore.Audio.Media.IS_MUSIC + "!=0",
				new String[] { artistName, albumName },
				null);
			if (gSongs != null) {
				if (gSongs.moveToFirst()) {
					paths = ListBuilder.createList();
					do {
						String aPath = gSongs.getString(0);
						paths.add(aPath);
					} while ( gSongs.moveToNext());
				} else {
					return null;
				}
			} else {
				return null;
			}

			Cursor mSongs = null;
			try {
				List<Long> songIds = null;
				mSongs = QueryUtils.queryWithoutId(resolver,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { 
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.DATA
					},
					MediaStore.Audio.Media.ARTIST + "=? AND " + 
					MediaStore.Audio.Media.ALBUM + "=? AND " +
					MediaStore.Audio.Media.IS_MUSIC + "!=0",
					new String[] { artistName, albumName },
					SORTORDER_UNKNOWN_SONGS);
				if (mSongs != null) {
					if (mSongs.moveToFirst()){
						songIds = ListBuilder.createList();
						int counter = 0;
						do {
							String path = mSongs.getString(mSongs.getColumnIndex(MediaStore.Audio.Media.DATA));
							if (paths.contains(path)) {
								long songId = mSongs.getLong(mSongs.getColumnIndex(MediaStore.Audio.Media._ID));
								songIds.add(songId);
								counter++;
								if (counter >= paths.size())
									break;
							}
						} while (mSongs.moveToNext());
					} else {
						return null;
					}
				} else {
					return null;
				}
				return songIds;
			} finally {
				if (mSongs != null) {
					mSongs.close();
				}
			}

		} finally {
			if (gSongs != null) {
				gSongs.close();
			}
		}
	}

	/**
	 * Flat entries for one album of one artist within a genre.
	 */
	public static int makePlaylistAlbumContextMenu(
		final Context context, 
		ContextMenu menu, 
		final long genreId, 
		final String artistName, 
		final String albumName,
		int startIndex) {
		
		List<Long> songIds = getSongIdsInAlbum(context, genreId, artistName, albumName);
		if (songIds != null) {
			startIndex = makePlaylistContextSubMenu(context, menu, songIds, startIndex, false);
		}
		return startIndex;
	}

	/**
	 * Album lookup by artist and album name without a genre, in album and track order. DATA is
	 * projected but only _ID is read.
	 */
	private static List<Long> getSongIdsInAlbum(final Context context, final String artistName, final String albumName) {

		List<Long> songIds = null;
		
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null)
			return songIds;

		Cursor mSongs = null;
		try {
			mSongs = QueryUtils.queryWithoutId(resolver,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { 
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DATA
				},
				MediaStore.Audio.Media.ARTIST + "=? AND " +
				MediaStore.Audio.Media.ALBUM + "=? AND " +
				MediaStore.Audio.Media.IS_MUSIC + "!=0",
				new String[] { artistName, albumName },
				SORTORDER_UNKNOWN_SONGS);
			if (mSongs != null) {
				if (mSongs.moveToFirst()) {
					songIds = ListBuilder.createList();
					do {
						long songId = mSongs.getLong(mSongs.getColumnIndex(MediaStore.Audio.Media._ID));
						songIds.add(songId);
					} while (mSongs.moveToNext());
				}
			}
		} finally {
			if (mSongs != null) {
				mSongs.close();
			}
		}
		
		return songIds;
	}

	/**
	 * Flat entries for one artist's album, with no genre filter.
	 */
	public static int makePlaylistAlbumContextMenu(
		final Context context, 
		ContextMenu menu, 
		final String artistName, 
		final String albumName,
		int startIndex) {
		
		List<Long> songIds = getSongIdsInAlbum(context, artistName, albumName);
		if (songIds != null) {
			startIndex = makePlaylistContextSubMenu(context, menu, songIds, startIndex, false);
		}
		return startIndex;
	}
	
	/**
	 * Album lookup by name only, so rows of same-named albums from different artists are all
	 * included, ordered by track number alone.
	 */
	private static List<Long> getSongIdsInAlbum(final Context context, final String albumName) {

		List<Long> songIds = null;
		
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null)
			return songIds;

		Cursor mSongs = null;
		try {
			mSongs = QueryUtils.queryWithoutId(resolver,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { 
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DATA
				},
				MediaStore.Audio.Media.ALBUM + "=? AND " + 
				MediaStore.Audio.Media.IS_MUSIC + "!=0",
				new String[] { albumName },
				MediaStore.Audio.Media.TRACK + " ASC");
			if (mSongs != null) {
				if (mSongs.moveToFirst()) {
					songIds = ListBuilder.createList();
					do {
						long songId = mSongs.getLong(mSongs.getColumnIndex(MediaStore.Audio.Media._ID));
						songIds.add(songId);
					} while (mSongs.moveToNext());
				}
			}
		} finally {
			if (mSongs != null) {
				mSongs.close();
			}
		}
		
		return songIds;
	}

	/**
	 * Flat entries for every music item whose album name matches.
	 */
	public static int makePlaylistAlbumContextMenu(
		final Context context,
		ContextMenu menu,
		final String albumName,
		int startIndex) {
		
		List<Long> songIds = getSongIdsInAlbum(context, albumName);
		if (songIds != null) {
			startIndex = makePlaylistContextSubMenu(context, menu, songIds, startIndex, false);
		}
		return startIndex;
	}

	/**
	 * Reads song ids from the mood provider for one detail mood id; column 0 is SONG_ID, the only
	 * projected column. Returns null when nothing matches.
	 */
	private static List<Long> getAllSongIdsInMood(final Context context, int moodId) {
		List<Long> songIds = null;

		ContentResolver resolver = context.getContentResolver();
		if (resolver == null)
			return songIds;

		Cursor songs = null;
		try {
			songs = QueryUtils.queryWithoutId(resolver,
					MoodsColumns.CONTENT_URI,
					new String[] { "SONG_ID" },
					"DETAIL_MOOD_ID=?",
					new String[] { String.valueOf(moodId) },
					"ALBUM ASC,TRACK ASC");

			if (songs != null) {
				if (songs.moveToFirst()) {
					songIds = ListBuilder.createList();
					do {
						long songId = songs.getLong(0);
						songIds.add(songId);
					} while (songs.moveToNext());
				}
			}
		} finally {
			if (songs != null) {
				songs.close();
			}
		}
		
		return songIds;
	}

	/**
	 * Flat entries for the songs of one detail mood.
	 */
	public static int makePlaylistDetailMoodsContextMenu(
		final Context context,
		ContextMenu menu,
		int moodId,
		int startIndex) {
		
		List<Long> songIds = getAllSongIdsInMood(context, moodId);
		if (songIds != null) {
			startIndex = makePlaylistContextSubMenu(context, menu, songIds, startIndex, false);
		}
		return startIndex;
	}
	
	/**
	 * Same as getAllSongIdsInMood but filtered on SUMMARY_MOOD_ID.
	 */
	private static List<Long> getAllSongIdsInSummaryMood(
		final Context context,
		int summaryMood) {
		
		List<Long> songIds = null;
		
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null)
			return songIds;

		Cursor songs = null;
		try {
			songs = QueryUtils.queryWithoutId(resolver,
					MoodsColumns.CONTENT_URI,
					new String[] { "SONG_ID" },
					"SUMMARY_MOOD_ID=?",
					new String[] { String.valueOf(summaryMood) },
					"ALBUM ASC,TRACK ASC");
			
			if (songs != null) {
				if (songs.moveToFirst()) {
					songIds = ListBuilder.createList();
					do {
						long songId = songs.getLong(0);
						songIds.add(songId);
					} while (songs.moveToNext());
				}
			}
		} finally {
			if (songs != null) {
				songs.close();
			}
		}

		return songIds;
	}

	/**
	 * Flat entries for the songs of one summary mood.
	 */
	public static int makePlaylistSummaryMoodsContextMenu(
		final Context context,
		ContextMenu menu,
		int summaryMood,
		int startIndex) {
		
		List<Long> songIds = getAllSongIdsInSummaryMood(context, summaryMood);
		if (songIds != null) {
			startIndex = makePlaylistContextSubMenu(context, menu, songIds, startIndex, false);
		}
		return startIndex;
	}

	/**
	 * Adds rename at startIndex and delete at startIndex + 1 for the given playlist, then returns
	 * startIndex + 2 for the caller's next item.
	 */
	public static int makePlaylistContextMenuWithRename(
		final Context context,
		ContextMenu menu,
		final long playlistId,
		int startIndex) {

		menu.add(0, startIndex, 0, context.getString(R.string.context_menu_rename_playlist)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				processPlaylistName(context, playlistId);
				return true;
			}
		});
		menu.add(0, startIndex + 1, 0, context.getString(R.string.context_menu_delete_playlist)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				deletePlaylist(context, playlistId);
				return true;
			}
		});

		return startIndex + 2;
	}
	
	/**
	 * Shows a name dialog and, on OK, adds audioIds to a playlist with that name. The suggested
	 * name is pre-selected so typing replaces it, and the soft keyboard is requested once the
	 * dialog is shown. An empty name does nothing.
	 */
	private static void processCreatePlaylist(
		final Context context,
		final List<Long> audioIds) {

		final LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.new_playlist_dialog, null);
		final EditText editText = (EditText)textEntryView.findViewById(R.id.new_playlist_name_box);
		String defaultName = makeNewPlaylistName(context);
		if (defaultName != null) {
			editText.setText(defaultName);
			editText.setSelection(0, defaultName.length());
		}

		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setMessage(context.getString(R.string.dialog_add_to_new_playlist_title))
			.setView(textEntryView)
			.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					final String name = editText.getText().toString();
					if ((name != null) && !name.equals("")) {
						// A name that already exists does not create a duplicate playlist. The
						// songs are appended to the existing one, and the toast is the one for
						// adding to a playlist rather than the one for a new playlist.
						final Long pListId = checkPlaylistNameCollision(context, name);
						if (pListId != null) {
							startPlaylistOperations(context,
								context.getString(R.string.dialog_adding_to_playlist_title),
								new Runnable() {
									@Override
									public void run() {
										boolean isSuccess = true;
										// Songs are added one at a time, and the loop stops at the
										// first cancel or failed insert; songs added before that
										// stay in the playlist. Cancel is checked before each
										// song, so a cancel during an insert takes effect at the
										// next song.
										for (long audioId : audioIds) {
											if (CancelableThread.canceled()) {
												isSuccess = false;
												break;
											}
											if (!addSongToPlaylist(context, pListId, audioId)) {
												isSuccess = false;
												break;
											}
										}
										final int messageId =
											isSuccess ? R.string.toast_success_add_to_playlist : R.string.toast_fail_add_to_playlist;
										// The worker posts the outcome to _handler so the dialog
										// is finished on the thread that started the operation.
										_handler.post(new Runnable() {
											@Override
											public void run() {
												_progress.finish(context.getString(messageId));
											}
										});
									}
								});
						} else {
							startPlaylistOperations(context, 
								context.getString(R.string.dialog_adding_to_playlist_title), 
								new Runnable() {
									@Override
									public void run() {
										// Starts as failure so that a failed createPlaylist, which
										// returns -1, reports the new-playlist failure message
										// without adding anything. If the operation is cancelled
										// after creation, the new playlist remains with whatever
										// songs were added.
										boolean isSuccess = false;
										long playlistId = createPlaylist(context, name);
										if (playlistId != -1L) {
											isSuccess = true;
											for (long audioId : audioIds) {
												if (CancelableThread.canceled()) {
													isSuccess = false;
													break;
												}
												if (!addSongToPlaylist(context, playlistId, audioId)) {
													isSuccess = false;
													break;
												}
											}
										}
										final int messageId =
											isSuccess ? R.string.toast_success_add_to_new_playlist : R.string.toast_fail_add_to_new_playlist;
										_handler.post(new Runnable() {
											@Override
											public void run() {
												_progress.finish(context.getString(messageId));
											}
										});
									}
								});
						}
					}
				}
			})
			.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
				InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Requesting the keyboard in onShow means the EditText is already in a visible
				// window when the request is made.
				mgr.showSoftInput(editText, 0);
			}
		});
		dialog.show();
	}
	
	/**
	 * Returns the id of the first playlist whose name matches name=?, or null when none matches or
	 * the query gives no cursor.
	 */
	private static Long checkPlaylistNameCollision(final Context context, String name) {

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = QueryUtils.queryWithoutId(resolver,
					MusicPlaylistColumn.CONTENT_URI,
					new String[] { "_id" },
					"name=?",
					new String[] { name },
					null);

			if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null)	{
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Inserts a playlist row holding only a name and returns the new id, taken from the last
	 * segment of the returned URI, or -1 when the insert returns null. Long.parseLong throws if
	 * that segment is not numeric.
	 */
	public static long createPlaylist(final Context context, String name) {
		final ContentValues values = new ContentValues();
		values.put("name", name);

		ContentResolver resolver = context.getContentResolver();
		Uri uri = resolver.insert(MusicPlaylistColumn.CONTENT_URI, values);
		if (uri == null) {
			return -1;
		} else {
			return Long.parseLong(uri.getLastPathSegment());
		}
	}
	
	/**
	 * Appends one media item to the end of a playlist. The new play_order is one past the current
	 * highest, read from the last member when sorted ascending, and an empty playlist starts at 0.
	 * Example: members with orders 0, 1 and 4 give the new member order 5. Title, artist, album,
	 * album id, duration and path are copied from the media row as they are at insert time.
	 * Returns false if either query gives no cursor, the media query does not return exactly one
	 * row, or the insert returns null.
	 */
	private static boolean addSongToPlaylist(final Context context, final long playlistId, final long audioId) {

		long playOrder = 0;
		boolean success = false;
		ContentResolver resolver = context.getContentResolver();
		Uri playlistUri = MusicPlaylistColumn.Members.getContentUri(playlistId);

		Cursor cursor = null;
		try {
			cursor = QueryUtils.queryWithoutId(resolver,
					playlistUri,
					PROJECTION_ADD_SONG,
					null,
					null,
					SORTORDER_ADD_SONG);

			if (cursor == null) {
				return false;
			}
			if (cursor.moveToLast()) {
				playOrder = cursor.getLong(cursor
						.getColumnIndex("play_order"));
				// The guard keeps playOrder++ from overflowing to Long.MIN_VALUE; a playlist whose
				// last order is Long.MAX_VALUE gets nothing added.
				if (playOrder >= Long.MAX_VALUE) {
					return false;
				}
				playOrder++;
			}

			Cursor trackCursor = null;
			try {
				trackCursor = QueryUtils.queryWithId(resolver,
						QueryUtils.MediaUriComposer,
						audioId,
						PROJECTION_ADD_SONG_INFO, 
						null, 
						null, 
						null);
	
				// An empty result and a result with more than one row for the id both count as
				// failure.
				if ((trackCursor == null) || !trackCursor.moveToFirst()
						|| (trackCursor.getCount() != 1)) {
					success = false;
				} else {
					final ContentValues values = new ContentValues();
					values.put("audio_id", audioId);
					values.put("playlist_id", playlistId);
					values.put("title", CursorHelper.getString(trackCursor,
									MediaStore.Audio.Media.TITLE));
					values.put("artist", CursorHelper.getString(trackCursor,
									MediaStore.Audio.Media.ARTIST));
					values.put("album", CursorHelper.getString(trackCursor,
									MediaStore.Audio.Media.ALBUM));
					values.put("album_id", CursorHelper.getLong(trackCursor,
									MediaStore.Audio.Media.ALBUM_ID));
					values.put("duration", CursorHelper.getLong(trackCursor,
									MediaStore.Audio.Media.DURATION));
					values.put("play_order", playOrder);
					values.put("data", CursorHelper.getString(trackCursor,
									MediaStore.Audio.Media.DATA));
					// is_music is written as 1 whatever the media row holds.
					values.put("is_music", 1);
	
					Uri uri = resolver
							.insert(playlistUri, values);
					if (uri == null) {
						success = false;
					} else {
						success = true;
					}
				}
			} finally {
				if (trackCursor != null) {
					trackCursor.close();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return success;
	}
	
	/**
	 * Builds the add-to-playlist entries for songs. With isSubMenu true and at least one playlist,
	 * it adds one item at startIndex that opens a picker offering the playlists and a new-playlist
	 * choice. Otherwise it adds a new-playlist item and one item per playlist directly. Returns
	 * menu.size() after adding, or startIndex unchanged when the playlist query gives no cursor.
	 */
	private static int makePlaylistContextSubMenu (
		final Context context,
	    ContextMenu menu, 
		final List<Long> songs,
		int startIndex,
		boolean isSubMenu) {
		
		List<PlaylistRec> playlists = getAllPlaylistInfo(context);
		// A null list means the playlist query gave no cursor; no items are added.
		if (playlists == null)
			return startIndex;
		
		// With no playlists, flat mode is forced, so the menu gets just the new-playlist item.
		if (playlists.size() == 0) {
			isSubMenu = false;
		}
		
		int index = 0;
		if (isSubMenu) {
			// Names and ids are copied when the menu is built, so the picker shows the playlists
			// as they were then, not as they are at click time.
			final List<Pair<String,Long>> array = ListBuilder.createList();
			for (PlaylistRec rec : playlists) {
				array.add(new Pair<String,Long>(rec.getName(), rec.getId()));
			}
			
			menu.add(0, startIndex, 0, R.string.context_menu_add_to_playlist)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						AlertDialog dialog =
							DialogUtils.createSelectPlaylistDialog(
								context,
								R.string.context_menu_add_to_playlist, 
								array,
								new DialogUtils.OnSelectPlaylistListener() {
									@Override
									public void onNewPlaylistSelected() {
										processCreatePlaylist(context, songs);
									}
									@Override
									public void onExistingPlaylistSelected(long listId) {
										startAddingSongsToPlaylist(context, songs, listId);
									}
								});
						// The click is consumed even when DialogUtils returns no dialog.
						if (dialog != null) {
							dialog.show();
						}
						return true;
					}
				});
		} else {
			// Flat-mode ids are fixed, independent of startIndex: 0 for the new-playlist item and
			// ii + 1 for each playlist. Example: with playlists A and B the ids are 0, 1 and 2,
			// and an initially empty menu makes the method return 3.
			int subMenuItemIndex = 0;
			menu.add(0, subMenuItemIndex, 0, context.getString(R.string.context_menu_add_to_new_playlist))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						processCreatePlaylist(context, songs);
						return true;
					}
				});
			index = subMenuItemIndex + 1;
			for (int ii = 0; ii < playlists.size(); ii++) {
				final PlaylistRec playlist = playlists.get(ii);
				menu.add(0, ii + 1, 0, playlist.getName())
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem arg0) {
							startAddingSongsToPlaylist(context, songs, playlist.getId());
							return true;
						}
				});
			}
		}

		// The menu size also counts any items that were already in the menu before this call.
		return menu.size();
	}
	
	/**
	 * Adds songs to an existing playlist on the worker thread and stops at the first cancel or
	 * failed insert. It then finishes the progress dialog with the success or failure message
	 * through _handler.
	 */
	private static void startAddingSongsToPlaylist(final Context context, final List<Long> songs, final long playlistId) {
		startPlaylistOperations(context, context.getString(R.string.dialog_adding_to_playlist_title), new Runnable() {
			@Override
			public void run() {
				boolean result = true;
				for (long songId : songs) {
					if (CancelableThread.canceled()) {
						result = false;
						break;
					}
					if (!addSongToPlaylist(context, playlistId, songId)) {
						result = false;
						break;
					}
				}
				final int messageId =
						result ? R.string.toast_success_add_to_playlist : R.string.toast_fail_add_to_playlist;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						_progress.finish(context.getString(messageId));
					}
				});
			}
		});
	}

	/**
	 * Returns every playlist's id and name, sorted by name ascending. The list is empty when there
	 * are none, and the result is null only when the query gives no cursor. Callers use null
	 * versus empty to choose between doing nothing and falling back to the new-playlist path.
	 */
	private static List<PlaylistRec> getAllPlaylistInfo(final Context context) {

		ContentResolver resolver = context.getContentResolver();
		List<PlaylistRec> results = null;

		Cursor cursor = QueryUtils.queryWithoutId(resolver,
				MusicPlaylistColumn.CONTENT_URI,
				new String[] { "_id", "name" },
				null,
				null,
				"name ASC");
		if (cursor != null) {
			results = ListBuilder.createList();
			try {
				if (cursor.moveToFirst()) {
					do {
						// Column indexes are looked up again on each row, although they do not
						// change between rows.
						int idIndex = cursor
								.getColumnIndex("_id");
						int nameIndex = cursor
								.getColumnIndex("name");
						long id = cursor.getLong(idIndex);
						String name = cursor.getString(nameIndex);
						results.add(new PlaylistRec(id, name));
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return results;
	}
	
	/**
	 * Holds one playlist's id and name, set once in the constructor, for filling menus and
	 * pickers.
	 */
	public static class PlaylistRec {
		private long 	_id = 0;
		private String 	_name = null;
		public PlaylistRec(long id, String name) {
			_id = id;
			_name = name;
		}
		public long getId() {
			return _id;
		}
		public String getName() {
			return _name;
		}
	}
	
	/**
	 * Rename dialog for one playlist, pre-filled with its current name selected. On OK, a
	 * non-empty name is written on the calling thread without the progress dialog, and a toast
	 * reports the outcome. An empty name does nothing.
	 */
	private static void processPlaylistName(final Context context, final long playlistId) {
		final LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.new_playlist_dialog, null);
		final EditText editText = (EditText)textEntryView.findViewById(R.id.new_playlist_name_box);
		String defaultName = getPlaylistNameById(context, playlistId);
		if (defaultName != null) {
			editText.setText(defaultName);
			editText.setSelection(0, defaultName.length());
		}

		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.dialog_rename_playlist_title))
				.setView(textEntryView)
				.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String name = editText.getText().toString();
						if ((name != null) && !name.equals("")) {
							String message;
							if (changePlaylistName(context, playlistId, name)) {
								message = context.getString(R.string.toast_success_rename_playlist);
							} else {
								message = context.getString(R.string.toast_failed_rename_playlist);
							}
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
				InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(editText, 0);
			}
		});
		dialog.show();
	}
	
	/**
	 * Updates the name through the playlist's item URI. Success means exactly one row changed, so
	 * a missing id reports failure. No check against other playlists' names is made here.
	 */
	private static boolean changePlaylistName(final Context context, final long playlistId, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		Uri uri = ContentUris.withAppendedId(MusicPlaylistColumn.CONTENT_URI, playlistId);
		ContentResolver resolver = context.getContentResolver();
		int result = resolver.update(uri, values, null, null);
		return (result == 1);
	}

	/**
	 * Asks for confirmation, then deletes one member row addressed as the playlist URI plus
	 * songId, which here is a member row id, not a media id. The success toast appears only when
	 * exactly one row was deleted.
	 */
	private static void deleteSongInPlaylist(final Context context, final long playlistId, final long songId) {
		new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.dialog_delete_from_playlist_title))
				.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Uri uri = QueryUtils.PlaylistUriComposer.getUri(playlistId);
						uri = ContentUris.withAppendedId(uri, songId);
						ContentResolver resolver = context.getContentResolver();
						int result = resolver.delete(uri, null, null);
						final int messageId =
								result == 1 ? R.string.toast_success_delete_from_playlist : R.string.toast_failed_delete_from_playlist;
						Toast.makeText(context, context.getString(messageId), Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	
	/**
	 * Asks for confirmation, then deletes the playlist row by id; the success toast appears only
	 * when exactly one row was deleted.
	 */
	private static void deletePlaylist(final Context context, final long playlistId) {
		new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.dialog_delete_to_playlist_title))
				.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						ContentResolver resolver = context.getContentResolver();
						int result =
								resolver.delete(ContentUris.withAppendedId(MusicPlaylistColumn.CONTENT_URI, playlistId), null, null);
						final int messageId =
								result == 1 ? R.string.toast_success_delete_playlist : R.string.toast_failed_delete_playlist;
						Toast.makeText(context, context.getString(messageId), Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	
	/**
	 * Swaps two members of a playlist by play order: the member at from takes order to, and the
	 * member at to takes order from. Example: from 2 and to 5 give the member at 2 order 5 and the
	 * member at 5 order 2. Other members are untouched, so this is a swap, not a shift.
	 */
	public static boolean moveSongInPlaylist(
			final Context context,
			final long playlistId,
			long from, long to) {

		// Orders above Integer.MAX_VALUE are refused because getSongIdInPlaylist takes an int and
		// the casts below would wrap.
		if ((from > Integer.MAX_VALUE) || (to > Integer.MAX_VALUE)) {
			// too large indexes
			return false;
		}

		ContentResolver resolver = context.getContentResolver();

		if (resolver == null)
			return false;

		// playlistに登録された楽曲のIDをplay orderで検索します。
		long moveId = PlaylistUtils
				.getSongIdInPlaylist(resolver, playlistId, (int) from);
		long replaceId = PlaylistUtils.getSongIdInPlaylist(resolver,
				playlistId, (int) to);

		// If either position is missing or held by more than one member, the call ends before
		// anything is changed.
		if ((moveId == -1) || (replaceId == -1)) {
			return false;
		}

		Uri uri = QueryUtils.PlaylistUriComposer.getUri(playlistId);
		if (uri == null) {
			return false;
		}
		uri = ContentUris.withAppendedId(uri, moveId);
		if (uri == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("play_order", to);
		// The update counts are not checked. A true return means both members were found and both
		// updates were issued.
		resolver.update(uri, values, null, null);

		// The playlist URI is rebuilt rather than reused because the earlier one already has
		// moveId appended.
		uri = QueryUtils.PlaylistUriComposer.getUri(playlistId);
		if (uri == null) {
			return false;
		}
		uri = ContentUris.withAppendedId(uri, replaceId);
		if (uri == null) {
			return false;
		}
		values = new ContentValues();
		values.put("play_order", from);
		// REPLACE に合わせてPlayingIndexを入れ替えておきます。
		resolver.update(uri, values, null, null);

		return true;
	}
	
	// looks up the member id at the given play order in the playlist
	private static long getSongIdInPlaylist(ContentResolver resolver, long playlistId, int playOrder) {
		// Only a single matching row yields an id; no row or several rows give -1, which
		// moveSongInPlaylist treats as failure.
		Cursor cursor = null;
		try {
			cursor = QueryUtils.queryWithId(resolver,
					QueryUtils.PlaylistUriComposer,
					playlistId,
					new String[] { "_id" },
					"play_order=?",
					new String[] { String.valueOf(playOrder) },
					null);

			if ((cursor != null) && cursor.moveToFirst()) {
				if (cursor.getCount() == 1) {
					return CursorHelper.getLong(cursor, "_id");
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return -1;
	}

	/**
	 * Opens the new-playlist name dialog for a single song.
	 */
	public static void showNewPlaylistDialog(Context context, long songId) {
		
		List<Long> songIds = ListBuilder.createList();
		songIds.add(songId);
		processCreatePlaylist(context, songIds);
	}
	
	/**
	 * Shows a list whose first entry creates a new playlist and whose other entries are the
	 * existing playlists in name order. With no playlists it goes straight to the new-playlist
	 * dialog, and if the playlist query gives no cursor nothing is shown.
	 */
	public static void showExistedPlaylistDialog(final Context context, final long songId) {
		
		final List<PlaylistRec> playlists = getAllPlaylistInfo(context);
		if (playlists == null)
			return;

		if ( playlists.size() == 0) {
			showNewPlaylistDialog(context, songId);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.context_menu_add_to_playlist);
			// Index 0 is the new-playlist entry, so playlist ii sits at ii + 1, and a click at
			// which maps back to which - 1.
			String[] names = new String[playlists.size() + 1];
			names[0] = context.getString(R.string.context_menu_add_to_new_playlist);
			for (int ii = 0; ii < playlists.size(); ii++) {
				PlaylistRec playlist = playlists.get(ii);
				names[ii + 1] = playlist.getName();
			}
			builder.setItems(names,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							showNewPlaylistDialog(context, songId);
						} else {
							// add to an existing playlist
							int id = which - 1;
							// The bound check keeps the index inside the list captured when the
							// dialog was built.
							if (id < playlists.size()) {
								final PlaylistRec playlist = playlists.get(which - 1);
								startPlaylistOperations(context,
										context.getString(R.string.dialog_adding_to_playlist_title),
										new Runnable() {
											@Override
											public void run() {
												// Only one song is added, so this worker makes no
												// cancel check.
												boolean result = addSongToPlaylist(context, playlist.getId(), songId);
												final int messageId =
														result ? R.string.toast_success_add_to_playlist : R.string.toast_fail_add_to_playlist;
												_handler.post(new Runnable() {
													@Override
													public void run() {
														_progress.finish(context.getString(messageId));
													}
												});
											}
										});
							}
						}
					}
				});
			builder.show();
		}
	}
	
	/**
	 * Suggests the lowest free name of the form template N, where the template is the string
	 * resource plus a space and N starts at 1. Returns null only when the query gives no cursor.
	 */
	private static String makeNewPlaylistName(Context context) {
		String template = context.getString(R.string.playlist_name_template) + " ";
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			// The LIKE prefix query narrows the candidates in the provider; the regex below then
			// keeps only names that are exactly the template followed by digits.
			cursor = QueryUtils.queryWithoutId(resolver,
					MusicPlaylistColumn.CONTENT_URI,
					new String[] { "name" },
					"name LIKE ? || '%'",
					new String[] { template },
					"name");

			if (cursor == null)
				return null;

			// With no LIKE matches, the suggestion stays template plus 1.
			int num = 1;
			String suggestedName = template + num;

			if (cursor.moveToFirst()) {

				List<String> playlistNames = ListBuilder.createList();
				int columnIndex = cursor.getColumnIndex("name");
				do {
					String playlistname = cursor.getString(columnIndex);
					// The template text goes into the pattern unescaped, so any regex characters
					// in the resource take their regex meaning.
					if (playlistname.matches(template + "[0-9]+$")) {
						playlistNames.add(playlistname);
					}
				} while (cursor.moveToNext());

				// search a available name
				for (; num <= cursor.getCount(); num++) {
					// Tries 1 up to the number of LIKE matches. At most that many names can be
					// taken, so a gap is found in that range or the loop ends at count + 1.
					// Example: existing T 1, T 2 and T 4 (count 3) give T 3; existing T 1 and T 2
					// (count 2) run out and give T 3.
					suggestedName = template + num;
					if (playlistNames.indexOf(suggestedName) == -1)
						break;
				}
				// Needed when the loop runs to completion: num has been incremented past the last
				// tried value, so suggestedName must be rebuilt from it. After a break num is
				// unchanged, so the rebuild gives the same name.
				suggestedName = template + num;
			}

			return suggestedName;
		} finally {
			if (cursor != null)	{
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns a playlist's current name by id, or null when it does not exist or the query gives
	 * no cursor; processPlaylistName uses it to pre-fill the rename dialog.
	 */
	private static String getPlaylistNameById(final Context context, long playlistId) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = QueryUtils.queryWithoutId(resolver,
					MusicPlaylistColumn.CONTENT_URI,
					new String[] { "name" },
					"_id=?",
					new String[] { Long.valueOf(playlistId).toString() },
					"name");

			if (cursor == null) {
				return null;
			}
			if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndex("name"));
			}
		} finally {
			if (cursor != null)	{
				cursor.close();
			}
		}
		
		return null;
	}
}
