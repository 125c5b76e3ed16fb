/*
 * Page 2 of the music pager, a two-layer drill-down from albums to songs. The initial screen is an
 * albums list with no artist or genre filter. getFragmentClass maps each layer depth to the list
 * class shown at that depth.
 */
package com.renvetro.kmc.music.fragments.pages;

import com.renvetro.kmc.music.fragments.lists.MusicAlbumsListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicSongsListFragment;
import com.renvetro.kmc.video.fragments.VideoListFragment;

/**
 * ページャー用フラグメント クラス
 */
public class MusicAlbumsPageFragment extends MusicPagerFragment {
	/**
	 * プロジェクト内で使用されるフラグメントリスト
	 */
	private static final Class<?>[] FRAGMENT_CLASSES = {
		MusicAlbumsListFragment.class,
		MusicSongsListFragment.class,
	};

	@Override
	protected int getPageNumber() {
		// The fixed page index picks this page's tab title in MusicPagerFragment.setTitle and is
		// passed to every list it creates.
		return 2;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.pages.MusicPagerFragment#getInitialFragment()
	 */
	@Override
	protected VideoListFragment getInitialFragment() {
		// The -1 and null pairs leave the album list unfiltered; true is passed as the
		// initial-screen flag.
		return MusicAlbumsListFragment.newInstance(
			-1, null,
			-1, null,
			true,
			getFragmentId(), getPageNumber(), getChildFragmentManager());
	}

	/*
	 *  (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.pages.MusicPagerFragment#getFragmentClass(int)
	 */
	@Override
	protected Class<?> getFragmentClass(int layer) {
		// Layers past the last class return null.
		if (layer >= FRAGMENT_CLASSES.length) return null;
		return FRAGMENT_CLASSES[layer];
	}
}
