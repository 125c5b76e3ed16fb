/*
 * Hosts the movie lists in one pager page and can start playback straight from a pending view
 * request. The first screen is an unfiltered MoviesListFragment on page 4, and deeper levels come
 * from a class table where level 0 is the movie list and level 1 a FilteredMoviesListFragment. On
 * resume, an ACTION_VIEW result held by the activity is cleared and its parameter is parsed as a
 * movie ID to play.
 */
package com.renvetro.kmc.video.fragments;

import android.content.Context;
import android.content.Intent;

import com.renvetro.kmc.queries.VideoQueryUtils;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.video.activities.ISearchResultGettable;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;
import com.renvetro.kmc.video.activities.VideoPlaybackActivity;

/**
 * Pager fragment for videos
 */
public class MoviesPageFragment extends PagerFragment {
    /**
     * Log tag, used when the view parameter is not a number.
     */
    private static final String
            TAG = MoviesPageFragment.class.getSimpleName();

    /** Fragment class array */
    private static final Class<?>[] FRAGMENT_CLASSES = new Class<?>[] {
            MoviesListFragment.class,
            FilteredMoviesListFragment.class};

    @Override
    public void onResume() {
        super.onResume();

        // check whether a movie item wants to be played
        ISearchResultGettable resultWrapper = (ISearchResultGettable) getActivity();
        ISearchResultGettable.SearchResult searchResult = new ISearchResultGettable.SearchResult();
        resultWrapper.getSearchResult(searchResult);
        if (searchResult.Action != null &&
            Intent.ACTION_VIEW.equals(searchResult.Action)) {
            // Cleared before launching, so coming back to this page does not play the same movie
            // again.
            resultWrapper.clearSearchResult();

            // launch the movie without checking its category.
            try {
                // A parameter that is not a whole number is logged and nothing is played.
                long moveiId = Long.parseLong(searchResult.Parameter);
                launchPlaybackActivity(moveiId);
            }
            catch (NumberFormatException e) {
                AppLog.e(TAG, e.toString());
            }
        }
    }

    /**
     * Launch the playback activity using a movie ID
     * @param movieId
     *            movie ID
     */
    private void launchPlaybackActivity(long movieId) {
        Context context = getActivity();
        // An ID with no known path launches nothing.
        String moviePath = VideoQueryUtils.getMoviePath(context, movieId);
        if (moviePath != null) {
            Intent intent = new Intent(context,
                                       VideoPlaybackActivity.class);
            intent.putExtra(VideoPlaybackActivity.PARAM_VIDEO_PATH, moviePath);

            // No names are sent and the mask is all false, the same as a tap on the unfiltered
            // page 4 list.
            intent.putExtra(VideoPlaybackActivity.PARAM_MOVIE_MASK,
                            new boolean[] { false, false, false });
            getActivity().startActivityForResult(intent, VideoListPagerActivity.REQUEST_CODE);
        }
    }

    @Override
    protected VideoListFragment getInitialFragment() {
        // Null names and page number 4 give the loader with no filters, and the child fragment
        // manager is passed for later transitions inside this page.
        return MoviesListFragment.newInstance(
                null,
                null,
                null,
                true,
                getFragmentId(),
                4,
                getChildFragmentManager());
    }

    @Override
    protected Class<?> getFragmentClass(int level) {
        // Levels 0 and 1 are allowed; level 2 and above return null.
        return (level >= FRAGMENT_CLASSES.length) ? null : // not allowed
               FRAGMENT_CLASSES[level];                    // allowed
    }
}
