/*
 * Drives the now-playing screen: it shows the current song's title, artist, artwork, timecode and
 * seek bar, and sends play, pause, seek, track, repeat, shuffle and SABI commands to the player
 * service. onResume binds to the service, registers receivers for player and analyzer broadcasts
 * and builds a fresh volume dialog; onPause releases them and nulls each field. Once the service
 * connects, the saved repeat, shuffle and SABI settings are pushed to it, and a background
 * SongInfoRunnable loads song metadata whose callback applies it to the views through _handler.
 * Two TimerWrapper timers refresh the timecode every 500 ms and replay the artwork spin every 10 s
 * while playing. Toggle state for repeat, shuffle and SABI lives in each button's tag, and is
 * mirrored into SongPlayerSettings and the service.
 */
package com.renvetro.kmc.music.activities;

import android.app.Dialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.tools.MHLActivity;
import com.renvetro.kmc.artwork.AlbumArtAnimation;
import com.renvetro.kmc.player.ISongPlayer;
import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.player.SongPlayerSettings;
import com.renvetro.kmc.runnables.SongInfoRunnable;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CancelableRunnable;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.ServiceUtils;
import com.renvetro.kmc.tools.StringUtils;
import com.renvetro.kmc.tools.TimerWrapper;
import com.renvetro.kmc.views.MhlSabiSeekBar;

/**
 * Sizing helpers such as adjustFrameSize, adjustLinearSize, adjustMargin and
 * getMeasuredVerticalSize, plus isRunning, are inherited from MHLActivity, and
 * onRunningStateChanged overrides a method it declares.
 */
public class MHLPlayControlActivity extends MHLActivity {

	/** ログ用タグ */
	@SuppressWarnings("hiding")
	private static final String TAG = MHLPlayControlActivity.class.getSimpleName();

	/** ### PRIVATE MEMBER ### */

	/** アートワークのアニメーション間隔(msec) */
	private final long PERIODIC_ARTWORK_ANIMATION_TIMEOUT = 10000;

	/** タイムコードタイマー更新間隔(msec) */
	private final long PERIODIC_TIMECODE_TIMEOUT = 500;

	/** ボリュームダイアログ 自動クローズ時間(msec) */
	private final long VOLULME_DIALOG_AUTO_CLOSE_TIMEOUT = 5000;

	/** アートワークの反射の隙間(pixel) */
	private int REFLECTION_GAP_PX = 0;

	/** アートワークの反射の高さ(pixel) */
	private int REFLECTION_HEIGHT = 0;

	/** ボリュームSEEKBAR */
	private SeekBar _volumeBar = null;

	/** ボリュームダイアログ */
	private Dialog _volumeDialog = null;

	/** ボリュームUPボタン */
	private Button _volumeUpButton = null;

	/** ボリュームDOWNボタン */
	private Button _volumeDownButton = null;

	/** オーディオマネージャーオブジェクト */
	private AudioManager _audioManager = null;

	/** タイムコードタイマー */
	private TimerWrapper _timeCodeTimer = null;

	/** アートワークのアニメーション用タイマー */
	private TimerWrapper _artworkAnimationTimer = null;

	/** 音楽プレイヤーのIFサービス */
	private ISongPlayer _playerIF = null;

	/** 実行中のスレッド */
	private CancelableThread _thread = null;

	/** メッセージハンドラ */
	private Handler _handler = new Handler();

	/** メタ情報を1度でも設定したか */
	private boolean _isSetMetaInfoOnce = false;

	/** 音楽プレイヤーのSharedPreferencesオブジェクト */
	private SongPlayerSettings _settings = null;

	/** メタデータ表示実行中の楽曲ID */
	private long _currentDisplaySongId = -1;

	/** ボリュームダイアログ用Handler */
	private CancelableRunnable _volumeRunnable = null;

	/** 再生リストアクションを行った時の処理 */
	private final View.OnClickListener _songsClickListener = new View.OnClickListener() {

		// Reads playlist id, selected index, current song id and song id list from the service and
		// opens MHLPlayingListActivity with them as extras; the click does nothing while unbound
		// or when the list is null, and a RemoteException silently aborts it.
		@Override
		public void onClick(View v) {
			if (_playerIF == null) {
				return;
			}

			try {
				// 現在の情報を取得
				long playlistId = _playerIF.getCurrentPlaylistId();
				int selectIndex = _playerIF.getCurrentSelectIndex();
				long songId = _playerIF.getCurrentSongId();
				long[] songIdList = _playerIF.getCurrentSongIdList();

				if (songIdList == null) {
					return;
				}

				// Intentオブジェクト生成
				Intent intent = new Intent(MHLPlayControlActivity.this,
						com.renvetro.kmc.music.activities.MHLPlayingListActivity.class);
				intent.putExtra("PLAYER_PARAM_PLAYLIST_ID", playlistId);
				intent.putExtra("PLAYER_PARAM_SELECTED_INDEX", selectIndex);
				intent.putExtra("PLAYER_PARAM_SONG_ID", songId);
				intent.putExtra("PLAYER_PARAM_SONG_ID_LIST", songIdList);
				// FLAG_ACTIVITY_CLEAR_TOP brings back an existing MHLPlayingListActivity in the
				// task by clearing the activities above it, instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			} catch (RemoteException e) {
				// nothing to do.
			}
		}
	};

	/** 繰り返しボタンを押した時の処理 */
	private final View.OnClickListener _repeatListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Indexed by the current mode held in the button tag: tag 0 becomes 1, tag 1 becomes 2
			// and tag 2 becomes 1; a missing tag or a tag of 3 or more is ignored by the check
			// below.
			final int[] repeatTransition = {
					1,
					2,
					1,
			};

			Integer currentMode = (Integer) v.getTag();
			if (currentMode == null || currentMode.intValue() >= repeatTransition.length) {
				return;
			}

			// 次の繰り返しモードに遷移
			int nextMode = repeatTransition[currentMode.intValue()];

			// ボタンの状態を変更
			_settings.setRepeatMode(nextMode);
			// The setting and the button change before the service is told, so the toggle still
			// works while unbound; onServiceConnected later pushes the saved mode to the service.
			updateRepeatButton(nextMode);

			// 音楽プレイヤーサービスに通知
			if (_playerIF != null) {
				try {
					_playerIF.setRepeatMode(nextMode);
				} catch (RemoteException e) {
					// nothing to do
				}
			}
		}
	};

	/** シャッフルボタンを押した時の処理 */
	private final View.OnClickListener _shuffleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// 現在の状態を取得
			Boolean currentMode = (Boolean) v.getTag();
			if (currentMode == null) {
				return;
			}

			// The Boolean tag is set by updateShuffleButton; until that has run the tag is null
			// and clicks are ignored.
			boolean nextMode = !currentMode.booleanValue();

			// ボタンの状態を変更
			long currentTime = System.currentTimeMillis();
			// The same timestamp is saved and sent, so settings and service agree;
			// onServiceConnected replays it through getShuffleTime.
			_settings.setShuffleTime(currentTime);
			_settings.setShuffleMode(nextMode);
			updateShuffleButton(nextMode);

			// 音楽プレイヤーサービスに通知
			if (_playerIF != null) {
				try {
					_playerIF.setShuffleMode(nextMode, currentTime);
				} catch (RemoteException e) {
					// nothing to do
				}
			}
		}
	};

	/** SABIチェックボタンを押した時の処理 */
	private final View.OnClickListener _sabiCheckListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Unlike repeat and shuffle, SABI does not change at all while the service is unbound.
			if (_playerIF == null) {
				return;
			}

			// 現在の状態を取得
			Boolean currentMode = (Boolean) v.getTag();
			if (currentMode == null) {
				return;
			}

			boolean nextMode = !currentMode.booleanValue();

			// SABIモードをプレイヤーに転送
			_settings.setSabiMode(nextMode);
			// The setting is written first; the button image and seek bar are updated only after
			// setSabiMode returns without a RemoteException.
			try {
				_playerIF.setSabiMode(nextMode);

				// ボタンの状態を変更
				updateSabiButton(nextMode);

				// SEEKBARのSABI状態を反映
				MhlSabiSeekBar seekbar = (MhlSabiSeekBar) findViewById(R.id.playing_seekbar);
				// In SABI scan mode the seek bar is disabled so it cannot be dragged;
				// clearInfomation applies the same rule from the saved setting on each resume.
				seekbar.setEnabled(!nextMode);
				seekbar.setSabiScanMode(nextMode);

			} catch (RemoteException e) {
				// 何もしない
			}
		}
	};

	/** シークバーを更新した時の処理 */
	private final SeekBar.OnSeekBarChangeListener _seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// ignore.
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

			// ignore.
		}

		// Seeks only when the finger lifts, not on every progress change, so dragging sends a
		// single request.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			if (_playerIF == null) {
				return;
			}

			// タイムコード更新を一時停止
			cancelTimeCodeTimer();
			// シーク先のタイムコードを計算
			long timeCode = seekBar.getProgress() * 1000L;

			// 音楽プレイヤーサービスに通知
			try {
				// The bar works in seconds, so progress 75 is sent as 75000 ms.
				_playerIF.seekAsync(timeCode);
			} catch (RemoteException e) {
				// nothing to do.
			}
		}
	};

	/** 再生停止ボタンを押した時の処理 */
	private final View.OnClickListener _playPauseListener = new View.OnClickListener() {

		// Chooses pause or play from the service's live status, not from the button image; while
		// unbound the click does nothing and the button stays enabled.
		@Override
		public void onClick(View v) {

			// 状態通知を受けるまで、再生・停止ボタンは無効にする
			if (_playerIF != null) {
				try {
					if (_playerIF.getCurrentPlayStatus() == SongPlayerService.PLAY_STATUS_PLAY) {
						_playerIF.pauseAsync();
					} else {
						_playerIF.playAsync();
					}
				} catch (RemoteException e) {
					// nothing to do.
				}

				// Disabled even if the call threw; only updatePlayPauseStatus, reached from a
				// CHANGE_STATUS or FINISH broadcast or a metadata refresh, enables it again.
				v.setEnabled(false);
			}
		}
	};

	/** トラックUPボタンを押した時の処理 */
	private final View.OnClickListener _trackUpListener = new View.OnClickListener() {

		// Both track buttons stay disabled until a CHANGE_STATUS or FINISH broadcast, or a
		// metadata refresh from _songInfoFinishCallback, enables them again.
		@Override
		public void onClick(View v) {

			if (_playerIF != null) {

				try {
					// トラックUPを音楽プレイヤーサービスに通知
					_playerIF.trackUpAsync();

				} catch (RemoteException e) {
					// nothing to do.
				}

				// トラックUP/DOWNボタンを無効にする
				// トラックUPにより、曲情報が自動更新されるまではコールしないようにする
				// シークバーはタイムコードと時間を更新する必要があるので無効にしない
				updateTrackUpDownButtonStatus(false);
			}
		}
	};

	/** トラックDOWNボタンを押した時の処理 */
	private final View.OnClickListener _trackDownListener = new View.OnClickListener() {

		// Same flow as _trackUpListener, with trackDownAsync.
		@Override
		public void onClick(View v) {

			if (_playerIF != null) {

				try {
					// トラックDOWNを音楽プレイヤーサービスに通知
					_playerIF.trackDownAsync();

				} catch (RemoteException e) {
					// nothing to do.
				}

				// トラックUP/DOWNボタンを無効にする
				// トラックDOWNにより、曲情報が自動更新されるまではコールしないようにする
				// シークバーはタイムコードと時間を更新する必要があるので無効にしない
				updateTrackUpDownButtonStatus(false);
			}
		}
	};

	/** ボリュームボタンを押した時の処理 */
	private final View.OnClickListener _volumeListener = new View.OnClickListener() {

		// Toggles the dialog; hide() keeps the dialog object for the next show and does not fire
		// the dismiss listener.
		@Override
		public void onClick(View v) {

			if (_volumeDialog != null) {
				if (_volumeDialog.isShowing()) {
					_volumeDialog.hide();
				} else {
					_volumeDialog.show();
				}

				// 5秒間操作が無ければ、ダイアログを自動削除する
				_volumeRunnable.postDelay(VOLULME_DIALOG_AUTO_CLOSE_TIMEOUT);
			}
		}
	};

	/** 音楽プレイヤーサービス接続管理用 */
	private PlayerConnection _playerServiceIFConnection = null;

	/** プレイヤーを操作するためのレシーバ */
	private BroadcastReceiver _playerReceiver = null;

	/** 音楽アナライザからの通知を受け取るためのレシーバ */
	private AnalyzerReceiver _analyzerReceiver = null;

	/** 楽曲情報ランナブル完了コールバック */
	private final SongInfoRunnable.Callback _songInfoFinishCallback = new SongInfoRunnable.Callback() {

		// Cancelled or null results are dropped; views are never touched here directly, the work
		// is posted to _handler instead.
		@Override
		public void finish(final SongInfoRunnable.SongMetaInfo song, final boolean isCanceled) {

			// キャンセルされていれば、何もせず終了
			if (isCanceled) {
				return;
			}
			if (song == null) {
				return;
			}

			// 結果を画面に適用
			_handler.post(new Runnable() {

				@Override
				public void run() {

					// The activity may finish between the post and this run, so views are left
					// alone then.
					if (isFinishing()) {
						return;
					}

					long songId = song.getSongId();
					// Only a song different from the one on screen is applied; onResume and
					// AnalyzerReceiver reset _currentDisplaySongId to -1 to force the same song to
					// be drawn again.
					if (_currentDisplaySongId != songId) {

						_currentDisplaySongId = songId;

						// 1.曲名
						TextView textView = (TextView) findViewById(R.id.playing_title);
						String text = StringUtils.translateTextWhenRunning(song.getTitle());
						textView.setText(text);
						// 2.アーティスト名
						text = StringUtils.translateTextWhenRunning(MetaUtils.getDisplayArtist(MHLPlayControlActivity.this,
								song.getArtist()));
						TextView artistView = (TextView) findViewById(R.id.playing_artist);
						artistView.setText(text);
						if (isRunning()) {
							// DRIVE中は、アーティスト名を表示しない(非表示扱いとする)
							artistView.setVisibility(View.INVISIBLE);
						} else {
							// DRIVE以外では、アーティスト名を表示(表示扱いとする)
							artistView.setVisibility(View.VISIBLE);
						}
						// 3.アルバムアート
						ImageView image = (ImageView) findViewById(R.id.playing_album_art);
						Bitmap bitmap = song.getArtwork();
						// Songs without artwork get the placeholder drawable, so an earlier song's
						// image never stays on screen.
						if (bitmap == null) {
							image.setImageResource(R.drawable.sym_albumart_mid_noimage);
						} else {
							image.setImageBitmap(bitmap);
						}
						// startAnimation returns at once when visual effects are off in the
						// preferences.
						startAnimation(image);

						// 4.タイムコード(表示のみ)
						TextView timeCodeView = (TextView) findViewById(R.id.playing_timecode);
						// Stays 0 when unbound or when the call fails, so the display then starts
						// from the beginning.
						long timeCode = 0;
						if (_playerIF != null) {
							try {
								timeCode = _playerIF.getCurrentTimeCode();
							} catch (RemoteException e) {
								// nothing to do.
							}
						}
						timeCodeView.setText(StringUtils.formatTimeCode(timeCode, song.getDuration()));

						// 5.SEEKBARオブジェクト設定
						MhlSabiSeekBar seekBar = (MhlSabiSeekBar) findViewById(R.id.playing_seekbar);
						// Durations arrive in milliseconds and the bar counts whole seconds: a
						// 245300 ms song gives max 245, and the SABI start and length are divided
						// the same way.
						seekBar.setMax((int) (song.getDuration() / 1000));
						seekBar.setSabiInfo(song.getSabiStart() / 1000, song.getSabiDuration() / 1000);
						// 押下中はSEEKBARを動かさない
						if (!seekBar.isPressed()) {
							seekBar.setProgress((int) (timeCode / 1000));
						}
						// Requests a redraw after the SABI range and max change.
						seekBar.invalidate();

						// 6.タイムコードタイマー起動
						startTimeCodeTimer();
						// Lets PlayerReceiver skip a resume START_FILE message once metadata has
						// been shown since the last onResume.
						_isSetMetaInfoOnce = true;

						// Play/pause, artwork animation and track buttons are refreshed only when
						// bound; otherwise they keep the disabled state clearInfomation set.
						if (_playerIF != null) {
							try {
								// 7.再生停止ボタン設定は、再生停止状態に従う
								int playStatus = _playerIF.getCurrentPlayStatus();
								updatePlayPauseStatus(playStatus);
								// 8.アートワークのアニメーションタイマー設定
								updateArtworkAnimation(playStatus);
							} catch (RemoteException e) {
								// nothing to do.
							}
							// 9.トラックUP/DOWNボタンを有効に設定
							updateTrackUpDownButtonStatus(true);
						}
					}
				}
			});
		}
	};

	/** タイムコードタイマー用ランナブル */
	private final Runnable _timeCodeRunnable = new Runnable() {

		// Run on each timecode tick; it posts to _handler before touching views. Besides the
		// timecode it refreshes the volume bar while the dialog shows, so volume changes made
		// outside the dialog appear within one tick.
		@Override
		public void run() {

			_handler.post(new Runnable() {

				@Override
				public void run() {

					if (isFinishing()) {
						return;
					}

					// ボリュームバーの状態を更新
					if (_volumeDialog != null && _volumeBar != null
							&& _audioManager != null && _volumeDialog.isShowing()) {
						// Skipped while the bar is pressed, so a tick cannot move it under the
						// user's finger.
						if (!_volumeBar.isPressed()) {
							_volumeBar.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
							updateVolumeUpDownButton();
						}
					}

					if (_playerIF == null) {
						return;
					}
					try {
						// シークバーの状態を更新
						MhlSabiSeekBar seekBar = (MhlSabiSeekBar) findViewById(R.id.playing_seekbar);
						long timeCode = _playerIF.getCurrentTimeCode();
						// The total comes from the bar's max, so it is whole seconds: max 245
						// gives 245000 ms.
						long duration = seekBar.getMax() * 1000L;

						TextView timeCodeView = (TextView) findViewById(R.id.playing_timecode);
						timeCodeView.setText(StringUtils.formatTimeCode(timeCode, duration));
						// 押下中はSEEKBARを動かさない
						if (!seekBar.isPressed()) {
							seekBar.setProgress((int) (timeCode / 1000));
						}

					} catch (RemoteException e) {
						// nothing to do.
					}
				}
			});
		}
	};

	/** アートワークアニメーションタイマー用ランナブル */
	private final Runnable _artworkAnimationRunnable = new Runnable() {
		// Posted every 10 s while playing, via startPeriodicArtworkAnimation, to replay the
		// artwork spin.
		@Override
		public void run() {

			_handler.post(new Runnable() {

				@Override
				public void run() {

					// メッセージハンドラ上で処理中に破棄されても大丈夫なようにする
					if (isFinishing()) {
						return;
					}
					ImageView artworkImageView = (ImageView) findViewById(R.id.playing_album_art);
					if (artworkImageView != null) {
						startAnimation(artworkImageView);
					}
				}
			});
		}
	};

	/** ボリューム表示ダイアログ自動クローズ処理 */
	private final Runnable _volumeDialogAutoCloser = new Runnable() {

		// Scheduled through _volumeRunnable, which was built with _handler; dismissing fires the
		// dialog's dismiss listener, which cancels _volumeRunnable.
		@Override
		public void run() {

			// メッセージハンドラ上で処理中に破棄されても大丈夫なようにする
			if (isFinishing()) {
				return;
			}
			// 表示されていれば、自動クローズする
			if (_volumeDialog != null && _volumeDialog.isShowing()) {
				// A failing dismiss is only logged, so the timer callback never throws.
				try {
					_volumeDialog.dismiss();
				} catch (Exception e) {
					// 上位にスローせず、ログ出力だけ行う
					AppLog.e(TAG, e.toString());
				}
			}
		}
	};

	/** ### PUBLIC MEMBER ### */

	/** 画面生成イベント */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Listeners and view sizes are set up once here; the service binding, the receivers and
		// the volume dialog are created in onResume instead, because onPause releases them.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mhl_screen_play_control);

		// リストボタンのリスナ設定
		Button songsList = (Button) findViewById(R.id.mhl_songs_button);
		songsList.setOnClickListener(_songsClickListener);

		// Must be set before onResume, since clearInfomation and onServiceConnected read it.
		_settings = SongPlayerSettings.getInstance(this);

		// 繰り返しボタンのリスナ設定
		Button repeatButton = (Button) findViewById(R.id.repeat_button);
		repeatButton.setOnClickListener(_repeatListener);

		// ランダムボタンのリスナ設定
		Button shuffleButton = (Button) findViewById(R.id.shuffle_button);
		shuffleButton.setOnClickListener(_shuffleListener);

		// SABIチェックボタンのリスナ設定
		Button sabiButton = (Button) findViewById(R.id.sabi_button);
		sabiButton.setOnClickListener(_sabiCheckListener);

		// SEEKBARのリスナ設定
		MhlSabiSeekBar seekBar = (MhlSabiSeekBar) findViewById(R.id.playing_seekbar);
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(_seekBarListener);

		// 再生停止ボタンのリスナ設定
		Button playPause = (Button) findViewById(R.id.playing_playpause);
		playPause.setOnClickListener(_playPauseListener);

		// トラックUPボタンのリスナ設定
		Button trackUp = (Button) findViewById(R.id.playing_trackup);
		trackUp.setOnClickListener(_trackUpListener);

		// トラックDOWNボタンのリスナ設定
		Button trackDown = (Button) findViewById(R.id.playing_trackdown);
		trackDown.setOnClickListener(_trackDownListener);

		// ボリュームコントロールの設定
		_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		Button volume = (Button) findViewById(R.id.volume_button);
		volume.setOnClickListener(_volumeListener);

		// ボリュームダイアログ用Handler
		_volumeRunnable = new CancelableRunnable(_handler, _volumeDialogAutoCloser);

		// プレイヤー操作用レシーバ関連
		_playerIF = null;
		// These lifecycle-bound references start null; onResume fills them and onPause clears them
		// again, and the null checks in onPause depend on that.
		_timeCodeTimer = null;
		_artworkAnimationTimer = null;
		_playerReceiver = null;
		_analyzerReceiver = null;
		_playerServiceIFConnection = null;

		// 戻るボタン
		Button backButton = (Button) findViewById (R.id.mhl_browsing_button);
		// The on-screen back button finishes the activity directly, whereas onBackPressed ignores
		// the system back key.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The reflection gap and height are scaled with getMeasuredVerticalSize and passed to
		// every SongInfoRunnable that startThread creates.
		Resources res = getResources();

		// アートワークの反射の隙間(pixel)取得
		REFLECTION_GAP_PX = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_album_art_mirror_offset));

		// アートワークの反射の高さ(pixel)取得
		REFLECTION_HEIGHT = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_album_art_mirror_height));

		// 画面サイズの調整
		// ** タイトルバーの高さ(pixel)取得 **
		int PX_TITLEBAR_HEIGHT = res.getDimensionPixelSize(R.dimen.mhl_titlebar_height);
		// ** タイトルバーのサイズ変更 **
		adjustFrameSize(
				new int[]{
						R.id.mhl_title_bar_back},
				new int[][]{
						{FrameLayout.LayoutParams.FILL_PARENT,
								PX_TITLEBAR_HEIGHT}});

		// ** タイトルバー関係の変数宣言 **
		// 左右マージンの幅(pixel)取得
		int PX_HORIZONTAL_MARGIN_SIZE = res.getDimensionPixelSize(R.dimen.mhl_horizontal_margin_size);
		// タイトルバーのボタン幅(pixel)取得
		int PX_BUTTON_ON_TITLEBAR_WIDTH = res.getDimensionPixelSize(R.dimen.mhl_button_on_titlebar_width);
		// タイトルバーのボタン高さ(pixel)取得
		int PX_BUTTON_ON_TITLEBAR_HEIGHT = res.getDimensionPixelSize(R.dimen.mhl_button_on_titlebar_height);
		// 再生コントロールのボタン幅(pixel)取得
		int PX_PLAY_CONTROL_BUTTON_WIDTH = res.getDimensionPixelSize(R.dimen.mhl_play_control_button_width);
		// 再生コントロールのボタン高さ(pixel)取得
		int PX_PLAY_CONTROL_BUTTON_HEIGHT = res.getDimensionPixelSize(R.dimen.mhl_play_control_button_height);
		// 再生オプションのボタン幅(pixel)取得
		int PX_PLAY_OPTION_BUTTON_WIDTH = res.getDimensionPixelSize(R.dimen.mhl_play_option_button_width);
		// 再生オプションのボタン高さ(pixel)取得
		int PX_PLAY_OPTION_BUTTON_HEIGHT = res.getDimensionPixelSize(R.dimen.mhl_play_option_button_height);
		// 再生中のシークバー高さ(pixel)取得
		int PX_PLAY_SEEKBAR_HEIGHT = res.getDimensionPixelSize(R.dimen.mhl_play_seekbar_height);
		// ** タイトルバーのオブジェクトサイズ変更 **
		adjustLinearSize(
				new int[]{
						// 左マージンのLinelayout
						R.id.mhl_header_margin_left,
						// 右マージンのLinelayout
						R.id.mhl_header_margin_right,
						// 上部をカバーする左マージンのLinelayout
						R.id.mhl_left_body_margin_left,
						// 上部をカバーする右マージンのLinelayout
						R.id.mhl_right_body_margin_right,
						// 戻るボタン
						// リストボタン
						// 前の曲へボタン
						// 再生/一時停止ボタン
						// 次の曲へボタン
						// 音量調整ボタン
						// リピートボタン
						// ランダムボタン
						// SABIボタン
						// シークバー
						R.id.mhl_browsing_button,
						R.id.mhl_songs_button,
						R.id.playing_trackdown,
						R.id.playing_playpause,
						R.id.playing_trackup,
						R.id.volume_button, R.id.repeat_button,
						R.id.shuffle_button, R.id.sabi_button,
						R.id.playing_seekbar},
				new int[][]{
						{PX_HORIZONTAL_MARGIN_SIZE,
								LinearLayout.LayoutParams.WRAP_CONTENT},
						null,
						null,
						null,
						{PX_BUTTON_ON_TITLEBAR_WIDTH,
								PX_BUTTON_ON_TITLEBAR_HEIGHT},
						null,
						{PX_PLAY_CONTROL_BUTTON_WIDTH,
								PX_PLAY_CONTROL_BUTTON_HEIGHT},
						null,
						null,
						{PX_PLAY_OPTION_BUTTON_WIDTH,
								PX_PLAY_OPTION_BUTTON_HEIGHT},
						null, null, null,
						{LinearLayout.LayoutParams.FILL_PARENT,
								PX_PLAY_SEEKBAR_HEIGHT}});

		// *** フォントサイズの調整 ***
		// ** フォントサイズ変更用の変数宣言 **
		// 再生中のタイムコードフォントサイズ(pixel)取得
		int FONT_PLAY_TIMECODE_SIZE = res.getDimensionPixelSize(R.dimen.mhl_play_timecode_font_size);
		// 再生中のテキストフォントサイズ(pixel)取得
		int FONT_PLAY_TEXT_SIZE = res.getDimensionPixelSize(R.dimen.mhl_play_text_font_size);
		// ** フォントサイズ変更 **
		adjustFontSize(
				new int[]{
						// タイムコード
						// タイトル
						// アーティスト
						R.id.playing_timecode, R.id.playing_title,
						R.id.playing_artist},
				new int[]{
						// タイムコード
						// タイトル
						// アーティスト
						FONT_PLAY_TIMECODE_SIZE, FONT_PLAY_TEXT_SIZE,
						FONT_PLAY_TEXT_SIZE});

		// *** マージンの調整 ***
		// ** マージン変更用の変数宣言 **
		// 再生中のアートワークの上マージン(pixel)取得
		int MARGIN_PLAY_ARTWORK_TOP = res.getDimensionPixelSize(R.dimen.mhl_play_artwork_top_margin);
		// 再生中のアートワークの下マージン(pixel)取得
		int MARGIN_PLAY_ARTWORK_BOTTOM = res.getDimensionPixelSize(R.dimen.mhl_play_artwork_bottom_margin);
		// 再生中のコンコトロールパネルの上マージン(pixel)取得
		int MARGIN_PLAY_PANEL_TOP = res.getDimensionPixelSize(R.dimen.mhl_play_panel_top_margin);
		// 再生中のコンコトロールパネルの下マージン(pixel)取得
		int MARGIN_PLAY_PANEL_BOTTOM = res.getDimensionPixelSize(R.dimen.mhl_play_panel_bottom_margin);
		// 再生中のコンコトロールパネルの左マージン(pixel)取得
		int MARGIN_PLAY_PANEL_ITEM_LEFT = res.getDimensionPixelSize(R.dimen.mhl_play_panel_item_left_margin);
		// 再生中のコンコトロールパネルの右マージン(pixel)取得
		int MARGIN_PLAY_PANEL_ITEM_RIGHT = res.getDimensionPixelSize(R.dimen.mhl_play_panel_item_right_margin);
		// 再生中のアーティストの上マージン(pixel)取得
		int MARGIN_PLAY_ARTIST_TOP = res.getDimensionPixelSize(R.dimen.mhl_play_artist_top_margin);
		// 再生中のシークバーの上マージン(pixel)取得
		int MARGIN_PLAY_SEEKBAR_TOP = res.getDimensionPixelSize(R.dimen.mhl_play_seekbar_top_margin);
		// 再生中のオプションの左マージン(pixel)取得
		int MARGIN_PLAY_OPTION_BUTTON_LEFT = res.getDimensionPixelSize(R.dimen.mhl_play_option_button_left_margin);
		// ** マージン変更 **
		adjustMargin(
				new int[]{
						// アートワークを表示しているエリアのLayout
						// 再生・停止・送りボタンのコントロールパネル全体を配置しているLayout
						// 再生・停止・送りボタンの表示パネル
						// アーティスト名
						// シークバー
						// オプションボタン
						R.id.playing_album_art_layout,
						R.id.playing_control_layout,
						R.id.playing_control_children_layout,
						R.id.playing_artist, R.id.playing_seekbar,
						R.id.mhl_playing_option},
				new int[][]{
						// アートワークを表示しているエリアのLayout
						// 再生・停止・送りボタンのコントロールパネル全体を配置しているLayout
						// 再生・停止・送りボタンの表示パネル
						// アーティスト名
						// シークバー
						// オプションボタン
						{0, MARGIN_PLAY_ARTWORK_TOP, 0,
								MARGIN_PLAY_ARTWORK_BOTTOM},
						{0, MARGIN_PLAY_PANEL_TOP, 0,
								MARGIN_PLAY_PANEL_BOTTOM},
						{MARGIN_PLAY_PANEL_ITEM_LEFT, 0,
								MARGIN_PLAY_PANEL_ITEM_RIGHT, 0},
						{0, MARGIN_PLAY_ARTIST_TOP, 0, 0},
						{0, MARGIN_PLAY_SEEKBAR_TOP, 0, 0},
						{MARGIN_PLAY_OPTION_BUTTON_LEFT, 0, 0, 0}});
	}

	/** レジューム生成イベント */
	@Override
	protected void onResume() {

		super.onResume();

		// Reset so that a resume START_FILE broadcast still loads metadata after returning;
		// _playerIF stays null until PlayerConnection posts the new binder.
		_isSetMetaInfoOnce = false;
		_playerIF = null;

		// 前画面の指示で、プレイ操作を要求しているかチェック
		boolean isPlay = false;
		// Only PLAYER_OPTION 3 counts as a play request, and setIntent(null) consumes it so the
		// next resume does not force playback again. That also drops any PLAYER_PARAM_SONG_ID, so
		// startThreadWithIntent then falls back to the service's current song.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			int option = startIntent.getIntExtra("PLAYER_OPTION", -1);
			if (option == 3) {
				isPlay = true;
				setIntent(null);
			}
		}

		// 音楽プレイヤーサービスの起動
		boolean isPlayStart = false;
		// A service that is not running is always started; a running one is started again only for
		// a play request. Either way it gets PLAYER_OPTION 4 with PLAYER_PARAM_FORCE_PLAY set to
		// the request flag.
		if (ServiceUtils.isStartedService(this, SongPlayerService.class)) {
			// プレイヤーが起動している場合、プレイ操作を要求している場合は再生する
			if (isPlay) {
				isPlayStart = true;
			}
		} else {
			// プレイヤーが起動していない場合、常時再生する
			isPlayStart = true;
		}

		if (isPlayStart) {
			Intent intent = new Intent(this, SongPlayerService.class);
			intent.putExtra("PLAYER_OPTION", 4);
			intent.putExtra("PLAYER_PARAM_FORCE_PLAY", isPlay);
			startService(intent);
		}

		// startThread is never called with -1, so the first metadata result after resuming always
		// passes the song id check.
		_currentDisplaySongId = -1;

		// プレイヤーサービスと接続
		Intent playerSerivceIntent = new Intent(ISongPlayer.class.getName()).setPackage(getPackageName());
		_playerServiceIFConnection = new PlayerConnection();
		// Binding completes asynchronously; until onServiceConnected runs, every handler that
		// needs _playerIF returns early or skips that part.
		bindService(playerSerivceIntent, _playerServiceIFConnection, BIND_AUTO_CREATE);

		// プレイヤー関連メッセージの受信
		IntentFilter filter = new IntentFilter();
		// Both receivers are registered on each resume and unregistered in onPause, so broadcasts
		// are handled only while the screen is in the foreground.
		filter.addAction("PLAYING_SONG_MSG_START");              // 再生開始
		filter.addAction("PLAYING_SONG_MSG_START_FILE");         // ファイル再生開始
		filter.addAction("PLAYING_SONG_MSG_CHANGE_STATUS");      // 再生やポーズの状態遷移した
		filter.addAction("PLAYING_SONG_MSG_FINISH_SEEK");        // SEEKを完了
		filter.addAction("PLAYING_SONG_MSG_FINISH_FILE");        // 一曲再生が完了
		filter.addAction("PLAYING_SONG_MSG_FINISH");             // 全曲再生が完了
		_playerReceiver = new PlayerReceiver();
		registerReceiver(_playerReceiver, filter);

		// 音楽アナライザ関連メッセージの受信
		filter = new IntentFilter("com.renvetro.kmc.ANALYZE_FINISH_FILE_MSG");         // 1曲分の解析が完了
		_analyzerReceiver = new AnalyzerReceiver();
		registerReceiver(_analyzerReceiver, filter);

		// ボリュームコントロールの生成、イベント設定
		buildVolumeControl();
		// buildVolumeControl makes a new Dialog on each resume because onPause drops the old one;
		// clearInfomation then resets the views to the waiting state until metadata arrives.
		if (_volumeBar != null) {
			_volumeBar.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}

		// 以降、プレイヤーと接続された時にスレッド開始

		// 画面のクリア
		clearInfomation();

		// 画面の更新
		updateView();
	}

	/** ポーズ生成イベント */
	@Override
	protected void onPause() {

		// Stops the metadata thread and both timers, then unregisters the receivers and unbinds,
		// nulling each field so the null checks make a repeated call harmless.
		super.onPause();

		cancelThread();
		stopTimeCodeTimer();
		stopPeriodicArtworkAnimation();

		// プレイヤー関連のメッセージ受信を解除
		if (_playerReceiver != null) {
			unregisterReceiver(_playerReceiver);
			_playerReceiver = null;
		}

		// 音楽アナライザ関連のメッセージ受信を解除
		if (_analyzerReceiver != null) {
			unregisterReceiver(_analyzerReceiver);
			_analyzerReceiver = null;
		}

		// プレイヤー関連のサービス接続を解除
		if (_playerServiceIFConnection != null) {
			// unbindService does not call onServiceDisconnected, so _playerIF keeps the old binder
			// until onResume clears it.
			unbindService(_playerServiceIFConnection);
			_playerServiceIFConnection = null;
		}

		// ボリュームダイアログが残存していれば、自動で閉じる
		if (_volumeDialog != null && _volumeDialog.isShowing()) {
			// Dismissing fires the dismiss listener, which cancels _volumeRunnable; the explicit
			// cancel below also covers a dialog that was only hidden.
			try {
				_volumeDialog.dismiss();
			} catch (Exception e) {
				// 上位にスローせず、ログ出力だけ行う
				AppLog.e(TAG, e.toString());
			}
		}

		// ダイアログをクリア
		_volumeDialog = null;

		// ボリューム用のタイマーを停止
		if (_volumeRunnable != null) {
			_volumeRunnable.cancel();
		}
	}

	/** 起動時に引数が変わったことを通知 */
	@Override
	protected void onNewIntent(Intent intent) {

		// For a reused instance, the new intent replaces the stored one, so the following onResume
		// reads its PLAYER_OPTION and song id.
		super.onNewIntent(intent);
		// 過去のIntentを更新
		setIntent(intent);
	}

	/** 戻るボタンを無効化 */
	@Override
	public void onBackPressed() {

		// nothing to do.
	}

	/** 運転/停車状態が切り替わった */
	@Override
	public void onRunningStateChanged(boolean runningStatus) {

		// ボタンの状態を切り替える
		int[] buttons = new int[]{
				R.id.mhl_browsing_button,
				R.id.mhl_songs_button};
		// While running, the back and list buttons are disabled and the text is toned down; the
		// artist is hidden with INVISIBLE so its layout space stays reserved.
		for (int buttonId : buttons) {
			View button = findViewById(buttonId);
			button.setEnabled(!runningStatus);
		}

		// フォントカラー切り替え
		int fontColor = ContextCompat.getColor(this,
				runningStatus ? R.color.mhl_tone_down_color : R.color.mhl_play_control_font_color);
		TextView titleView = (TextView) findViewById(R.id.playing_title);
		titleView.setTextColor(fontColor);
		TextView timeView = (TextView) findViewById(R.id.playing_timecode);
		timeView.setTextColor(fontColor);
		TextView artistView = (TextView) findViewById(R.id.playing_artist);

		// DRIVE中は、アーティスト名を表示しない(非表示扱いとする)
		artistView.setVisibility(runningStatus ? View.INVISIBLE : View.VISIBLE);
	}

	/** 繰り返しボタンの状態を設定 */
	private void updateRepeatButton(int repeatMode) {

		Button repeatButton = (Button) findViewById(R.id.repeat_button);

		// Only the two known repeat modes change the image; any other value keeps the old image
		// but is still stored as the tag that _repeatListener reads next.
		switch (repeatMode) {
		case SongPlayerSettings.REPEAT_ONE_TRACK:
			repeatButton.setBackgroundResource(R.drawable.mhl_button_repeat_one);
			break;
		case SongPlayerSettings.REPEAT_TRACK_LIST:
			repeatButton.setBackgroundResource(R.drawable.mhl_button_repeat_all);
			break;
		default:
			break;
		}

		// 状態をTagにセーブ
		repeatButton.setTag(repeatMode);
	}

	/** シャッフルボタンの状態を設定 */
	private void updateShuffleButton(boolean shuffleMode) {

		// The tag stored here is what _shuffleListener inverts on the next click.
		Button shuffleButton = (Button) findViewById(R.id.shuffle_button);

		if (shuffleMode) {
			shuffleButton.setBackgroundResource(R.drawable.mhl_button_shuffle_on);
		} else {
			shuffleButton.setBackgroundResource(R.drawable.mhl_button_shuffle_off);
		}
		// 状態をTagにセーブ
		shuffleButton.setTag(shuffleMode);
	}

	/** SABIボタンの状態を設定 */
	private void updateSabiButton(boolean sabiMode) {

		// The tag stored here is what _sabiCheckListener inverts on the next click.
		Button sabiButton = (Button) findViewById(R.id.sabi_button);
		boolean isCurrentSabiMode = sabiMode;

		if (isCurrentSabiMode) {
			sabiButton.setBackgroundResource(R.drawable.mhl_button_sabi_on);
		} else {
			sabiButton.setBackgroundResource(R.drawable.mhl_button_sabi_off);
		}
		// 状態をTagにセーブ
		sabiButton.setTag(isCurrentSabiMode);
	}

	/** ボリュームコントロールの生成 */
	private void buildVolumeControl() {

		// Builds an untitled dialog whose bar cannot be dragged, so volume changes only through
		// the up and down buttons; each press re-arms the 5 s auto-close.
		_volumeDialog = new Dialog(this);
		_volumeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_volumeDialog.setContentView(R.layout.mhl_volume_adjust_dialog);
		_volumeDialog.setCanceledOnTouchOutside(true);
		// 閉じられたら、タイマーをキャンセルする
		_volumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				// Cancels the pending auto-close whether the dialog closed by timeout, by an
				// outside touch or from onPause.
				_volumeRunnable.cancel();
			}
		});
		_volumeDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				// Each show syncs the bar to the current music stream volume, which may have
				// changed while the dialog was hidden.
				_volumeBar.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				updateVolumeUpDownButton();
			}
		});
		_volumeBar = (SeekBar) _volumeDialog.findViewById(R.id.mhl_volume_progress);
		_volumeBar.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The max is the stream's maximum volume index, so progress maps one to one onto
		// AudioManager volume steps.
		_volumeBar.setMax(_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// Disabled so the bar only displays the level and cannot be dragged.
		_volumeBar.setEnabled(false);

		// *** レイアウトサイズの調整 ***
		Resources res = getResources();
		FrameLayout.LayoutParams frameLayoutParams;
		LinearLayout.LayoutParams linearLayoutParams;
		// ** ダイアログサイズ取得 **
		// ダイアログの幅(pixel)取得
		int PX_VOLUME_DIALOG_WIDTH = getMeasuredHorizontalSize(
				res.getDimensionPixelSize(R.dimen.mhl_volume_dialog_width));
		// ダイアログの高さ(pixel)取得
		int PX_VOLUME_DIALOG_HEIGHT = getMeasuredVerticalSize(
				res.getDimensionPixelSize(R.dimen.mhl_volume_dialog_height));
		// ** ダイアログサイズ変更 **
		FrameLayout layout = (FrameLayout) _volumeDialog
				.findViewById(R.id.mhl_volume_dialog);
		frameLayoutParams = new FrameLayout.LayoutParams(
				PX_VOLUME_DIALOG_WIDTH, PX_VOLUME_DIALOG_HEIGHT);
		layout.setLayoutParams(frameLayoutParams);
		// ボリュームボタン
		_volumeUpButton = (Button) _volumeDialog.findViewById(R.id.mhl_volume_up_button);
		_volumeDownButton = (Button) _volumeDialog.findViewById(R.id.mhl_volume_down_button);
		// ** ボリュームボタンサイズ関係の変数宣言 **
		// ボリュームボタン幅(pixel)取得
		int PX_VOLUME_BUTTON_WIDTH = getMeasuredHorizontalSize(
				res.getDimensionPixelSize(R.dimen.mhl_volume_button_width));
		// ボリュームボタン高さ(pixel)取得
		int PX_VOLUME_BUTTON_HEIGHT = getMeasuredVerticalSize(
				res.getDimensionPixelSize(R.dimen.mhl_volume_button_height));
		// ボリュームボタン内部の左右マージン(pixel)取得
		int PX_VOLUME_BUTTON_INTERNAL_HORIZONTAL_MARGIN = getMeasuredHorizontalSize(
				res.getDimensionPixelSize(R.dimen.mhl_volume_button_internal_horizontal_margin));
		// ** ボリュームボタンのオブジェクトサイズ変更 **
		// ボリュームダウン
		linearLayoutParams = (LinearLayout.LayoutParams) _volumeDownButton
				.getLayoutParams();
		// The down button gets a right margin and the up button a left margin, so the same
		// internal margin width separates each of them from the content between them.
		linearLayoutParams.width = PX_VOLUME_BUTTON_WIDTH;
		linearLayoutParams.height = PX_VOLUME_BUTTON_HEIGHT;
		linearLayoutParams.rightMargin = PX_VOLUME_BUTTON_INTERNAL_HORIZONTAL_MARGIN;
		_volumeDownButton.setLayoutParams(linearLayoutParams);
		// Re-arms the auto-close, steps the volume down by one, then refreshes which buttons are
		// enabled.
		_volumeDownButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// ダイアログ自動終了タイマー(5秒)を再設定する
				_volumeRunnable.postDelay(VOLULME_DIALOG_AUTO_CLOSE_TIMEOUT);
				// ボリュームダウンを設定
				updateVolumeLevel(false);
				// ボリュームアップ・ダウンボタンの有効・無効状態を設定
				updateVolumeUpDownButton();
			}
		});
		// ボリュームアップ
		linearLayoutParams = (LinearLayout.LayoutParams) _volumeUpButton
				.getLayoutParams();
		linearLayoutParams.width = PX_VOLUME_BUTTON_WIDTH;
		linearLayoutParams.height = PX_VOLUME_BUTTON_HEIGHT;
		linearLayoutParams.leftMargin = PX_VOLUME_BUTTON_INTERNAL_HORIZONTAL_MARGIN;
		_volumeUpButton.setLayoutParams(linearLayoutParams);
		// Mirror of the down button: re-arms the auto-close, steps up by one, then refreshes the
		// buttons.
		_volumeUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// ダイアログ自動終了タイマー(5秒)を再設定する
				_volumeRunnable.postDelay(VOLULME_DIALOG_AUTO_CLOSE_TIMEOUT);
				// ボリュームアップを設定
				updateVolumeLevel(true);
				// ボリュームアップ・ダウンボタンの有効・無効状態を設定
				updateVolumeUpDownButton();
			}
		});
		// ** ボリュームアイコンのサイズ変更 **
		// 幅(pixel)取得
		int PX_VOLUME_ICON_WIDTH = getMeasuredHorizontalSize(
				res.getDimensionPixelSize(R.dimen.mhl_volume_icon_size));
		// 高さ(pixel)取得
		int PX_VOLUME_ICON_HEIGHT = getMeasuredVerticalSize(
				res.getDimensionPixelSize(R.dimen.mhl_volume_icon_size));
		// 上マージン(pixel)取得
		int PX_VOLUME_ICON_TOP_MARGIN = getMeasuredVerticalSize(
				res.getDimensionPixelSize(R.dimen.mhl_volume_icon_top_margin));
		ImageView iconView = (ImageView) _volumeDialog
				.findViewById(R.id.mhl_volume_icon);
		frameLayoutParams = (FrameLayout.LayoutParams) iconView
				.getLayoutParams();
		frameLayoutParams.width = PX_VOLUME_ICON_WIDTH;
		frameLayoutParams.height = PX_VOLUME_ICON_HEIGHT;
		frameLayoutParams.topMargin = PX_VOLUME_ICON_TOP_MARGIN;
		iconView.setLayoutParams(frameLayoutParams);
		// ** 左右のボタンを囲むレイアウトの左右マージン(pixel)取得 **
		int PX_VOLUME_BUTTON_EXTERNAL_HORIZONTAL_MARGIN = getMeasuredHorizontalSize(
				res.getDimensionPixelSize(R.dimen.mhl_volume_button_external_horizontal_margin));
		LinearLayout volume_buttons = (LinearLayout) _volumeDialog
				.findViewById(R.id.mhl_volume_buttons);
		// ** 左右マージンを変更 **
		frameLayoutParams = (FrameLayout.LayoutParams) volume_buttons
				.getLayoutParams();
		frameLayoutParams.leftMargin = PX_VOLUME_BUTTON_EXTERNAL_HORIZONTAL_MARGIN;
		frameLayoutParams.rightMargin = PX_VOLUME_BUTTON_EXTERNAL_HORIZONTAL_MARGIN;
		volume_buttons.setLayoutParams(frameLayoutParams);
		// ** ボリュームバーの高さ(pixel)を取得 **
		int PX_VOLUME_PROGRESS_BAR_HEIGHT = getMeasuredVerticalSize(
				res.getDimensionPixelSize(R.dimen.mhl_volulme_progress_bar_height));
		// ** ボリュームバーのサイズを変更 **
		linearLayoutParams = (LinearLayout.LayoutParams) _volumeBar
				.getLayoutParams();
		linearLayoutParams.height = PX_VOLUME_PROGRESS_BAR_HEIGHT;
		_volumeBar.setLayoutParams(linearLayoutParams);
	}

	/** ボリューム値の設定 */
	private void updateVolumeLevel(boolean upDown) {

		// 現在のボリューム値を取得
		int current = _volumeBar.getProgress();
		int maximum = _volumeBar.getMax();
		// ボリュームアップ・ダウン値
		final int INC_DEC_VALUE = 1;

		// アップ、ダウン指定
		int updated;
		// Steps from the bar's progress, not from AudioManager, so the bar must be in sync; show
		// and each timecode tick keep it so.
		if (upDown) {
			updated = current + INC_DEC_VALUE;
		} else {
			updated = current - INC_DEC_VALUE;
		}
		// Clamped to 0..max: with max 15 and progress 15, up stays 15; at 0, down stays 0.
		if (updated < 0) {
			updated = 0;
		} else if (updated > maximum) {
			updated = maximum;
		}

		// ボリューム値を設定
		_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				updated, AudioManager.FLAG_PLAY_SOUND);
		// FLAG_PLAY_SOUND asks the system to play its volume feedback tone when the level is set.
		_volumeBar.setProgress(updated);
	}

	/** サービスのBIND完了後のSTATUS取得処理 */
	private void startThreadWithService() {

		// A song id of -1 from the service means no current song; then no thread starts and the
		// screen keeps its waiting text.
		if (_playerIF != null) {
			try {
				long songId = _playerIF.getCurrentSongId();
				if (songId != -1) {
					startThread(songId);
				}
			} catch (RemoteException e) {
				// 何もしない
			}
		}
	}

	/** 起動時Intent取得後の音楽メタ情報取得処理 */
	private void startThreadWithIntent() {

		// A song id in the launch intent takes precedence over the service's current song, but
		// only once.
		Intent intent = getIntent();

		if (intent == null) {
			startThreadWithService();
		} else {
			long songId = intent.getLongExtra("PLAYER_PARAM_SONG_ID", -1);
			if (songId == -1) {
				startThreadWithService();

			} else {

				// 次回スレッド起動抑止のため、起動Intentをクリアする
				intent.putExtra("PLAYER_PARAM_SONG_ID", -1L);
				// The id is overwritten with -1L and stored back, so later calls from broadcasts
				// or the next resume use the service instead.
				setIntent(intent);

				// IntentのSongIdを基に楽曲情報を取得
				startThread(songId);
			}
		}
	}

	/** 楽曲情報取得スレッドの起動 */
	private void startThread(long songId) {

		// Cancels any earlier lookup before starting the new one; results flagged as cancelled are
		// dropped in _songInfoFinishCallback.
		cancelThread();

		_thread = new CancelableThread(
				new SongInfoRunnable(this, songId,
						REFLECTION_GAP_PX,
						REFLECTION_HEIGHT,
						_songInfoFinishCallback,
						true));
		_thread.start();
	}

	/** アルバムアートのアニメーション */
	private void startAnimation(ImageView albumArt) {

		// ビジュアルエフェクト･オフ
		if (!PreferenceUtilities.getVisualEffect(this)) {
			return;
		}

		// The spin is applied to the frame around the art, not to the passed ImageView, pivoting
		// on its centre: for a 300×300 frame the pivot is (150, 150), turning 0° to 360° in 1000
		// ms.
		View view = findViewById(R.id.playing_album_art_frame);
		AlbumArtAnimation animation = new AlbumArtAnimation(
				0.0F, 360.0F, view.getWidth() / 2.0F, view.getHeight() / 2.0F);
		animation.setDuration(1000);

		view.startAnimation(animation);
	}

	/** 再生・停止ボタンの状態を設定 */
	private void updatePlayPauseStatus(int playStatus) {

		Button playButton = (Button) findViewById(R.id.playing_playpause);

		// Shows the pause image while playing and the play image otherwise, then re-enables the
		// button that _playPauseListener and clearInfomation disabled.
		if (playStatus == SongPlayerService.PLAY_STATUS_PLAY) {
			playButton.setBackgroundResource(R.drawable.mhl_button_pause);
		} else {
			playButton.setBackgroundResource(R.drawable.mhl_button_play);
		}

		// 状態が反映されたので、ボタンを有効にする
		playButton.setEnabled(true);
	}

	/** トラックUP/DOWNボタンの有効・無効状態を設定 */
	private void updateTrackUpDownButtonStatus(boolean isEnabled) {

		Button trackUpButton = (Button) findViewById(R.id.playing_trackup);
		trackUpButton.setEnabled(isEnabled);
		Button trackDownButton = (Button) findViewById(R.id.playing_trackdown);
		trackDownButton.setEnabled(isEnabled);
	}

	/** 再生状態に従って、アートワークのアニメーションをON/OFFする */
	private void updateArtworkAnimation(int playerStatus) {

		// ビジュアルエフェクト(アートワークのアニメーション)･オフ
		if (!PreferenceUtilities.getVisualEffect(this)) {
			return;
		}

		// Cancelling keeps the TimerWrapper for reuse; it is stopped and discarded only in
		// onPause.
		if (playerStatus == SongPlayerService.PLAY_STATUS_PLAY) {
			// 再生中の場合、定期アニメーション開始
			startPeriodicArtworkAnimation();
		} else {
			// 定期アニメーション停止
			cancelPeriodicArtworkAnimation();
		}
	}

	/** タイムコードタイマー起動 */
	private void startTimeCodeTimer() {

		// タイムコード用タイマーの起動
		if (_timeCodeTimer == null) {
			// Created lazily because stopTimeCodeTimer nulls it in onPause; the 500 ms interval is
			// passed for both timing arguments.
			_timeCodeTimer = new TimerWrapper("Timecode timer");
		}

		_timeCodeTimer.startTimer(_timeCodeRunnable, PERIODIC_TIMECODE_TIMEOUT, PERIODIC_TIMECODE_TIMEOUT);
	}

	/** タイムコードタイマーをキャンセル */
	private void cancelTimeCodeTimer() {

		// タイムコードタイマーが生成済みならキャンセル
		// ※定時ごとのタイムコード更新を一時停止する
		if (_timeCodeTimer != null) {
			// Cancel pauses the ticks but keeps the wrapper, so startTimeCodeTimer can reuse it
			// without creating another.
			_timeCodeTimer.cancelTimer();
		}
	}

	/** タイムコードタイマーを停止 */
	private void stopTimeCodeTimer() {

		if (_timeCodeTimer != null) {
			_timeCodeTimer.stopTimer();
			_timeCodeTimer = null;
		}
	}

	/** スレッド停止 */
	private void cancelThread() {

		// The reference is kept after cancelling; startThread replaces it with the next thread.
		if (_thread != null) {
			_thread.cancel();
		}
	}

	/** アートワークのアニメーションタイマー起動 */
	private void startPeriodicArtworkAnimation() {

		// アートワークのアニメーション用タイマーの起動
		if (_artworkAnimationTimer == null) {
			_artworkAnimationTimer = new TimerWrapper("Artwork animation timer");
		}

		// Called on each play status update while playing; the 10 s interval is passed for both
		// timing arguments.
		_artworkAnimationTimer.startTimer(_artworkAnimationRunnable, PERIODIC_ARTWORK_ANIMATION_TIMEOUT, PERIODIC_ARTWORK_ANIMATION_TIMEOUT);
	}

	/** アートワークのアニメーションタイマーをキャンセル */
	private void cancelPeriodicArtworkAnimation() {

		// アートワークのアニメーションタイマーが生成済みならキャンセル
		// ※定時ごとのアートワークのアニメーション更新を一時停止する
		if (_artworkAnimationTimer != null) {
			_artworkAnimationTimer.cancelTimer();
		}
	}

	/** アートワークのアニメーションタイマーを停止 */
	private void stopPeriodicArtworkAnimation() {

		// アートワークのアニメーションタイマーが生成済みなら削除
		if (_artworkAnimationTimer != null) {
			_artworkAnimationTimer.stopTimer();
			_artworkAnimationTimer = null;
		}
	}

	/** 画面クリア関係処理 */
	void clearInfomation() {
		// アートワークをクリア
		ImageView artworkImageView = (ImageView)findViewById(R.id.playing_album_art);
		// Puts the screen into a waiting state before metadata arrives: transparent art, waiting
		// text, a bar at 0 with no SABI range, and disabled transport buttons.
		artworkImageView.setImageResource(R.drawable.transparent);

		// アートワークのアニメーションタイマーをキャンセル
		cancelPeriodicArtworkAnimation();

		// タイムコードタイマーをキャンセル
		cancelTimeCodeTimer();

		// タイトル
		TextView titleView = (TextView)findViewById(R.id.playing_title);
		titleView.setText(R.string.playing_waiting);

		// アーティスト名
		TextView artistView = (TextView)findViewById(R.id.playing_artist);
		artistView.setText(R.string.playing_waiting);

		// タイムコード
		TextView timeCodeView = (TextView)findViewById(R.id.playing_timecode);
		timeCodeView.setText(R.string.playing_waiting);

		// SEEKBARは0にする
		boolean isSabi = _settings.getSabiMode();
		MhlSabiSeekBar seekBar = (MhlSabiSeekBar)findViewById(R.id.playing_seekbar);
		seekBar.setProgress(0);
		seekBar.setSabiInfo(0, 0);
		seekBar.setSabiScanMode(isSabi);
		// With SABI on the bar is disabled; with it off its enabled state is left unchanged.
		if (isSabi) {
			seekBar.setEnabled(false);
		}

		// 繰り返しボタン,ランダムボタン,SABIボタンは、設定値に従う
		updateRepeatButton(_settings.getRepeatMode());
		// These calls also set the button tags that the repeat, shuffle and SABI listeners need
		// before their first click.
		updateShuffleButton(_settings.getShuffleMode());
		updateSabiButton(isSabi);

		// 再生・停止ボタンは無効にする
		Button playPauseButton = (Button)findViewById(R.id.playing_playpause);
		// Stays disabled until a status update arrives through updatePlayPauseStatus.
		playPauseButton.setEnabled(false);

		// トラックUPボタン,DOWNボタンは、デフォルトで無効とする
		Button trackUpButton = (Button)findViewById(R.id.playing_trackup);
		trackUpButton.setEnabled(false);
		Button trackDownButton = (Button)findViewById(R.id.playing_trackdown);
		trackDownButton.setEnabled(false);
	}

	/** ボリュームアップ・ダウンボタンの有効・無効状態を設定 */
	private void updateVolumeUpDownButton() {

		// At max only down is enabled and at 0 only up: with max 15 and progress 15, up is off and
		// down on. If max were 0, the first branch wins and down stays enabled.
		if (_volumeBar == null || _volumeDownButton == null || _volumeUpButton == null) {
			return;
		}

		int maximum = _volumeBar.getMax();
		int current = _volumeBar.getProgress();
		if (current >= maximum) {
			_volumeUpButton.setEnabled(false);
			_volumeDownButton.setEnabled(true);
		} else if (current <= 0) {
			_volumeUpButton.setEnabled(true);
			_volumeDownButton.setEnabled(false);
		} else {
			_volumeUpButton.setEnabled(true);
			_volumeDownButton.setEnabled(true);
		}
	}

	/** ### INNER CLASS ### */

	/** 音楽アナライザから通知を受け取る */
	class AnalyzerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Only an analysis result for the song now playing matters; the id check runs after
			// the post against the service's current song.
			if (action.equals("com.renvetro.kmc.ANALYZE_FINISH_FILE_MSG")) {
				// 最新情報に更新
				final long songId = intent.getLongExtra("ANALYZE_SONGID_PARAM", -1);
				if (songId == -1) {
					return;
				}

				_handler.post(new Runnable() {

					@Override
					public void run() {

						if (isFinishing() || _playerIF == null) {
							return;
						}

						try {
							long playingSongId = _playerIF.getCurrentSongId();
							if (playingSongId == songId) {
								// Resetting the shown id lets the reloaded metadata pass the id
								// check in _songInfoFinishCallback and redraw the same song.
								_currentDisplaySongId = -1;
								startThreadWithService();
							}
						} catch (RemoteException e) {
							// nothing to do.
						}
					}
				});
			}
		}
	}

	/** プレイヤーを操作するためのレシーバ */
	class PlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// START and FINISH_FILE are accepted by the filter but do nothing here.
			if (action.equals("PLAYING_SONG_MSG_START")) {
				// 未使用

			} else if (action.equals("PLAYING_SONG_MSG_START_FILE")) {
				// A resume START_FILE is skipped once metadata has been shown since onResume; a
				// non-resume start always reloads.
				final boolean isResume = intent.getBooleanExtra("PLAYING_SONG_PARAM_IS_RESUME", false);

				_handler.post(new Runnable() {

					@Override
					public void run() {

						if (isFinishing()) {
							return;
						}
						// レジュームで、既にメタ情報を設定済みの場合は更新しない
						if (isResume && _isSetMetaInfoOnce) {
							return;
						}

						startThreadWithService();
					}
				});
			} else if (action.equals("PLAYING_SONG_MSG_CHANGE_STATUS")) {
				// 再生・停止ボタンの状態を設定
				final int status = intent.getIntExtra("PLAYING_SONG_PARAM_PLAY_STATUS", SongPlayerService.PLAY_STATUS_INVALID);
				// A missing status extra yields PLAY_STATUS_INVALID and the message is ignored.
				if (status == SongPlayerService.PLAY_STATUS_INVALID) {
					return;
				}

				_handler.post(new Runnable() {

					@Override
					public void run() {

						if (!isFinishing()) {
							updatePlayPauseStatus(status);
							// トラックUPボタン,DOWNボタンも有効化する
							updateTrackUpDownButtonStatus(true);
							// 再生状態に従って、アートワークのアニメーションをON/OFFする
							updateArtworkAnimation(status);
						}
					}
				});
			} else if (action.equals("PLAYING_SONG_MSG_FINISH_SEEK")) {
				// タイムコードタイマーを再開する
				startTimeCodeTimer();
			} else if (action.equals("PLAYING_SONG_MSG_FINISH_FILE")) {
				// 未使用
			} else if (action.equals("PLAYING_SONG_MSG_FINISH")) {
				// エラー番号が-1の場合のみ処理する
				int errorNo = intent.getIntExtra("PLAYING_SONG_PARAM_ERROR", 0);
				// Any other error value, including the default 0 when the extra is missing, ends
				// here with no update.
				if (errorNo != -1) {
					return;
				}
				// 再生・停止ボタンの状態を設定する
				_handler.post(new Runnable() {

					@Override
					public void run() {

						if (!isFinishing()) {
							// Shows the play image, enables the track buttons and reloads metadata
							// for whatever song the service now reports.
							updatePlayPauseStatus(SongPlayerService.PLAY_STATUS_PAUSE);
							// トラックUPボタン,DOWNボタンも有効化する
							updateTrackUpDownButtonStatus(true);
							// プレイヤーの状態に応じて、スレッドを再起動
							startThreadWithService();
						}
					}
				});
			}
		}
	}

	/** 音楽プレイヤーサービス接続管理用 */
	class PlayerConnection implements ServiceConnection {

		/**
		 * Setting _playerIF is posted to _handler and skipped if the activity is finishing; the
		 * saved repeat, shuffle and SABI settings reach the service before startThreadWithIntent
		 * loads metadata.
		 */
		@Override
		public void onServiceConnected(ComponentName name, final IBinder service) {

			_handler.post(new Runnable() {

				@Override
				public void run() {

					if (isFinishing()) {
						return;
					}

					_playerIF = ISongPlayer.Stub.asInterface(service);

					// 繰り返し、ランダム、SABIの状態を設定する
					try {
						_playerIF.setRepeatMode(_settings.getRepeatMode());
						_playerIF.setShuffleMode(_settings.getShuffleMode(), _settings.getShuffleTime());
						_playerIF.setSabiMode(_settings.getSabiMode());
					} catch (RemoteException e) {
						// nothing to do.
					}

					// 起動Intentまたはプレイヤーの状態に合わせて、スレッドを起動する
					startThreadWithIntent();
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Called when the service connection is lost, not on unbindService; afterwards every
			// handler that checks _playerIF does nothing until a new connection arrives.
			_playerIF = null;
		}
	}
}
