/*
 * Shows the album (series) list for one of three browse pages and opens movie lists from it. The
 * page number picks how albums are filtered in three places that must stay in step: the loader
 * (page 0 by category and artist, page 1 by artist, page 2 unfiltered), the adapter built when
 * loading finishes, and the tab mask sent with a MovieListParam. Category and artist come from the
 * arguments in onCreate and are replaced by saved state in onActivityCreated when present. Taps
 * open a MoviesListFragment for the album or an AllMoviesFragment through the parent fragment
 * manager.
 */
package com.renvetro.kmc.video.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.video.adapters.AlbumSeriesListAdapter;

public class AlbumsListFragment extends VideoListFragment {
    private static final String BASE_URI = ArtistsListFragment.class.getName() + ".";
    public static final String KEY_CATEGORY = BASE_URI + "KEY_CATEGORY";
    public static final String KEY_ARTIST = BASE_URI + "KEY_ARTIST";
    private String _categoryName = null;
    private String _artistName = null;

    /**
     * Packs the filters, top-level flag, fragment id and page number into the arguments bundle,
     * and hands the parent FragmentManager to the fragment for later transitions. A null category
     * or artist is stored as null; the top-level albums page passes both as null.
     */
    public static AlbumsListFragment newInstance(String category, String artist, boolean isTopLevel, int fragmentId, int pageNo, final FragmentManager fm) {
        AlbumsListFragment newFragment = new AlbumsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CATEGORY, category);
        bundle.putString(KEY_ARTIST, artist);
        bundle.putBoolean(KEY_IS_INITIAL_SCREEN, isTopLevel);
        bundle.putInt(KEY_FRAGMENT_ID, fragmentId);
        bundle.putInt(KEY_PAGE_NUMBER_ID, pageNo);
        newFragment.setArguments(bundle);
        newFragment.setParentFragmentManager(fm);
        return newFragment;
    }

    @Override
    protected String getListTitle() {
        Context context = getActivity();
        // Prefers the artist name, then the category, then the generic albums tab title; e.g. with
        // artist null and category set it gives the category's display name. Returns null while
        // the fragment has no activity.
        return context == null ? null : (_artistName != null ? MetaUtils.getDisplayArtistCast(context, _artistName) :
            (_categoryName != null ? MetaUtils.getDisplayCategory(context, _categoryName) : 
                 ResUtils.getString(getActivity(), R.string.video_tab_title_albums)));
    }

    @Override
    protected MovieListParam getMovieListParam(View clickedView) {
        MovieListParam param = null;
        if (clickedView != null) {
            // The row's view tag holds the album name.
            final String albumName = (String)clickedView.getTag();
            boolean[] tabs = null;
            int pageNumber = getPageNumber();
            // Page 0 marks all three tabs, page 1 the last two, page 2 only the last; any other
            // page leaves tabs null, so no param is returned.
            if (pageNumber == 0) {
                tabs = new boolean[] { true, true, true };
            } else if (pageNumber == 1) {
                tabs = new boolean[] { false, true, true };
            } else if (pageNumber == 2) {
                tabs = new boolean[] { false, false, true };
            }
            if (tabs != null) {
                param = new MovieListParam(_categoryName, _artistName, albumName, tabs);
            }
        }
        return param;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            _categoryName = args.getString(KEY_CATEGORY);
            _artistName = args.getString(KEY_ARTIST);
        }
    }

    /**
     * Runs after onCreate, so after a recreation the saved values override those from the
     * arguments.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            _categoryName = savedInstanceState.getString(KEY_CATEGORY);
            _artistName = savedInstanceState.getString(KEY_ARTIST);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CATEGORY, _categoryName);
        outState.putString(KEY_ARTIST, _artistName);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        Context context = getActivity();
        if (context != null) {
            int pageNumber = getPageNumber();
            // Each page narrows the query differently; an unknown page or a missing activity
            // yields a null loader.
            if (pageNumber == 0) {
                loader = LoaderUtils.getAlbumsLoader(context, _categoryName, _artistName);
            } else if (pageNumber == 1) {
                loader = LoaderUtils.getAlbumsLoader(context, _artistName); 
            } else if (pageNumber == 2) {
                loader = LoaderUtils.getAlbumsLoader(context);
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
                    // Ties the cursor to the external video media URI so it is notified when that
                    // content changes.
                    data.setNotificationUri(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                }
            }
            // The adapter is built in the callback handed to delayDisplayList, from the cursor
            // that callback receives.
            delayDisplayList(data, new IListUpdatable() {
                
                @Override
                public void update(Cursor cursor) {
                    setEmptyText();
                    ListAdapter adapter = null;
                    int pageNumber = getPageNumber();
                    // Adapter arguments follow the same page rule as onCreateLoader; the boolean
                    // passed is the negation of isTopLevel. An unknown page returns early and
                    // keeps whatever adapter was already set.
                    if (pageNumber == 0) {
                        adapter = new AlbumSeriesListAdapter(context, cursor, 
                                _onTapListener, onAllTapListener, (isTopLevel() ? false : true), _categoryName, _artistName);
                    } else if (pageNumber == 1) {
                        adapter = new AlbumSeriesListAdapter(context, cursor, 
                                _onTapListener, onAllTapListener, (isTopLevel() ? false : true), _artistName);
                    } else if (pageNumber == 2) {
                        adapter = new AlbumSeriesListAdapter(context, cursor, 
                                _onTapListener, onAllTapListener, (isTopLevel() ? false : true));
                    } else {
                        return;
                    }
                    setListAdapter(adapter);
                    ListView listView = getListView();
                    if (listView != null) {
                        listView.setOnItemClickListener(_onItemListener);
                    }
                    // Restores the stored scroll position once the new adapter is in place.
                    setSelection(getCurrentListPosition());
                    // The index table is only set up for the top-level list.
                    if (isTopLevel()) {
                        setupIndexTable();
                    }
                }
            });
        }
    }
    
    private void onAlbumClick(View view) {
        final String albumName = (String)view.getTag();
        // Passes on the current category, artist, fragment id and page number so the movie list
        // filters the same way, adding the tapped album name.
        Fragment newFragment = MoviesListFragment.newInstance(_categoryName, _artistName, albumName, false, getFragmentId(), getPageNumber(), getParentFragmentManager());
        FragmentUtils.transit(getParentFragmentManager(), newFragment, getFragmentId());
    }
    
    private void onAllMoviesClick(View view) {
        // The clicked view is not used; only the current category and artist are passed on.
        Fragment newFragment = AllMoviesFragment.newInstance(_categoryName, _artistName, getFragmentId(), getPageNumber(), getParentFragmentManager());
        FragmentUtils.transit(getParentFragmentManager(), newFragment, getFragmentId());
    }

    private final View.OnClickListener _onTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onAlbumClick(view);
        }
    };
    
    // Below the top level, the first row opens the list of all movies
    private final AdapterView.OnItemClickListener _onItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!isTopLevel() && position == 0) {
                onAllMoviesClick(view);
            } else {
                onAlbumClick(view);
            }
        }
    };
    
    private final View.OnClickListener onAllTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onAllMoviesClick(view);
        }
    };

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter so the old cursor is no longer referenced by the list.
        setListAdapter(null);
    }
}
