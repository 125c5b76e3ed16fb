/*
 * Page 4 of the music pager, drilling down from summary moods to detail moods and then to songs.
 * getFragmentClass maps each layer depth to its list class. The summary list can also jump
 * straight to songs for the unknown mood, so the songs list is not always at layer 2.
 */
package com.renvetro.kmc.music.fragments.pages;

import com.renvetro.kmc.music.fragments.lists.MusicDetailMoodsListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicSongsListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicSummaryMoodsListFragment;
import com.renvetro.kmc.video.fragments.VideoListFragment;

/**
 * ページャー用フラグメント クラス
 */
public class MusicMoodsPageFragment extends MusicPagerFragment {
	/**
	 * プロジェクト内で使用されるフラグメントリスト
	 */
	private static final Class<?>[] FRAGMENT_CLASSES = {
		MusicSummaryMoodsListFragment.class,
		MusicDetailMoodsListFragment.class,
		MusicSongsListFragment.class,
	};

	@Override
	protected int getPageNumber() {
		// Index 4 picks the moods tab title in MusicPagerFragment.setTitle.
		return 4;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.pages.MusicPagerFragment#getInitialFragment()
	 */
	@Override
	protected VideoListFragment getInitialFragment() {
		// The child fragment manager becomes the parent manager that the summary list uses for its
		// transitions.
		return MusicSummaryMoodsListFragment.newInstance(
			getFragmentId(), getPageNumber(), getChildFragmentManager());
	}

	/*
	 *  (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.pages.MusicPagerFragment#getFragmentClass(int)
	 */
	@Override
	protected Class<?> getFragmentClass(int layer) {
		// Layers from 3 up return null.
		if (layer >= FRAGMENT_CLASSES.length) return null;
		return FRAGMENT_CLASSES[layer];
	}
}
