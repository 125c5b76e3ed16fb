package com.renvetro.kmc.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAnalysisTest {
	@Test
	public void turningBackgroundAnalysisOnFillsTheMoodsOfEverySong() throws Exception {
		Songs.install(4, false);
		Songs.tickBackgroundAnalysis();
		Songs.until(() -> Songs.moods().size() == 4 && !Songs.running(), 60);

		List<long[]> moods = Songs.moods();
		assertEquals(4, moods.size());
		Set<Long> results = new HashSet<>();
		for (long[] m : moods) {
			assertTrue(m[1] >= 1 && m[1] <= 13);
			assertTrue(m[2] >= 0 && m[2] < m[4]);
			assertEquals(30000, m[3]);
			results.add(m[2] * 100 + m[1]);
		}
		assertEquals(4, results.size());
	}
}
