/*
 * Runs the app under Robolectric against a temporary media folder, using Start. One test writes
 * three songs to media.tsv and checks that the list screen opens and that its artists and songs
 * tabs show them. The other checks that touching the splash opens the list activity and that the
 * same instance stays on top afterwards.
 */
package com.renvetro.kmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void startShowsThreeSongsOfTwoArtists() throws Exception {
		File folder = _tmp.newFolder("media");
		// Each line is tab-separated, as media.tsv is written below; the first field is the file
		// name, which is also used to create the file.
		String[] songs = {
			"a.mp3\taudio\tMorning Song\tAlice\tFirst Light\tPop\t1\t180000\t",
			"b.mp3\taudio\tEvening Song\tAlice\tFirst Light\tPop\t2\t200000\t",
			"c.mp3\taudio\tNight Drive\tBob\tRoads\tRock\t1\t240000\t",
		};
		for (String song : songs) {
			// Creates a file under each listed name so that every media entry names an existing
			// file.
			Files.write(new File(folder, song.split("\t")[0]).toPath(), new byte[] { 1, 2, 3 });
		}
		Files.write(new File(folder, "media.tsv").toPath(), String.join("\n", songs).getBytes("UTF-8"));

		List<String> lines = Start.start(folder);
		String screen = String.join("\n", lines);
		assertEquals("screen MusicTabListActivity", lines.get(0));
		String artists = section(screen, "tab artists"), songsTab = section(screen, "tab songs");
		assertTrue(screen, artists.contains("Alice") && artists.contains("Bob"));
		assertTrue(screen, songsTab.contains("Morning Song") && songsTab.contains("Evening Song") && songsTab.contains("Night Drive"));
	}

	@Test
	public void touchingTheSplashOpensTheListOnce() throws Exception {
		File folder = _tmp.newFolder("media");
		Files.write(new File(folder, "media.tsv").toPath(), new byte[0]);
		Start.launch(folder);
		Host.run(500);
		// Sends a single ACTION_DOWN at (10, 10) to the splash's touch area, with no matching
		// ACTION_UP.
		Host.top().findViewById(R.id.layoutSplashTouchArea).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Host.run(500);
		Activity list = Host.top();
		assertEquals("MusicTabListActivity", list.getClass().getSimpleName());
		// After three more seconds, assertSame proves the same instance is still on top, so no
		// later start replaced it with a second list.
		Host.run(3000);
		assertSame(list, Host.top());
	}

	/** A tab's lines, from its heading to the next tab. */
	private static String section(String screen, String heading) {
		// Searching with a leading newline skips matches inside row text. The end search starts
		// past start, and when no later tab exists the section runs to the end. Example: "screen
		// X\ntab artists *\n  Alice\ntab songs" gives "\ntab artists *\n  Alice".
		int start = screen.indexOf("\n" + heading);
		int end = screen.indexOf("\ntab ", start + 1);
		return start < 0 ? "" : screen.substring(start, end < 0 ? screen.length() : end);
	}
}
