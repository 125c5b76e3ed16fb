package com.renvetro.kmc.dap;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.renvetro.kmc.extpath.SDMountChecker;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.provider.MusicPlaylistColumn;
import com.renvetro.kmc.provider.VideoPlaylistColumn;
import com.renvetro.kmc.tools.PlaylistUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import stubs.Host;
import stubs.MediaStoreStub;

import static org.robolectric.Shadows.shadowOf;

/** The storage root the tests export to, filled with a known library, and waits on the app's results. */
class DapLibrary {
	/**
	 * Four songs in two albums and two genres, two videos, and an untagged song: its unknown album
	 * sorts first in the app's query but last in the database, so track ids and positions differ.
	 */
	private static final String[] ROWS = {
		"Music/Blue/1.mp3\taudio\tSky\tAnn\tBlue\tPop\t1\t180000\t",
		"Music/Blue/2.mp3\taudio\tSea\tAnn\tBlue\tPop\t2\t180000\t",
		"Music/Red/1.mp3\taudio\tFire\tBob\tRed\tRock\t1\t180000\t",
		"Music/Red/2.mp3\taudio\tRose\tBob\tRed\tRock\t2\t180000\t",
		"Music/demo.mp3\taudio\tDemo\t\t\t\t\t60000\t",
		"Video/a.mp4\tvideo\tClip A\t\t\t\t\t60000\tNews",
		"Video/b.mp4\tvideo\tClip B\t\t\t\t\t60000\tNews",
	};

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The storage root the app sees (the app keeps the first test's path), emptied. */
	static File root() throws Exception {
		File root = new File(SDMountChecker.getAllStoragePaths(app(), null)[0]);
		if (root.exists()) {
			Files.walk(root.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		}
		root.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		return root;
	}

	/** Fills root with the library, its playlists "Drive" and "Clips", analysed moods and, if asked, kmchelp.xml. */
	static File library(boolean helperXml) throws Exception {
		File root = root();
		for (String row : ROWS) {
			File f = new File(root, row.split("\t")[0]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] { 1 });
		}
		Files.write(new File(root, "media.tsv").toPath(), String.join("\n", ROWS).getBytes(StandardCharsets.UTF_8));
		MediaStoreStub.install(root);
		Host.boot();
		long drive = PlaylistUtils.createPlaylist(app(), "Drive");
		for (String path : new String[] { "Music/Red/2.mp3", "Music/Blue/1.mp3" }) {
			insert(MusicPlaylistColumn.Members.getContentUri(drive), "audio_id", 0, "title", "", "artist", "", "album", "",
					"album_id", 0, "duration", 0, "data", path(root, path), "is_music", 1);
		}
		Uri clips = insert(VideoPlaylistColumn.CONTENT_URI, "name", "Clips");
		for (String path : new String[] { "Video/b.mp4", "Video/a.mp4" }) {
			insert(VideoPlaylistColumn.Members.getContentUri(Long.parseLong(clips.getLastPathSegment())), "track_id", 0,
					"title", "", "artist", "", "album", "", "duration", 0, "path", path(root, path));
		}
		// song id, path, album, track, detail mood, chorus start and length (ms)
		Object[][] moods = { { 5, "Music/demo.mp3", "", 0, 1, -1, 0 }, { 3, "Music/Red/1.mp3", "Red", 1, 1, 83500, 20000 },
				{ 2, "Music/Blue/2.mp3", "Blue", 2, 5, 30000, 15000 } };
		for (Object[] m : moods) {
			insert(MoodsColumns.CONTENT_URI, "SONG_ID", m[0], "PATH", path(root, (String) m[1]), "ALBUM", m[2], "TRACK", m[3],
					"DETAIL_MOOD_ID", m[4], "SUMMARY_MOOD_ID", 0, "SABI_START", m[5], "SABI_DURATION", m[6]);
		}
		if (helperXml) {
			File xml = new File(root, "kenwood.dap/kmchelp.xml");
			xml.getParentFile().mkdirs();
			Files.write(xml.toPath(), ("<KmcHelp><Drive>" + entry("Folder", "Music", "MUSIC~1",
					entry("Folder", "Blue", "BLUE~1", entry("File", "1.mp3", "1~1.MP3", "") + entry("File", "2.mp3", "2~1.MP3", ""))
					+ entry("Folder", "Red", "RED~1", entry("File", "1.mp3", "1~1.MP3", "") + entry("File", "2.mp3", "2~1.MP3", ""))
					+ entry("File", "demo.mp3", "DEMO~1.MP3", "")) + "</Drive></KmcHelp>").getBytes(StandardCharsets.UTF_8));
		}
		return root;
	}

	static String path(File root, String relative) {
		return new File(root, relative).getAbsolutePath();
	}

	private static String entry(String tag, String name, String shortName, String inner) {
		return "<" + tag + " longname=\"" + name + "\" shortname=\"" + Base64.getEncoder().encodeToString(shortName.getBytes())
				+ "\">" + inner + "</" + tag + ">";
	}

	private static Uri insert(Uri uri, Object... keyValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < keyValues.length; i += 2) {
			v.putObject((String) keyValues[i], keyValues[i + 1]);
		}
		return app().getContentResolver().insert(uri, v);
	}

	/** Catches the DAP_OUTPUT_FINISHED result; -1 until it comes. */
	static int[] finishResult() {
		int[] result = { -1 };
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = intent.getIntExtra("DAP_PRM_FINISH_RESULT", -1);
			}
		}, new IntentFilter("DAP_OUTPUT_FINISHED"));
		return result;
	}

	/** Lets the device run (up to a minute of real time) until done is true. */
	static void runUntil(java.util.function.BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Host.run(100);
			Thread.sleep(20);
		}
	}

	/** Whether a notification titled with the string res is showing. */
	static boolean notified(int res) {
		for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (app().getString(res).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				return true;
			}
		}
		return false;
	}
}
