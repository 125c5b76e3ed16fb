/*
 * Drives the app's MHL mode under Robolectric through a HeadUnit stub: the head unit connects to
 * the event server service and sends commands, key codes and touches, and the tests check the
 * replies it receives, the activity in front, the player's status broadcasts and whether list rows
 * take clicks. setUp writes a two-song media folder, installs it and boots the host. tearDown
 * closes every screen, turns Bluetooth off and waits until the server and the MHLHandler threads
 * it started have ended. The helpers advance the device clock with Host.run while the server's own
 * threads run in real time, so each wait pairs the two.
 */
package com.renvetro.kmc.mhl;

import static com.renvetro.kmc.mhl.MHLCmdConsts.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.PreferencesActivity;
import com.renvetro.kmc.activities.tools.MHLActivity;
import com.renvetro.kmc.itemadapter.mhl.MhlSummaryMoodsCursorAdapter;
import com.renvetro.kmc.music.activities.MHLMusicTabListActivity;
import com.renvetro.kmc.music.activities.MHLPlayControlActivity;
import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.tools.DisplayUtils;
import com.renvetro.kmc.tools.MoodsUtils;
import com.renvetro.kmc.tools.PlaylistUtils;
import com.renvetro.kmc.tools.ServiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.HeadUnit;
import stubs.Host;
import stubs.MediaStoreStub;

/**
 * The qualifiers give a Japanese locale and an 800 by 480 dp landscape screen, the configuration
 * whose display size the connect reply is checked against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP-w800dp-h480dp-land")
public class MHLModeTest {
	/**
	 * Every connect in this class uses this one address, including the second connect after a
	 * disconnect.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private Application _app;
	private HeadUnit _headUnit;
	/** Threads alive before the test; other test classes may leave theirs. */
	private Set<Thread> _threads;

	@Before
	public void setUp() throws Exception {
		// The snapshot is taken before the server can start any thread.
		_threads = Thread.getAllStackTraces().keySet();
		Locale.setDefault(Locale.JAPAN);
		File folder = _tmp.newFolder("media");
		// Tab-separated rows: file name, a type, title, artist, album, genre, track number and
		// duration in ms (180000 ms is 3:00), then an empty field.
		String[] songs = {
			"a.mp3\taudio\tMorning Song\tAlice\tFirst Light\tPop\t1\t180000\t",
			"b.mp3\taudio\tEvening Song\tAlice\tFirst Light\tPop\t2\t200000\t",
		};
		for (String song : songs) {
			Files.write(new File(folder, song.split("\t")[0]).toPath(), new byte[] { 1, 2, 3 });
		}
		// The index lists exactly these two rows, in this order, and is installed before Host.boot
		// starts the app.
		Files.write(new File(folder, "media.tsv").toPath(), String.join("\n", songs).getBytes("UTF-8"));
		MediaStoreStub.install(folder);
		Host.boot();
		_app = RuntimeEnvironment.getApplication();
		// The enabled adapter and the MHL connection preference are both set before any test
		// starts the event server.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PreferenceUtilities.setMhlConnection(_app, true);
		_headUnit = new HeadUnit();
	}

	/** Closes the screens and turns Bluetooth off, then waits for the server's threads to end: none may post into the next test. */
	@After
	public void tearDown() throws Exception {
		// Each finish is followed by 100 ms of running so the screen below comes to the front
		// before the next check.
		while (Host.top() != null) {
			Host.top().finish();
			Host.run(100);
		}
		// These are the same two steps bluetoothStateStartsAndStopsTheEventServer uses to stop the
		// server.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		bluetooth(BluetoothAdapter.STATE_OFF);
		_app.stopService(new Intent(_app, SongPlayerService.class));
		// This is true once the server service is no longer started and no MHLHandler thread
		// missing from the setUp snapshot is alive.
		BooleanSupplier stopped = () -> !ServiceUtils.isStartedService(_app, MHLEventServerService.class)
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MHLHandler") && !_threads.contains(t));
		// until returns quietly after 100 rounds, so the assertion below is what fails a teardown
		// that did not finish.
		until(stopped);
		Host.run(100); // what the threads posted last
		assertTrue(stopped.getAsBoolean());
	}

	@Test
	public void bluetoothStateStartsAndStopsTheEventServer() throws Exception {
		// Only the STATE_ON broadcast starts the server here; the test never calls startService.
		bluetooth(BluetoothAdapter.STATE_ON);
		_headUnit.connect(ADDRESS);
		assertTrue(ServiceUtils.isStartedService(_app, MHLEventServerService.class));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		bluetooth(BluetoothAdapter.STATE_OFF);
		until(() -> !ServiceUtils.isStartedService(_app, MHLEventServerService.class));
		assertFalse(ServiceUtils.isStartedService(_app, MHLEventServerService.class));
	}

	@Test
	public void connectAnswersDisplaySizeAndOpensPlayControl() throws Exception {
		connect();
		byte[] reply = _headUnit.receive(1000);
		Pair<Integer, Integer> size = DisplayUtils.getDisplaySize(_app);
		// The word read from the reply must be MHL_CMD_RETURN_CONNECT, bytes 4 and 5 must give the
		// width and bytes 6 and 7 the height; bytes 2 and 3 are not checked.
		assertEquals(MHL_CMD_RETURN_CONNECT, MHLCmdUtils.byteArrayToWord(reply));
		assertEquals((int) size.first, MHLCmdUtils.byteArrayToWord(new byte[] { reply[4], reply[5] }));
		assertEquals((int) size.second, MHLCmdUtils.byteArrayToWord(new byte[] { reply[6], reply[7] }));
		assertTrue(Host.top() instanceof MHLPlayControlActivity);
	}

	@Test
	public void touchOnPlayPauseTogglesPlayback() throws Exception {
		connect();
		// The test waits for status 1 first, so the touch starts from a known state and must end
		// at status 0.
		until(() -> playStatus() == 1);
		assertEquals(1, playStatus());
		View button = Host.top().findViewById(R.id.playing_playpause);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// This is the button's centre in window coordinates: a button at (600, 400) sized 80 by 60
		// gives (640, 430).
		int x = at[0] + button.getWidth() / 2, y = at[1] + button.getHeight() / 2;
		_headUnit.touch(MHL_TOUCH_STATE_PRESSED, x, y);
		_headUnit.touch(MHL_TOUCH_STATE_RELEASED, x, y);
		until(() -> playStatus() == 0);
		assertEquals(0, playStatus());
	}

	@Test
	public void keyTrackUpPlaysTheNextSong() throws Exception {
		connect();
		until(() -> title().equals("Evening Song") && playStatus() == 1); // the player's start-up play is done
		assertEquals("Evening Song", title());
		// Track-up from Evening Song, the second and last song, must lead to Morning Song, the
		// first.
		_headUnit.send(MHL_CMD_NOTIFY_KEY_INFO, MHL_KEY_CODE_TRACKUP);
		until(() -> title().equals("Morning Song"));
		assertEquals("Morning Song", title());
	}

	@Test
	public void drivingDisablesThePlayingList() throws Exception {
		connect();
		until(() -> playStatus() == 1);
		Host.top().findViewById(R.id.mhl_songs_button).performClick();
		until(() -> row() != null);
		assertTrue(row().hasOnClickListeners());
		// RUNNING must take the click listener off the row in front without leaving the screen.
		_headUnit.send(MHL_CMD_NOTIFY_RUNNING_STATE, MHL_RUNNING_STATE_RUNNING);
		until(() -> !row().hasOnClickListeners());
		assertFalse(row().hasOnClickListeners());
	}

	@Test
	public void runningStateFollowsReusedPlaylistAndMoodRows() throws Exception {
		// One playlist and one mood row for song 1 give both tabs a first row to check.
		PlaylistUtils.createPlaylist(_app, "Trip");
		ContentValues mood = new ContentValues();
		mood.put(MoodsColumns.SONG_ID, 1);
		mood.put(MoodsColumns.SUMMARY_MOOD_ID, MoodsUtils.SUMMARY_ID_STANDARD);
		_app.getContentResolver().insert(MoodsColumns.CONTENT_URI, mood);
		// Remembering the playlists tab makes the browsing screen open on it.
		PreferenceUtilities.setLastTabList(_app, MHLMusicTabListActivity.TAB_PLAYLISTS);
		connect();
		Host.top().findViewById(R.id.mhl_browsing_button).performClick();
		until(() -> Host.top() instanceof MHLMusicTabListActivity && row() != null);
		assertTrue(row().hasOnClickListeners());
		_headUnit.send(MHL_CMD_NOTIFY_RUNNING_STATE, MHL_RUNNING_STATE_RUNNING);
		until(() -> !row().hasOnClickListeners());
		assertFalse(row().hasOnClickListeners());
		((TabHost) Host.top().findViewById(android.R.id.tabhost)).setCurrentTab(MHLMusicTabListActivity.TAB_MOODS);
		// The wait is for a row with the summary mood tag, so the row checked is a mood row and
		// not the playlist row the list may still hold.
		until(() -> row() != null && row().getTag(MhlSummaryMoodsCursorAdapter.TAG_SUMMARY_MOOD_ID) != null);
		_headUnit.send(MHL_CMD_NOTIFY_RUNNING_STATE, MHL_RUNNING_STATE_STOPPING);
		until(() -> row().hasOnClickListeners());
		assertTrue(row().hasOnClickListeners());
	}

	@Test
	public void disconnectListensAgainAndLeavesMhlMode() throws Exception {
		connect();
		_headUnit.send(MHL_CMD_DISCONNECT);
		until(() -> !(Host.top() instanceof MHLActivity));
		assertFalse(Host.top() instanceof MHLActivity);
		_headUnit.connect(ADDRESS);
	}

	@Test
	public void resumeAppWithAnotherScreenInFrontReopensPlayControl() throws Exception {
		connect();
		// Opening another screen in a new task sends the MHL screen to the background.
		_app.startActivity(new Intent(_app, PreferencesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		until(() -> Host.top() instanceof PreferencesActivity);
		byte[] last = null;
		// Replies are read until none comes within 500, and only the last is kept.
		for (byte[] reply; (reply = _headUnit.receive(500)) != null; ) {
			last = reply;
		}
		// The last frame must be exactly these three bytes, ending in MHL_APP_STATE_BACKGROUND.
		assertArrayEquals(new byte[] { (byte) 0x80, 0x10, MHL_APP_STATE_BACKGROUND }, last);
		_headUnit.send(MHL_CMD_NOTIFY_RESUME_APP);
		until(() -> Host.top() instanceof MHLPlayControlActivity);
		assertTrue(Host.top() instanceof MHLPlayControlActivity);
	}

	@Test
	public void touchBeforeConnectIsIgnored() throws Exception {
		MHLEventServerService.startService(_app);
		Host.run(100);
		_headUnit.connect(ADDRESS);
		_headUnit.touch(MHL_TOUCH_STATE_PRESSED, 10, 10);
		_headUnit.touch(MHL_TOUCH_STATE_RELEASED, 10, 10);
		until(() -> false); // lets the frames arrive and be handled
		// After the 100 rounds that until(false) always runs, neither touch may have drawn a reply
		// or opened a screen.
		assertNull(_headUnit.receive(0));
		assertNull(Host.top());
	}

	/** Starts the event server; the head unit connects and sends CONNECT. */
	private void connect() throws Exception {
		MHLEventServerService.startService(_app);
		Host.run(100);
		// connect returns the head unit, so CONNECT with the protocol version is chained onto it.
		_headUnit.connect(ADDRESS).send(MHL_CMD_CONNECT, MHL_PROTOCOL_VERSION);
		until(() -> Host.top() instanceof MHLPlayControlActivity);
	}

	private void bluetooth(int state) throws Exception {
		// The state goes out in an ACTION_STATE_CHANGED broadcast, and 100 ms of running lets the
		// receivers handle it.
		_app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		Host.run(100);
	}

	/** Lets the device run until done holds, for up to 10 s of its time. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// 100 rounds of Host.run(100) make the 10 s; the 20 ms sleep each round lets the server's
		// real threads keep up, and a timeout returns without failing.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Host.run(100);
			Thread.sleep(20);
		}
	}

	/** The play status the player last broadcast. */
	private int playStatus() {
		// The result is -1 until the player broadcasts a status; after that, the last matching
		// broadcast wins.
		int status = -1;
		for (Intent i : new ArrayList<>(shadowOf(_app).getBroadcastIntents())) { // the player thread adds to it
			if ("PLAYING_SONG_MSG_CHANGE_STATUS".equals(i.getAction())) {
				status = i.getIntExtra("PLAYING_SONG_PARAM_PLAY_STATUS", -1);
			}
		}
		return status;
	}

	/** The first row of the list in front, or null. */
	private View row() {
		ListView list = Host.top().findViewById(R.id.list_view);
		// The result is null both when the front screen has no list_view and when the list has no
		// child views yet.
		return list == null ? null : list.getChildAt(0);
	}

	private String title() {
		return ((TextView) Host.top().findViewById(R.id.playing_title)).getText().toString();
	}
}
