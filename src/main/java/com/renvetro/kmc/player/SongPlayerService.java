/*
 * Runs music playback as an Android service: a SongsPlayerRunnable on a CancelableThread plays the
 * songs, and the service mirrors its state into a status-bar notification, three sizes of
 * home-screen widget, a remote control client and a saved SongPlayerStatus. Commands arrive as
 * start intents (an ACTION_* string or a PLAYER_OPTION extra), through the bound ISongPlayer stub,
 * and as broadcasts for analysis completion, audio focus and shared storage. The player calls back
 * on its own thread; the callbacks send broadcasts and then post UI work to _handler, and most
 * posted blocks first check that the thread is still alive. When no thread exists, an AsyncTask
 * gathers a song id list, then starts the thread, installs the list and seeks or plays. Several
 * handlers stop the service only when no thread is alive, no client is bound and neither task
 * field is set.
 */
package com.renvetro.kmc.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.renvetro.kmc.KMCApplication;
import com.renvetro.kmc.Parameters;
import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.SplashActivity;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.music.activities.MusicPlaybackActivityFromNotification;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.receivers.RemoteControlReceiver;
import com.renvetro.kmc.runnables.SongsPlayerRunnable;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.MoodsUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.ShareUtils;
import com.renvetro.kmc.tools.StringUtils;
import com.renvetro.kmc.tools.TimerWrapper;
import com.renvetro.kmc.widget.PlayerLSizeWidgetProvider;
import com.renvetro.kmc.widget.PlayerMSizeWidgetProvider;
import com.renvetro.kmc.widget.PlayerSSizeWidgetProvider;
import com.renvetro.kmc.widget.WidgetUtils;

import java.util.List;

public class SongPlayerService extends Service
{
	//--------------------------------------------------
	// Constant Values
	//--------------------------------------------------

	private static final int NOTIFICATION_ID = R.string.notification_player_id;
	/**
	 * Package name plus a trailing dot, so every action below reads like
	 * "com.renvetro.kmc.player.ACTION_UPDATE"; widget PendingIntents and onStartCommand compare
	 * against these exact strings.
	 */
	public static final String PACKAGE_URI = SongPlayerService.class.getPackage().getName() + ".";
	public static final String ACTION_UPDATE = PACKAGE_URI + "ACTION_UPDATE";
	public static final String ACTION_TRACKUP = PACKAGE_URI + "ACTION_TRACKUP";
	public static final String ACTION_TRACKDOWN = PACKAGE_URI + "ACTION_TRACKDOWN";
	public static final String ACTION_PLAY_PAUSE = PACKAGE_URI + "ACTION_PLAY_PAUSE";
	public static final String ACTION_PLAY = PACKAGE_URI + "ACTION_PLAY";
	public static final String ACTION_PAUSE = PACKAGE_URI + "ACTION_PAUSE";
	public static final String ACTION_STOP = PACKAGE_URI + "ACTION_STOP";
	public static final String ACTION_ACOUSTIC_MOOD_SELECT = PACKAGE_URI + "ACTION_ACOUSTIC_MOOD_SELECT";
	public static final String ACTION_STANDARD_MOOD_SELECT = PACKAGE_URI + "ACTION_STANDARD_MOOD_SELECT";
	public static final String ACTION_STYLISTIC_MOOD_SELECT = PACKAGE_URI + "ACTION_STYLISTIC_MOOD_SELECT";
	public static final String ACTION_HIGHENERGY_MOOD_SELECT = PACKAGE_URI + "ACTION_HIGHENERGY_MOOD_SELECT";
	public static final String ACTION_SHARE = PACKAGE_URI + "ACTION_SHARE";
	public static final String ACTION_WIDGET_BACKGROUND_CHANGED = PACKAGE_URI + "ACTION_WIDGET_BACKGROUND_CHANGED";
	public static final String PARAM_KEEP_ALIVE = PACKAGE_URI + "PARAM_KEEP_ALIVE";

	/**
	 * These values are compared with _runnable.getCurrentPlayStatus() and stored in _status;
	 * INVALID is written when the saved song is reset in onLowMemory and onUnbind.
	 */
	public static final int PLAY_STATUS_INVALID = -1;
	public static final int PLAY_STATUS_PAUSE = 0;
	public static final int PLAY_STATUS_PLAY = 1;
	public static final int PLAY_STATUS_STOP = 2;

	private static final String TAG = SongPlayerService.class.getSimpleName();
	/**
	 * Volume factor applied while another app ducks us; AUDIOFOCUS_GAIN restores it to 1.0.
	 */
	private static final float VOLUME_LEVEL_IN_DUCKING = 0.3f;

	//--------------------------------------------------
	// Variables
	//--------------------------------------------------

	private NotificationManager _notificationManager = null; // ステータスバーの通知マネージャ
	/**
	 * Holds the content last pushed to the notification, so partial updates such as a play-status
	 * change reuse the stored title, artist, album and artwork.
	 */
	private NotificationInfo _notificationInfo = new NotificationInfo();

	/**
	 * Replaced by startThread and nulled by stopThread; playback counts as available only while
	 * this thread is alive and _runnable is set.
	 */
	private CancelableThread _thread = null; // プレイヤのスレッド
	private SongsPlayerRunnable _runnable = null; // ミュージック再生用のRunnable

	/**
	 * Created in onCreate, so posted Runnables run on the service's main thread; player callbacks
	 * and receivers post here before touching UI or state.
	 */
	private Handler _handler = null; // プレイヤのハンドラ

	private SongPlayerStatus _status = null; // プレイヤのステータス

	/**
	 * Set only when focus is lost while playing, and consumed on the next AUDIOFOCUS_GAIN, so a
	 * song the user had paused is not resumed by a focus change.
	 */
	private boolean _needRestartPlayingInGainAudioFocus = false; // 再生再開フラグ

	/**
	 * Partial wake lock held from onCreate until onDestroy, keeping the CPU running for playback
	 * while the screen is off.
	 */
	private PowerManager.WakeLock _wakeLock = null; // ウェイクロック

	/**
	 * Song ids of the current list, taken from start intents or from the player's changeSongIdList
	 * callback; restartThread needs it non-null to rebuild playback, and notifications pass it to
	 * the playback activity.
	 */
	private long[] _songIds = null; // 再生中の曲ID

	/**
	 * Reset to the current time whenever a new player thread starts; the legacy notification shows
	 * it as its "when" time.
	 */
	private long _statusBarStartTime = 0; // ステータスバーへの通知開始時間

	/**
	 * Created in onCreate; changePlayingStatus starts it while playing and cancels it otherwise,
	 * and onDestroy stops it.
	 */
	private TimerWrapper _timeCodeTimer = null; // 再生時間更新タイマー

	/**
	 * Periodic task that pushes the player's position into _status, the widgets and the remote
	 * client while playing.
	 */
	private final Runnable _timeCodeTask = new Runnable()
	{
		@Override
		public void run()
		{
			// タイマーから呼ばれるのでハンドラを介さなくてもよい

			if (SongPlayerService.this.isPlayerThreadAvailable() == true)
			{
				// Reads position and status straight from the runnable; _status gets the time code
				// but is not saved, so a save happens only on metadata changes and onDestroy.
				long timeCode = _runnable.getCurrentTimeCode();
				final int PLAY_STATUS = _runnable.getCurrentPlayStatus();

				// 再生時間の更新では保存しない
				_status.setTimeCode(timeCode);
				
				// アプリウィジェットの更新
				try
				{
					// refreshAppWidget reads _status, so the new time code appears in the M and L
					// widgets' "time / duration" text; an IllegalStateException from the widget
					// update is only logged here.
					refreshAppWidget();
				}
				catch (IllegalStateException e)
				{
					// ログだけ出して何もしない
					AppLog.e(TAG, e.toString());
				}

				// リモートクライアントの更新
				if (null != remoteClient)
				{
					// Keeps the lock-screen or remote control position in step with the widgets on
					// each tick.
					remoteClient.setPlayState(PLAY_STATUS, timeCode);
				}
			}
		}
	};

	// サービスのバインド回数
	private int _bindCounter = 0;

	// ウィジェットの背景タイプ
	private int _widgetBackgroundId = PreferenceUtilities.WIDGET_BACK_TYPE_70;

	// ミュージック一括更新用のタスク
	private SongIdsCollector _songIdCollectTask = null;

	// ムードセレクトのタスク
	private MoodSelectTask _moodSelectTask = null;

	/**
	 * 解析完了とオーディオフォーカス要求を受け取るBroadcastReceiver
	 */
	private final BroadcastReceiver _receiver = new BroadcastReceiver()
	{
		// Handles the two custom actions registered in onCreate: an analysis finishing for one
		// song, and another component asking for audio focus.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			long songId = -1L;
			if (action.equals("com.renvetro.kmc.ANALYZE_FINISH_FILE_MSG"))
			{
				// -1 is the "no id" default, so a broadcast without the extra is ignored.
				songId = intent.getLongExtra("ANALYZE_SONGID_PARAM", -1L);

				if (songId != -1L)
				{
					// Copied into a final local so the posted Runnable can capture it; the sabi
					// update runs on the handler thread only if the player thread is still alive
					// there.
					final long finalSongId = songId;
					_handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (SongPlayerService.this.isPlayerThreadAvailable() == true)
							{
								_runnable.updateSabiInfo(finalSongId);
							}
						}
					});
				}
			}
			else if (action.equals("com.renvetro.kmc.AUDIOFOCUS_REQUEST_MSG"))
			{
				// A missing extra defaults to AUDIOFOCUS_GAIN and does nothing; any other value is
				// handled as a full AUDIOFOCUS_LOSS through the same listener, which pauses and
				// remembers whether to resume.
				int focused = intent.getIntExtra("AUDIOFOCUS_PARAM", AudioManager.AUDIOFOCUS_GAIN);

				if (focused != AudioManager.AUDIOFOCUS_GAIN)
				{
					_onAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
				}
			}
		}
	};

	/**
	 * ExternalStorage の共有（ACTION_MEDIA_SHARED）時に呼び出されるBroadcastReceiver
	 */
	private final BroadcastReceiver _unmountReceiver = new BroadcastReceiver()
	{
		// Fires when external storage is shared; stopSelf is posted so the shutdown path in
		// onDestroy (thread stop, status save, receiver removal) runs on the handler thread.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_MEDIA_SHARED))
			{
				AppLog.d(TAG, ">>>>>>>>>> SongPlayerService receive ACTION_MEDIA_SHARED <<<<<<<<<<");

				_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						stopSelf();
					}
				});
			}
		}
	};

	/**
	 * オーデォフォーカス状態の変化を受け取るリスナ
	 */
	private final AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
	{
		@Override
		public void onAudioFocusChange(int focusChange)
		{
            // Every branch checks the player thread first; with no thread, focus changes are
            // ignored and the restart flag is left unchanged.
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:

                    if (SongPlayerService.this.isPlayerThreadAvailable() == true)
                    {
						// Volume goes back to full first, undoing any ducking; a fade-in is only
						// started when the loss branch recorded that music was playing.
						_runnable.changeVolumeAsync(1.0f);
                        if(_needRestartPlayingInGainAudioFocus) {
                            _runnable.playFadeInAsync();
                            _needRestartPlayingInGainAudioFocus = false;
                        }
                    }
                    break;

            	// Permanent and transient losses are handled alike: pause, and if the status was
            	// PLAY, mark that the next gain should restart with a fade-in.
            	case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                    if (SongPlayerService.this.isPlayerThreadAvailable() == true)
                    {
						int currentStatus = _runnable.getCurrentPlayStatus();
						if(currentStatus == PLAY_STATUS_PLAY)
						{
							_needRestartPlayingInGainAudioFocus = true;
						}
						_runnable.pauseAsync();
					}

                    break;

            	// Ducking lowers the volume to VOLUME_LEVEL_IN_DUCKING without pausing; the flag
            	// is not touched, so the next gain just restores the volume.
            	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

					if (SongPlayerService.this.isPlayerThreadAvailable() == true)
					{
						_runnable.changeVolumeAsync(VOLUME_LEVEL_IN_DUCKING);
					}
            	    break;
                // Any other focus code is only logged.
                default:
                    AppLog.d(TAG, focusChange + " received in onAudioFocusChange");
                    break;
            }
		}
	};

	/**
	 * プレイヤから呼び出させるコールバック
	 * プレイヤはUIスレッドとは別スレッドなので、UIに対する変更を行う場合には
	 * _handler.post(new Runnable(){…});とする
	 */
	private final SongsPlayerRunnable.Callback _songsPlayingCallback = new SongsPlayerRunnable.Callback()
	{
		// Columns needed to build the notification, widget and remote-client metadata for the song
		// that starts playing.
		private final String[] PROJECTION_START_PLAYING = new String[] { Audio.Media.TITLE, Audio.Media.ARTIST, Audio.Media.ALBUM, Audio.Media.DURATION, Audio.Media.ALBUM_ID, };
		// Limits the lookup to rows flagged as music, so an id that is not music yields no row and
		// no metadata update.
		private final String SELECTION_START_PLAYING = AudioColumns.IS_MUSIC + "!=0";

		/**
		 * 再生の開始
		 */
		@Override
		public void startPlaying()
		{
			// Called on the player thread; the broadcast goes out immediately, while the
			// notification text is switched to the "preparing" string on the handler thread.
			Intent intent = new Intent("PLAYING_SONG_MSG_START");
			sendBroadcast(intent);

			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (SongPlayerService.this.isPlayerThreadAvailable() == false)
					{
						// サービスがすでに終了している場合処理しない
						AppLog.d(TAG, "The service has already finished.");
					}
					else
					{
						String PREPARING = SongPlayerService.this.getString(R.string.notification_player_preparing);

						// 再生準備中の表示を行う
						_notificationInfo.setTitle(PREPARING).setArtist(PREPARING).setAlbum(PREPARING).setTimeCode(0).setDuration(0);
						// Title, artist and album all show the preparing text; finishPlaying later
						// compares the title with this string to tell that metadata never arrived.
						updateNotification();
						if (null != remoteClient)
						{
							remoteClient.setMetaData(PREPARING, PREPARING, PREPARING, PREPARING, 0, null);
						}
					}
				}
			});
		}

		/**
		 * プリペア時の処理
		 * @param aContext
		 * @param aSpecifiedSongId
		 * @param aSelectedIndex
		 * @param aPlaylistId
		 * @param aIsResume
		 */
		@Override
		public void startPlayingSongPrepared( final Context aContext, final long aSpecifiedSongId, final int aSelectedIndex, final long aPlaylistId, final boolean aIsResume)
		{
			// オーディオフォーカス取得
			if (_runnable.getCurrentPlayStatus() != PLAY_STATUS_PLAY)
			{
				// Focus is requested only when the player is not already playing, so moving
				// between songs during playback does not request it again.
				requestAudioFocus();
			}
		}

		@Override
		public void startPlayingSong(final Context aContext, final long aSpecifiedSongId, final int aSelectedIndex, final long aPlaylistId, final boolean aIsResume)
		{
			// Runs on the player thread: the broadcast carries index, song id and resume flag,
			// then the database query and artwork decode are done here, off the main thread.
			Intent intent = new Intent("PLAYING_SONG_MSG_START_FILE");
			intent.putExtra("PLAYER_PARAM_SELECTED_INDEX", aSelectedIndex);
			intent.putExtra("PLAYING_SONG_PARAM_SONG_ID", aSpecifiedSongId);
			intent.putExtra("PLAYING_SONG_PARAM_IS_RESUME", aIsResume);
			sendBroadcast(intent);

			ContentResolver resolver = aContext.getContentResolver();

			if (resolver != null)
			{
				Cursor cursor = null;

				try
				{
					// 再生中の音声ファイルの情報を取得する
					cursor = QueryUtils.queryWithId(resolver, QueryUtils.MediaUriComposer, aSpecifiedSongId, PROJECTION_START_PLAYING, SELECTION_START_PLAYING, null, null);

					// Metadata is posted only when exactly one matching music row exists;
					// otherwise the notification keeps whatever text it showed before.
					if (cursor != null && cursor.moveToFirst() == true && cursor.getCount() == 1)
					{
						final String title = CursorHelper.getString(cursor, Audio.Media.TITLE);
						final String arBuf = CursorHelper.getString(cursor, Audio.Media.ARTIST);
						final String alBuf = CursorHelper.getString(cursor, Audio.Media.ALBUM);
						final long duration = CursorHelper.getLong(cursor, Audio.Media.DURATION);
						final String artist = MetaUtils.getDisplayArtist(aContext, arBuf);
						final String album = MetaUtils.getDisplayAlbum(aContext, alBuf);
						final long albumId = CursorHelper.getLong(cursor, Audio.Media.ALBUM_ID);
						// prepareArtwork gives a URI string that is stored in _status next to the
						// decoded bitmap.
						final String artworkUri = AlbumArtUtils.prepareArtwork(resolver, albumId);

						Bitmap artworkOrg = null;

						try
						{
							Resources resources = aContext.getResources();

							// Album art is loaded first; if that returns null the bundled "no
							// image" drawable is decoded instead.
							artworkOrg = AlbumArtUtils.getAlbumArt(aContext, albumId, false);

							if (artworkOrg == null)
							{
								// アートワークの取得に失敗している場合はデフォルトのアートワークを読み込む

								artworkOrg = BitmapFactory.decodeResource(resources, R.drawable.sym_albumart_mid_noimage);
							}
						}
						catch (OutOfMemoryError e)
						{
							// An OutOfMemoryError leaves the artwork null; the metadata is still
							// posted and the notification, widgets and remote client get a null
							// bitmap.
							AppLog.e(TAG, e.toString());
						}

						// Final copy so the posted Runnable can capture the bitmap.
						final Bitmap artworkRemoteClient = artworkOrg;

						_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (SongPlayerService.this.isPlayerThreadAvailable() == false)
								{
									// サービスがすでに終了している場合処理しない
									AppLog.d(TAG, "The service has already finished.");
								}
								else
								{
									// 通知
									_notificationInfo.setTitle(title).setArtist(artist).setAlbum(album).setPlayStatus(_runnable.getCurrentPlayStatus()).setTimeCode(_runnable.getCurrentTimeCode()).setDuration(duration).setArtwork(artworkRemoteClient);
									// The notification takes its play status and time code from
									// the runnable at the moment the block runs, not from when the
									// query finished.
									updateNotification();

									// 状態
									_status.setSongId(aSpecifiedSongId);
									// All song-identifying fields of _status are rewritten
									// together, so widgets and binder getters see one consistent
									// song after this block.
									_status.setSongIndex(aSelectedIndex);
									_status.setPlaylistId(aPlaylistId);
									_status.setSongTitle(title);
									_status.setArtist(artist);
									_status.setDuration(duration);
									_status.setArtworkUri(artworkUri);
									_status.setArtwork(artworkRemoteClient);

									final int PLAY_STATUS = _runnable.getCurrentPlayStatus();
									_status.setPlayStatus(PLAY_STATUS);

									long timeCode = _runnable.getCurrentTimeCode();
									// When resuming, the saved time code is kept instead of the
									// runnable's current position, so the stored resume point is
									// not overwritten before the seek happens.
									if (aIsResume == false)
									{
										_status.setTimeCode(timeCode);
									}

									// This is the one callback that persists _status; time-code
									// and play-status updates elsewhere stay in memory until this
									// save or the one in onDestroy.
									_status.save();

									// アプリウィジェット
									refreshAppWidget();

									// リモートクライアント
									if (null != remoteClient)
									{
										// The remote client gets the same artist, album, title,
										// duration and artwork as the notification, followed by
										// the current state and position.
										remoteClient.setMetaData(null, artist, album, title, duration, artworkRemoteClient);
										remoteClient.setPlayState(PLAY_STATUS, timeCode);
									}
								}
							}
						});
					}
				}
				finally
				{
					// The cursor is closed in finally, including when the query or a column read
					// throws.
					if (cursor != null)
					{
						cursor.close();
						cursor = null;
					}
				}
			}
		}

		/**
		 * 再生の状態変化
		 */
		@Override
		public void changePlayingStatus(final int aPlayStatus, final long aTimeCode)
		{
			// The broadcast goes out on the player thread; the notification, timer, status and
			// widget changes are posted to the handler thread.
			Intent intent = new Intent("PLAYING_SONG_MSG_CHANGE_STATUS");
			intent.putExtra("PLAYING_SONG_PARAM_PLAY_STATUS", aPlayStatus);
			sendBroadcast(intent);

			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (SongPlayerService.this.isPlayerThreadAvailable() == false)
					{
						// サービスがすでに終了している場合処理しない
						AppLog.d(TAG, "The service has already finished.");
					}
					else
					{
						// 通知
						_notificationInfo.setPlayStatus(aPlayStatus);
						updateNotification();

						// Only PLAY runs the time-code timer (_timeCodeTask with arguments 250 and
						// 1000); pause, stop or any other status cancels it, so the widgets stop
						// ticking.
						if (aPlayStatus == PLAY_STATUS_PLAY)
						{
							// 再生中の場合にはタイマーで時間を更新する
							_timeCodeTimer.startTimer(_timeCodeTask, 250, 1000);
						}
						else
						{
							// 停止の場合は時間更新タイマーをストップ
							_timeCodeTimer.cancelTimer();
						}

						// 状態（再生状態の変更では保存しない）
						_status.setPlayStatus(aPlayStatus);

						// アプリウィジェット
						refreshAppWidget();

						// リモートクライアント
						if (null != remoteClient)
						{
							remoteClient.setPlayState(aPlayStatus, aTimeCode);
						}
					}
				}
			});
		}

		/**
		 * 再生終了
		 */
		@Override
		public void finishPlayingSong(long aSpecifiedSongId)
		{
			// Only broadcasts the finished song id; the UI changes when the next song's callbacks
			// arrive.
			Intent intent = new Intent("PLAYING_SONG_MSG_FINISH_FILE");
			intent.putExtra("PLAYING_SONG_PARAM_SONG_ID", aSpecifiedSongId);
			sendBroadcast(intent);
		}

		@Override
		public void finishPlaying(final int aError)
		{
			// The posted block below does not check the player thread, so the pause state is shown
			// even when playback ended because the thread stopped.
			Intent intent = new Intent("PLAYING_SONG_MSG_FINISH");
			intent.putExtra("PLAYING_SONG_PARAM_ERROR", aError);
			sendBroadcast(intent);

			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// An error of -1 means the song failed to play: a long toast is shown, and the
					// notification text changes only if it still shows the preparing title from
					// startPlaying.
					if (aError == -1)
					{
						Context context = SongPlayerService.this;

						// 再生に失敗した場合の表示
						Toast.makeText(context, context.getString(R.string.toast_failed_song_playing), Toast.LENGTH_LONG).show();

						if (context.getString(R.string.notification_player_preparing).equals(_notificationInfo.getTitle()) == true)
						{
							String title = context.getString(R.string.toast_failed_song_playing);

							// 通知上でもエラーを引き継いで表示する
							_notificationInfo.setTitle(title).setArtist("").setAlbum("").setTimeCode(0).setDuration(0);
							updateNotification();

							if (null != remoteClient)
							{
								remoteClient.setMetaData("", "", "", title, 0, null);
							}
						}
					}

					// 通知
					_notificationInfo.setPlayStatus(PLAY_STATUS_PAUSE);
					// The cached status becomes PAUSE either way, but the notification is redrawn
					// only for a nonzero error; with error 0 the next notification update shows
					// the new status.
					if (aError != 0)
					{
						updateNotification();
					}

					// 状態（再生状態の変更では保存しない）
					_status.setPlayStatus(PLAY_STATUS_PAUSE);

					// アプリウィジェット
					refreshAppWidget();

					// リモートクライアント
					if (null != remoteClient)
					{
						// The remote client is set to paused at position 0, while _status keeps
						// its last time code.
						remoteClient.setPlayState(PLAY_STATUS_PAUSE, 0);
					}
				}
			});
		}

		/**
		 * 再生位置の変更(シークモード)終了
		 */
		@Override
		public void finishSeek(long aSpecifiedSongId)
		{
			// Only a broadcast with the song id; the position itself reaches _status through the
			// timer or later callbacks.
			Intent intent = new Intent("PLAYING_SONG_MSG_FINISH_SEEK");
			intent.putExtra("PLAYING_SONG_PARAM_SONG_ID", aSpecifiedSongId);
			sendBroadcast(intent);
		}

		/**
		 * 曲IDリストの変更終了
		 * @param aSongIdList
		 */
		@Override
		public void changeSongIdList(final long[] aSongIdList)
		{
			// The broadcast carries the new list as given; _songIds is updated on the handler
			// thread only while the player thread is alive.
			Intent intent = new Intent("PLAYING_SONG_MSG_CHANGE_IDS");
			intent.putExtra("PLAYER_PARAM_SONG_ID_LIST", aSongIdList);
			sendBroadcast(intent);

			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (SongPlayerService.this.isPlayerThreadAvailable() == true)
					{
						// 再生中の曲ID
						if (aSongIdList != null && 0 < aSongIdList.length)
						{
							// A non-empty list is copied into a new array, so _songIds does not
							// share the array the player passed in; null or empty arrays are
							// stored as given.
							_songIds = new long[aSongIdList.length];
							System.arraycopy(aSongIdList, 0, _songIds, 0, aSongIdList.length);
						}
						else
						{
							_songIds = aSongIdList;
						}
					}
				}
			});
		}
	};

	/**
	 * 再生制御APIを提供するインタフェース
	 */
	private final ISongPlayer.Stub _songPlayerIf = new ISongPlayer.Stub()
	{
		// With no live thread every getter in this stub falls back to _status or a fixed value, so
		// clients can read the last known song before playback is rebuilt.
		@Override
		public int getCurrentSelectIndex() throws RemoteException
		{
			return !SongPlayerService.this.isPlayerThreadAvailable()	? _status.getSongIndex() : _runnable.getCurrentSongIndex();
		}

		@Override
		public long getCurrentSongId() throws RemoteException
		{
			return !SongPlayerService.this.isPlayerThreadAvailable() ? _status.getSongId() : _runnable.getCurrentSongId();
		}

        // Rebuilds playback from _songIds and the saved index and playlist, with the saved sabi
        // and shuffle settings. With isResume false the saved song id becomes -1, so
        // restorePlayStatus sees a different song and calls initialPlayAsync; with isResume true a
        // matching, non-playing song is only sought to its saved time code.
        private boolean restartThread(boolean isResume)
        {
            //サービスがリスタートしている場合は、設定の読み出しと共にスレッドを再度立てる
            if (_songIds == null)
            {
                AppLog.d(TAG, "Song ID list is unavailable.");
                return false;
            }
            int lastIndex = _status.getSongIndex();
            long playlistId = _status.getPlaylistId();

            SongPlayerSettings settings = SongPlayerSettings.getInstance(SongPlayerService.this);
            boolean sabiMode = settings.getSabiMode();
            long shuffleTime = settings.getShuffleTime();
            if(isResume == false) {
                _status.setSongId(-1);
            }

            onStartNormally(lastIndex, playlistId, _songIds, sabiMode, shuffleTime, false);
            return true;
        }

		// With no thread, restartThread(false) is the whole action: playback starts through
		// initialPlayAsync in restorePlayStatus. False is returned only when _songIds is null.
		@Override
		public boolean playAsync() throws RemoteException
        {
			if (SongPlayerService.this.isPlayerThreadAvailable() == true)
            {
                _runnable.playAsync();
            }
            else
            {
                boolean result = restartThread(false);
                if (result == false)
                {   return result;
                }

            }
			return true;
		}

		// With no thread, restarting in resume mode restores the saved song and position without
		// starting playback, which matches the result of a pause.
		@Override
		public boolean pauseAsync() throws RemoteException
        {
            boolean result = true;

			if (SongPlayerService.this.isPlayerThreadAvailable() == true)
            {
                _runnable.pauseAsync();
            }
            else
            {
                result = restartThread(true);

            }
            return result;
		}

		// The seek is queued after any restart requests, so it applies to the song the restart
		// loaded.
		@Override
		public boolean seekAsync(long aPosition) throws RemoteException
        {
			if (SongPlayerService.this.isPlayerThreadAvailable() == false)
            {
                //サービスがリスタートしている場合は、設定の読み出しと共にスレッドを再度立てる
                boolean result = restartThread(false);
                if (result == false)
                {   return result;
                }
            }
			_runnable.seekAsync(-1, aPosition);

            return true;
		}

		// Same path as the ACTION_STOP intent: notification removed, thread stopped, time code
		// reset.
		@Override
		public void stopAsync() throws RemoteException
		{
			onReceiveActionStop();
		}

		@Override
		public long getCurrentTimeCode() throws RemoteException
		{
			return !SongPlayerService.this.isPlayerThreadAvailable() ? _status.getTimeCode() : _runnable.getCurrentTimeCode();
		}

		// Without a thread the status reported is PAUSE, not the saved value, because nothing can
		// be playing.
		@Override
		public int getCurrentPlayStatus() throws RemoteException
		{
			return !SongPlayerService.this.isPlayerThreadAvailable() ? PLAY_STATUS_PAUSE : _runnable.getCurrentPlayStatus();
		}

		// After a resume-mode restart the saved song is loaded first, so the track change moves
		// from it rather than from the start of the list.
		@Override
		public boolean trackUpAsync() throws RemoteException
        {
			if (SongPlayerService.this.isPlayerThreadAvailable() == false)
            {
                //サービスがリスタートしている場合は、設定の読み出しと共にスレッドを再度立てる
                boolean result = restartThread(true);
                if (result == false)
                {   return result;
                }
            }
            _runnable.trackUpAsync();

            return true;
		}

		@Override
		public boolean trackDownAsync() throws RemoteException
		{
			if (SongPlayerService.this.isPlayerThreadAvailable() == false)
            {
                //サービスがリスタートしている場合は、設定の読み出しと共にスレッドを再度立てる
                boolean result = restartThread(true);
                if (result == false)
                {   return result;
                }
            }
            _runnable.trackDownAsync();

            return  true;
		}

		// These setters return nothing, so when _songIds is null the restart fails and the mode
		// change is dropped without any signal to the caller.
		@Override
		public void setRepeatMode(int aMode) throws RemoteException
		{
			if (SongPlayerService.this.isPlayerThreadAvailable() == false)
            {
                //サービスがリスタートしている場合は、設定の読み出しと共にスレッドを再度立てる
                boolean result = restartThread(true);
                if (result == false)
                {   return;
                }
            }
			_runnable.setRepeatMode(aMode);
		}

		@Override
		public void setShuffleMode(boolean aMode, long aShuffleTime) throws RemoteException
        {
			if (SongPlayerService.this.isPlayerThreadAvailable() == false)
            {
                //サービスがリスタートしている場合は、設定の読み出しと共にスレッドを再度立てる
                boolean result = restartThread(true);
                if (result == false)
                {   return;
                }
            }
            _runnable.setShuffleMode(aMode, aShuffleTime);
		}

		@Override
		public void setSabiMode(boolean aMode) throws RemoteException
		{
			if (SongPlayerService.this.isPlayerThreadAvailable() == false)
            {
                //サービスがリスタートしている場合は、設定の読み出しと共にスレッドを再度立てる
                boolean result = restartThread(true);
                if (result == false)
                {   return;
                }
            }
			_runnable.setSabiMode(aMode);
		}

		// Returns _songIds as it stands, which is null until a list has been received by intent or
		// callback.
		@Override
		public long[] getCurrentSongIdList() throws RemoteException
		{
			return _songIds;
		}

		@Override
		public long getCurrentPlaylistId() throws RemoteException
		{
			// Always read from _status, which startPlayingSong updates, so it holds the playlist
			// of the last song whose metadata was loaded.
			return _status.getPlaylistId();
		}
	};

    /**
	 * ミュージック一括更新時用の取得先切替インタフェース
	 *
	 */
	private static interface ISongIdsCollectable
	{
		/**
		 * Returns the song ids to play; it is called from doInBackground, and null or an empty
		 * list makes SongIdsCollector clear the widgets instead of playing.
		 */
		public List<Long> getSongIds(Service aService);
	}

	/**
	 * ミュージック一括更新時の取得対象がアプリケーションの場合の実装
	 */
	private final ISongIdsCollectable _collectFromApplication = new ISongIdsCollectable()
	{
		// Uses only the list held by the application; null there is passed through, so the widget
		// buttons do nothing when the app has no list.
		@Override
		public List<Long> getSongIds(Service aService)
		{
			KMCApplication app = (KMCApplication) aService.getApplication();
			long[] songIds = app.getSongIdList(aService);

			if (songIds == null)
			{
				return null;
			}
			else
			{
				List<Long> songIdList = ListBuilder.createList();

				for (long songId : songIds)
				{
					songIdList.add(songId);
				}

				return songIdList;
			}
		}
	};

	/**
	 * ミュージック一括更新時用のコールバックインタフェース
	 *
	 */
	private static interface IAfterRunnable
	{
		/**
		 * Called from SongIdsCollector.onPostExecute after the list is installed and the saved
		 * position is sought; when supplied it replaces the default playAsync.
		 */
		public void run(int aIndex, long aSongId);
	}

    /*
	 * シェア終了時の処理
	 */
	private final Runnable _onFinishShare = new Runnable()
	{
		// Passed to ShareUtils.shareSong as its completion action, and run directly when there is
		// no song; it stops the service only when playback, bindings and both tasks are all idle.
		@Override
		public void run()
		{
			if (SongPlayerService.this.isPlayerThreadAvailable() == false && _bindCounter <= 0 && _songIdCollectTask == null && _moodSelectTask == null)
			{
				stopSelf();
			}
		}
	};

	/**
	 * 再生再開時の曲ID取得の実装
	 * アプリケーションに曲IDリストがない場合は全ミュージックから取得する
	 */
	private final ISongIdsCollectable _collectForResumPlay = new ISongIdsCollectable()
	{
		// Fallback query: ids of every music row in external storage, ordered by lowercase title,
		// used when the application holds no list.
		private final String[] PROJECTION = new String[] { Audio.Media._ID };
		private final String SELECTION = AudioColumns.IS_MUSIC + "!=0";
		private final String SORTORDER = "LOWER(title) ASC";

		@Override
		public List<Long> getSongIds(Service aService)
		{
			KMCApplication app = (KMCApplication) aService.getApplication();

			long[] songIds = app.getSongIdList(aService);

			// The application's list wins when present, so resuming replays the user's last list
			// rather than the whole library.
			if (songIds != null)
			{
				List<Long> songIdList = ListBuilder.createList();

				for (long songId : songIds)
				{
					songIdList.add(songId);
				}

				return songIdList;
			}
			else
			{
				Cursor cursor = null;

				try
				{
					cursor = QueryUtils.queryWithoutId(aService.getContentResolver(), Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, SELECTION, null, SORTORDER);

					// A missing cursor or zero rows gives null, which makes the collector clear
					// the widgets and possibly stop the service.
					if (cursor == null || cursor.moveToFirst() == false || cursor.getCount() <= 0)
					{
						return null;
					}
					else
					{
						List<Long> songIdList = ListBuilder.createList();

						do
						{
							final long id = CursorHelper.getLong(cursor, Audio.Media._ID);

							songIdList.add(id);
						}
						while (cursor.moveToNext() == true);

						// 一括更新用のクエリ情報を設定
						app.setCursorInfo(Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, SELECTION, null, SORTORDER, Audio.Media._ID, false);
						// The query that produced this list is recorded in the application and
						// committed, so later work can rebuild the same list.
						app.commit();

						return songIdList;
					}
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
						cursor = null;
					}
				}
			}
		}
	};


	/**
	 * ミュージック一括更新のコアタスククラス
	 *
	 */
	private class SongIdsCollector extends AsyncTask<Void, Void, List<Long>>
	{
		/**
		 * Service used for the query, the chosen id source, and an optional follow-up action; the
		 * constructor rejects a null service or source, and a null follow-up means plain playback.
		 */
		private final Service _service;
		private final ISongIdsCollectable _collectable;
		private final IAfterRunnable _after;

		public SongIdsCollector(Service aService, ISongIdsCollectable aCollectable, IAfterRunnable aAfter)
		{
			if (aService == null || aCollectable == null)
			{
				throw new IllegalArgumentException();
			}

			_service = aService;
			_collectable = aCollectable;
			_after = aAfter;
		}

		@Override
		protected List<Long> doInBackground(Void... aParams)
		{
			// Runs on a worker thread; the chosen ISongIdsCollectable does the content-provider
			// work there.
			return _collectable.getSongIds(_service);
		}

		@Override
		protected void onPostExecute(List<Long> aResult)
		{
			// Runs on the main thread. A non-empty list starts the thread when needed, installs
			// the list, applies the saved modes, seeks to the saved position and then runs the
			// follow-up or plays.
			if (aResult != null && 0 < aResult.size())
			{
				SongPlayerSettings settings = SongPlayerSettings.getInstance(SongPlayerService.this);
				boolean sabiMode = settings.getSabiMode();
				int repeatMode = settings.getRepeatMode();
				boolean shuffleMode = settings.getShuffleMode();
				long shuffleTime = settings.getShuffleTime();
				int index = _status.getSongIndex();

				// A saved index past the end falls back to the first song; for example a saved
				// index 12 with 10 ids gives index 0.
				if (aResult.size() <= index)
				{
					// インデックスが範囲外の場合は先頭に戻す
					index = 0;
				}

				long playlistId = _status.getPlaylistId();
				long timeCode = _status.getTimeCode();

				// A new thread is started only when none is alive, so changeSongIdList and the
				// mode setters below always find a runnable.
				if (!SongPlayerService.this.isPlayerThreadAvailable())
				{
					_statusBarStartTime = System.currentTimeMillis();
					startThread(sabiMode);
				}

				changeSongIdList(aResult, index, playlistId, shuffleTime);

				// Modes come from the saved settings, not from the interrupted session, because
				// the old thread is gone.
				_runnable.setShuffleMode(shuffleMode, shuffleTime);
				_runnable.setRepeatMode(repeatMode);
				_runnable.setSabiMode(sabiMode);

				// 保存されている再生位置へシークする
				_runnable.initialSeekAsync(index, timeCode);

				// With a follow-up, the follow-up decides what happens after the seek: track-up
				// and track-down move from the saved song, and resume plays only when forced.
				if (_after != null)
				{
					_after.run(index, aResult.get(index));
				}
				else
				{
					_runnable.playAsync(index, aResult.get(index));
				}

				// The field is cleared whenever the task ends. The stop checks elsewhere treat a
				// non-null task as work still pending.
				_songIdCollectTask = null;
			}
			else
			{
				// Failure path: the field is cleared first so the stop checks treat the task as
				// finished, then the widgets show the "not started" layout.
				_songIdCollectTask = null;
				clearAppWidget();

				if (!SongPlayerService.this.isPlayerThreadAvailable())
				{
					// Stops the service when there is no thread, without checking bound clients.
					stopSelf();
				}
			}
		}
	}

    /**
     * ムードセレクトのタスククラス
     */
    private class MoodSelectTask extends AsyncTask<Void, Void, List<Long>>
	{
		/**
		 * Selects song ids of the mood table whose SUMMARY_MOOD_ID equals the chosen mood, ordered
		 * by album and then track.
		 */
		private final String[] PROJECTION_MOOD_COLLECT = new String[] { "SONG_ID", };
		private final String SELECTION_MOOD_COLLECT = "SUMMARY_MOOD_ID=?";
		private final String SORTORDER_MOOD_COLLECT = "ALBUM ASC, TRACK ASC";

		private final Service _service;
		private final int _mood;

		public MoodSelectTask(Service aService, int aMood)
		{
			if (aService == null)
			{
				throw new IllegalArgumentException();
			}

			_service = aService;
			_mood = aMood;
		}

		@Override
		protected List<Long> doInBackground(Void... aParams)
		{
			if (_service == null)
			{
				throw new IllegalStateException();
			}

			// A null saved title returns null, which clears the widgets in onPostExecute; a title
			// that exists but has no matching moods gives an empty list instead.
			final String title = _status.getSongTitle();
			if (title == null)
			{
				return null;
			}
			else
			{
				final ContentResolver resolver = _service.getContentResolver();

				if (resolver == null)
				{
					throw new IllegalStateException();
				}

				// ムードに該当する曲IDを取得する
				Cursor cursor = null;

				// Created before the query, so a cursor with no rows still returns an empty list
				// rather than null.
				List<Long> songIdList = ListBuilder.createList();

				try
				{
					String[] params = { String.valueOf(_mood), };

					cursor = QueryUtils.queryWithoutId(resolver, MoodsColumns.CONTENT_URI, PROJECTION_MOOD_COLLECT, SELECTION_MOOD_COLLECT, params, SORTORDER_MOOD_COLLECT);

					if (cursor != null && cursor.moveToFirst() == true)
					{
						do
						{
							final long id = CursorHelper.getLong(cursor, "SONG_ID");

							songIdList.add(id);
						}
						while (cursor.moveToNext() == true);

						KMCApplication app = (KMCApplication) _service.getApplication();

						if (app != null)
						{
							// The query is recorded in the application only when at least one row
							// was read.
							app.setCursorInfo(MoodsColumns.CONTENT_URI, PROJECTION_MOOD_COLLECT, SELECTION_MOOD_COLLECT, params, SORTORDER_MOOD_COLLECT, "SONG_ID", false);
							app.commit();
						}
					}
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
						cursor = null;
					}
				}

				return songIdList;
			}
		}

		@Override
		protected void onPostExecute(List<Long> aResult)
		{
			// A mood list always starts at index 0 with playlist id -1, and initialPlayAsync plays
			// from the start of the first song instead of seeking to a saved position.
			if (aResult != null && 0 < aResult.size())
			{
				SongPlayerSettings settings = SongPlayerSettings.getInstance(SongPlayerService.this);
				boolean sabiMode = settings.getSabiMode();
				int repeatMode = settings.getRepeatMode();
				boolean shuffleMode = settings.getShuffleMode();
				long shuffleTime = settings.getShuffleTime();

				if (!SongPlayerService.this.isPlayerThreadAvailable())
				{
					_statusBarStartTime = System.currentTimeMillis();
					startThread(sabiMode);
				}

				changeSongIdList(aResult, 0, -1L, shuffleTime);

				_runnable.setShuffleMode(shuffleMode, shuffleTime);
				_runnable.setRepeatMode(repeatMode);
				_runnable.setSabiMode(sabiMode);

				_runnable.initialPlayAsync(0, aResult.get(0));

				_moodSelectTask = null;
			}
			else
			{
				_moodSelectTask = null;
				// Only a null result clears the widgets; an empty list leaves them as they are,
				// though the service may still stop below.
				if (aResult == null)
				{
					clearAppWidget();
				}

                if (!SongPlayerService.this.isPlayerThreadAvailable())
                {
                    stopSelf();
                }
			}
		}
	}

	//--------------------------------------------------
	// 以下、 Service のハンドラ
	//--------------------------------------------------

	@Override
	public void onCreate()
	{
		// Setup order matters: the handler and restored status come first because callbacks and
		// widget updates use them, and the receivers are registered even when focus fails, since
		// onDestroy unregisters them unconditionally.
		super.onCreate();

		AppLog.d(TAG, ">>>>>>>>>> SongPlayerService.onCreate() <<<<<<<<<<");

		_notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		_handler = new Handler();

		// 再生状態の復帰
		_status = new SongPlayerStatus(this);
		// Restores the last saved song, index, playlist, time code and play status, which the
		// binder getters and widgets use before any thread exists.
		_status.restore();

		// オーデォフォーカス
		boolean isAudioFocus = requestAudioFocus();
		// If focus is refused the service asks to stop, but onCreate still finishes so every field
		// that onDestroy uses is set.
		if (isAudioFocus == false)
		{
			AppLog.e(TAG, ">>>>>>>>>> SongPlayerService.onCreate(): AudioManager.requestAudioFocus failed <<<<<<<<<<");
			stopSelf();
		}

		// ウェイクロック
		PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// Partial wake lock tagged with the class name, acquired once here and released in
		// onDestroy.
		_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		_wakeLock.acquire();

		// ブロードキャストレシーバ
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renvetro.kmc.ANALYZE_FINISH_FILE_MSG");
		filter.addAction("com.renvetro.kmc.AUDIOFOCUS_REQUEST_MSG");
		registerReceiver(_receiver, filter);

		// ExternalStorageが共有されたときに呼び出される
		IntentFilter unmountFilter = new IntentFilter();
		unmountFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		// The media-shared broadcast carries a file: data URI, so the filter needs the file scheme
		// or the intent would not match.
		unmountFilter.addDataScheme("file");
		registerReceiver(_unmountReceiver, unmountFilter);

		// 通知
		_statusBarStartTime = 0;

		// タイマー
		_timeCodeTimer = new TimerWrapper(TAG);

		// リモートクライアント
		registerMediaButtonReceiver();

		// The bind counter starts at zero; onBind and onRebind raise it and onUnbind lowers it.
		_bindCounter = 0;

        // Widget
        _widgetBackgroundId = PreferenceUtilities.getWidgetBackgroundType(this);

        _songIdCollectTask = null;
        _moodSelectTask = null;

		// Notification
		notifier = new PlaybackNotification(this, NOTIFICATION_ID);
	}

	/**
	 * リモートクライアントを登録
	 */
	private void registerMediaButtonReceiver()
	{
		// Registers RemoteControlReceiver for media buttons; it runs in onCreate and on every
		// start intent, while the remote control client is created only once.
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

		if (null != audioManager)
		{
			ComponentName receiverName = new ComponentName(this.getPackageName(), RemoteControlReceiver.class.getName());
			audioManager.registerMediaButtonEventReceiver(receiverName);

			// リモートコントロールクライアントを生成する
			if (null == remoteClient)
			{
				remoteClient = new RemoteControlClientCompat(this, receiverName);
			}
		}
	}

	/**
	 * ホームスクリーンにあるアプリウィジェットを更新
	 */
	private void refreshAppWidget()
	{
		// Rebuilds all three widget sizes from _status; each size gets a new RemoteViews and a
		// full updateAppWidget, so nothing from earlier updates is kept.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		if (appWidgetManager != null)
		{
			String packageName = this.getPackageName();

			if (!TextUtils.isEmpty(packageName))
			{
				// 'S' サイズ
				refreshSSizeAppWidget(this, appWidgetManager, packageName);

				// 'M' サイズ
				refreshMSizeAppWidget(this, appWidgetManager, packageName);

				// 'L' サイズ
				refreshLSizeAppWidget(this, appWidgetManager, packageName);
			}
		}
	}

	/**
	 * ウィジェット 'S' サイズを更新する
	 */
	private void refreshSSizeAppWidget(final Context aContext, final AppWidgetManager aAppWidgetManager, final String aPackageName)
	{
		// Returns without updating when any argument is missing or the package name is empty.
		if (aContext == null || aAppWidgetManager == null || TextUtils.isEmpty(aPackageName))
		{
			return;
		}

		RemoteViews remoteViews = new RemoteViews(aPackageName, R.layout.app_widget_s);
		refreshMinimumWidgetContent(aContext, aAppWidgetManager, remoteViews, false);

		ComponentName componentName = new ComponentName(aContext, PlayerSSizeWidgetProvider.class);
		aAppWidgetManager.updateAppWidget(componentName, remoteViews);
	}

	/**
	 * ウィジェット 'S' サイズのコンテンツをセットする
	 */
	private void refreshMinimumWidgetContent(final Context aContext, final AppWidgetManager aAppWidgetManager, final RemoteViews aRemoteViews, final boolean aLargeSize)
	{
		// The background follows the stored preference; aLargeSize is true only for the L layout.
		WidgetUtils.setBackground(aContext, aRemoteViews, _widgetBackgroundId, aLargeSize);

		int state = _status.getPlayStatus();
		// Only PLAY and PAUSE switch the play/pause icon; INVALID or STOP leave the icon set by
		// the layout.
		if(state == SongPlayerService.PLAY_STATUS_PLAY) {
			aRemoteViews.setInt(R.id.widget_play_pause, "setImageResource", R.drawable.widget_button_pause);
		} else if(state ==  SongPlayerService.PLAY_STATUS_PAUSE) {

			aRemoteViews.setInt(R.id.widget_play_pause, "setImageResource", R.drawable.widget_button_play);
		}
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, SongPlayerService.ACTION_TRACKUP, aRemoteViews, R.id.widget_track_up);
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, SongPlayerService.ACTION_PLAY_PAUSE, aRemoteViews, R.id.widget_play_pause);

		// Hides the launch button that clearSSizeContents shows while nothing is playing.
		aRemoteViews.setViewVisibility(R.id.widget_app_invoke, View.GONE);

		String songTitle = _status.getSongTitle();
		aRemoteViews.setTextViewText(R.id.widget_title, songTitle);
	}

	/**
	 * ウィジェット 'M' サイズを更新する
	 */
	private void refreshMSizeAppWidget(final Context aContext, final AppWidgetManager aAppWidgetManager, final String aPackageName)
	{
		// M builds on the S content and adds track-down, stop, artist, time and artwork.
		RemoteViews remoteViews = new RemoteViews(aPackageName, R.layout.app_widget_m);

		refreshMinimumWidgetContent(aContext, aAppWidgetManager, remoteViews, false);
		refreshMidiumWidgetContent(aContext, aAppWidgetManager, remoteViews);

		ComponentName componentName = new ComponentName(aContext, PlayerMSizeWidgetProvider.class);
		aAppWidgetManager.updateAppWidget(componentName, remoteViews);
	}

	/**
	 * ウィジェット 'M' サイズのコンテンツをセットする
	 */
	private void refreshMidiumWidgetContent(final Context aContext, final AppWidgetManager aAppWidgetManager, final RemoteViews aRemoteViews)
	{
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, SongPlayerService.ACTION_TRACKDOWN, aRemoteViews, R.id.widget_track_down);
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, SongPlayerService.ACTION_STOP, aRemoteViews, R.id.widget_stop);

		String artistName = _status.getArtist();
		aRemoteViews.setTextViewText(R.id.widget_artist, artistName);
		aRemoteViews.setViewVisibility(R.id.widget_artist, View.VISIBLE);

		long timeCode = _status.getTimeCode();
		long duration = _status.getDuration();
		// Shown as "position / duration", both formatted by StringUtils.formatTimeCode from the
		// values in _status.
		aRemoteViews.setTextViewText(R.id.widget_timecode, StringUtils.formatTimeCode(timeCode) + " / " + StringUtils.formatTimeCode(duration));

		WidgetUtils.setArtworkImage(aRemoteViews, _status.getArtwork());
	}

	/**
	 * ウィジェット 'L' サイズを更新する
	 */
	private void refreshLSizeAppWidget(final Context aContext, final AppWidgetManager aAppWidgetManager, final String aPackageName)
	{
		// L layers the S and M content and then adds the mood and share buttons.
		RemoteViews remoteViews = new RemoteViews(aPackageName, R.layout.app_widget_l);

		refreshMinimumWidgetContent(aContext, aAppWidgetManager, remoteViews, true);
		refreshMidiumWidgetContent(aContext, aAppWidgetManager, remoteViews);
		refreshLargeWidgetContent(aContext, aAppWidgetManager, remoteViews);

		ComponentName componentName = new ComponentName(aContext, PlayerLSizeWidgetProvider.class);
		aAppWidgetManager.updateAppWidget(componentName, remoteViews);
	}

	/**
	 * ウィジェット 'L' サイズのコンテンツをセットする
	 */
	private void refreshLargeWidgetContent(final Context aContext, final AppWidgetManager aAppWidgetManager, final RemoteViews aRemoteViews)
	{
		// Each mood button sends its own action back to this service, which onStartCommand routes
		// to onReceiveActionMoodSelect.
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, SongPlayerService.ACTION_ACOUSTIC_MOOD_SELECT, aRemoteViews, R.id.widget_mood_acoustic);
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, SongPlayerService.ACTION_STANDARD_MOOD_SELECT, aRemoteViews, R.id.widget_mood_standard);
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, SongPlayerService.ACTION_STYLISTIC_MOOD_SELECT, aRemoteViews, R.id.widget_mood_stylistic);
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, SongPlayerService.ACTION_HIGHENERGY_MOOD_SELECT, aRemoteViews, R.id.widget_mood_highenergy);
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, SongPlayerService.ACTION_SHARE, aRemoteViews, R.id.widget_share);
	}

	/**
	 * ウィジェット上のムードセレクトボタンの選択表示を更新する
	 * @param aSelected 選択したボタンの番号（0 - 3、それ以外は選択なし）
	 */
	private void refreshMoodSelected(final int aSelected)
	{
		// Changes only the four mood-button icons on every L widget; the button whose index equals
		// aSelected gets its selected drawable and the others their normal one.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		if (appWidgetManager != null)
		{
			String packageName = this.getPackageName();

			if (!TextUtils.isEmpty(packageName))
			{
				RemoteViews remoteViews = new RemoteViews(packageName, R.layout.app_widget_l);

				// ムードセレクトボタンのアイコン切り替え
				int[] resIds = { R.id.widget_mood_acoustic, R.id.widget_mood_standard, R.id.widget_mood_stylistic, R.id.widget_mood_highenergy, };
				int[] styleNormal = { R.drawable.widget_button_accoustic, R.drawable.widget_button_standard, R.drawable.widget_button_stylistic, R.drawable.widget_button_high_energy, };
				int[] styleSelected = { R.drawable.widget_button_accoustic_s, R.drawable.widget_button_standard_s, R.drawable.widget_button_stylistic_s, R.drawable.widget_button_high_energy_s, };

				for (int index = 0; index < resIds.length; index++)
				{
					if (index == aSelected)
					{
						remoteViews.setInt(resIds[index], "setImageResource", styleSelected[index]);
					}
					else
					{
						remoteViews.setInt(resIds[index], "setImageResource", styleNormal[index]);
					}
				}

				ComponentName componentName = new ComponentName(this, PlayerLSizeWidgetProvider.class);
				// partiallyUpdateAppWidget leaves the rest of each L widget as it was, unlike the
				// full updates in refreshAppWidget.
				appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
			}
		}
	}

	/**
	 * ホームスクリーンにあるアプリウィジェットをクリアする
	 */
	private void clearAppWidget()
	{
		// When external storage is not mounted the widgets are left untouched.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// 外部ストレージがマウントされていない場合は何もしない
			return;
		}

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		if (appWidgetManager != null)
		{
			String packageName = this.getPackageName();

			if (!TextUtils.isEmpty(packageName))
			{
				// Index 0 is L, 1 is M and 2 is S in both arrays; the loop below relies on this
				// pairing.
				RemoteViews[] remoteViews = new RemoteViews[] { new RemoteViews(packageName, R.layout.app_widget_l), new RemoteViews(packageName, R.layout.app_widget_m), new RemoteViews(packageName, R.layout.app_widget_s), };
				ComponentName[] componentNames = new ComponentName[] { new ComponentName(this, PlayerLSizeWidgetProvider.class), new ComponentName(this, PlayerMSizeWidgetProvider.class), new ComponentName(this, PlayerSSizeWidgetProvider.class), };

				// Larger layouts contain the smaller ones' views, so each gets the smaller clears
				// too; M hides its artist view, while L only empties the artist text.
				clearSSizeContents(this, appWidgetManager, remoteViews[2]);
				clearSSizeContents(this, appWidgetManager, remoteViews[1]);
				clearMSizeContents(this, appWidgetManager, remoteViews[1], true);
				clearSSizeContents(this, appWidgetManager, remoteViews[0]);
				clearMSizeContents(this, appWidgetManager, remoteViews[0], false);
				clearLSizeContents(this, appWidgetManager, remoteViews[0]);

				for (int i = 0; i < remoteViews.length; i++)
				{
					appWidgetManager.updateAppWidget(componentNames[i], remoteViews[i]);
				}
			}
		}
	}

	/**
	 * ウィジェット 'S' サイズのコンテンツをクリアする
	 */
	private void clearSSizeContents(final Context aContext, final AppWidgetManager aAppWidgetManager, final RemoteViews aRemoteViews)
	{
		// Sets the "not started" title, removes the S actions by passing a null action, and shows
		// the button that opens SplashActivity.
		aRemoteViews.setTextViewText(R.id.widget_title, aContext.getString(R.string.widget_not_started));

		// 曲の再生操作を無効化する（ボタンの色変更などはなし）
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, null, aRemoteViews, R.id.widget_track_up);
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, null, aRemoteViews, R.id.widget_play_pause);

		WidgetUtils.setPendingActivityIntent(aContext, aAppWidgetManager, SplashActivity.class, Intent.ACTION_MAIN, false, aRemoteViews, R.id.widget_app_invoke);

		aRemoteViews.setViewVisibility(R.id.widget_app_invoke, View.VISIBLE);
	}

	/**
	 * ウィジェット 'M' サイズのコンテンツをクリアする
	 */
	private void clearMSizeContents(final Context aContext, final AppWidgetManager aAppWidgetManager, final RemoteViews aRemoteViews, final boolean aClear)
	{
		// aClear true hides the artist view, as for the M layout; false keeps it visible but
		// empty, as for L.
		if (aClear == true)
		{
			aRemoteViews.setViewVisibility(R.id.widget_artist, View.GONE);
		}
		else
		{
			aRemoteViews.setTextViewText(R.id.widget_artist, "");
		}

		// The time text shows the invalid-time string and the artwork is removed.
		aRemoteViews.setTextViewText(R.id.widget_timecode, aContext.getString(R.string.invalid_time_format));

		// 曲の再生操作を無効化する（ボタンの色変更などはなし）
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, null, aRemoteViews, R.id.widget_track_down);

		WidgetUtils.setArtworkImage(aRemoteViews, null);
	}

	/**
	 * ウィジェット 'L' サイズのコンテンツをクリアする
	 */
	private void clearLSizeContents(final Context aContext, final AppWidgetManager aAppWidgetManager, final RemoteViews aRemoteViews)
	{
		// 曲の再生操作を無効化する（ボタンの色変更などはなし）
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, null, aRemoteViews, R.id.widget_mood_acoustic);
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, null, aRemoteViews, R.id.widget_mood_standard);
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, null, aRemoteViews, R.id.widget_mood_stylistic);
		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, null, aRemoteViews, R.id.widget_mood_highenergy);

		WidgetUtils.setPendingServiceIntent(aContext, aAppWidgetManager, SongPlayerService.class, null, aRemoteViews, R.id.widget_share);
	}

	/**
	 * サービス破棄
	 */
	@Override
	public void onDestroy()
	{
		// Teardown order: stop the thread, clear the notification, save status, give up focus,
		// release the wake lock, unregister receivers, drop pending handler posts, stop the timer
		// and cancel any running task.
		super.onDestroy();

		AppLog.d(TAG, ">>>>>>>>>> SongPlayerService.onDestroy() <<<<<<<<<<");

		stopThread();

        //ステータスバーに表示されている通知をクリアする
        clearNotification();

		// Status is saved after the thread is stopped, so the last position set by callbacks and
		// the timer is kept.
		_status.save();

		// オーデォフォーカス解放
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(_onAudioFocusChangeListener);

		if (_wakeLock != null)
		{
			_wakeLock.release();
			_wakeLock = null;
		}

		unregisterReceiver(_receiver);
		unregisterReceiver(_unmountReceiver);

		// Removing pending posts keeps queued player callbacks from touching the notification or
		// widgets after destruction.
		_handler.removeCallbacksAndMessages(null);

		_timeCodeTimer.stopTimer();

		// Cancelled tasks do not reach onPostExecute, so they cannot start a new thread on a
		// destroyed service.
		if (_songIdCollectTask != null)
		{
			_songIdCollectTask.cancel(true);
			_songIdCollectTask = null;
		}

		if (_moodSelectTask != null)
		{
			_moodSelectTask.cancel(true);
			_moodSelectTask = null;
		}
	}

	@Override
	public void onLowMemory()
	{
		// Playback is abandoned under memory pressure, and the saved song is reset in memory; the
		// reset reaches storage the next time _status.save() runs, such as in onDestroy.
		super.onLowMemory();

		AppLog.d(TAG, ">>>>>>>>>> SongPlayerService.onLowMemory() <<<<<<<<<<");

		stopThread();
		stopSelf();

		_status.setSongId(-1);
		_status.setSongIndex(0);
		_status.setTimeCode(0);
		_status.setPlayStatus(PLAY_STATUS_INVALID);
	}

	/**
	 * 開始（アクションまたは起動オプションに応じて処理を行う）
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Action intents come from widgets and other components; intents without an action carry a
		// PLAYER_OPTION that selects how to start or resume playback.
		AppLog.d(TAG, ">>>>>>>>>> SongPlayerService.onStartCommand() <<<<<<<<<<");

		if (intent != null)
		{
			// Re-registered on each start so the service stays the media-button target.
			registerMediaButtonReceiver();

			String action = intent.getAction();
			if (TextUtils.isEmpty(action) == false)
			{
				if (ACTION_UPDATE.equals(action) == true)
				{
					onReceiveActionUpdate();
				}
				else if (ACTION_TRACKUP.equals(action) == true)
				{
					onReceiveActionTrackUp();
				}
				else if (ACTION_TRACKDOWN.equals(action) == true)
				{
					onReceiveActionTrackDown();
				}
				else if (ACTION_PLAY_PAUSE.equals(action) == true)
				{
					onReceiveActionPlayPause();
				}
				else if (ACTION_ACOUSTIC_MOOD_SELECT.equals(action) == true || ACTION_STANDARD_MOOD_SELECT.equals(action) == true || ACTION_STYLISTIC_MOOD_SELECT.equals(action) == true || ACTION_HIGHENERGY_MOOD_SELECT.equals(action) == true)
				{
					onReceiveActionMoodSelect(action);
				}
				else if (ACTION_PLAY.equals(action) == true)
				{
					onReceiveActionPlay();
				}
				else if (ACTION_PAUSE.equals(action) == true)
				{
					boolean keepAlive = intent.getBooleanExtra(PARAM_KEEP_ALIVE, false);

					onReceiveActionPause(keepAlive);
				}
				else if (ACTION_SHARE.equals(action) == true)
				{
					onReceiveActionShare();
				}
				else if (ACTION_WIDGET_BACKGROUND_CHANGED.equals(action) == true)
				{
					onReceiveActionWidgetBackgroundChanged();
				}
				else if (ACTION_STOP.equals(action) == true)
				{
					onReceiveActionStop();
				}
			}
			else
			{
				// An intent with neither an action nor a known option falls through and only
				// returns START_NOT_STICKY.
				int option = intent.getIntExtra("PLAYER_OPTION", Parameters.PLAYER_OPTION_INVALID);
				if (option != Parameters.PLAYER_OPTION_INVALID)
				{
					boolean playStart = false;

					switch (option)
					{
						// NORMAL and FORCE_START both continue below with the list from the
						// intent; only FORCE_START makes restorePlayStatus play a song that
						// matches the saved one.
						case Parameters.PLAYER_OPTION_NORMAL:
						{
							break;
						}
						case Parameters.PLAYER_OPTION_FORCE_START:
						{
							playStart = true;

							break;
						}
						case Parameters.PLAYER_OPTION_FORCE_STOP:
						{
							// Pauses a running player, or stops an idle, unbound service, and
							// returns without touching the song list.
							onStartForeStop();

							return START_NOT_STICKY;
						}
						case Parameters.PLAYER_OPTION_RESUME:
						{
							// Resume keeps the saved index and playlist and passes aResume true,
							// so with shuffle on the index is read in the shuffled order.
							_songIds = intent.getLongArrayExtra("PLAYER_PARAM_SONG_ID_LIST");
							boolean sabiMode = intent.getBooleanExtra("PLAYER_PARAM_SABI_MODE", false);
							long shuffleTime = intent.getLongExtra("PLAYER_PARAM_SHUFFLE_TIME", 0);

							if (_songIds != null)
							{
								onStartNormally(_status.getSongIndex(), _status.getPlaylistId(), _songIds, sabiMode, shuffleTime, true);
							}

							return START_NOT_STICKY;
						}
						case Parameters.PLAYER_OPTION_RESUME_PLAY:
						{
							// Resume-play rebuilds from the application or the whole library when
							// no thread is alive; the force flag decides whether playback starts
							// after the seek.
							boolean forcePlay = intent.getBooleanExtra("PLAYER_PARAM_FORCE_PLAY", false);

							onResumePlay(forcePlay);

							return START_NOT_STICKY;
						}
						default:
						{
							AppLog.e(TAG, "Unknown startup option received");
							return START_NOT_STICKY;
						}
					}

					// Defaults are index 0 and playlist -1; a missing id list skips playback but
					// still resets the mood buttons below.
					int selected = intent.getIntExtra("PLAYER_PARAM_SELECTED_INDEX", 0);
					long playlistId = intent.getLongExtra("PLAYER_PARAM_PLAYLIST_ID", -1L);
					_songIds = intent.getLongArrayExtra("PLAYER_PARAM_SONG_ID_LIST");
					boolean sabiMode = intent.getBooleanExtra("PLAYER_PARAM_SABI_MODE", false);
					long shuffleTime = intent.getLongExtra("PLAYER_PARAM_SHUFFLE_TIME", 0);

					if (_songIds != null)
					{
						onStartNormally(selected, playlistId, _songIds, sabiMode, shuffleTime, false, playStart);
					}

					// ムードセレクトボタンの選択表示を解除する
					refreshMoodSelected(MoodsUtils.SUMMARY_ID_UNKNOWN);
				}
			}
		}

		// START_NOT_STICKY: if the system kills the service it is not recreated until another
		// start request arrives.
		return START_NOT_STICKY;
	}

	/**
	 * バインド
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Only an intent whose action is the ISongPlayer class name gets the binder and is
		// counted; other binds get null and do not change _bindCounter.
		AppLog.d(TAG, ">>>>>>>>>> SongPlayerService.onBind() <<<<<<<<<<");

		IBinder ret = null;

		if (ISongPlayer.class.getName().equals(intent.getAction()) == true)
		{
			ret = _songPlayerIf;
			_bindCounter++;
		}

		return ret;
	}

	/**
	 * リバインド
	 */
	@Override
	public void onRebind(Intent intent)
	{
		// onUnbind returns true, so later binds arrive here instead of onBind and must raise the
		// counter too.
		super.onRebind(intent);
		_bindCounter++;
	}

	/**
	 * アンバインド
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		AppLog.d(TAG, ">>>>>>>>>> SongPlayerService.onUnbind() <<<<<<<<<<");
		// The service is stopped only when nothing can still need it: no thread, no pending task
		// and no bound clients.
		_bindCounter--;

		if (SongPlayerService.this.isPlayerThreadAvailable() == false && _songIdCollectTask == null && _moodSelectTask == null && _bindCounter <= 0)
		{
			stopSelf();

			long songId = _status.getSongId();
			// A saved id of -1 means no song was chosen, so the index, time code and status are
			// reset; otherwise the song is kept and marked paused for the next start.
			if (songId == -1)
			{
				_status.setSongId(-1);
				_status.setSongIndex(0);
				_status.setTimeCode(0);
				_status.setPlayStatus(PLAY_STATUS_INVALID);
			}
			else
			{
				_status.setPlayStatus(PLAY_STATUS_PAUSE);
			}
		}

		return true;
	}

	//--------------------------------------------------
	// 以下、Private Method
	//--------------------------------------------------

	/*
	 * 最初の再生時に実行するべき処理
	 */
	private void onStartNormally(final int aSelectedIndex, final long aPlaylistId, final long[] aSongIds, final boolean aSabiMode, final long aShuffleTime, final boolean aResume)
	{
        // Convenience form that never forces playback, used by resume starts and restartThread.
        onStartNormally(aSelectedIndex, aPlaylistId, aSongIds, aSabiMode, aShuffleTime, aResume, false);
    }

	private void onStartNormally(final int aSelectedIndex, final long aPlaylistId, final long[] aSongIds, final boolean aSabiMode, final long aShuffleTime, final boolean aResume, final  boolean aPlayStart)
	{
		// Starts a thread only if none is alive and stamps the notification start time; callers
		// check the id array for null before calling.
		if (!isPlayerThreadAvailable())
		{
			_statusBarStartTime = System.currentTimeMillis();

			startThread(aSabiMode);
		}

		List<Long> songIdList = ListBuilder.createList();

		for (long songId : aSongIds)
		{
			songIdList.add(songId);
		}

		// The list must be installed before restorePlayStatus, because the play and seek requests
		// name an index within it.
		changeSongIdList(songIdList, aSelectedIndex, aPlaylistId, aShuffleTime);
		restorePlayStatus(songIdList, aSelectedIndex, aShuffleTime, aResume, aPlayStart);
	}

	/*
	 * 停止オプションで起動した時の処理（再生中であれば一時停止する）
	 */
	private void onStartForeStop()
	{
		// Named for the force-stop option: an alive player is only paused, while an idle, unbound
		// service stops.
		if (isPlayerThreadAvailable())
		{
			_runnable.pauseAsync();
		}
		else if (_bindCounter <= 0)
		{
			stopSelf();
		}
	}

	private void changeSongIdList(final List<Long> aSongIdList, final int aSelectedIndex, final long aPlaylistId, final long aShuffleTime)
	{
		if (isPlayerThreadAvailable() && 0 < aSongIdList.size())
		{
			// An index past the end picks the first song; for example 5 ids with index 7 start
			// from the id at position 0.
			final long initialSongId = aSongIdList.get((aSongIdList.size() <= aSelectedIndex) ? 0 : aSelectedIndex);

			_runnable.changeSongIds(aSongIdList, initialSongId, aPlaylistId, aShuffleTime);
		}
	}

	private void restorePlayStatus(final List<Long> aSongIdList, final int aSelectedIndex, final long aShuffleTime, final boolean aResume, final boolean aPlayStart)
	{
		// Chooses between playing from the start, playing, or seeking to the saved time, depending
		// on whether the requested song is the saved one.
		if (isPlayerThreadAvailable() && 0 < aSongIdList.size())
		{
			int index = aSelectedIndex;

			if (aSongIdList.size() <= index)
			{
				index = 0;
			}

			// 再生すべき曲IDを保持しておく
			long requiredSongId = aSongIdList.get(index);

			// With aResume and shuffle on, the index counts positions in the shuffled list; for
			// example ids [10,20,30,40] shuffled to [30,10,40,20] with index 2 give song 40, which
			// becomes index 3 in the original list.
			if (aResume)
			{
				SongPlayerSettings settings = SongPlayerSettings.getInstance(this);
				boolean shuffle = settings.getShuffleMode();

				if (shuffle == true)
				{
					// シャッフルリスト上のインデックスから曲IDを求め、
					// 元のリスト上の位置に変換する
					List<Long> shuffleList = SongPlayerManager.getShuffledList(aSongIdList, aShuffleTime);
					requiredSongId = shuffleList.get(index);

					index = aSongIdList.indexOf(requiredSongId);
				}
			}

			// Same song as saved: a playing player restarts it, a stopped one plays when
			// aPlayStart is set, or otherwise seeks to the saved time. A different song always
			// starts from its beginning.
			if (requiredSongId == _status.getSongId())
			{
				if (_runnable.getCurrentPlayStatus() == PLAY_STATUS_PLAY)
				{
					_runnable.initialPlayAsync(index, requiredSongId);
				}
				else
				{
                    if(aPlayStart == true)
                    {
                        _runnable.playAsync(index, requiredSongId);
                    }
                    else {
                        // 保存されている再生位置へシークする
                        _runnable.initialSeekAsync(index, _status.getTimeCode());
                    }
				}
			}
			else
			{
				_runnable.initialPlayAsync(index, requiredSongId);
			}
		}
	}

	/**
	 * 再生スレッドを開始する
	 */
	private void startThread(final boolean aSabiMode)
	{
		// Any previous thread is cancelled first, so only one player thread exists, and the new
		// runnable reports to the shared callback.
		stopThread();

		// プレイヤのランナブルを起動
		_runnable = new SongsPlayerRunnable(this, aSabiMode, _songsPlayingCallback);
		_thread = new CancelableThread(_runnable);
		_thread.start();
	}

	private void stopThread()
	{
		if (_thread != null)
		{
			// Nulling the field makes isPlayerThreadAvailable false at once, even while the
			// cancelled thread is still winding down.
			_thread.cancel();
			_thread = null;
		}
	}

	/**
	 * Both are created in onCreate (the remote client via registerMediaButtonReceiver);
	 * updateNotification and the callbacks rely on that having run.
	 */
	private PlaybackNotification notifier = null;
	/**
	 * Stays null if the AudioManager was unavailable, which is why every use checks it first.
	 */
	private RemoteControlClientCompat remoteClient = null;

	/**
	 * ステータスバーの通知更新
	 */
	private void updateNotification()
	{
		// On API 11 and later PlaybackNotification draws the notification; older systems build a
		// RemoteViews notification here and make the service foreground with it.
		if(isNewNotificationEnabled() == true) {
			notifier.update(
					_notificationInfo.getPlayStatus(),
					_notificationInfo.getTitle(),
					_notificationInfo.getArtist(),
					_notificationInfo.getAlbum(),
					_notificationInfo.getTimeCode(),
					_notificationInfo.getDuration(),
					_notificationInfo.getArtwork(),
					_songIds
			);
		}
		else {
			RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.notification_playing);

			views.setTextViewText(R.id.playing_title, _notificationInfo.getTitle());
			views.setTextViewText(R.id.playing_artist_album, _notificationInfo.getArtist() + " / " + _notificationInfo.getAlbum());
			views.setImageViewResource(R.id.playing_status_icon, R.drawable.icon_notify_play);

			Intent intent = new Intent(this, MusicPlaybackActivityFromNotification.class);
			intent.putExtra("PLAYER_PARAM_SONG_ID_LIST", _songIds);

			// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so tapping
			// opens the playback activity with the latest _songIds.
			Notification notify = new NotificationCompat.Builder(this).setContent(views).setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)).setSmallIcon(R.drawable.icon_notify_play).setWhen(_statusBarStartTime).setOngoing(true).build();

			_notificationManager.notify(NOTIFICATION_ID, notify);
			// Calling startForeground with the same id on each update keeps the service in the
			// foreground while the notification exists.
			startForeground(NOTIFICATION_ID, notify);
		}
	}

	/**
	 * ステータスバーの通知をクリア
	 */
	private void clearNotification()
	{
		// Mirrors updateNotification: dismiss through the helper on newer systems, or cancel and
		// leave the foreground on older ones.
		if(isNewNotificationEnabled() == true) {
			notifier.dismiss();
		}
		else {
			_notificationManager.cancel(NOTIFICATION_ID);
			stopForeground(true);
		}
	}

	/**
	 * Null checks come first because the fields start null and are cleared by stopThread; after
	 * that the thread's alive state decides.
	 */
	private boolean isPlayerThreadAvailable()
	{
		if (_runnable == null || _thread == null)
		{
			return false;
		}
		else
		{
			return _thread.isAlive();
		}
	}

	/**
	 * 更新ボタン押下時の処理
	 */
	private void onReceiveActionUpdate()
	{
		// アイテムの状態（プレイヤが停止していても最新を取得して反映）
		refreshAppWidget();

		// An update request only redraws the widgets, then stops the service when it is otherwise
		// idle.
		if (isPlayerThreadAvailable() == false && _bindCounter <= 0 && _songIdCollectTask == null && _moodSelectTask == null)
		{
			stopSelf();
		}
	}

	/**
	 * トラックアップボタン押下時の処理
	 */
	private void onReceiveActionTrackUp()
	{
		if (isPlayerThreadAvailable())
		{
			_runnable.trackUpAsync();
		}
		else
		{
			// With no thread, the application's list is loaded and the track change runs from the
			// saved position after the collector restarts playback.
			if (_songIdCollectTask != null)
			{
				// A running collector is cancelled and replaced, so its result cannot also install
				// a list after this one.
				_songIdCollectTask.cancel(true);
			}

			_songIdCollectTask = new SongIdsCollector(this, _collectFromApplication, new IAfterRunnable()
			{
				@Override
				public void run(int aIndex, long aSongId)
				{
					if (isPlayerThreadAvailable() == true)
					{
						_runnable.trackUpAsync();
					}
				}
			});

			_songIdCollectTask.execute();
		}
	}

	/**
	 * トラックダウンボタン押下時の処理
	 */
	private void onReceiveActionTrackDown()
	{
		if (isPlayerThreadAvailable())
		{
			// Same as track-up, but moves to the previous song.
			_runnable.trackDownAsync();
		}
		else
		{
			if (_songIdCollectTask != null)
			{
				_songIdCollectTask.cancel(true);
			}

			_songIdCollectTask = new SongIdsCollector(this, _collectFromApplication, new IAfterRunnable()
			{
				@Override
				public void run(int aIndex, long aSongId)
				{
					if (isPlayerThreadAvailable() == true)
					{
						_runnable.trackDownAsync();
					}
				}
			});

			_songIdCollectTask.execute();
		}
	}

	/**
	 * プレイ状態反転ボタン押下時の処理
	 */
	private void onReceiveActionPlayPause()
	{
		if (isPlayerThreadAvailable())
		{
			// 再生状態を調べて反転する
			final int playStatus = _runnable.getCurrentPlayStatus();

			// Toggles between PAUSE and PLAY; any other status is left unchanged.
			if (playStatus == PLAY_STATUS_PAUSE)
			{
				_runnable.playAsync();
			}
			else if (playStatus == PLAY_STATUS_PLAY)
			{
				_runnable.pauseAsync();
			}
		}
		else
		{
			if (_songIdCollectTask != null)
			{
				_songIdCollectTask.cancel(true);
			}

			// ラストファイルIDから直接再生
			_songIdCollectTask = new SongIdsCollector(this, _collectFromApplication, null);
			_songIdCollectTask.execute();
		}
	}

	/**
	 * ムードセレクトのボタン押下時の処理
	 */
	private void onReceiveActionMoodSelect(String action)
	{
		// 100 は該当ムードなし
		int summaryMoodId = MoodsUtils.SUMMARY_ID_UNKNOWN;

		// Each widget action maps to one summary mood id; the default UNKNOWN means no task is
		// started.
		if (ACTION_ACOUSTIC_MOOD_SELECT.equals(action))
		{
			summaryMoodId = MoodsUtils.SUMMARY_ID_ACOUSTIC;
		}
		else if (ACTION_STANDARD_MOOD_SELECT.equals(action))
		{
			summaryMoodId = MoodsUtils.SUMMARY_ID_STANDARD;
		}
		else if (ACTION_STYLISTIC_MOOD_SELECT.equals(action))
		{
			summaryMoodId = MoodsUtils.SUMMARY_ID_STYLISTIC;
		}
		else if (ACTION_HIGHENERGY_MOOD_SELECT.equals(action))
		{
			summaryMoodId = MoodsUtils.SUMMARY_ID_HIGH_ENERGY;
		}

		if (summaryMoodId != MoodsUtils.SUMMARY_ID_UNKNOWN)
		{
			// A previous mood search is cancelled so only the latest choice can start playback.
			if (_moodSelectTask != null)
			{
				_moodSelectTask.cancel(true);
			}

			_moodSelectTask = new MoodSelectTask(this, summaryMoodId);
			_moodSelectTask.execute();
			// The chosen button is highlighted at once, before the search finishes.
			refreshMoodSelected(summaryMoodId);
		}
	}

	/**
	 * 再生ボタン押下時の処理
	 */
	private void onReceiveActionPlay()
	{
		if (isPlayerThreadAvailable() == true)
		{
			// 再生状態を調べる
			final int playStatus = _runnable.getCurrentPlayStatus();

			// Plays only from PAUSE; a player already playing is left alone.
			if (playStatus == PLAY_STATUS_PAUSE)
			{
				_runnable.playAsync();
			}
		}
		else
		{
			if (_songIdCollectTask != null)
			{
				_songIdCollectTask.cancel(true);
			}

			// ラストファイルIDの subscribe
			_songIdCollectTask = new SongIdsCollector(this, _collectFromApplication, null);
			_songIdCollectTask.execute();
		}
	}

	/**
	 * ポーズボタン押下時の処理
	 * @param aKeepAlive
	 */
	private void onReceiveActionPause(final boolean aKeepAlive)
	{
		if (isPlayerThreadAvailable() == true)
		{
			// 再生状態を調べる
			final int playStatus = _runnable.getCurrentPlayStatus();

			if (playStatus == PLAY_STATUS_PLAY)
			{
				// Pauses only while playing; with no thread the service stops if it is otherwise
				// idle.
				_runnable.pauseAsync();
			}
		}
		else if (isPlayerThreadAvailable() == false && _bindCounter <= 0 && _songIdCollectTask == null && _moodSelectTask == null)
		{
			stopSelf();
		}
	}

	/**
	 * シェアボタン押下時の処理
	 */
	private void onReceiveActionShare()
	{
		// A saved id of -1 means no song to share, so the widgets are cleared and the finish
		// action runs at once.
		final long songId = _status.getSongId();

		if (songId == -1)
		{
			// 曲が選択されていない
			clearAppWidget();
			_onFinishShare.run();
		}
		else
		{
			// The finish action runs when sharing ends and may stop the service then.
			ShareUtils.shareSong(this, songId, _onFinishShare);
		}
	}

	/**
	 * ウィジェットの背景が変更されたことを通知する
	 */
	private void onReceiveActionWidgetBackgroundChanged()
	{
		// Reloads the background preference and redraws every widget with it.
		_widgetBackgroundId = PreferenceUtilities.getWidgetBackgroundType(this);

		refreshAppWidget();

		if (isPlayerThreadAvailable() == false && _bindCounter <= 0 && _songIdCollectTask == null && _moodSelectTask == null)
		{
			stopSelf();
		}
	}

    /*
     * 停止要求時の処理
     */
    private void onReceiveActionStop() {
        //通知を削除した後スレッドの再生を停止する
        clearNotification();
        stopThread();
        // Time code is zeroed in memory so the next restart begins at the start of the song; it is
        // stored with the next save.
        _status.setTimeCode(0L);

        // Bound clients keep the service alive after a stop.
        if (_bindCounter <= 0)
        {
            stopSelf();
        }
    }


	/**
	 * 再生を再開する
	 */
	private void onResumePlay(final boolean aForcePlay)
	{
		if (isPlayerThreadAvailable())
		{
			// 再生中でなければ再生する
			final int playStatus = _runnable.getCurrentPlayStatus();

			// Any status other than PLAY triggers playAsync.
			if (playStatus != PLAY_STATUS_PLAY)
			{
				_runnable.playAsync();
			}
		}
		else
		{
			if (_songIdCollectTask != null)
			{
				_songIdCollectTask.cancel(true);
			}

			// ラストファイルIDの subscribe
			_songIdCollectTask = new SongIdsCollector(this, _collectForResumPlay, new IAfterRunnable()
			{
				@Override
				public void run(int aIndex, long aSongId)
				{
					// aIndex 位置には aSongId が必ず存在している

					if (aForcePlay == true)
					{
						// The collector has already sought to the saved position; without force
						// the player stays paused there.
						_runnable.playAsync(aIndex, aSongId);
					}
				}
			});

			_songIdCollectTask.execute();
		}
	}

	/**
	 * 通知のバージョン判定
	 */
	private boolean isNewNotificationEnabled() {
		// Honeycomb is API level 11.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * オーディオフォーカスを要求する
	 */
	private boolean requestAudioFocus()
	{
		// Uses the application context, with the same listener that onDestroy passes to
		// abandonAudioFocus.
		return AudioFocusManager.requestAudioFocus(getApplicationContext(), 1, _onAudioFocusChangeListener);
	}

	/**
	 * ステータスバーの通知情報
	 */
	class NotificationInfo
	{
		/**
		 * Fields start null, but the constructor's clear() sets the strings to empty, so the
		 * legacy notification never concatenates null text.
		 */
		private String title = null;
		private String artist = null;
		private String album = null;
		private int playStatus = PLAY_STATUS_PAUSE;
		private long timeCode = 0;
		private long duration = 0;
		private Bitmap artwork = null;

		/**
		 * Starts from the cleared state: empty text, PAUSE, zero times and no artwork.
		 */
		public NotificationInfo()
		{
			clear();
		}

		public String getTitle()
		{
			return title;
		}

		public String getArtist()
		{
			return artist;
		}

		public String getAlbum()
		{
			return album;
		}

		public int getPlayStatus()
		{
			return playStatus;
		}

		public long getTimeCode()
		{
			return timeCode;
		}

		public long getDuration()
		{
			return duration;
		}

		public Bitmap getArtwork()
		{
			return artwork;
		}

		/**
		 * Each setter returns this, so callers chain updates and then call updateNotification
		 * once.
		 */
		public NotificationInfo setTitle(final String aTitle)
		{
			title = aTitle;

			return this;
		}

		public NotificationInfo setArtist(final String aArtist)
		{
			artist = aArtist;

			return this;
		}

		public NotificationInfo setAlbum(final String aAlbum)
		{
			album = aAlbum;

			return this;
		}

		public NotificationInfo setPlayStatus(final int aPlayStatus)
		{
			playStatus = aPlayStatus;

			return this;
		}

		public NotificationInfo setTimeCode(final long aTimeCode)
		{
			timeCode = aTimeCode;

			return this;
		}

		public NotificationInfo setDuration(final long aDuration)
		{
			duration = aDuration;

			return this;
		}

		public NotificationInfo setArtwork(final Bitmap aArtwork)
		{
			artwork = aArtwork;

			return this;
		}

		/**
		 * Resets to the same values the constructor sets.
		 */
		public void clear()
		{
			title = "";
			artist = "";
			album = "";
			playStatus = PLAY_STATUS_PAUSE;
			timeCode = 0;
			duration = 0;
			artwork = null;
		}
	}
}
