/*
 * Sends the app the system broadcasts for storage state, media scans and battery level through
 * Device.broadcast. It then checks the top screen, the alarms set and whether song analysis runs.
 * Storage events go through the storage helper, which changes the reported state first so
 * receivers reading Environment see it.
 */
package com.renvetro.kmc.settings;

import static com.renvetro.kmc.settings.Device.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.analyzer.SongAnalyzer;
import com.renvetro.kmc.tools.ServiceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StorageEventsTest {
	@Test
	public void unmountingStorageShowsNoOperationAndMountingReturnsToTheList() throws Exception {
		Device.start();
		// Unmounting alone moves the app onto NoOperationActivity. Getting back needs the mount
		// followed by the scanner start and finish broadcasts, in the order Android sends them.
		storage(Environment.MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_UNMOUNTED);
		assertEquals("NoOperationActivity", name(Host.top()));
		storage(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_SCANNER_STARTED, Intent.ACTION_MEDIA_SCANNER_FINISHED);
		assertEquals("MusicTabListActivity", name(Host.top()));
	}

	@Test
	public void mediaScanFinishedOnTheMountedStorageSchedulesPlaylistCheckAnalysisAndDapExport() throws Exception {
		Device.start();
		Application app = Device.app();
		// DAP output is turned on with commit, which writes before returning, so the setting is in
		// place when the broadcast arrives.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.prefs_dap_output_mode_key), true).commit();
		File storage = Environment.getExternalStorageDirectory(), help = new File(storage, "kenwood.dap/kmchelp.xml");
		help.getParentFile().mkdirs(); // the PC helper's short-name database, which the export needs
		Files.write(help.toPath(), "<root/>".getBytes());
		// The storage root as data URI is what lets Device.broadcast hand the intent to receivers
		// whose manifest filter needs data.
		Device.broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(storage)));
		// A media scan schedules the analyzer with option 2, where the settings path schedules
		// option 0; the other three entries are the same.
		assertEquals(Arrays.asList(".analyzer.SongAnalyzer 2", ".dap.DapService", ".video.services.PlaylistCheckerService",
				"com.renvetro.kmc.MEDIA_SCANNER_FINISHED_MSG"), Device.scheduled());
	}

	@Test
	public void batteryLowPausesTheAnalysisAndBatteryOkayResumesIt() throws Exception {
		Device.start();
		Application app = Device.app();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.prefs_background_analyzing_mode_key), true).commit();
		// The analyzer is started with option 0, and 50 ms lets it begin before the battery
		// warning arrives.
		app.startService(new Intent(app, SongAnalyzer.class).putExtra("ANALYZE_OPTION", 0));
		Host.run(50);
		Device.broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		Host.run(500);
		assertTrue(PreferenceUtilities.getLowBatteryPauseFlag(app));
		assertFalse(ServiceUtils.isStartedService(app, SongAnalyzer.class));

		Device.broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		Host.run(100);
		assertFalse(PreferenceUtilities.getLowBatteryPauseFlag(app));
		assertTrue(ServiceUtils.isStartedService(app, SongAnalyzer.class));
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// The started-services list also holds the test's own start, so only the last entry, from
		// the battery-okay handling, is checked for option 0.
		assertEquals(0, started.get(started.size() - 1).getIntExtra("ANALYZE_OPTION", -1));
	}

	/** Sets the storage state and sends the broadcasts Android sends for it. */
	private static void storage(String state, String... actions) throws Exception {
		ShadowEnvironment.setExternalStorageState(state);
		for (String action : actions) {
			// Each action carries the storage directory as data and gets 200 ms before the next,
			// so one receiver's work settles before the following broadcast.
			Device.broadcast(new Intent(action, Uri.fromFile(Environment.getExternalStorageDirectory())));
			Host.run(200);
		}
	}
}
