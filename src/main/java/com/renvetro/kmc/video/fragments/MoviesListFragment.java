/*
 * Lists movies narrowed by category, artist and album names, chosen per pager page, and starts
 * playback when a row is tapped. The names come from arguments or saved state and feed both the
 * loader in onCreateLoader and the extras sent to VideoPlaybackActivity. The page number picks
 * which names filter the query and the matching movie mask. onLoadFinished passes the cursor to
 * delayDisplayList with an updater that builds the adapter, restores scroll, and, when the
 * activity holds a pending search, replaces this list with a FilteredMoviesListFragment. A long
 * press offers a category dialog and playlist menu items.
 */
package com.renvetro.kmc.video.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.player.ISongPlayer;
import com.renvetro.kmc.queries.VideoQueryUtils;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DialogUtils;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.PlayerUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.tools.VideoPlaylistUtils;
import com.renvetro.kmc.video.activities.ISearchResultGettable;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;
import com.renvetro.kmc.video.activities.VideoPlaybackActivity;
import com.renvetro.kmc.video.adapters.MovieListAdapter;

/**
 * Video track list fragment
 */
public class MoviesListFragment extends AbstractMoviesListFragment {
    /**
     * Log tag, used when pausing the player fails.
     */
    private static final String
            TAG = MoviesListFragment.class.getSimpleName();

    /**
     * Prefix that makes the public bundle keys specific to this class name.
     */
    private static final String BASE_URI
            = MoviesListFragment.class.getName() + ".";

    /** Key to save/get the category name [i] */
    public static final String KEY_CATEGORY = BASE_URI + "KEY_CATEGORY";

    /** Key to save/get the artist name [i] */
    public static final String KEY_ARTIST = BASE_URI + "KEY_ARTIST";

    /** Key to save/get the album name [i] */
    public static final String KEY_ALBUM = BASE_URI + "KEY_ALBUM";

    /** Menu items */
    private static final int MENU_ID_CATEGORY = 0;

    /** Category name */
    private String _categoryName = null;

    /** Artist name */
    private String _artistName = null;

    /** Album name */
    private String _albumName = null;

    /**
     * Create a new instance
     * @param categoryName
     *            category name [i]
     * @param artistName
     *            artist name [i]
     * @param albumName
     *            album name [i]
     * @param isTopLevel
     *            true if this is the first displayed video list fragment [i]
     * @param fragmentId 
     *            fragment ID [i]
     * @param pageNumber
     *            page number [i]
     * @param parentFragmentManager
     *            parent fragment manager [i];
     *            this is needed for FragmentUtils impl
     * @return instance
     */
    public static MoviesListFragment newInstance(String categoryName,
                                                 String artistName,
                                                 String albumName,
                                                 boolean isTopLevel,
                                                 int fragmentId,
                                                 int pageNumber,
                                                 FragmentManager parentFragmentManager) {
        // Any of the three names may be null; a null name is stored and later passed through to
        // the loader and the playback extras.
        MoviesListFragment fragment = new MoviesListFragment();

        Bundle args = new Bundle();
        args.putString(KEY_CATEGORY, categoryName);
        args.putString(KEY_ARTIST, artistName);
        args.putString(KEY_ALBUM, albumName);
        args.putBoolean(KEY_IS_INITIAL_SCREEN, isTopLevel);
        args.putInt(KEY_FRAGMENT_ID, fragmentId);
        args.putInt(KEY_PAGE_NUMBER_ID, pageNumber);
        fragment.setArguments(args);

        // The parent fragment manager is handed over by a setter, not the bundle, and is used
        // later for FragmentUtils transitions.
        fragment.setParentFragmentManager(parentFragmentManager);
        return fragment;
    }

    @Override
    protected String getListTitle() {
        // Stays null when there is no activity.
        String title = null;

        Context context = getActivity();
        if (context == null) {
            return title;
        }

        // The most specific name wins: with both album and artist set, the album series title is
        // shown; with no names, the generic movies tab title.
        if (_albumName != null) {
            title = MetaUtils.getDisplayAlbumSeries(context, _albumName);
        }
        else if (_artistName != null) {
            title = MetaUtils.getDisplayArtistCast(context, _artistName);
        }
        else if (_categoryName != null) {
            title = MetaUtils.getDisplayCategory(context, _categoryName);
        }
        else {
            title = ResUtils.getString(getActivity(),
                                       R.string.video_tab_title_movies);
        }
        return title;
    }

    @Override
    protected VideoListFragment.MovieListParam getMovieListParam(View view) {
        // This list supplies no movie list parameter for any row.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // A missing key leaves the name null.
        if (args != null) {
            _categoryName = args.getString(KEY_CATEGORY);
            _artistName = args.getString(KEY_ARTIST);
            _albumName = args.getString(KEY_ALBUM);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreate, so saved names replace those from the arguments.
        if (savedInstanceState != null) {
            _categoryName = savedInstanceState.getString(KEY_CATEGORY);
            _artistName = savedInstanceState.getString(KEY_ARTIST);
            _albumName = savedInstanceState.getString(KEY_ALBUM);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString(KEY_CATEGORY, _categoryName);
            outState.putString(KEY_ARTIST, _artistName);
            outState.putString(KEY_ALBUM, _albumName);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = getActivity();
        Loader<Cursor> loader = null;

        if (context != null) {
            // Page 0 filters by all three names, page 1 by artist and album, page 2 by album and
            // page 4 by none; any other page number, e.g. 3, leaves the loader null.
            int pageNo = getPageNumber();
            if (pageNo == 0) {
                loader = LoaderUtils.getMoviesLoader(context,
                                                     _categoryName,
                                                     _artistName,
                                                     _albumName);
            }
            else if (pageNo == 1) {
                loader = LoaderUtils.getMoviesLoader(context,
                                                     _artistName,
                                                     _albumName);
            }
            else if (pageNo == 2) {
                loader = LoaderUtils.getMoviesLoader(context,
                                                     _albumName);
            }
            else if (pageNo == 4) {
                loader = LoaderUtils.getMoviesLoader(context);
            }
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        final Context context = getActivity();
        if (context == null) {
            return;
        }

        if (cursor != null) {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                // Ties the cursor to external video media, so media store changes to videos mark
                // it as changed.
                cursor.setNotificationUri(resolver,
                                          MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            }
        }

        // Wraps the display steps in an updater handed to delayDisplayList with the cursor, not
        // run directly here.
        VideoListFragment.IListUpdatable listUpdater = new VideoListFragment.IListUpdatable() {
            @Override
            public void update(Cursor cursor) {
                setEmptyText();

                // Both the adapter's tap listener and the list's item click listener route to
                // onMovieClick, so a tap on an inner view or on the row starts the same playback.
                ListAdapter a = new MovieListAdapter(context,
                                                     cursor,
                                                     _onTapListener);
                setListAdapter(a);

                ListView lv = getListView();
                if (lv != null) {
                    lv.setOnItemClickListener(_onItemListener);
                }

                // Restores the position kept by the base class, such as the one stored when a
                // context menu opened.
                setSelection(getCurrentListPosition());

                // Only the first screen and filtered lists get the index table.
                if (isTopLevel() ||
                    MoviesListFragment.this instanceof FilteredMoviesListFragment) {
                    setupIndexTable();
                }

                // check whether to jump to the filtered movie list
                ISearchResultGettable resultWrapper = (ISearchResultGettable) getActivity();
                ISearchResultGettable.SearchResult searchResult = new ISearchResultGettable.SearchResult();
                resultWrapper.getSearchResult(searchResult);
                // The search result is cleared before moving to the filtered list, so a later load
                // does not open the same search again.
                if (searchResult.Action != null &&
                        Intent.ACTION_SEARCH.equals(searchResult.Action)) {
                    resultWrapper.clearSearchResult();

                    // launch the filtered movie list
                    FragmentManager fm = getParentFragmentManager();
                    // The filtered list is not top level but keeps this fragment's ID and page
                    // number, and replaces this one under the same fragment ID.
                    Fragment fragment = FilteredMoviesListFragment.newInstance(searchResult.Parameter,
                                                                               false,
                                                                               getFragmentId(),
                                                                               getPageNumber(),
                                                                               fm);
                    FragmentUtils.transit(fm, fragment, getFragmentId());
                }
            }
        };

        delayDisplayList(cursor, listUpdater);
    }

    /**
     * OnClickListener for movie item in the list
     */
    private final View.OnClickListener _onTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onMovieClick(view);
        }
    };

    /**
     * OnItemClickListener for movie item in the list
     */
    private final AdapterView.OnItemClickListener _onItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent,
                                View view,
                                int pos,
                                long id) {
            onMovieClick(view);
        }
    };

    /**
     * Handler on movie item click
     * @param view
     *            movie item view that was clicked [i]
     */
    protected void onMovieClick(View view) {
        // Without a player connection nothing happens; with one, playback is paused first, and a
        // RemoteException is only logged before going on.
        ISongPlayer player = getPlayer();
        if (player != null) {
            try {
                player.pauseAsync();
            } catch (RemoteException e) {
                AppLog.e(TAG, e.toString());
            }
            Activity context = getActivity();
            if (context != null) {
                // The movie ID is read from the row's tag; a missing ID or an unknown path ends
                // the click with nothing launched.
                Long movieId = (Long) view.getTag(R.id.video_list_movie_id_tag);
                if (movieId != null) {
                    String moviePath = VideoQueryUtils.getMoviePath(context, movieId.longValue());
                    if (moviePath != null) {
                        // When the preference selects another app, the file path goes there and no
                        // mask is built.
                        int playerType = PreferenceUtilities.getMusicPlayer(context);
                        if (playerType == PreferenceUtilities.PLAYER_SELECT_OTHER) {
                            // launch with other application
                            PlayerUtils.playWithOtherApp(context, moviePath);
                        }
                        else {
                            // set movie mask
                            boolean[] movieMask = null;
                            // The mask lines up with the loader's filters on each page: page 1
                            // filtered by artist and album, so it gives false, true, true. Any
                            // page other than 0, 1, 2 or 4 leaves the mask null and nothing is
                            // launched.
                            int pageId = getPageNumber();
                            if (pageId == 0) {
                                movieMask = new boolean[] { true, true, true };
                            }
                            else if (pageId == 1) {
                                movieMask = new boolean[] { false, true, true };
                            }
                            else if (pageId == 2) {
                                movieMask = new boolean[] { false, false, true };
                            }
                            else if (pageId == 4) {
                                movieMask = new boolean[] { false, false, false };
                            }

                            // launch with the playback activity
                            if (movieMask != null) {
                                // All three names are sent as they are, including nulls, next to
                                // the mask that says which of them apply.
                                Intent intent = new Intent(context,
                                                    VideoPlaybackActivity.class);
                                intent.putExtra(
                                        VideoPlaybackActivity.PARAM_VIDEO_PATH,
                                        moviePath);
                                intent.putExtra(
                                        VideoPlaybackActivity.PARAM_CATEGORY_NAME,
                                        _categoryName);
                                intent.putExtra(
                                        VideoPlaybackActivity.PARAM_ARTIST_NAME,
                                        _artistName);
                                intent.putExtra(
                                        VideoPlaybackActivity.PARAM_ALBUM_NAME,
                                        _albumName);
                                intent.putExtra(
                                        VideoPlaybackActivity.PARAM_MOVIE_MASK,
                                        movieMask);
                                // Started from the activity, so its result reaches the activity
                                // under VideoListPagerActivity.REQUEST_CODE rather than this
                                // fragment.
                                context.startActivityForResult(intent,
                                        VideoListPagerActivity.REQUEST_CODE);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter so the list stops reading the cursor being released.
        setListAdapter(null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        final Context context = getActivity();
        if (context == null) {
            return;
        }

        // Assumes the menu was raised by an adapter view, whose menu info carries the long-pressed
        // row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        View targetView = info.targetView;
        if (targetView == null) {
            return;
        }

        // Rows without a movie ID tag get no menu items.
        Long tempId = (Long) targetView.getTag(R.id.video_list_movie_id_tag);
        if (tempId == null) {
            return;
        }
        // Declared final so the menu listener below can capture it.
        final Long movieId = tempId.longValue();

        // Falls back to the file name when no title tag is set; with neither, the menu stays
        // empty.
        String movieTitle = (String) targetView.getTag(R.id.video_list_movie_title_tag);
        if (movieTitle == null) {
            movieTitle = (String) targetView.getTag(R.id.video_list_movie_file_name_tag);
            if (movieTitle == null) {
                return;
            }
        }

        // store the scroll position
        storeListPosition();

        // category menu
        MenuItem item = menu.add(0,
                                 MENU_ID_CATEGORY,
                                 0,
                                 R.string.video_quick_action_title_category);
        // The dialog is built only on click; a null dialog makes the click report unhandled by
        // returning false.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // popup a category selection dialog
                AlertDialog dialog =
                        DialogUtils.createVideoCategorySelectionDialog(context,
                                                                       movieId);
                if (dialog == null) {
                    return false;
                }
                dialog.show();
                return true;
            }
        });

        // playlist menu
        VideoPlaylistUtils.createPlaylistMenuItems(context,
                                                   menu,
                                                   movieTitle,
                                                   1,
                                                   movieId.longValue());
    }
}
