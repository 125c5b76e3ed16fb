/*
 * Moves one movie into a new category through its context menu, then renames and deletes that
 * category, checking the category tab counts each time.
 */
package com.renvetro.kmc.video;

import android.app.Activity;
import android.widget.RadioButton;

import com.renvetro.kmc.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void categorySetOnMovieIsRenamedThenDeleted() throws Exception {
		Activity a = Videos.open(_tmp.newFolder(), 4);
		Videos.menu(a, 0, "Set category");
		((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.category_other)).setChecked(true);
		// The first OK confirms the chosen Other option; the second names the new category.
		Videos.ok(null);
		Videos.ok("Travel");

		Videos.tab(a, 0);
		Videos.assertRows(a, "[Music 2, Drama 1, Travel 1]");
		Videos.menu(a, 2, "Rename category");
		Videos.ok("Trips");
		Videos.assertRows(a, "[Music 2, Drama 1, Trips 1]");
		Videos.menu(a, 2, "Delete category");
		Videos.ok(null);
		// Deleting moves the movie to Unknown Category, so the counts still total four.
		Videos.assertRows(a, "[Music 2, Drama 1, Unknown Category 1]");
	}
}
