/*
 * Shows the queue of songs passed in the launching intent as an id array and scrolls it to the
 * song being played. onCreate works out the first row to show and sizes the title bar. It finishes
 * at once if the intent lacks a valid index, id or list. onResume builds a fresh adapter,
 * registers a receiver for player broadcasts, and binds the player service only when it is already
 * started. Both sources feed setSongInfo, which holds the adapter update back until any list
 * animation ends. onPause records the scroll row and undoes the registration and binding, so each
 * resume starts over; tapping a row plays that song and closes the screen.
 */
package com.renvetro.kmc.music.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.kmc.KMCApplication;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.tools.MHLActivity;
import com.renvetro.kmc.itemadapter.mhl.MhlPlayingSongsAdapter;
import com.renvetro.kmc.player.ISongPlayer;
import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.player.SongPlayerSettings;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.FastScrollView;
import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.PlayerUtils;
import com.renvetro.kmc.tools.ServiceUtils;
import com.renvetro.kmc.views.AnimationListView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MHLPlayingListActivity extends MHLActivity {
	
	private final static String TAG = MHLPlayingListActivity.class.getSimpleName();
	
	private AnimationListView _listView = null;
	private MhlPlayingSongsAdapter _adapter = null;
	/**
	 * Row handed to setSelection whenever the list is built: set from the intent in onCreate, then
	 * overwritten with the first visible row on pause, save and restore.
	 */
	private int _displayPosition = 0;
	/**
	 * Index and id of the current song, -1 meaning unknown; they start from the intent and are
	 * replaced by setSongInfo.
	 */
	private int _currentSongIndex = -1;
	private long _currentSongId = -1;
	private ISongPlayer _playerIF = null;
	
	/**
	 * Opens the playback control screen with the id list held by the application state; if that
	 * list is null the click does nothing.
	 */
	private final View.OnClickListener _jumpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	final Activity thiz = MHLPlayingListActivity.this;
        	KMCApplication appState = (KMCApplication)getApplication();
        	long[] songIds = appState.getSongIdList(thiz);
            if(songIds != null) {
                Intent intent = new Intent(MHLPlayingListActivity.this, MHLPlayControlActivity.class);
                intent.putExtra("PLAYER_PARAM_SONG_ID_LIST", songIds); 
                // FLAG_ACTIVITY_CLEAR_TOP removes any screens stacked above an existing control
                // screen in the task instead of piling another one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                thiz.startActivity(intent);
            }
        }
	};
		
	/**
	 * Touch clicks always play the song, unlike the item listener below.
	 */
	private final View.OnClickListener _onSongTouchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	onSongClick(v);
        }
	};
	
	/**
	 * Item clicks are ignored while isRunning() is true; onRunningStateChanged also disables the
	 * list in that state.
	 */
	private final AdapterView.OnItemClickListener _onSongFocusClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int postion, long longValue) {
        	if (!isRunning()) {
        		onSongClick(v);
        	}
        }
	};

	private PlayerReceiver _playerReceiver = null;
	private PlayerConnection _serviceConnection = null;
	
	/**
	 * A one-shot observer: it unregisters itself and then applies whatever index and id the fields
	 * hold at that moment. Several setSongInfo calls during one animation therefore end in a
	 * single update with the newest values.
	 */
	private final Observer _listAnimationFinishedObserver = new Observer(){
        @Override
        public void update(Observable observable, Object data) {
        	ActivityUtils.unregisterListAnimationFinishedObserver(_listView, _listAnimationFinishedObserver);
        	_adapter.setSongInfo(_currentSongIndex, _currentSongId);
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mhl_screen_playing_list);
		_listView = (AnimationListView)findViewById(R.id.list_view);
		_listView.addFooterView(getFooter());
		// A missing extra yields -1, which sends onCreate to finish().
		_currentSongIndex = getIntent().getIntExtra("PLAYER_PARAM_SELECTED_INDEX", -1);
		_currentSongId = getIntent().getLongExtra("PLAYER_PARAM_SONG_ID", -1);

		long[] songIds = getIntent().getLongArrayExtra("PLAYER_PARAM_SONG_ID_LIST");
        if(_currentSongIndex >= 0 && _currentSongId != -1 && songIds != null) {
            // インデックスがリスト外のときは曲 ID から表示位置を探す
            if(_currentSongIndex >= songIds.length) {
            	for(int i=0; i<songIds.length; i++) {
            		if(_currentSongId == songIds[i]) {
            			_displayPosition = i;
            			break;
            		}
            	}
            } else {
                _displayPosition = _currentSongIndex;
            }

            // ボタン付加・ヘッダ部分・リスト部分のマージン付加
            Button button = (Button)findViewById(R.id.mhl_goto_control_button);
            button.setOnClickListener(_jumpClickListener);
            
            Button returnButton = (Button)findViewById(R.id.mhl_return_button);
            returnButton.setVisibility(View.INVISIBLE);
            
            TextView titleText = (TextView)findViewById(R.id.mhl_list_title);
            titleText.setVisibility(View.INVISIBLE);

    		/* 余白エリア作成 */
    		Resources res = getResources();
    		/* タイトルバーの高さ指定 */
    		final int PX_TITLEBAR_HEIGHT = res.getDimensionPixelSize(R.dimen.mhl_titlebar_height);
    		/* タイトルバーボタン・ロゴの横幅指定 */
    		final int PX_BUTTON_ON_TITLEBAR_WIDTH = res.getDimensionPixelSize(R.dimen.mhl_button_on_titlebar_width);
    		/* タイトルバーボタン・ロゴの高さ指定 */
    		final int PX_BUTTON_ON_TITLEBAR_HEIGHT = res.getDimensionPixelSize(R.dimen.mhl_button_on_titlebar_height);
    		// The two arrays are parallel: entry i of the second holds the width and height for
    		// the view id at entry i of the first.
    		adjustFrameSize(
    				new int[]{
    						R.id.mhl_title_bar_back,     		/* タイトルバー背景 */
    						R.id.mhl_goto_control_button,		/* タイトルバーの再生画面へ移動するボタン */
    						},
    				new int[][]{
    						{ViewGroup.LayoutParams.MATCH_PARENT, PX_TITLEBAR_HEIGHT},
    						{PX_BUTTON_ON_TITLEBAR_WIDTH, PX_BUTTON_ON_TITLEBAR_HEIGHT}
    						}				
    				);
    		
    		/* 共通部分 */
    		/* 表示スペースマージン幅 */
    		final int PX_HORIZONTAL_MARGIN = res.getDimensionPixelSize(R.dimen.mhl_horizontal_margin_size);
    		/* SABI音符ON島の横幅指定 */
    		final int PX_SABI_ICON_ON_TITLEBAR_WIDTH = res.getDimensionPixelSize(R.dimen.mhl_sabi_icon_on_titlebar_width);
    		/* SABI音符ON島の高さ指定 */
    		final int PX_SABI_ICON_ON_TITLEBAR_HEIGHT = res.getDimensionPixelSize(R.dimen.mhl_sabi_icon_on_titlebar_height);
    		// Same parallel layout as above; the three margin views other than the first get a
    		// null entry.
    		adjustLinearSize(
    				new int[]{
    						R.id.mhl_header_margin_left,     	/** タイトルバー左マージン */
    						R.id.mhl_header_margin_right,		/** タイトルバー右マージン */
    						R.id.mhl_left_body_margin_left,		/**リスト左マージン */
    						R.id.mhl_right_body_margin_right,	/** リスト右マージン */
    						R.id.mhl_return_button,				/**タイトルバーの「戻る」ボタンon島 */
    						R.id.mhl_sabi_status				/** SABI音符ON島の指定*/
    						},
    				new int[][]{
    						// -2 は WRAP_CONTENT
    						{PX_HORIZONTAL_MARGIN, ViewGroup.LayoutParams.WRAP_CONTENT},
    						null,
    						null,
    						null,
    						{PX_BUTTON_ON_TITLEBAR_WIDTH, PX_BUTTON_ON_TITLEBAR_HEIGHT},
    						{PX_SABI_ICON_ON_TITLEBAR_WIDTH, PX_SABI_ICON_ON_TITLEBAR_HEIGHT}
    						}
    				);
    		
    		/* 上部 SABI音符ON島の左マージン指定 */
    		final int MARGIN_SABI_ICON_LEFT = res.getDimensionPixelSize(R.dimen.mhl_sabi_icon_on_titlebar_left_margin);
    		adjustMargin(
    				new int[]{
    						R.id.mhl_sabi_status,        		/** SABI音符ON子の指定*/
    						},
    				new int[][]{
    						{MARGIN_SABI_ICON_LEFT, 0, 0, 0},
    						}
    				);			
    		
    		/* 右マージン付加 */
    		FrameLayout.LayoutParams listlayout = (FrameLayout.LayoutParams) _listView.getLayoutParams();
    		listlayout.setMargins(0, 0, res.getDimensionPixelSize(R.dimen.mhl_browsing_list_scrollbar_margin), 0);
    		_listView.setLayoutParams(listlayout);
        } else {
            // Finishing inside onCreate skips onStart, onResume and onPause, so none of the list
            // setup below runs for an invalid launch.
            finish();
        }		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        //SABI音符ON島の表示制御
        ImageView imageView = (ImageView)findViewById(R.id.mhl_sabi_status);
        // The setting is read again on every resume, so a change made on another screen shows on
        // return.
        if(SongPlayerSettings.getInstance(this).getSabiMode()) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
		
		long[] songIds = getIntent().getLongArrayExtra("PLAYER_PARAM_SONG_ID_LIST");
		// This reads the intent again, not a field, because the CHANGE_IDS broadcast may have
		// replaced the list stored in it.
		if(songIds == null) {
            finish();
		} else {
            
            initList(songIds);
            // Registered here and removed in onPause, so player broadcasts reach this screen only
            // while it is in the foreground.
            _playerReceiver = new PlayerReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("PLAYING_SONG_MSG_START_FILE");
            filter.addAction("PLAYING_SONG_MSG_CHANGE_IDS");
            registerReceiver(_playerReceiver, filter);
            _playerIF = null;
            // If the service is not running, nothing is bound and the highlight keeps the index
            // and id taken from the intent.
            boolean iserv = ServiceUtils.isStartedService(this, SongPlayerService.class);
            if(iserv) {
                _serviceConnection =  new PlayerConnection();
                Intent intent = new Intent(ISongPlayer.class.getName()).setPackage(getPackageName());
                bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
            }
			updateView();
		}
	}

	@Override
	protected void onPause() {
        super.onPause();
        // This must be read before the adapter is detached two lines below; otherwise the scroll
        // row would be lost.
        _displayPosition = _listView.getFirstVisiblePosition();
        _listView.resetAnimation();
        _listView.setAdapter(null);
        // Dropping the observer stops an animation that ends after the pause from pushing song
        // info into a list with no adapter.
        ActivityUtils.unregisterListAnimationFinishedObserver(_listView, _listAnimationFinishedObserver);
        if(_playerReceiver != null) {
            unregisterReceiver(_playerReceiver);
            _playerReceiver = null;
        }
        // アンバインドする
        if(_serviceConnection != null) {
            unbindService(_serviceConnection);
            _serviceConnection = null;
        }
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored row is used by initList in the following onResume.
        _displayPosition = savedInstanceState.getInt("STORED_STATUS_DISPLAY_POSITION");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the first visible row, not the original target, so the scroll position survives
        // recreation. Once onPause has detached the adapter, the row read there is kept.
        if(_listView.getChildCount() > 0) {
            _displayPosition = _listView.getFirstVisiblePosition();
        }
        outState.putInt("STORED_STATUS_DISPLAY_POSITION", _displayPosition);
    }

    
    /**
     * Plays only when the intent still holds a list and the tapped view carries both a song id tag
     * and a path tag; otherwise the click is dropped. The playlist id defaults to -1. The screen
     * closes after handing off.
     */
    private void onSongClick(View v) {
        // 引き継いだリストから曲を選択して再生
        Intent intent = getIntent();
        final long[] songIds = intent.getLongArrayExtra("PLAYER_PARAM_SONG_ID_LIST");
        if (songIds != null) {
            final long playlistId = intent.getLongExtra("PLAYER_PARAM_PLAYLIST_ID", -1);
            final Long songId = (Long)v.getTag(R.string.tag_key_song_id);
            if(songId != null) {
                final String path = (String)v.getTag(R.string.tag_key_path);
                if(path != null) {
                    List<Long> songIdList = ListBuilder.createList();
                    for (long id : songIds) {
                        songIdList.add(id);
                    }
                    PlayerUtils.playMhl(MHLPlayingListActivity.this, songId, path, songIdList, playlistId, true);
                    finish();
                }
            }
        }
    }
	
	/**
	 * This is called on every resume and on each CHANGE_IDS broadcast, and it always builds a new
	 * adapter from the current fields. A changed list therefore opens at the row saved on the last
	 * pause.
	 */
	private void initList(long[] songIds) {
		_adapter = new MhlPlayingSongsAdapter(this, songIds, _currentSongIndex, _currentSongId, _onSongTouchClickListener);
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(_onSongFocusClickListener);
		_listView.setSelection(_displayPosition);
	}
	
    /**
     * The fields are updated first. That way the deferred observer, if an animation is running,
     * picks up these values when it fires.
     */
    public void setSongInfo(int currentSongIndex, long currentSongId) {
        _currentSongIndex = currentSongIndex;
        _currentSongId = currentSongId;
        
        if (_listView.isAnimation()) {
        	ActivityUtils.registerListAnimationFinishedObserver(_listView, _listAnimationFinishedObserver);
        } else {
        	_adapter.setSongInfo(_currentSongIndex, _currentSongId);
        }
    }
    
	/**
	 * While running, the fast scroller, the list and its scrollbar are all disabled. The adapter
	 * is told only if initList has already created it.
	 */
	@Override
	public void onRunningStateChanged(boolean isRunning) {
		if (_adapter != null) {
			_adapter.setRunningState(isRunning);
		}
		FastScrollView scroller = (FastScrollView)findViewById(R.id.mhl_list_scroller);
		scroller.setEnabled(!isRunning);
		_listView.setEnabled(!isRunning);
		_listView.setVerticalScrollBarEnabled(!isRunning);
	}
	
	
	private View getFooter() {
		Resources res = getResources();
		
		TextView retView = new TextView(this);
		// The pixel height goes through getMeasuredVerticalSize before use.
		final int height = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_footer_height));

		AbsListView.LayoutParams layout = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		retView.setLayoutParams(layout);
		// An INVISIBLE view still takes up its height, which is what leaves the blank area at the
		// end of the list.
		retView.setVisibility(View.INVISIBLE);
		// リスト末尾に空白を空けるためのフッタ
		
		return retView;
	}
	
	/**
	 * The service is queried once on connect; later song changes arrive through PlayerReceiver.
	 * Nothing happens if the screen is already finishing.
	 */
	private class PlayerConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if(!isFinishing()) {
                _playerIF = ISongPlayer.Stub.asInterface(service);
                try {
                    int index = _playerIF.getCurrentSelectIndex();
                    long songId =  _playerIF.getCurrentSongId();
                    setSongInfo(index, songId);
                } catch (RemoteException e) {
                    // On a remote failure the error is only logged, and the list keeps the values
                    // it already had.
                    AppLog.e(TAG, e.toString());
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            _playerIF = null;
        }
	}
	
    private class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // START_FILE reads the index under PLAYER_PARAM_SELECTED_INDEX and the id under
            // PLAYING_SONG_PARAM_SONG_ID. It ignores a negative index or an id of -1.
            if(action.equals("PLAYING_SONG_MSG_START_FILE")) {
                final int index = intent.getIntExtra("PLAYER_PARAM_SELECTED_INDEX", -1);
                final long songId =  intent.getLongExtra("PLAYING_SONG_PARAM_SONG_ID", -1);
                if(index >= 0 && songId != -1 && !isFinishing()) {
                    setSongInfo(index, songId);
                }
            } else if(action.equals("PLAYING_SONG_MSG_CHANGE_IDS")) {
                final long[] songIds = intent.getLongArrayExtra("PLAYER_PARAM_SONG_ID_LIST");
                if(songIds != null && !isFinishing()) {
                    // The new list is written back into the activity's own intent, so onResume and
                    // onSongClick use it from now on.
                    getIntent().putExtra("PLAYER_PARAM_SONG_ID_LIST", songIds);
                    initList(songIds);
                }
            }
        }
	}
}
