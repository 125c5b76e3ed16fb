/*
 * Drives one playlist through the video list screen: it is made and filled by context menu and OK
 * dialogs, renamed, reordered by a drag in the order screen, shortened by one entry and deleted,
 * with each step waiting for the app's threads.
 */
package com.renvetro.kmc.video;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.renvetro.kmc.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void playlistIsCreatedFilledRenamedReorderedShortenedAndDeleted() throws Exception {
		Activity a = Videos.open(_tmp.newFolder(), 4);
		Videos.menu(a, 1, "Add to new playlist");
		Videos.ok("Trip");
		Videos.tab(a, 2);
		Videos.menu(a, 0, "Trip");

		Videos.tab(a, 3);
		Videos.menu(a, 0, "Rename playlist");
		Videos.ok("Road trip");
		// rows() joins a row's non-empty texts with spaces, so the whole row must read exactly so.
		Videos.assertRows(a, "[Road trip 4]");
		Videos.tap(a, 0);
		Videos.assertTitles(a, "[Bravo, Alpha, Charlie, Delta]");

		// The list's menu "Change order"; the first movie is dragged by its handle onto the second.
		a.findViewById(R.id.sliding_menu_button).performClick();
		Videos.frames(a);
		ListView setup = (ListView) a.findViewById(R.id.sliding_menu_setup_search);
		setup.getAdapter().getView(1, null, setup).performClick();
		Host.run(1000);
		Activity order = Host.top();
		ListView tracks = (ListView) order.findViewById(R.id.track_list);
		Videos.until(() -> tracks.getChildCount() == 4);
		// This aims two pixels inside the right padding, where the row's handle is: a 480 px wide
		// list with 40 px padding gives x = 438.
		int x = tracks.getWidth() - (int) order.getResources().getDimension(R.dimen.list_play_order_right_padding) - 2;
		drag(tracks, x, MotionEvent.ACTION_DOWN, tracks.getChildAt(0));
		drag(tracks, x, MotionEvent.ACTION_MOVE, tracks.getChildAt(1));
		drag(tracks, x, MotionEvent.ACTION_UP, tracks.getChildAt(1));
		// Back finishes the order screen; the host destroys it on the next run and resumes the
		// list.
		order.onBackPressed();
		Host.run(1000);
		Videos.assertTitles(a, "[Alpha, Bravo, Charlie, Delta]");

		Videos.menu(a, 1, "Remove from playlist");
		Videos.ok(null);
		Videos.assertTitles(a, "[Alpha, Charlie, Delta]");

		Videos.tab(a, 3);
		Host.run(1000);
		Videos.menu(a, 0, "Delete playlist");
		Videos.ok(null);
		// list() finds only a shown list_view, so null means the emptied list is hidden.
		Videos.until(() -> Videos.list(a) == null);
		assertNull("an empty list gives way to its empty text", Videos.list(a));
	}

	private static void drag(View list, int x, int action, View row) throws Exception {
		long now = SystemClock.uptimeMillis();
		// getTop is relative to the list, so y is the row's middle in the list's own coordinates.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, row.getTop() + row.getHeight() / 2, 0));
		Host.run(300);
	}
}
