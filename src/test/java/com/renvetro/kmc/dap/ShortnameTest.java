/*
 * Tests the short-name support: the Cp437 lookup, ShortnameParser reading kmchelp.xml, and the app
 * copying KMCHELPER.exe onto the storage root at launch.
 */
package com.renvetro.kmc.dap;

import static com.renvetro.kmc.dap.DapLibrary.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renvetro.kmc.R;
import com.renvetro.kmc.dap.shortname.ShortnameParser;
import com.renvetro.kmc.tools.Cp437;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ShortnameTest {

	@Test
	public void cp437KeepsAsciiAndMapsTheUpperHalf() {
		// lookup takes the high and low byte of a UTF-16 char: ASCII comes back unchanged, and
		// U+03A9 is asked for as 0x03, 0xA9.
		assertEquals('A', Cp437.lookup((byte) 0, (byte) 'A'));
		assertEquals((byte) 0x82, Cp437.lookup((byte) 0x00, (byte) 0xE9)); // é
		assertEquals((byte) 0xEA, Cp437.lookup((byte) 0x03, (byte) 0xA9)); // Ω
		assertEquals((byte) 0xDB, Cp437.lookup((byte) 0x25, (byte) 0x88)); // █
	}

	@Test
	public void parserFindsNestedShortNamesInKmchelpXml() throws Exception {
		File root = DapLibrary.library(true);
		ShortnameParser.Shortname name = ShortnameParser.getShortname(root.getPath(), DapLibrary.path(root, "Music/Red"), "2.mp3");
		// The folder short name is the whole path from the storage root, with slashes at both
		// ends.
		assertEquals("/MUSIC~1/RED~1/", new String(name.Folder, "ISO8859-1"));
		assertEquals("2~1.MP3", new String(name.File, "ISO8859-1"));
		// A file absent from the xml gives null.
		assertNull(ShortnameParser.getShortname(root.getPath(), DapLibrary.path(root, "Music"), "missing.mp3"));
	}

	@Test
	public void appStartOnVfatStoragePutsKmchelperOnItsRoot() throws Exception {
		// No kmchelp.xml is written here, and the launcher intent starts the app as the user does.
		File root = DapLibrary.library(false);
		app().startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		DapLibrary.runUntil(() -> DapLibrary.notified(R.string.notification_app_success));

		assertTrue(DapLibrary.notified(R.string.notification_app_success));
		try (ZipInputStream zip = new ZipInputStream(app().getAssets().open("KMCHELPER.zip"))) {
			zip.getNextEntry();
			// The copy must match the first entry of the bundled KMCHELPER.zip byte for byte.
			assertArrayEquals(zip.readAllBytes(), Files.readAllBytes(new File(root, "KMCHELPER.exe").toPath()));
		}
	}
}
