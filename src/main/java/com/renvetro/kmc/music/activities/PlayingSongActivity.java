package com.renvetro.kmc.music.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvetro.kmc.KMCApplication;
import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.PreferencesActivity;
import com.renvetro.kmc.activities.tools.CommonActivity;
import com.renvetro.kmc.analyzer.SongAnalyzer;
import com.renvetro.kmc.artwork.AlbumArtAnimation;
import com.renvetro.kmc.player.ISongPlayer;
import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.player.SongPlayerSettings;
import com.renvetro.kmc.runnables.SongInfoRunnable;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CancelableRunnable;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.DialogUtils;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.PlaylistUtils;
import com.renvetro.kmc.tools.ServiceUtils;
import com.renvetro.kmc.tools.ShareUtils;
import com.renvetro.kmc.tools.StringUtils;
import com.renvetro.kmc.views.SabiSeekBar;
import com.renvetro.kmc.views.SlidingMenuUtils;
import com.renvetro.kmc.views.SwipableSlidingPaneLayout;

import java.util.Timer;
import java.util.TimerTask;

public class PlayingSongActivity extends CommonActivity
{
	/**
	 * This prefix makes parameter names unique, for example the full class name followed by
	 * ".PARAM_SELECTED_SONG_ID".
	 */
	private static final String BASE_URI = PlayingSongActivity.class.getName() + ".";

	public static final String PARAM_SELECTED_SONG_ID = BASE_URI + "PARAM_SELECTED_SONG_ID";

	private final String TAG = PlayingSongActivity.class.getSimpleName();

	private final long VOLULME_DIALOG_AUTO_CLOSE_TIMEOUT = 3000L;		// 3000ms = 3sec

	private final long PERIODIC_ARTWORK_ANIMATION_TIMEOUT = 10000L;		// 10000ms = 10sec

	/**
	 * -1 also serves as the "no song" value for song IDs in startThreadWithService and
	 * startThreadWithIntent.
	 */
	private final long PLAY_WAITING_TIMECODE = -1L;						/* Specific SeekBar progress */

	/* Album Art reflection setting */
	private int REFLECTION_GAP_PX = 0;
	private int REFLECTION_HEIGHT = 0;

	/* Player views */
	private ImageView _albumArt = null;
	private TextView _titleText = null;
	private TextView _artistText = null;
	private TextView _timeCodeText = null;
	private SabiSeekBar _seekBar = null;

	private Button _playPauseButton = null;
	private Button _trackUpButton = null;
	private Button _trackDownButton = null;
	private Button _repeatButton = null;
	private Button _sabiButton = null;
	private Button _shuffleButton = null;
	private Button _volumeButton = null;

	private SeekBar _volumeBar = null;
	private AlertDialog _volumeDialog = null;
	private Button _shareButton = null;
	private TextView _durationText = null;

	/* Audio manager on Volume operation */
	private AudioManager _audioManager = null;

	/* Timer to scheduling update of time code of Song */
	private Timer _timeCodeTimer = null;
	private TimerTask _timeCodeTask = null;

	/* Timer to scheduling animate of album art */
	private Timer _artworkAnimationTimer = null;
	private TimerTask _artworkAnimationTask = null;

	/* Broker to interact with the player service */
	private ISongPlayer _playerIF = null;

	/* Asynchronous thread getting song info */
	private CancelableThread _thread = null;

	/* Handler to process UI execution by message */
	private Handler _handler = new Handler();

	/* Runnable to determine the auto close to open volume dialog. */
	private CancelableRunnable _volumeRunnable = null;

	/* Has meta data of song been set once. */
	private boolean _isSetMetaInfoOnce = false;

	/* Player Settings */
	private SongPlayerSettings _settings = null;

	/* Position/ID of Song currently displaying on screen */
	private long _currentDisplaySongId = -1L;

	private final View.OnClickListener _onMusicListClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			finish();
			toggleSlidingMenu();
		}
	};

	private final View.OnClickListener _onVideoListClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// Go to Video List
			final Intent data = new Intent();
			data.putExtra(MusicTabListActivity.PARAM_TRANSIT_TO_VIDEO_LIST, true);
			setResult(RESULT_OK, data);

			finish();
			toggleSlidingMenu();
		}
	};

	private final SlidingMenuUtils.OnSlideMenuItemListener _onSetupSlideMenuItemListener = new SlidingMenuUtils.OnSlideMenuItemListener()
	{
		@Override
		public void onClick(final int position)
		{
			Context context = PlayingSongActivity.this;
			switch (position) {
				case 0:
					if (_playerIF != null) {
						try {
							final long songId = _playerIF.getCurrentSongId();
							PlaylistUtils.showExistedPlaylistDialog(context, songId);
						}
						catch (RemoteException e) {
							AppLog.e(TAG, e.toString());
						}
					}
					break;
				case 1:
					final boolean isBackgroundAnalysis = PreferenceUtilities.getBackgroundAnalyzing(context);
					if (!isBackgroundAnalysis) {
						if (_playerIF != null) {
							try {
								final long songId = _playerIF.getCurrentSongId();

								// Start the service execution.
								final Intent intent = new Intent(PlayingSongActivity.this, SongAnalyzer.class);
								intent.putExtra("ANALYZE_OPTION", 1);
								intent.putExtra("ANALYZE_SONGID_PARAM", songId);
								startService(intent);
							}
							catch (RemoteException e) {
								AppLog.e(TAG, e.toString());
							}
						}
						break;
					}
					// If setting is true, go on to open Settings screen.
				case 2:
					startActivity(new Intent(PlayingSongActivity.this, PreferencesActivity.class));
					break;
				default:
					AppLog.e(TAG, "Invalid sliding menu index!");
					break;
			}

			toggleSlidingMenu();
		}
	};

	private final SlidingMenuUtils.OnSlideMenuItemListener _onPlaylistSlideMenuItemListener = new SlidingMenuUtils.OnSlideMenuItemListener()
	{
		@Override
		public void onClick(final int position)
		{
			// Return the selected playlist to the caller.
			final Intent data = new Intent();
			// The row position is what the caller receives under the playlist ID key.
			data.putExtra(MusicTabListActivity.PARAM_SELECTED_PLAYLIST_ID, position);
			setResult(RESULT_OK, data);

			finish();
			toggleSlidingMenu();
		}
	};

	private final View.OnClickListener _songsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if (_playerIF != null) {
				try {
					long playlistId = _playerIF.getCurrentPlaylistId();
					int selectIndex = _playerIF.getCurrentSelectIndex();
					long currentSongId = _playerIF.getCurrentSongId();
					long[] songIds = _playerIF.getCurrentSongIdList();

					// The list screen opens only when the service returned a song list.
					if(songIds != null){
						Intent intent = new Intent(PlayingSongActivity.this, PlayingSongsListActivity.class);
						intent.putExtra("PLAYER_PARAM_PLAYLIST_ID", playlistId);
						intent.putExtra("PLAYER_PARAM_SELECTED_INDEX", selectIndex);
						intent.putExtra("PLAYER_PARAM_SONG_ID", currentSongId);
						intent.putExtra("PLAYER_PARAM_SONG_ID_LIST", songIds);

						startActivity(intent);
					}
				}
				catch (RemoteException e) {
				}
			}
		}
	};

	private final View.OnClickListener _repeatListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			// The table maps the current repeat mode to the next one by index. Mode 0 goes to 2, 2
			// goes to 1 and 1 goes back to 0, so taps cycle none, all, one, none. A tag that is
			// not below 3 leaves the mode unchanged.
			final int[] repeatTransition = { 2, 0, 1 };

			/* Acquire the repeat mode which will be set. */
			final Integer currentMode = (Integer) view.getTag();
			if ((currentMode != null) && (currentMode < repeatTransition.length)) {
				final int nextMode = repeatTransition[currentMode];

				/* Change mode. */
				_settings.setRepeatMode(nextMode);
				updateRepeatButton(nextMode);

				/* Inform to Player of new mode. */
				if (_playerIF != null) {
					try {
						/* Stop if stop status before setRepeatMode */
						boolean isPrePlayStateStop = isPlayStatusStop(_playerIF);
						_playerIF.setRepeatMode(nextMode);
						if (isPrePlayStateStop) {
							_playerIF.stopAsync();
						}
					}
					catch (RemoteException e) {
					}
				}
			}
		}
	};

	private final View.OnClickListener _shuffleListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			/* Acquire shuffle mode which will be set. */
			final Boolean currentMode = (Boolean) view.getTag();
			if (currentMode != null) {
				final boolean nextMode = !currentMode.booleanValue();
				long shuffleTime = System.currentTimeMillis();

				/* Saves new shuffle settings. */
				_settings.setShuffleTime(shuffleTime);
				_settings.setShuffleMode(nextMode);
				updateShuffleButton(nextMode);

				/* Update new shuffle settings of player. */
				if (_playerIF != null) {
					try {
						_playerIF.setShuffleMode(nextMode, shuffleTime);
					}
					catch (RemoteException e) {
					}
				}
			}
		}
	};

	private final View.OnClickListener _sabiCheckListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			if (_playerIF != null) {
				/* Acquire SABI mode which will be set. */
				final Boolean currentMode = (Boolean) view.getTag();
				if (currentMode != null) {
					final boolean nextMode = !currentMode.booleanValue();

					/* Saves new SABI Mode settings. */
					_settings.setSabiMode(nextMode);

					try {
						/* Stop if stop status before setSabiMode */
						boolean isPrePlayStateStop = isPlayStatusStop(_playerIF);
						/* set sabi mode */
						_playerIF.setSabiMode(nextMode);

						/* Update state of button */
						updateSabiButton(nextMode);

						// In sabi mode the seek bar takes no user input and switches to sabi scan
						// display.
						_seekBar.setEnabled(!nextMode);
						_seekBar.setSabiScanMode(nextMode);

						if (isPrePlayStateStop) {
							_playerIF.stopAsync();
						}

					}
					catch (RemoteException e) {
					}
				}
			}
		}
	};

	private final SeekBar.OnSeekBarChangeListener _seekBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		public void onStopTrackingTouch(SeekBar seekBar)
		{
			if (_playerIF != null) {
				/* Interrupt timer until tracking is finished. */
				cancelTimeCodeTimer();

				// Seek bar progress is in whole seconds and the player takes milliseconds. For
				// example, progress 75 is sent as 75000 ms.
				long msec = seekBar.getProgress() * 1000L;
				try {
					/* Do seek operation in destination position. */
					_playerIF.seekAsync(msec);
				}
				catch (RemoteException e) {
				}
			}
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser) {
				/* display dynamic position of timecode of seek by tracking. */
				updateDisplayOfTimecode(progress * 1000L, seekBar.getMax() * 1000L);
			}
		}
	};

	private final View.OnClickListener _playPauseListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (_playerIF != null) {
				try {
					// Status 1 is playing, the same value that shows the pause image, so it
					// pauses. Every other status plays.
					if (_playerIF.getCurrentPlayStatus() == SongPlayerService.PLAY_STATUS_PLAY) {
						_playerIF.pauseAsync();
					}
					else {
						_playerIF.playAsync();
					}
				}
				catch (RemoteException e) {
				}

				/* Disable PlayPause button and re-enable it after updating by service callback. */
				v.setEnabled(false);
			}
		}
	};

	private final View.OnClickListener _trackUpListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (_playerIF != null) {
				try {
					_playerIF.trackUpAsync();
				}
				catch (RemoteException e) {
				}

				/* Disable TrackUp/Down button and re-enable them after updating by service callback. */
				updateTrackUpDownButtonStatus(false);
			}
		}
	};

	private final View.OnClickListener _trackDownListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (_playerIF != null) {
				try {
					_playerIF.trackDownAsync();
				}
				catch (RemoteException e) {
				}

				/* Disable TrackUp/Down button and re-enable them after updating by service callback. */
				updateTrackUpDownButtonStatus(false);
			}
		}
	};

	private final View.OnClickListener _stopListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			if (_playerIF == null) {
				AppLog.e(TAG, "The player interface is not available.");
			}
			else {
				try {
					/* Stop player focus. */
					_playerIF.stopAsync();
				}
				catch (RemoteException e) {
					AppLog.e(TAG, e.toString());
				}
			}
		}
	};

	private final SeekBar.OnSeekBarChangeListener _volumeBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			/* The Volume adjust dialog will not be auto-closed while tracking is executing. */
			_volumeRunnable.cancel();
		}

		public void onStopTrackingTouch(SeekBar seekBar)
		{
			/* The Volume adjust dialog will be auto-closed after tracking is executed. */
			_volumeRunnable.postDelay(VOLULME_DIALOG_AUTO_CLOSE_TIMEOUT);
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser) {
				// The volume bar progress is the stream volume index itself, with a range of 0 to
				// the stream maximum. The flag plays the system feedback tone on each change.
				int flags = AudioManager.FLAG_PLAY_SOUND;
				_audioManager
						.setStreamVolume(AudioManager.STREAM_MUSIC, progress, flags);
			}
		}
	};

	private final View.OnClickListener _volumeListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			/* Open Volume adjust dialog.
			   It will be auto-closed by postDelay() in 3 seconds. */
			_volumeDialog.show();
			_volumeRunnable.postDelay(VOLULME_DIALOG_AUTO_CLOSE_TIMEOUT);
		}
	};

	private final Runnable _volumeDialogAutoCloser = new Runnable()
	{
		public void run()
		{
			/* Auto-close Volume adjust dialog by timer. */
			if ((_volumeDialog != null) && _volumeDialog.isShowing()) {
				try {
					_volumeDialog.dismiss();
				}
				catch (Exception e) {
					AppLog.e(TAG, e.toString());
				}
			}
		}
	};

	private final View.OnClickListener _shareListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (_playerIF != null) {
				try {
					final Context context = PlayingSongActivity.this;
					final long songId = _playerIF.getCurrentSongId();
					AlertDialog dialog = DialogUtils.createDisappearableDialog(context,
							R.string.dialog_title_text_copied_to_clipboard,
							R.string.dialog_message_text_copied_to_clipboard,
							false,
							R.string.prefs_check_dialog_text_copied_to_clipboard,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									ShareUtils.shareSong(context, songId);
								}
							});

					if (dialog != null) {
						dialog.show();
					}
					else {
						ShareUtils.shareSong(context, songId);
					}
				}
				catch (RemoteException e) {
				}

			}
		}
	};

	/* The interface of player service. */
	private PlayerConnection _playerServiceIFConnection = null;

	/* The broadcast receiver to accept the events from player service. */
	private BroadcastReceiver _playerReceiver = null;

	/* The broadcast receiver to accept the events from analyzer service. */
	private AnalyzerReceiver _analyzerReceiver = null;

	private final SongInfoRunnable.Callback _songInfoFinishCallback = new SongInfoRunnable.Callback()
	{
		public void finish(final SongInfoRunnable.SongMetaInfo song, final boolean isCanceled)
		{
			/* Do nothing when loading was canceled or no song info is available. */
			if ((isCanceled != true) && (song != null)) {
				// The callback runs on the loader thread, so all view work is posted to the
				// handler.
				_handler.post(new Runnable()
				{
					public void run()
					{
						/* Do not need to process if song meta info to display is same as current one. */
						long songId = song.getSongId();
						// The same song is never rendered twice in a row. Setting this field to -1
						// elsewhere forces a reload.
						if (_currentDisplaySongId != songId) {
							_currentDisplaySongId = songId;
							_titleText.setText(song.getTitle());
							_artistText.setText(MetaUtils.getDisplayArtist(PlayingSongActivity.this, song.getArtist()));

							/* If there is no album art picture, use 'no image' resource. */
							Bitmap artwork = song.getArtwork();
							if (artwork == null) {
								_albumArt.setImageResource(R.drawable.sym_albumart_noimage);
							}
							else {
								_albumArt.setImageBitmap(artwork);
							}

							/* Animate the displayed album art picture. */
							startAnimation(_albumArt);

							/* Update the duration time of timecode display. */
							long timeCode = 0L;
							if (_playerIF != null) {
								try {
									timeCode = _playerIF.getCurrentTimeCode();
								}
								catch (RemoteException e) {
								}
							}
							updateDisplayOfTimecode(timeCode, song.getDuration());

							/* Update the duration of seek bar control. */
							_seekBar.setMax((int) (song.getDuration() / 1000L));

							/* Update the position and duration in Sabi time on seek bar control.
							   Note; duration should be in sec. */
							_seekBar.setSabiInfo(song.getSabiStart() / 1000L, song.getSabiDuration() / 1000L);

							/* Update progress of seek bar. */
							if (!_seekBar.isPressed()) {
								_seekBar.setProgress((int) (timeCode / 1000L));
							}
							_seekBar.invalidate();

							/* Restart time code timer with updated song info. */
							startTimeCodeTimer();

							/* This flag will prevent to update meta data of song from ServiceCallback.
							 * So it's setted to 'true' after meta info was assigned in UI update. */
							_isSetMetaInfoOnce = true;

							/* Update the status of Play/Pause button and Track Up/Down button. */
							if (_playerIF != null) {
								try {
									int status = _playerIF.getCurrentPlayStatus();
									updatePlayPauseStatus(status);
									updateArtworkAnimation(status);
								}
								catch (RemoteException e) {
								}
								updateTrackUpDownButtonStatus(true);
							}
						}
					}
				});
			}
		}
	};

	private final Runnable _timeCodeRunnable = new Runnable()
	{
		public void run()
		{
			// The volume bar follows volume changes made elsewhere, except while it is being
			// pressed.
			if ((_volumeBar != null) && (_audioManager != null)) {
				/* Update position of volume progress by synchronizing the volume of Player. */
				if (_volumeBar.isPressed() != true) {
					_volumeBar.setProgress(_audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC));
				}
			}

			if ((_playerIF != null) && (_seekBar != null)) {
				/* Update progress of time code of duration by Player. */
				if (_seekBar.isPressed() != true) {
					try {
						long current = _playerIF.getCurrentTimeCode();
						// The duration is rebuilt from the seek bar maximum, so it has
						// whole-second precision.
						long duration = _seekBar.getMax() * 1000L;
						updateDisplayOfTimecode(current, duration);

						/* Update progress of seekBar. */
						_seekBar.setProgress((int) (current / 1000L));
					}
					catch (RemoteException e) {
						AppLog.e(TAG, e.toString());
					}
				}
			}
		}
	};

	private final Runnable _artworkAnimationRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			/* Animate the album art picture. */
			if (_albumArt != null) {
				startAnimation(_albumArt);
			}
		}
	};

	/* Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.player);

		Button songsList = (Button) findViewById(R.id.songs_button);
		songsList.setOnClickListener(_songsClickListener);

		_settings = SongPlayerSettings.getInstance(this);
		_albumArt = (ImageView) findViewById(R.id.playing_album_art);

		/* setup default repeat button and its click listener. */
		_repeatButton = (Button) findViewById(R.id.repeat_button);
		updateRepeatButton(_settings.getRepeatMode());
		_repeatButton.setOnClickListener(_repeatListener);

		/* setup default shuffle button and its click listener. */
		_shuffleButton = (Button) findViewById(R.id.shuffle_button);
		updateShuffleButton(_settings.getShuffleMode());
		_shuffleButton.setOnClickListener(_shuffleListener);

		/* Disable shuffle button by default. */
		updateShuffleBtnStatus(null);

		/* move  sabi button setting */
		final boolean isSabi = _settings.getSabiMode();
		_sabiButton = (Button) findViewById(R.id.sabi_button);
		updateSabiButton(isSabi);
		_sabiButton.setOnClickListener(_sabiCheckListener);

		_titleText = (TextView) findViewById(R.id.playing_title);
		_titleText.setText(R.string.playing_waiting);
		_artistText = (TextView) findViewById(R.id.playing_artist);
		_artistText.setText(R.string.playing_waiting);
		_timeCodeText = (TextView) findViewById(R.id.playing_timecode);
		_durationText = (TextView) findViewById(R.id.playing_duration);
		// -1 puts the waiting text in both fields.
		updateDisplayOfTimecode(PLAY_WAITING_TIMECODE, PLAY_WAITING_TIMECODE);
		_seekBar = (SabiSeekBar) findViewById(R.id.playing_seekbar);
		_seekBar.setProgress(0);
		_seekBar.setOnSeekBarChangeListener(_seekBarListener);

		_seekBar.setSabiScanMode(isSabi);

		/* Disable seek progress bar by default */
		updateTimecodeSeekBarStatus(null, isSabi);

		_playPauseButton = (Button) findViewById(R.id.playing_playpause);
		_playPauseButton.setOnClickListener(_playPauseListener);
		_playPauseButton.setEnabled(false); /* Do not enable before playing song. */

		_trackUpButton = (Button) findViewById(R.id.playing_trackup);
		_trackUpButton.setOnClickListener(_trackUpListener);
		_trackUpButton.setEnabled(false); /* Do not enable before playing song. */

		_trackDownButton = (Button) findViewById(R.id.playing_trackdown);
		_trackDownButton.setOnClickListener(_trackDownListener);
		_trackDownButton.setEnabled(false); /* Do not enable before playing song. */

		_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		_volumeButton = (Button) findViewById(R.id.volume_button);
		_volumeButton.setOnClickListener(_volumeListener);

		/* Timer object will be generated when it used at first. */
		_timeCodeTimer = null;
		_timeCodeTask = null;
		_artworkAnimationTimer = null;
		_artworkAnimationTask = null;

		/* Interface object will be generated when it has been started Player Service. */
		_playerIF = null;

		/* Setup the configuration for album art reflection display. */
		Resources res = getResources();
		REFLECTION_GAP_PX = (int) res.getDimension(R.dimen.album_art_mirror_offset);
		REFLECTION_HEIGHT = (int) res.getDimension(R.dimen.album_art_mirror_height);

		_playerReceiver = null;
		_analyzerReceiver = null;
		_playerServiceIFConnection = null;

		/* Generate a auto-close handler for a volume adjust dialog. */
		_volumeRunnable = new CancelableRunnable(_handler, _volumeDialogAutoCloser);

		/* Setup for share button. */
		_shareButton = (Button) findViewById(R.id.playing_share);
		_shareButton.setOnClickListener(_shareListener);

		setupSlidingMenu();

		Button sliding = (Button) findViewById(R.id.sliding_menu_button);
		sliding.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				toggleSlidingMenu();
			}
		});

		/* Setup for stop button */
		Button stopButton = (Button) findViewById(R.id.playing_stop);
		stopButton.setOnClickListener(_stopListener);
	}

	/*
	 * Setup sliding menu.
	 */
	private void setupSlidingMenu()
	{
		SwipableSlidingPaneLayout layout = (SwipableSlidingPaneLayout) findViewById(R.id.music_player_layout);
		layout.setSliderFadeColor(ContextCompat.getColor(this, android.R.color.transparent));
		layout.setParallaxDistance(100);

		/* Set listener for an event when in
		 * sliding open/close/slide.
		 */
		layout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener()
		{
			@Override
			public void onPanelSlide(View panel, float slideOffset)
			{
			}

			// Called when the menu has been opened.
			@Override
			public void onPanelOpened(View panel)
			{
				// The menus are rebuilt on every open, so preference changes are picked up.
				final Context thiz = PlayingSongActivity.this;
				final View menu = findViewById(R.id.sliding_menu);

				/* Setup menu adapters. */
				final boolean isBackgroundAnalysis = PreferenceUtilities.getBackgroundAnalyzing(thiz);
				final ListAdapter setupAdapter = SlidingMenuUtils.getSetupMenuAdapter(thiz,
						_onSetupSlideMenuItemListener,
						isBackgroundAnalysis? SlidingMenuUtils.SETUP_MENU_ADD_SETUP : SlidingMenuUtils.SETUP_MENU_ADD_AYANLISIS_SETUP);

				SlidingMenuUtils.initializeSlidingMenu(thiz, menu, R.string.sliding_menu_title,
						getMusicListChangeListener(), getVideoListChangeListener(), getPlaylistAdapter(), setupAdapter);

				/* Sets focus to menu layout. */
				menu.setFocusableInTouchMode(true);
				menu.requestFocus();
			}

			// Called when the menu has been closed.
			@Override
			public void onPanelClosed(View panel)
			{
				View layout = findViewById(R.id.player_layout);
				layout.requestFocus();

				finishSlidingMenu();
			}
		});

		/* Adjust the menu size according current screen resolution. */
		final LinearLayout slidingMenu = (LinearLayout) findViewById(R.id.sliding_menu);
		SlidingMenuUtils.setSlidingMenuWidth(this, slidingMenu, true);
	}

	protected View.OnClickListener getMusicListChangeListener()
	{
		return _onMusicListClickListener;
	}

	protected View.OnClickListener getVideoListChangeListener()
	{
		return _onVideoListClickListener;
	}

	protected ListAdapter getPlaylistAdapter()
	{
		return SlidingMenuUtils.getMusicPlaylistMenuAdapter(this, _onPlaylistSlideMenuItemListener);
	}

	@Override
	public void onBackPressed()
	{
		// BACK closes an open sliding menu before it leaves the screen.
		if (isSlidingeMenuOpened()) {
			/* Close the sliding menu. */
			toggleSlidingMenu();
		}
		else {
			/* Finish this activity on backward movement. */
			super.onBackPressed();
		}
	}

	/**
	 *  Updates the repeat button real time.
	 *
	 *  @param repeatMode: last repeat mode status.
	 */
	private void updateRepeatButton(int repeatMode)
	{
		switch (repeatMode)
		{
		case SongPlayerSettings.REPEAT_NONE:
			_repeatButton.setBackgroundResource(R.drawable.button_repeat_none);
			break;
		case SongPlayerSettings.REPEAT_TRACK_LIST:
			_repeatButton.setBackgroundResource(R.drawable.button_repeat_all);
			break;
		case SongPlayerSettings.REPEAT_ONE_TRACK:
			_repeatButton.setBackgroundResource(R.drawable.button_repeat_one);
			break;
		}

		/* Assign new mode to tag of button for click event. */
		_repeatButton.setTag(repeatMode);
	}

	/**
	 *  Updates the shuffle button real time.
	 *
	 *  @param isShuffle: last shuffle mode status.
	 */
	private void updateShuffleButton(boolean isShuffle)
	{
		if (isShuffle) {
			_shuffleButton.setBackgroundResource(R.drawable.button_shuffle_on);
		}
		else {
			_shuffleButton.setBackgroundResource(R.drawable.button_shuffle_off);
		}

		/* Assign new mode to tag of button for click event. */
		_shuffleButton.setTag(isShuffle);
	}

	/**
	 * Updates the SABI button real time.
	 *
	 * @param isSabi Was status the SABI mode.
	 */
	private void updateSabiButton(boolean isSabi)
	{
		if (isSabi) {
			_sabiButton.setBackgroundResource(R.drawable.button_sabi_on);
		}
		else {
			_sabiButton.setBackgroundResource(R.drawable.button_sabi_off);
		}

		_sabiButton.setTag(isSabi);
	}

	/**
	 *  Builds the Volume controller dialog and it's components.
	 */
	private void buildVolumeControl()
	{
		LayoutInflater inflator = LayoutInflater.from(this);
		View layout = inflator.inflate(R.layout.volume_adjust_dialog, (ViewGroup) findViewById(R.id.volume_dialog));

		_volumeBar = (SeekBar) layout.findViewById(R.id.volume_progress);
		// The bar's range is the device's music stream range, so its progress maps directly to
		// setStreamVolume.
		_volumeBar.setMax(_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		_volumeBar.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		_volumeBar.setOnSeekBarChangeListener(_volumeBarListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		_volumeDialog = builder.create();

		/* Set cancellation handler when Volume adjust dialog has been dismissed. */
		_volumeDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					// Any dismissal, including a touch outside the dialog, drops the pending
					// auto-close.
					public void onDismiss(DialogInterface dialog)
					{
						/* Cancel posting a message to auto-close the dialog. */
						_volumeRunnable.cancel();
					}
				});

		/* Let dialog be allowed to be dismissed when touching other area of screen. */
		_volumeDialog.setCanceledOnTouchOutside(true);

		/* Set position of volume adjust dialog to be shown. */
		WindowManager.LayoutParams params = _volumeDialog.getWindow().getAttributes();
		params.gravity = Gravity.TOP;
		_volumeDialog.getWindow().setAttributes(params);
	}

	@Override
	protected void onResume()
	{
		// If the common resume check fails, nothing else here runs.
		boolean result = super.onCommonResume();
		if (result) {
			int player = PreferenceUtilities.getMusicPlayer(this);
			// When the music player preference returns 1, this screen closes at once and the rest
			// of onResume is skipped.
			if (player == PreferenceUtilities.PLAYER_SELECT_OTHER) {
				finish();
				return;
			}

			_isSetMetaInfoOnce = false;
			_playerIF = null;

			// The service is started here only if it is not already running. The song list comes
			// from the intent, then from the application. With neither available, the service is
			// not started here.
			if (!ServiceUtils.isStartedService(this, SongPlayerService.class)) {
				/* Load an id list of song from intent or storage. */
				long[] songIds = null;
				Intent intent = getIntent();
				if (intent != null) {
					songIds = intent.getLongArrayExtra("PLAYER_PARAM_SONG_ID_LIST");
				}
				if (songIds == null) {
					KMCApplication app = (KMCApplication) getApplication();
					songIds = app.getSongIdList(this);
				}
				if (songIds != null) {
					/* Start Song Player service when it hasn't been started. */
					final boolean isSabiMode = SongPlayerSettings.getInstance(this).getSabiMode();
					final long shuffleTime = SongPlayerSettings.getInstance(this).getShuffleTime();
					Intent service = new Intent(this, SongPlayerService.class);
					service.putExtra("PLAYER_OPTION", 3);
					service.putExtra("PLAYER_PARAM_SONG_ID_LIST", songIds);
					service.putExtra("PLAYER_PARAM_SABI_MODE", isSabiMode);
					service.putExtra("PLAYER_PARAM_SHUFFLE_TIME", shuffleTime);

					startService(service);
				}
			}

			/* Drop the song list from the Intent not to reuse it in 'onResume'. */
			if (getIntent() != null) {
				getIntent().removeExtra("PLAYER_PARAM_SONG_ID_LIST");
			}

			// With -1 here, the first loaded song is always drawn, even if it matches the previous
			// display.
			_currentDisplaySongId = -1L;

			/* Create the service interface in order to bound service. */
			Intent serviceIF = new Intent(ISongPlayer.class.getName()).setPackage(getPackageName());
			_playerServiceIFConnection = new PlayerConnection();
			// BIND_AUTO_CREATE creates the service if it is not running, even when no song list
			// was found above.
			bindService(serviceIF, _playerServiceIFConnection, BIND_AUTO_CREATE);

			/* Register the broadcast receiver with allowed intent filters. */
			IntentFilter playerFilter = new IntentFilter();
			playerFilter.addAction("PLAYING_SONG_MSG_START");
			playerFilter.addAction("PLAYING_SONG_MSG_START_FILE");
			playerFilter.addAction("PLAYING_SONG_MSG_CHANGE_STATUS");
			playerFilter.addAction("PLAYING_SONG_MSG_FINISH_SEEK");
			playerFilter.addAction("PLAYING_SONG_MSG_FINISH_FILE");
			playerFilter.addAction("PLAYING_SONG_MSG_FINISH");

			_playerReceiver = new PlayerReceiver();
			registerReceiver(_playerReceiver, playerFilter);

			/* Register the broadcast receiver with allowed intent filters. */
			IntentFilter analyzerFilter = new IntentFilter("com.renvetro.kmc.ANALYZE_FINISH_FILE_MSG");
			_analyzerReceiver = new AnalyzerReceiver();
			registerReceiver(_analyzerReceiver, analyzerFilter);

			/* Build the components of volume adjust dialog. */
			buildVolumeControl();

			/* Apply the current volume real-time. */
			if (_volumeBar != null) {
				_volumeBar.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			}

			/* Close sliding menu in normal case. */
			if (isSlidingeMenuOpened()) {
				toggleSlidingMenu();
			}

			// The views are reset to the waiting state. The service connection callback is posted
			// later, so loaded song info replaces this state.
			clearInfomation();
		}
	}

	@Override
	protected void moveToUnmountScreen()
	{
		ActivityUtils.goToNoOperation(this, 2);
	}

	private void startThreadWithService()
	{
		/* Set song info of current playing song, if player service has been started. */
		if (_playerIF != null) {
			try {
				long songId = _playerIF.getCurrentSongId();
				// Here -1 means the player has no current song, so no load is started.
				if (songId != PLAY_WAITING_TIMECODE) {
					startThread(songId);
				}
			}
			catch (RemoteException e) {
			}
		}
	}

	private void startThreadWithIntent()
	{
		/* Set song info which was sent from sender by using intent parameters. */
		Intent intent = getIntent();

		if (intent == null) {
			/* Set song info of current playing song, if player service has been started. */
			startThreadWithService();

		} else {

			long songId = intent.getLongExtra("PLAYER_PARAM_SONG_ID", PLAY_WAITING_TIMECODE);
			if (songId == PLAY_WAITING_TIMECODE) {
				startThreadWithService();

			} else {
				/* Clear the selected song ID in order not to process it in onResume(). */
				intent.putExtra("PLAYER_PARAM_SONG_ID", -1L);
				setIntent(intent);

				startThread(songId);
			}
		}
	}

	private void startThread(long songId)
	{
		/* Cancel thread for loading meta data of last playing song. */
		cancelThread();

		/* Start thread asynchronously. */
		_thread = new CancelableThread(new SongInfoRunnable(this, songId, REFLECTION_GAP_PX, REFLECTION_HEIGHT, _songInfoFinishCallback, false));
		_thread.start();
	}

	private void startAnimation(ImageView albumArt)
	{
		if (PreferenceUtilities.getVisualEffect(this)) {
			View layout = findViewById(R.id.playing_album_art_frame);
			// The animation uses the centre coordinates of the frame, lasts 1000 ms, and runs only
			// when the visual effect preference is on.
			AlbumArtAnimation animation = new AlbumArtAnimation(0.0f, 360.0f, (layout.getWidth() / 2f), (layout.getHeight() / 2f));
			animation.setDuration(1000);
			layout.startAnimation(animation);
		}
	}

	private void updateTimeCode(int progress)
	{
		// The progress here is in seconds.
		String text = StringUtils.formatTimeCode(progress * 1000L);
		_timeCodeText.setText(text);
	}

	/**
	 *  Posts the rotating animation of the Album Art.
	 */
	class PeriodicArtworkAnimationTask extends TimerTask
	{
		@Override
		public void run()
		{
			// TimerTask runs on the Timer's thread, so the animation is posted to the handler and
			// runs on the UI thread.
			_handler.post(_artworkAnimationRunnable);
		}
	}

	/**
	 *  Updates the duration time of timecode between current time and total time.
	 */
	class TimeCodeTask extends TimerTask
	{
		public void run()
		{
			// The tick is posted so that view and interface access happens on the UI thread, not
			// the Timer thread.
			_handler.post(_timeCodeRunnable);
		}
	}

	private void updatePlayPauseStatus(int status)
	{
		if (status == SongPlayerService.PLAY_STATUS_PLAY) {
			_playPauseButton.setBackgroundResource(R.drawable.button_pause);

		}
		else {
			_playPauseButton.setBackgroundResource(R.drawable.button_play);
		}

		/* Re-enable PlayPause button after having been disabled before update. */
		_playPauseButton.setEnabled(true);
	}

	private void updateTrackUpDownButtonStatus(boolean isEnable)
	{
		/* Re-enable TrackUp/Down button after having been disabled before update. */
		_trackUpButton.setEnabled(isEnable);
		_trackDownButton.setEnabled(isEnable);
	}

	/**
	 *  Is play status stop
	 *
	 * @return true : current play status is stop
	 *
	 * @return false : current play status is not stop
	 *
	 * @return true : RemoteException occured.
	 */
	private boolean isPlayStatusStop(ISongPlayer playerIf)
	{
		// The default is true, so a null interface or a RemoteException counts as stopped. Only
		// status 2 is stop by value. Status 0 also counts as stop while the time code is below
		// 1000 ms. Any other status is not stop.
		boolean isPlayStatusStop = true;
		if (playerIf != null) {
			try {
				int playStatus = playerIf.getCurrentPlayStatus();
				if(playStatus != SongPlayerService.PLAY_STATUS_STOP){
					/* Status 0 near the beginning of the song is also regarded as stop. */
					if(playStatus == SongPlayerService.PLAY_STATUS_PAUSE && _playerIF.getCurrentTimeCode() < 1000L){
						return isPlayStatusStop;
					}
					isPlayStatusStop = false;
				}
			}
			catch (RemoteException e) {
			}
		}
		return isPlayStatusStop;
	}

	private void updateShuffleBtnStatus(ISongPlayer playerIf)
	{
		/* Stop status, ShuffleButton is disable */
		boolean isPlayStatusStop = isPlayStatusStop(playerIf);
		// Shuffle can be toggled only while the player is not stopped.
		_shuffleButton.setEnabled(!isPlayStatusStop);
	}

	private void updateTimecodeSeekBarStatus(ISongPlayer playerIf, boolean isSabi)
	{
		if (_seekBar != null) {
			// Seeking is allowed only when sabi mode is off and the player is not stopped.
			_seekBar.setEnabled((!isSabi && !isPlayStatusStop(playerIf)));
		}
	}

	private void updateArtworkAnimation(int playStatus)
	{
		if (PreferenceUtilities.getVisualEffect(this)) {
			// Only status 1 keeps the periodic rotation. Any other status cancels it. With the
			// visual effect preference off, the periodic task is neither started nor cancelled
			// here.
			if (playStatus == SongPlayerService.PLAY_STATUS_PLAY) {
				startPeriodicArtworkAnimation();

			} else {
				cancelPeriodicArtworkAnimation();
			}
		}
	}

	private void startTimeCodeTimer()
	{
		/* Request notification of UI-Update timing from Run-loop.
		   Generate Timer object, if it hasn't been initialized. */
		if (_timeCodeTimer == null) {
			// The Timer is created on first use and reused until stopTimeCodeTimer discards it.
			_timeCodeTimer = new Timer(TAG + ": Timercode Update Timer");
		}

		/* Ensure everything is cleared. Update UI regularly at 500ms intervals. */
		cancelTimeCodeTimer();
		_timeCodeTask = new TimeCodeTask();
		// The first tick comes after 500 ms, then one every 500 ms.
		_timeCodeTimer.schedule(_timeCodeTask, 500, 500);
	}

	/**
	 * This removes only the task and purges it from the queue. The Timer thread stays alive for
	 * the next schedule.
	 */
	private void cancelTimeCodeTimer()
	{
		if ((_timeCodeTimer != null) && (_timeCodeTask != null)) {
			_timeCodeTask.cancel();
			_timeCodeTimer.purge();
			_timeCodeTask = null;
		}
	}

	/**
	 * This cancels the Timer itself, not just its task. A cancelled java.util.Timer cannot
	 * schedule again, so the field is nulled and startTimeCodeTimer builds a new one.
	 */
	private void stopTimeCodeTimer()
	{
		if (_timeCodeTimer != null) {
			_timeCodeTimer.cancel();
			_timeCodeTimer = null;
		}
	}

	private void cancelThread()
	{
		if (_thread != null) {
			_thread.cancel();
		}
	}

	private void startPeriodicArtworkAnimation()
	{
		/* The Artwork animation runs every interval set.
		   Generate Timer object, if it hasn't been initialized. */
		if (_artworkAnimationTimer == null) {
			_artworkAnimationTimer = new Timer(TAG + ": Artwork Animation Timer");
		}

		/* Ensure everything is cleared. Animate the artwork regularly at 10 seconds intervals. */
		cancelPeriodicArtworkAnimation();
		_artworkAnimationTask = new PeriodicArtworkAnimationTask();
		// The first rotation comes 10 s after start, then one every 10 s.
		_artworkAnimationTimer.schedule(_artworkAnimationTask, PERIODIC_ARTWORK_ANIMATION_TIMEOUT, PERIODIC_ARTWORK_ANIMATION_TIMEOUT);
	}

	private void cancelPeriodicArtworkAnimation()
	{
		if ((_artworkAnimationTimer != null) && (_artworkAnimationTask != null)) {
			_artworkAnimationTask.cancel();
			_artworkAnimationTimer.purge();
			_artworkAnimationTask = null;
		}
	}

	/**
	 * Like stopTimeCodeTimer, this discards the Timer so that the next start creates a fresh one.
	 */
	private void stopPeriodicArtworkAnimation()
	{
		if (_artworkAnimationTimer != null) {
			_artworkAnimationTimer.cancel();
			_artworkAnimationTimer = null;
		}
	}
	
	void clearInfomation() {
		
		_albumArt.setImageResource(R.drawable.transparent);
		
		cancelTimeCodeTimer();
		
		_titleText.setText(R.string.playing_waiting);
		_artistText.setText(R.string.playing_waiting);
			/* Update the duration time of timecode display. */
		updateDisplayOfTimecode(PLAY_WAITING_TIMECODE, PLAY_WAITING_TIMECODE);
			
			/* Update the duration of seek bar control. */
		_seekBar.setProgress(0);
		_seekBar.setSabiInfo(0,0);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// The new intent is kept so that the next onResume and startThreadWithIntent read it.
		super.onNewIntent(intent);

		/* Save the new Intent to get it in 'onResume'. */
		setIntent(intent);
	}

	@Override
	protected void onPause()
	{
		// onPause cancels the loader thread and stops both Timers before releasing the service, so
		// no posted update runs against a discarded interface.
		super.onCommonPause();

		/* Terminate the thread of loading playing song meta data. */
		cancelThread();
		stopTimeCodeTimer();
		stopPeriodicArtworkAnimation();

		/* Unregister the broadcast receiver. */
		if (_playerReceiver != null) {
			unregisterReceiver(_playerReceiver);
			_playerReceiver = null;
		}

		/* Unregister the broadcast receiver. */
		if (_analyzerReceiver != null) {
			unregisterReceiver(_analyzerReceiver);
			_analyzerReceiver = null;
		}

		/* Unbind the player service interface. */
		if (_playerServiceIFConnection != null) {
			unbindService(_playerServiceIFConnection);
			_playerServiceIFConnection = null;
		}

		/* Dismiss Volume adjust dialog, if it's showing. */
		if ((_volumeDialog != null) && _volumeDialog.isShowing()) {
			// The pending auto-close is dropped before the dismiss so it cannot fire against a
			// dialog that is being released.
			_volumeRunnable.cancel();
			try {
				_volumeDialog.dismiss();
			}
			catch (Exception e) {
				AppLog.e(TAG, e.toString());
			}
		}
		_volumeDialog = null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// From Honeycomb on, the MENU key toggles the sliding menu. Returning false keeps the
		// options menu from showing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			/* Touching the MENU button start sliding menu. */
			toggleSlidingMenu();
		}

		/* Prevent to show the options menu. */
		return false;
	}

	private void finishSlidingMenu()
	{
		/* Dismiss the sliding menu. */
		final View menu = findViewById(R.id.sliding_menu);
		SlidingMenuUtils.dismissSlidingMenu(menu);
	}

	private boolean isSlidingeMenuOpened()
	{
		SlidingPaneLayout layout = (SlidingPaneLayout) findViewById(R.id.music_player_layout);
		return layout.isOpen();
	}

	public void toggleSlidingMenu()
	{
		SlidingPaneLayout layout = (SlidingPaneLayout) findViewById(R.id.music_player_layout);
		boolean isOpened = layout.isOpen();

		if (isOpened) {
			layout.closePane();
		}
		else {
			layout.openPane();
		}
	}

	private void updateDisplayOfTimecode(long timecode, long duration)
	{
		// Layouts without a separate duration view show both values in one text. A negative time
		// code shows the waiting text in every field.
		TextView durationText = (TextView) findViewById(R.id.playing_duration);
		if (durationText == null) {
			if (timecode < 0) {
				_timeCodeText.setText(R.string.playing_waiting);
			}
			else {
				_timeCodeText.setText(StringUtils.formatTimeCode(timecode, duration));
			}
		}
		else {
			if (timecode < 0) {
				_timeCodeText.setText(R.string.playing_waiting);
				_durationText.setText(R.string.playing_waiting);
			}
			else {
				_timeCodeText.setText(StringUtils.formatTimeCode(timecode));
				_durationText.setText(StringUtils.formatTimeCode(duration));
			}
		}
	}

	/**
	 * The class implements a broadcast receiver which will accept the message
	 * from the analyzer service.
	 *
	 * When the selected song has been finished analyzing by service,
	 * the Activity updates all views of the song meta information on screen.
	 */
	class AnalyzerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("com.renvetro.kmc.ANALYZE_FINISH_FILE_MSG")) {
				final long songId = intent.getLongExtra("ANALYZE_SONGID_PARAM", -1L);
				// -1 means the broadcast carried no song ID.
				if (songId != -1L) {
					_handler.post(new Runnable()
					{
						public void run()
						{
							/* Update all views if current playing song has been updated by analyzer service. */
							if (_playerIF != null) {
								try {
									long playingSongId = _playerIF.getCurrentSongId();
									// The info is reloaded only when the analyzed song is the one
									// now playing.
									if (playingSongId == songId) {
										/* Force reloading the displayed song info. */
										_currentDisplaySongId = -1L;

										/* Start running thread to load a meta data of current playing song. */
										startThreadWithService();
									}
								}
								catch (RemoteException e) {
									/* No further process is needed. */
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 *  Updates the UI of the playing song real-time.
	 */
	class PlayerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("PLAYING_SONG_MSG_START")) {
				// NOP
			}
			else if (action.equals("PLAYING_SONG_MSG_START_FILE")) {
				final boolean isResume = intent.getBooleanExtra("PLAYING_SONG_PARAM_IS_RESUME", false);

				_handler.post(new Runnable()
				{
					public void run()
					{
						/* Start thread to load song meta info when song is played from beginning;
						   so only once when is 'resume' status. */
						if (!isResume || !_isSetMetaInfoOnce) {
							startThreadWithService();
						}
					}
				});
			}
			else if (action.equals("PLAYING_SONG_MSG_CHANGE_STATUS")) {
				final int status = intent.getIntExtra("PLAYING_SONG_PARAM_PLAY_STATUS", SongPlayerService.PLAY_STATUS_INVALID);
				if (status != SongPlayerService.PLAY_STATUS_INVALID) {
					_handler.post(new Runnable()
					{
						public void run()
						{
							/* Update the status of Play/Pause button and Track Up/Down about updating
							   by service callback. */
							updatePlayPauseStatus(status);
							updateTrackUpDownButtonStatus(true);

							updateTimecodeSeekBarStatus(_playerIF,
									SongPlayerSettings.getInstance(PlayingSongActivity.this).getSabiMode());
							updateShuffleBtnStatus(_playerIF);

							updateArtworkAnimation(status);
							if (status == SongPlayerService.PLAY_STATUS_PLAY) {
								try {
									/* Restore the last repeat mode (this is maybe executed again). */
									if (_playerIF != null) {
										_playerIF.setRepeatMode(_settings.getRepeatMode());
									}
								}
								catch (RemoteException e) {
								}
							}
						}
					});
				}
			}
			else if (action.equals("PLAYING_SONG_MSG_FINISH_SEEK")) {
				/* Restart timer when the timer has paused by manual seek-tracking. */
				startTimeCodeTimer();
			}
			else if (action.equals("PLAYING_SONG_MSG_FINISH_FILE")) {
				// NOP
			}
			else if (action.equals("PLAYING_SONG_MSG_FINISH")) {
				final int errorNo = intent.getIntExtra("PLAYING_SONG_PARAM_ERROR", 0);
				// Only -1 is handled, as a normal stop. A missing extra reads as 0 and is ignored.
				if (errorNo == -1) {
					/* State as normal stop status. */
					_handler.post(new Runnable()
					{
						public void run()
						{
							/* Update the status of Play/Pause button and Track Up/Down in order to
							   re-enable them after having been disabled before update. */
							updatePlayPauseStatus(SongPlayerService.PLAY_STATUS_PAUSE);
							updateTrackUpDownButtonStatus(true);

							/* Initialize song meta info of currently playing object. */
							startThreadWithService();
						}
					});
				}
			}
		}
	}

	/**
	 * The class implements the connection between Activity and Service.
	 */
	class PlayerConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName name, final IBinder service)
		{
			_handler.post(new Runnable()
			{
				public void run()
				{
					/* Keep service interface which will be used to interact it. */
					_playerIF = ISongPlayer.Stub.asInterface(service);
					try {
						/* Restore the last repeat mode (this is maybe executed again). */
						_playerIF.setRepeatMode(_settings.getRepeatMode());

						/* Restore the last shuffle mode (this is maybe executed again). */
						_playerIF.setShuffleMode(_settings.getShuffleMode(), _settings.getShuffleTime());

						/* Restore the last sabi mode (this is maybe executed again). */
						_playerIF.setSabiMode(_settings.getSabiMode());
						updateTimecodeSeekBarStatus(_playerIF, _settings.getSabiMode());
						updateShuffleBtnStatus(_playerIF);
					}
					catch (RemoteException e) {
					}

					/* Start asynchronous thread to load current playing song information. */
					startThreadWithIntent();
				}
			});
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// The field is nulled so every handler that checks it for null skips its remote call.
			_playerIF = null;
		}
	}
}
