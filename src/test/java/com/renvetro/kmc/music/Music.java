package com.renvetro.kmc.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvetro.kmc.R;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.MediaStoreStub;

/** The music of the tests (six songs, three artists, two genres, one .m3u) and what a user does on the list screen. */
final class Music {
	static final String[] SONGS = {
		"a1.mp3\taudio\tMorning Song\tAlice\tFirst Light\tPop\t1\t180000\t",
		"a2.mp3\taudio\tEvening Song\tAlice\tFirst Light\tPop\t2\t200000\t",
		"b1.mp3\taudio\tNight Drive\tBob\tRoads\tRock\t1\t240000\t",
		"b2.mp3\taudio\tLong Way\tBob\tRoads\tRock\t2\t210000\t",
		"c1.mp3\taudio\tHarbor\tCarol\tTides\tPop\t1\t190000\t",
		"c2.mp3\taudio\tStorm\tCarol\tTides\tRock\t2\t230000\t",
	};

	/** Writes the media folder (extra rows added to media.tsv) and fills the media store from it. */
	static void media(TemporaryFolder tmp, String... extra) throws Exception {
		File folder = new File(tmp.getRoot(), "media");
		folder.mkdirs();
		List<String> rows = new ArrayList<>(List.of(SONGS));
		rows.addAll(List.of(extra));
		for (String row : rows) {
			Files.write(new File(folder, row.split("\t")[0]).toPath(), new byte[] { 1, 2, 3 });
		}
		Files.write(new File(folder, "media.tsv").toPath(), String.join("\n", rows).getBytes("UTF-8"));
		Files.write(new File(folder, "Trip.m3u").toPath(), "#EXTM3U\nb1.mp3\na2.mp3\nc1.mp3\n".getBytes("UTF-8"));
		MediaStoreStub.install(folder);
	}

	/** Starts the app from the launcher and answers its first-start offer to import the phone's playlists. */
	static Activity start(TemporaryFolder tmp, boolean importPlaylists) throws Exception {
		media(tmp);
		Host.boot();
		launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(importPlaylists ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.run(1000);
		return Host.top();
	}

	static void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Host.run(3000);
	}

	/** Delivers intent to the (singleTop) activity in front as Android does: paused, given the intent, resumed. */
	static void deliver(Intent intent) throws Exception {
		Activity top = Host.top();
		Instrumentation host = ShadowInstrumentation.getInstrumentation();
		host.callActivityOnPause(top);
		host.callActivityOnNewIntent(top, intent);
		host.callActivityOnResume(top);
		Host.run(300);
	}

	/** Lets time pass until done, for at most 20 s of the clock. */
	static boolean until(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Host.run(100)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
		return true;
	}

	/** Taps tab i, or taps it again when it is the current one. */
	static void tab(int i) throws Exception {
		((TabHost) Host.top().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(i).performClick();
		Host.run(300);
	}

	static ListView list() {
		return (ListView) shown(Host.top().findViewById(R.id.content), R.id.list_view);
	}

	static String title() {
		return ((TextView) shown(Host.top().findViewById(R.id.content), R.id.video_list_title)).getText().toString();
	}

	/** The visible texts of each row of the list shown, once loaded. */
	static List<String> rows() throws Exception {
		until(() -> list() != null && list().getAdapter() != null);
		Host.run(300);
		return rows(list());
	}

	/** The first text of each row. */
	static List<String> names() throws Exception {
		List<String> names = new ArrayList<>();
		for (String row : rows()) {
			names.add(row.split(" \\| ")[0]);
		}
		return names;
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		Adapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			List<String> texts = new ArrayList<>();
			texts(adapter.getView(i, null, list), texts);
			rows.add(String.join(" | ", texts));
		}
		return rows;
	}

	/** Taps the row whose first text is name. */
	static void tap(String name) throws Exception {
		rows();
		click(list(), name);
	}

	/** Long-presses the row whose first text is name and picks item from its context menu. */
	static void menu(String name, String item) throws Exception {
		rows();
		ListView list = list();
		list.setSelection(find(list, name));
		Host.run(100);
		list.getChildAt(find(list, name) - list.getFirstVisiblePosition()).performLongClick();
		Host.run(100);
		pick(item);
	}

	/** Picks item in the list of the dialog in front. */
	static void pick(String item) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null
				? ((AlertDialog) dialog).getListView() : (ListView) dialog.findViewById(R.id.playlists_list);
		click(list, item);
		settle();
	}

	/** Opens the sliding menu and taps its row showing item. */
	static void slide(String item) throws Exception {
		View pane = Host.top().findViewById(R.id.tab_list_layout);
		pane.findViewById(R.id.sliding_menu_button).performClick();
		frames(pane);
		ListView setup = (ListView) pane.findViewById(R.id.sliding_menu_setup_search);
		click(rows(setup).contains(item) ? setup : (ListView) pane.findViewById(R.id.sliding_menu_playlists), item);
		frames(pane);
	}

	/** The frames in which the sliding pane moves. */
	private static void frames(View pane) throws Exception {
		for (int i = 0; i < 20; i++) {
			Host.run(50);
			pane.computeScroll();
		}
	}

	/** Types name (unless null) into the name dialog in front and presses OK. */
	static void name(String name) throws Exception {
		if (name != null) {
			((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.new_playlist_name_box)).setText(name);
		}
		ok();
	}

	/** The text of the name dialog in front. */
	static String field() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.new_playlist_name_box)).getText().toString();
	}

	/** Presses OK in the dialog in front. */
	static void ok() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Waits for the progress dialog of a playlist operation to go. */
	private static void settle() throws Exception {
		Host.run(300);
		until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static void click(ListView list, String text) throws Exception {
		int i = find(list, text);
		View row = list.getAdapter().getView(i, null, list);
		if (!row.performClick()) {
			list.performItemClick(row, i, list.getAdapter().getItemId(i));
		}
		Host.run(300);
	}

	private static int find(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if ((rows.get(i) + " | ").startsWith(text + " | ")) {
				return i;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows);
	}

	/** The view id in the visible part of v (a list hidden behind its empty text counts). */
	private static View shown(View v, int id) {
		if (v.getId() == id && ((View) v.getParent()).isShown()) {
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
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
