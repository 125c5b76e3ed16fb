/*
 * Runs a music playback worker: public methods post a request id and an optional parameter into an
 * EventFlags object, and run() waits on those flags and sends each event to a handler. The handler
 * drives a SongPlayerManager and reports results through the Callback. MediaPlayer seek-complete
 * and completion notices come back the same way, as EVENT_SEEK_FINISH and EVENT_TRACKEND. Handlers
 * share _isWaitingSeekFinish, which defers most requests until a started seek completes, and
 * _sabiFadeStatus, which tells the seek-finish and timeout handlers what to do in SABI mode. In
 * that mode a song starts at its stored SABI start, fades by timeout ticks, and counts as ended
 * once outside its SABI area; PlayStatusInfo keeps a synchronized snapshot for the public getters.
 */
package com.renvetro.kmc.runnables;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.util.Pair;

import com.renvetro.kmc.player.SabiManager;
import com.renvetro.kmc.player.SongPlayerManager;
import com.renvetro.kmc.player.VolumeFadeControl;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.EventFlags;
import com.renvetro.kmc.tools.QueryUtils;

import java.util.List;

/**
 * Usage order: build it with a Context and Callback, run it on its own thread, then call the
 * request methods; each request only sets a flag, so its effect and callbacks arrive later on the
 * thread running run().
 */
public class SongsPlayerRunnable implements Runnable {

    private static final String TAG = SongsPlayerRunnable.class.getSimpleName();

    /**
     * Error codes passed to Callback.finishPlaying: NO_ERROR only after the event loop ends,
     * ERROR_OTHER whenever the manager is missing or a play, pause, seek or song change fails.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_OTHER = -1;

    // --------------------------------
    // イベント定義
    // --------------------------------
    private static final int EVENT_SABI_UPDATED = 0;
    /**
     * The event ids double as keys into _eventFlags for both the flag and its parameter; a public
     * request method sets each one, and the switch in run() maps it back to its handler, so a new
     * event needs an id, a setter and a case.
     */
    private static final int EVENT_SABI_MODE = 1;
    private static final int EVENT_SHUFFLE_MODE = 2;
    private static final int EVENT_REPEAT_MODE = 3;
    private static final int EVENT_PLAY = 4;
    private static final int EVENT_INITIAL_PLAY = 5;
    private static final int EVENT_PLAY_FADEIN = 6;
    private static final int EVENT_PAUSE = 7;
    private static final int EVENT_TRACKEND = 8;
    private static final int EVENT_TRACKUP = 9;
    private static final int EVENT_TRACKDOWN = 10;
    private static final int EVENT_SEEK = 11;
    private static final int EVENT_INITIAL_SEEK = 12;
    private static final int EVENT_SEEK_FINISH = 13;
    private static final int EVENT_CHANGE_IDS = 14;
    private static final int EVENT_CHANGE_VOLUME = 15;

    /**
     * These two negative ids are not set by any request method here; waitFlag returns them itself,
     * one to end the loop and one when the wait timeout expires with no flag set.
     */
    private static final int EVENT_CANCELED = -1;
    private static final int EVENT_TIMEOUT = -2;

    // --------------------------------
    // 定数
    // --------------------------------
    private static final long WAIT_TIMEOUT = 500;
    /**
     * FADE_IN_PERIOD is both the step period handed to VolumeFadeControl and the shortened wait
     * timeout used while any fade runs, so every timeout event can apply the next volume step;
     * WAIT_TIMEOUT restores the slower idle tick.
     */
    private static final long FADE_IN_PERIOD = 100;
    private static final long FADE_IN_DURATION = 3000;

    /**
     * Compared with the playback time code in milliseconds (relative to the SABI start in SABI
     * mode): at or past this a track-down rewinds the current song, below it goes to the previous
     * song.
     */
    private static final long TRACK_DOWN_LIMIT = 3000;

    // --------------------------------
    // SABIモード状態
    // --------------------------------
    private static final int SABI_STATUS_IDLE = 0;
    /**
     * SEEK_FINISH_WAITING_TO_PLAY and _TO_PAUSE tell onEventSeekFinish whether to start or pause
     * after a seek; UNKNOWN_FADE_AREA marks a fresh start whose position the next timeout must
     * classify; OUT_ and IN_FADE_AREA let onEventTimeout start a fade or reset the volume only
     * once per region.
     */
    private static final int SABI_STATUS_SEEK_FINISH_WAITING_TO_PLAY = 1;
    private static final int SABI_STATUS_SEEK_FINISH_WAITING_TO_PAUSE = 2;
    private static final int SABI_STATUS_UNKNOWN_FADE_AREA = 3;
    private static final int SABI_STATUS_OUT_FADE_AREA = 4;
    private static final int SABI_STATUS_IN_FADE_AREA = 5;

    /** イベント通知コールバック。 */
    public interface Callback {
        /** 再生処理を開始する。 */
        void startPlaying();
        /** 曲を再生している。 */
        void startPlayingSong(Context context, long songId, int songIndex, long playlistId, boolean isResume);
        /** 曲を再生する準備が出来た(再生中ではない)。 */
        void startPlayingSongPrepared(Context context, long songId, int songIndex, long playlistId, boolean isResume);
        /** 再生ステータスが変更された。 */
        void changePlayingStatus(int status, long timeCode);
        /** 再生中の曲が終了した。 */
        void finishPlayingSong(long songId);
        /** 再生処理が終了した。 */
        void finishPlaying(int error);
        /** 連続再生用プレイリストを再構築した。 */
        void changeSongIdList(long[] songIdList);
        /** シーク処理が終了した。 */
        void finishSeek(long songId);
    }

    // コールバック
    private Callback _callback = null;

    // イベントフラグ
    private EventFlags _eventFlags = null;

    // コンテキスト
    private Context _context = null;

    // 再生ステータス
    private PlayStatusInfo _playStatusInfo = null;

    /**
     * Set after each successful seek request and cleared only in onEventSeekFinish; while it is
     * true most handlers return false, so run() re-queues their events instead of acting on a
     * player that is mid-seek.
     */
    private boolean _isWaitingSeekFinish = false;

    /**
     * Drives the fade-in started by EVENT_PLAY_FADEIN; onEventTimeout reads its volume on each
     * tick until isFading() turns false.
     */
    private VolumeFadeControl _fadeController = null;

    /**
     * Stays -1 until EVENT_CHANGE_IDS sets it; passed to every play, setSongIndex and isResume
     * call and to the song callbacks, so resume decisions are made per playlist.
     */
    private long _currentPlaylistId = -1;

    /**
     * Holds the SABI mode switch and the current song's SABI start and duration; it answers the
     * area, fade-type and fade-volume questions asked on each timeout.
     */
    private SabiManager _sabiManager = null;

    /**
     * Only meaningful in SABI mode; disableSabiMode puts it back to IDLE, and the seek paths set
     * one of the waiting states before a seek completes.
     */
    private int _sabiFadeStatus = SABI_STATUS_IDLE;

    /**
     * Set only by a normal-mode track-down that rewinds a paused song; onEventSeekFinish then
     * starts playback and clears it, so the rewind also resumes the song.
     */
    private boolean _playAftertrackDownToFront = false;

    /**
     * コンストラクタ。
     */
    public SongsPlayerRunnable(Context context, boolean isSabiMode, Callback callback) {

        _context = context;
        _callback = callback;
        // The default wait timeout makes waitFlag return EVENT_TIMEOUT even when nothing is
        // requested, which keeps SABI area checks and fade steps running.
        _eventFlags = new EventFlags(WAIT_TIMEOUT);
        _playStatusInfo = new PlayStatusInfo();
        _isWaitingSeekFinish = false;
        _fadeController = new VolumeFadeControl();
        // Only the mode is known here; no start or duration is loaded until a play, seek, track
        // change or mode switch calls setSabiInfo.
        _sabiManager = new SabiManager(isSabiMode);
        _playAftertrackDownToFront = false;

    }

    @Override
    public void run() {

        // The listeners passed in by initialize are what later feed EVENT_TRACKEND and
        // EVENT_SEEK_FINISH into the same loop.
        SongPlayerManager playerManager = initialize(_context);
        if (playerManager == null) {
            invokeFinishPlaying(ERROR_OTHER);
            return;
        }

        // startPlaying is reported once, before the first event is handled.
        invokeStartPlaying();

        boolean isLoop = true;
        // Each pass blocks in waitFlag for one event or a timeout; a handler result of false means
        // the event could not be handled now.
        while (isLoop) {

            // イベント待ち
            boolean result = true;
            int event = _eventFlags.waitFlag();
            switch (event) {
            // Stops the player and ends the loop; playerManager.exit() and finishPlaying(NO_ERROR)
            // then run after the loop.
            case EVENT_CANCELED:
                result = onEventCanceled(playerManager);
                isLoop = false;
                break;
            // Timeout ticks are the clock for fade volume steps and for spotting that SABI
            // playback has left its area.
            case EVENT_TIMEOUT:
                result = onEventTimeout(playerManager);
                break;
            case EVENT_SABI_UPDATED:
                result = onEventSabiChanged(playerManager);
                break;
            case EVENT_SABI_MODE:
                result = onEventSabiMode(playerManager);
                break;
            case EVENT_SHUFFLE_MODE:
                result = onEventShuffleMode(playerManager);
                break;
            case EVENT_REPEAT_MODE:
                result = onEventRepeatMode(playerManager);
                break;

            case EVENT_PLAY:
                result = onEventPlay(playerManager);
                break;
            case EVENT_INITIAL_PLAY:
                result = onEventInitialPlay(playerManager);
                break;
            case EVENT_PAUSE:
                result = onEventPause(playerManager);
                break;
            case EVENT_SEEK:
                result = onEventSeek(playerManager);
                break;
            case EVENT_INITIAL_SEEK:
                result = onEventInitialSeek(playerManager);
                break;
            case EVENT_SEEK_FINISH:
                result = onEventSeekFinish(playerManager);
                break;
            case EVENT_TRACKEND:
                result = onEventTrackEnd(playerManager);
                break;
            case EVENT_TRACKUP:
                result = onEventTrackUp(playerManager);
                break;
            case EVENT_TRACKDOWN:
                result = onEventTrackDown(playerManager);
                break;
            case EVENT_PLAY_FADEIN:
                result = onEventPlayFadeIn(playerManager);
                break;
            case EVENT_CHANGE_IDS:
                result = onEventChangeIds(playerManager);
                break;
            case EVENT_CHANGE_VOLUME:
                result = onEventChangeVolume(playerManager);
                break;
            // Unknown ids leave result true, so they are dropped rather than re-queued.
            default:
                break;

            }

            // 処理できなかったイベントは保留する
            if (result == false) {
                // Handing the event back with pendingEvent keeps requests made during a seek, such
                // as a pause or track change, so they are handled once the seek finishes instead
                // of being lost.
                _eventFlags.pendingEvent(event);
            }
            
        }

        // The player is released only after the loop ends, and finishPlaying follows it, so the
        // callback sees a stopped player.
        playerManager.exit();

        invokeFinishPlaying(NO_ERROR);

    }

    /**
     * 初期化処理を行う。
     */
    private SongPlayerManager initialize(Context context) {

        // The completion and seek-complete listeners only set flags, so MediaPlayer callbacks
        // never drive the player directly; their work runs here in the loop.
        return new SongPlayerManager(context, _onCompleteListener, _onSeekListener);

    }

    /**
     * Not held back during a seek. Replaces the playing list, stores the playlist id used by later
     * play and resume calls, and reports the list as playerManager.getSongIds() returns it after
     * the set call rather than the list that was passed in.
     */
    private boolean onEventChangeIds(SongPlayerManager playerManager) {
        // パラメータ取得
        EventChangeIdsParam param = (EventChangeIdsParam) _eventFlags.getParameter(EVENT_CHANGE_IDS);

        if (param != null) {
            // ID一覧設定
            playerManager.setSongIdList(param.songIds, param.selectedId, param.shuffleTime);
            _currentPlaylistId = param.playlistId;

            // 設定結果を通知
            List<Long> songIds = playerManager.getSongIds();
            invokeChangeSongIdList(songIds);

        }

        return true;
    }

    /**
     * Plain play requests use the EVENT_PLAY parameter slot; initial play shares the same logic
     * through onPlay with its own slot.
     */
    private boolean onEventPlay(SongPlayerManager playerManager) {
        return onPlay(playerManager, EVENT_PLAY);
    }

    /**
     * Resolves the song, tells the callback it is prepared, plays it in SABI or normal mode,
     * records the resulting status, then reports startPlayingSong and the status, or
     * finishPlaying(ERROR_OTHER) on failure. It returns false only while a seek is pending, so a
     * failed play is consumed and not retried.
     */
    private boolean onPlay(SongPlayerManager playerManager, int event) {

        boolean result = true;

        if (_isWaitingSeekFinish) {
            return false;
        }

        // パラメータ取得
        EventPlayParam param = (EventPlayParam) _eventFlags.getParameter(event);
        if (param == null) {
            return true;
        }

        int songIndex = param.songIndex;
        long songId = param.songId;

        // songId -1 means "use the index". Example: parameter (index 3, id -1) takes the id stored
        // at index 3; an index with no song also gives -1 and the request is dropped.
        if (songId == -1) {
            // INDEXから曲を取得
            songId = playerManager.getSongIdFromIndex(songIndex);
            if (songId == -1) {
                return true;
            }
        }
        // The index is always recomputed from the id, so a stale index from the caller cannot
        // point at a different song than the id.
        songIndex = playerManager.getSongIndex(songId);
        // isResume depends on song, index and playlist together; in SABI mode it picks between
        // continuing the current song and starting from its SABI start.
        boolean isResume = playerManager.isResume(songIndex, songId, _currentPlaylistId);

        invokeStartPlayingSongPrepared(songId, songIndex, _currentPlaylistId, isResume);

        // 再生処理
        if (_sabiManager.getSabiMode()) {
            // SABIモード時
            result = playSongOnSabiMode(playerManager, songIndex, songId, isResume);
        } else {
            // 通常再生時
            result = playSongOnNormaMode(playerManager, songIndex, songId);
        }

        // The snapshot is stored before the result is checked, so the getters reflect the player
        // even after a failed play.
        long currentTimeCode = playerManager.getCurrentTimeCode();
        int currentStatus = playerManager.getCurrentStatus();

        _playStatusInfo.setSongId(songId);
        _playStatusInfo.setSongIndex(songIndex);
        _playStatusInfo.setTimeCode(currentTimeCode);
        _playStatusInfo.setPlayStatus(currentStatus);

        if (!result) {

            invokeFinishPlaying(ERROR_OTHER);
            return true;
        }
        else {

            invokeStartPlayingSong(songId, songIndex, _currentPlaylistId, isResume);
            invokeChangePlayingStatus(currentStatus, currentTimeCode);
        }

        return true;
    }

    private boolean onEventInitialPlay(SongPlayerManager playerManager) {
        if (_isWaitingSeekFinish) {
            return false;
        }
        return onPlay(playerManager, EVENT_INITIAL_PLAY);
    }

    /**
     * Two paths. Resume refreshes the SABI range and, only if the player is paused, starts it
     * muted with UNKNOWN_FADE_AREA and a short timeout so the timeout handler fades it in; an
     * already playing song is left alone. Otherwise the song is selected and seeked to its SABI
     * start, and play happens later in onEventSeekFinish.
     */
    private boolean playSongOnSabiMode(SongPlayerManager playerManager, int songIndex, long songId, boolean isResume) {

        boolean result = true;

        if (isResume) {
            // 再開再生の場合

            // 最新のSABI情報を取得
            Pair<Long, Long> sabiInfo = getSabiInfo(songId);
            if (sabiInfo != null) {
                _sabiManager.setSabiInfo(sabiInfo.first, sabiInfo.second, playerManager.getDuration());
            }

            int currentStatus = playerManager.getCurrentStatus();

            // 0: 停止中
            if (currentStatus == SongPlayerManager.STATUS_PAUSE) {
                // IDLE状態の場合プレイヤーを起動する

                // フェード処理用のタイムアウト時間をセット
                _eventFlags.setTimeout(FADE_IN_PERIOD);

                // ステータス更新
                _sabiFadeStatus = SABI_STATUS_UNKNOWN_FADE_AREA;

                // ボリュームを0にセットして再生
                playerManager.setVolume(0.0f);
                // Volume is set to 0 before play so the song starts silent and the SABI fade
                // raises it step by step.
                result = playerManager.play(songIndex, songId, _currentPlaylistId);
            }
        } else {
            // 通常再生の場合
            // 楽曲をセットしてSABI開始位置へシークする
            if (playerManager.setSongIndex(songIndex, songId, _currentPlaylistId, true) == false) {
                // 楽曲セット失敗
                result = false;
            } else {

                // SABI情報取得
                Pair<Long, Long> sabiInfo = getSabiInfo(songId);
                if (sabiInfo == null) {
                    // 失敗
                    result = false;
                } else {
                    // SABI情報セット
                    _sabiManager.setSabiInfo(sabiInfo.first, sabiInfo.second, playerManager.getDuration());

                    // シーク開始
                    result = playerManager.seek(sabiInfo.first);
                    if (result == false) {
                        // シークに失敗したらエラー
                        result = false;
                    } else {
                        // シーク中のイベントは処理しないのでフラグをセット
                        _isWaitingSeekFinish = true;

                        // ステータス更新
                        _sabiFadeStatus = SABI_STATUS_SEEK_FINISH_WAITING_TO_PLAY;
                    }
                }
            }
        } 

        return result;
    }

    /**
     * Normal mode needs no seek or fade state; the manager plays the song from wherever it
     * decides.
     */
    private boolean playSongOnNormaMode(SongPlayerManager playerManager, int songIndex, long songId) {
        return playerManager.play(songIndex, songId, _currentPlaylistId);
    }

    /**
     * Starts a fade-in and resumes the manager's current song at the fade's first volume,
     * shortening the timeout so each tick applies a step. The callbacks always get isResume true
     * here, and in SABI mode the status becomes UNKNOWN_FADE_AREA so the SABI fade is worked out
     * on the next tick too.
     */
    private boolean onEventPlayFadeIn(SongPlayerManager playerManager) {

        if (_isWaitingSeekFinish) {
            return false;
        }

        // フェードイン制御開始
        _fadeController.start(VolumeFadeControl.FADE_IN, FADE_IN_DURATION, FADE_IN_PERIOD);

        // ボリュームを変更
        playerManager.setVolume(_fadeController.getVolume());

        // フェード周期でタイムアウトさせる
        _eventFlags.setTimeout(FADE_IN_PERIOD);

        // 再生開始
        int songIndex = playerManager.getCurrentSongIndex();
        long songId = playerManager.getSongIdFromIndex(songIndex);
        invokeStartPlayingSongPrepared(songId, songIndex, _currentPlaylistId, true);
        boolean result = playerManager.play(songIndex, songId, _currentPlaylistId);

        int currentStatus = playerManager.getCurrentStatus();

        _playStatusInfo.setSongId(songId);
        _playStatusInfo.setSongIndex(songIndex);
        _playStatusInfo.setTimeCode(playerManager.getCurrentTimeCode());
        _playStatusInfo.setPlayStatus(currentStatus);

        if (!result) {

            invokeFinishPlaying(ERROR_OTHER);
        }
        else {

            long currentTimeCode = playerManager.getCurrentTimeCode();

            invokeStartPlayingSong(songId, songIndex, _currentPlaylistId, true);
            invokeChangePlayingStatus(currentStatus, currentTimeCode);

            // SABIモードかつ再生開始の場合ステータス更新
            if (_sabiManager.getSabiMode()) {
                // onEventTimeout takes the lower of the fade-in volume and the SABI volume, so
                // both fades can run together without one raising the sound above the other.
                _sabiFadeStatus = SABI_STATUS_UNKNOWN_FADE_AREA;
            }
        }
        return true;
    }

    /**
     * A failed pause is consumed quietly: no status is stored or reported and the event is not
     * retried.
     */
    private boolean onEventPause(SongPlayerManager playerManager) {

        boolean result = true;

        if (_isWaitingSeekFinish) {
            return false;
        }

        // 一時停止
        if ((result = playerManager.pause())) {
            long currentTimeCode = playerManager.getCurrentTimeCode();
            int currentStatus = playerManager.getCurrentStatus();

            _playStatusInfo.setTimeCode(currentTimeCode);
            _playStatusInfo.setPlayStatus(currentStatus);
            
            invokeChangePlayingStatus(currentStatus, currentTimeCode);

            if (_sabiManager.getSabiMode()) {
                // While paused no SABI volume steps are applied, because onEventTimeout only
                // adjusts SABI volume during playback, so the slower tick is enough.
                _eventFlags.setTimeout(WAIT_TIMEOUT);
            }
        }

        return true;
    }

    private boolean onEventSeek(SongPlayerManager playerManager) {
        return onSeek(playerManager, EVENT_SEEK);
    }

    private boolean onEventInitialSeek(SongPlayerManager playerManager) {
        if (_isWaitingSeekFinish) {
            return false;
        }
        return onSeek(playerManager, EVENT_INITIAL_SEEK);
    }

    /**
     * A songIndex other than -1 first switches to that song and reports it; if the switch fails,
     * finishPlaying(ERROR_OTHER) is sent and no seek happens. Then the seek goes to
     * param.position; a failed seek is consumed quietly, and on success the stored time code jumps
     * to the target before the player reaches it.
     */
    private boolean onSeek(SongPlayerManager playerManager, int event) {

        if (_isWaitingSeekFinish) {
            return false;
        }

        // パラメータ取得
        EventSeekParam param = (EventSeekParam) _eventFlags.getParameter(event);
        if (param == null) {
            return true;
        }

        // インデックス取得
        int songIndex = param.songIndex;

        if (songIndex != -1) {
            // インデックス指定時は曲も変更

            long songId = playerManager.getSongIdFromIndex(songIndex);
            
            invokeStartPlayingSongPrepared(songId, songIndex, _currentPlaylistId, true);
            // INDEXから曲を変更
            boolean result = playerManager.setSongIndex(songIndex, songId, _currentPlaylistId, false);
            long currentTimeCode = playerManager.getCurrentTimeCode();
            int currentStatus = playerManager.getCurrentStatus();

            _playStatusInfo.setSongId(songId);
            _playStatusInfo.setSongIndex(songIndex);
            _playStatusInfo.setTimeCode(currentTimeCode);
            _playStatusInfo.setPlayStatus(currentStatus);

            // Only an initial seek reloads the SABI range for the new song; a plain seek keeps the
            // range already held by _sabiManager.
            if ((event == EVENT_INITIAL_SEEK) && _sabiManager.getSabiMode()) {
                // 最新のSABI情報を取得
                Pair<Long, Long> sabiInfo = getSabiInfo(songId);
                if (sabiInfo != null) {
                    _sabiManager.setSabiInfo(sabiInfo.first, sabiInfo.second, playerManager.getDuration());
                }
            }

            if (!result) {
                invokeFinishPlaying(ERROR_OTHER);
                return true;
            }

            invokeStartPlayingSong(songId, songIndex, _currentPlaylistId, true);
            invokeChangePlayingStatus(currentStatus, currentTimeCode);

        }

        // シーク
        long seekTime = param.position;
        boolean result = playerManager.seek(seekTime);
        if (!result) {
            // 失敗
        }
        else {

            // The target is stored now because onEventTimeout will not overwrite the time code
            // until the seek finishes.
            _playStatusInfo.setTimeCode(seekTime);

            // シーク中のイベントは処理しないのでフラグをセット
            _isWaitingSeekFinish = true;
        }

        return true;
    }

    /**
     * Seek completions that arrive when no seek is pending are ignored. Otherwise the wait flag is
     * cleared so re-queued events can run, and the SABI waiting state or the track-down flag
     * decides what follows. Example: a SABI track change set WAITING_TO_PLAY, so the song now
     * plays muted and moves to UNKNOWN_FADE_AREA for the fade-in. finishSeek is reported in all
     * three cases and when none applies.
     */
    private boolean onEventSeekFinish(SongPlayerManager playerManager) {

        if (_isWaitingSeekFinish) {

            // シーク中フラグ解除
            _isWaitingSeekFinish = false;

            // The real player position replaces the target stored when the seek was requested.
            _playStatusInfo.setTimeCode(playerManager.getCurrentTimeCode());

            // シャッフルON時、連続再生リスト再設定によるINDEX変更の場合があるので最新の値を取得
            int songIndex = playerManager.getCurrentSongIndex();
            long songId = playerManager.getSongIdFromIndex(songIndex);

            if (_sabiFadeStatus == SABI_STATUS_SEEK_FINISH_WAITING_TO_PLAY) {
                playerManager.setVolume(0.0f);
                playerManager.play(songIndex, songId, _currentPlaylistId);
                doProcessSabiSeekFinish(playerManager);
            } else if (_sabiFadeStatus == SABI_STATUS_SEEK_FINISH_WAITING_TO_PAUSE) {
                playerManager.pause();
                doProcessSabiSeekFinish(playerManager);
            } else if (_playAftertrackDownToFront) {
                // The return value of play is not checked here; the status actually reached is
                // read back and reported.
                playerManager.play(songIndex, songId, _currentPlaylistId);

                // 再生後の状況をセット
                int currentStatus = playerManager.getCurrentStatus();
                long currentTimeCode = playerManager.getCurrentTimeCode();
                _playStatusInfo.setPlayStatus(currentStatus);
                _playStatusInfo.setTimeCode(currentTimeCode);
                invokeChangePlayingStatus(currentStatus, currentTimeCode);

                _playAftertrackDownToFront = false;
            }

            // Reports the manager's current song id, which may differ from the id stored before
            // the seek.
            invokeFinishSeek(playerManager.getCurrentSongId());

        }

        return true;

    }

    /**
     * Shared end of every SABI seek: the next timeout classifies the position from
     * UNKNOWN_FADE_AREA, volume is zeroed so the fade starts silent, and the real status is stored
     * and reported.
     */
    private void doProcessSabiSeekFinish(SongPlayerManager playerManager) {
        // SABI_STATUS_UNKNOWN_FADE_AREAに遷移する
        _sabiFadeStatus = SABI_STATUS_UNKNOWN_FADE_AREA;

        // フェード処理用のタイムアウト時間をセット
        _eventFlags.setTimeout(FADE_IN_PERIOD);

        playerManager.setVolume(0.0f);

        int playStatus = playerManager.getCurrentStatus();

        _playStatusInfo.setPlayStatus(playStatus);

        long timeCode = playerManager.getCurrentTimeCode();

        invokeChangePlayingStatus(playStatus, timeCode);
    }

    /**
     * User skip: isFinished false goes to getNextSongIndex, unlike a natural end of track.
     */
    private boolean onEventTrackUp(SongPlayerManager playerManager) {
        return trackUp(playerManager, false);
    }

    /**
     * Reached from the completion listener and from onEventTimeout when SABI playback leaves its
     * area. When the manager reports trouble the event is consumed without moving on.
     */
    private boolean onEventTrackEnd(SongPlayerManager playerManager) {

        if (playerManager.isTroubling()) {
            // 異常のとき
            // 次に進まずにだけ抜ける
            return true;
        }

        // リピートモードの設定に従い再生を行う
        return trackUp(playerManager, true);
    }

    /**
     * Finds the next song and whether it should play. isNextValid false sets STATUS_PAUSE, so the
     * next song is only selected, or in SABI mode seeked to its start and then paused.
     * finishPlayingSong for the old song is sent before the switch, even if the switch later
     * fails. In SABI mode the reported STATUS_PLAY precedes the real start, which
     * onEventSeekFinish reports after the seek.
     */
    private boolean trackUp(SongPlayerManager playerManager, boolean isFinished) {

        boolean result = true;

        if (_isWaitingSeekFinish) {
            return false;
        }

        // 次のトラックが存在するかを問い合わせる
        boolean isNextValid = playerManager.isNextValid(true);
        
        // 終了するトラックがあれば通知する
        invokeFinishPlayingSong(playerManager.getCurrentSongId());

        // 1: 再生中、0: 停止中
        int playStatus = isNextValid ? SongPlayerManager.STATUS_PLAY : SongPlayerManager.STATUS_PAUSE;

        int songIndex = playerManager.getNextSongIndex(isFinished);

        // 次トラックへ移行
        long songId = playerManager.getSongIdFromIndex(songIndex);
        if (_sabiManager.getSabiMode()) {
            // SABIモードの場合は楽曲をセットしてSABI開始位置へシークする

            // 最新のSABI情報を取得
            Pair<Long, Long> sabiInfo = getSabiInfo(songId);
            // With no SABI range the event is consumed and nothing changes, not even the stored
            // song.
            if (sabiInfo == null) {
                // 失敗
                return true;
            } else {
                // 再生通知
                invokeStartPlayingSongPrepared(songId, songIndex, _currentPlaylistId, false);
                
                // 楽曲セット
                result = playerManager.setSongIndex(songIndex, songId, _currentPlaylistId, isNextValid);

                // The SABI range is set only after the song is selected, because it is bounded by
                // playerManager.getDuration() of the new song.
                if (result) {
                    // SABI情報セット
                    _sabiManager.setSabiInfo(sabiInfo.first, sabiInfo.second, playerManager.getDuration());

                    // シーク開始
                    result = playerManager.seek(sabiInfo.first);
                    if (result == true) {
                        // シーク中のイベントは処理しないのでフラグをセット
                        _isWaitingSeekFinish = true;

                        // SABIステータス更新
                        if (playStatus == SongPlayerManager.STATUS_PLAY) {
                            // 再生を開始する場合
                            _sabiFadeStatus = SABI_STATUS_SEEK_FINISH_WAITING_TO_PLAY;
                        } else {
                            // 停止状態の場合
                            _sabiFadeStatus = SABI_STATUS_SEEK_FINISH_WAITING_TO_PAUSE;
                        }
                    }
                }
            }
        } else {

            // 再生通知
            invokeStartPlayingSongPrepared(songId, songIndex, _currentPlaylistId, false);

            // 通常再生のとき
            if (playStatus == SongPlayerManager.STATUS_PLAY) {
                // 再生を開始する場合
                // 同じ曲が指定された場合も再生を開始する
                result = playerManager.playAllowRestartSameSong(songIndex, songId, _currentPlaylistId);
            } else {
                // 停止状態の場合
                result = playerManager.setSongIndex(songIndex, songId, _currentPlaylistId, true);
            }
        }

        // 状態遷移を更新
        _playStatusInfo.setSongId(songId);
        _playStatusInfo.setSongIndex(songIndex);
        _playStatusInfo.setTimeCode(playerManager.getCurrentTimeCode());
        // A failed change is stored as paused, so the getters never report playback that did not
        // start.
        _playStatusInfo.setPlayStatus(result ? playStatus : SongPlayerManager.STATUS_PAUSE);

        if (!result) {

            invokeFinishPlaying(ERROR_OTHER);
            return true;
        }

        // In SABI mode this is reported while the seek is still pending; the real status comes
        // later from doProcessSabiSeekFinish.
        invokeStartPlayingSong(songId, songIndex, _currentPlaylistId, false);
        long timeCode = playerManager.getCurrentTimeCode();
        invokeChangePlayingStatus(playStatus, timeCode);

        return true;
    }

    /**
     * Chooses between rewinding and going back a song using the position relative to the song
     * start or SABI start. Past the limit it rewinds to 0 or the SABI start. Below it, with no
     * previous song, it pauses and rewinds; otherwise it switches to the previous song as if
     * playing. Example in SABI mode: time 65000 with start 60000 gives 5000, so it seeks back to
     * 60000.
     */
    private boolean onEventTrackDown(SongPlayerManager playerManager) {

        boolean result = true;

        if (_isWaitingSeekFinish) {
            return false;
        }

        // 再生位置を確認
        long currentTime = playerManager.getCurrentTimeCode();

        if (_sabiManager.getSabiMode()) {
            // SABIモード
            // 設定されているSABI再生範囲からの相対時間でチェックする
            currentTime -= _sabiManager.getSabiStart();
        }

        // 1: 再生中
        int playStatus = SongPlayerManager.STATUS_PLAY;

        // Example in normal mode: at 4500 the song rewinds to 0; at 1200 the previous song is
        // chosen.
        if (currentTime >= TRACK_DOWN_LIMIT) {
            // 指定値を超えていたら曲頭(SABIモードではSABIの再生開始位置)に戻す

            int currentStatus = playerManager.getCurrentStatus();

            long seekTime = 0;

            if (_sabiManager.getSabiMode()) {
                // In SABI mode the song is paused before the seek; WAITING_TO_PLAY later restarts
                // it muted so the fade-in runs again from the SABI start.
                result = playerManager.pause();
                seekTime = _sabiManager.getSabiStart();
            } else {
                // Normal-mode rewinds keep the player's state through the seek, so a paused song
                // needs this flag to start once the seek completes.
                if (currentStatus == SongPlayerManager.STATUS_PAUSE) {
                    // 停止中に曲頭にもどる場合、シーク終了後に再生開始するフラグを設定
                    _playAftertrackDownToFront = true;
                }
            }

            if (result) {
                result = playerManager.seek(seekTime);
            }

            // The target is stored even if the pause or seek failed; the failure then ends with
            // finishPlaying(ERROR_OTHER).
            _playStatusInfo.setTimeCode(seekTime);

            if (!result) {

                invokeFinishPlaying(ERROR_OTHER);
                return true;
            }
            
            // ステータス通知
            _isWaitingSeekFinish = true;

            if (_sabiManager.getSabiMode()) {
                if (playStatus == SongPlayerManager.STATUS_PAUSE) {
                    // シーク終了後にもう一度停止するフラグを設定
                    _sabiFadeStatus = SABI_STATUS_SEEK_FINISH_WAITING_TO_PAUSE;
                } else {
                    _sabiFadeStatus = SABI_STATUS_SEEK_FINISH_WAITING_TO_PLAY;
                }
            }

            // Reports the status read before the pause, with the seek target as the position.
            invokeChangePlayingStatus(currentStatus, seekTime);

        } else {
            // 指定値を超えていなかったら1曲前へ戻る

            // 前のトラックが存在するかを問い合わせる
            boolean isPrevValid = playerManager.isPreviousValid();

            // With no previous song the current one is paused and rewound to 0 or its SABI start,
            // and it stays paused after the seek.
            if (!isPrevValid) {
                // 自分に戻って来る場合
                result = playerManager.pause();
                if (!result) {
                    // 失敗した場合
                    return true;
                }

                long seekTime = 0;
                if (_sabiManager.getSabiMode()) {
                    seekTime = _sabiManager.getSabiStart();
                }

                result = playerManager.seek(seekTime);
                _playStatusInfo.setTimeCode(seekTime);
                _playStatusInfo.setPlayStatus(SongPlayerManager.STATUS_PAUSE);

                if (!result) {

                    invokeFinishPlaying(ERROR_OTHER);
                    return true;
                }

                // シーク中のイベントは処理しないのでフラグをセット
                _isWaitingSeekFinish = true;
                
                if (_sabiManager.getSabiMode()) {
                    _sabiFadeStatus = SABI_STATUS_SEEK_FINISH_WAITING_TO_PAUSE;
                }

                invokeChangePlayingStatus(SongPlayerManager.STATUS_PAUSE, seekTime);

            } else {

                // 終了するトラックがあれば通知する
                invokeFinishPlayingSong(playerManager.getCurrentSongId());

                // Same switch as trackUp, but always treated as playing, so the previous song
                // starts after its selection or SABI seek.
                int songIndex = playerManager.getPreviousSongIndex();

                // 前トラックへ移行
                long songId = playerManager.getSongIdFromIndex(songIndex);
                if (_sabiManager.getSabiMode()) {
                    // SABIモードの場合は楽曲をセットしてSABI開始位置へシークする

                    // 最新のSABI情報を取得
                    Pair<Long, Long> sabiInfo = getSabiInfo(songId);
                    // Unlike trackUp, a missing SABI range here counts as a failure and ends with
                    // finishPlaying(ERROR_OTHER).
                    if (sabiInfo == null) {
                        // 失敗
                        result = false;
                    } else {

                        // 楽曲セット 通知
                        invokeStartPlayingSongPrepared(songId, songIndex, _currentPlaylistId, false);
                        
                        // 楽曲セット
                        result = playerManager.setSongIndex(songIndex, songId, _currentPlaylistId, true);

                        if (result) {
                            // SABI情報セット
                            _sabiManager.setSabiInfo(sabiInfo.first, sabiInfo.second, playerManager.getDuration());

                            // シーク開始
                            result = playerManager.seek(sabiInfo.first);
                            if (result == true) {
                                // シーク中のイベントは処理しないのでフラグをセット
                                _isWaitingSeekFinish = true;

                                // SABIステータス更新
                                if (playStatus == SongPlayerManager.STATUS_PLAY) {
                                    // 再生を開始する場合
                                    _sabiFadeStatus = SABI_STATUS_SEEK_FINISH_WAITING_TO_PLAY;
                                } else {
                                    // 停止状態の場合
                                    _sabiFadeStatus = SABI_STATUS_SEEK_FINISH_WAITING_TO_PAUSE;
                                }
                            }
                        }
                    }
                } else {
                    // 通常再生のとき
                    // 次の曲を再生通知
                    invokeStartPlayingSongPrepared(songId, songIndex, _currentPlaylistId, false);

                    if (playStatus == SongPlayerManager.STATUS_PLAY) {
                        // 再生を開始する場合
                        // 同じ曲が指定された場合も再生を開始する
                        result = playerManager.playAllowRestartSameSong(songIndex, songId, _currentPlaylistId);

                    } else {
                        // 停止状態の場合
                        result = playerManager.setSongIndex(songIndex, songId, _currentPlaylistId, true);
                    }
                }

                // 状態遷移を更新
                _playStatusInfo.setSongId(songId);
                _playStatusInfo.setSongIndex(songIndex);
                _playStatusInfo.setTimeCode(playerManager.getCurrentTimeCode());
                _playStatusInfo.setPlayStatus(result ? playStatus : SongPlayerManager.STATUS_PAUSE);

                if (!result) {

                    invokeFinishPlaying(ERROR_OTHER);
                    return true;
                }

                // 次の曲を再生通知
                invokeStartPlayingSong(songId, songIndex, _currentPlaylistId, false);
                long timeCode = playerManager.getCurrentTimeCode();
                invokeChangePlayingStatus(playStatus, timeCode);
            }
        }

        return true;
    }

    /**
     * The position is read before stop() so the reported time code is the one playback stopped at.
     */
    private boolean onEventCanceled(SongPlayerManager playerManager) {

        // ステータス取得
        long currentTimeCode = playerManager.getCurrentTimeCode();

        // 停止
        playerManager.stop();

        int currentStatus = playerManager.getCurrentStatus();

        _playStatusInfo.setTimeCode(currentTimeCode);
        _playStatusInfo.setPlayStatus(currentStatus);
        
        invokeChangePlayingStatus(currentStatus, currentTimeCode);

        return true;
    }

    /**
     * Runs on every timeout tick, even during a seek. It takes one fade-in step, then in SABI mode
     * during playback checks the position: outside the SABI area the song counts as ended; in a
     * fade region the SABI fade starts once and its volume is read each tick; on leaving one the
     * volume resets to 1.0 once. Volumes above 1.0 mean no change, and the lower valid one wins.
     * Example: fade 0.4 with SABI 0.7 gives setVolume(0.4); fade idle (2.0) with SABI 0.3 gives
     * 0.3; both 2.0 give no call.
     */
    private boolean onEventTimeout(SongPlayerManager playerManager) {

        // ステータス取得
        long currentTimeCode = playerManager.getCurrentTimeCode();

        // 制限時間経過は、フェードイン中の音量変化処理と
        // SABIのフェード処理のために使用する

        // 1.0を超える値は音量変更なしを表す
        float volumeFade = 2.0f;
        float volumeSabi = 2.0f;
        long nextTimeout = -1;

        // 現在のボリュームを決定
        if (_fadeController.isFading()) {
            // フェードインフェードアウト中の場合
            volumeFade = _fadeController.getVolume();
            // Checked again after reading this step's volume; once the fade is no longer running
            // the tick returns to WAIT_TIMEOUT.
            if (!_fadeController.isFading()) {
                // 次回以降のタイムアウトを通常値に
                nextTimeout = WAIT_TIMEOUT;
            }
        }

        // 1: 再生中
        boolean isPlaying = playerManager.getCurrentStatus() == SongPlayerManager.STATUS_PLAY;

        // Seeks waiting to finish are skipped because their position is not yet at the SABI start
        // and would wrongly look like leaving the area; UNKNOWN_FADE_AREA matches neither region
        // state, so the first tick after a start always picks a region.
        if (isPlaying && _sabiManager.getSabiMode()
                && _sabiFadeStatus != SABI_STATUS_SEEK_FINISH_WAITING_TO_PLAY
                && _sabiFadeStatus != SABI_STATUS_SEEK_FINISH_WAITING_TO_PAUSE) {
            
            // ボリューム調整
            if (_sabiManager.isSabiArea(currentTimeCode)) {
                // SABI INエリア、または、SABI OUTエリアの中

                // ボリューム取得
                int fadeType = _sabiManager.getSabiFadeType(currentTimeCode);
                if (fadeType != VolumeFadeControl.FADE_IDLE) {
                    if (_sabiFadeStatus != SABI_STATUS_IN_FADE_AREA) {
                        // 次回のタイムアウト時間を更新
                        nextTimeout = FADE_IN_PERIOD;

                        // フェード開始
                        _sabiFadeStatus = SABI_STATUS_IN_FADE_AREA;
                        _sabiManager.start(fadeType);
                    }
                    volumeSabi = _sabiManager.getVolume(currentTimeCode);
                } else {
                    if (_sabiFadeStatus != SABI_STATUS_OUT_FADE_AREA) {
                        // 次回のタイムアウト時間を更新
                        nextTimeout = WAIT_TIMEOUT;

                        volumeSabi = 1.0f;
                        _sabiFadeStatus = SABI_STATUS_OUT_FADE_AREA;
                    }
                }
            } else {
                // SABIエリアの中でない場合は一番最後か最初まで飛んでいるので
                // 再生終了とみなす
                onEventTrackEnd(playerManager);
                // TrackUpした後なので次回のタイムアウト時間を設定
                nextTimeout = WAIT_TIMEOUT;
            }
        }

        // setVolume runs only when at least one source gave a real level; otherwise a manual
        // volume change stays in place.
        if (volumeFade <= 1.0f || volumeSabi <= 1.0f) {
            // ボリューム変更
            playerManager.setVolume(Math.min(volumeFade, volumeSabi));
        }

        if (nextTimeout != -1) {
            _eventFlags.setTimeout(nextTimeout);
        }

        // Keeps the seek target stored by the seek handlers visible to the getters until
        // onEventSeekFinish stores the real position.
        if (!_isWaitingSeekFinish) {
            // シーク中は時間を更新しない
            _playStatusInfo.setTimeCode(currentTimeCode);
        }

        return true;
    }

    /**
     * Deferred during a seek; a missing parameter or an unchanged mode leaves the player
     * untouched.
     */
    private boolean onEventRepeatMode(SongPlayerManager playerManager) {

        if (_isWaitingSeekFinish) {
            return false;
        }

        Integer repeatMode = (Integer) _eventFlags.getParameter(EVENT_REPEAT_MODE);
        if (repeatMode == null) {
            // 何もしない
        }
        else if (playerManager.getRepeatMode() != repeatMode) {
            playerManager.setRepeatMode(repeatMode);
        }

        return true;
    }

    /**
     * Deferred during a seek and ignored when the mode does not change. The index is read back
     * after setShuffleMode because reshuffling can move the current song. The new list and the
     * current song are then reported again, with startPlayingSong getting the resume flag that
     * isResume computes.
     */
    private boolean onEventShuffleMode(SongPlayerManager playerManager) {

        if (_isWaitingSeekFinish) {
            return false;
        }

        // パラメータ取得
        EventShuffleModeParam param = (EventShuffleModeParam) _eventFlags.getParameter(EVENT_SHUFFLE_MODE);
        if (param == null) {
            return true;
        }

        boolean mode = param.shuffleMode;
        long shuffleTime = param.shuffleTime;

        if (playerManager.getShuffleMode() == mode) {
            return true;
        }

        playerManager.setShuffleMode(mode, shuffleTime);

        int songIndex = playerManager.getCurrentSongIndex();
        _playStatusInfo.setSongIndex(songIndex);

        // 変更したリストを通知
        List<Long> songIdList = playerManager.getSongIds();
        invokeChangeSongIdList(songIdList);

        // 曲の所持している再開情報の通知
        // シャッフルON時、連続再生リスト再設定によるINDEX変更の場合があるので最新の値を取得
        long songId = playerManager.getCurrentSongId();

        invokeStartPlayingSongPrepared(songId, songIndex, _currentPlaylistId, true);
        boolean isResume = playerManager.isResume(songIndex, songId, _currentPlaylistId);

        invokeStartPlayingSong(songId, playerManager.getCurrentSongIndex(),_currentPlaylistId, isResume);

        return true;
    }

    /**
     * The enable or disable step runs while _sabiManager still reports the old mode, and
     * setSabiMode follows it; if the parameter matches the current mode nothing happens.
     */
    private boolean onEventSabiMode(SongPlayerManager playerManager) {

        if (_isWaitingSeekFinish) {
            return false;
        }

        // パラメータ取得
        Boolean sabiMode = (Boolean) _eventFlags.getParameter(EVENT_SABI_MODE);
        if (sabiMode == null) {
            return true;
        }

        if (_sabiManager.getSabiMode() != sabiMode) {
            if (sabiMode) {
                // SABIモードをOFF→ONにする
                enableSabiMode(playerManager);
            } else {
                // SABIモードをON→OFFにする
                disableSabiMode(playerManager);
            }
            _sabiManager.setSabiMode(sabiMode);
        }
        return true;
    }

    /**
     * Loads the current song's SABI range, using (0, 30000) when there is no song or no range,
     * then pauses and seeks to the range start. The WAITING_TO_PLAY state makes onEventSeekFinish
     * play the song muted and fade it in, so enabling SABI mode resumes playback even if the song
     * was paused.
     */
    private void enableSabiMode(SongPlayerManager playerManager) {

        // 再生曲IDを取得
        long currentSongId = playerManager.getCurrentSongId();
        Pair<Long, Long> sabiInfo = null;
        if (currentSongId == -1) {
            // 曲が無い場合はSABI情報をデフォルト値に設定する
            sabiInfo = new Pair<Long, Long>(0l, 30000l);
        } else {
            // SABI情報取得
            sabiInfo = getSabiInfo(currentSongId);
            if (sabiInfo == null) {
                sabiInfo = new Pair<Long, Long>(0l, 30000l);
            }
        }

        // SABI情報セット
        _sabiManager.setSabiInfo(sabiInfo.first, sabiInfo.second, playerManager.getDuration());

        // SABIの先頭に戻す

        // 一時停止
        boolean result = playerManager.pause();
        if (!result) {
            invokeFinishPlaying(ERROR_OTHER);
            return;
        }

        // シーク
        result = playerManager.seek(sabiInfo.first);
        if (!result) {
            invokeFinishPlaying(ERROR_OTHER);
        } else {
            _isWaitingSeekFinish = true;

            // ステータス更新
            _sabiFadeStatus = SABI_STATUS_SEEK_FINISH_WAITING_TO_PLAY;
        }
    }

    /**
     * Reads SABI_START and SABI_DURATION for one song through QueryUtils; anything but exactly one
     * row gives (0, 30000), and a stored start of -1 or duration of 0 counts as unset. Example: a
     * row (-1, 45000) gives (0, 30000); a row (62000, 20000) is returned as is. Values are read
     * with getInt, so they are held as int-sized numbers, and the cursor is closed in finally on
     * every path.
     */
    private Pair<Long, Long> getSabiInfo(long songId) {
        ContentResolver resolver = _context.getContentResolver();
        Cursor c = null;

        try {
            String[] projection = new String[] { "SABI_START", "SABI_DURATION" };
            c = QueryUtils.queryWithoutId(resolver, MoodsColumns.CONTENT_URI,
                    projection, "SONG_ID=?", new String[] { String.valueOf(songId) }, null);

            if (c == null || c.getCount() != 1 || !c.moveToFirst()) return new Pair<Long, Long>(0l, 30000l);
            
            // SABI情報を取得
            long sabiStart = c.getInt(c.getColumnIndex("SABI_START"));
            long sabiDuration = c.getInt(c.getColumnIndex("SABI_DURATION"));

            // 初期値だった場合
            if (sabiStart == -1 || sabiDuration == 0) {
                sabiStart = 0;
                sabiDuration = 30000;
            }
            return new Pair<Long, Long>(sabiStart, sabiDuration);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Only volume and state are reset; no seek is made, so playback continues from its current
     * position at full volume.
     */
    private void disableSabiMode(SongPlayerManager playerManager) {
        
        // ボリュームを元に戻す
        playerManager.setVolume(1.0f);

        // SABIステータス更新
        _sabiFadeStatus = SABI_STATUS_IDLE;
    }

    /**
     * Not deferred during a seek. Reacts only when SABI mode is on and the edited song is the
     * current one, and only if its stored range changed. It then pauses a playing song, loads the
     * new range and seeks to its start, keeping the earlier play or pause state through the
     * WAITING_TO_ states.
     */
    private boolean onEventSabiChanged(SongPlayerManager playerManager) {
        
        // SABIモードでない場合は何もしない
        if (!_sabiManager.getSabiMode()) {
            return true;
        }

        // 更新対象のIDを取得
        Long changedSongId = (Long) _eventFlags.getParameter(EVENT_SABI_UPDATED);
        if (changedSongId == null) {
            return true;
        }

        long currentSongId = playerManager.getCurrentSongId();
        // changedSongId is a Long; comparing it with the long current id unboxes it, so this is a
        // numeric comparison, not a reference check.
        if (currentSongId == -1 || changedSongId != currentSongId) {
            // 再生中以外の楽曲の編集時はなにもしない
            return true;
        }

        // 現在のSABI情報を取得
        Pair<Long, Long> sabiInfo = getSabiInfo(changedSongId);

        // 現在のSABI情報
        long currentSabiStart = _sabiManager.getSabiStart();
        long currentSabiDuration = _sabiManager.getSabiDuration();

        // The boxed values in the Pair unbox against the long fields, so equal numbers count as
        // unchanged and playback goes on.
        if (sabiInfo.first == currentSabiStart && sabiInfo.second == currentSabiDuration) {
            // 前回の再生時と変わっていない場合は修正なしとみなし再生を続ける
            return true;
        }

        int currentStatus = playerManager.getCurrentStatus();

        // 1: 再生中
        if (currentStatus == SongPlayerManager.STATUS_PLAY) {
            // 一時停止
            boolean result = playerManager.pause();
            // A failed pause leaves the old range in place and drops this update.
            if (!result) {
                return true;
            }
        }

        // SABI情報セット
        _sabiManager.setSabiInfo(sabiInfo.first, sabiInfo.second, playerManager.getDuration());

        // シーク開始
        boolean result = playerManager.seek(sabiInfo.first);
        if (result) {
            // シーク中のイベントは処理しないのでフラグをセット
            _isWaitingSeekFinish = true;

            // SABIステータス更新
            if (currentStatus == SongPlayerManager.STATUS_PLAY) {
                // 再生中の場合は、シーク完了後も再生する
                _sabiFadeStatus = SABI_STATUS_SEEK_FINISH_WAITING_TO_PLAY;
            } else {
                // 停止中の場合は、停止のまま
                _sabiFadeStatus = SABI_STATUS_SEEK_FINISH_WAITING_TO_PAUSE;
            }
        }

        return true;
    }

    /**
     * Not deferred during a seek. The level goes straight to the player, and a later timeout can
     * replace it while a fade-in or SABI fade is running.
     */
    private boolean onEventChangeVolume(SongPlayerManager playerManager) {
        // パラメータ取得
        Float volume = (Float) _eventFlags.getParameter(EVENT_CHANGE_VOLUME);
        if (volume == null) {
            AppLog.d(TAG, "The parameter is invalid.");
        } else {
            playerManager.setVolume(volume);
        }
        return true;
    }
    
    /** 再生処理開始を通知する。 */
    private void invokeStartPlaying() {
        // Every invoke helper checks for a null Callback, so building the runnable without one
        // just silences notifications.
        if (_callback != null) {
            _callback.startPlaying();
        }
    }

    /** 再生曲の変更通知を行う。 */
    private void invokeStartPlayingSong(long songId, int songIndex, long playlistId, boolean isResume) {
        if (_callback != null) {
            _callback.startPlayingSong(_context, songId, songIndex, playlistId, isResume);
        }
    }

    /** 再生曲の変更通知を行う。 */
    private void invokeStartPlayingSongPrepared(long songId, int songIndex, long playlistId, boolean isResume) {
        if (_callback != null) {
            _callback.startPlayingSongPrepared(_context, songId, songIndex, playlistId, isResume);
        }
    }

    /** 再生ステータスの変更通知を行う。 */
    private void invokeChangePlayingStatus(int status, long timeCode) {
        if (_callback != null) {
            _callback.changePlayingStatus(status, timeCode);
        }
    }

    /** 再生中の曲が終了したことを通知する。 */
    private void invokeFinishPlayingSong(long songId) {
        if (_callback != null) {
            _callback.finishPlayingSong(songId);
        }
    }

    /** 再生処理終了を通知する。 */
    private void invokeFinishPlaying(int error) {
        if (_callback != null) {
            _callback.finishPlaying(error);
        }
    }

    /** 連続再生リストの変更通知を行う。 */
    private void invokeChangeSongIdList(List<Long> songIdList) {
        // Null or empty lists are never reported, so listeners keep the last non-empty list.
        if (_callback == null || songIdList == null || songIdList.size() <= 0) return;
        // long[]に詰めなおす
        long[] songIdArray = new long[songIdList.size()];
        // Each element is unboxed into the primitive array the Callback takes; a null element in
        // the list would throw here.
        for(int i=0; i<songIdArray.length; ++i) {
            songIdArray[i] = songIdList.get(i);
        }
        _callback.changeSongIdList(songIdArray);
    }

    /** 連続再生リスト再設定を要求する。 */
    private class EventChangeIdsParam {
        public List<Long> songIds;
        public long selectedId;
        /** 連続再生対象のプレイリストID */
        public long playlistId;
        public long shuffleTime;
   }

    /**
     * The list, selected song, playlist and shuffle time travel together in one parameter and take
     * effect in onEventChangeIds.
     */
    public void changeSongIds(List<Long> songIds, long songId, long playlistId, long shuffleTime) {

        EventChangeIdsParam param = new EventChangeIdsParam();
        param.songIds = songIds;
        param.selectedId = songId;
        param.playlistId = playlistId;
        param.shuffleTime = shuffleTime;

        _eventFlags.setFlag(EVENT_CHANGE_IDS, param);
    }

    /** 再生要求を行う。 */
    private class EventPlayParam {
        public int songIndex;
        public long songId;
    }

    /**
     * Replays the song stored in PlayStatusInfo; onPlay prefers the id, so the stored index
     * matters only when the id is -1.
     */
    public void playAsync() {
        EventPlayParam param = new EventPlayParam();
        param.songIndex = _playStatusInfo.getSongIndex();
        param.songId = _playStatusInfo.getSongId();

        _eventFlags.setFlag(EVENT_PLAY, param);
    }

    /**
     * Passing songId -1 makes onPlay pick the song by songIndex.
     */
    public void playAsync(int songIndex, long songId) {
        EventPlayParam param = new EventPlayParam();
        param.songIndex = songIndex;
        param.songId = songId;

        _eventFlags.setFlag(EVENT_PLAY, param);
    }

    /** 再生要求を行う(初回再生用)。 */
    public void initialPlayAsync(int songIndex, long songId) {
        EventPlayParam param = new EventPlayParam();
        param.songIndex = songIndex;
        param.songId = songId;

        _eventFlags.setFlag(EVENT_INITIAL_PLAY, param);
    }

    /** 一時停止要求をを行う。 */
    public void pauseAsync() {
        _eventFlags.setFlag(EVENT_PAUSE);
    }

    /** シーク要求を行う。 */
    private class EventSeekParam {
        public int songIndex;
        public long position;
    }
    
    /**
     * songIndex -1 seeks within the current song; any other index switches to that song before
     * seeking to msec.
     */
    public void seekAsync(int songIndex, long msec) {
        EventSeekParam param = new EventSeekParam();
        param.songIndex = songIndex;
        param.position = msec;

        _eventFlags.setFlag(EVENT_SEEK, param);
    }

    /** (初回再生用)シーク要求を行う。 */
    public void initialSeekAsync(int songIndex, long msec) {
        EventSeekParam param = new EventSeekParam();
        param.songIndex = songIndex;
        param.position = msec;

        _eventFlags.setFlag(EVENT_INITIAL_SEEK, param);
    }

    /** シーク処理終了を通知する。 */
    private void invokeFinishSeek(long songId) {
        if (_callback != null) {
            _callback.finishSeek(songId);
        }
    }

    /** リピートモード変更要求を行う。 */
    public void setRepeatMode(int repeatMode) {
        // The boxed type here must match the cast in onEventRepeatMode, likewise for the Boolean,
        // Long and Float parameters below; a mismatch would throw ClassCastException on the loop
        // thread.
        _eventFlags.setFlag(EVENT_REPEAT_MODE, Integer.valueOf(repeatMode));
    }

    /** シャッフルモード変更要求を行う。 */
    private class EventShuffleModeParam {
        public boolean shuffleMode;
        public long shuffleTime;
    }

    public void setShuffleMode(boolean shuffleMode, long shuffleTime) {
        EventShuffleModeParam param = new EventShuffleModeParam();
        param.shuffleMode = shuffleMode;
        param.shuffleTime = shuffleTime;

        _eventFlags.setFlag(EVENT_SHUFFLE_MODE, param);
    }

    /** SABIモード変更要求を行う。 */
    public void setSabiMode(boolean sabiMode) {
        _eventFlags.setFlag(EVENT_SABI_MODE, Boolean.valueOf(sabiMode));
    }

    /** トラックアップ要求を行う。 */
    public void trackUpAsync() {
        _eventFlags.setFlag(EVENT_TRACKUP);
    }

    /** トラックダウン要求を行う。 */
    public void trackDownAsync() {
        _eventFlags.setFlag(EVENT_TRACKDOWN);
    }

    /** フェードイン再生を要求する。 */
    public void playFadeInAsync() {
        _eventFlags.setFlag(EVENT_PLAY_FADEIN);
    }

    /** SABI情報更新を通知する。 */
    public void updateSabiInfo(long songId) {
        // onEventSabiChanged reloads the range only if songId is the song currently loaded and
        // SABI mode is on.
        _eventFlags.setFlag(EVENT_SABI_UPDATED, Long.valueOf(songId));
    }

    /** ボリューム変更を要求する。 */
    public void changeVolumeAsync(float level) {
        _eventFlags.setFlag(EVENT_CHANGE_VOLUME, Float.valueOf(level));
    }

    /** 再生曲IDを取得する。但し、シーク中の場合は古い値になる場合がある。 */
    public long getCurrentSongId() {
        // Values are written by the handlers on the thread running run(); each getter locks on its
        // own, so an id and index read in two calls can come from different updates.
        return _playStatusInfo.getSongId();
    }

    /** 再生曲のIndexを取得する。但し、シーク中の場合は古い値になる場合がある。 */
    public int getCurrentSongIndex() {
        return _playStatusInfo.getSongIndex();
    }

    /** 再生位置を取得する。但し、シーク中の場合は古い値になる場合がある。 */
    public long getCurrentTimeCode() {
        return _playStatusInfo.getTimeCode();
    }

    /** 再生ステータスを取得する。但し、シーク中の場合は古い値になる場合がある。 */
    public int getCurrentPlayStatus() {
        return _playStatusInfo.getPlayStatus();
    }

    /** 現在の再生状態を保持するクラス */
    class PlayStatusInfo {
        private long _songId = -1;
        private int _songIndex = 0;
        private long _timeCode = 0;
        private int _status = 0;

        public synchronized void setSongId(long songId) {
            _songId = songId;
        }
        public synchronized void setSongIndex(int songIndex) {
            _songIndex = songIndex;
        }
        public synchronized void setTimeCode(long timeCode) {
            _timeCode = timeCode;
        }
        public synchronized void setPlayStatus(int status) {
            _status = status;
        }
        public synchronized long getSongId() {
            return _songId;
        }
        public synchronized int getSongIndex() {
            return _songIndex;
        }
        public synchronized long getTimeCode() {
            return _timeCode;
        }
        public synchronized int getPlayStatus() {
            return _status;
        }
    }

    /** 再生完了リスナー */
    private final MediaPlayer.OnCompletionListener _onCompleteListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Only posts EVENT_TRACKEND; the work runs in the loop, which may ignore it when the
            // manager reports trouble.
            _eventFlags.setFlag(EVENT_TRACKEND);
        }
    };

    /** シーク完了リスナー */
    private final MediaPlayer.OnSeekCompleteListener _onSeekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Posting EVENT_SEEK_FINISH clears _isWaitingSeekFinish in the loop, which lets the
            // events deferred during the seek run again.
            _eventFlags.setFlag(EVENT_SEEK_FINISH);
        }
    };

}
