/*
 * Page 3 of the music pager, drilling down from playlists to songs. The initial screen is the
 * playlists list. getFragmentClass maps layer 0 to playlists and layer 1 to songs.
 */
package com.renvetro.kmc.music.fragments.pages;

import com.renvetro.kmc.music.fragments.lists.MusicPlaylistsListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicSongsListFragment;
import com.renvetro.kmc.video.fragments.VideoListFragment;

/**
 * ページャー用フラグメント クラス
 */
public class MusicPlaylistsPageFragment extends MusicPagerFragment {
	/**
	 * プロジェクト内で使用されるフラグメントリスト
	 */
	private static final Class<?>[] FRAGMENT_CLASSES = {
		MusicPlaylistsListFragment.class,
		MusicSongsListFragment.class,
	};

	@Override
	protected int getPageNumber() {
		// Index 3 selects the playlists tab title in MusicPagerFragment.setTitle.
		return 3;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.renvetro.kmc.music.fragments.pages.MusicPagerFragment#getInitialFragment()
	 */
	@Override
	protected VideoListFragment getInitialFragment() {
		// The child manager keeps the playlists list and the songs list it opens inside this page.
		return MusicPlaylistsListFragment.newInstance(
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
