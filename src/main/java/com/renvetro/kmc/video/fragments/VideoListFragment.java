/*
 * Base fragment for video list screens shown inside a parent PagerFragment and driven by a Cursor
 * loader with id 0. onCreate reads its arguments and finds the parent's child fragment manager.
 * onResume sets the pager title, clears the adapter, starts the loader and optionally takes focus.
 * onPause saves the first visible row, detaches the adapter, clears the shared artwork and
 * item-count caches and cancels any pending delayed update. Subclasses supply the title, the
 * loader callbacks and a MovieListParam per row, and may route results through delayDisplayList,
 * which coalesces updates arriving within 200 ms.
 */
package com.renvetro.kmc.video.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.artwork.AlbumArtCache;
import com.renvetro.kmc.itemcount.ChildItemCntCache;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.tools.VideoPlaylistUtils;
import com.renvetro.kmc.video.activities.ICurrentTabCheckable;
import com.renvetro.kmc.video.activities.ISelectedPlaylistGettable;
import com.renvetro.kmc.views.FlingDetectableListView;
import com.renvetro.kmc.views.IndexTable;

/**
 * The host activity must implement both ICurrentTabCheckable and ISelectedPlaylistGettable, and
 * the parent fragment must be a PagerFragment, because onResume casts them without checking.
 */
public abstract class VideoListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /** TAG */
    private static final String TAG = VideoListFragment.class.getSimpleName();
    
    /**
     * prefix of the argument and saved state keys.
     */
    private static final String BASE_URI = VideoListFragment.class.getName() + ".";
    
    /**
     * string reference of position.
     */
    private static final String KEY_POSITION = BASE_URI + "KEY_POSITION";
    
    /**
     * string reference whether this is initial screen.
     */
    protected static final String KEY_IS_INITIAL_SCREEN = BASE_URI + "KEY_IS_INITIAL_SCREEN";
    
    /**
     * string reference of fragment id.
     */
    protected static final String KEY_FRAGMENT_ID = BASE_URI + "KEY_FRAGMENT_ID";
    
    /**
     * string reference of page number.
     */
    protected static final String KEY_PAGE_NUMBER_ID = BASE_URI + "KEY_PAGE_NUMBER_ID";

    
    /** time for updating the list */
    private static final long DELAY_TIME_FOR_UPDATING_LIST = 200;

    /** list's position */
    private int _position = 0;
    
    /** whether this list is the initial screen. */
    private boolean _isInitialScreen = false;

    /** the tab's fragment id */
    private int _fragmentId = -1;
    
    /** the page's number */
    private int _pageNumber = -1;
    
    /** the parent fragment manager. */
    private FragmentManager _manager = null;

    /** time for updating list handler */
    private Handler _delayHandler = new Handler();
    
    /** runnable for updating list */
    private final ListUpdater _onDelayTimeout = new ListUpdater();
    
    
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        // read the arguments.
        Bundle args = getArguments();
	    if(args != null) {
	        _isInitialScreen = args.getBoolean(KEY_IS_INITIAL_SCREEN);
	        // Bundle.getInt returns 0 for a missing key, so when arguments exist without these
	        // keys the id and page become 0 rather than the -1 set on the fields.
	        _fragmentId = args.getInt(KEY_FRAGMENT_ID);
	        _pageNumber = args.getInt(KEY_PAGE_NUMBER_ID);
	    }
        
        // Set before the parent lookup so the fragment takes part in the options menu whether or
        // not it has a parent.
        setHasOptionsMenu(true);
        
        // Skipped when setParentFragmentManager already supplied a manager before creation;
        // otherwise the manager stays null for a fragment without a parent, which disables
        // back-stack popping.
        if(_manager == null) {
            // set the parent fragment manager.
            Fragment parentFragment = getParentFragment();
            if(parentFragment != null) {
                _manager = parentFragment.getChildFragmentManager();
            }
        }
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Returns null when there is no inflater; the layout is inflated without attaching it,
	    // leaving attachment to the fragment framework.
	    return (inflater == null) ? null : inflater.inflate(R.layout.video_list_fragment, null);
    }
    
    
    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getActivity();
        if(activity != null) {
            
            // Short-circuit evaluation means the activity is cast to ISelectedPlaylistGettable
            // only for a PlaylistMoviesListFragment; any selected position other than -1 pops this
            // screen instead of loading it.
            if((this instanceof PlaylistMoviesListFragment)
                    && (((ISelectedPlaylistGettable)activity).getSelectedPlaylistPosition(false) != -1)
                    && (_manager != null)) {
                // If this fragment is the playlist's movies list and selected any playlist,
                // this list fragment will be unnecessary and close.
                _manager.popBackStack();
            
            } else {
                final String title = getListTitle();
                PagerFragment parentFragment = (PagerFragment)getParentFragment();
                
                if(parentFragment != null) {
                    parentFragment.setTitle(title);

                    // The message is blanked while loading; the no-argument overload later
                    // supplies the no-item text.
                    setEmptyText("");

                    final ListView lv = getListView();
                    if(lv != null) {
                        Drawable listDivider = ContextCompat.getDrawable(activity, R.drawable.sym_listline_f);
                        lv.setDivider(listDivider);
                        // A one-pixel height keeps the divider drawable from being drawn at its
                        // intrinsic height.
                        lv.setDividerHeight(1); 
   
                        final LoaderManager loaderManager = getLoaderManager();
                        if(loaderManager != null) {
                            // set the loader
                            setListAdapter(null);
                            // initLoader with id 0 reuses an existing loader and redelivers its
                            // data; restartLoader is the path that forces a fresh query.
                            loaderManager.initLoader(0, null, this);
                            final ICurrentTabCheckable tab = (ICurrentTabCheckable)activity;
                            // Only the fragment of the visible tab grabs focus and installs the
                            // back-key handler.
                            if(tab.isCurrentTab(_fragmentId)) {
                                resumeFocus();
                            }
                            if(needContextMenu()) {
                                registerForContextMenu(lv);
                            }
                            resetListAnimation();
                            // Both shared caches are emptied on every resume and pause, so counts
                            // and artwork are fetched again for the newly bound rows.
                            ChildItemCntUtils.clear();
                            AlbumArtCache.clear();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * @return true, if need context menu. Default value is true.
     */
    protected boolean needContextMenu() {
        return true;
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // restore the saved data.
        if (savedInstanceState != null) {
            _position     = savedInstanceState.getInt(KEY_POSITION);
            // The fragment id is not saved here; it is re-read from the retained arguments in
            // onCreate.
            _isInitialScreen = savedInstanceState.getBoolean(KEY_IS_INITIAL_SCREEN);
            _pageNumber   = savedInstanceState.getInt(KEY_PAGE_NUMBER_ID);
        }
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These three keys mirror what onActivityCreated restores.
        if(outState != null) {
            // save the present data.
            outState.putInt(KEY_POSITION, _position);
            outState.putBoolean(KEY_IS_INITIAL_SCREEN, _isInitialScreen);
            outState.putInt(KEY_PAGE_NUMBER_ID, _pageNumber);
        }
 
    }    
    
    
    @Override
    public void onPause() {
        super.onPause();

        // Captured before the adapter is detached below, since after setAdapter(null) the first
        // visible position no longer reflects the rows that were shown.
        _position = getListPosition();
        
        resetListAnimation();
        
        FlingDetectableListView lv = getListView();
        if(lv != null) {
            unregisterForContextMenu(lv);
            // Dropping the adapter lets the list stop using the loader's cursor while paused;
            // onResume attaches a new one.
            lv.setAdapter(null);
        }
        
        ChildItemCntUtils.clear();
        AlbumArtCache.clear();
        // Cancels a pending ListUpdater so no callback runs against a paused fragment with a
        // detached list.
        _delayHandler.removeCallbacks(_onDelayTimeout);
    }
    
    
    /**
     * reset the list animation.
     */
    protected void resetListAnimation() {
        FlingDetectableListView lv = getListView();
        if(lv != null) {
            lv.resetAnimation();
        }
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Context context = getActivity();
        
        if(context != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            View view = info.targetView;
            if(view != null) {
                // The tag is read as a boxed Integer; rows without it yield null and still get the
                // menu.
                Integer type = (Integer)view.getTag(R.id.video_list_type_tag);
                
                
                // The null test must come first, because comparing a null Integer with an int
                // would unbox it and throw a NullPointerException.
                if((type == null) || (type != R.id.video_list_type_all_movies)) {
                    // If "All Movies" selected, no context menu is displayed.
                    
                    MovieListParam param = getMovieListParam(view);
                    
                    // A null parameter from the subclass means the row gets no menu.
                    if(param != null) {
                        // Stores the list's position.
                        storeListPosition();

                        // Passes the category, artist, album and mask of the pressed row to build
                        // the add-to-playlist entries under the localized title.
                        VideoPlaylistUtils.createPlaylistMenuItems(context, menu, context.getString(R.string.context_menu_add_to_playlist), 0,
                                param.Category, param.Artist, param.Album, param.Mask);
                    }
                }
            }
        }
    }
    
    
    
    /**
     * get the first list position on the screen.
     * @return the list's position
     */
    protected int getListPosition() {
        final ListView lv = getListView();
        // Falls back to 0 when the view is not created yet.
        return (lv == null) ? 0 : lv.getFirstVisiblePosition();
    }
    
    
    protected int getFragmentId() {
        return _fragmentId;
    }

    protected int getPageNumber() {
        return _pageNumber;
    }

    /**
     * get page list depth.
     * @return the depth. If it's top level, return 0.
     */
    protected int getPageDepth() {
        // Depth equals the back-stack entry count, minus one when the top entry is this fragment's
        // own transaction. Example: 3 entries with the top named by this fragment's tag give 2; if
        // the top is named otherwise, 3.
        int depth = 0;
        
        FragmentManager manager = getParentFragmentManager();
        if(manager == null) {
            depth = 0;
        } else {
            depth = manager.getBackStackEntryCount();
            
            if(depth <= 0) {
                depth = 0;
            } else {
                // Only the topmost entry is inspected; entries below it are counted regardless of
                // their names.
                FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(depth - 1);
                if(entry == null) {
                    depth = 0;
                } else {
                    // The tag is built from the fragment id and the concrete subclass, so two list
                    // types under the same tab produce different tags.
                    String tag        = FragmentUtils.getListFragmentTagName(getFragmentId(), getClass());
                    String entryTag   = entry.getName();
                    // An unnamed entry or empty tag resets the depth to 0 rather than using the
                    // count.
                    if(TextUtils.isEmpty(tag) || TextUtils.isEmpty(entryTag)) {
                        depth = 0;
                    } else {
                        if(tag.equals(entryTag)) {
                            --depth;
                        }
                    }
                }
            }
        }
        
        return depth;
    }
    
    
    /**
     * set the parent fragment manager.
     * @param manager -> the own fragment manager
     */
    protected void setParentFragmentManager(FragmentManager manager) {
        // Lets a creator inject the manager before onCreate, which then skips its own parent
        // lookup.
        this._manager = manager;
    }

    /**
     * get the parent's fragment manager.
     * @return the parent's fragment manager.
     */
    protected FragmentManager getParentFragmentManager() {
        return _manager;
    }

    
    
    /**
     * Recovering the present fragment's focus.
     */
    protected void resumeFocus() {
        final View view = getView();
        
        if (view == null) {
            AppLog.e(TAG, "The view is missing.");
            
        } else {
            // Focusable in touch mode so the root view can hold focus and receive key events
            // without a hardware focus change.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean isConsumed = false;
                    
                    // Keys other than BACK are left unconsumed and reach the default handling.
                    switch(keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // BACK is consumed for both DOWN and UP, but the action runs only on UP,
                        // so one press triggers it once.
                        isConsumed = true;
                        if(event.getAction() == KeyEvent.ACTION_UP) {
                            if(_isInitialScreen) {
                                // On the initial screen back closes the activity, except when
                                // isMhl() returns true; the base returns false.
                                if(!isMhl()) {
                                    getActivity().finish();
                                }
                            } else {
                                if(_manager != null) {
                                    // Deeper screens go back one level through the parent's child
                                    // fragment manager.
                                    _manager.popBackStack();
                                }
                            }
                        }
                        
                        break;
                    }
                    
                    return isConsumed;
                }
            });

        }
    }
    
    
    /**
     * @return true, if the source is MHL.
     */
    protected boolean isMhl() {
        return false;
    }

    
    /**
     * Whether this is initial list.
     * @return true, if this is initial list.
     */
    protected boolean isTopLevel() {
        return _isInitialScreen;
    }

    
    
    /**
     * set up the index table.
     */
    protected void setupIndexTable() {
        final FlingDetectableListView lv = getListView();
        if(lv != null) {
            final IndexTable table = getIndexTable();
            if(table != null) {
                // The table is bound to the list before the fling listener is attached.
                table.setListView(lv);
                
                // Each detected fling toggles the index table: a visible table is hidden, a hidden
                // one is shown only when the adapter has at least one row.
                lv.setOnDetectFlingListener(new FlingDetectableListView.OnDetectFlingListener() {
                    
                    @Override
                    public void onDetected() {
                        // This is invoked when flick detected.
                        if(table.getVisibility() == View.VISIBLE) {
                            table.setVisibility(View.GONE);
                        } else {
                            ListAdapter la = lv.getAdapter();
                            if(la != null) {
                                if(la.getCount() > 0) {
                                    table.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    
    /**
     * get the list view.
     * @return the list view
     */
    protected FlingDetectableListView getListView() {
        FlingDetectableListView ret = null;
        
        View view = getView();
        if(view != null) {
            View target = view.findViewById(R.id.list_view);
            // Returns null when the view is missing or the id belongs to a view of another type.
            if((target != null) && (target instanceof FlingDetectableListView)) {
                ret = (FlingDetectableListView)target;
            }
        }
        
        return ret;
    }

    
    /**
     * get the index table.
     * @return the index table.
     */
    private IndexTable getIndexTable() {
        IndexTable ret = null;
        
        View view = getView();
        if(view != null) {
            // The cast throws ClassCastException if the view with this id is not an IndexTable.
            ret = (IndexTable)view.findViewById(R.id.index_grid);
        }
        
        return ret;
    }

    
    /**
     * set the message when the list is empty.
     * @param text -> message
     */
    protected void setEmptyText(String text) {
        
        View view = getView();
        if(view != null) {
            // The empty text is located by id in this fragment's layout.
            TextView textView = (TextView)view.findViewById(R.id.list_empty_text);
            if(textView != null) {
                textView.setText(text);                
            }
            
            final ListView lv = getListView();
            if(lv != null) {
                // The same TextView is registered as the list's empty view, so it shows only while
                // the adapter has no rows.
                lv.setEmptyView(textView);
            }
        }
    }
    
    /**
     * set the message when the list is empty.
     */
    protected void setEmptyText() {
        Activity activity = getActivity();
        // The string is resolved through the activity, which may be null once the fragment is
        // detached.
        String text = ResUtils.getString(activity, R.string.message_no_item);
        
        setEmptyText(text);
    }
    
    
    /**
     * set the list's adapter.
     * @param pca -> adapter
     */
    protected void setListAdapter(ListAdapter pca) {
        
        final ListView lv = getListView();
        if(lv != null) {
            // Passing null detaches the current adapter, as onResume does before starting the
            // loader.
            lv.setAdapter(pca);
        }
    }

    /**
     * set the list's position.
     * @param position -> position
     */
    protected void setSelection(int position) {
        final ListView lv = getListView();
        if(lv != null) {
            lv.setSelection(position);
        }
    }
    
    /**
     * get the current list position.
     * @return the position
     */
    protected int getCurrentListPosition() {
        // Returns the value saved on pause, after a context menu or restored from state, not the
        // live scroll position.
        return _position;
    }
    
    /**
     * store the list position.
     */
    protected void storeListPosition() {
        _position = getListPosition();
    }
    
    
    /**
     * delay the listening list update process.
     * @param cursor -> the cursor
     * @param listUpdatable -> the updatable object
     */
    protected void delayDisplayList(Cursor cursor, IListUpdatable listUpdatable) {
        // Removing and reposting the single shared ListUpdater debounces updates: two calls 100 ms
        // apart deliver only the second cursor, 200 ms after that call.
        _delayHandler.removeCallbacks(_onDelayTimeout);
        // The cursor and callback overwrite those of any update still pending.
        _onDelayTimeout.setCursor(cursor);
        _onDelayTimeout.setCallback(listUpdatable);
        _delayHandler.postDelayed(_onDelayTimeout, DELAY_TIME_FOR_UPDATING_LIST);
    }
    
    
    /**
     * restart the loader.
     */
    protected void restartLoader() {
        LoaderManager manager = getLoaderManager();
        if(manager != null) {
            // The item-count cache is cleared before reloading so counts are recomputed for the
            // new results.
            ChildItemCntCache.clear();
            // Destroying first makes initLoader build a new loader instead of reusing the old one
            // and its data.
            manager.destroyLoader(0);
            manager.initLoader(0, null, this);
        }        
    }

    
    
    /**
     * get this list title.
     * @return the list title
     */
    protected abstract String getListTitle();
    
    
    /**
     * get the movie list param.
     * @param view -> view
     * @return the movie list param.
     */
    protected abstract MovieListParam getMovieListParam(View view);

    
    
    /**
     * List Updatable call-back interface.
     */
    protected interface IListUpdatable {
        
        /**
         * Receives the cursor last given to delayDisplayList, on the handler's thread.
         */
        void update(final Cursor cursor);
    }


    /**
     * List updater for delayed updating process.
     *
     */
    private class ListUpdater implements Runnable {
        
        /** cursor */
        private Cursor cursor = null;

        /** the callback for updating */
        private IListUpdatable callback = null;
        
        /**
         * Called only from delayDisplayList together with setCallback, after any pending run was
         * removed.
         */
        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        public void setCallback(IListUpdatable callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // The callback stays null until the first delayDisplayList call, so an earlier run
            // does nothing.
            if(callback != null) {
                callback.update(cursor);
            }
        }
    }

    
    /**
     * Movie list param.
     *
     */
    protected class MovieListParam {
        
        /**
         * The fields are public and final, set once in the constructor and read by
         * onCreateContextMenu for the playlist menu.
         */
        public final String Category;
        
        public final String Artist;
        
        public final String Album;
        
        public final boolean[] Mask;

        /**
         * The mask array is stored as given without copying, so later changes by the caller are
         * visible here.
         */
        public MovieListParam(final String category, final String artist, final String album, final boolean[] mask) {
            this.Category = category;
            this.Artist = artist;
            this.Album = album;
            this.Mask = mask;
        }
    }
}
