/*
 * Checks that analyzing one song from the songs tab context menu stores exactly one mood row, for
 * that song, with a detail mood from 1 to 13 and a chorus start inside its duration.
 */
package com.renvetro.kmc.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SingleSongAnalysisTest {
	@Test
	public void analyzingOneSongFromItsContextMenuStoresOnlyItsMood() throws Exception {
		Songs.install(4, false);
		Songs.analyzeFromItsMenu("Song 3");

		List<long[]> moods = Songs.moods();
		assertEquals(1, moods.size());
		assertEquals(3, moods.get(0)[0]);
		assertTrue(moods.get(0)[1] >= 1 && moods.get(0)[1] <= 13);
		assertTrue(moods.get(0)[2] >= 0 && moods.get(0)[2] < moods.get(0)[4]);
	}
}
