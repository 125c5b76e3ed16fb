/*
 * Page 5 of the music pager. It starts on the full songs list and has a filtered songs list as its
 * second layer. getFragmentClass maps layer 0 to the songs list and layer 1 to the filtered list.
 */
package com.renvetro.kmc.music.fragments.pages;

import com.renvetro.kmc.music.fragments.lists.MusicFilteredSongsListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicSongsListFragment;
import com.renvetro.kmc.video.fragments.VideoListFragment;

/**
 * ページャー用フラグメント クラス
 */
public class MusicSongsPageFragment extends MusicPagerFragment {
	/**
	 * プロジェクト内で使用されるフラグメントリスト
	 */
	private static final Class<?>[] FRAGMENT_CLASSES = {
		MusicSongsListFragment.class,
		MusicFilteredSongsListFragment.class,
	};

	@Override
	protected int getPageNumber() {
		// Index 5 selects the songs tab title in MusicPagerFragment.setTitle.
		return 5;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.pages.MusicPagerFragment#getInitialFragment()
	 */
	@Override
	protected VideoListFragment getInitialFragment() {
		// All five id and name pairs are -1 and null, so the songs list starts with no filter;
		// true is passed as the initial-screen flag.
		return MusicSongsListFragment.newInstance(
			-1, null,
			-1, null,
			-1, null,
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
		// Layers from 2 up return null.
		if (layer >= FRAGMENT_CLASSES.length) return null;
		return FRAGMENT_CLASSES[layer];
	}
}
