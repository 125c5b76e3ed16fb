/*
 * Tests the playlist life cycle on the music list screen through the Music helpers: a playlist is
 * created from an album's menu, grown, renamed, reordered by dragging, shortened and deleted. It
 * also checks that an empty name is refused and that a first-start import of Trip.m3u yields a
 * playlist a song can join.
 */
package com.renvetro.kmc.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.music.activities.PlaylistSongOrderSettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MusicPlaylistsTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/** Drags row from by its play-order handle onto row to, with touches on the screen in front. */
	private static void drag(int from, int to) throws Exception {
		Activity screen = Host.top();
		ListView list = (ListView) screen.findViewById(R.id.track_list);
		int[] at = new int[2];
		list.getLocationInWindow(at);
		// The x coordinate is the middle of the play-order handle: from the list's right edge, the
		// right padding and half the button size are taken off.
		float x = at[0] + list.getRight() - screen.getResources().getDimension(R.dimen.list_play_order_right_padding)
				- screen.getResources().getDimension(R.dimen.list_play_order_button_size) / 2;
		float[] y = new float[2];
		// Rows are taken as list children, so both from and to must be on screen.
		for (int i = 0; i < 2; i++) {
			View row = list.getChildAt(i == 0 ? from : to);
			y[i] = at[1] + row.getTop() + row.getHeight() / 2f;
		}
		// The down, move and up events sit 100 ms apart, all at the handle's x.
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y[0], 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y[1], 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y[1], 0));
		Host.run(300);
	}

	@Test
	public void aPlaylistIsCreatedFilledRenamedReorderedShortenedAndDeleted() throws Exception {
		Music.start(_tmp, false);
		Music.tab(2);
		Music.menu("Roads", "Add to new playlist");
		// The name dialog offers Playlist 1, and name(null) accepts it unchanged.
		assertEquals("Playlist 1", Music.field());
		Music.name(null);
		Music.menu("Tides", "Playlist 1");
		Music.tab(3);
		assertEquals(asList("Playlist 1"), Music.names());
		Music.menu("Playlist 1", "Rename playlist");
		Music.name("Drive");
		assertEquals(asList("Drive"), Music.names());
		Music.tap("Drive");
		// Roads' songs come first, then those of Tides, each album in track order.
		assertEquals(asList("Night Drive", "Long Way", "Harbor", "Storm"), Music.names());

		Music.slide("Change order");
		assertEquals(PlaylistSongOrderSettingActivity.class, Host.top().getClass());
		assertEquals("Drive", Host.top().getTitle());
		// Dragging 0 onto 3 must leave the first and last songs swapped, as the check after the
		// back press expects.
		drag(0, 3);
		Host.top().onBackPressed();
		Host.run(300);
		assertEquals(asList("Storm", "Long Way", "Harbor", "Night Drive"), Music.names());

		Music.menu("Long Way", "Remove from playlist");
		Music.ok();
		assertEquals(asList("Storm", "Harbor", "Night Drive"), Music.names());
		Music.tab(3);
		Music.menu("Drive", "Delete playlist");
		Music.ok();
		assertEquals(Collections.emptyList(), Music.names());
	}

	@Test
	public void anEmptyNameAddsNoPlaylist() throws Exception {
		Music.start(_tmp, false);
		// Tab 5 is the songs tab, and tab 3 is the playlists tab.
		Music.tab(5);
		Music.menu("Storm", "Add to new playlist");
		Music.name("");
		Music.tab(3);
		assertEquals(Collections.emptyList(), Music.names());
	}

	@Test
	public void theFirstStartImportsThePhonesPlaylistAndASongJoinsIt() throws Exception {
		// Import is answered yes, so Trip.m3u, which lists b1, a2 and c1, becomes a playlist, and
		// Storm is appended after those three.
		Music.start(_tmp, true);
		Music.tab(5);
		Music.menu("Storm", "Add to playlist");
		Music.pick("Trip");
		Music.tab(3);
		assertEquals(asList("Trip"), Music.names());
		Music.tap("Trip");
		assertEquals(asList("Night Drive", "Evening Song", "Harbor", "Storm"), Music.names());
	}
}
