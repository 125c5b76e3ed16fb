/*
 * Robolectric tests of the DAP export, which is started from the settings screen, by a finished
 * analysis, or directly. Each test waits for the DAP_OUTPUT_FINISHED result and then parses the
 * written database with the nested Dap reader. The reader follows little-endian offsets from a TOC
 * at byte 64 to fixed-size records whose strings live in separate tables.
 */
package com.renvetro.kmc.dap;

import static com.renvetro.kmc.dap.DapLibrary.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.PreferencesActivity;
import com.renvetro.kmc.receivers.ServiceStarter;
import com.renvetro.kmc.tools.MoodsUtils;
import com.renvetro.kmc.views.ConfirmPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class DapExportTest {

	@Test
	public void manualExportWritesTheLibraryWithShortNamesFromTheHelperXml() throws Exception {
		File root = DapLibrary.library(true);
		// Registered before the export starts, so that the finish broadcast is caught.
		int[] result = DapLibrary.finishResult();
		confirmManualOutput();
		DapLibrary.runUntil(() -> result[0] >= 0);

		assertEquals(DapService.RESULT_OK, result[0]);
		assertTrue(DapLibrary.notified(R.string.notification_dap_output_finished));
		Dap dap = new Dap(new File(root, "kenwood.dap/kenwood.dap"));
		assertEquals("KWDB", dap.string(0, 4, StandardCharsets.US_ASCII));
		assertEquals(5, dap.u16(8));
		// names skips records holding no track; the default genre, artist and album names belong
		// to the untagged Demo and come last.
		assertEquals(List.of("Pop", "Rock", app().getString(R.string.default_dap_genre_name)), dap.names(7, dap.u16(12)));
		assertEquals(List.of("Ann", "Bob", app().getString(R.string.default_dap_artist_name)), dap.names(11, dap.u16(16)));
		assertEquals(List.of("Blue", "Red", app().getString(R.string.default_dap_album_name)), dap.names(15, dap.u16(20)));
		Map<String, String> shortNames = new HashMap<>();
		List<String> titles = dap.titles();
		for (int i = 0; i < titles.size(); i++) {
			// Joins the short folder at record offset 28, in the table at TOC 2, with the short
			// file at offset 36, in TOC 3, e.g. "/MUSIC~1/RED~1/" + "1~1.MP3".
			shortNames.put(titles.get(i), dap.str(dap.track(i) + 28, dap.toc(2)) + dap.str(dap.track(i) + 36, dap.toc(3)));
		}
		assertEquals(Map.of("Sky", "/MUSIC~1/BLUE~1/1~1.MP3", "Sea", "/MUSIC~1/BLUE~1/2~1.MP3", "Fire", "/MUSIC~1/RED~1/1~1.MP3",
				"Rose", "/MUSIC~1/RED~1/2~1.MP3", "Demo", "/MUSIC~1/DEMO~1.MP3"), shortNames);
		// Fire's stored chorus start is 83500 ms, and the database keeps it as whole seconds, 83.
		assertEquals(83, dap.u32(dap.track(titles.indexOf("Fire")) + 8)); // chorus start, s

		String mood1 = MoodsUtils.getMoodName(app(), 1), mood5 = MoodsUtils.getMoodName(app(), 5);
		List<String> songs1 = List.of("Demo", "Fire"), songs5 = List.of("Sea");
		// Alongside the user list Drive, which keeps its inserted order of Red/2 then Blue/1, each
		// used detail mood becomes a playlist named after it.
		assertEquals(Map.of("Drive", List.of("Rose", "Sky"), mood1, songs1, mood5, songs5), dap.playlists());
		Map<String, List<String>> moods = dap.exLists(0);
		// Group 0 also holds detail moods with no songs; only the filled ones are compared.
		moods.values().removeIf(List::isEmpty);
		assertEquals(Map.of(mood1, songs1, mood5, songs5), moods);
		// Every mood row was stored with SUMMARY_MOOD_ID 0, yet Sea lands in summary 1, so the
		// export groups songs by each detail mood's summary. All four summary lists appear, two of
		// them empty.
		assertEquals(Map.of(MoodsUtils.getSummaryMoodName(app(), 0), songs1, MoodsUtils.getSummaryMoodName(app(), 1), songs5,
				MoodsUtils.getSummaryMoodName(app(), 2), List.of(), MoodsUtils.getSummaryMoodName(app(), 3), List.of()), dap.exLists(1));
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void manualExportInJapanAfterItsCautionAlsoWritesMusicAndVideoDatabases() throws Exception {
		File root = DapLibrary.library(false);
		int[] result = DapLibrary.finishResult();
		confirmManualOutput();
		// The Japanese locale adds a caution dialog after the first confirmation; its positive
		// button lets the export go on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DapLibrary.runUntil(() -> result[0] >= 0);

		assertEquals(DapService.RESULT_OK, result[0]);
		assertTrue(DapLibrary.notified(R.string.notification_navi_dap_output_finished));
		Dap music = new Dap(new File(root, "kenwood.dap/music.dap"));
		assertEquals("KWDB", music.string(0, 4, StandardCharsets.US_ASCII));
		assertEquals(5, music.u16(8));
		Dap video = new Dap(new File(root, "kenwood.dap/video.dap"));
		assertEquals(List.of("Clip A", "Clip B"), video.titles());
		assertEquals(Map.of("Clips", List.of("Clip B", "Clip A")), video.playlists());
	}

	@Test
	public void exportWithoutMountedStorageReportsFailure() throws Exception {
		File root = DapLibrary.root();
		Host.boot();
		// Storage reports unmounted after boot, so the directly started service ends with
		// RESULT_NG and writes nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		int[] result = DapLibrary.finishResult();
		app().startService(new Intent(app(), DapService.class));
		DapLibrary.runUntil(() -> result[0] >= 0);

		assertEquals(DapService.RESULT_NG, result[0]);
		assertTrue(DapLibrary.notified(R.string.notification_dap_output_canceled));
		assertFalse(new File(root, "kenwood.dap/kenwood.dap").exists());
	}

	@Test
	public void autoExportFollowsAFinishedAnalysisUnlessTheStorageIsUnmounted() throws Exception {
		File root = DapLibrary.library(true);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(R.string.prefs_dap_output_mode_key), true).commit();
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// With automatic output on, a finished analysis schedules one alarm rather than exporting
		// at once.
		app().sendBroadcast(new Intent("com.renvetro.kmc.ANALYZE_FINISH_MSG"));
		Host.run(100);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Host.run(100);
		// as the system delivers it (Robolectric's manifest receivers lack their file: data filter)
		new ServiceStarter().onReceive(app(), new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(root)));
		Host.run(100);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		int[] result = DapLibrary.finishResult();
		// Once storage is mounted again, a new finished analysis leads all the way to a written
		// kenwood.dap.
		app().sendBroadcast(new Intent("com.renvetro.kmc.ANALYZE_FINISH_MSG"));
		DapLibrary.runUntil(() -> result[0] >= 0);
		assertEquals(DapService.RESULT_OK, result[0]);
		assertTrue(new File(root, "kenwood.dap/kenwood.dap").isFile());
	}

	/** Opens the settings and confirms "output manually", as the user does. */
	private static void confirmManualOutput() throws Exception {
		app().startActivity(new Intent(app(), PreferencesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Host.run(100);
		PreferencesActivity settings = (PreferencesActivity) Host.top();
		ConfirmPreference manual = (ConfirmPreference) settings.findPreference(settings.getString(R.string.prefs_dap_output_manually_key));
		// performClick opens the ConfirmPreference dialog, whose positive button confirms, and
		// Host.run then lets the started work proceed.
		manual.performClick(settings.getPreferenceScreen());
		((AlertDialog) manual.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
	}

	/** Reads a written database as far as the builders lay it out: header, TOC pointers, records, string tables. */
	private static class Dap {
		private final ByteBuffer _b;

		Dap(File file) throws Exception {
			// Reads the whole file into memory as little-endian; every offset below is an absolute
			// byte position.
			_b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		}

		int u16(int at) {
			return _b.getShort(at) & 0xFFFF;
		}

		int u32(int at) {
			return _b.getInt(at);
		}

		String string(int at, int length, java.nio.charset.Charset charset) {
			return new String(_b.array(), at, length, charset);
		}

		/** TOC pointer i (0 track info, 1 titles, 2/3 short folders/files, 7 genres, 11 artists, 15 albums, 20 playlists). */
		int toc(int i) {
			// Entries are four bytes each from byte 64, so toc(7) reads the int at 92.
			return u32(64 + 4 * i);
		}

		/** The string a DAPSTR at "at" names in the table at "table", without its terminator. */
		String str(int at, int table) {
			// A DAPSTR holds a u16 byte length including the terminator at +0, the char size at +2
			// and the table offset at +4. For example, "Pop" in UTF-16LE has length 8 and size 2,
			// so 6 bytes are read.
			int size = u16(at + 2);
			return string(table + u32(at + 4), u16(at) - size, size == 2 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
		}

		int track(int position) {
			// Track records are 64 bytes, so track(2) starts 128 bytes past TOC 0.
			return toc(0) + 64 * position;
		}

		List<String> titles() {
			List<String> titles = new ArrayList<>();
			for (int i = 0; i < u16(8); i++) {
				titles.add(str(track(i) + 20, toc(1)));
			}
			return titles;
		}

		/** The names of the records at TOC pointer i that hold tracks (the name table follows at i + 1). */
		List<String> names(int i, int count) {
			List<String> names = new ArrayList<>();
			for (int r = 0; r < count; r++) {
				// Records are 16 bytes, with a u16 track count at +10.
				if (u16(toc(i) + 16 * r + 10) > 0) {
					names.add(str(toc(i) + 16 * r, toc(i + 1)));
				}
			}
			return names;
		}

		/** Each playlist's name and the titles of the tracks its entries name. */
		Map<String, List<String>> lists(int info, int count, int names, int entries) {
			Map<String, List<String>> lists = new HashMap<>();
			for (int r = 0; r < count; r++) {
				List<String> titles = new ArrayList<>();
				for (int k = 0; k < u16(info + 16 * r + 10); k++) {
					// Each entry is a u16 track position, two bytes apart, read from the record's
					// u32 offset at +12 into the entries table.
					titles.add(str(track(u16(entries + u32(info + 16 * r + 12) + 2 * k)) + 20, toc(1)));
				}
				lists.put(str(info + 16 * r, names), titles);
			}
			return lists;
		}

		Map<String, List<String>> playlists() {
			// Takes the count from the u16 at header byte 24, the names from the table at TOC 21
			// and the entries from TOC 22.
			return lists(toc(20), u16(24), toc(21), toc(22));
		}

		/** Extended playlist group g, found through the extended browsing TOC. */
		Map<String, List<String>> exLists(int g) {
			// Group headers are 32 bytes each and start at the u32 at byte 108 of the table at TOC
			// 27. Each header gives the info at +4, the count at +10, the names at +12 and the
			// entries at +20.
			int header = u32(toc(27) + 4 + 13 * 8) + 32 * g;
			return lists(u32(header + 4), u16(header + 10), u32(header + 12), u32(header + 20));
		}
	}
}
