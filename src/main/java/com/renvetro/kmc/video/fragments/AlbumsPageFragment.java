/*
 * Hosts the albums tab as a pager whose first screen is an unfiltered, top-level
 * AlbumsListFragment on page 2, with movie lists one level deeper.
 */
package com.renvetro.kmc.video.fragments;

public class AlbumsPageFragment extends PagerFragment {
    private static final Class<?>[] FRAGMENT_CLASSES = new Class<?>[] {AlbumsListFragment.class, MoviesListFragment.class};

    @Override
    protected VideoListFragment getInitialFragment() {
        return AlbumsListFragment.newInstance(null, null, true, getFragmentId(), 2, getChildFragmentManager());
    }

    @Override
    protected Class<?> getFragmentClass(int pageDepth) {
        // Depth 0 maps to the album list, 1 to the movie list, and 2 or more to null.
        return (pageDepth >= FRAGMENT_CLASSES.length ? null : FRAGMENT_CLASSES[pageDepth]);
    }
}
