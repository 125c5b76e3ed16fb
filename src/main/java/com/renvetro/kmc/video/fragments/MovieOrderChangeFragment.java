/*
 * Shows the movies of one playlist in a drag-and-drop list and rewrites their play order as the
 * user drags a row. newInstance puts the playlist ID in the arguments bundle. A loader started in
 * onResume fetches the playlist's movies, and onLoadFinished wraps the cursor in an adapter that
 * reads the shared hoveringPosition through a getter. onPrepared must run before dragging works,
 * because it sets the grab strip and installs the drag listener. Each move onto a new row calls
 * VideoPlaylistUtils with the two rows' play orders and redraws the list, and a drop or stop
 * resets hoveringPosition to -1.
 */
package com.renvetro.kmc.video.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.provider.VideoPlaylistColumn;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.VideoPlaylistUtils;
import com.renvetro.kmc.video.adapters.PlaylistMovieOrderChangeListAdapter;
import com.renvetro.kmc.views.DragDropListView;

/**
 * Fragment to change the order of movies in a playlist
 */
public class MovieOrderChangeFragment extends Fragment
                                      implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Log tag, used when a drag target row is not among the visible children.
     */
    private static final String TAG =
            MovieOrderChangeFragment.class.getSimpleName();
    /**
     * Prefixing bundle keys with the fully qualified class name keeps them distinct from keys
     * other classes put into the same bundle.
     */
    private static final String BASE_URI =
            MovieOrderChangeFragment.class.getName() + ".";

    /**
     * Used both in saved instance state and, for the playlist ID, in the arguments bundle.
     */
    private static final String KEY_POSITION = BASE_URI + "KEY_POSITION";
    private static final String KEY_PLAYLIST_ID = BASE_URI + "KEY_PLAYLIST_ID";

    /** List position */
    protected int listPosition = 0;

    /** Playlist ID [i] */
    private long playlistId = -1;

    /** Currently hovering movie position */
    private int hoveringPosition = -1;

    /**
     * Create an instance
     * @param id
     *            playlist ID [i]
     * @return instance
     */
    public static MovieOrderChangeFragment newInstance(long id) {
        // The ID travels in the arguments bundle, so it is set again when the framework recreates
        // the fragment from its arguments.
        MovieOrderChangeFragment fragment = new MovieOrderChangeFragment();

        Bundle args = new Bundle();
        args.putLong(KEY_PLAYLIST_ID, id);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the playlist ID stays -1.
        if (args != null) {
            playlistId = args.getLong(KEY_PLAYLIST_ID);
        }

        // Starts each new instance at the top of the list with no row highlighted as hovering.
        listPosition = 0;
        hoveringPosition = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null root means the container's layout params are not applied to the
        // root view.
        return inflater.inflate(R.layout.video_playlist_movie_order_change, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        LoaderManager loader = getLoaderManager();
        if (loader != null) {
            // Loader ID 0 is the only loader here, and onCreateLoader ignores the ID; initLoader
            // reuses an existing loader with that ID instead of creating a new one.
            loader.initLoader(0, null, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreate, so saved values replace the ones read from the arguments.
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(KEY_POSITION);
            playlistId = savedInstanceState.getLong(KEY_PLAYLIST_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(KEY_POSITION, listPosition);
            outState.putLong(KEY_PLAYLIST_ID, playlistId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remembers the scroll position so the first adapter set after resuming can scroll back to
        // it.
        listPosition = getListPosition();
    }

    private DragDropListView getListView() {
        View root = getView();
        // Null before the view exists or after it is destroyed; the cast relies on track_list
        // being a DragDropListView in the layout.
        return (root == null) ?
               null :
               (DragDropListView) root.findViewById(R.id.track_list);
    }

    /**
     * Get list position
     * @return listPosition
     */
    protected int getListPosition() {
        ListView view = getListView();
        // Falls back to 0, the top of the list, when there is no view.
        return (view == null) ? 0 : view.getFirstVisiblePosition();
    }

    /**
     * Get prepared to receive the onDragDrop().
     */
    public void onPrepared() {
        // Without a view nothing is set up, so dragging stays off until this is called again.
        DragDropListView listView = getListView();
        if (listView == null) {
            return;
        }

        Resources res = getResources();

        // Range of the drag operation
        int rangeRight = listView.getRight();
        int buttonSize =
                (int) res.getDimension(R.dimen.list_play_order_button_size);
        int rightMargin =
                (int) res.getDimension(R.dimen.list_play_order_right_padding);
        // The drag strip ends rightMargin before the list's right edge; e.g. right 1080, margin 16
        // and button 48 give rangeFrom 1016, passed with the 48 button size.
        int rangeFrom = rangeRight - rightMargin - buttonSize;
        listView.setRangeForStartDragging(rangeFrom, buttonSize);

        // Set up the EventListener
        listView.setOnDragListener(_onDragEventListener);
        // Enables reordering only after the range and listener are in place.
        listView.setSortable(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = getActivity();
        // Returns no loader when the fragment is detached from its activity.
        return (context == null) ? null :
                LoaderUtils.getPlaylistMoviesLoader(context, playlistId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        ListView listView = getListView();
        if (listView == null) {
            return;
        }

        if (cursor != null) {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                // Registers the cursor on the playlist content URI, so changes notified there,
                // such as those from moving a movie, mark this cursor as changed.
                cursor.setNotificationUri(resolver,
                                      VideoPlaylistColumn.CONTENT_URI);
            }
        }

        // The adapter gets the getter instead of a value, so each bind reads the current hovering
        // position.
        ListAdapter adapter =
                new PlaylistMovieOrderChangeListAdapter(context,
                                              cursor,
                                              _onHoveringPositionGetter);
        // The first load scrolls to the saved listPosition; later loads keep the current scroll,
        // e.g. a reload after each move stays on the visible rows.
        int position = (listView.getAdapter() == null) ?
                       listPosition :
                       listView.getFirstVisiblePosition();
        listView.setAdapter(adapter);
        listView.setSelection(position);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ListView listView = getListView();
        if (listView != null) {
            // Drops the adapter so the list stops reading the cursor the loader is releasing.
            listView.setAdapter(null);
        }
    }

    /**
     * Event listener for Drag List
     */
    private DragDropListView.OnDragListener _onDragEventListener =
            new DragDropListView.OnDragListener() {

        @Override
        public int onStartDrag(int draggingIndex) {
            // Start drag
            ListView listView = getListView();
            if (listView == null) {
                return draggingIndex;
            }
            // Marks the dragged row as hovering and rebinds the visible rows so the adapter can
            // show it.
            hoveringPosition = draggingIndex;
            listView.invalidateViews();

            return draggingIndex;
        }

        @Override
        public int onDuringDrag(int currentPosition, int hoveringPosition) {
            // The parameter hoveringPosition shadows the field; the field is reached below through
            // MovieOrderChangeFragment.this.
            if (currentPosition < 0 || hoveringPosition < 0 ||
                currentPosition == hoveringPosition) {
                // Order is not changed
                return currentPosition;
            }
            ListView listView = getListView();
            if (listView == null) {
                return currentPosition;
            }

            // The field already equals the hovered row, so the move onto it has been made.
            if (MovieOrderChangeFragment.this.hoveringPosition ==
                    hoveringPosition) {
                // During drag and the order is not changed.
                return currentPosition;
            }

            // Order is changed during drag
            int firstPos = listView.getFirstVisiblePosition();
            // getChildAt counts from the first visible row, so absolute positions become child
            // indexes: first visible 10, field 12 and hovered 13 give children 2 and 3.
            int fromZeroIdx = MovieOrderChangeFragment.this.hoveringPosition - firstPos;
            int toZeroIdx = hoveringPosition - firstPos;
            View fromView = listView.getChildAt(fromZeroIdx);
            View toView = listView.getChildAt(toZeroIdx);
            // A null child means the row is scrolled out of view; the move is then skipped and the
            // position kept.
            if (fromView != null && toView != null) {
                Long fromPlayOrder = (Long) fromView.getTag(R.id.video_playlist_order_adapter_tag);
                Long toPlayOrder = (Long) toView.getTag(R.id.video_playlist_order_adapter_tag);
                // Play orders come from view tags; if either is missing, nothing is moved and the
                // field is left unchanged.
                if (fromPlayOrder == null || toPlayOrder == null) {
                        return hoveringPosition;
                }
                // Moves by play order, not list position, then records the new row as hovering so
                // the next call compares against it.
                VideoPlaylistUtils.moveMovieInPlaylist(getActivity(),
                        playlistId, fromPlayOrder, toPlayOrder);
                MovieOrderChangeFragment.this.hoveringPosition = hoveringPosition;
                listView.invalidateViews();
                currentPosition = hoveringPosition;
            }
            else {
                AppLog.d(TAG, "from: " + fromZeroIdx + ", " +
                              "to: " + toZeroIdx);
            }

            return currentPosition;
        }

        @Override
        public boolean onDragDrop(int startPosition, int endPosition) {
            // Stop drag with DND
            boolean result = true;
            ListView listView = getListView();
            if (listView != null) {
                hoveringPosition = -1;
                listView.invalidateViews();
                // True whenever endPosition is at least 0, or when the positions differ and
                // startPosition is at least 0: start 3 and end -1 give true, both -1 give false.
                // Without a list view the result stays true.
                result = ((startPosition != endPosition) &&
                          (startPosition >= 0)) || (endPosition >= 0);
            }
            return result;
        }

        @Override
        public boolean onStopDrag() {
            // Stop drag but no DND
            ListView listView = getListView();
            if (listView != null) {
                // Same reset as a drop, and the result is always true.
                hoveringPosition = -1;
                listView.invalidateViews();
            }
            return true;
        }
    };

    /**
     * Listener of getting a hovering position
     */
    private final PlaylistMovieOrderChangeListAdapter.IGetHoveringPosition _onHoveringPositionGetter =
            new PlaylistMovieOrderChangeListAdapter.IGetHoveringPosition() {

        @Override
        public int getHoveringPosition() {
            // Reads the field live, so the adapter sees drag updates without being rebuilt.
            return hoveringPosition;
        }
    };
}
