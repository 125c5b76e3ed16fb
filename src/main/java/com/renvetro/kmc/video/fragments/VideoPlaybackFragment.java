/*
 * Plays one video at a time with on-screen controls and steps through a list of movies fetched by
 * a cursor loader, remembering where playback stopped. The movie path and query criteria come from
 * the creation arguments, then from saved instance state, and otherwise from the last-played
 * values in preferences. onResume wires the video view, starts the loader, starts a one-second
 * tick, registers the broadcast receivers and requests audio focus. onLoadFinished fills three
 * parallel arrays that the track buttons and the completion handler walk by _currentIndex. onPause
 * stops the tick, writes everything back to preferences and releases the receivers and audio
 * focus.
 */
package com.renvetro.kmc.video.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.player.AudioFocusManager;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.DialogUtils;
import com.renvetro.kmc.tools.ShareUtils;
import com.renvetro.kmc.tools.StringUtils;
import com.renvetro.kmc.video.activities.VideoPlaybackActivity;
import com.renvetro.kmc.video.adapters.AdapterUtils;
import com.renvetro.kmc.views.ClickableVideoView;
import com.renvetro.kmc.views.ClickableVideoView.OnTapListener;

/**
 * Implements the loader callbacks so that a single loader with id 0 supplies the movie list that
 * the previous, next and repeat logic walks through.
 */
public class VideoPlaybackFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = VideoPlaybackFragment.class.getSimpleName();
	/**
	 * Every bundle key below is this prefix plus a suffix, for example the class's fully qualified
	 * name followed by ".KEY_PATH", so the keys cannot clash with other entries in the same
	 * Bundle.
	 */
	private static final String BASE_URI = VideoPlaybackFragment.class.getName() + ".";
	private static final String KEY_PATH = BASE_URI + "KEY_PATH";
	private static final String KEY_CATEGORY_NAME = BASE_URI + "KEY_CATEGORY_NAME";
	private static final String KEY_ARTIST_NAME = BASE_URI + "KEY_ARTIST_NAME";
	private static final String KEY_ALBUM_NAME = BASE_URI + "KEY_ALBUM_NAME";
	private static final String KEY_FILTER_TEXT = BASE_URI + "KEY_FILTER_TEXT";
	private static final String KEY_PLAYLIST_ID = BASE_URI + "KEY_PLAYLIST_ID";
	private static final String KEY_IS_ALL_MOVIES = BASE_URI + "KEY_IS_ALL_MOVIES";
	private static final String KEY_MOVIE_MASK = BASE_URI + "KEY_MOVIE_MASK";
	private static final String KEY_INITIAL_DISPLAY = BASE_URI + "KEY_INITIAL_DISPLAY";

	/**
	 * Saved-state key for _seekPosition, in milliseconds.
	 */
	private static final String PAUSED_TIME = BASE_URI + "PAUSED_TIME";
	/**
	 * Interval of _onEverySecondTimer, which reposts itself each time it runs.
	 */
	private static final long PERIODIC_TIME = 1000L;
	/**
	 * 秒数と再生時間のミリ秒を合わせる為のSEEK用の秒数
	 */
	private static final int RATIO_PLAY_POSITION_TO_SEEKBAR_POSITION = 1000;
	/**
	 * Checked only on the one-second tick, so panels actually disappear between about 3 and 4
	 * seconds after the last recorded action.
	 */
	private static final long AUTOMATIC_PANEL_HIDE_TIME = 3000L;
	private static final long AUTOMATIC_VOLUME_HIDE_TIME = 3000L;

	private String _moviePath = null;
	private String _categoryName = null;
	private String _artistName = null;
	private String _albumName = null;
	private String _filterName = null;
	/**
	 * -1 means no playlist; any other value selects the playlist loader and the playlist column
	 * names in onLoadFinished.
	 */
	private long _playlistId = -1L;
	private boolean _isAllMovies = false;
	/**
	 * Passed unchanged to LoaderUtils.getMoviesLoader and persisted with the other query criteria.
	 */
	private boolean[] _movieMask = null;

	private ClickableVideoView _videoSurface = null;
	private SeekBar _seekBar = null;
	private TextView _currentTime = null;
	private TextView _totalTime = null;
	private Button _playButton = null;

	private AlertDialog _volumeDialog = null;
	private SeekBar _volumeSeekBar = null;

	private Handler _periodicHandler = new Handler();

	/**
	 * Playback position in milliseconds, applied with seekTo in onResume; it is refreshed from the
	 * view only when the view reports a positive duration.
	 */
	private int _seekPosition = 0;
	/**
	 * _pathList, _titleList and _movieIdList are parallel arrays of the same length, indexed by
	 * _currentIndex; _pathList is null until a load finishes, and the track listeners do nothing
	 * while it is null.
	 */
	private String[] _pathList = null;
	private String[] _titleList = null;
	private long[] _movieIdList = null;
	private int _currentIndex = 0;

	/**
	 * SystemClock.elapsedRealtime of the last panel interaction; 0 means the auto-hide timer is
	 * stopped.
	 */
	private long _lastActionTime = 0L;
	/**
	 * True while the user drags the seek bar, so the periodic refresh does not move the thumb out
	 * from under the finger.
	 */
	private boolean _isChangingProgress = false;
	/**
	 * Same scheme as _lastActionTime, but for the volume dialog; 0 means it is not counting.
	 */
	private long _lastVolumeActionTime = 0L;

	/**
	 * Decides whether onResume starts playback. It is true only for the first display and is
	 * cleared after the first resume. It is also saved in instance state, so a recreated fragment
	 * comes back paused.
	 */
	private boolean _isInitialDisplay = false;

	/**
	 * Stores every parameter in the arguments Bundle; onCreate copies them back into the fields.
	 */
	public static VideoPlaybackFragment newInstance(String moviePath,
			String categoryName, String artistName, String albumName,
			String filterName, long playlistId, boolean isAllMovies,
			boolean[] movieMask) {
		VideoPlaybackFragment fragment = new VideoPlaybackFragment();
		Bundle arguments = new Bundle();
		arguments.putString(KEY_PATH, moviePath);
		arguments.putString(KEY_CATEGORY_NAME, categoryName);
		arguments.putString(KEY_ARTIST_NAME, artistName);
		arguments.putString(KEY_ALBUM_NAME, albumName);
		arguments.putString(KEY_FILTER_TEXT, filterName);
		arguments.putLong(KEY_PLAYLIST_ID, playlistId);
		arguments.putBoolean(KEY_IS_ALL_MOVIES, isAllMovies);
		arguments.putBooleanArray(KEY_MOVIE_MASK, movieMask);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Without arguments _moviePath stays null, unless saved state supplies it, so onResume falls
	 * back to the last-played values in preferences.
	 */
	public static VideoPlaybackFragment newInstance() {
		return new VideoPlaybackFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to true and is overridden only when saved state holds the key.
		_isInitialDisplay = true;
		if (savedInstanceState != null) {
			_isInitialDisplay = savedInstanceState.getBoolean(KEY_INITIAL_DISPLAY, _isInitialDisplay);
		}

		setHasOptionsMenu(true);

		Bundle arguments = getArguments();
		if (arguments != null) {
			// Arguments are copied only when the fragment is attached to an activity; otherwise
			// the fields keep their defaults and onResume falls back to preferences.
			Context context = getActivity();
			if (context != null) {
				_moviePath = arguments.getString(KEY_PATH);
				_categoryName = arguments.getString(KEY_CATEGORY_NAME);
				_artistName = arguments.getString(KEY_ARTIST_NAME);
				_albumName = arguments.getString(KEY_ALBUM_NAME);
				_playlistId = arguments.getLong(KEY_PLAYLIST_ID);
				_isAllMovies = arguments.getBoolean(KEY_IS_ALL_MOVIES);
				_movieMask = arguments.getBooleanArray(KEY_MOVIE_MASK);

				_filterName = arguments.getString(KEY_FILTER_TEXT);

			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View returnView = null;
		// Inflated with no parent, and the root is returned to the fragment manager as the content
		// view.
		View rootView = inflater.inflate(R.layout.video_playback_fragment, null);
		if (rootView != null) {
			_videoSurface = (ClickableVideoView)rootView.findViewById(R.id.video_playback_view);
			_seekBar = (SeekBar)rootView.findViewById(R.id.video_seekbar);
			_currentTime = (TextView)rootView.findViewById(R.id.video_current_time);
			_totalTime = (TextView)rootView.findViewById(R.id.video_total_time);
			_playButton = (Button)rootView.findViewById(R.id.video_playpause_button);

			// Buttons and listeners are paired by position, so both arrays must keep the same
			// length and order.
			int buttons[] = {
					R.id.video_trackdown_button,
					R.id.video_trackup_button,
					R.id.video_playpause_button,
					R.id.video_repeat_button,
					R.id.video_share_button,
					R.id.video_volume_button
			};
			View.OnClickListener actions[] = {
					_onTrackDownListener,
					_onTrackUpListener,
					_onPlayPauseListener,
					_onRepeatModeListener,
					_onShareListener,
					_onVolumeListener
			};
			for (int i = 0; i < buttons.length; i++) {
				Button button = (Button)rootView.findViewById(buttons[i]);
				button.setOnClickListener(actions[i]);
			}

			_seekBar.setOnSeekBarChangeListener(_seekBarListener);
			// Built once per view and reused: the volume button shows it, and the tick or onPause
			// dismisses it.
			_volumeDialog = buildVolumeDialog();

			// スライディングメニューオプション
			Button slidingMenuButton = (Button)rootView.findViewById(R.id.sliding_menu_button);
			slidingMenuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VideoPlaybackActivity baseActivity = (VideoPlaybackActivity)getActivity();
					if (baseActivity != null) {
						baseActivity.toggleSlidingMenu();
					}
				}
			});


			returnView = rootView;
		}
		return returnView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getActivity();
		if (context != null) {
			// Only when neither the arguments nor saved state supplied a path is the whole
			// last-played session, including its position, read back from preferences.
			if (_moviePath == null) {
				_moviePath = PreferenceUtilities.getLastPlayingVideoFilePath(context);
				_categoryName = PreferenceUtilities.getLastPlayingVideoCategoryName(context);
				_artistName = PreferenceUtilities.getLastPlayingVideoArtistName(context);
				_albumName = PreferenceUtilities.getLastPlayingVideoAlbumName(context);
				_filterName = PreferenceUtilities.getLastPlayingVideoFilterText(context);
				_playlistId = PreferenceUtilities.getLastPlayingVideoPlaylistId(context);
				_isAllMovies = PreferenceUtilities.getLastPlayingVideoIsAllMovies(context);
				// Stored as a long and narrowed to int to match seekTo.
				_seekPosition = (int)PreferenceUtilities.getLastPlayingVideoPlayPosition(context);
				_movieMask = PreferenceUtilities.getLasPlayingtMovieMask(context);
			}

			_videoSurface.setOnTapListener(_onSurfaceTapListener);
			_videoSurface.setOnKeyListener(_onSurfaceKeyListener);
			_videoSurface.setOnPreparedListener(_onSurfacePreparedListener);
			_videoSurface.setOnCompletionListener(_onSurfaceCompletedListener);
			_videoSurface.setOnErrorListener(_onSurfaceErrorListener);
			// The path must be set before seekTo so the seek applies to this movie.
			_videoSurface.setVideoPath(_moviePath);
			_videoSurface.requestFocus();
			_videoSurface.seekTo(_seekPosition);
			// Autoplay only on the first display; later resumes keep the video paused at
			// _seekPosition.
			if (_isInitialDisplay) {
				videoSurfaceStart();
				_playButton.setBackgroundResource(R.drawable.button_pause);

			}else {
				_playButton.setBackgroundResource(R.drawable.button_play);
			}
			// Track buttons stay disabled until onLoadFinished has filled the lists.
			updateTrackUpDownState(false);
			updatePanelsVisibility(false);
			updateRepeatModeKey();

			// Clears the lists so the track buttons cannot use a stale list before the loader
			// delivers again.
			_pathList = null;
			_titleList = null;
			_currentIndex = 0;
			LoaderManager loaderManager = getLoaderManager();
			if (loaderManager != null) {
				// initLoader reuses an existing loader with id 0, so a resume can receive the
				// already loaded cursor in onLoadFinished without a new query.
				loaderManager.initLoader(0, null, this);
			}
			// Starts the tick chain, which onPause removes.
			_periodicHandler.postDelayed(_onEverySecondTimer, PERIODIC_TIME);

			IntentFilter filter = new IntentFilter();
			// Lets NoisyEventReceiver pause playback when audio is about to move to the
			// loudspeaker, for example when headphones are unplugged.
			filter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			_noisyEventReceiver = new NoisyEventReceiver();
			context.registerReceiver(_noisyEventReceiver, filter);

			// A failed focus request is only logged, and playback is not blocked.
			boolean result = requestAudioFocus();
			if (!result){
				AppLog.e(TAG, "AudioManager#requestAudioFocus failed.");
			}
	        IntentFilter filter1 = new IntentFilter();
	        filter1.addAction("com.renvetro.kmc.AUDIOFOCUS_REQUEST_MSG");

			// Listens for an app-internal broadcast that can force the audio-focus loss handling.
			context.registerReceiver(_receiver, filter1);

			// Cleared here, after the autoplay decision, so later resumes do not start playback by
			// themselves.
			_isInitialDisplay = false;
			// force is true so the timer starts even when stopped; the panels are shown and then
			// hidden by the tick about 3 seconds later.
			restartAutoHideTimer(true);
			updatePanelsVisibility(true);

			// On API 22 and above, a non-landscape orientation toggles playback through the
			// play/pause listener: it pauses a playing video and starts a paused one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE){
                    AppLog.d(TAG, "ScreenOrientation Miss Match!!");
                    _onPlayPauseListener.onClick(null);
                }
            }
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Before preparation the duration is not positive, so the previously stored _seekPosition
		// is kept instead of being overwritten by the position of an unprepared player.
		int duration = _videoSurface.getDuration();
		if (duration > 0) {
			_seekPosition = _videoSurface.getCurrentPosition();
		}
		_videoSurface.pause();
		// Stops the tick so it no longer touches the view or the dialog while paused.
		_periodicHandler.removeCallbacks(_onEverySecondTimer);
		if (_volumeDialog.isShowing()) {
			try {
				_volumeDialog.dismiss();
			} catch (Exception ex) {
				AppLog.e(TAG, ex.toString());
			}
		}

		Context context = getActivity();
		if (context != null) {
			// The receiver is nulled after unregistering, so a second onPause does not unregister
			// it again.
			if (_noisyEventReceiver != null) {
				context.unregisterReceiver(_noisyEventReceiver);
				_noisyEventReceiver = null;
			}

			// Persisted so that a later start without arguments resumes this movie, list and
			// position.
			PreferenceUtilities.setLastPlayingVideoFilePath(context, _moviePath);
			PreferenceUtilities.setLastPlayingVideoCategoryName(context, _categoryName);
			PreferenceUtilities.setLastPlayingVideoArtistName(context, _artistName);
			PreferenceUtilities.setLastPlayingVideoAlbumName(context, _albumName);
			PreferenceUtilities.setLastPlayingVideoFilterText(context, _filterName);
			PreferenceUtilities.setLastPlayingVideoPlaylistId(context, _playlistId);
			PreferenceUtilities.setLastPlayingVideoIsAllMovies(context, _isAllMovies);
			PreferenceUtilities.setLastPlayingVideoPlayPosition(context, _seekPosition);
			PreferenceUtilities.setLastPlayingMovieMask(context, _movieMask);

			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// Abandons focus with the same listener that requestAudioFocus registered.
			audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
			context.unregisterReceiver(_receiver);

		}
	}


	/**
	 * Runs after onCreate and before onResume, so values from saved state override the ones copied
	 * from the arguments.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			_isInitialDisplay = savedInstanceState.getBoolean(KEY_INITIAL_DISPLAY);
			_seekPosition = savedInstanceState.getInt(PAUSED_TIME);
			_moviePath = savedInstanceState.getString(KEY_PATH);
			_categoryName = savedInstanceState.getString(KEY_CATEGORY_NAME);
			_artistName = savedInstanceState.getString(KEY_ARTIST_NAME);
			_albumName = savedInstanceState.getString(KEY_ALBUM_NAME);
			_filterName = savedInstanceState.getString(KEY_FILTER_TEXT);
			_playlistId = savedInstanceState.getLong(KEY_PLAYLIST_ID);
			_isAllMovies = savedInstanceState.getBoolean(KEY_IS_ALL_MOVIES);
			_movieMask = savedInstanceState.getBooleanArray(KEY_MOVIE_MASK);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			// Uses the same positive-duration guard as onPause before taking the current position.
			int duration = _videoSurface.getDuration();
			if (duration > 0) {
				_seekPosition = _videoSurface.getCurrentPosition();
			}
			outState.putBoolean(KEY_INITIAL_DISPLAY, _isInitialDisplay);
			outState.putInt(PAUSED_TIME, _seekPosition);
			outState.putString(KEY_PATH, _moviePath);
			outState.putString(KEY_CATEGORY_NAME, _categoryName);
			outState.putString(KEY_ARTIST_NAME, _artistName);
			outState.putString(KEY_ALBUM_NAME, _albumName);
			outState.putString(KEY_FILTER_TEXT, _filterName);
			outState.putLong(KEY_PLAYLIST_ID, _playlistId);
			outState.putBoolean(KEY_IS_ALL_MOVIES, _isAllMovies);
			outState.putBooleanArray(KEY_MOVIE_MASK, _movieMask);
		}
	}

	/**
	 * The first matching rule wins: a playlist id, then filter text, then the
	 * category/artist/album query. For example, playlist id 5 together with filter text "abc"
	 * yields the playlist loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle parameters) {
		Loader<Cursor> loader = null;
		Context context = getActivity();
		if (context == null) {
			// No Operation.
		} else if (_playlistId != -1L) {
			loader = LoaderUtils.getPlaylistMoviesLoader(context, _playlistId);
		} else if (_filterName != null) {
			loader = LoaderUtils.getFilteredMoviesLoader(context, _filterName);
		} else {
			loader = LoaderUtils.getMoviesLoader(
					context,
					_categoryName,
					_artistName,
					_albumName,
					_isAllMovies,
					_movieMask
					);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null or empty cursor leaves the lists unset and the track buttons disabled.
		if (cursor != null && cursor.moveToFirst()) {
			int count = cursor.getCount();
			_pathList = new String[count];
			_titleList = new String[count];
			_movieIdList = new long[count];
			int index = 0;
			do {
				String moviePath = null;
				String movieTitle = null;
				long movieId = -1L;
				// Column names depend on the source: playlist rows use path, title and track_id,
				// and other rows use _data, title and _id.
				if (_playlistId != -1L){
					moviePath = CursorHelper.getString(cursor, "path");
					movieTitle = CursorHelper.getString(cursor, "title");
					movieId = CursorHelper.getLong(cursor, "track_id");
				} else {
					moviePath = CursorHelper.getString(cursor, "_data");
					movieTitle = CursorHelper.getString(cursor, "title");
					movieId = CursorHelper.getLong(cursor, "_id");
				}

				// Rows without a title take the name produced by AdapterUtils.getAlternativeName.
				if (movieTitle == null) {
					movieTitle = AdapterUtils.getAlternativeName(cursor);
				}
				// Locates the playing movie in the list; with duplicate paths the last match wins,
				// and with no match _currentIndex stays at the 0 set in onResume.
				if (_moviePath.equals(moviePath)) {
					_currentIndex = index;
				}
				_pathList[index] = moviePath;
				_titleList[index] = movieTitle;
				_movieIdList[index] = movieId;
				index++;
			} while (cursor.moveToNext());
			// The lists are complete here, so the track buttons can be enabled and the title
			// shown.
			updateTrackUpDownState(true);
			updateTitleOnPanel();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// No Operation.
	}

	private void updateTrackUpDownState(boolean enabled) {
		int buttons[] = {
				R.id.video_trackdown_button,
				R.id.video_trackup_button,
		};
		View rootView = getView();
		if (rootView != null) {
			for (int id : buttons) {
				Button button = (Button) rootView.findViewById(id);
				button.setEnabled(enabled);
			}
		}
	}

	/**
	 * Only the top panel is checked; updatePanelsVisibility always sets both panels together, so
	 * it stands for both.
	 */
	private boolean isPanelVisible() {
		boolean returnValue = false;
		View rootView = getView();
		if (rootView != null) {
			View topPanel = rootView.findViewById(R.id.video_top_panel);
			if (topPanel.getVisibility() == View.VISIBLE) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	private void togglePanelsVisibility() {
		updatePanelsVisibility(!isPanelVisible());
	}

	/**
	 * GONE rather than INVISIBLE, so hidden panels take no layout space.
	 */
	private void updatePanelsVisibility(boolean visible) {
		int panels[] = {
				R.id.video_top_panel,
				R.id.video_bottom_panel,
		};
		View rootView = getView();
		if (rootView != null) {
			for (int id : panels) {
				View panel = rootView.findViewById(id);
				panel.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * The seek bar works in whole seconds: at 65,432 ms of a 125,900 ms movie, progress becomes 65
	 * and max becomes 125. Nothing is updated while a drag is in progress.
	 */
	private void updatePlaybackProgress() {
	    if (!_isChangingProgress) {
    		int currentTime = _videoSurface.getCurrentPosition();
    		int totalTime = _videoSurface.getDuration();
    		String currentTimeString = StringUtils.formatTimeCode(currentTime);
    		String totalTimeString = StringUtils.formatTimeCode(totalTime);
    		_currentTime.setText(currentTimeString);
    		_totalTime.setText(totalTimeString);
    		_seekBar.setProgress(currentTime / RATIO_PLAY_POSITION_TO_SEEKBAR_POSITION);
    		_seekBar.setMax(totalTime / RATIO_PLAY_POSITION_TO_SEEKBAR_POSITION);
	    }
	}

    /**
     * Used during a drag: it updates only the time labels to the dragged position and leaves the
     * seek bar to the user.
     */
    private void updatePlaybackProgress(int currentTime) {
        int totalTime = _videoSurface.getDuration();
        String currentTimeString = StringUtils.formatTimeCode(currentTime);
        String totalTimeString = StringUtils.formatTimeCode(totalTime);
        _currentTime.setText(currentTimeString);
        _totalTime.setText(totalTimeString);
    }

	/**
	 * Maps the stored repeat mode to the button image; any unrecognized value shows the no-repeat
	 * image.
	 */
	private void updateRepeatModeKey() {
		View rootView = getView();
		if (rootView != null) {
			Button repeatButton = (Button)rootView.findViewById(R.id.video_repeat_button);
			int repeatModeId = PreferenceUtilities.getVideoRepeatMode(getActivity());
			if (repeatModeId == PreferenceUtilities.VIDEO_REPEAT_MODE_ONE) {
				repeatButton.setBackgroundResource(R.drawable.button_repeat_one);
			} else if (repeatModeId == PreferenceUtilities.VIDEO_REPEAT_MODE_ALL) {
				repeatButton.setBackgroundResource(R.drawable.button_repeat_all);
			} else {
				repeatButton.setBackgroundResource(R.drawable.button_repeat_none);
			}

		}
	}

	private void updateTitleOnPanel() {
		// The bounds check keeps a stale _currentIndex from indexing past a shorter list.
		if (_titleList != null && _currentIndex < _titleList.length) {
			View rootView = getView();
			if (rootView != null) {
				TextView title = (TextView)rootView.findViewById(R.id.video_current_title);
				title.setText(_titleList[_currentIndex]);
			}
		}
	}

	/**
	 * Without force, the timestamp is refreshed only if the timer is already running, so a button
	 * tap keeps visible panels up without restarting a stopped timer; with force, the timer always
	 * starts.
	 */
	private void restartAutoHideTimer(boolean force) {
		if (_lastActionTime != 0L || force) {
			_lastActionTime = SystemClock.elapsedRealtime();
		}
	}

    private void stopAutoHideTimer() {
        _lastActionTime = 0L;
    }

    /**
     * Returns null without an activity or an AudioManager. Otherwise the slider range is the
     * STREAM_MUSIC range from 0 to the stream maximum, set to the current volume. The dialog sits
     * at the top of the window and closes on an outside tap.
     */
    private AlertDialog buildVolumeDialog() {
		AlertDialog dialog = null;
		Context context = getActivity();
		if (context != null) {
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				View volumeView = layoutInflater.inflate(R.layout.volume_adjust_dialog, null);
				_volumeSeekBar = (SeekBar)volumeView.findViewById(R.id.volume_progress);
				_volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				_volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				_volumeSeekBar.setOnSeekBarChangeListener(_volumeSeekBarListener);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				dialogBuilder.setView(volumeView);
				dialog =  dialogBuilder.create();

				dialog.setCanceledOnTouchOutside(true);

				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				params.gravity = Gravity.TOP;
				dialog.getWindow().setAttributes(params);
			}
		}
		return dialog;
	}

	private void restartAutoVolumeHideTimer() {
		_lastVolumeActionTime = SystemClock.elapsedRealtime();
	}

	private void stopAutoVolumeHideTimer() {
		_lastVolumeActionTime = 0L;
	}

	/**
	 * Keeps the slider in step with volume changes made elsewhere, for example hardware keys, but
	 * only while the dialog is visible.
	 */
	private void updateVolumeLevel () {
		if (_volumeDialog.isShowing()) {
			Context context = getActivity();
			if (context != null) {
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					_volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				}
			}
		}
	}

	/**
	 * The button tag caches the drawable id last set here, so the background is replaced only when
	 * the playing state changes.
	 */
	private void updatePlayPauseButton() {
		if (_videoSurface != null && _playButton != null) {
			boolean isPlaying = _videoSurface.isPlaying();
			Integer tag = (Integer)_playButton.getTag();
			if (isPlaying) {
				if (tag == null || tag != R.drawable.button_pause) {
					_playButton.setBackgroundResource(R.drawable.button_pause);
					_playButton.setTag(Integer.valueOf(R.drawable.button_pause));
				}
			}else {
				if (tag == null || tag != R.drawable.button_play) {
					_playButton.setBackgroundResource(R.drawable.button_play);
					_playButton.setTag(Integer.valueOf(R.drawable.button_play));
				}
			}
		}

	}

	/**
	 * Returns -1 while the list is not loaded or when _currentIndex is outside it.
	 */
	public long getCurrentMovieId(){
		long movieId = -1L;
		if (_movieIdList != null &&  _movieIdList.length > _currentIndex){
			movieId = _movieIdList[_currentIndex];
		}
		return movieId;
	}

	/**
	 * At 3000 ms or more into the movie, this restarts the current movie; otherwise it moves to
	 * the previous one, wrapping from the first to the last. For example, index 0 of 5 at 1,200 ms
	 * goes to index 4.
	 */
	private final OnClickListener _onTrackDownListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			restartAutoHideTimer(false);
			if (_pathList != null) {
				int currentTime = _videoSurface.getCurrentPosition();
				// 3 * RATIO_PLAY_POSITION_TO_SEEKBAR_POSITION is 3000 ms.
				if (currentTime >= 3 * RATIO_PLAY_POSITION_TO_SEEKBAR_POSITION) {
					_videoSurface.seekTo(0);
				} else {
					_currentIndex = (_currentIndex == 0) ? _pathList.length - 1 : _currentIndex - 1;
					_moviePath = _pathList[_currentIndex];
					_videoSurface.pause();
					_videoSurface.setVideoPath(_moviePath);
					_videoSurface.requestFocus();
					videoSurfaceStart();

					updateTitleOnPanel();
					restartAutoHideTimer(true);
		            updatePanelsVisibility(true);
				}
				updatePlaybackProgress();
			}
		}
	};

	private final OnClickListener _onTrackUpListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			restartAutoHideTimer(false);
			if (_pathList != null) {
				// Wraps from the last entry to the first: index 4 of 5 becomes (4 + 1) % 5 = 0.
				_currentIndex = (_currentIndex + 1) % _pathList.length;
				_moviePath = _pathList[_currentIndex];
				_videoSurface.pause();
				_videoSurface.setVideoPath(_moviePath);
				_videoSurface.requestFocus();
				videoSurfaceStart();
                updatePlaybackProgress();
                updatePlayPauseButton();

				updateTitleOnPanel();
				restartAutoHideTimer(true);
	            updatePanelsVisibility(true);
			}
		}
	};

	private final OnClickListener _onPlayPauseListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		    // With force false, the hide timer is refreshed only when it is already running.
		    restartAutoHideTimer(false);
			if (_videoSurface.isPlaying()) {
                _videoSurface.pause();
			} else {
			    videoSurfaceStart();
			}
			updatePlayPauseButton();
		}
	};

	private final OnClickListener _onRepeatModeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			restartAutoHideTimer(false);

			Context context = getActivity();
			if (context != null) {
				// Cycle: all(1) -> none(0) -> one(2) -> all(1)
				int mode = PreferenceUtilities.getVideoRepeatMode(context);
				// Advances the stored mode from ALL to ONE, from ONE to NON, and from NON to ALL;
				// any other value returns without saving anything.
				if (mode == PreferenceUtilities.VIDEO_REPEAT_MODE_ALL) {
					mode = PreferenceUtilities.VIDEO_REPEAT_MODE_ONE;
				} else if (mode == PreferenceUtilities.VIDEO_REPEAT_MODE_ONE){
					mode = PreferenceUtilities.VIDEO_REPEAT_MODE_NON;
				} else if (mode == PreferenceUtilities.VIDEO_REPEAT_MODE_NON){
					mode = PreferenceUtilities.VIDEO_REPEAT_MODE_ALL;
				} else {
					return;
				}
				PreferenceUtilities.setVideoRepeatMode(context, mode);
				updateRepeatModeKey();
			}
		}
	};

	private final OnClickListener _onShareListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final Context context = getActivity();
			if (context != null) {
				// When DialogUtils returns no dialog, sharing starts at once; otherwise the
				// listener given to the dialog starts it.
				AlertDialog alertDialog = DialogUtils.createDisappearableDialog(
						context,
						R.string.dialog_title_text_copied_to_clipboard,
						R.string.dialog_message_text_copied_to_clipboard,
						false,
						R.string.prefs_check_dialog_text_copied_to_clipboard,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ShareUtils.shareVideo(context, _moviePath);
							}
						}
				);
				if (alertDialog != null) {
					alertDialog.show();
				} else {
					ShareUtils.shareVideo(context, _moviePath);
				}
			}
		}
	};

	private final OnClickListener _onVolumeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each click restarts the volume timer, so the dialog closes about 3 to 4 seconds
			// after the last click or slider release.
			if (!_volumeDialog.isShowing()) {
				_volumeDialog.show();
			}
			restartAutoVolumeHideTimer();
		}
	};


	private final OnKeyListener _onSurfaceKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean returnValue = false;
			// Only a released back key with the panels showing is consumed here, to hide them; in
			// every other case the key is not consumed.
			if (keyCode == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_UP &&
				isPanelVisible()) {
			    stopAutoHideTimer();
				updatePanelsVisibility(false);

				returnValue = true;
			}
			return returnValue;
		}
	};

	private final OnTapListener _onSurfaceTapListener = new OnTapListener() {
		@Override
		public void onTap(MotionEvent ev) {
			// force is true so the timer starts even when it was stopped; if the toggle hides the
			// panels, the later tick finds them hidden and just stops the timer.
			restartAutoHideTimer(true);
			togglePanelsVisibility();
		}
	};

	private final OnSeekBarChangeListener _seekBarListener = new OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		    // Converts seconds back to milliseconds: progress 42 seeks to 42,000 ms.
		    int currentTime = seekBar.getProgress() * RATIO_PLAY_POSITION_TO_SEEKBAR_POSITION;
		    _videoSurface.seekTo(currentTime);
			restartAutoHideTimer(true);
            _isChangingProgress = false;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Stops the hide timer so the panels stay up during the drag; onStopTrackingTouch
			// restarts it.
			stopAutoHideTimer();
            _isChangingProgress = true;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		    // Only user drags update the labels; the setProgress calls in updatePlaybackProgress
		    // report fromUser as false.
		    if (fromUser) {
		        updatePlaybackProgress(progress * RATIO_PLAY_POSITION_TO_SEEKBAR_POSITION);
		    }
		}
	};

	private final OnSeekBarChangeListener _volumeSeekBarListener = new OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			restartAutoVolumeHideTimer();
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			stopAutoVolumeHideTimer();
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			Context context = getActivity();
			if (context != null && fromUser) {
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				// The slider range equals the stream range, so progress is used directly as the
				// STREAM_MUSIC volume index.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
			}
		}
	};

	private final OnPreparedListener _onSurfacePreparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Refreshes the labels and seek bar as soon as the duration is known, without waiting
			// for the next tick.
			updatePlaybackProgress();
		}
	};

	private final OnCompletionListener _onSurfaceCompletedListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Context context = getActivity();
			if (context != null) {
				// Repeat one replays from 0, and repeat all advances with wrap-around. Otherwise
				// the next movie plays only when one remains; after the last one, the panels are
				// shown instead.
				int mode = PreferenceUtilities.getVideoRepeatMode(context);
				if (mode == PreferenceUtilities.VIDEO_REPEAT_MODE_ONE) {
					_videoSurface.seekTo(0);
					videoSurfaceStart();
				} else if (mode == PreferenceUtilities.VIDEO_REPEAT_MODE_ALL) {
				    _onTrackUpListener.onClick(null);
				} else {
				    if (_pathList != null) {
				        if (_currentIndex + 1 < _pathList.length) {
				            _onTrackUpListener.onClick(null);
				        } else {
				            restartAutoHideTimer(true);
				            updatePanelsVisibility(true);
				        }
				    }
				}
                updatePlaybackProgress();
                updatePlayPauseButton();
			}
		}
	};

	private final OnErrorListener _onSurfaceErrorListener = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Shows the platform's generic unknown-error text; the returned dialog may be null, in
			// which case nothing is shown.
			AlertDialog alertDialog = DialogUtils.createVideoConfirmDialog(
					getActivity(),
					android.R.string.VideoView_error_text_unknown,
					null
					);
			if (alertDialog != null) {
				alertDialog.show();
			}
			updatePlayPauseButton();
			// Returns true to report the error as handled.
			return true;
		}
	};

	/**
	 * Hides the panels after more than 3000 ms without action and dismisses the volume dialog
	 * after more than 3000 ms, then refreshes the volume, progress and button and schedules itself
	 * again.
	 */
	private final Runnable _onEverySecondTimer = new Runnable() {
		@Override
		public void run() {
			if (_lastActionTime > 0L &&
				SystemClock.elapsedRealtime() - _lastActionTime > AUTOMATIC_PANEL_HIDE_TIME) {
			     stopAutoHideTimer();
			    if (isPanelVisible()) {
	                updatePanelsVisibility(false);
			    }
			}
			if (_lastVolumeActionTime > 0L &&
				SystemClock.elapsedRealtime() - _lastVolumeActionTime > AUTOMATIC_VOLUME_HIDE_TIME) {
				stopAutoVolumeHideTimer();
				_volumeDialog.dismiss();
			}
			updateVolumeLevel();
			updatePlaybackProgress();
			updatePlayPauseButton();

			_periodicHandler.postDelayed(this, PERIODIC_TIME);
		}
	};

	/**
	 * Created in onResume and set back to null once onPause unregisters it.
	 */
	private NoisyEventReceiver _noisyEventReceiver = null;
	private class NoisyEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				boolean isPlaying = _videoSurface.isPlaying();
				if (isPlaying){
				    _videoSurface.pause();
				}
				updatePlayPauseButton();
			}
		}
	}

	private final BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.renvetro.kmc.AUDIOFOCUS_REQUEST_MSG")) {
				// A missing extra defaults to 2, which is ignored; any other value is handled as
				// AUDIOFOCUS_LOSS, which pauses playback.
				int focus = intent.getIntExtra("AUDIOFOCUS_PARAM", 2);
				if(focus != 2) {
					_onAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
				}
			}
		}
	};

    /**
     * Gaining focus only logs and does not resume playback; every loss, including transient and
     * can-duck losses, pauses a playing video.
     */
    private final OnAudioFocusChangeListener _onAudioFocusChangeListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (_videoSurface != null) {
                switch (focusChange) {
                    case (AudioManager.AUDIOFOCUS_GAIN):
                        AppLog.d(TAG, "AUDIOFOCUS_GAIN received in onAudioFocusChange");
                        break;
                    case (AudioManager.AUDIOFOCUS_LOSS):
                    case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                    case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
                        boolean playing = _videoSurface.isPlaying();
                        if (playing) {
                            _videoSurface.pause();
                        }
                        break;
                    default:
                        AppLog.d(TAG, focusChange + " received in onAudioFocusChange");
                }
            }
        }
    };

    /**
     * Focus is requested before every start; the result is ignored, so playback starts even if the
     * request fails.
     */
    private void videoSurfaceStart() {
        requestAudioFocus();
        _videoSurface.start();
    }

    /**
     * Forwards the activity, the constant 2 and the shared focus listener to AudioFocusManager and
     * returns its result.
     */
    private boolean requestAudioFocus() {
        Activity activity = getActivity();
        return AudioFocusManager.requestAudioFocus(
        		activity,
        		2,
        		_onAudioFocusChangeListener);
    }
}
