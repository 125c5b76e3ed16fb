/*
 * Gives the playlists page its two stack levels: the playlists list at depth 0 and one playlist's
 * videos at depth 1, with null beyond that. The initial list uses page number 3.
 */
package com.renvetro.kmc.video.fragments;

public class PlaylistsPageFragment extends PagerFragment {
	private static final Class<?>[] FRAGMENT_CLASSES = new Class<?>[] {
		PlaylistsFragment.class,
		PlaylistMoviesListFragment.class
	};
	
	@Override
	protected VideoListFragment getInitialFragment() {
		return PlaylistsFragment.newInstance(true, this.getFragmentId(),
				3, this.getChildFragmentManager());
	}
	
	@Override
	protected Class<?> getFragmentClass(int level) {
		return level >= FRAGMENT_CLASSES.length ? null : FRAGMENT_CLASSES[level]; 
	}
}
