/*
 * Checks that updating the media info rebuilds the genres list, so that a song added with an empty
 * genre appears under an Unknown genre row, which drills down through its artist and album to the
 * song.
 */
package com.renvetro.kmc.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicGenresTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void infoUpdateRebuildsGenresWithAnUnknownRow() throws Exception {
		Music.start(_tmp, false);
		assertEquals(asList("Pop | 2", "Rock | 2"), Music.rows());

		// The genre field is empty (two adjacent tabs), and 100000 ms shows as 1:40.
		Music.media(_tmp, "d1.mp3\taudio\tQuiet\tDan\tSolo\t\t1\t100000\t");
		Music.slide("Update info");
		assertTrue(Music.until(() -> Music.rows(Music.list()).contains("Unknown genre | 1")));
		assertEquals(asList("Pop | 2", "Rock | 2", "Unknown genre | 1"), Music.rows());
		Music.tap("Unknown genre");
		Music.tap("Dan");
		Music.tap("Solo");
		assertEquals(asList("1 | Quiet | 1:40"), Music.rows());
	}
}
