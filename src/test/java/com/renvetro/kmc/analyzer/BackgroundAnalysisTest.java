/*
 * Robolectric tests that background mood analysis fills the moods table for every installed song,
 * including a song that joins the media store after an earlier run has finished. Each test builds
 * its library with Songs.install. It then switches analysis on, either through the settings screen
 * or through the shared preference plus an info update broadcast. Finally it polls Songs.moods and
 * Songs.running until the analyzer has stopped.
 */
package com.renvetro.kmc.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renvetro.kmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.MediaStoreStub;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAnalysisTest {
	@Test
	public void turningBackgroundAnalysisOnFillsTheMoodsOfEverySong() throws Exception {
		Songs.install(4, false);
		Songs.tickBackgroundAnalysis();
		// Waits for four rows and a stopped analyzer, giving up after 60 seconds of real time, so
		// the assertions below report whatever is missing.
		Songs.until(() -> Songs.moods().size() == 4 && !Songs.running(), 60);

		List<long[]> moods = Songs.moods();
		assertEquals(4, moods.size());
		Set<Long> results = new HashSet<>();
		for (long[] m : moods) {
			assertTrue(m[1] >= 1 && m[1] <= 13);
			assertTrue(m[2] >= 0 && m[2] < m[4]);
			assertEquals(30000, m[3]);
			// Each song's bytes differ, so each should get its own result; the mood stays below
			// 100, so start*100+mood is unique per pair, e.g. start 1200 and mood 7 give 120007.
			results.add(m[2] * 100 + m[1]);
		}
		assertEquals(4, results.size());
	}

	@Test
	public void aSongAddedAfterAnotherWentIsAnalyzedToo() throws Exception {
		File folder = Songs.install(4, false);
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.prefs_background_analyzing_mode_key), true).commit();
		app.sendBroadcast(new Intent("com.renvetro.kmc.INFO_UPDATE_REQUEST_MSG"));
		Songs.until(() -> Songs.moods().size() == 4 && !Songs.running(), 40);

		// Song 2 is no longer music (a video took its id) and song 5 is new: four songs and four moods again.
		Files.write(new File(folder, "5.mp3").toPath(), new byte[19000]);
		String tsv = new String(Files.readAllBytes(new File(folder, "media.tsv").toPath()), "UTF-8");
		tsv = tsv.replace("2.mp3\taudio", "2.mp3\tvideo") + "5.mp3\taudio\tSong 5\tArtist 1\tAlbum 1\tPop\t5\t240000\t\n";
		Files.write(new File(folder, "media.tsv").toPath(), tsv.getBytes("UTF-8"));
		MediaStoreStub.install(folder);
		app.sendBroadcast(new Intent("com.renvetro.kmc.INFO_UPDATE_REQUEST_MSG"));
		Songs.until(() -> Songs.moods().stream().anyMatch(m -> m[0] == 5) && !Songs.running(), 40);

		assertTrue(Songs.moods().stream().anyMatch(m -> m[0] == 5));
	}
}
