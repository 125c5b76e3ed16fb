/*
 * Exercises the video player, opened in landscape from a search suggestion. It covers stepping
 * tracks, repeat one, pausing, leaving for the music list through the sliding menu, and resuming
 * at a saved position from the list's jump button. The click helper gives each click 500 ms so the
 * player settles.
 */
package com.renvetro.kmc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.music.activities.MusicTabListActivity;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;
import com.renvetro.kmc.video.activities.VideoPlaybackActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void suggestionPlaysMovieThatStepsRepeatsPausesAndLeadsToMusicList() throws Exception {
		// Landscape is set before the app starts, so its activities are created with that
		// configuration.
		RuntimeEnvironment.setQualifiers("+land");
		Videos.install(_tmp.newFolder());
		// A tapped suggestion: its intent data is the movie's id (Charlie is the third row of media.tsv).
		Activity p = Videos.start(new Intent(Intent.ACTION_VIEW, Uri.parse("3")).setClass(Videos.app(), VideoListPagerActivity.class));
		assertTrue(p instanceof VideoPlaybackActivity);
		VideoView video = (VideoView) p.findViewById(R.id.video_playback_view);
		TextView title = (TextView) p.findViewById(R.id.video_current_title);
		assertEquals("Charlie", title.getText().toString());
		assertTrue(video.isPlaying());

		// With the four movies in row order Alpha to Delta, two steps from Charlie reach Alpha
		// only by passing Delta and wrapping. One step the other way from Alpha then wraps to
		// Delta.
		click(p, R.id.video_trackup_button);
		click(p, R.id.video_trackup_button);
		assertEquals("Alpha", title.getText().toString());
		click(p, R.id.video_trackdown_button);
		assertEquals("Delta", title.getText().toString());

		click(p, R.id.video_repeat_button);
		assertEquals(PreferenceUtilities.VIDEO_REPEAT_MODE_ONE, PreferenceUtilities.getVideoRepeatMode(p));
		// The completion listener is called directly; with repeat one, the title stays on Delta
		// instead of moving on.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals("Delta", title.getText().toString());
		click(p, R.id.video_playpause_button);
		assertFalse(video.isPlaying());

		// The playback menu's "music list": the result reaches the list screen, which opens the music list.
		click(p, R.id.sliding_menu_button);
		Videos.frames(p);
		click(p, R.id.sliding_menu_go_to_music_list);
		assertTrue(Host.top() instanceof MusicTabListActivity);
	}

	@Test
	public void videoLeftAtAPositionResumesThereFromTheJumpButton() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		Videos.install(_tmp.newFolder());
		Activity p = Videos.start(new Intent(Intent.ACTION_VIEW, Uri.parse("3")).setClass(Videos.app(), VideoListPagerActivity.class));
		SeekBar bar = (SeekBar) p.findViewById(R.id.video_seekbar);
		// The bar's maximum is the 60-second movie length, so progress is in seconds: 25 here
		// comes back as a 25000 ms position.
		assertEquals(60, bar.getMax());
		bar.setProgress(25);
		// setProgress alone does not call the stop-tracking callback, so it is called here as a
		// user's release of the bar would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		p.finish();
		// Finishing the player and running 1000 ms brings the list back, from which the jump
		// button reopens playback.
		Host.run(1000);
		click(Host.top(), R.id.jump_player_button);
		assertTrue(Host.top() instanceof VideoPlaybackActivity);
		assertEquals(25000, ((VideoView) Host.top().findViewById(R.id.video_playback_view)).getCurrentPosition());
	}

	private static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		Host.run(500);
	}
}
