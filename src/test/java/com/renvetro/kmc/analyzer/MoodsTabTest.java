/*
 * Walks the moods tab from summary mood to detail mood to song list for the lowest-numbered
 * analyzed song. Rows are matched by the names MoodsUtils gives for that song's detail mood and
 * for the mood's summary.
 */
package com.renvetro.kmc.analyzer;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;

import com.renvetro.kmc.music.activities.MusicTabListActivity;
import com.renvetro.kmc.tools.MoodsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoodsTabTest {
	@Test
	public void theMoodsTabLeadsFromSummaryToDetailToTheSongs() throws Exception {
		Songs.install(4, false);
		Application app = RuntimeEnvironment.getApplication();
		Songs.tickBackgroundAnalysis();
		Songs.until(() -> Songs.moods().size() == 4 && !Songs.running(), 40);
		// moods() orders by SONG_ID, so this is the lowest song id that was analyzed.
		long[] first = Songs.moods().get(0);
		String detail = MoodsUtils.getMoodName(app, (int) first[1]);
		String summary = MoodsUtils.getSummaryMoodName(app, MoodsUtils.getSummaryMoodId((int) first[1]));

		ListView list = Songs.openTab(MusicTabListActivity.TAB_MOODS);
		int i = 0;
		while (!Songs.row(list, i).contains(summary)) {
			i++;
		}
		list = Songs.tap(list, i);
		for (i = 1; !Songs.row(list, i).contains(detail); i++) {
		}
		list = Songs.tap(list, i);
		// All row texts are joined so that a failed assertion prints the whole song list.
		String songs = "";
		for (i = 0; i < list.getCount(); i++) {
			songs += Songs.row(list, i) + "\n";
		}
		assertTrue(songs, songs.contains("Song " + first[0]));
	}
}
