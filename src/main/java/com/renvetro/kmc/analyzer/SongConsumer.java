/*
 * Runs as the analysis side of a producer/consumer pair: it blocks on a shared EventFlags object,
 * and each data event makes it read every pending row still marked unanalyzed in the
 * analyzing-songs table and analyze those songs one at a time with a SoundAnalyzer. For each song,
 * the row is first marked as analyzing and the analyzer is prepared and started. Its progress is
 * then polled once a second into a ProgressManager, which other threads read through getProgress,
 * getCurrentSongId and isValid. A successful song gets a mood row and an analyzed status; a song
 * that cannot be prepared or started gets a not-analyzed mood row and a failed status. Callback
 * methods report each file's start and end and, once per run, the overall result with the number
 * of songs analyzed successfully.
 */
package com.renvetro.kmc.analyzer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.renvetro.kmc.provider.AnalyzingSongsColumns;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.EventFlags;
import com.renvetro.kmc.tools.MoodsUtils;
import com.renvetro.kmc.tools.QueryUtils;

import java.io.File;

/**
 * 音楽分析保留データの音声分析を行うRunnable実装クラス
 */
public class SongConsumer implements Runnable {
    // ログ用
    private static final String TAG = SongConsumer.class.getSimpleName();
    /**
     * Columns read from each pending row; analyzeSongs looks them up by name, so a name left out
     * here would make getColumnIndex return -1.
     */
    private static final String[] PROJECTION_ANALYZE = {
            "SONG_ID",
            "PATH",
            "TITLE",
            "ARTIST",
            "ALBUM",
            "ALBUM_ID",
            "TRACK",
            "DURATION",
            "GENRE",
    };
    /**
     * Matches only rows still in the unanalyzed state, so rows this class has already moved to
     * analyzing, analyzed or failed are not picked up again on later passes.
     */
    private static final String SELECTION_ANALYZE = "STATUS=?";
    private static final String SELECTION_CONTENT_ID = "SONG_ID=?";
    private static final String[] PROJECT_CONTENT_ID = { "_id" };
    /**
     * Durations are in milliseconds; a song longer than MIN_ANALYZE_DURATION is analyzed for half
     * its length, capped at MAX_ANALYZE_DURATION.
     */
    private static final int    MIN_ANALYZE_DURATION            = 40000; // ms 40秒
    private static final int    MAX_ANALYZE_DURATION            = 180000; // ms 180秒

    private final ContentResolver _resolver;
    private final Callback        _callback;
    private final EventFlags      _eventFlags;
    private final boolean         _isPinpoint;
    /**
     * Read by other threads through the public getters; every access to its state goes through the
     * manager's own lock.
     */
    private ProgressManager       _progress         = null;
    /**
     * Counts the songs analyzed successfully in the current run. It is reset when run starts,
     * passed as the index to onStartFile and reported in onFinish. Failed songs do not raise it,
     * so a failed song and the song after it get the same index.
     */
    private int                   _analyzingCounter = 0;

    /**
     * The context is used only to take its ContentResolver; isPinpoint makes every song start with
     * zero seconds instead of the length-based value.
     */
    public SongConsumer(Context context, EventFlags eventFlags, boolean isPinpoint, Callback callback) {
        _resolver = context.getContentResolver();
        _callback = callback;
        _eventFlags = eventFlags;
        _isPinpoint = isPinpoint;
        _progress = new ProgressManager();
    }

    @Override
    public void run() {
        // Without a resolver nothing can be queried, so the run ends at once with RESULT_NG and a
        // count of zero, and the progress data is never marked valid.
        if (_resolver == null) {
            invokeFinish(Callback.RESULT.RESULT_NG, 0);
        } else {
            _analyzingCounter = 0;

            // From here until setValid(false) after the loop, isValid reports true to other
            // threads.
            _progress.setValid(true);

            SoundAnalyzer analyzer = new SoundAnalyzer();
            boolean isLoop = true;
            com.renvetro.kmc.analyzer.SongConsumer.Callback.RESULT result = Callback.RESULT.RESULT_OK;

            // Each EVENT_SET_DATA triggers a fresh query of all unanalyzed rows, so songs stored
            // between events are handled by whichever pass runs next.
            while (isLoop == true) {
                int event = _eventFlags.waitFlagEternally();

                switch (event) {
                // 解析終了イベント
                case SongProducer.EVENT_END:
                    // One last pass picks up rows inserted before the end event. If that pass is
                    // interrupted, it is reported as a cancel.
                    if (analyzeSongs(analyzer) == false) {
                        result = Callback.RESULT.RESULT_CANCEL;
                    }
                    isLoop = false;
                    break;

                // 解析イベント
                case SongProducer.EVENT_SET_DATA:
                    // analyzeSongs returns false only when the wait for the analyzer is
                    // interrupted, and that ends the loop as a cancel.
                    isLoop = analyzeSongs(analyzer);
                    if( isLoop == false ) {
                    	result = Callback.RESULT.RESULT_CANCEL;
                    }
                    break;

                // キャンセルイベント
                case EventFlags.FLAG_THREAD_INTERRUPTED:
                    result = Callback.RESULT.RESULT_CANCEL;
                    isLoop = false;
                    break;

                // 上記以外、何か異常が起きたとみなしエラーで終了
                default:
                    AppLog.d(TAG, ">>>>>>>>>> Invalid event <<<<<<<<<<");
                    result = Callback.RESULT.RESULT_NG;
                    isLoop = false;
                    break;
                }
            }

            // The analyzer is destroyed once, after the loop, whatever the result. Only after that
            // is the progress data marked invalid and the final callback sent.
            analyzer.destroy();

            _progress.setValid(false);

            invokeFinish(result, _analyzingCounter);
        }
    }

    /**
     * 音声分析を実施
     * @param analyzer native音声分析クラスのラッパーインスタンス
     * @return キャンセルされた場合にfalse、それ以外はtrue
     */
    private boolean analyzeSongs(SoundAnalyzer analyzer) {
        Cursor cursor = null;

        try {
            // One query reads every row still marked unanalyzed; the finally block closes the
            // cursor on every exit, including the early return on cancel.
            cursor = QueryUtils.queryWithoutId(
                    _resolver,
                    AnalyzingSongsColumns.CONTENT_URI,
                    PROJECTION_ANALYZE,
                    SELECTION_ANALYZE,
                    new String[] { String.valueOf(AnalyzingSongsColumns.STATUS_UNANALYZED) },
                    null);
            // 分析するレコードが存在しない場合は終了
            if (cursor == null || false == cursor.moveToFirst()) {
                // An empty or missing result is a normal outcome and not a cancel, so run keeps
                // waiting for events.
                return true;
            }

            do {
                // 分析対象となる楽曲情報を取得
                long    songId   = cursor.getLong(cursor.getColumnIndex("SONG_ID"));
                String  path     = cursor.getString(cursor.getColumnIndex("PATH"));
                String  title    = cursor.getString(cursor.getColumnIndex("TITLE"));
                String  artist   = cursor.getString(cursor.getColumnIndex("ARTIST"));
                String  album    = cursor.getString(cursor.getColumnIndex("ALBUM"));
                long    albumId  = cursor.getLong(cursor.getColumnIndex("ALBUM_ID"));
                int     trackNo  = cursor.getInt(cursor.getColumnIndex("TRACK"));
                long    duration = cursor.getLong(cursor.getColumnIndex("DURATION"));
                String  genre    = cursor.getString(cursor.getColumnIndex("GENRE"));
                // The genre from the pending row is later passed to analyzer.prepare together with
                // the path and the duration.
                SongInfoForAnalyzing song = new SongInfoForAnalyzing(
                        songId,
                        path,
                        title,
                        genre,
                        artist,
                        album,
                        albumId,
                        trackNo,
                        duration);

                // カラムIDを取得
                long id = getContentId(song.getId());

                // レコードが無い場合は何もしない
                if (id == -1) {
                    // In a do-while, continue jumps to the moveToNext condition, so a song without
                    // exactly one pending row is skipped rather than retried. No callback is sent
                    // for it.
                    continue;
                }

                // 処理を開始する前に分析中に更新しておく
                updateAnalyzingRecord(id,
                                      AnalyzingSongsColumns.STATUS_ANALYZING,
                                      0,
                                      0,
                                      30000);

                // 進捗制御部の値を初期化
                _progress.init(song.getId(), _analyzingCounter);

                // 解析の開始をコール
                invokeStartFile(song, _analyzingCounter);

                // 分析の準備
                boolean result = analyzer.prepare(song.getPath(), song.getGenre(), duration);
                // A prepare failure is recorded like any unusable song: a not-analyzed mood row, a
                // failed status and onFinishFile, without raising the success counter.
                if (result == false) {
                    // 準備できないものは失敗の扱い
                    failedAnalyzing(id, song);
                } else {
                    // Seconds to analyze are derived from the song length. 300000 ms is halved to
                    // 150000 and started as 150. 400000 halves to 200000 and is capped at 180000,
                    // giving 180. 30000 is not above the minimum and gives 30. The division by
                    // 1000 truncates, so 41000 halves to 20500 and gives 20.
                    long analyzeDuration; // ms
                    // In pinpoint mode the length rule is not applied and start receives 0.
                    if (_isPinpoint) {
                        analyzeDuration = 0;
                    } else {
                        analyzeDuration = song.getDuration();

                        if (analyzeDuration > MIN_ANALYZE_DURATION) {
                            analyzeDuration = analyzeDuration / 2;
                            if (analyzeDuration > MAX_ANALYZE_DURATION) {
                                analyzeDuration = MAX_ANALYZE_DURATION;
                            }
                        }
                    }

                    // 分析開始
                    result = analyzer.start((int)(analyzeDuration / 1000));
                    if (result == false) {
                        failedAnalyzing(id, song);
                    } else {
                        // Starting at -1 makes the first reading, even 0, reach the
                        // ProgressManager; later readings are written only when they change.
                        int oldProgress = -1;
                        // スレッドが分析が終わるまで待つ
                        while (analyzer.isRunning() == true) {
                            int progress = analyzer.getProgress();
                            if (progress != oldProgress) {
                                oldProgress = progress;
                                // 進捗制御部に現在の進捗値をセット
                                _progress.setProgress(progress);
                            }
                            // Because polling happens once a second, the progress other threads
                            // see can trail the analyzer by up to that long.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // Thread.interrupted() clears the interrupt flag, the running
                                // analysis is cancelled, and returning false makes run stop with
                                // RESULT_CANCEL.
                                Thread.interrupted();
                                analyzer.cancel();
                                // キャンセルにより終了
                                return false;
                            }
                        }
                        // 分析完了時は進捗を100にする
                        _progress.setProgress(100);
                        // 結果を取得する
                        int Mood = analyzer.getMood();
                        // These results are read only after isRunning turns false. The detail mood
                        // is then mapped to its summary group by MoodsUtils.
                        int sabiStart = analyzer.getSabiPosition();
                        int summaryMoodId = MoodsUtils.getSummaryMoodId(Mood);

                        AppLog.d(TAG, "TITLE: " + song.getTitle() + ", Mood: " + Mood + ", sabiStart: "
                                + sabiStart);

                        // 結果保存
                        ContentValues values = new ContentValues();
                        // The result row repeats the song metadata and adds the file's
                        // last-modified time and size, read at this moment; File returns 0 for
                        // both if the path does not exist.
                        values.put("SONG_ID", song.getId());
                        values.put("SUMMARY_MOOD_ID", summaryMoodId);
                        values.put("DETAIL_MOOD_ID", Mood);
                        values.put("SABI_START", sabiStart);
                        values.put("SABI_DURATION", 30000);
                        values.put("PATH", song.getPath());
                        File file = new File(song.getPath());
                        values.put("DATE_UPDATED", file.lastModified());
                        values.put("FILE_SIZE", file.length());
                        values.put("TITLE", song.getTitle());
                        values.put("ARTIST", song.getArtist());
                        values.put("ALBUM", song.getAlbum());
                        values.put("ALBUM_ID", song.getAlbumId());
                        values.put("TRACK", song.getTrackNo());
                        values.put("DURATION", song.getDuration());
                        // Rows in the moods table are what SongProducer checks to skip already
                        // analyzed songs on later full runs.
                        _resolver.insert(MoodsColumns.CONTENT_URI, values);
                        // 分析完了
                        updateAnalyzingRecord(
                                id,
                                AnalyzingSongsColumns.STATUS_ANALYZED,
                                Mood,
                                sabiStart,
                                30000);

                        // 解析の終了をコール
                        invokeFinishFile(song);

                        _analyzingCounter++;
                    }
                }
            } while (cursor.moveToNext() == true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached when every row of the query has been handled without interruption, failed songs
        // included.
        return true;
    }

    /**
     * 解析の開始をコール
     *
     * @param song 対象ファイルの楽曲情報
     */
    private void invokeStartFile(SongInfoForAnalyzing song, int count) {
        // count is the number of songs analyzed successfully so far, not the song's position in
        // the query.
        if (_callback != null) {
            _callback.onStartFile(song.getId(), count, song.getTitle());
        }
    }

    /**
     * 解析の終了をコール
     *
     * @param result 解析の終了状態
     */
    private void invokeFinish(com.renvetro.kmc.analyzer.SongConsumer.Callback.RESULT result, int count) {
        // run calls this exactly once per run, from whichever branch it takes.
        if (_callback != null) {
            _callback.onFinish(result, count);
        }
    }
    /**
     * 解析の終了をコール
     *
     * @param song 対象ファイルの楽曲情報
     */
    private void invokeFinishFile(SongInfoForAnalyzing song) {
        if (_callback != null) {
            _callback.onFinishFile(song.getId());
        }
    }

    /**
     * 対象ファイルの"分析保留中リスト"テーブルにおけるカラムIDを取得
     *
     * @param songId 対象ファイルのID
     * @return カラムID
     */
    private long getContentId(long songId) {
        Cursor cursor = null;

        try {
            cursor = QueryUtils.queryWithoutId(
                    _resolver,
                    AnalyzingSongsColumns.CONTENT_URI,
                    PROJECT_CONTENT_ID,
                    SELECTION_CONTENT_ID,
                    new String[] { String.valueOf(songId) },
                    null);
            // Any result other than exactly one matching row, including duplicate rows for the
            // same SONG_ID, yields -1, which analyzeSongs treats as a skip.
            if (cursor == null || cursor.getCount() != 1 || false == cursor.moveToFirst()) {
                return -1;
            }
            // Column 0 is _id, the only projected column.
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 指定されたカラムIDのレコードの分析状態を更新
     *
     * @param id 対象レコードのカラムID
     * @param status 分析状態
     * @param moodId 分析結果のムードID
     * @param sabiStart さびの開始位置
     * @param sabiDuration さびの時間
     */
    private void updateAnalyzingRecord(long id, int status, int moodId, int sabiStart, int sabiDuration) {
        // Only STATUS goes into the values. The row is addressed by its _id appended to the table
        // URI, so the update needs no selection.
        ContentValues values = new ContentValues();
        values.put("STATUS", status);

        Uri uri = ContentUris.withAppendedId(AnalyzingSongsColumns.CONTENT_URI, id);
        _resolver.update(uri, values, null, null);
    }

    /**
     * 分析失敗を構築
     *
     * @param id カラムID
     * @param song 対象ファイルの楽曲情報
     */
    private void failedAnalyzing(long id, SongInfoForAnalyzing song) {
        // 不適格楽曲の音楽分析結果情報を追加
        appendUnclassifiedTrack(song);

        // 分析保留中の状態を分析失敗に変更（それ以外の情報はそのまま）
        updateAnalyzingRecord(
                id,
                AnalyzingSongsColumns.STATUS_FAILED,
                0,
                0,
                30000);

        // 解析の終了をコール
        invokeFinishFile(song);
    }

    /**
     * 分析結果テーブルに不適格のレコードを追加
     *
     * @param track 解析対象のトラック情報
     */
    private void appendUnclassifiedTrack(SongInfoForAnalyzing track) {
        int moodId = MoodsUtils.DETAIL_ID_NOT_ANALYZED; // 不適格楽曲のムードID
        int summaryId = MoodsUtils.getSummaryMoodId(moodId);

        ContentValues values = new ContentValues();
        values.put("SONG_ID", track.getId());
        values.put("SUMMARY_MOOD_ID", summaryId);
        values.put("DETAIL_MOOD_ID", moodId);
        // A failed song stores -1 and 0 here, while an analyzed one stores the analyzer's sabi
        // position and 30000.
        values.put("SABI_START", -1);
        values.put("SABI_DURATION", 0);
        values.put("PATH", track.getPath());
        File file = new File(track.getPath());
        values.put("DATE_UPDATED", file.lastModified());
        values.put("FILE_SIZE", file.length());
        values.put("TITLE", track.getTitle());
        values.put("ARTIST", track.getArtist());
        values.put("ALBUM", track.getAlbum());
        values.put("ALBUM_ID", track.getAlbumId());
        values.put("TRACK", track.getTrackNo());
        values.put("DURATION", track.getDuration());

        // Because a moods row is inserted even on failure, the song has an entry in the moods
        // table, so a later full scan by SongProducer will not queue it again.
        _resolver.insert(MoodsColumns.CONTENT_URI, values);
    }

    /**
     * 指定SongIDの分析状況を取得
     *
     * @param songId 取得したいSongID
     * @return 分析状況(%)
     */
    public int getProgress(long songId) {
        // Returns 0 for any song other than the one currently held by the progress manager.
        return _progress.getProgress(songId);
    }

    /**
     * 分析中のSongIDを取得
     *
     * @return SongID
     */
    public long getCurrentSongId() {
        // Returns -1 until the first song starts; after that, the ID of the last started song
        // remains even once run has ended.
        return _progress.getSongId();
    }

    /**
     * 分析中情報の有効性チェック。<BR> 分析中情報が有効なのは、run()の実行中のみ
     *
     * @return true：有効、false：無効
     */
    public boolean isValid() {
        // False before run starts, after it finishes, and throughout a run that had no resolver.
        return _progress.getValid();
    }

    /**
     * 分析進捗管理クラス
     */
    class ProgressManager {
        /**
         * Every field is read and written only inside blocks synchronized on this object, so
         * another thread sees songId, index and progress from the same update.
         */
        private Object _syncObject ; // 進捗管理同期オブジェクト
        private long _songId      ; // 分析中のSongID
        private int  _progress    ; // 分析進捗値(%)
        private int  _index       ; // 分析の何件目か
        private boolean _isValid  ;
        /**
         * コンストラクタ
         */
        public ProgressManager() {
            _syncObject = new Object();
            _songId = -1;
            _progress = 0;
            _index = 0;
            _isValid = false;
        }

        /**
         * 分析準備
         * @param songId 分析中のSongID
         * @param index 何件目を処理しているか？
         */
        public void init(long songId, int index) {
            // Resetting progress to 0 together with the new ID keeps getProgress from returning
            // the previous song's value for the new one.
            synchronized(_syncObject) {
                _songId = songId;
                _index = index;
                _progress = 0;
            }
        }

        /**
         * 進捗値変更
         * @param progress 変更値(%)
         */
        public void setProgress(int progress) {
            synchronized(_syncObject) {
                _progress = progress;
            }
        }

        /**
         * 進捗値取得
         * @param songId SongIDの進捗を取得したい場合にそのSongID
         * @return 0～100 % 処理中のSongIDでない場合は0
         */
        public int getProgress(long songId) {
            synchronized(_syncObject) {
                int result = 0;
                // Progress is reported only for the song currently held; any other ID, including
                // one already finished, gets 0.
                if (songId == _songId) {
                    result = _progress;
                }
                return result;
            }
        }

        /**
         * 指定SongIDの処理順を取得
         * @param songId 対象SongID
         * @return 処理順
         */
        public int getIndex(long songId) {
            // The same rule as getProgress applies: the index is returned only for the current
            // song, otherwise 0.
            synchronized(_syncObject) {
                int result = 0;
                if (songId == _songId) {
                    result = _index;
                }
                return result;
            }
        }

        /**
         * 処理中のSongIDを取得
         * @return 処理中のSongID
         */
        public long getSongId() {
            synchronized(_syncObject) {
                return _songId;
            }
        }

        /**
         * 処理中プロセスの有効/無効を設定
         * @param isValid
         */
        public void setValid(boolean isValid) {
            synchronized(_syncObject) {
                _isValid = isValid;
            }
        }
        /**
         * 処理中プロセスの有効/無効を取得
         * @return 有効/無効
         */
        public boolean getValid() {
            synchronized(_syncObject) {
                return _isValid;
            }
        }
    }

    /**
     * コールバックインターフェース
     */
    public interface Callback {
        /**
         * RESULT_OK means the end event's pass completed. RESULT_CANCEL comes from an interrupt
         * event or an interrupted pass. RESULT_NG comes from a missing resolver or an unknown
         * event.
         */
        public enum RESULT {
            RESULT_OK,     // 正常終了
            RESULT_NG,     // 異常終了
            RESULT_CANCEL, // キャンセル
        }
        /**
         * 1ファイルの処理が始まる前にコール
         * @param songId
         * @param count
         * @param title
         */
        public void onStartFile(long songId, int count, String title);
        /**
         * 1ファイルの処理が終了後にコール
         * @param songId
         */
        public void onFinishFile(long songId);
        /**
         * 処理全体の終了時にコール
         * @param result
         * @param count
         */
        public void onFinish(RESULT result, int count);
    }
}
