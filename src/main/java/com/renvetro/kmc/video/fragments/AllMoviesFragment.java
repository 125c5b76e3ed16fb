/*
 * Lists every movie for the current category, artist or both, and plays the one tapped. Page
 * number and page depth decide the query: page 0 at depth 2 loads by category, at depth 3 by
 * category and artist, and page 1 by artist. The same pair fixes the tab mask passed to
 * VideoPlaybackActivity, which is started only after the bound ISongPlayer has been asked to
 * pause. A long press on a row offers a category dialog and playlist items for that movie. Filters
 * come from the arguments in onCreate and from saved state in onActivityCreated.
 */
package com.renvetro.kmc.video.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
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
import com.renvetro.kmc.tools.VideoPlaylistUtils;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;
import com.renvetro.kmc.video.activities.VideoPlaybackActivity;
import com.renvetro.kmc.video.adapters.MovieListAdapter;

public class AllMoviesFragment extends AbstractMoviesListFragment {
    private static final String TAG = AllMoviesFragment.class.getSimpleName();
    private static final String BASE_URI = AllMoviesFragment.class.getName() + ".";
    public static final String KEY_CATEGORY = BASE_URI + "KEY_CATEGORY";
    public static final String KEY_ARTIST = BASE_URI + "KEY_ARTIST";
    private String categoryName = null;
    private String artistName = null;

    /**
     * Item id of the category entry in the row context menu.
     */
    private static final int MENU_ID_CATEGORY = 0x00;

    /**
     * Unlike AlbumsListFragment, no top-level flag is stored in the arguments.
     */
    public static AllMoviesFragment newInstance(String category, String artist, int fragmentId, int pageNo, final FragmentManager fm) {
        AllMoviesFragment newFragment = new AllMoviesFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CATEGORY, category);
        bundle.putString(KEY_ARTIST, artist);
        bundle.putInt(KEY_FRAGMENT_ID, fragmentId);
        bundle.putInt(KEY_PAGE_NUMBER_ID, pageNo);
        newFragment.setArguments(bundle);
        newFragment.setParentFragmentManager(fm);
        return newFragment;
    }

    @Override
    protected String getListTitle() {
        final Context context = getActivity();
        // The artist wins over the category; the category display name is requested even when the
        // category is null.
        return context == null ? null : (artistName != null ? MetaUtils.getDisplayArtistCast(context, artistName) :
            MetaUtils.getDisplayCategory(context, categoryName));
    }

    @Override
    protected MovieListParam getMovieListParam(View clickedView) {
        // Always null here; both tap and item clicks go to onMovieClick instead.
        return null;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            categoryName = args.getString(KEY_CATEGORY);
            artistName = args.getString(KEY_ARTIST);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so saved values replace those read from the arguments.
        if (savedInstanceState != null) {
            categoryName = savedInstanceState.getString(KEY_CATEGORY);
            artistName = savedInstanceState.getString(KEY_ARTIST);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString(KEY_CATEGORY, categoryName);
            outState.putString(KEY_ARTIST, artistName);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        final Context context = getActivity();
        if (context != null) {
            final int pageNo = getPageNumber();
            final int depth = getPageDepth();
            // Any other page and depth pair, e.g. page 0 at depth 1 or page 2, leaves the loader
            // null.
            if (pageNo == 0) {
                if (depth == 2) {
                    loader = LoaderUtils.getAllCategoryMoviesLoader(context, categoryName);
                } else if (depth == 3) {
                    loader = LoaderUtils.getAllCategoryMoviesLoader(context, categoryName, artistName);
                }
            } else if (pageNo == 1) {
                loader = LoaderUtils.getAllArtistMoviesLoader(context, artistName);
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        final Context context = getActivity();
        if (context != null) {
            if (data != null) {
                final ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    // Ties the cursor to external video media so changes there notify it.
                    data.setNotificationUri(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                }
            }
            delayDisplayList(data, new IListUpdatable() {

                @Override
                public void update(Cursor cursor) {
                    setEmptyText();
                    // Each row gets a tap listener that, like the list's item click listener,
                    // leads to onMovieClick.
                    final ListAdapter adapter = new MovieListAdapter(context, cursor, _onTapListener);
                    setListAdapter(adapter);
                    ListView listView = getListView();
                    if (listView != null) {
                        listView.setOnItemClickListener(_onItemListener);
                    }
                    setSelection(getCurrentListPosition());
                }
            });
        }
    }

    private void onMovieClick(View clickedView) {
        // Nothing happens while the player service is not connected, since getPlayer is then null.
        final ISongPlayer player = getPlayer();
        if (player != null) {
            try {
                // Pauses music playback before a movie starts; a RemoteException is only logged
                // and the launch goes on.
                player.pauseAsync();
            } catch (RemoteException e) {
                AppLog.e(TAG, e.toString());
            }
            final Activity activity = getActivity();
            if (activity != null) {
                // The row stores the movie id under its own tag key; the path comes from a query
                // on that id, and a missing id or path stops here.
                Long movieIdObj = (Long) clickedView.getTag(R.id.video_list_movie_id_tag);
                if (movieIdObj != null) {
                    String moviePath = VideoQueryUtils.getMoviePath(activity, movieIdObj);
                    if (moviePath != null) {
                        // The user's player preference decides between an external app and the
                        // built-in playback screen.
                        final int setting = PreferenceUtilities.getMusicPlayer(activity);
                        if (setting == PreferenceUtilities.PLAYER_SELECT_OTHER) {
                            // 他アプリで起動
                            PlayerUtils.playWithOtherApp(activity, moviePath);
                        } else {
                            final int pageNumber = getPageNumber();
                            final int pageDepth = getPageDepth();
                            boolean[] tabs = null;
                            // Mask for the playback screen, e.g. page 0 at depth 3 gives {true,
                            // true, false}; other pairs leave it null and nothing is started.
                            if (pageNumber == 0) {
                                if (pageDepth == 2) {
                                    tabs = new boolean[] { true, false, false };
                                } else if (pageDepth == 3) {
                                    tabs = new boolean[] { true, true, false };
                                }
                            } else if (pageNumber == 1) {
                                tabs = new boolean[] { false, true, false };
                            }
                            if (tabs != null) {
                                Intent intent = new Intent(activity, VideoPlaybackActivity.class);
                                intent.putExtra(VideoPlaybackActivity.PARAM_VIDEO_PATH, moviePath);
                                intent.putExtra(VideoPlaybackActivity.PARAM_CATEGORY_NAME, categoryName);
                                intent.putExtra(VideoPlaybackActivity.PARAM_ARTIST_NAME, artistName);
                                // Marks the playback as coming from an all-movies list, alongside
                                // the category and artist filters.
                                intent.putExtra(VideoPlaybackActivity.PARAM_IS_ALL_MOVIES, true);
                                intent.putExtra(VideoPlaybackActivity.PARAM_MOVIE_MASK, tabs);
                                // Started for a result on the hosting activity with the pager
                                // activity's request code, so that activity receives the result.
                                activity.startActivityForResult(intent, VideoListPagerActivity.REQUEST_CODE);
                            }
                        }
                    }
                }
            }
        }
    }

    private final View.OnClickListener _onTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onMovieClick(view);
        }
    };

    private final AdapterView.OnItemClickListener _onItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onMovieClick(view);
        }
    };

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        setListAdapter(null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Context context = getActivity();
        if (context != null) {
            // The menu info is read as an adapter context menu info to reach the long-pressed row
            // view.
            final View view = ((AdapterView.AdapterContextMenuInfo)menuInfo).targetView; 
            if (view != null) {
                final Long movieId = (Long)view.getTag(R.id.video_list_movie_id_tag);
                final String title = (String)view.getTag(R.id.video_list_movie_title_tag);
                // Menu items are only added when the row carries both a movie id and a title.
                if (movieId != null && title != null) {
                    storeListPosition();
                    menu.add(0, MENU_ID_CATEGORY, 0, R.string.video_quick_action_title_category).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            AlertDialog dialog = DialogUtils.createVideoCategorySelectionDialog(context, movieId);
                            // Returns true only when the dialog was created and shown; false
                            // leaves the click unconsumed.
                            boolean processed = false;
                            if (dialog != null) {
                                dialog.show();
                                processed = true;
                            }
                            return processed;
                        }
                    });
                    // Playlist items for the same movie are appended after the category entry.
                    VideoPlaylistUtils.createPlaylistMenuItems(context, menu, title, 1, movieId); 
                }
            }
        }
    }
}
