/*
 * Walks the genre, artist, album and song tabs of the list screen and drills from a genre down to
 * an album's songs. It also checks All songs rows, the back button, tapping the current tab again,
 * and that a relaunch reopens the last tab used.
 */
package com.renvetro.kmc.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MusicTabsTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void eachTabListsAndDrillsDownToItsSongs() throws Exception {
		Music.start(_tmp, false);
		// Tab 0 lists genres with their song counts; tabs 1, 2 and 5 hold artists, albums and
		// songs.
		assertEquals(asList("Pop | 2", "Rock | 2"), Music.rows());
		Music.tap("Rock");
		assertEquals(asList("All songs", "Bob", "Carol"), Music.names());
		Music.tap("Carol");
		assertEquals(asList("All songs", "Tides"), Music.names());
		Music.tap("Tides");
		assertEquals(asList("1 | Storm | 3:50"), Music.rows());

		Music.tab(1);
		assertEquals(asList("Alice", "Bob", "Carol"), Music.names());
		Music.tap("Bob");
		Music.tap("Roads");
		assertEquals(asList("1 | Night Drive | 4:00", "2 | Long Way | 3:30"), Music.rows());

		Music.tab(2);
		assertEquals(asList("First Light", "Roads", "Tides"), Music.names());
		Music.tap("Tides");
		assertEquals(asList("1 | Harbor | 3:10", "2 | Storm | 3:50"), Music.rows());

		Music.tab(5);
		// The songs tab sorts by title, not by file or track.
		assertEquals(asList("Evening Song", "Harbor", "Long Way", "Morning Song", "Night Drive", "Storm"), Music.names());
	}

	@Test
	public void allSongsRowsBackAndRetapReturnUpAndTheLastTabIsRestored() throws Exception {
		Music.start(_tmp, false);
		Music.tap("Pop");
		Music.tap("Alice");
		Host.top().onBackPressed();
		Host.run(300);
		// The All songs row under Pop lists each Pop song with its artist, album and time.
		Music.tap("All songs");
		assertEquals(asList("Morning Song | Alice | First Light | 3:00", "Evening Song | Alice | First Light | 3:20",
				"Harbor | Carol | Tides | 3:10"), Music.rows());
		Music.tab(0);
		assertEquals("Genres", Music.title());
		assertEquals(asList("Pop | 2", "Rock | 2"), Music.rows());

		Music.tab(1);
		Music.tap("Bob");
		Music.tap("All songs");
		assertEquals(asList("Night Drive | Bob | Roads | 4:00", "Long Way | Bob | Roads | 3:30"), Music.rows());
		Host.top().onBackPressed();
		Host.run(300);
		assertEquals("Bob", Music.title());

		Music.tab(2);
		Host.top().onBackPressed();
		Host.run(300);
		// Back on the albums tab closes the last screen, and the relaunch must open on Albums
		// again.
		assertNull(Host.top());
		Music.launch();
		assertEquals("Albums", Music.title());
	}
}
