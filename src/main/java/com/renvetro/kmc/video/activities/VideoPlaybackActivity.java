/*
 * Hosts a VideoPlaybackFragment in the R.id.surface container and wraps it in a sliding pane that
 * holds a side menu. The fragment is built from the launching intent's extras, and only when the
 * activity is first created. Each time the activity resumes, it checks the preferred player and
 * then wires up the pane. Menu actions report back to the caller through setResult extras named on
 * VideoListPagerActivity and then finish. Back and the options key open or close the pane rather
 * than acting directly.
 */
package com.renvetro.kmc.video.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.PreferencesActivity;
import com.renvetro.kmc.music.activities.ActivityUtils;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.VideoPlaylistUtils;
import com.renvetro.kmc.video.fragments.VideoPlaybackFragment;
import com.renvetro.kmc.views.SlidingMenuUtils;
import com.renvetro.kmc.views.SwipableSlidingPaneLayout;

import java.util.List;

/**
 * 動画を再生するクラス
 */
public class VideoPlaybackActivity extends MountDetectableFragmentActivity {
	private final static String TAG = VideoPlaybackActivity.class.getSimpleName();

	/**
	 * Prefix for the extra keys, so each key is the fully qualified class name plus a dot, for
	 * example "com.renvetro.kmc.video.activities.VideoPlaybackActivity.PARAM_VIDEO_PATH".
	 */
	private final static String BASE_URI = VideoPlaybackActivity.class.getName() + ".";

	public final static String PARAM_VIDEO_PATH = BASE_URI + "PARAM_VIDEO_PATH";
	public final static String PARAM_CATEGORY_NAME = BASE_URI + "PARAM_CATEGORY_NAME";
	public final static String PARAM_ARTIST_NAME = BASE_URI + "PARAM_ARTIST_NAME";
	public final static String PARAM_ALBUM_NAME = BASE_URI + "PARAM_ALBUM_NAME";
	public final static String PARAM_FILTER_TEXT = BASE_URI + "PARAM_FILTER_TEXT";
	public final static String PARAM_PLAYLIST_ID = BASE_URI + "PARAM_PLAYLIST_ID";
	public final static String PARAM_IS_ALL_MOVIES = BASE_URI + "PARAM_IS_ALL_MOVIES";
	public final static String PARAM_MOVIE_MASK = BASE_URI + "PARAM_MOVIE_MASK";

	/**
	 * Tag under which the playback fragment is added in onCreate and later found by the setup menu
	 * listener, so both places must use this same value.
	 */
	private final static String FRAGMENT_NAME = BASE_URI + "FRAGMENT_NAME";

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		this.setContentView(R.layout.video_viewer);

		// On recreation the fragment manager restores the fragment it already holds, so a fragment
		// is added only when there is no saved state; adding one again would stack a second
		// fragment.
		if (savedState == null) {
			Intent intent = this.getIntent();
			if (intent != null) {
				String path = intent.getStringExtra(PARAM_VIDEO_PATH);
				String categoryName = intent.getStringExtra(PARAM_CATEGORY_NAME);
				String artistName = intent.getStringExtra(PARAM_ARTIST_NAME);
				String albumName = intent.getStringExtra(PARAM_ALBUM_NAME);
				String filter = intent.getStringExtra(PARAM_FILTER_TEXT);
				// An absent playlist id comes back as -1 and is boxed into a Long before it is
				// handed to the fragment.
				Long playlistId = intent.getLongExtra(PARAM_PLAYLIST_ID, -1);
				Boolean isAllMovies = intent.getBooleanExtra(PARAM_IS_ALL_MOVIES, false);
				boolean[] mask = intent.getBooleanArrayExtra(PARAM_MOVIE_MASK);

				FragmentManager manager = this.getSupportFragmentManager();
				if (manager != null) {
					FragmentTransaction transaction = manager.beginTransaction();
					if (transaction != null) {
						Fragment fragment;
						// Without a video path the no-argument factory is used, and the other
						// extras read above are ignored.
						if (path == null) {
							fragment = VideoPlaybackFragment.newInstance();
						}
						else {
							fragment = VideoPlaybackFragment.newInstance(
									path,
									categoryName,
									artistName,
									albumName,
									filter,
									playlistId,
									isAllMovies,
									mask);
						}
						transaction.add(R.id.surface, fragment, FRAGMENT_NAME);
						transaction.commit();
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();

		int player = PreferenceUtilities.getMusicPlayer(this);
		// If the preferred player is not the embedded one, the activity closes itself, and the
		// return skips the sliding menu setup.
		if (player != PreferenceUtilities.PLAYER_SELECT_EMBEDDED) {
			this.finish();
			return;
		}

		this.setupSlidingMenu();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Closes an open pane before the menu is dismissed, so the activity never pauses with the
		// pane left open.
		if (this.isSlidingeMenuOpened())
			this.toggleSlidingMenu();

		this.finishSlidingMenu();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		// Back closes an open menu first; it only leaves the activity when the pane is already
		// closed.
		if (this.isSlidingeMenuOpened()) {
			this.toggleSlidingMenu();
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * スライドメニューを設定する
	 */
	private void setupSlidingMenu() {
		SwipableSlidingPaneLayout layout =
				(SwipableSlidingPaneLayout) this.findViewById(R.id.video_viewer_layout);

		layout.setSliderFadeColor(
				ContextCompat.getColor(this, android.R.color.transparent));
		layout.setParallaxDistance(100);
		// This runs on every resume, so the pane settings and slide listener are applied again
		// each time.
		layout.setMenuSwipable(false);
		layout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {

			}

			/**
			 * スライドメニューを開いた時に、メニューを初期化してフォーカスを移す
			 */
			@Override
			public void onPanelOpened(View panel) {
				// The adapters are built again on every open, so the menu shows the playlists as
				// they stand at that moment.
				Context context = VideoPlaybackActivity.this;
				View slidingMenu = VideoPlaybackActivity.this.findViewById(R.id.sliding_menu);

				ListAdapter setupAdapter = SlidingMenuUtils.getSetupMenuAdapter(
						context,
						_onSetupSlideMenuItemListener,
						SlidingMenuUtils.SETUP_MENU_ADD_SETUP);

				SlidingMenuUtils.initializeSlidingMenu(
						context,
						slidingMenu,
						R.string.sliding_menu_title,
						_onMusicListChangeButtonListener,
						_onVideoListChangeButtonListener,
						SlidingMenuUtils.getVideoPlaylistMenuAdapter(
								context, _onPlaylistSlideMenuItemListener),
						setupAdapter);

				// Focusable in touch mode is needed so that requestFocus takes effect on touch
				// devices as well, moving key focus into the menu.
				slidingMenu.setFocusableInTouchMode(true);
				slidingMenu.requestFocus();
			}

			/**
			 * スライドメニューを閉じた時に、状態を初期化する
			 */
			@Override
			public void onPanelClosed(View panel) {
				// Gives focus back to the video surface and clears the menu once the pane has
				// closed.
				View content = VideoPlaybackActivity.this.findViewById(R.id.surface);
				content.requestFocus();

				VideoPlaybackActivity.this.finishSlidingMenu();
			}
		});

		LinearLayout slidingMenu = (LinearLayout) this.findViewById(R.id.sliding_menu);
		SlidingMenuUtils.setSlidingMenuWidth(this, slidingMenu, false);
	}

	/**
	 * スライドメニューのプレイリスト項目のクリック時のリスナー
	 */
	private final SlidingMenuUtils.OnSlideMenuItemListener _onPlaylistSlideMenuItemListener =
			new SlidingMenuUtils.OnSlideMenuItemListener() {

				@Override
				public void onClick(int index) {

					// The clicked index, an int, is placed in the selected-playlist extra so the
					// caller can act on it after this activity finishes.
					Intent intent = new Intent();
					intent.putExtra(VideoListPagerActivity.PARAM_SELECTED_PLAYLIST_ID, index);
					VideoPlaybackActivity.this.setResult(RESULT_OK, intent);

					VideoPlaybackActivity.this.finish();
					VideoPlaybackActivity.this.toggleSlidingMenu();
				}
			};

	/**
	 * スライドメニューのセットアップアイテムクリック時のリスナー
	 */
	private final SlidingMenuUtils.OnSlideMenuItemListener _onSetupSlideMenuItemListener =
			new SlidingMenuUtils.OnSlideMenuItemListener() {

				@Override
				public void onClick(int index) {
					Context context = VideoPlaybackActivity.this;

					// Index 0 adds the current movie to a playlist, index 1 opens preferences, and
					// any other index is only logged.
					switch (index) {
						case 0:
							FragmentManager manager =
									VideoPlaybackActivity.this.getSupportFragmentManager();
							if (manager == null) {
								return;
							}
							VideoPlaybackFragment fragment = (VideoPlaybackFragment) manager
									.findFragmentByTag(FRAGMENT_NAME);
							if (fragment == null) {
								return;
							}

							// Each early return in this case skips the toggleSlidingMenu call at
							// the end, so the menu stays open when there is no fragment or no
							// current movie.
							long mediaId = fragment.getCurrentMovieId();
							if (mediaId == -1L) {
								return;
							}

							AlertDialog playlistDialog = null;
							// When playlists exist, the user picks one from a list; when none
							// exist, a dialog to create a new one is shown. If the playlist info
							// is null, no dialog appears.
							boolean isPlaylistExist = VideoPlaylistUtils.isPlaylistExist(context);
							if (isPlaylistExist) {
								List<Pair<String, Long>> namesAndIds =
										VideoPlaylistUtils.getPlaylistInfo(context);
								if (namesAndIds != null) {
									playlistDialog = VideoPlaylistUtils.createPlaylistDialog(context,
											namesAndIds, mediaId);
								}
							}
							else {
								playlistDialog = VideoPlaylistUtils.createNewPlaylistDialog(context, mediaId);
							}

							if (playlistDialog != null)
								playlistDialog.show();
							break;
						case 1:
							VideoPlaybackActivity.this.startActivity(
									new Intent(VideoPlaybackActivity.this,
											PreferencesActivity.class));
							break;
						default:
							AppLog.e(TAG, "Invalid sliding menu index!");
							break;
					}

					// Closes the menu after every handled index, including the invalid-index case.
					VideoPlaybackActivity.this.toggleSlidingMenu();
				}
			};

	/**
	 * 音楽リストへ遷移するためのリスナー
	 */
	private final View.OnClickListener _onMusicListChangeButtonListener =
			new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					// A true flag tells the caller to switch to the music list once this activity
					// has finished.
					intent.putExtra(VideoListPagerActivity.PARAM_TRANSIT_TO_MUSIC_LIST, true);
					VideoPlaybackActivity.this.setResult(RESULT_OK, intent);

					VideoPlaybackActivity.this.finish();
					VideoPlaybackActivity.this.toggleSlidingMenu();
				}
			};

	/**
	 * 動画リストへ戻るためのリスナー
	 */
	private final View.OnClickListener _onVideoListChangeButtonListener =
			new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Finishes without setting a result, so the caller gets the default cancelled
					// result.
					VideoPlaybackActivity.this.finish();
					VideoPlaybackActivity.this.toggleSlidingMenu();
				}
			};

	/**
	 * サイドメニューを閉じる
	 */
	private void finishSlidingMenu() {
		View slidingMenu = this.findViewById(R.id.sliding_menu);
		SlidingMenuUtils.dismissSlidingMenu(slidingMenu);
	}

	/**
	 * スライドメニューが開いているかどうかを確認する
	 */
	private boolean isSlidingeMenuOpened() {
		SlidingPaneLayout layout = (SlidingPaneLayout)
				this.findViewById(R.id.video_viewer_layout);
		return layout.isOpen();
	}

	/**
	 * サイドメニューを開く、または閉じる
	 */
	public void toggleSlidingMenu() {
		SlidingPaneLayout layout = (SlidingPaneLayout)
				this.findViewById(R.id.video_viewer_layout);
		// Opens a closed pane and closes an open one, going by the layout's current state rather
		// than any stored flag.
		boolean isSlidingMenuOpened = layout.isOpen();

		if (isSlidingMenuOpened) {
			layout.closePane();
		}
		else {
			layout.openPane();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void moveToUnmountScreen() {
		ActivityUtils.goToNoOperation(this, 7);
	}

	/**
	 * API レベル 11 以降では、メニュー表示の代わりにスライドメニューを開閉する
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// On Honeycomb and later, the options key toggles the pane. Returning false means the
		// options menu itself is never shown.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.toggleSlidingMenu();
		}

		return false;
	}

}
