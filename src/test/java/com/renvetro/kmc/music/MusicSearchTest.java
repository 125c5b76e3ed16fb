/*
 * Tests song search two ways: it queries the incremental suggestion provider the way the search
 * box would, and it delivers ACTION_SEARCH and ACTION_VIEW intents to the activity in front the
 * way Android does for a singleTop screen. The first test matches titles, artists and albums; the
 * second plays the song a suggestion points at.
 */
package com.renvetro.kmc.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.renvetro.kmc.R;

import com.renvetro.kmc.music.activities.PlayingSongActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MusicSearchTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/** The suggestions for text as the search box asks for them (searchable.xml), as "text1 / text2 = data" rows. */
	private static List<String> suggest(Activity activity, String text) {
		// The URI names the provider's suggestion path with a limit of 50 rows.
		Uri uri = Uri.parse("content://com.renvetro.kmc.provider.IncrementalSearchSuggestion/" + SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50");
		List<String> rows = new ArrayList<>();
		// The typed text is the only selection argument, bound to the lone placeholder in " ?".
		try (Cursor c = activity.getContentResolver().query(uri, null, " ?", new String[] { text }, null)) {
			while (c.moveToNext()) {
				rows.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " / "
						+ c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)) + " = "
						+ c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
			}
		}
		return rows;
	}

	private static void submit(String text) throws Exception {
		Music.deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text));
	}

	@Test
	public void searchFindsSongsByTitleArtistAndAlbum() throws Exception {
		Activity activity = Music.start(_tmp, false);
		// "bo" matches Bob's two songs and Harbor; the data values 5, 4 and 3 equal the positions
		// of c1, b2 and b1 in Music.SONGS.
		assertEquals(asList("Harbor / Carol / Tides = 5", "Long Way / Bob / Roads = 4", "Night Drive / Bob / Roads = 3"),
				suggest(activity, "bo"));

		// "Light" matches the album First Light, and the list title shows the query.
		submit("Light");
		assertEquals("Light", Music.title());
		assertEquals(asList("Evening Song", "Morning Song"), Music.names());
		submit("Carol");
		assertEquals(asList("Harbor", "Storm"), Music.names());
		submit("Storm");
		assertEquals(asList("Storm | Carol | Tides | 3:50"), Music.rows());
	}

	@Test
	public void aSuggestionPlaysItsSong() throws Exception {
		Activity activity = Music.start(_tmp, false);
		// The text after " = " becomes the data URI of the VIEW intent, which must open the
		// playing screen on Night Drive.
		String data = suggest(activity, "Night").get(0).replaceAll(".* = ", "");
		Music.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
		assertEquals(PlayingSongActivity.class, Host.top().getClass());
		assertTrue(Music.until(() -> ((TextView) Host.top().findViewById(R.id.playing_title)).getText().toString().equals("Night Drive")));
	}
}
