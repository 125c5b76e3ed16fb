/*
 * Shows the current play queue as a list, marks the playing song, and starts playback from a
 * tapped entry. onCreate checks the intent extras (selected index, song id, id list) and works out
 * the first scroll position. onResume builds the adapter, registers for player broadcasts and
 * binds to SongPlayerService only when it is already running; onPause undoes each of these and
 * keeps the scroll position. Broadcasts and the service connection post to the handler, which
 * calls setSongInfo or initList. setSongInfo holds back adapter updates while the list animates,
 * using a one-shot observer.
 */
package com.renvetro.kmc.music.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.renvetro.kmc.KMCApplication;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.tools.CommonActivity;
import com.renvetro.kmc.itemadapter.PlayingSongsListAdapter;
import com.renvetro.kmc.player.ISongPlayer;
import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.player.SongPlayerSettings;
import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.PlayerUtils;
import com.renvetro.kmc.tools.ServiceUtils;
import com.renvetro.kmc.views.AnimationListView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 演奏リストを表示する Activity クラス.
 * 
 */
public class PlayingSongsListActivity extends CommonActivity {
    /** リスト表示用 View. */
    private AnimationListView _listView = null;
    /** リストアダプタ. */
    private PlayingSongsListAdapter _adapter = null;
    /** 表示している楽曲の表示位置(再描画用). */
    private int _displayPosition = 0;
    /** Handler. */
    private Handler _handler = new Handler();
    /** 現在再生中楽曲のインデックス. */
    private int _currentSongIndex = -1;
    /** 現在再生中楽曲の楽曲ID. */
    private long _currentSongId = -1;
    /** PlayerService へのインターフェイス. */
    private ISongPlayer _playerIF = null;
    /** SABIの変化を監視する Observer. */
    private final Observer _sabiObserver = new Observer() {
        // Settings notifications carry a String tag; only the "SABI" tag changes the jump button's
        // look.
        @Override
        public void update(Observable observable, final Object data) {
            // SABIステータスが変化した場合
            if (((String)data).equals("SABI")) {
                updateSabiStatus();
            }
        }
    };
    /** 画面復帰のクリックリスナ. */
    private final View.OnClickListener _jumpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 画面を閉じる
            finish();
        }
    };
    /** リストタッチ時のクリックリスナ. */
    private final View.OnClickListener _onSongTouchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Touch clicks come from the adapter's rows and focus clicks from the ListView, and
            // both go to onSongClick so they behave the same way.
            onSongClick(v);
        }
    };
    /** リストフォーカス時のクリックリスナ. */
    private final AdapterView.OnItemClickListener _onSongFocusClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onSongClick(view);
        }
    };
    /** Player からの通知を受け取る Receiver. */
    private PlayerReceiver _playerReceiver = null;
    /** サービスとの接続クラス. */
    private PlayerConnection _serviceConnection = null;

    /**
     * 画面生成時の処理.
     * 
     * @param savedInstanceState Activity の状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playing_list);
        // The jump button only closes this screen; its background is switched by updateSabiStatus.
        Button returnButton = (Button)findViewById(R.id.jump_player_button);
        returnButton.setOnClickListener(_jumpClickListener);
        // リスト部の View を取得する
        _listView = (AnimationListView)findViewById(R.id.list_view);
        // インテントより再生中の楽曲情報を取得する
        _currentSongIndex = getIntent().getIntExtra("PLAYER_PARAM_SELECTED_INDEX", -1);
        // -1 stands for "no song" here, and onCreate rejects it.
        _currentSongId = getIntent().getLongExtra("PLAYER_PARAM_SONG_ID", -1);

        long[] songIds = getIntent().getLongArrayExtra("PLAYER_PARAM_SONG_ID_LIST");

        // Any missing or invalid extra closes the screen before a position is computed.
        if (_currentSongIndex < 0 || _currentSongId == -1 || songIds == null) {
            // パラメータが不正な場合は、コンテンツリストに戻る
            finish();
        } else {
            // 一覧の表示位置、表示中のタブを選択中のコンテンツリストに合わせる
            if (_currentSongIndex >= songIds.length) {
                // 全再生時、かつ楽曲の時
                for (int i = 0; i < songIds.length; i++) {
                    // The index is past the list's end, so the playing song is found by id. For
                    // example, index 10 with a 5-entry list whose third id matches gives position
                    // 2; if no id matches, the position stays 0.
                    if (_currentSongId == songIds[i]) {
                        _displayPosition = i;
                        break;
                    }
                }
            } else {
                // In range, so the index itself is the row to scroll to.
                _displayPosition = _currentSongIndex;
            }

            ((Button)findViewById(R.id.sliding_menu_button)).setVisibility(View.GONE);
        }
    }

    /**
     * アクティビティの再活性化時の処理.
     */
    @Override
    protected void onResume() {
        // The rest runs only when the common resume reports true.
        boolean result = super.onCommonResume();
        if (result) {

            // SABI Modeを設定
            boolean isSABIMode = SongPlayerSettings.getInstance(this).getSabiMode();
            // タイトルの設定
            ActivityUtils.setupTitleBar(this, isSABIMode, true);
            // Added here and removed in onPause, so each resume has exactly one registration.
            SongPlayerSettings.getInstance(this).addObserver(_sabiObserver);
            // 何も再生割り当てが無いとき
            Intent intent = getIntent();
            if (intent == null) {
                finish();
            } else {
                // Read again from the launching intent on each resume, so the list is rebuilt from
                // it and not from ids delivered by earlier CHANGE_IDS broadcasts.
                long[] idList = intent.getLongArrayExtra("PLAYER_PARAM_SONG_ID_LIST");
                // 楽曲IDリストが取得できていない場合
                if (idList == null) {
                    // コンテンツリストに戻る
                    finish();
                    // Returning here skips receiver registration and binding, so onPause finds
                    // both fields null.
                    return;
                }
                // リスト情報の更新
                initList(idList);

                // Player受信受付
                _playerReceiver = new PlayerReceiver();
                final IntentFilter filter = new IntentFilter();
                filter.addAction("PLAYING_SONG_MSG_START_FILE");
                filter.addAction("PLAYING_SONG_MSG_CHANGE_IDS");
                // Starting a song and changing the id list both reach PlayerReceiver while the
                // screen is resumed.
                registerReceiver(_playerReceiver, filter);
                // サービスが起動している場合のみ PlayerService に接続する
                _playerIF = null;
                // Binds only to a service that is already running, so opening the list never
                // starts playback; without a binding the marked song comes from the intent and
                // broadcasts.
                if (ServiceUtils.isStartedService(this, SongPlayerService.class)) {
                    _serviceConnection = new PlayerConnection();
                    final Intent serviceIntent = new Intent(ISongPlayer.class.getName()).setPackage(getPackageName());
                    bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }

    }

    /**
     * マウントされていない画面への遷移処理.
     */
    @Override
    protected void moveToUnmountScreen() {
        // Code 3 is the value NoOperationActivity maps back to this class when storage returns.
        ActivityUtils.goToNoOperation(this, 3);
    }

    /**
     * アクティビティ 一時停止時の処理.
     */
    @Override
    protected void onPause() {
        super.onCommonPause();

        // リスト表示の場合は、表示位置を復帰用に記憶する
        if (_listView.getCount() > 0) {
            // Must run before setAdapter(null) below, which empties the list and would make the
            // count zero.
            _displayPosition = _listView.getFirstVisiblePosition();
        }
        // 表示アクションの初期化
        _listView.resetAnimation();
        // ListViewのアダプタ解除
        _listView.setAdapter(null);
        // オブザーバの解除
        SongPlayerSettings.getInstance(this).deleteObserver(_sabiObserver);
        // Drops an observer that setSongInfo may have left waiting for an animation that is being
        // reset.
        ActivityUtils.unregisterListAnimationFinishedObserver(_listView, _listAnimationFinishedObserver);

        // Player受信解除
        if (_playerReceiver != null) {
            unregisterReceiver(_playerReceiver);
            _playerReceiver = null;
        }
        // PlayerService との接続を切る
        if (_serviceConnection != null) {
            unbindService(_serviceConnection);
            _serviceConnection = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // 表示位置を更新
        _displayPosition = savedInstanceState.getInt("STORED_STATUS_DISPLAY_POSITION");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // リスト表示の場合は、表示位置を復帰用に記憶する
        if (_listView.getCount() > 0) {
            // Same capture as in onPause, so a recreated screen scrolls back to the first visible
            // row.
            _displayPosition = _listView.getFirstVisiblePosition();
        }
        outState.putInt("STORED_STATUS_DISPLAY_POSITION", _displayPosition);
    }

    /**
     * SABIボタンの状態を更新する.
     */
    private void updateSabiStatus() {

        Button btn = (Button)findViewById(R.id.jump_player_button);

        // Picks the SABI or normal jump-button background from the current setting.
        if (SongPlayerSettings.getInstance(this).getSabiMode()) {
            btn.setBackgroundResource(R.drawable.button_direct_jump_sabi);
        } else {
            btn.setBackgroundResource(R.drawable.button_direct_jump);
        }
    }

    /**
     * 曲クリック時の処理.
     * 
     * @param v クリックされたView
     */
    private void onSongClick(View v) {
        Intent intent = getIntent();
        KMCApplication app = (KMCApplication)getApplication();

        // Plays from the application's current id list, not the list in this screen's intent; with
        // no list the tap is ignored.
        long[] songIds = app.getSongIdList(this);
        if (songIds == null) {
            return;
        }

        // -1 is passed on when the intent names no playlist.
        long playlistId = intent.getLongExtra("PLAYER_PARAM_PLAYLIST_ID", -1);

        // イベント発生場所の情報から、必要な情報を取得する
        Long songId = (Long)v.getTag(R.string.tag_key_song_id);
        // The row's song id and path are read from view tags; if either tag is missing the tap
        // does nothing.
        if (songId == null) {
            return;
        }

        String path = (String)v.getTag(R.string.tag_key_path);
        if (path == null) {
            return;
        }

        // 演奏リストを生成する
        List<Long> songIdList = null;
        // Copies the primitive array into a List<Long> for PlayerUtils.play.
        songIdList = ListBuilder.createList();
        for (long id : songIds) {
            songIdList.add(id);
        }

        // 楽曲を再生（user operation (=true)で演奏実行する）
        PlayerUtils.play(this, songId, path, songIdList, playlistId, true);
        // Closes the list once playback has been requested.
        finish();
    }

    /**
     * List関係の初期化処理.
     * 
     * @param songIds 楽曲IDリスト
     */
    private void initList(long[] songIds) {

        // ----- リスト及びリストアダプタの初期化 -----
        // リストアダプタを生成する
        _adapter = new PlayingSongsListAdapter(this, songIds, _currentSongIndex, _currentSongId,
            _onSongTouchClickListener);
        // タッチ時のイベントリスナを指定する
        _listView.setAdapter(_adapter);
        // フォーカス取得時のイベントリスナを指定する
        _listView.setOnItemClickListener(_onSongFocusClickListener);
        // 表示位置を合わせる
        _listView.setSelection(_displayPosition);
    }

    /**
     * 再生中楽曲の情報で画面を更新する.
     * 
     * @param songIndex 楽曲インデックス
     * @param songId 楽曲ID
     */
    public void setSongInfo(int songIndex, long songId) {
        // Stored before the animation check, so a deferred update applies the latest values; for
        // example, two start broadcasts during one animation end with only the second shown.
        _currentSongIndex = songIndex;
        _currentSongId = songId;
        // Changing the adapter mid-animation is avoided; the observer applies the update once the
        // animation finishes.
        if (_listView.isAnimation()) {
            // アニメーション中の場合は完了通知を待つ
            ActivityUtils.registerListAnimationFinishedObserver(_listView, _listAnimationFinishedObserver);
        } else {
            // 画面を更新する
            _adapter.setSongInfo(_currentSongIndex, _currentSongId);
        }
    }

    /** 一覧画面の描画済みか否かを監視する Observer. */
    private final Observer _listAnimationFinishedObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Unregistering first makes the observer fire once per setSongInfo call that deferred.
            ActivityUtils.unregisterListAnimationFinishedObserver(_listView, _listAnimationFinishedObserver);
            // 画面を更新する
            _adapter.setSongInfo(_currentSongIndex, _currentSongId);
        }
    };

    /**
     * Player からの通知を処理するクラス.
     */
    private class PlayerReceiver extends BroadcastReceiver {
        /**
         * Player からの通知を受け取る場合の処理.
         * 
         * @param context アプリのコンテキスト
         * @param intent 送られてきたインテント
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A song start carries its index under the same key as the launching intent, but its
            // id under PLAYING_SONG_PARAM_SONG_ID.
            if (action.equals("PLAYING_SONG_MSG_START_FILE")) {
                // 楽曲開始時の処理
                final int songIndex = intent.getIntExtra(
                    "PLAYER_PARAM_SELECTED_INDEX", -1);

                final long songId = intent.getLongExtra(
                    "PLAYING_SONG_PARAM_SONG_ID", -1);

                // 不正値チェック
                if (songIndex >= 0 && songId != -1) {
                    // Negative indexes and the -1 id are dropped; valid values reach setSongInfo
                    // through the handler after onReceive returns.
                    _handler.post(new Runnable() {

                        @Override
                        public void run() {
                            setSongInfo(songIndex, songId);
                        }
                    });
                }
            } else if (action.equals("PLAYING_SONG_MSG_CHANGE_IDS")) {
                // リスト情報 変更
                final long[] songIds = intent.getLongArrayExtra("PLAYER_PARAM_SONG_ID_LIST");
                // A new queue rebuilds the adapter through initList, keeping the current index, id
                // and scroll position.
                if (songIds != null) {
                    _handler.post(new Runnable() {

                        @Override
                        public void run() {
                            initList(songIds);
                        }
                    });
                }
            }
        }
    }

    /**
     * PlayerService への接続クラス.
     */
    private class PlayerConnection implements ServiceConnection {
        /**
         * サービス接続時の処理.
         * 
         * @param className コンポーネント名称
         * @param service サービスへのインターフェイス
         */
        @Override
        public void onServiceConnected(ComponentName className, final IBinder service) {
            // Posting makes the _playerIF assignment and the UI update run on the handler's thread
            // rather than inside the callback.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // サービスへ接続する
                    _playerIF = ISongPlayer.Stub.asInterface(service);

                    // On RemoteException the list keeps the song it was built with from the intent
                    // or the last broadcast.
                    try {
                        // 楽曲情報を更新する
                        setSongInfo(_playerIF.getCurrentSelectIndex(),
                            _playerIF.getCurrentSongId());
                    } catch (RemoteException e) {
                        // 何もしない
                    }
                }
            });
        }

        /**
         * サービス切断時の処理.
         * 
         * @param className コンポーネント名称
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // サービスへの接続を解除する
            _playerIF = null;
        }
    }
}
