/*
 * Sets up the artist-first browsing stack. It starts with a top-level ArtistsListFragment on page
 * 1 with no category, so every artist is listed.
 */
package com.renvetro.kmc.video.fragments;

/**
 * アーティストページフラグメント.
 */
public class ArtistsPageFragment extends PagerFragment {

    /** フラグメントクラス. */
    private static final Class<?>[] FRAGMENT_CLASSES = new Class<?>[] {ArtistsListFragment.class, AlbumsListFragment.class, MoviesListFragment.class};

    /**
     * 初期フラグメント取得.
     *
     * @return 初期フラグメント
     */
    @Override
    protected VideoListFragment getInitialFragment() {
        return ArtistsListFragment.newInstance(null, true, getFragmentId(), 1, getChildFragmentManager());
    }

    /**
     * ページ遷移するフラグメントクラスの取得.
     *
     * @param level 階層レベル
     * @return フラグメントクラス
     */
    @Override
    protected Class<?> getFragmentClass(int level) {
        // Levels 0 to 2 map to the artist, album and movie lists, and level 3 or higher gives
        // null.
        return level >= FRAGMENT_CLASSES.length ? null : FRAGMENT_CLASSES[level];
    }

}
