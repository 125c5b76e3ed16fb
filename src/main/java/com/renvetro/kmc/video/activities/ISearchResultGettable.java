/*
 * Lets callers copy out the pending search action and parameter, or clear them.
 */
package com.renvetro.kmc.video.activities;

/**
 * 検索文字列を保持するIFです。
 *
 */
public interface ISearchResultGettable {
	void getSearchResult(SearchResult data);
	void clearSearchResult();
	
	public static class SearchResult {
		public String Action;
		public String Parameter;
	}
}
