/*
 * Checks that the playlist checker, started by an info update request, drops every entry of a
 * video whose file was deleted from the SD card.
 */
package com.renvetro.kmc.video;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.extpath.SDMountChecker;
import com.renvetro.kmc.provider.VideoPlaylistColumn;
import com.renvetro.kmc.tools.VideoPlaylistUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaylistCheckerTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void infoUpdateDropsEntriesOfARemovedFile() throws Exception {
		// The videos are on a mounted SD card; the checker also probes the phone's own storage.
		File card = _tmp.newFolder("card");
		new File(SDMountChecker.getAllStoragePaths(Videos.app(), null)[0]).mkdirs();
		// The card is registered as the only external storage and marked mounted before the videos
		// are installed on it.
		PreferenceUtilities.setExtStorageInfos(Videos.app(), new String[] { card.getPath() }, new boolean[] { true });
		Videos.install(card);
		// Movie 1 is added twice, so both of its entries must go; only Bravo, movie 2, stays.
		VideoPlaylistUtils.createAndAddPlaylist(Videos.app(), "Trip", new long[] { 1, 2, 1 });
		new File(card, "a.mp4").delete();

		Videos.app().sendBroadcast(new Intent("com.renvetro.kmc.INFO_UPDATE_REQUEST_MSG").setPackage(Videos.app().getPackageName()));
		Host.run(100);
		Thread.sleep(2100); // ServiceStarter starts the checker by an alarm 1 to 2 s ahead on the wall clock
		Videos.until(() -> "[Bravo]".equals(members()));
		assertEquals("[Bravo]", members());
	}

	/**
	 * Reads the titles of playlist 1, the one just created, in cursor order and returns them as a
	 * list string such as [Bravo].
	 */
	private static String members() {
		List<String> titles = new ArrayList<>();
		try (Cursor c = Videos.app().getContentResolver().query(VideoPlaylistColumn.Members.getContentUri(1), null, null, null, null)) {
			while (c.moveToNext()) {
				titles.add(c.getString(c.getColumnIndex(VideoPlaylistColumn.Members.TITLE)));
			}
		}
		return titles.toString();
	}
}
