package com.renvetro.kmc.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.extpath.SDMountChecker;
import com.renvetro.kmc.music.activities.MusicTabListActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.Host;
import stubs.MediaStoreStub;

/** A phone with two songs on its storage, started from the launcher, and what a user does on it. */
class Device {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app as the launcher does; returns the music list it opens. */
	static MusicTabListActivity start() throws Exception {
		// The app keeps the storage path of the JVM's first test in static fields: all tests use that one.
		File root = new File(SDMountChecker.getAllStoragePaths(app(), null)[0]), folder = new File(root, "Music");
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		folder.mkdirs();
		String tsv = "1.mp3\taudio\tSong 1\tAlice\tAlbum\tPop\t1\t180000\t\n2.mp3\taudio\tSong 2\tBob\tAlbum\tPop\t2\t200000\t\n";
		for (int i = 1; i <= 2; i++) {
			Files.write(new File(folder, i + ".mp3").toPath(), new byte[8000 * i]);
		}
		Files.write(new File(folder, "media.tsv").toPath(), tsv.getBytes("UTF-8"));
		MediaStoreStub.install(folder);
		Host.boot();
		launch();
		Host.run(2500);
		return (MusicTabListActivity) Host.top();
	}

	static void launch() {
		app().startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Opens the list's sliding menu, drawing frames while it slides, and taps that row of its setup menu. */
	static void menu(MusicTabListActivity list, int row) throws Exception {
		list.toggleSlidingMenu();
		View decor = list.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			Host.run(50);
			decor.draw(new Canvas(frame));
		}
		ListView menu = (ListView) list.findViewById(R.id.sliding_menu_setup_search);
		menu.getAdapter().getView(row, null, menu).performClick();
		Host.run(100);
	}

	/** Taps the preference of that key on the settings screen. */
	static void tap(PreferenceActivity prefs, int key) throws Exception {
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && prefs.getString(key).equals(((Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		Host.run(200);
	}

	/**
	 * Sends a broadcast as Android does. Robolectric registers the manifest's receivers by action
	 * only, so those whose filter matches an intent with data get it here.
	 */
	static void broadcast(Intent intent) throws Exception {
		app().sendBroadcast(intent);
		if (intent.getData() != null) {
			for (ResolveInfo r : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
				((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app(), intent);
			}
		}
	}

	/** What the alarms set will start: service and analysis option, or broadcast action. */
	static List<String> scheduled() {
		List<String> out = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			out.add(i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName() + (i.hasExtra("ANALYZE_OPTION") ? " " + i.getIntExtra("ANALYZE_OPTION", -1) : ""));
		}
		Collections.sort(out);
		return out;
	}

	static String name(Activity a) {
		return a == null ? null : a.getClass().getSimpleName();
	}
}
