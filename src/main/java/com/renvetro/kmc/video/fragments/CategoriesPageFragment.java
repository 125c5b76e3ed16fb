/*
 * Sets up the category-first browsing stack. It starts with a top-level CategoriesListFragment on
 * page 0, and levels 0 to 3 map to the category, artist, album and movie lists.
 */
package com.renvetro.kmc.video.fragments;

/**
 * カテゴリページフラグメント.
 */
public class CategoriesPageFragment extends PagerFragment {

    /** フラグメントクラス. */
    private static final Class<?>[] FRAGMENT_CLASSES = new Class<?>[] {CategoriesListFragment.class, ArtistsListFragment.class, AlbumsListFragment.class, MoviesListFragment.class};

    /**
     * 初期フラグメント取得.
     *
     * @return 初期フラグメント
     */
    @Override
    protected VideoListFragment getInitialFragment() {
        // Page 0 is what makes the artist level below it narrow its list to the chosen category.
        return CategoriesListFragment.newInstance(true, getFragmentId(), 0, getChildFragmentManager());
    }

    /**
     * ページ遷移するフラグメントクラスの取得.
     *
     * @param level 階層レベル
     * @return フラグメントクラス
     */
    @Override
    protected Class<?> getFragmentClass(int level) {
        // Level 4 or higher gives null.
        return level >= FRAGMENT_CLASSES.length ? null : FRAGMENT_CLASSES[level];
    }

}
