/*
 * Page 0 of the music pager, the deepest drill-down: genres, then artists, albums and songs. The
 * initial screen is the genres list, built only from the fragment id, page number and child
 * manager. getFragmentClass maps each layer depth, from 0 to 3, to its list class.
 */
package com.renvetro.kmc.music.fragments.pages;

import com.renvetro.kmc.music.fragments.lists.MusicAlbumsListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicArtistsListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicGenresListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicSongsListFragment;
import com.renvetro.kmc.video.fragments.VideoListFragment;

/**
 * ページャー用フラグメント クラス
 */
public class MusicGenresPageFragment extends MusicPagerFragment {
	/**
	 * プロジェクト内で使用されるフラグメントリスト
	 */
	private static final Class<?>[] FRAGMENT_CLASSES = {
		MusicGenresListFragment.class,
		MusicArtistsListFragment.class,
		MusicAlbumsListFragment.class,
		MusicSongsListFragment.class,
	};

	@Override
	protected int getPageNumber() {
		// Index 0 selects the first tab title when the activity is MHLMusicTabListActivity.
		return 0;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.pages.MusicPagerFragment#getInitialFragment()
	 */
	@Override
	protected VideoListFragment getInitialFragment() {
		// The child fragment manager is passed so the genres list and the lists it opens are
		// hosted inside this page.
		return MusicGenresListFragment.newInstance(
			getFragmentId(), getPageNumber(), getChildFragmentManager());
	}

	/*
	 *  (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.pages.MusicPagerFragment#getFragmentClass(int)
	 */
	@Override
	protected Class<?> getFragmentClass(int layer) {
		// Layers from 4 up return null.
		if (layer >= FRAGMENT_CLASSES.length) return null;
		return FRAGMENT_CLASSES[layer];
	}
}
