package com.renvetro.kmc;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.MediaStoreStub;

/**
 * The start: `mvn -B -q test -Dtest=Start -Dkmc.media=FOLDER` starts the app from its launcher
 * with the media store filled from FOLDER, follows it to the list screen and prints that screen:
 * a dialog it shows, then each tab (the one it opened on marked *, the others reached by clicking
 * their indicators) with its title and the visible texts of each list row or its empty text.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String folder = System.getProperty("kmc.media");
		Assume.assumeNotNull(folder);
		for (String line : start(new File(folder))) {
			System.out.println(line);
		}
	}

	/** Boots the host with the media of folder and starts the app from its launcher. */
	static void launch(File folder) throws Exception {
		MediaStoreStub.install(folder);
		Host.boot();
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Starts the app on the media of folder as a launcher does; returns what its list screen shows. */
	public static List<String> start(File folder) throws Exception {
		launch(folder);
		Host.run(5000);
		Activity screen = Host.top();
		List<String> lines = new ArrayList<>();
		lines.add("screen " + (screen == null ? null : screen.getClass().getSimpleName()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			List<String> texts = new ArrayList<>();
			texts(dialog.getWindow().getDecorView(), texts);
			lines.add("dialog " + String.join(" | ", texts));
		}
		TabHost tabs = screen == null ? null : (TabHost) screen.findViewById(android.R.id.tabhost);
		int opened = tabs == null ? -1 : tabs.getCurrentTab();
		for (int i = 0; tabs != null && i < tabs.getTabWidget().getTabCount(); i++) {
			if (i != tabs.getCurrentTab()) {
				tabs.getTabWidget().getChildTabViewAt(i).performClick();
				Host.run(1000);
			}
			View content = screen.findViewById(R.id.content);
			TextView title = (TextView) shown(content, R.id.video_list_title);
			lines.add("tab " + tabs.getCurrentTabTag() + (i == opened ? " *" : "") + (title == null || !title.isShown() ? "" : " \"" + title.getText() + "\""));
			ListView list = (ListView) shown(content, R.id.list_view);
			ListAdapter adapter = list == null ? null : list.getAdapter();
			for (int row = 0; adapter != null && row < adapter.getCount(); row++) {
				List<String> texts = new ArrayList<>();
				texts(adapter.getView(row, null, list), texts);
				lines.add("  " + String.join(" | ", texts));
			}
			if (list != null && list.getEmptyView() instanceof TextView && list.getEmptyView().isShown()
					&& ((TextView) list.getEmptyView()).getText().length() > 0) {
				lines.add("  (" + ((TextView) list.getEmptyView()).getText() + ")");
			}
		}
		return lines;
	}

	/** The view of that id whose parent is shown. */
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
