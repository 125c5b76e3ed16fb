/*
 * Base class for the music pager pages. It routes list titles either to a tab of
 * MHLMusicTabListActivity or to PagerFragment's default handling. Each subclass supplies the page
 * index used for that routing.
 */
package com.renvetro.kmc.music.fragments.pages;

import android.app.Activity;

import com.renvetro.kmc.music.activities.MHLMusicTabListActivity;
import com.renvetro.kmc.video.fragments.PagerFragment;

/**
 * 音楽用タブフラグメント クラス
 */
public abstract class MusicPagerFragment extends PagerFragment {
	/**
	 * タイトルセット(タブ用)
	 * アクティビティによってタイトルセットの挙動を変える
	 */
	@Override
	protected void setTitle(String title) {
		Activity parent = getActivity();
		// When the fragment is detached, the title is dropped.
		if(parent != null){
			// Under MHLMusicTabListActivity, the title goes to the tab for this page's number. Any
			// other activity falls back to PagerFragment.
			if(parent instanceof MHLMusicTabListActivity){
				MHLMusicTabListActivity activity = (MHLMusicTabListActivity)parent;
				activity.setListTitle(getPageNumber(), title);
			}else{
				super.setTitle(title);
			}
		}
	}

	/**
	 * The shown subclasses return 0 through 5, each a different number.
	 */
	protected abstract int getPageNumber();
}
