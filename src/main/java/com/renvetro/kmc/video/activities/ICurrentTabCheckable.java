package com.renvetro.kmc.video.activities;

/**
 * Implemented by the hosting activity so that a page fragment can ask whether its own tab is the
 * selected one.
 */
public interface ICurrentTabCheckable {
	/**
	 * タブが選択中かどうかを取得します。
	 * @param tabId タブ要素ID（R.id.video_page_○○）
	 * @return 選択中かどうか。（選択中=true).
	 */
	boolean isCurrentTab(int tabId);
}
