/*
 * Confirms that accepting the new-playlist dialog with an empty name leaves no playlist in place.
 */
package com.renvetro.kmc.video;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.renvetro.kmc.tools.VideoPlaylistUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class EmptyPlaylistNameTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void emptyNameCreatesNoPlaylist() throws Exception {
		Activity a = Videos.open(_tmp.newFolder(), 4);
		Videos.menu(a, 0, "Add to new playlist");
		// OK is pressed with empty text, and the check below asks whether any playlist exists at
		// all.
		Videos.ok("");
		assertFalse(VideoPlaylistUtils.isPlaylistExist(a));
	}
}
