/*
 * Checks the background analysis flow end to end with the Songs helper. It installs songs,
 * advances the analysis until a notification appears, and sends that notification's content
 * intent. It then waits for the analyzing screen to show a song and some progress, and finally for
 * the dialog that says analysis has finished.
 */
package com.renvetro.kmc.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.music.activities.AnalyzingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class AnalyzingActivityTest {
	@Test
	public void tappingTheProgressNotificationShowsTheSongBeingAnalyzed() throws Exception {
		Songs.install(8, false);
		Songs.tickBackgroundAnalysis();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Songs.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 20);
		Notification progress = shadowOf(nm).getAllNotifications().get(0);
		// FLAG_ONGOING_EVENT marks the progress notification as one the user cannot dismiss while
		// analysis runs.
		assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Sending the PendingIntent acts as the user tapping the notification.
		progress.contentIntent.send();

		Songs.until(() -> Host.top() instanceof AnalyzingActivity && shows(Host.top()), 30);
		// Repeats the wait's condition, so a wait that ends without it fails here with the top
		// activity in the message.
		assertTrue(String.valueOf(Host.top()), Host.top() instanceof AnalyzingActivity && shows(Host.top()));
		String finished = RuntimeEnvironment.getApplication().getString(R.string.confirm_analyzing_finished);
		Songs.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 40);
		assertEquals(finished, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Whether the screen shows a song's title and some progress. */
	private static boolean shows(Activity screen) {
		// Both conditions must hold together, so a screen that has a title but still shows
		// progress 0 keeps the wait going.
		return ((TextView) screen.findViewById(R.id.analyzing_song_title)).getText().toString().startsWith("Song ")
				&& ((ProgressBar) screen.findViewById(R.id.analyzing_song_progressbar)).getProgress() > 0;
	}
}
