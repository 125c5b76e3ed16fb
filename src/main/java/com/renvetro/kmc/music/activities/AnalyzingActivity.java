/*
 * Shows the songs still waiting in the SongAnalyzer service's queue and details of the song being
 * analyzed. onResume runs its setup only when the common resume succeeds and the service is
 * running. That setup registers a receiver for the start, start-file and finish broadcasts, binds
 * to the service through ISongAnalyzer, fills the list from the analyzing-songs provider, and
 * starts a one-second polling timer that reads analysis progress; onPause undoes each of these
 * steps. Receiver, binder and timer callbacks post their view work to _handler, so view updates
 * from the timer thread run on the thread that built the activity. A sliding pane holds a menu
 * that switches to the music or video lists or opens settings.
 */
package com.renvetro.kmc.music.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvetro.kmc.KMCApplication;
import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.PreferencesActivity;
import com.renvetro.kmc.activities.tools.CommonActivity;
import com.renvetro.kmc.analyzer.ISongAnalyzer;
import com.renvetro.kmc.analyzer.SongAnalyzer;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.itemadapter.AnalyzingSongsCursorAdapter;
import com.renvetro.kmc.player.SongPlayerSettings;
import com.renvetro.kmc.provider.AnalyzingSongsColumns;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.ServiceUtils;
import com.renvetro.kmc.tools.StringUtils;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;
import com.renvetro.kmc.views.AnimationListView;
import com.renvetro.kmc.views.SlidingMenuUtils;
import com.renvetro.kmc.views.SwipableSlidingPaneLayout;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 分析中楽曲一覧画面
 */
public class AnalyzingActivity extends CommonActivity {

	// for debug
	private static final String TAG = AnalyzingActivity.class.getSimpleName();
	
	/**
	 * 分析中楽曲の情報一覧
	 */
	private AnimationListView _listView = null;
	
	/**
	 * Rebuilt over a fresh cursor every time the list is requeried, because the old cursor is
	 * closed at that moment.
	 */
	private AnalyzingSongsCursorAdapter _songsAdapter = null;

	/**
	 * Owned by the activity: getSongsCursor closes the previous cursor before replacing it, and
	 * onPause closes it and clears the field.
	 */
	private Cursor _songsCursor = null;

	/**
	 * Created with the activity on the main thread, so runnables posted from the timer thread or
	 * from callbacks run where views may be touched.
	 */
	private Handler _handler = new Handler();
	
    private ProgressBar _progressAnalyzing = null;
    
    /**
     * The body runs after the field initializers, so these assignments set the same values those
     * initializers already gave.
     */
    public AnalyzingActivity() {
    	_songAnalyzerIf = null;
    	_pollingTimer = null;
    	_pollingTask = null;
    	_displayPosition = 0;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.analyzing_list);
        
        Button jump = (Button) findViewById(R.id.jump_player_button);
        jump.setOnClickListener(_jumpClickListener);
        _listView = (AnimationListView) findViewById(R.id.list_view);
        _progressAnalyzing = (ProgressBar) findViewById(R.id.analyzing_song_progressbar);
        
		// The timer is created lazily by startPollingTimer in onResume, so none exists between
		// creation and the first resume.
		_pollingTimer = null;
		_pollingTask = null;    
		
        Button sliding = (Button) findViewById(R.id.sliding_menu_button);
        sliding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSlidingMenu();
			}
        });
        
        // The transparent fade colour keeps the content from dimming while the menu is open; the
        // parallax distance shifts the lower pane as the upper one slides.
        SwipableSlidingPaneLayout layout = (SwipableSlidingPaneLayout) findViewById(R.id.analyzing_list_layout);
        layout.setSliderFadeColor(ContextCompat.getColor(this, android.R.color.transparent));
        layout.setParallaxDistance(100);
        // Focus follows the visible pane, so key navigation moves to the menu when it opens and
        // back to the list when it closes.
        layout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
			@Override
			public void onPanelClosed(View panel) {
		        View content = findViewById(R.id.fast_scroll_view);
		        content.requestFocus();
			}
			@Override
			public void onPanelOpened(View panel) {
				View menu =  findViewById(R.id.sliding_menu);
				menu.setFocusableInTouchMode(true);
				menu.requestFocus();
			}
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}
        });
        
        LinearLayout slidingMenu = (LinearLayout)findViewById(R.id.sliding_menu);
        SlidingMenuUtils.setSlidingMenuWidth(this, slidingMenu, true);
    }
    
    /**
     * Only index 0 (settings) is handled; any other index is logged. Every click closes the pane
     * afterwards, including the invalid case.
     */
    private final SlidingMenuUtils.OnSlideMenuItemListener _onSetupSlideMenuItemListener = new SlidingMenuUtils.OnSlideMenuItemListener() {

		@Override
		public void onClick(int index) {
			switch (index) {
			case 0:
				// Settings
				startActivity(new Intent(AnalyzingActivity.this, PreferencesActivity.class));
				break;
			
			default:
				AppLog.e(TAG, "Invalid sliding menu index!");
				break;
			}
			
			toggleSlidingMenu();
		}
    };
    
    /**
     * Called on every successful resume and paired with finishSlidingMenu in onPause, so the menu
     * is rebuilt each time the screen returns.
     */
    private void setupSlidingMenu() {
        View menu =  findViewById(R.id.sliding_menu);
        ListAdapter setupAdapter = SlidingMenuUtils.getSetupMenuAdapter(this, _onSetupSlideMenuItemListener, SlidingMenuUtils.SETUP_MENU_SETUP);
        SlidingMenuUtils.initializeSlidingMenu(this, menu, R.string.sliding_menu_title, _onMusicListClickListener, _onVideoListClickListener, null, setupAdapter);
    }

    private void finishSlidingMenu() {
        View menu =  findViewById(R.id.sliding_menu);
        SlidingMenuUtils.dismissSlidingMenu(menu);
    }

    /**
     * Replaces this screen with the music list and records music as the last list mode, so the
     * next launch can reopen that list.
     */
    private final View.OnClickListener _onMusicListClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Activity activity = AnalyzingActivity.this;
			activity.startActivity(new Intent(AnalyzingActivity.this, MusicTabListActivity.class));
			activity.finish();
			PreferenceUtilities.setLastListMode(activity, PreferenceUtilities.LIST_MODE_MUSIC);
		}
    };

    /**
     * Same as the music handler, but opens the video pager and records the video list mode.
     */
    private final View.OnClickListener _onVideoListClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Activity activity = AnalyzingActivity.this;
			activity.startActivity(new Intent(AnalyzingActivity.this, VideoListPagerActivity.class));
			activity.finish();
			PreferenceUtilities.setLastListMode(activity, PreferenceUtilities.LIST_MODE_VIDEO);
		}
    };

    private boolean isSlidingeMenuOpened() {
    	SlidingPaneLayout layout = (SlidingPaneLayout)findViewById(R.id.analyzing_list_layout);
    	return layout.isOpen();
    }
    
    public void toggleSlidingMenu() {
    	SlidingPaneLayout layout = (SlidingPaneLayout)findViewById(R.id.analyzing_list_layout);
    	boolean isOpened = layout.isOpen();
    	if (isOpened) {
    		layout.closePane();
    	} else {
    		layout.openPane();
    	}
    }
    
    /**
     * アクティビティの準備が完了した時のコールバック
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
    	boolean result = super.onCommonResume();
    	if (result) {
			// サービスが起動していない場合は終了する
			if (!ServiceUtils.isStartedService(AnalyzingActivity.this, SongAnalyzer.class)) {
				finish();
			} else {
				boolean isSabi = SongPlayerSettings.getInstance(this).getSabiMode();
				ActivityUtils.setupTitleBar(this, isSabi, true);
				// Added here and removed in onPause, so each resume and pause pair adds and
				// removes the observer exactly once.
				SongPlayerSettings.getInstance(this).addObserver(_sabiObserver);
				
		        // 「サービスからの受信」を登録する
		        _receiver = new AnalyzerReceiver();
		        IntentFilter filter = new IntentFilter();
		        filter.addAction("com.renvetro.kmc.ANALYZE_START_MSG");
		        filter.addAction("com.renvetro.kmc.ANALYZE_START_FILE_MSG");
		        filter.addAction("com.renvetro.kmc.ANALYZE_FINISH_MSG");
		        registerReceiver(_receiver, filter);
		        
		        // Cleared before binding so polling does nothing until onServiceConnected stores
		        // the new proxy.
		        _songAnalyzerIf = null;

		        // サービスと接続する
		        _serviceConn = new AnalyzerConnection();
		        // The package is set so the binding intent resolves to this app's service only.
		        Intent intent = new Intent(ISongAnalyzer.class.getName()).setPackage(getPackageName());
		        bindService(intent, _serviceConn, Context.BIND_AUTO_CREATE);
		        
				// getSongsCursor closes any cursor left from earlier, and the list then jumps back
				// to the row saved by onPause or restored state.
				_songsAdapter = new AnalyzingSongsCursorAdapter(this, getSongsCursor());
				_listView.setAdapter(_songsAdapter);
				_listView.setSelection(_displayPosition);
				_listView.resetAnimation();
				
				// The first poll happens one second from now; until the service connects, polls
				// find no proxy and skip.
				startPollingTimer();	
				
				setupSlidingMenu();
			}
    	}
    }
    
    @Override
    protected void moveToUnmountScreen() {
    	boolean isBackground = PreferenceUtilities.getBackgroundAnalyzing(this);
    	// Passes 1 when background analysis is enabled and 100 otherwise; goToNoOperation decides
    	// what those values mean.
    	int backActivity = (isBackground) ? 1 : 100;
		ActivityUtils.goToNoOperation(this, backActivity);
    }
    
    /**
     * アクティビティの準備が終了した時のコールバック
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
    	super.onCommonPause();
		// An empty list reports a first visible position of 0, so the earlier saved position is
		// kept instead of being overwritten.
		if (_listView.getCount() > 0) {
			_displayPosition = _listView.getFirstVisiblePosition();
		}
		_listView.resetAnimation();
		// The adapter is detached before the cursor is closed further down, so the list never
		// reads a closed cursor.
		_listView.setAdapter(null);

		// 「サービスからの受信」を解除する
        if (_receiver != null) {
        	unregisterReceiver(_receiver);
        	_receiver = null;
        }
        
        // stopPollingTimer discards the Timer itself, so the next resume builds a new timer
        // thread.
        stopPollingTimer();
        
        // サービスとの接続を解除する
        if (_serviceConn != null) {
	        unbindService(_serviceConn);
	        _serviceConn = null;
        }
        
        if (_songsCursor != null) {
	        _songsCursor.close();
	        _songsCursor = null;
        }
        
        SongPlayerSettings.getInstance(this).deleteObserver(_sabiObserver);
        
        finishSlidingMenu();
    }	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// メニューの代わりにスライディングメニューを開閉する
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			toggleSlidingMenu();
		}
		return false;
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Uses the same key that onSaveInstanceState writes; onResume then applies the position
    	// with setSelection.
    	_displayPosition = savedInstanceState.getInt("STORED_STATUS_LIST_POSITION");
    }
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_listView.getCount() > 0) {
			_displayPosition = _listView.getFirstVisiblePosition();
        }
        outState.putInt("STORED_STATUS_LIST_POSITION", _displayPosition);
    }
    
    /**
     * Rows whose status is analyzed or failed are excluded, so only songs in any other status are
     * listed, grouped by status and then ordered by album and track.
     */
    private static final String _selectionSongs = "STATUS!=? AND STATUS!=?";
    private static final String _sortOrderSongs = "STATUS ASC,ALBUM ASC,TRACK ASC";
	private static final String[] _projectionSongs = {
		"_id",
		"TITLE",
		"ARTIST",
		"ALBUM",
		"ALBUM_ID",
		"STATUS",
		"DURATION",
	};
	/**
	 * Fills the two placeholders of the selection in order: first analyzed, then failed.
	 */
	private static final String[] _selectionArgsSongs = {
		String.valueOf(AnalyzingSongsColumns.STATUS_ANALYZED),
		String.valueOf(AnalyzingSongsColumns.STATUS_FAILED),
	};
    
    private Cursor getSongsCursor()
    {
    	if (_songsCursor != null) {
	        _songsCursor.close();
    	}
		_songsCursor = QueryUtils.queryWithoutId(getContentResolver(),
    											 AnalyzingSongsColumns.CONTENT_URI,
    											 _projectionSongs,
    									 		 _selectionSongs,
    									 		 _selectionArgsSongs,
    									 		 _sortOrderSongs);
		return _songsCursor;
	}

    /**
     * Matches one MediaStore audio row by id and requires is_music to be "1", so ids of non-music
     * files find nothing.
     */
    private static final String _selectionSongInfo = "_id=? AND is_music=?";
	private static final String[] _projectionSongInfo = {
		MediaStore.Audio.AudioColumns.TITLE,
		MediaStore.Audio.AudioColumns.ALBUM_ID,
		MediaStore.Audio.Media.DURATION,
	};
	
    /**
     * Sentinel meaning no current song: it is the default for the broadcast extra and puts the
     * header into its waiting state.
     */
    private final int InvalidAnalyzingSongId = -1;
	private void updateAnalyzingSongInfo(final long analyzingSongId) {
		TextView title = (TextView)findViewById(R.id.analyzing_song_title);
		ImageView albumArt = (ImageView)findViewById(R.id.analyzing_song_albumart);
		TextView time = (TextView)findViewById(R.id.analyzing_song_time);
		
		// Waiting state: placeholder title, default album art, invalid time text and an empty
		// progress bar.
		if (analyzingSongId == InvalidAnalyzingSongId) {
			title.setText(R.string.playing_waiting);
			albumArt.setImageResource(R.drawable.sym_albumart_mid_noimage);
			time.setText(R.string.invalid_time_format);
			_progressAnalyzing.setProgress(0);
		} else {
			Cursor song = null;
			try {
				song = QueryUtils.queryWithoutId(this.getContentResolver(),
												 MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
												 _projectionSongInfo,
												 _selectionSongInfo,
										 		 new String[] {
													String.valueOf(analyzingSongId),
													"1",
												 },
										 		 null);
				// Only an exact single match updates the header; zero rows leave the previous
				// title, art and time on screen.
				if (song != null && song.getCount() == 1 && song.moveToFirst()) {
					// タイトルを表示する
					int titleIdx = song.getColumnIndex(MediaStore.Audio.Media.TITLE);
	        		String songTitle = song.getString(titleIdx);
					title.setText(songTitle);
					
					// アルバム画像を表示する
					int albumIdIdx = song.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
	        		long albumId = song.getLong(albumIdIdx);
	        		// Falls back to the no-image drawable when no album art bitmap is returned for
	        		// the album id.
	        		Bitmap albumArtImage = AlbumArtUtils.getAlbumArt(this, albumId, false);
	        		if (albumArtImage == null) {
	        			albumArt.setImageResource(R.drawable.sym_albumart_mid_noimage);
	        		} else {
	        			albumArt.setImageBitmap(albumArtImage);
	        		}
	        		
					// 時間を表示する
					int durationIdx = song.getColumnIndex(MediaStore.Audio.Media.DURATION);
	        		int durationMsecs = song.getInt(durationIdx);
					// Duration is stored in milliseconds and formatted into a time code for
					// display.
					String songTime = StringUtils.formatTimeCode(durationMsecs);
					time.setText(songTime);
	        		
					// Progress starts at 0 for a new song; the polling task fills it in
					// afterwards.
					_progressAnalyzing.setProgress(0);
				}
			} finally {
				// Runs even if reading a column throws, so the query cursor is always released.
				if (song != null) {
					song.close();
				}
			}
		}
	}

    /**
     * Binder proxy to the analyzer; null until connected and again after a disconnect, and the
     * polling task checks it before each call.
     */
    private ISongAnalyzer _songAnalyzerIf = null;
    private AnalyzerReceiver _receiver = null;
    private AnalyzerConnection _serviceConn = null;

    // 現在のサービス接続状態をグローバル変数にとる
    private class AnalyzerConnection implements ServiceConnection
    {
		@Override
        public void onServiceConnected(ComponentName className, final IBinder service) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
			        _songAnalyzerIf = ISongAnalyzer.Stub.asInterface(service);
			        try {
			        	long analyzingSongId = _songAnalyzerIf.getCurrentSongId();
				        if (analyzingSongId != InvalidAnalyzingSongId) {
				        	updateAnalyzingSongInfo(analyzingSongId);
				        }
			        } catch (RemoteException e) {
			        	//何もしない
			        }
				}
			});
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	_handler.post(new Runnable() {
        		@Override
        		public void run() {
        			_songAnalyzerIf = null;
        		}
        	});
        }
    }

    // 放送を受信するクラス
    private class AnalyzerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action posts its view work to the handler; any other action is ignored.
            String action = intent.getAction();
            if (action.equals("com.renvetro.kmc.ANALYZE_START_MSG")) {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						// A new analysis run starts: the header shows the waiting state and the
						// list is requeried while keeping the current scroll position.
						updateAnalyzingSongInfo(InvalidAnalyzingSongId);
						int listPosition = _listView.getFirstVisiblePosition();

						_songsAdapter = new AnalyzingSongsCursorAdapter(AnalyzingActivity.this, getSongsCursor());
						_listView.setAdapter(_songsAdapter);
						_listView.setSelection(listPosition);
					}
				});
            } else if (action.equals("com.renvetro.kmc.ANALYZE_START_FILE_MSG")) {
            	// A missing extra yields the sentinel, and such a broadcast is ignored entirely.
            	final long analyzingSongId = intent.getLongExtra("ANALYZE_SONGID_PARAM", InvalidAnalyzingSongId);
            	if (analyzingSongId != InvalidAnalyzingSongId) {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							int listPosition = _listView.getFirstVisiblePosition();

							_songsAdapter = new AnalyzingSongsCursorAdapter(AnalyzingActivity.this, getSongsCursor());
							_listView.setAdapter(_songsAdapter);
							_listView.setSelection(listPosition);
							
							updateAnalyzingSongInfo(analyzingSongId);
						}
					});
            	}
            } else if (action.equals("com.renvetro.kmc.ANALYZE_FINISH_MSG")) {
            	// A missing cancel extra counts as a normal finish. When analysis finished
            	// normally, polling stops but the Timer remains, and tapping OK closes the screen.
            	// When it was canceled, the dialog only closes and the screen stays.
            	final boolean isCanceled = intent.getBooleanExtra("ANALYZE_CANCEL_PARAM", false);
				_handler.post(new Runnable() {
					@Override
					public void run() {
			        	int messageId = R.string.confirm_analyzing_canceled;
			        	if (!isCanceled) {
			            	cancelPollingTimer();
		            		messageId = R.string.confirm_analyzing_finished;
			        	}
			            new AlertDialog.Builder(AnalyzingActivity.this)
			            	.setCancelable(false)
			                .setMessage(messageId)
			                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener()
			                {
			                    @Override
			                    public void onClick(DialogInterface dialog, int which) {
			                    	dialog.cancel();
			                    	if (!isCanceled) {
			                    		finish();
			                    	}
			                    }
			                }).show();
					}
				});
            }
        }
    }

    /**
     * Opens the player with the song id list kept by the application; when that list is null, the
     * tap does nothing.
     */
    private final View.OnClickListener _jumpClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			KMCApplication myApp = (KMCApplication)getApplication();
			long[] idList = myApp.getSongIdList(AnalyzingActivity.this);
			if (idList != null) {
				Intent intent = new Intent(AnalyzingActivity.this,  MusicPlaybackActivityFromNotification.class);
				intent.putExtra("PLAYER_PARAM_SONG_ID_LIST", idList);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Picks the jump button background that matches the current sabi mode setting.
	 */
	private void updateSabiStatus()
	{
		Button jump = (Button) findViewById(R.id.jump_player_button);
		boolean isSabi = SongPlayerSettings.getInstance(this).getSabiMode();
		if (isSabi) {
			jump.setBackgroundResource(R.drawable.button_direct_jump_sabi);
		} else {
			jump.setBackgroundResource(R.drawable.button_direct_jump);
		}
	}
	
	/**
	 * The notification argument is cast to a String; only "SABI" changes trigger a button refresh.
	 */
	private final Observer _sabiObserver = new Observer()
	{
		@Override
		public void update(Observable observable, Object data) {
			String arg = (String) data;
			if (arg.equals("SABI")) {
				updateSabiStatus();
			}
		}
	};

    private Timer _pollingTimer = null;
    private PollingTask _pollingTask = null;

    /**
     * ポーリングタイマーを開始します
     */
    private void startPollingTimer() { 
        // The Timer uses a non-daemon thread named after the activity. Any earlier task is
        // cancelled before scheduling, so only one polling task runs, first after 1000 ms and then
        // every 1000 ms.
        if (_pollingTimer == null) { 
        	_pollingTimer = new Timer(TAG, false);
        } 
        cancelPollingTimer();
        
        // ポーリングタスクを開始する
        _pollingTask = new PollingTask();
        _pollingTimer.schedule(_pollingTask, 1000, 1000);
	}
	
    /**
     * ポーリングタスクをキャンセルします
     */
	private void cancelPollingTimer() {
        // Stops only the task and keeps the timer thread, so startPollingTimer can schedule a new
        // task on it; purge drops the cancelled task from the timer queue.
        if ((_pollingTimer != null) && (_pollingTask != null)) {
        	_pollingTask.cancel();
        	_pollingTimer.purge();
        	_pollingTask = null;
        }
	}
	/**
	 * ポーリングタイマーを終了します
	 */
	private void stopPollingTimer() {
        // A cancelled Timer cannot schedule again, so the field is cleared to make
        // startPollingTimer create a new one.
        if (_pollingTimer != null) {
        	_pollingTimer.cancel();
        	_pollingTimer = null;
        }
	}
	
    /**
     * First visible list row, saved in onPause and onSaveInstanceState and reapplied in onResume.
     */
    private int _displayPosition = 0;
    
    // ポーリングタイマータスク
    class PollingTask extends TimerTask
    {
		@Override
		public void run() {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					if (_songAnalyzerIf != null){
						long analyzingSongId;
						try {
							analyzingSongId = _songAnalyzerIf.getCurrentSongId();
			    			int progress = _songAnalyzerIf.getProgress(analyzingSongId);
			    			_progressAnalyzing.setProgress(progress);
						} catch (RemoteException e) {
							// サービスと接続できる場合しかここではsongAnalyzerIfが設定されない
						}
					}
				}
			});
		}
    }

	@Override
	public void onBackPressed() {
		// Close sliding menu when it is opened
		if (isSlidingeMenuOpened()) {
			toggleSlidingMenu();
		} else {
			super.onBackPressed();
		}
	}
}
