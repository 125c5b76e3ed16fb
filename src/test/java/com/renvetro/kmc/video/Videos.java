package com.renvetro.kmc.video;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.Host;
import stubs.MediaStoreStub;

/** Steps the video tests share: four videos in two categories by two artists, the list screen, its rows and menus. */
final class Videos {
	private static final String[] MEDIA = {
		"a.mp4\tvideo\tAlpha\tAnn\tSea\t\t\t60000\tDrama",
		"b.mp4\tvideo\tBravo\tAnn\tSky\t\t\t60000\tMusic",
		"c.mp4\tvideo\tCharlie\tBen\tSea\t\t\t60000\tDrama",
		"d.mp4\tvideo\tDelta\tBen\tSea\t\t\t60000\tMusic",
	};

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Fills folder with the four videos and installs the media store on it. */
	static void install(File folder) throws Exception {
		folder.mkdirs();
		for (String row : MEDIA) {
			Files.write(new File(folder, row.split("\t")[0]).toPath(), new byte[] { 1 });
		}
		Files.write(new File(folder, "media.tsv").toPath(), String.join("\n", MEDIA).getBytes("UTF-8"));
		MediaStoreStub.install(folder);
		Host.boot();
	}

	/** Opens the video list, as the music list's menu does, on the given tab. */
	static Activity open(File folder, int tab) throws Exception {
		install(folder);
		PreferenceUtilities.setLastVideoTab(app(), tab);
		return start(new Intent(app(), VideoListPagerActivity.class));
	}

	static Activity start(Intent intent) throws Exception {
		app().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Host.run(2000);
		return Host.top();
	}

	static ListView list(Activity a) {
		return (ListView) find(a.getWindow().getDecorView(), v -> v.getId() == R.id.list_view && v.isShown());
	}

	/** Lets device time pass, up to 20 s, until check holds (the app's loaders and tasks run on their own threads). */
	static void until(BooleanSupplier check) throws Exception {
		for (int i = 0; i < 400 && !check.getAsBoolean(); i++) {
			Host.run(50);
			Thread.sleep(5);
		}
	}

	static void assertRows(Activity a, String expected) throws Exception {
		until(() -> expected.equals(rows(a).toString()));
		assertEquals(expected, rows(a).toString());
	}

	static void assertTitles(Activity a, String expected) throws Exception {
		until(() -> expected.equals(titles(a).toString()));
		assertEquals(expected, titles(a).toString());
	}

	/** The texts of each row of the list in front. */
	static List<String> rows(Activity a) {
		ListView list = list(a);
		List<String> rows = new ArrayList<>();
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<>();
			texts(list.getChildAt(i), texts);
			rows.add(String.join(" ", texts));
		}
		return rows;
	}

	/** The list in front, once it shows the row. */
	static ListView row(Activity a, int row) throws Exception {
		until(() -> list(a) != null && list(a).getChildCount() > row);
		return list(a);
	}

	/** Taps a tab (the shown one tapped again goes back to its first list). */
	static void tab(Activity a, int tab) throws Exception {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		Host.run(500);
	}

	static void tap(Activity a, int row) throws Exception {
		row(a, row).getChildAt(row).performClick();
		Host.run(1000);
	}

	/** The titles of all the list's movies. */
	static List<String> titles(Activity a) {
		ListView list = list(a);
		List<String> titles = new ArrayList<>();
		for (int i = 0; list != null && i < list.getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_title)).getText().toString());
		}
		return titles;
	}

	/** Draws the screen a while as a device does, so that a sliding menu's animation runs. */
	static void frames(Activity a) throws Exception {
		Bitmap screen = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			a.getWindow().getDecorView().draw(new Canvas(screen));
			Host.run(50);
		}
	}

	/** Long-presses a row and picks the context menu item titled item. */
	static void menu(Activity a, int row, String item) throws Exception {
		ListView list = row(a, row);
		list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (item.equals(String.valueOf(((MenuItem) dialog.getListView().getItemAtPosition(i)).getTitle()))) {
				dialog.getListView().performItemClick(null, i, i);
				Host.run(1000);
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Types text (if not null) into the dialog in front and presses OK. */
	static void ok(String text) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (text != null) {
			((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(1000);
	}

	private static View find(View v, Predicate<View> match) {
		if (match.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void texts(View v, List<String> out) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
