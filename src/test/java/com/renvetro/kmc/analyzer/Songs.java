package com.renvetro.kmc.analyzer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.PreferencesActivity;
import com.renvetro.kmc.extpath.SDMountChecker;
import com.renvetro.kmc.music.activities.MusicTabListActivity;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.tools.ServiceUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.MediaStoreStub;

/** Songs of different bytes on mounted external storage, and what the tests read back. */
class Songs {
	/** Installs the media store over songs "Song 1".."Song n" (n+1 listed, its file missing if missing). */
	static File install(int n, boolean missing) throws Exception {
		// The app keeps the storage path in static fields from the test that first loaded them: stay there.
		File folder = new File(SDMountChecker.getAllStoragePaths(RuntimeEnvironment.getApplication(), null)[0], "Music");
		ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
		folder.mkdirs();
		for (File f : folder.listFiles()) {
			f.delete();
		}
		StringBuilder tsv = new StringBuilder();
		for (int i = 1; i <= n + (missing ? 1 : 0); i++) {
			tsv.append(i + ".mp3\taudio\tSong " + i + "\tArtist " + i % 2 + "\tAlbum " + i % 2 + "\tPop\t" + i + "\t" + (140000 + 20000 * i) + "\t\n");
			byte[] bytes = new byte[4000 + 3000 * i];
			new Random(i).nextBytes(bytes);
			if (i <= n) {
				Files.write(new File(folder, i + ".mp3").toPath(), bytes);
			}
		}
		Files.write(new File(folder, "media.tsv").toPath(), tsv.toString().getBytes("UTF-8"));
		MediaStoreStub.install(folder);
		Host.boot();
		return folder;
	}

	/** Lets device time pass until done holds, for at most seconds of real time. */
	static void until(BooleanSupplier done, int seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Host.run(500);
		}
	}

	/** Rows of the moods table by song: SONG_ID, DETAIL_MOOD_ID, SABI_START, SABI_DURATION, DURATION. */
	static List<long[]> moods() {
		List<long[]> rows = new ArrayList<>();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MoodsColumns.CONTENT_URI,
				new String[] { "SONG_ID", "DETAIL_MOOD_ID", "SABI_START", "SABI_DURATION", "DURATION" }, null, null, "SONG_ID")) {
			while (c.moveToNext()) {
				rows.add(new long[] { c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4) });
			}
		}
		return rows;
	}

	/** Whether SongAnalyzer runs. */
	static boolean running() {
		return ServiceUtils.isStartedService(RuntimeEnvironment.getApplication(), SongAnalyzer.class);
	}

	/** Ticks "analyze songs in the background" in the settings screen. */
	static void tickBackgroundAnalysis() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(new Intent(app, PreferencesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Host.run(1000);
		ListView list = ((PreferenceActivity) Host.top()).getListView();
		String key = app.getString(R.string.prefs_background_analyzing_mode_key);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Preference && key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
	}

	/** Analyzes the song of that title from its context menu in the songs tab, till the analyzer stops. */
	static void analyzeFromItsMenu(String title) throws Exception {
		ListView list = openTab(MusicTabListActivity.TAB_SONGS);
		int row = 0;
		while (!row(list, row).contains(title)) {
			row++;
		}
		menu(list, row, RuntimeEnvironment.getApplication().getString(R.string.context_menu_analyze_song));
		until(() -> !moods().isEmpty() && !running(), 20);
	}

	/** Opens the music list on the given tab; returns its list. */
	static ListView openTab(int tab) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(new Intent(app, MusicTabListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Host.run(2000);
		TabHost tabs = (TabHost) Host.top().findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(tab).performClick();
		Host.run(1000);
		return list(Host.top());
	}

	/** The list shown in the music list's content. */
	static ListView list(Activity screen) {
		return (ListView) shown(screen.findViewById(R.id.content), R.id.list_view);
	}

	/** Taps row i of list; returns the list shown then. */
	static ListView tap(ListView list, int i) throws Exception {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		Host.run(1000);
		return list(Host.top());
	}

	/** Opens the context menu of row i and picks its item titled item. */
	static void menu(ListView list, int i, String item) throws Exception {
		Host.top().openContextMenu(list.getChildAt(i - list.getFirstVisiblePosition()));
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int k = 0; k < items.getCount(); k++) {
			if (item.equals(String.valueOf(items.getItemAtPosition(k)))) {
				items.performItemClick(null, k, k);
			}
		}
		Host.run(500);
	}

	/** The visible texts of row i. */
	static String row(ListView list, int i) {
		List<String> out = new ArrayList<>();
		texts(list.getAdapter().getView(i, null, list), out);
		return String.join(" | ", out);
	}

	private static View shown(View v, int id) {
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void texts(View v, List<String> out) {
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				out.add(((TextView) v).getText().toString());
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
