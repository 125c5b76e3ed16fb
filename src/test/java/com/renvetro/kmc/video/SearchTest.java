/*
 * Checks that searching "ben" finds only the two movies whose artist is Ben, both through the
 * suggestion provider's cursor and through a submitted search on the video list.
 */
package com.renvetro.kmc.video;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.renvetro.kmc.provider.VideoIncrementalSearchSuggestionColumns;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void suggestionsAndSubmittedSearchFindBensMovies() throws Exception {
		Videos.install(_tmp.newFolder());
		// As the search dialog asks for suggestions under video_searchable.xml.
		Uri uri = Uri.parse("content://" + VideoIncrementalSearchSuggestionColumns.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		StringBuilder found = new StringBuilder();
		// The term goes as the only selection argument; the loop adds each suggestion's first and
		// second text to found.
		try (Cursor c = Videos.app().getContentResolver().query(uri, null, " ?", new String[] { "ben" }, null)) {
			while (c.moveToNext()) {
				found.append(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))).append(" ")
						.append(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2))).append(";");
			}
		}
		// Alpha also has album Sea, so the match comes from the artist, not the album.
		assertEquals("Charlie Ben / Sea;Delta Ben / Sea;", found.toString());

		// As a submitted search does, an ACTION_SEARCH intent with the query starts the list
		// activity.
		Activity a = Videos.start(new Intent(Intent.ACTION_SEARCH).setClass(Videos.app(), VideoListPagerActivity.class)
				.putExtra(SearchManager.QUERY, "ben"));
		Videos.assertTitles(a, "[Charlie, Delta]");
	}
}
