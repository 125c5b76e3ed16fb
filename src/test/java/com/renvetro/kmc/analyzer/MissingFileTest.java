/*
 * Checks that a listed song whose file is absent is stored under mood 100 with no chorus start and
 * STATUS 3 in the analyzing-songs table. It also checks that the song is shown under the
 * unclassifiable mood in the moods tab.
 */
package com.renvetro.kmc.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.widget.ListView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.music.activities.MusicTabListActivity;
import com.renvetro.kmc.provider.AnalyzingSongsColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MissingFileTest {
	@Test
	public void aSongWhoseFileIsMissingEndsAsFailedUnderTheUnclassifiableMood() throws Exception {
		// Lists three songs but writes files only for songs 1 and 2, so song 3 has no file.
		Songs.install(2, true);
		Application app = RuntimeEnvironment.getApplication();
		Songs.analyzeFromItsMenu("Song 3");

		long[] mood = Songs.moods().get(0);
		assertEquals(3, mood[0]);
		assertEquals(100, mood[1]);
		assertEquals(-1, mood[2]);
		try (Cursor c = app.getContentResolver().query(AnalyzingSongsColumns.CONTENT_URI, new String[] { "STATUS" }, "SONG_ID=3", null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(3, c.getInt(0));
		}
		ListView list = Songs.openTab(MusicTabListActivity.TAB_MOODS);
		assertTrue(Songs.row(list, 0), Songs.row(list, 0).contains(app.getString(R.string.mood_unclassifiable)));
		// Tapping the unclassifiable row must lead straight to a list holding only song 3.
		list = Songs.tap(list, 0);
		assertEquals(1, list.getCount());
		assertTrue(Songs.row(list, 0), Songs.row(list, 0).contains("Song 3"));
	}
}
