/*
 * Checks that after a song file is deleted, an info update request removes that song's mood row
 * even with background analysis switched off, and leaves the other rows untouched.
 */
package com.renvetro.kmc.analyzer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renvetro.kmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoodVacuumTest {
	@Test
	public void anInfoUpdateAfterAFileIsDeletedRemovesItsMood() throws Exception {
		File folder = Songs.install(4, false);
		Application app = RuntimeEnvironment.getApplication();
		String key = app.getString(R.string.prefs_background_analyzing_mode_key);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
		app.sendBroadcast(new Intent("com.renvetro.kmc.INFO_UPDATE_REQUEST_MSG"));
		Songs.until(() -> Songs.moods().size() == 4 && !Songs.running(), 40);
		assertEquals(4, Songs.moods().size());

		new File(folder, "2.mp3").delete();
		// Analysis is switched off first, so the drop in rows must come from the update request
		// alone.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, false).commit();
		app.sendBroadcast(new Intent("com.renvetro.kmc.INFO_UPDATE_REQUEST_MSG"));
		Songs.until(() -> Songs.moods().size() == 3, 20);

		List<long[]> moods = Songs.moods();
		assertEquals(3, moods.size());
		// moods() sorts by SONG_ID, so the survivors read 1, 3, 4, with song 2, whose file was
		// deleted, gone.
		assertEquals(1, moods.get(0)[0]);
		assertEquals(3, moods.get(1)[0]);
		assertEquals(4, moods.get(2)[0]);
	}
}
