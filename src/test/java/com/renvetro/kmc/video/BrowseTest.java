/*
 * Walks every browsing tab of the video list over a fresh temporary folder, tapping rows by
 * position and asserting the rows or titles shown after each step.
 */
package com.renvetro.kmc.video;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void eachTabDrillsDownToItsMovies() throws Exception {
		Activity a = Videos.open(_tmp.newFolder(), 0);
		Videos.assertRows(a, "[Music 2, Drama 2]");
		Videos.tap(a, 1);
		Videos.assertRows(a, "[All movies, Ann 1, Ben 1]");
		// Drilled-down lists start with an "All movies" row, so index 1 picks the first named
		// entry.
		Videos.tap(a, 1);
		Videos.assertRows(a, "[All movies, Sea 1]");
		Videos.tap(a, 1);
		Videos.assertRows(a, "[Alpha Ann Sea 1:00]");

		Videos.tab(a, 1);
		Videos.assertRows(a, "[Ann 2, Ben 1]");
		Videos.tap(a, 0);
		Videos.assertRows(a, "[All movies, Sea 1, Sky 1]");
		Videos.tap(a, 0);
		Videos.assertTitles(a, "[Alpha, Bravo]");

		Videos.tab(a, 2);
		Videos.assertRows(a, "[Sea 3, Sky 1]");
		Videos.tap(a, 0);
		Videos.assertTitles(a, "[Alpha, Charlie, Delta]");

		// Tab 4 lists all four movies with no drill-down.
		Videos.tab(a, 4);
		Videos.assertTitles(a, "[Alpha, Bravo, Charlie, Delta]");
	}
}
