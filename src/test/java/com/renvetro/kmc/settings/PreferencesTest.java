/*
 * Drives the settings screen on a simulated phone. Each test starts the app, opens the setup menu
 * from the music list's sliding menu, taps preferences by key and checks what the choices change,
 * such as view visibility, running services, set alarms or the top activity. A Host.run follows
 * each step so queued work and screen changes settle first.
 */
package com.renvetro.kmc.settings;

import static com.renvetro.kmc.settings.Device.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.mhl.MHLEventServerService;
import com.renvetro.kmc.music.activities.MusicTabListActivity;
import com.renvetro.kmc.tools.ServiceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.util.Arrays;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Test
	public void visualEffectPlayerAndWidgetChoicesChangeTheScreens() throws Exception {
		MusicTabListActivity list = Device.start();
		assertEquals(View.VISIBLE, list.findViewById(R.id.jump_player_button).getVisibility());
		Device.menu(list, 0);
		PreferenceActivity prefs = (PreferenceActivity) Host.top();
		Device.tap(prefs, R.string.prefs_visual_effect_mode_key);
		Device.tap(prefs, R.string.prefs_player_select_key);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Index 1 is the second entry of the player choice dialog.
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		Device.tap(prefs, R.string.prefs_widget_select_background_key);
		choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.getAdapter().getView(2, null, choices).performClick();
		// The widget background is stored as soon as its row is clicked, before the settings
		// screen closes.
		assertEquals(PreferenceUtilities.WIDGET_BACK_TYPE_50, PreferenceUtilities.getWidgetBackgroundType(prefs));
		prefs.onBackPressed();
		Host.run(500);
		// Visibility is read only after going back and running 500 ms, once the list has resumed
		// with the new choices.
		assertEquals(View.GONE, list.findViewById(R.id.jump_player_button).getVisibility());
		list.finish();
		Host.run(100);
		// Relaunching after finishing the list checks that the launcher still opens the music
		// list.
		Device.launch();
		Host.run(200);
		assertEquals("MusicTabListActivity", name(Host.top()));
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void analysisExportAndMhlChoicesChangeTheServices() throws Exception {
		// Bluetooth is enabled before Device.start so the app finds it on from its first launch.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MusicTabListActivity list = Device.start();
		// The empty helper file exists from before the first tap until menu row 2 has run.
		File helper = new File(Environment.getExternalStorageDirectory(), "kenwood.dap/kmchelp.xml");
		helper.getParentFile().mkdirs();
		helper.createNewFile();
		Device.menu(list, 0);
		PreferenceActivity prefs = (PreferenceActivity) Host.top();
		Device.tap(prefs, R.string.prefs_background_analyzing_mode_key);
		Device.tap(prefs, R.string.prefs_dap_output_mode_key);
		Device.tap(prefs, R.string.prefs_mhl_connection_display_key);
		assertTrue(ServiceUtils.isStartedService(prefs, MHLEventServerService.class));

		prefs.onBackPressed();
		Host.run(500);
		Device.menu(list, 2);
		helper.delete();
		// Device.scheduled sorts its strings, so component names, which start with a dot, come
		// before the broadcast action. This path schedules the analyzer with option 0.
		assertEquals(Arrays.asList(".analyzer.SongAnalyzer 0", ".dap.DapService", ".video.services.PlaylistCheckerService",
				"com.renvetro.kmc.MEDIA_SCANNER_FINISHED_MSG"), Device.scheduled());
	}

	@Test
	public void preferencesOpenedWithStorageUnmountedAskForItAndReturnOnceMounted() throws Exception {
		MusicTabListActivity list = Device.start();
		// Android shows its storage as unmounted to an app that lacks the storage permission.
		shadowOf(Device.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Device.menu(list, 0);
		// With storage unmounted, the menu opens NoOperationActivity instead of the settings, and
		// that screen asks for the write permission.
		Activity noOperation = Host.top();
		assertEquals("NoOperationActivity", name(noOperation));
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(noOperation).getLastRequestedPermission().requestedPermissions[0]);

		// The user grants it in the dialog over the screen, which pauses it and resumes it with the result.
		shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		// Pause, result, resume is the order Android uses when a permission dialog closes over an
		// activity.
		instrumentation.callActivityOnPause(noOperation);
		noOperation.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		instrumentation.callActivityOnResume(noOperation);
		Host.run(500);
		// With the grant and mounted storage, the resumed screen moves on to the settings.
		assertEquals("PreferencesActivity", name(Host.top()));
	}
}
