/*
 * Plays three songs through the player service and checks what the player screen, notification,
 * widgets, media buttons and focus changes show or do. The setup writes the three songs to a media
 * folder and clears the settings singleton. Each test then starts the app with Start.start on that
 * folder and taps a song, and the teardown finishes every screen and stops the service. Progress
 * is read from the player screen's timecode text, and pass advances device time and real time
 * together so the player's own thread keeps up.
 */
package com.renvetro.kmc.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.Start;
import com.renvetro.kmc.music.activities.MusicPlaybackActivityFromNotification;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.receivers.RemoteControlReceiver;
import com.renvetro.kmc.widget.PlayerLSizeWidgetProvider;
import com.renvetro.kmc.widget.PlayerMSizeWidgetProvider;
import com.renvetro.kmc.widget.PlayerSSizeWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Host;

/** Music playback on three songs, each job started from the component Android would start. */
@RunWith(RobolectricTestRunner.class)
public class SongPlayerServiceTest {
	/**
	 * Index i names file i.mp3, with track number i + 1 and duration 180000 + 20000 × i ms (3:00,
	 * 3:20 and 3:40); the tests take song id n to be TITLES[n - 1].
	 */
	private static final String[] TITLES = { "First", "Second", "Third" };

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	private Application _app;
	private File _folder;

	@Before
	public void media() throws Exception {
		_folder = _tmp.newFolder("media");
		StringBuilder tsv = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			Files.write(new File(_folder, i + ".mp3").toPath(), new byte[] { 1, 2, 3 });
			tsv.append(i + ".mp3\taudio\t" + TITLES[i] + "\tAlice\tLight\tPop\t" + (i + 1) + "\t" + (180000 + 20000 * i) + "\t\n");
		}
		Files.write(new File(_folder, "media.tsv").toPath(), tsv.toString().getBytes("UTF-8"));
		_app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(SongPlayerSettings.class, "_instance", null); // holds the previous test's application
	}

	/** Closes the screens and stops the player, as leaving the app and killing it would. */
	@After
	public void stop() throws Exception {
		// Screens are finished from the top down before the service is stopped.
		while (Host.top() != null) {
			Host.top().finish();
			Host.run(100);
		}
		_app.stopService(new Intent(_app, SongPlayerService.class));
		Host.run(100);
	}

	/** Starts the app and taps the song in its songs tab. */
	private void playFromSongsTab(String title) throws Exception {
		Start.start(_folder);
		// The lookup goes through the songs tab, so another tab's list_view is not picked.
		ListView list = (ListView) Host.top().findViewById(R.id.music_tab_songs).findViewById(R.id.list_view);
		row(list, title).performClick();
		until(() -> title.equals(text(R.id.playing_title)));
	}

	private static View row(ListView list, String title) {
		// Every row's texts are collected for the failure message.
		String all = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row matches if title occurs anywhere in its joined texts, and the first such row
			// wins.
			if (texts(row).contains(title)) {
				return row;
			}
			all += texts(row) + "\n";
		}
		throw new AssertionError(title + " not in list " + all);
	}

	private static String texts(View v) {
		// The walk is depth-first, with each TextView's text followed by a bar: a row showing
		// First and Alice gives First|Alice|.
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	private static String text(int id) {
		// The result is null when no screen is in front or the screen has no view with that id.
		View v = Host.top() == null ? null : Host.top().findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	private static void click(int id) {
		Host.top().findViewById(id).performClick();
	}

	/** Lets ms pass on the device, the player thread keeping pace. */
	private static void pass(long ms) throws Exception {
		// Each step is 100 ms on both clocks, so ms is rounded up to a multiple of 100: pass(150)
		// runs two steps.
		for (long t = 0; t < ms; t += 100) {
			Host.run(100);
			Thread.sleep(100);
		}
	}

	private static void until(BooleanSupplier done) throws Exception {
		// The loop runs at most 100 steps of pass(100), about 10 s, and the assertion message then
		// shows the screen, title and timecode.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			pass(100);
		}
		assertTrue(Host.top() + " " + text(R.id.playing_title) + " " + text(R.id.playing_timecode), done.getAsBoolean());
	}

	/** Whether the player screen's time moves. */
	private static boolean moving() throws Exception {
		String before = text(R.id.playing_timecode);
		// A timecode shown to the second changes at least once in 2 s while playing.
		pass(2000);
		return !before.equals(text(R.id.playing_timecode));
	}

	private static int seconds(String time) {
		String[] t = time.split(":");
		// The text is m:ss, so 3:50 gives 3 × 60 + 50 = 230.
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	private static void seek(int sec) {
		SeekBar bar = (SeekBar) Host.top().findViewById(R.id.playing_seekbar);
		// The bar's progress is in seconds, as seek(100) followed by a timecode of 100 or more
		// shows; onStopTrackingTouch acts as the finger lifting.
		bar.setProgress(sec);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The player notification as the status bar shows it. */
	private View notification() {
		// The view is inflated anew on each call, so each click reaches the notification as last
		// posted.
		return notifications().get(0).contentView.apply(_app, new FrameLayout(_app));
	}

	private View widget(Class<? extends AppWidgetProvider> provider, int layout) {
		AppWidgetManager manager = AppWidgetManager.getInstance(_app);
		// This creates a widget for the provider with that layout and returns the view the manager
		// holds for it.
		return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(provider, layout));
	}

	@Test
	public void playFromSongsTabShowsFirstSongAndItsTime() throws Exception {
		playFromSongsTab("First");
		// 180000 ms shows as 3:00.
		assertEquals("3:00", text(R.id.playing_duration));
		assertEquals("Alice", text(R.id.playing_artist));
		assertTrue(moving());
		click(R.id.volume_button);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void playerScreenPausesResumesStepsAndSeeks() throws Exception {
		playFromSongsTab("First");
		click(R.id.playing_playpause);
		// Half a second lets the pause take hold before moving samples the time.
		pass(500);
		assertTrue(!moving());
		click(R.id.playing_playpause);
		assertTrue(moving());
		click(R.id.playing_trackup);
		until(() -> "Second".equals(text(R.id.playing_title)));
		click(R.id.playing_trackdown);
		until(() -> "First".equals(text(R.id.playing_title)));
		// At 100 s into First, trackdown restarts First instead of going back, so the time drops
		// under 3 s with the title unchanged.
		seek(100);
		until(() -> seconds(text(R.id.playing_timecode)) >= 100);
		click(R.id.playing_trackdown);
		until(() -> seconds(text(R.id.playing_timecode)) < 3);
		assertEquals("First", text(R.id.playing_title));
	}

	@Test
	public void repeatOneReplaysAndShuffleReorders() throws Exception {
		playFromSongsTab("First");
		click(R.id.repeat_button);
		assertEquals(SongPlayerSettings.REPEAT_ONE_TRACK, SongPlayerSettings.getInstance(_app).getRepeatMode());
		// Seeking to 178 s, 2 s before First ends, shows repeat-one as the time dropping under 3 s
		// with the same title.
		seek(178);
		until(() -> seconds(text(R.id.playing_timecode)) >= 178);
		until(() -> seconds(text(R.id.playing_timecode)) < 3);
		assertEquals("First", text(R.id.playing_title));
		click(R.id.shuffle_button);
		pass(500);
		// The expected order uses the shuffle time the settings hold, and the step after id 1
		// wraps with % 3: order [2, 3, 1] puts 1 at index 2, and (2 + 1) % 3 = 0 gives id 2,
		// Second.
		List<Long> order = SongPlayerManager.getShuffledList(Arrays.asList(1L, 2L, 3L), SongPlayerSettings.getInstance(_app).getShuffleTime());
		String next = TITLES[(int) (long) order.get((order.indexOf(1L) + 1) % 3) - 1];
		click(R.id.playing_trackup);
		until(() -> next.equals(text(R.id.playing_title)));
	}

	@Test
	public void nextAtEndOfQueueWithRepeatOffLoadsFirstSongPaused() throws Exception {
		// Repeat is set to none before the app starts, so trackup on Third, the last song, must
		// load First without playing it.
		SongPlayerSettings.getInstance(_app).setRepeatMode(SongPlayerSettings.REPEAT_NONE);
		playFromSongsTab("Third");
		click(R.id.playing_trackup);
		until(() -> "First".equals(text(R.id.playing_title)));
		assertTrue(!moving());
	}

	@Test
	public void nowPlayingListRowTapPlaysIt() throws Exception {
		playFromSongsTab("First");
		click(R.id.songs_button);
		// The player screen must be gone before the now-playing list is searched.
		until(() -> Host.top().findViewById(R.id.playing_title) == null);
		row((ListView) Host.top().findViewById(R.id.list_view), "Third").performClick();
		until(() -> "Third".equals(text(R.id.playing_title)));
		assertTrue(moving());
	}

	@Test
	public void notificationButtonsAndTap() throws Exception {
		playFromSongsTab("First");
		assertEquals("First", ((TextView) notification().findViewById(R.id.notification_playing_title)).getText());
		notification().findViewById(R.id.notification_playing_play_pause_button).performClick();
		pass(500);
		assertTrue(!moving());
		notification().findViewById(R.id.notification_playing_track_up_button).performClick();
		until(() -> "Second".equals(text(R.id.playing_title)));
		notification().findViewById(R.id.notification_playing_track_down_button).performClick();
		until(() -> "First".equals(text(R.id.playing_title)));
		// Sending the content intent must open MusicPlaybackActivityFromNotification on the same
		// song.
		notifications().get(0).contentIntent.send();
		until(() -> Host.top() instanceof MusicPlaybackActivityFromNotification && "First".equals(text(R.id.playing_title)));
		notification().findViewById(R.id.notification_playing_stop_button).performClick();
		until(() -> notifications().isEmpty());
	}

	@Test
	public void mediaButtonsStepAndToggle() throws Exception {
		playFromSongsTab("First");
		// An explicit component makes the broadcast reach RemoteControlReceiver; the intent is
		// reused, with putExtra replacing the key event.
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(_app, RemoteControlReceiver.class));
		_app.sendBroadcast(button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
		until(() -> "Second".equals(text(R.id.playing_title)));
		// On a playing song, HEADSETHOOK must pause.
		_app.sendBroadcast(button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
		pass(500);
		assertTrue(!moving());
	}

	@Test
	public void headphonesUnpluggedAndVideoFocusPause() throws Exception {
		playFromSongsTab("First");
		_app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		pass(500);
		assertTrue(!moving());
		click(R.id.playing_playpause);
		assertTrue(moving());
		// A focus request made through AudioFocusManager, with a listener that does nothing, must
		// pause the player as well.
		AudioFocusManager.requestAudioFocus(_app, 2, focus -> { });
		pass(500);
		assertTrue(!moving());
	}

	@Test
	public void widgetsAddedBeforePlaybackShowTheSongAndTheirButtonsAct() throws Exception {
		ContentValues mood = new ContentValues();
		// Song 3 alone gets a mood row, and the L widget's standard mood button later leads to
		// Third.
		mood.put(MoodsColumns.SONG_ID, 3);
		mood.put(MoodsColumns.SUMMARY_MOOD_ID, 1);
		_app.getContentResolver().insert(MoodsColumns.CONTENT_URI, mood);
		// The widgets exist before any song is chosen; the L widget's title must then follow
		// playback to First.
		View s = widget(PlayerSSizeWidgetProvider.class, R.layout.app_widget_s);
		View m = widget(PlayerMSizeWidgetProvider.class, R.layout.app_widget_m);
		View l = widget(PlayerLSizeWidgetProvider.class, R.layout.app_widget_l);
		playFromSongsTab("First");
		until(() -> "First".equals(((TextView) l.findViewById(R.id.widget_title)).getText().toString()));
		s.findViewById(R.id.widget_track_up).performClick();
		until(() -> "Second".equals(text(R.id.playing_title)));
		m.findViewById(R.id.widget_track_down).performClick();
		until(() -> "First".equals(text(R.id.playing_title)));
		s.findViewById(R.id.widget_play_pause).performClick();
		pass(500);
		assertTrue(!moving());
		l.findViewById(R.id.widget_mood_standard).performClick();
		until(() -> "Third".equals(text(R.id.playing_title)));
		l.findViewById(R.id.widget_share).performClick();
		ClipboardManager clip = (ClipboardManager) _app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Share must put text containing Third / Alice on the clipboard.
		until(() -> clip.hasPrimaryClip() && clip.getPrimaryClip().getItemAt(0).getText().toString().contains("Third / Alice"));
		m.findViewById(R.id.widget_stop).performClick();
		until(() -> notifications().isEmpty());
	}

	@Test
	public void sabiModePlaysStoredRanges() throws Exception {
		for (long id = 1; id <= 2; id++) {
			ContentValues mood = new ContentValues();
			mood.put(MoodsColumns.SONG_ID, id);
			// Song 1's range starts at 20 s and song 2's at 40 s, each lasting 5 s.
			mood.put(MoodsColumns.SABI_START, 20000 * id);
			mood.put(MoodsColumns.SABI_DURATION, 5000);
			_app.getContentResolver().insert(MoodsColumns.CONTENT_URI, mood);
		}
		playFromSongsTab("First");
		click(R.id.sabi_button);
		until(() -> seconds(text(R.id.playing_timecode)) >= 20);
		until(() -> "Second".equals(text(R.id.playing_title)) && seconds(text(R.id.playing_timecode)) >= 40);
		// The bound of 46 s allows the 5 s range from 40 s plus one second.
		assertTrue(seconds(text(R.id.playing_timecode)) < 46);
	}

	@Test
	public void playResumesSameQueueAfterServiceIsRebuilt() throws Exception {
		playFromSongsTab("Second");
		seek(60);
		until(() -> seconds(text(R.id.playing_timecode)) >= 60);
		pass(1500); // the service keeps the time it saves once a second
		click(R.id.playing_playpause);
		Host.top().finish();
		pass(500);
		_app.stopService(new Intent(_app, SongPlayerService.class));
		pass(500);
		View s = widget(PlayerSSizeWidgetProvider.class, R.layout.app_widget_s);
		assertEquals("Second", ((TextView) s.findViewById(R.id.widget_title)).getText());
		s.findViewById(R.id.widget_play_pause).performClick();
		until(() -> !notifications().isEmpty());
		notifications().get(0).contentIntent.send();
		until(() -> "Second".equals(text(R.id.playing_title)) && seconds(text(R.id.playing_timecode)) >= 60);
	}
}
