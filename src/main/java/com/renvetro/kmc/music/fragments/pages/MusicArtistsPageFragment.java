/*
 * Page 1 of the music pager, drilling down from artists to albums and then to songs. The initial
 * screen is an artists list with no filter. getFragmentClass maps each layer depth to its list
 * class, so layer 0 is artists, 1 is albums and 2 is songs.
 */
package com.renvetro.kmc.music.fragments.pages;

import com.renvetro.kmc.music.fragments.lists.MusicAlbumsListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicArtistsListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicSongsListFragment;
import com.renvetro.kmc.video.fragments.VideoListFragment;

/**
 * ページャー用フラグメント クラス
 */
public class MusicArtistsPageFragment extends MusicPagerFragment {
	/**
	 * プロジェクト内で使用されるフラグメントリスト
	 */
	private static final Class<?>[] FRAGMENT_CLASSES = {
		MusicArtistsListFragment.class,
		MusicAlbumsListFragment.class,
		MusicSongsListFragment.class,
	};

	/*
	 *  (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.pages.MusicPagerFragment#getPageNumber()
	 */
	@Override
	protected int getPageNumber() {
		// This index picks the tab whose title MusicPagerFragment.setTitle updates.
		return 1;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.pages.MusicPagerFragment#getInitialFragment()
	 */
	@Override
	protected VideoListFragment getInitialFragment() {
		// The -1 and null pair leaves the artists list unfiltered.
		return MusicArtistsListFragment.newInstance(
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
		// Layers from 3 up return null, as the array holds three classes.
		if (layer >= FRAGMENT_CLASSES.length) return null;
		return FRAGMENT_CLASSES[layer];
	}
}
