/*
 * Builds Android loaders and direct cursors for browsing videos and music, over the MediaStore
 * video and audio tables and the app's own playlist, mood, genre and category providers. Video
 * queries are filtered by a three-slot boolean mask over category, artist and album:
 * buildSelection turns it into SQL and buildSelectiionParams into matching arguments, so the two
 * must stay in step. Grouped lists append text that opens with a closing parenthesis, so that once
 * the provider wraps the selection in parentheses, the WHERE clause ends in a GROUP BY. The music
 * song loaders are WrapCursorLoaders, whose constructor also records its query on KMCApplication
 * when the context is a FragmentActivity, so the one built last sets that shared state.
 */
package com.renvetro.kmc.video.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Pair;

import com.renvetro.kmc.KMCApplication;
import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.provider.GenresColumns;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.provider.MusicPlaylistColumn;
import com.renvetro.kmc.provider.VideoPlaylistColumn;
import com.renvetro.kmc.queries.VideoQueryUtils;
import com.renvetro.kmc.runnables.GenresUpdate;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.ResUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static; the only state lives inside the loaders returned and in KMCApplication,
 * through setSongsCursorInfo.
 */
public class LoaderUtils {

	/**
	 * Loads the video playlist table with all its columns (null projection), sorted
	 * case-insensitively by name; the CursorLoader runs the query off the main thread once
	 * started.
	 */
	static public Loader<Cursor> getPlaylistsLoader(Context context) {
		return new CursorLoader(context, VideoPlaylistColumn.CONTENT_URI,
				null, null, null, SORTORDER_VIDEO_PLAYLIST);
	}

	/**
	 * Synchronous twin of getPlaylistsLoader: same table and sort, queried at once on the calling
	 * thread, or null for a null context; the caller owns the returned cursor and must close it.
	 */
	static public Cursor getVideoPlaylistsCursor(Context context) {
		return context == null ? null : QueryUtils.queryWithoutId(
				context.getContentResolver(),
				VideoPlaylistColumn.CONTENT_URI, null, null, null,
				SORTORDER_VIDEO_PLAYLIST);
	}

	/**
	 * mask[0], mask[1] and mask[2] switch the category, artist and album filters on, and the
	 * strings supply their values; the mask needs at least three slots. A switched-on artist or
	 * album that is null matches rows where that column IS NULL, not every row. With an all-false
	 * mask both selection and arguments are null, so every external video is listed. isAllMovies
	 * picks the artist, album, title sort over the title-only one.
	 */
	static public Loader<Cursor> getMoviesLoader(Context context,
			String category, String artist, String album, boolean isAllMovies,
			boolean[] mask) {
		Loader<Cursor> res = null;
		if (context == null || mask == null) {
			return res;
		}
		// Both builders take the same inputs, and each "=?" placeholder the first writes has
		// exactly one value from the second, in the same order.
		String selection = buildSelection(context, category, artist, album,
				mask);
		String[] args = buildSelectiionParams(context, category, artist, album,
				mask);
		res = new CursorLoader(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				PROJECTION_MOVIES_CURSOR, selection, args, isAllMovies ?
				SORTORDER_ALL_MOVIES_CURSOR : SORTORDER_MOVIES_CURSOR);
		return res;
	}

	/**
	 * All three filters on: for example ("Drama", null, "Live"), with "Drama" not the default
	 * category name, gives "category=? AND artist IS NULL AND album=?" with arguments ["Drama",
	 * "Live"].
	 */
	static public Loader<Cursor> getMoviesLoader(Context context,
			String category, String artist, String album) {
		return getMoviesLoader(context, category, artist, album, false,
				new boolean[] { true, true, true });
	}

	/**
	 * Artist and album only; whatever the category, mask[0] is false, so it is never tested.
	 */
	static public Loader<Cursor> getMoviesLoader(Context context, String artist,
			String album) {
		return getMoviesLoader(context, null, artist, album, false,
				new boolean[] { false, true, true });
	}

	/**
	 * Album only; a null album lists videos whose album IS NULL rather than all videos.
	 */
	static public Loader<Cursor> getMoviesLoader(Context context, String album) {
		return getMoviesLoader(context, null, null, album, false,
				new boolean[] { false, false, true });
	}

	/**
	 * The all-false mask yields a null selection, so this lists every external video by lowercased
	 * title.
	 */
	static public Loader<Cursor> getMoviesLoader(Context context) {
		return getMoviesLoader(context, null, null, null, false,
				new boolean[] { false, false, false });
	}

	/**
	 * Category and artist, with album ignored, sorted by artist, album and then title, so the flat
	 * list comes out clustered by album.
	 */
	static public Loader<Cursor> getAllCategoryMoviesLoader(Context context,
			String category, String artist) {
		return getMoviesLoader(context, category, artist, null, true,
				new boolean[] { true, true, false });
	}

	/**
	 * Category only, in the artist, album, title order.
	 */
	static public Loader<Cursor> getAllCategoryMoviesLoader(Context context, String category) {
		return getMoviesLoader(context, category, null, null, true,
				new boolean[] { true, false, false });
	}

	/**
	 * Artist only, in the artist, album, title order; a null artist matches videos with no artist.
	 */
	static public Loader<Cursor> getAllArtistMoviesLoader(Context context, String artist) {
		return getMoviesLoader(context, null, artist, null, true,
				new boolean[] { false, true, false });
	}

	/**
	 * Runs the same selection, arguments and sort as the matching getMoviesLoader call, but at
	 * once on the calling thread; returns null for a null context or mask, and the caller must
	 * close the cursor.
	 */
	static public Cursor getMoviesCursor(Context context,
			String category, String artist, String album, boolean isAllMovies,
			boolean[] mask) {
		Cursor res = null;
		if (context == null || mask == null) {
			return res;
		}
		String selection = buildSelection(context, category, artist, album,
				mask);
		String[] args = buildSelectiionParams(context, category, artist, album,
				mask);
		res = QueryUtils.queryWithoutId(context.getContentResolver(),
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				PROJECTION_MOVIES_CURSOR, selection, args, isAllMovies ?
				SORTORDER_ALL_MOVIES_CURSOR : SORTORDER_MOVIES_CURSOR);
		return res;
	}
	
	/**
	 * The filter is bound three times, once per LIKE placeholder in SEARCH_RESULT_SELECTIONS, so a
	 * video matches when its title, artist or album contains it; '%' and '_' typed in the filter
	 * act as LIKE wildcards.
	 */
	static public Loader<Cursor> getFilteredMoviesLoader(Context context, String filter) {
		Loader<Cursor> res = null;
		if (context == null || filter == null) {
			return res;
		}
		String[] args = new String[] { filter, filter, filter };
		res = new CursorLoader(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				PROJECTION_MOVIES_CURSOR, SEARCH_RESULT_SELECTIONS, args,
				SORTORDER_MOVIES_CURSOR);
		return res;
	}

	/**
	 * One row per distinct album: the mask-built selection gets SELECTION_ALBUMS_CURSOR appended.
	 * For example artist "X" with mask {false, true, false} gives "artist=?) GROUP BY (album",
	 * which inside the provider's outer parentheses reads as (artist=?) GROUP BY (album).
	 */
	static private Loader<Cursor> getAlbumsLoader(Context context,
			String category, String artist, boolean[] mask) {
		Loader<Cursor> res = null;
		if (context == null || mask == null) {
			return res;
		}
		String selection = buildSelection(context, category, artist, null,
				mask);
		// With nothing filtered, the always-true "0 = 0" gives the appended ") GROUP BY (album" a
		// condition to close; without it the WHERE would be empty parentheses.
		if (selection == null) {
			selection = "0 = 0";
		}
		selection += SELECTION_ALBUMS_CURSOR;
		String[] args = buildSelectiionParams(context, category, artist, null,
				mask);
		res = new CursorLoader(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				PROJECTION_ALBUMS_CURSOR, selection, args, SORTORDER_ALBUMS_CURSOR);
		return res;
	}

	/**
	 * Albums of one artist within one category; the album slot stays off because the albums
	 * themselves are what is listed.
	 */
	static public Loader<Cursor> getAlbumsLoader(Context context, String category, String artist) {
		return getAlbumsLoader(context, category, artist,
				new boolean[] { true, true, false });
	}

	static public Loader<Cursor> getAlbumsLoader(Context context, String artist) {
		return getAlbumsLoader(context, null, artist,
				new boolean[] { false, true, false });
	}

	static public Loader<Cursor> getAlbumsLoader(Context context) {
		return getAlbumsLoader(context, null, null,
				new boolean[] { false, false, false });
	}

	/**
	 * Same GROUP BY technique as getAlbumsLoader, grouping on artist; only the category slot can
	 * be switched on here.
	 */
	static private Loader<Cursor> getArtistsLoader(Context context,
			String category, boolean[] mask) {
		Loader<Cursor> res = null;
		if (context == null || mask == null) {
			return res;
		}
		// The artist and album inputs are null, but mask[1] and mask[2] are always false on this
		// path, so they add no IS NULL terms.
		String selection = buildSelection(context, category, null, null, mask);
		if (selection == null) {
			selection = "0 = 0";
		}
		selection += SELECTION_ARTISTS_CURSOR;
		String[] args = buildSelectiionParams(context, category, null,
				null, mask);
		res = new CursorLoader(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				PROJECTION_ARTISTS_CURSOR, selection, args, SORTORDER_ARTISTS_CURSOR);
		return res;
	}

	static public Loader<Cursor> getArtistsLoader(Context context, String category) {
		return getArtistsLoader(context, category, new boolean[] {
				true, false, false });
	}

	static public Loader<Cursor> getArtistsLoader(Context context) {
		return getArtistsLoader(context, null, new boolean[] {
				false, false, false });
	}

	/**
	 * Joins the switched-on terms with AND and returns null when none was written, which happens
	 * for an all-false mask or when only mask[0] is set and category is null. Unlike artist and
	 * album, a null category adds no term at all instead of an IS NULL test.
	 */
	static private String buildSelection(Context context, String category,
			String artist, String album, boolean[] mask) {
		String res = null;
		if (mask == null) {
			return res;
		}
		// Records that a term has been written, so " AND " goes only between terms and never at
		// the start.
		boolean isSetAnd = false;
		StringBuilder sBuilder = new StringBuilder();
		if (mask[0] && category != null) {
			// A category equal to the default category name from resources becomes "category IS
			// NULL" and, matching buildSelectiionParams, binds no value.
			if (!category.equals(ResUtils.getString(context, R.string.default_dap_category_name))) {
				sBuilder.append("category=?");
			} else {
				sBuilder.append("category IS NULL");
			}
			isSetAnd = true;
		}
		if (mask[1]) {
			if (isSetAnd) {
				sBuilder.append(" AND ");
			}
			if (artist != null) {
				sBuilder.append(MediaStore.Video.Media.ARTIST + "=?");
			} else {
				sBuilder.append(MediaStore.Video.Media.ARTIST + " IS NULL");
			}
			isSetAnd = true;
		}
		if (mask[2]) {
			if (isSetAnd) {
				sBuilder.append(" AND ");
			}
			if (album != null) {
				sBuilder.append(MediaStore.Video.Media.ALBUM + "=?");
			} else {
				sBuilder.append(MediaStore.Video.Media.ALBUM + " IS NULL");
			}
		}
		if (sBuilder.length() != 0) {
			res = sBuilder.toString();
		}
		return res;
	}

	/**
	 * Adds a value only under the same conditions that make buildSelection write "=?", keeping
	 * count and order equal; returns null rather than an empty array when no value applies.
	 */
	static private String[] buildSelectiionParams(Context context,
			String category, String artist, String album, boolean[] mask) {
		String[] res = null;
		if (mask == null) {
			return res;
		}
		List<String> pBuilder = new ArrayList<String>();
		// The default category name is left out here because buildSelection wrote "category IS
		// NULL" for it, which takes no argument.
		if (mask[0] && category != null
				&& !category.equals(ResUtils.getString(context, R.string.default_dap_category_name))) {
			pBuilder.add(category);
		}
		if (mask[1] && artist != null) {
			pBuilder.add(artist);
		}
		if (mask[2] && album != null) {
			pBuilder.add(album);
		}
		if (pBuilder.size() != 0) {
			res = pBuilder.toArray(new String[0]);
		}
		return res;
	}

	/**
	 * Unlike the other loaders, this one fetches through VideoQueryUtils.getCategoriesCursor
	 * instead of a plain content query; null for a null context.
	 */
	static public Loader<Cursor> getCategoriesLoader(Context context) {
		return context == null ? null : new CategoriesLoader(context);
	}

	/**
	 * Members of one video playlist, all columns, in play_order; null when the context is null or
	 * getContentUri gives no URI for the id.
	 */
	static public Loader<Cursor> getPlaylistMoviesLoader(Context context,
			long playlistId) {
		Loader<Cursor> res = null;
		if (context != null) {
			Uri uri = VideoPlaylistColumn.Members.getContentUri(playlistId);
			if (uri != null) {
				res = new CursorLoader(context, uri, null, null, null, SORTORDER_PLAYLIST_MOVIE_CURSOR);
			}
		}
		return res;
	}

	/**
	 * AsyncTaskLoader that keeps the last cursor in _result, so a restart can hand it out again
	 * without waiting for a new query.
	 */
	private static class CategoriesLoader extends AsyncTaskLoader<Cursor> {
		/**
		 * Owned by the loader: closed when a newer cursor replaces it in deliverResult, or when
		 * the loader stops or resets.
		 */
		private Cursor _result = null;

		public CategoriesLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			// A loader with no context cannot query, so the load fails with IllegalStateException
			// instead of returning null.
			Context context = getContext();
			if (context == null) {
				throw new IllegalStateException();
			}
			// The cached cursor stays open while the new query runs; deliverResult closes it once
			// the new cursor has replaced it.
			return VideoQueryUtils.getCategoriesCursor(context);
		}

		@Override
		public void deliverResult(Cursor result) {
			if (isReset()) {
				if (_result != null) {
					_result = result;
				}
			} else {
				// Keeps a handle on the previous cursor so it can be closed only after the new one
				// is stored and passed on, so a receiver is never left holding a closed cursor.
				Cursor old = _result;
				_result = result;
				if (isStarted()) {
					super.deliverResult(result);
				}
				// old != result matters because onStartLoading redelivers the cached cursor
				// itself; without the check the cursor just delivered would be closed.
				if (old != null && old != result && !old.isClosed()) {
					old.close();
				}
			}
		}

		@Override
		protected void onStartLoading() {
			// A cached cursor goes out at once, so a restarted screen shows data before any reload
			// finishes.
			if (_result != null) {
				deliverResult(_result);
			}
			// Reloads when the provider's content changed since the last load or when nothing is
			// cached; on the first start _result is null, so forceLoad always runs.
			if (takeContentChanged() || _result == null) {
				forceLoad();
			}
		}

		/**
		 * Cancels any pending background load and closes the cached cursor, so the next
		 * onStartLoading finds _result null and queries afresh.
		 */
		@Override
		protected void onStopLoading() {
			super.onStopLoading();
			cancelLoad();
			closeCursor();
		}

		@Override
        protected void onReset() {
            super.onReset();
            // Reset reuses the stop path, so the cancel and close steps are the same for stop and
            // reset.
            onStopLoading();
        }

		/**
		 * Can be called more than once: an already closed cursor is not closed again, and the
		 * field is cleared afterwards.
		 */
		private void closeCursor() {
			if (_result != null) {
				if (!_result.isClosed()) {
					_result.close();
				}
				_result = null;
			}
		}
	}

	/////////////////////////////////////////////////////////////
	// Projection
	private final static String[] PROJECTION_MOVIES_CURSOR = new String[] {
		MediaStore.Video.VideoColumns._ID,
		MediaStore.Video.VideoColumns.TITLE,
		MediaStore.Video.VideoColumns.ARTIST,
		MediaStore.Video.VideoColumns.ALBUM,
		MediaStore.Video.VideoColumns.DURATION,
		MediaStore.Video.VideoColumns.DATA };

	/**
	 * With the GROUP BY album selections, each row stands for one album name; _id is kept because
	 * CursorLoader-backed adapters commonly need a row id.
	 */
	private final static String[] PROJECTION_ALBUMS_CURSOR = new String[] {
		MediaStore.Video.VideoColumns._ID,
		MediaStore.Video.VideoColumns.ALBUM };

	/**
	 * Pairs _id with artist; grouped on artist, each row stands for one artist name.
	 */
	private final static String[] PROJECTION_ARTISTS_CURSOR = new String[] {
		MediaStore.Video.VideoColumns._ID,
		MediaStore.Video.VideoColumns.ARTIST };

	/**
	 * Genre member columns for the album rows of one artist within one genre, keyed by ALBUM_ID.
	 */
	private final static String[] PROJECTION_GENRE_ARTIST_ALBUMS = new String[] {
		MediaStore.Audio.Genres.Members.ALBUM_ID,
		MediaStore.Audio.Genres.Members.ALBUM,
		MediaStore.Audio.Genres.Members.ARTIST };
	
	/**
	 * Same three columns as PROJECTION_GENRE_ARTIST_ALBUMS, named from the plain audio table used
	 * on the genreId -1 path.
	 */
	private final static String[] PROJECTION_UNKNOWN_GENRE_ARTIST_ALBUMS = new String[] {
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ARTIST };
	
	/**
	 * Rows of Artists.Albums; getMusicAlbumsLoader(Context, long) reads _id from them to build its
	 * OR list of album ids.
	 */
	private final static String[] PROJECTION_ARTISTSALBUMS = new String[] {
		BaseColumns._ID,
		MediaStore.Audio.Artists.Albums.ALBUM };

	/**
	 * Columns of the album rows that the OR list of ids selects from the Albums table.
	 */
	private final static String[] PROJECTION_ARTIST_ALBUMS = new String[] {
		MediaStore.Audio.Albums._ID,
		MediaStore.Audio.Albums.ALBUM };

	/**
	 * The SUM column adds NUMBER_OF_SONGS over each album-name group that SELECTION_ALBUMS forms,
	 * so same-named albums show one total.
	 */
	private final static String[] PROJECTION_ALBUMS = new String[] {
		MediaStore.Audio.Albums._ID,
		MediaStore.Audio.Albums.ALBUM,
		MediaStore.Audio.Albums.ARTIST,
		"SUM(" + MediaStore.Audio.Albums.NUMBER_OF_SONGS + ")" };

	private final static String[] PROJECTION_GENRE_ARTIST_ALBUM_SONGS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.DURATION };
	
	private final static String[] PROJECTION_UNKNOWN_GENRE_ARTIST_ALBUM_SONGS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.DURATION };

	private final static String[] PROJECTION_ARTIST_ALBUM_SONGS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.DURATION };

	/**
	 * Songs of one album leave out the artist, album and album id columns, since they are the same
	 * for every row.
	 */
	private final static String[] PROJECTION_ALBUM_SONGS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.DURATION };

	/**
	 * The path column is named by the literal "data"; AUDIO_ID is the song's own id, which
	 * getMusicSongsLoader(Context, long) also names as the id column.
	 */
	private final static String[] PROJECTION_PLAYLIST_SONGS = new String[] {
		MediaStore.Audio.Playlists.Members._ID,
		MediaStore.Audio.Playlists.Members.AUDIO_ID,
		"data",
		MediaStore.Audio.Playlists.Members.TITLE,
		MediaStore.Audio.Playlists.Members.ARTIST,
		MediaStore.Audio.Playlists.Members.ALBUM,
		MediaStore.Audio.Playlists.Members.ALBUM_ID,
		MediaStore.Audio.Playlists.Members.DURATION,
		MediaStore.Audio.Playlists.Members.PLAY_ORDER, };
	
	/**
	 * Raw column names of the mood provider table; SONG_ID is the song id that the mood loaders
	 * pass to WrapCursorLoader.
	 */
	private final static String[] PROJECTION_MOOD_SONGS = new String[] {
		"_id",
		"SONG_ID",
		"PATH",
		"TITLE",
		"ARTIST",
		"ALBUM",
		"ALBUM_ID",
		"DURATION",
		"DETAIL_MOOD_ID", };
	
	private final static String[] PROJECTION_SONGS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.DURATION };
	
	/**
	 * Artists within a genre, keyed by ARTIST_ID.
	 */
	private final static String[] PROJECTION_GENRE_ARTISTS = new String[] {
		MediaStore.Audio.Genres.Members.ARTIST_ID,
		MediaStore.Audio.Genres.Members.ARTIST, };
	
	private final static String[] PROJECTION_UNKNOWN_GENRE_ARTISTS = new String[] {
		MediaStore.Audio.Media.ARTIST_ID,
		MediaStore.Audio.Media.ARTIST, };
	
	private final static String[] PROJECTION_ARTISTS = new String[] {
		MediaStore.Audio.Artists._ID,
		MediaStore.Audio.Artists.ARTIST, };
	
	private final static String[] PROJECTION_GENRE_ALL_SONGS = new String[] {
		MediaStore.Audio.Genres.Members._ID,
		MediaStore.Audio.Genres.Members.DATA,
		MediaStore.Audio.Genres.Members.TITLE,
		MediaStore.Audio.Genres.Members.ARTIST,
		MediaStore.Audio.Genres.Members.ALBUM,
		MediaStore.Audio.Genres.Members.ALBUM_ID,
		MediaStore.Audio.Genres.Members.DURATION
	};
	
	private final static String[] PROJECTION_UNKNOWN_GENRE_ALL_SONGS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.DURATION
	};
	
	private final static String[] PROJECTION_UNKNOWN_GENRE_ARTIST_ALL_SONGS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.DURATION
	};
	
	private final static String[] PROJECTION_ARTIST_ALL_SONGS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.DURATION
	};
	
	private final static String[] PROJECTION_MOOD_ALL_SONGS = new String[] {
		"_id",
		"SONG_ID",
		"PATH",
		"TITLE",
		"ARTIST",
		"ALBUM",
		"ALBUM_ID",
		"DURATION",
		"DETAIL_MOOD_ID"
	};
	
	/**
	 * Only id and name are needed for the music playlist list.
	 */
	private final static String[] PROJECTION_PLAYLISTS = new String[] {
		"_id",
		"name" };
	
	/**
	 * DISTINCT written into the projection ends up right after SELECT, giving one row per summary
	 * mood id.
	 */
	private final static String[] PROJECTION_SUMMARY_MOODS = new String[] {
		"DISTINCT SUMMARY_MOOD_ID" };
	
	/**
	 * Same DISTINCT technique, giving one row per detail mood id.
	 */
	private final static String[] PROJECTION_DETAIL_MOODS = new String[] {
		"DISTINCT DETAIL_MOOD_ID" };
	
	private final static String[] PROJECTION_FILTERED_SONGS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.DURATION
	};
	
	/**
	 * ARTITST_COUNT is the column that SELECTION_GENRES tests to hide genres.
	 */
	private final static String[] PROJECTION_GENRES = new String[] {
		"_id",
		"GENRE_ID",
		"GENRE_NAME",
		"ARTITST_COUNT"
	};
	

	/////////////////////////////////////////////////////////////
	// Sort order
	private final static String SORTORDER_MOVIES_CURSOR =
		"LOWER(title) ASC";

	/**
	 * Orders by artist, then album, then title, all lowercased, so equal artists stay together
	 * across case differences.
	 */
	private final static String SORTORDER_ALL_MOVIES_CURSOR =
		"LOWER(artist) ASC, LOWER(album) ASC, LOWER(title) ASC";

	private final static String SORTORDER_VIDEO_PLAYLIST =
		"LOWER(name) ASC";

	private final static String SORT_ORDER_ALBUMS =
		"LOWER(album) ASC";

	/**
	 * Keeps playlist members in their stored playback order.
	 */
	private final static String SORTORDER_PLAYLIST_MOVIE_CURSOR =
		"play_order ASC";

	/**
	 * Sorts by album, then track, so songs follow disc order within each album.
	 */
	private final static String SORTORDER_UNKNOWN_GENRE_ALL_SONGS = 
		"album ASC,track ASC";

	private final static String SORTORDER_GENRE_ALL_SONGS = 
		"album ASC,track ASC";

	private final static String SORTORDER_UNKNOWN_GENRE_ARTIST_ALL_SONGS = 
		"album ASC,track ASC";
	
	/**
	 * Uppercase names match the mood table's own column names.
	 */
	private final static String SORTORDER_MOOD_ALL_SONGS =
		"ALBUM ASC,TRACK ASC";
	
	private final static String SORTORDER_PLAYLISTS =
		"LOWER(name) ASC";
	
	private final static String SORTORDER_SUMMARY_MOODS =
			"SUMMARY_MOOD_ID ASC";
	
	private final static String SORTORDER_DETAIL_MOODS =
			"DETAIL_MOOD_ID ASC";
	
	private final static String SORTORDER_FILTERED_SONGS =
			"LOWER(title) ASC";
	
	private final static String SORTORDER_SONGS =
			"LOWER(title) ASC";
	
	private final static String SORTORDER_UNKNOWN_GENRE_ARITST_ALBUM_SONGS = 
			"album ASC,track ASC";
	
	private final static String SORTORDER_UNKNOWN_GENRE_ARTIST_ALBUMS =
			"LOWER(album) ASC";
	
	private final static String SORTORDER_GENRE_ARTIST_ALBUMS =
			"LOWER(album) ASC";
	
	private final static String SORTORDER_ARTISTS =
			"LOWER(artist) ASC";
	
	private final static String SORTORDER_ARTISTSALBUMS =
			"album ASC";
			
	private final static String SORTORDER_ARTIST_ALBUMS =
			"LOWER(album) ASC";
	
	private final static String SORTORDER_ALBUM_SONGS =
			"album ASC,track ASC";
	
	private final static String SORTORDER_ARTIST_ALBUM_SONGS =
			"album ASC,track ASC";
	
	private final static String SORTORDER_PLAYLIST_SONGS =
			"play_order ASC";
	
	private final static String SORTORDER_MOOD_SONGS =
			"ALBUM ASC,TRACK ASC";
	
	private final static String SORTORDER_ARTISTS_CURSOR =
			"LOWER(artist) ASC";
	
	private final static String SORTORDER_GENRES =
			"LOWER(GENRE_NAME) ASC";
	
	private final static String SORTORDER_ALBUMS_CURSOR =
			"LOWER(album) ASC";
	
	private final static String SORTORDER_GENRE_ARTISTS =
			"LOWER(artist) ASC";
	
	private final static String SORTORDER_UNKNOWN_GENRE_ARTISTS =
			"LOWER(artist) ASC";
	
	private final static String SORTORDER_GENRE_ARTIST_ALBUM_SONGS =
			"album ASC,track ASC";
	
	private final static String SORTORDER_ARTIST_ALL_SONGS =
			"album ASC,track ASC";
	
	/////////////////////////////////////////////////////////////
	// Selection
	private final static String SELECTION_ALBUMS_CURSOR =
		") GROUP BY (album";

	/**
	 * "0 = 0" gives the leading parenthesis an always-true condition to close before the GROUP BY
	 * on artist.
	 */
	private final static String SELECTION_ARTISTS =
		"0 = 0) GROUP BY (artist";

	private final static String SELECTION_ARTISTS_CURSOR =
		") GROUP BY (artist";

	/**
	 * is_music!=0 leaves out audio files not flagged as music.
	 */
	private final static String SELECTION_ARTIST_ALL_SONGS =
			"artist=? AND is_music!=0";

	private final static String SELECTION_GENRE_ALL_SONGS =
			"is_music!=0";
	
	private final static String SELECTION_GENRE_ARTIST_ALL_SONGS =
			"artist=? AND is_music!=0";
	
	private final static String SELECTION_UNKNOWN_MOOD_SONGS =
			"DETAIL_MOOD_ID=?";
	
	private final static String SELECTION_MOOD_ALL_SONGS =
			"SUMMARY_MOOD_ID=?";
	
	private final static String SELECTION_PLAYLIST_SONGS =
			"is_music!=0";
	
	/**
	 * Same three-way LIKE as SEARCH_RESULT_SELECTIONS, limited to music rows; each placeholder
	 * takes the search text once.
	 */
	private final static String SELECTION_FILTERED_SONGS =
			"is_music!=0 AND (title LIKE '%' || ? || '%' OR artist LIKE '%' || ? || '%' OR album LIKE '%' || ? || '%')";
	
	private final static String SELECTION_SONGS =
			"is_music!=0";
	
	private final static String SELECTION_ARTIST_ALBUMS =
			") GROUP BY (album";
	
	/**
	 * Filters one artist's music and groups by album in one string, using the same
	 * closing-parenthesis technique.
	 */
	private final static String SELECTION_GENRE_ARTIST_ALBUMS =
			"artist=? AND is_music!=0) GROUP BY (album";
	
	private final static String SELECTION_GENRE_ARTISTS =
			"is_music != 0) GROUP BY (artist";
	
	private final static String SELECTION_ALBUMS =
			"0 = 0) GROUP BY (album";
	
	private final static String SELECTION_ALBUM_SONGS =
			"album=? AND is_music!=0";
	
	private final static String SELECTION_ARTIST_ALBUM_SONGS =
			"artist=? AND album=? AND is_music!=0";
	
	private final static String SELECTION_DETAIL_MOODS =
			"SUMMARY_MOOD_ID=?";
	
	/**
	 * Hides genres whose artist count is zero.
	 */
	private final static String SELECTION_GENRES =
			"ARTITST_COUNT > 0";
	
	/**
	 * Video search form; "0 = 0 AND" gives it the same shape as the music search.
	 */
	private static final String SEARCH_RESULT_SELECTIONS =
			"0 = 0 AND (title LIKE '%' || ? || '%' OR artist LIKE '%' || ? || '%' OR album LIKE '%' || ? || '%')";
	

	/**
	 * Albums of one artist within a genre: genreId -1 filters the whole audio table with the query
	 * string from PreferenceUtilities, other ids query the genre's member URI. A null stored
	 * string, or a null context, gives a null loader.
	 */
	static public Loader<Cursor> getMusicAlbumsLoader(Context context, long genreId, String artist) {
		if (context == null) return null;
		Map<String, String> selectMap = new LinkedHashMap<String, String>();
		Pair<String, String[]> selectData = null;
		String genreProjection[] = null;
		String sortOder = null;
		Loader<Cursor> res = null;
		
		if (genreId == -1) {
            String genreContent = PreferenceUtilities.getUnknownQueryString(context);
            if (genreContent == null) return null;
			selectMap.put(MediaStore.Audio.Media.ARTIST, artist);
			selectData = QueryUtils.makeSelection(selectMap);
			// With stored string U and makeSelection text S, the selection becomes "U) AND (S)
			// GROUP BY (album", which inside the provider's outer parentheses reads (U) AND (S)
			// GROUP BY (album.
			genreContent += ") AND (" + selectData.first + SELECTION_ARTIST_ALBUMS;
			genreProjection = PROJECTION_UNKNOWN_GENRE_ARTIST_ALBUMS;
			sortOder = SORTORDER_UNKNOWN_GENRE_ARTIST_ALBUMS;
			
			res = new CursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		            genreProjection, genreContent, selectData.second, sortOder);
		}
		else {
			selectMap.put(MediaStore.Audio.Media.ARTIST, artist);
			// On the genre path, makeSelection also gets is_music set to "1"; the -1 path does not
			// add it here.
			selectMap.put(MediaStore.Audio.Media.IS_MUSIC, String.valueOf(1));
			selectData = QueryUtils.makeSelection(selectMap);
			genreProjection = PROJECTION_GENRE_ARTIST_ALBUMS;
			sortOder = SORTORDER_GENRE_ARTIST_ALBUMS;
			res = new CursorLoader(context, QueryUtils.GenreUriComposer.getUri(genreId),
		            genreProjection, selectData.first + SELECTION_ARTIST_ALBUMS, selectData.second, sortOder);
		}
		return res;
	}
	
	/**
	 * Two steps: the artist's album ids are first read synchronously on the calling thread from
	 * Artists.Albums, then the loader selects those ids from the Albums table. artistId -1, a null
	 * context or an artist with no albums gives null.
	 */
	static public Loader<Cursor> getMusicAlbumsLoader(Context context, long artistId) {
		if (context == null) return null;
		// Starts empty so the length test below can tell whether any album id was added.
		String selection = new String();
		Loader<Cursor> res = null;
		
		if (artistId == -1) {
			return null;
		}
		else {
			Cursor artistsCursor = null;

			try {
				artistsCursor = QueryUtils.queryWithoutId(
		        		context.getContentResolver(),
		        		MediaStore.Audio.Artists.Albums.getContentUri( "external", artistId),
		                PROJECTION_ARTISTSALBUMS,
		                null, null, SORTORDER_ARTISTSALBUMS);
				
				// One "_id == n" term per album of the artist, joined with OR
				if (artistsCursor != null && artistsCursor.moveToFirst()) {
			        do {
			            // For album ids 5 and 9 this gives "_id == 5 OR _id == 9"; " OR " is added
			            // only once a term exists.
			            selection += String.format("%s%s == %d",
			                    (selection.length() > 0) ? " OR " : "",
			                    MediaStore.Audio.Media._ID,
			                    artistsCursor.getLong(artistsCursor
			                            .getColumnIndex(BaseColumns._ID)));
			        } while (artistsCursor.moveToNext());
			    }
			} finally {
			    // Runs even if reading a column throws, so the lookup cursor is always released.
			    if (artistsCursor != null) {
			    	artistsCursor.close();
			    }
			}
		}
		
		// No ids means no valid selection, so null is returned instead of a query with an empty
		// condition.
		if (selection.length() <= 0) return null;
		// Appending the GROUP BY text turns the example into "_id == 5 OR _id == 9) GROUP BY
		// (album".
		selection += SELECTION_ARTIST_ALBUMS;
		
        res = new CursorLoader(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, PROJECTION_ARTIST_ALBUMS,
        		selection, null, SORTORDER_ARTIST_ALBUMS);
		return res;
	}
	
	/**
	 * All albums grouped by name, with song counts summed per name and sorted by lowercased album;
	 * null for a null context.
	 */
	static public Loader<Cursor> getMusicAlbumsLoader(Context context) {
		Loader<Cursor> res = null;
		if (context != null) {
            res = new CursorLoader(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, PROJECTION_ALBUMS,
            		SELECTION_ALBUMS, null, SORT_ORDER_ALBUMS);
		}
        return res;
	}
	
	/**
	 * Songs of one artist and album in a genre, with the same -1 split as getMusicAlbumsLoader;
	 * isGenreMember is true only on the genre URI path.
	 */
	static public Loader<Cursor> getMusicSongsLoader(Context context, long genreId, String artist, String album) {
		if (context == null) return null;
        Map<String, String> selectMap = new LinkedHashMap<String, String>();
        Pair<String, String[]> selectData = null;
        String genreId_selectionContent = null;
        String genreId_sortOder = null;
        Loader<Cursor> res = null;
        
        if (genreId == -1) {
        	String unknownQueryString = PreferenceUtilities.getUnknownQueryString(context);
            if (unknownQueryString == null) return null;
            selectMap.put(MediaStore.Audio.Media.ARTIST, artist);
            selectMap.put(MediaStore.Audio.Media.ALBUM, album);
            selectMap.put(MediaStore.Audio.Media.IS_MUSIC, String.valueOf(1));
            selectData = QueryUtils.makeSelection(selectMap);
            // With stored string U and makeSelection text S, the selection is "U) AND (S", read by
            // the provider as (U) AND (S).
            genreId_selectionContent = unknownQueryString + ") AND (" + selectData.first;
            genreId_sortOder = SORTORDER_UNKNOWN_GENRE_ARITST_ALBUM_SONGS;
            res = new WrapCursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_UNKNOWN_GENRE_ARTIST_ALBUM_SONGS,
                    genreId_selectionContent, selectData.second,
                    genreId_sortOder, BaseColumns._ID, false);
        }
        else {
            selectMap.put(MediaStore.Audio.Media.ARTIST, artist);
            selectMap.put(MediaStore.Audio.Media.ALBUM, album);
            selectMap.put(MediaStore.Audio.Media.IS_MUSIC, String.valueOf(1));
            selectData = QueryUtils.makeSelection(selectMap);
            genreId_selectionContent = selectData.first;
            genreId_sortOder = SORTORDER_GENRE_ARTIST_ALBUM_SONGS;
            res = new WrapCursorLoader(context, QueryUtils.GenreUriComposer.getUri(genreId),
                    PROJECTION_GENRE_ARTIST_ALBUM_SONGS,
                    genreId_selectionContent, selectData.second,
                    genreId_sortOder, BaseColumns._ID, true);
        }
        
        return res;
	}
	
	/**
	 * Songs of one artist and album across the whole audio table, music only; the LinkedHashMap
	 * keeps the artist, album, is_music order, which fixes the order of the bound arguments.
	 */
	static public Loader<Cursor> getMusicSongsLoader(Context context, String artist, String album) {
		if (context == null) return null;
        
        Map<String, String> selectMap = new LinkedHashMap<String, String>();
        selectMap.put(MediaStore.Audio.Media.ARTIST, artist);
        selectMap.put(MediaStore.Audio.Media.ALBUM, album);
        selectMap.put(MediaStore.Audio.Media.IS_MUSIC, String.valueOf(1));
        Pair<String, String[]> selectData = QueryUtils.makeSelection(selectMap);
        return new WrapCursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        		PROJECTION_ARTIST_ALBUM_SONGS,
        		selectData.first, selectData.second, SORTORDER_ARTIST_ALBUM_SONGS, BaseColumns._ID, false);
	}
	
	/**
	 * Songs of one album across all artists, music only.
	 */
	static public Loader<Cursor> getMusicSongsLoader(Context context, String album) {
		if (context == null) return null;
        Map<String, String> selectMap = new LinkedHashMap<String, String>();
        selectMap.put(MediaStore.Audio.Media.ALBUM, album);
        selectMap.put(MediaStore.Audio.Media.IS_MUSIC, String.valueOf(1));
        Pair<String, String[]> selectData = QueryUtils.makeSelection(selectMap);
        return new WrapCursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        		PROJECTION_ALBUM_SONGS,
        		selectData.first, selectData.second, SORTORDER_ALBUM_SONGS, BaseColumns._ID, false);
	}
	
	/**
	 * Playlist members are identified by AUDIO_ID rather than _id, so that column is recorded as
	 * the id column.
	 */
	static public Loader<Cursor> getMusicSongsLoader(Context context, long playListId) {
        Loader<Cursor> res = null;
        if (context != null) {
            res = new WrapCursorLoader(context, QueryUtils.PlaylistUriComposer.getUri(playListId),
                    PROJECTION_PLAYLIST_SONGS,
                    SELECTION_PLAYLIST_SONGS, null,
                    SORTORDER_PLAYLIST_SONGS, MediaStore.Audio.Playlists.Members.AUDIO_ID, false);
        }
        return res;
	}
	
	/**
	 * Songs of one detail mood; the mood id is bound as text to DETAIL_MOOD_ID.
	 */
	static public Loader<Cursor> getMusicSongsLoader(Context context, int moodId) {
		if (context == null) return null;
		return new WrapCursorLoader(context, MoodsColumns.CONTENT_URI,
				PROJECTION_MOOD_SONGS, SELECTION_UNKNOWN_MOOD_SONGS, new String[] {String.valueOf(moodId)},
				SORTORDER_MOOD_SONGS, "SONG_ID", false);
	}
	
	/**
	 * Every music file, sorted by lowercased title.
	 */
	static public Loader<Cursor> getMusicSongsLoader(Context context) {
        Loader<Cursor> res = null;
        if (context != null) {
            res = new WrapCursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_SONGS,
                    SELECTION_SONGS, null,
                    SORTORDER_SONGS, BaseColumns._ID, false);
        }
        return res;
	}
	
	/**
	 * Records the all-songs query on KMCApplication without creating a loader, the same query
	 * getMusicSongsLoader(Context) would record.
	 */
	static public void setMusicSongsCursorInfo(Context context) {
		setSongsCursorInfo(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                PROJECTION_SONGS,
                SELECTION_SONGS, null,
                SORTORDER_SONGS, BaseColumns._ID, false);
	}
	
	/**
	 * Does nothing unless the context is a FragmentActivity; its Application is cast to
	 * KMCApplication, so another Application class would throw ClassCastException.
	 */
	static private void setSongsCursorInfo(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, String idColumn, boolean isGenreMember) {
		if (context != null && context instanceof FragmentActivity) {
			KMCApplication app = (KMCApplication)((FragmentActivity)context).getApplication();
			app.setCursorInfo(uri, projection,
	                selection, selectionArgs,
	                sortOrder, idColumn, isGenreMember);
		}
	}
	
	/**
	 * Songs of summary mood 100, the same rows the playlist menu of that row adds.
	 */
	static public Loader<Cursor> getMusicUnknownMoodSongsLoader(Context context) {
		// Binds the fixed value 100 to SUMMARY_MOOD_ID; its projection and sort hold the same
		// entries as those used by getMusicMoodAllSongsLoader.
		if (context == null) return null;
		return new WrapCursorLoader(context, MoodsColumns.CONTENT_URI,
				PROJECTION_MOOD_SONGS, SELECTION_MOOD_ALL_SONGS, new String[] {String.valueOf(100)},
				SORTORDER_MOOD_SONGS, "SONG_ID", false);
	}
	
	/**
	 * Artists within a genre: genreId -1 groups the stored query string's rows on artist over the
	 * whole audio table, other ids group the genre members' music rows.
	 */
	static public Loader<Cursor> getMusicArtistsLoader(Context context, long genreId) {
		Loader<Cursor> res = null;
		if (context == null) return null;
		String selection = SELECTION_GENRE_ARTISTS;
		String[] selectionArgs = null;
		String[] projection = PROJECTION_GENRE_ARTISTS;
		String sortOrder = SORTORDER_GENRE_ARTISTS;
		
		if (genreId == -1) {
            String unknownQueryString = PreferenceUtilities.getUnknownQueryString(context);
            if (unknownQueryString == null) return null;
			selection = unknownQueryString;
			projection = PROJECTION_UNKNOWN_GENRE_ARTISTS;
			sortOrder = SORTORDER_UNKNOWN_GENRE_ARTISTS;
			// With stored string U this becomes "U) GROUP BY (artist", read by the provider as (U)
			// GROUP BY (artist.
			selection += SELECTION_ARTISTS_CURSOR;
			res = new CursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projection, selection, selectionArgs,
					sortOrder);
		}
		else {
			selection = SELECTION_GENRE_ARTISTS;
			res = new CursorLoader(context, QueryUtils.GenreUriComposer.getUri(genreId),
					projection, selection, selectionArgs,
					sortOrder);
		}
		
		return res;
	}
	
	/**
	 * All artists from the Artists table, grouped on artist by the "0 = 0" form and sorted by
	 * lowercased name.
	 */
	static public Loader<Cursor> getMusicArtistsLoader(Context context) {
		Loader<Cursor> res = null;
		if (context != null) {
			res = new CursorLoader(context,MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
					PROJECTION_ARTISTS, SELECTION_ARTISTS, null,
					SORTORDER_ARTISTS);
		}
        return res;
	}
	
	/**
	 * All songs of a genre: genreId -1 uses the stored query string alone with no arguments, other
	 * ids take music rows from the genre member URI.
	 */
	static public Loader<Cursor> getMusicGenreAllSongsLoader(Context context, long genreId) {
		if (context == null) return null;
        
		Loader<Cursor> res = null;
        String genreId_selectionContent = null;
        String genreId_selectionArgs[] = null;
        String genreId_sortOder = null;
        
        if (genreId == -1) {
        	String unknownGenreContent = PreferenceUtilities.getUnknownQueryString(context);
            if (unknownGenreContent == null) return null;
            genreId_selectionContent = unknownGenreContent;
            genreId_sortOder = SORTORDER_UNKNOWN_GENRE_ALL_SONGS;
            res = new WrapCursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_UNKNOWN_GENRE_ALL_SONGS,
                    genreId_selectionContent, null,
                    genreId_sortOder, BaseColumns._ID, false);
        }
        else {
        	genreId_selectionContent = SELECTION_GENRE_ALL_SONGS;
            genreId_sortOder = SORTORDER_GENRE_ALL_SONGS;
            res = new WrapCursorLoader(context, QueryUtils.GenreUriComposer.getUri(genreId),
                    PROJECTION_GENRE_ALL_SONGS,
                    genreId_selectionContent, genreId_selectionArgs,
                    genreId_sortOder, BaseColumns._ID, true);
        }
        
        return res;
	}
	
	/**
	 * Songs of one artist within a genre; on the -1 path the artist term is added to the stored
	 * string, as in getMusicAlbumsLoader.
	 */
	static public Loader<Cursor> getMusicGenreArtistAllSongsLoader(Context context, long genreId, String artist) {
		if (context == null) return null;
		Loader<Cursor> res = null;
        Map<String, String> selectMap = new LinkedHashMap<String, String>();
        Pair<String, String[]> selectData = null;
        String genreId_selectionContent = null;
        String genreId_sortOder = null;
        
        if (genreId == -1) {
        	String unknownQueryString = PreferenceUtilities.getUnknownQueryString(context);
            if (unknownQueryString == null) return null;
            selectMap.put(MediaStore.Audio.Media.ARTIST, artist);
            selectData = QueryUtils.makeSelection(selectMap);
            genreId_selectionContent = unknownQueryString + ") AND (" + selectData.first;
            genreId_sortOder = SORTORDER_UNKNOWN_GENRE_ARTIST_ALL_SONGS;
            res = new WrapCursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_UNKNOWN_GENRE_ARTIST_ALL_SONGS,
                    genreId_selectionContent, selectData.second,
                    genreId_sortOder, BaseColumns._ID, false);
        }
        else {
            selectMap.put(MediaStore.Audio.Media.ARTIST, artist);
            selectMap.put(MediaStore.Audio.Media.IS_MUSIC, String.valueOf(1));
            selectData = QueryUtils.makeSelection(selectMap);
            genreId_selectionContent = selectData.first;
            genreId_sortOder = SORTORDER_GENRE_ALL_SONGS;
            res = new WrapCursorLoader(context, QueryUtils.GenreUriComposer.getUri(genreId),
                    PROJECTION_GENRE_ALL_SONGS,
                    genreId_selectionContent, selectData.second,
                    genreId_sortOder, BaseColumns._ID, true);
        }
        
        return res;
	}
	
	/**
	 * Songs of one artist across the whole audio table, music only, by album then track.
	 */
	static public Loader<Cursor> getMusicArtistAllSongsLoader(Context context, String artist) {
        Loader<Cursor> res = null;
        if (context == null) return null;
        Map<String, String> selectMap = new LinkedHashMap<String, String>();
        selectMap.put(MediaStore.Audio.Media.ARTIST, artist);
        selectMap.put(MediaStore.Audio.Media.IS_MUSIC, String.valueOf(1));
        Pair<String, String[]> selectData = QueryUtils.makeSelection(selectMap);
        res = new WrapCursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                PROJECTION_ARTIST_ALL_SONGS,
                selectData.first, selectData.second,
                SORTORDER_ARTIST_ALL_SONGS, BaseColumns._ID, false);
        return res;
	}
	
	/**
	 * All songs under one summary mood, identified by SONG_ID.
	 */
	static public Loader<Cursor> getMusicMoodAllSongsLoader(Context context, int moodId) {
		if (context == null) return null;
		return new WrapCursorLoader(context, MoodsColumns.CONTENT_URI,
				PROJECTION_MOOD_ALL_SONGS,SELECTION_MOOD_ALL_SONGS, new String[]{String.valueOf(moodId)}, 
				SORTORDER_MOOD_ALL_SONGS, "SONG_ID", false);
	}
	
	static public Loader<Cursor> getMusicPlaylistsLoader(Context context) {
		Loader<Cursor> res = null;
		if (context != null) {
			// Music playlists by lowercased name; null for a null context.
			res =new CursorLoader(context, MusicPlaylistColumn.CONTENT_URI, PROJECTION_PLAYLISTS,
					null, null, SORTORDER_PLAYLISTS);
		}
        return res;
	}
	
	/**
	 * Synchronous twin of getMusicPlaylistsLoader, run on the calling thread; the caller closes
	 * the cursor.
	 */
	static public Cursor getMusicPlaylistsCursor(Context context) {
	    return (context != null) ?  QueryUtils.queryWithoutId(
	            context.getContentResolver(),
	            MusicPlaylistColumn.CONTENT_URI,
	            PROJECTION_PLAYLISTS,
	            null, null, SORTORDER_PLAYLISTS) : null;
	}
	
	static public Loader<Cursor> getMusicSummaryMoodsLoader(Context context) {
		Loader<Cursor> res = null;
		if (context != null) {
			// One row per summary mood id, with no selection.
			res = new CursorLoader(context, MoodsColumns.CONTENT_URI, PROJECTION_SUMMARY_MOODS,
					null, null, SORTORDER_SUMMARY_MOODS);
		}
		return res;
	}
	
	/**
	 * Detail mood ids found under one summary mood, one row each.
	 */
	static public Loader<Cursor> getMusicDetailMoodsLoader(Context context, int moodId) {
		if (context == null) return null;
		return new CursorLoader(context, MoodsColumns.CONTENT_URI, PROJECTION_DETAIL_MOODS,
				SELECTION_DETAIL_MOODS, new String[]{String.valueOf(moodId)}, SORTORDER_DETAIL_MOODS);
	}
	
	/**
	 * The search text fills all three LIKE placeholders of SELECTION_FILTERED_SONGS.
	 */
	static public Loader<Cursor> getMusicFilteredSongsLoader(Context context, String searchText) {
		if (context == null) return null;
		return new WrapCursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				PROJECTION_FILTERED_SONGS, SELECTION_FILTERED_SONGS,
				new String[]{searchText,searchText,searchText}, SORTORDER_FILTERED_SONGS, BaseColumns._ID, false);
	}
	
	/**
	 * synchronized on the class, so checking and clearing the genre update flag happens for one
	 * caller at a time and at most one update thread is started per set flag. The loader comes
	 * back at once and can show the genre table before the background GenresUpdate finishes.
	 */
	static public synchronized Loader<Cursor> getMusicGenresLoader(final Context context, final Runnable afterProcess) {
		CursorLoader loader = null;
		if (context != null) {
	        boolean genreListUpdate = PreferenceUtilities.getGenreListUpdate(context);
			if (genreListUpdate == true) {
				// The flag is cleared before the thread starts, so a later call does not start a
				// second update.
				PreferenceUtilities.setGenreListUpdate(context, false);
	 	        new Thread(new GenresUpdate(context, new GenresUpdate.Callback() {
					public void start() {
					}
					
					public void finish(boolean isCanceled) {
						// afterProcess runs only when the update reports it was not canceled, and
						// only if one was given.
						if (!isCanceled && afterProcess != null) {
							afterProcess.run();
						}
					}
				})).start();
	 		}
			// Genre rows with at least one artist, by lowercased name.
			loader =new CursorLoader(context, GenresColumns.CONTENT_URI, PROJECTION_GENRES, SELECTION_GENRES, null, SORTORDER_GENRES);
		}
        return loader;
	}

	/**
	 * A plain CursorLoader whose constructor also records the query on KMCApplication, so creating
	 * it changes that shared state before it ever loads.
	 */
	static private class WrapCursorLoader extends CursorLoader {
		public WrapCursorLoader(Context context, Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder, String idColumn, boolean isGenreMember) {
			super(context, uri, projection, selection, selectionArgs, sortOrder);
			// Records the same query arguments the loader will run, with the id column and
			// genre-member flag that CursorLoader itself does not take.
			setSongsCursorInfo(context, uri, projection, selection,
					selectionArgs, sortOrder, idColumn, isGenreMember);
		}
	}
}
