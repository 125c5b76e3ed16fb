/*
 * Fills the analyzing-songs table with the songs to be analyzed and signals a SongConsumer through
 * a shared EventFlags object. run first checks the context, the external storage state and
 * AnalyzerUtils.checkAnalyzeResult. It then builds a path-to-genre map from MediaStore and clears
 * the pending table. Next it stores either the single requested song, after deleting its mood row,
 * or every music file that has no mood row yet. Each stored row is followed by EVENT_SET_DATA;
 * once storing returns, EVENT_END is set unless the result is a cancel. The Callback gets onStart
 * with the number of songs to store and onFinish with the result.
 */
package com.renvetro.kmc.analyzer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.renvetro.kmc.provider.AnalyzingSongsColumns;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.EventFlags;
import com.renvetro.kmc.tools.QueryUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * 音楽分析保留データを作成するRunnable実装クラス
 */
public class SongProducer implements Runnable {
    // ジャンル取得用
    private static final String[] PROJECTION_GENRE_DICTIONARY = {
            MediaStore.Audio.Genres._ID,
            MediaStore.Audio.Genres.NAME
    };
    // 楽曲一覧取得用
    private static final String[] PROJECTION_PATH_DICTIONARY = {
            MediaStore.Audio.Media.DATA,
    };
    /**
     * Genre membership is limited to rows flagged as music, so other audio never enters the
     * dictionary.
     */
    private static final String SELECTION_PATH_DICTIONARY        = MediaStore.Audio.Media.IS_MUSIC + "!=0";

    /**
     * deleteAnalyzeResult uses these to find the _id of a song's mood row.
     */
    private static final String[] PROJECTION_DELETE_RESULT       = { "_id" };
    private static final String   SELECTION_DELETE_RESULT        = "SONG_ID=?";

    private static final String[] PROJECTION_UNANALYZED_SONG     = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DURATION,
    };
    private static final String   SELECTION_UNANALYZED_SONG      = MediaStore.Audio.Media.IS_MUSIC + "!=0";
    /**
     * Songs are stored, and so signalled, ordered by album name and then by track number.
     */
    private static final String   SORTORDER_UNANALYZED_SONG      = MediaStore.Audio.Media.ALBUM + " ASC,"
            + MediaStore.Audio.Media.TRACK
            + " ASC";

    /**
     * Only SONG_ID is projected, so it is read as column 0.
     */
    private static final String[] PROJECTION_ANALYZED_SONGS      = { "SONG_ID" };

    // 読み込みイベント(新たに分析要求対象の楽曲が追加されたことを通知）
    public static final int       EVENT_SET_DATA = 0x00000001;
    // 読み込み完了イベント(全楽曲の分析要求対象セットが完了したことを通知）
    public static final int       EVENT_END      = 0x00000000;

    private final Context         _context;
    private final long            _pinpointSongId;
    private final Callback        _callback;
    private final EventFlags      _eventFlags;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param eventFlags イベント通知先EventFlagsオブジェクト
     * @param songId ピンポイント対象の曲のID、対象ではない場合は-1
     * @param callback コールバック
     */
    public SongProducer(Context context, EventFlags eventFlags, long songId, Callback callback) {
        _context        = context;
        _pinpointSongId = songId;
        _callback       = callback;
        _eventFlags     = eventFlags;
    }

    /**
     * ピンポイントの音声解析かどうかを示すフラグを返却する。
     * @return ピンポイントの場合true
     */
    public boolean isPinpoint() {
        return _pinpointSongId != -1;
    }

    @Override
    public void run() {
        // コンテキストが無い場合は開始すらできないとしてエラー終了
        if (_context == null) {
            // No EVENT_END is set here or in the other early exits, so a consumer waiting on the
            // same flags gets no event from this run.
            invokeFinish(Callback.RESULT.RESULT_NG);
        }
        else {
            // Resolver
            ContentResolver resolver = _context.getContentResolver();

            // 外部ストレージがマウントされていない場合は、終了
            if (false == Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                invokeFinish(Callback.RESULT.RESULT_NG);
            } else {
                // 解析結果のチェック
                boolean checkResult = AnalyzerUtils.checkAnalyzeResult(_context);
                // When this check fails, the run reports RESULT_CANCEL before the pending table is
                // touched.
                if( checkResult == false ) {
                    invokeFinish(Callback.RESULT.RESULT_CANCEL);
                } else {

                    // 音楽ジャンルと音楽ファイルパスとの辞書作成
                    HashMap<String, String> genreDic = getGenrePathDictionary(resolver);

                    // 分析保留中テーブルの全レコード削除
                    resolver.delete(AnalyzingSongsColumns.CONTENT_URI, null, null);

                    // The pending table has been emptied first, so the consumer sees only rows
                    // stored by this run. The genre map is built before storing because each row's
                    // GENRE comes from it.
                    Callback.RESULT result;
                    // 処理を分岐
                    if (_pinpointSongId != -1) {
                        // ピンポイントの場合
                        // 既存の解析データを削除する
                        deleteAnalyzeResult(resolver, _pinpointSongId);

                        // ピンポイントの楽曲情報設定
                        result = putPinpointSongInfo(resolver, _pinpointSongId, genreDic);
                    } else {
                        // ピンポイントでない場合
                        // 既存解析データ以外のすべての楽曲情報設定
                        result = putAllUnanalyzedSongInfo(resolver, genreDic);
                    }

                    // キャンセル以外の場合、楽曲があろうとなかろうと終了イベントを発行する
                    if (result != Callback.RESULT.RESULT_CANCEL) {
                        // RESULT_NG from storing still sets EVENT_END, so the consumer runs its
                        // final pass and finishes.
                        _eventFlags.setFlag(EVENT_END);
                    }

                    invokeFinish(result);
                }
            }
        }
    }

    /**
     * 設定の開始をコール
     *
     * @param count 設定数
     */
    private void invokeStart(int count) {
        if (_callback != null) {
            _callback.onStart(count);
        }
    }

    /**
     * 設定の終了をコール
     *
     * @param result 設定の終了状態
     */
    private void invokeFinish(Callback.RESULT result) {
        if (_callback != null) {
            _callback.onFinish(result);
        }
    }

    /**
     * 音楽ジャンル名と音楽ファイルパスとの辞書を取得<BR>
     *
     * @param resolver Content Resolver
     *
     * @return 辞書データ (音楽ファイルパス -> 音楽ジャンル名)
     */
    private HashMap<String, String> getGenrePathDictionary(ContentResolver resolver) {
        HashMap<String, String> resultMap = new HashMap<String, String>();

        Cursor cursor = null;

        try {
            cursor = QueryUtils.queryWithoutId(
                    resolver,
                    MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    PROJECTION_GENRE_DICTIONARY,
                    null,
                    null,
                    null);
            // With no genres the map stays empty, and every song later gets an empty genre.
            if (cursor == null || false == cursor.moveToFirst()) {
                return resultMap;
            }

            do {
                long genreId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
                String genre = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));

                // ジャンルごとに開いたCursorは都度閉じる
                Cursor cursorPathDictionary = null;
                try {
                    // Each genre's member list is queried separately using the genre ID.
                    cursorPathDictionary = QueryUtils.queryWithId(
                            resolver,
                            QueryUtils.GenreUriComposer,
                            genreId,
                            PROJECTION_PATH_DICTIONARY,
                            SELECTION_PATH_DICTIONARY,
                            null,
                            null);
                    // 見つけられない場合は、次のジャンルへ
                    if (cursorPathDictionary == null || false == cursorPathDictionary.moveToFirst()) {
                        // This continue still runs the finally block that closes the inner cursor,
                        // then moves on through the outer moveToNext condition.
                        continue;
                    }
                    do {
                        int columnIndex = cursorPathDictionary.getColumnIndex(MediaStore.Audio.Media.DATA);
                        String path = cursorPathDictionary.getString(columnIndex);
                        // A path listed under several genres keeps the name of the genre read
                        // last, because put replaces the earlier value.
                        resultMap.put(path, genre);
                    } while (cursorPathDictionary.moveToNext() == true);
                } finally {
                    if( cursorPathDictionary != null ) {
                        cursorPathDictionary.close();
                    }
                }
            } while (cursor.moveToNext() == true);
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return resultMap;
    }

    /**
     * 既存の解析結果を削除
     *
     * @param resolver Content Resolver
     * @param songId 対象となるピンポイントの曲のId
     */
    private void deleteAnalyzeResult(ContentResolver resolver, long songId) {
        Cursor cursor = null;

        try {
            cursor = QueryUtils.queryWithoutId(
                    resolver,
                    MoodsColumns.CONTENT_URI,
                    PROJECTION_DELETE_RESULT,
                    SELECTION_DELETE_RESULT,
                    new String[] {String.valueOf(songId)},
                    null);
            // Only a single matching mood row is deleted. With none or several, nothing is
            // removed, and the song is still stored afterwards.
            if (cursor == null || cursor.getCount() != 1 || false == cursor.moveToFirst()) {
                return;
            }

            // 削除
            Uri uri = ContentUris.withAppendedId(MoodsColumns.CONTENT_URI, cursor.getLong(0));
            resolver.delete(uri, null, null);
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
    }

    /**
     * 解析対象のピンポイントの楽曲情報設定
     *
     * @param resolver Content Resolver
     * @param songId 対象となるピンポイントの曲のId
     * @param genreDic ファイルパスとジャンルの辞書
     * @return 正常に動作したか？
     */
    private Callback.RESULT putPinpointSongInfo(
            ContentResolver resolver,
            long songId,
            HashMap<String, String> genreDic)
    {
        Cursor cursor = null;

        try {
            cursor = QueryUtils.queryWithId(
                    resolver,
                    QueryUtils.MediaUriComposer,
                    songId,
                    PROJECTION_UNANALYZED_SONG,
                    SELECTION_UNANALYZED_SONG,
                    null,
                    SORTORDER_UNANALYZED_SONG);
            // The requested ID must match exactly one music row; otherwise RESULT_NG is returned
            // before onStart and nothing is stored.
            if (cursor == null || cursor.getCount() != 1 || false == cursor.moveToFirst()) {
                return Callback.RESULT.RESULT_NG;
            }

            // 設定開始をコール
            invokeStart(1);
            SongInfoForAnalyzing audio = buildSongInfoForAnalyzing(cursor, genreDic);
            storeUnanalyzedSongInfo(resolver, audio);

            // The flag is set after the insert so the consumer's query can find the new row.
            _eventFlags.setFlag(EVENT_SET_DATA);
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return Callback.RESULT.RESULT_OK;
    }

    /**
     * 解析対象の楽曲情報を構築
     *
     * @param cursor 楽曲情報カーソル
     * @param genreDic ファイルパスとジャンルの辞書
     * @return 構築した楽曲情報
     */
    private SongInfoForAnalyzing buildSongInfoForAnalyzing(
            Cursor cursor,
            HashMap<String, String> genreDic)
    {
        long   songId   = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        String path     = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        String title    = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        // Songs missing from the genre map get an empty string instead of null.
        String genre    = "";
        if( genreDic.containsKey(path) == true ) {
            genre = genreDic.get(path);
        }
        String artist   = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        String album    = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        long   albumId  = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        int    trackNo  = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
        long   duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

        return new SongInfoForAnalyzing(
                songId,
                path,
                title,
                genre,
                artist,
                album,
                albumId,
                trackNo,
                duration);
    }

    //  解析保留中のレコードとしてDBに登録
    private void storeUnanalyzedSongInfo(ContentResolver resolver, SongInfoForAnalyzing audio) {
        // SongConsumer selects on STATUS_UNANALYZED, so each row stored here becomes one song for
        // its next pass.
        ContentValues values = new ContentValues();
        values.put("SONG_ID", audio.getId()); // MediaStoreの楽曲ID
        values.put("STATUS", AnalyzingSongsColumns.STATUS_UNANALYZED); // 分析状態
        values.put("TITLE", audio.getTitle());
        values.put("ARTIST", audio.getArtist());
        values.put("ALBUM", audio.getAlbum());
        values.put("ALBUM_ID", audio.getAlbumId());
        values.put("TRACK", audio.getTrackNo());
        values.put("DURATION", audio.getDuration());
        values.put("PATH", audio.getPath());
        values.put("GENRE", audio.getGenre());

        resolver.insert(AnalyzingSongsColumns.CONTENT_URI, values);
    }

    /**
     * 既に解析結果が保存されている楽曲を除いた解析対象の楽曲情報設定を一括で実施
     *
     * @param resolver Content Resolver
     * @param genreDic ファイルパスとジャンルの辞書
     * @return 正常に動作したか？
     */
    private Callback.RESULT putAllUnanalyzedSongInfo(ContentResolver resolver, HashMap<String, String> genreDic) {
        // 既に解析データが存在する場合、そのリストを取得する
        Cursor cursorAnalyzed = null;
        try {
            cursorAnalyzed = QueryUtils.queryWithoutId(
                    resolver,
                    MoodsColumns.CONTENT_URI,
                    PROJECTION_ANALYZED_SONGS,
                    null,
                    null,
                    null);
            // A failed query of either table returns RESULT_NG, and run still sets EVENT_END for
            // that result.
            if( cursorAnalyzed == null ) {
                return Callback.RESULT.RESULT_NG;
            }

            Cursor cursor = null;
            try {
                cursor = QueryUtils.queryWithoutId(
                        resolver,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        PROJECTION_UNANALYZED_SONG,
                        SELECTION_UNANALYZED_SONG,
                        null,
                        SORTORDER_UNANALYZED_SONG);
                if( cursor == null ) {
                    return Callback.RESULT.RESULT_NG;
                }
                // 先頭に移動に成功するか
                if (false == cursor.moveToFirst()) {
                    // No music rows at all is a normal outcome, reported as RESULT_OK.
                    return Callback.RESULT.RESULT_OK;
                }

                // 解析を行う楽曲数
                int iCount = countUnanalyzedSongs(cursor, cursorAnalyzed);

                // iCount counts music rows whose ID has no analyzed row. Zero or less returns OK
                // without storing anything.
                if( iCount <= 0 ) {
                    return Callback.RESULT.RESULT_OK;
                }

                // 設定開始を通知
                invokeStart(iCount);

                // countUnanalyzedSongs has put the main cursor back on its first row, which this
                // do-while relies on.
                do {
                    // ループ前にキャンセルチェック
                    if (CancelableThread.canceled() == true) {
                        return Callback.RESULT.RESULT_CANCEL;
                    }

                    long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

                    boolean contained = false;

                    // 解析済みデータに含まれているか確認
                    if (cursorAnalyzed.getCount() > 0) {
                        // 解析済みデータを取得
                        if (false == cursorAnalyzed.moveToFirst()) {
                            // If the analyzed cursor cannot move to its first row, continue skips
                            // this song without storing it and moves to the next music row.
                            continue;
                        }

                        // For each music row the analyzed IDs are scanned again from the start,
                        // with a cancel check at each step; 100 music rows and 50 analyzed IDs can
                        // take up to 5000 comparisons.
                        do {
                            // ループ前にキャンセルチェック
                            if (CancelableThread.canceled() == true) {
                                return Callback.RESULT.RESULT_CANCEL;
                            }

                            // カラムはSongIDひとつなので、indexは0で良い
                            long songIdAnalyzed = cursorAnalyzed.getLong(0);
                            if (songIdAnalyzed == songId) {
                                contained = true;
                                break;
                            }
                        } while (cursorAnalyzed.moveToNext() == true);
                    }

                    // 解析済みデータに含まれていない場合
                    if (contained == false) {
                        // 楽曲情報を取得
                        SongInfoForAnalyzing audio = buildSongInfoForAnalyzing(cursor, genreDic);
                        storeUnanalyzedSongInfo(resolver, audio);

                        // Example: 5 music rows, 2 of them with mood rows, give onStart(3), then 3
                        // inserts, each followed by its own EVENT_SET_DATA.
                        _eventFlags.setFlag(EVENT_SET_DATA);
                    }
                } while (cursor.moveToNext() == true);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            if( cursorAnalyzed != null ) {
                cursorAnalyzed.close();
            }
        }

        return Callback.RESULT.RESULT_OK;
    }

    /**
     * 解析結果が無い楽曲数を数える。楽曲カーソルは先頭に戻す。
     */
    private int countUnanalyzedSongs(Cursor cursor, Cursor cursorAnalyzed) {
        // Collecting the analyzed IDs into a set first means the count needs only one pass over
        // each cursor.
        HashSet<Long> analyzedIds = new HashSet<Long>();
        if (cursorAnalyzed.moveToFirst() == true) {
            do {
                analyzedIds.add(cursorAnalyzed.getLong(0));
            } while (cursorAnalyzed.moveToNext() == true);
        }
        int count = 0;
        int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        if (cursor.moveToFirst() == true) {
            do {
                if (analyzedIds.contains(cursor.getLong(columnIndex)) == false) {
                    count++;
                }
            } while (cursor.moveToNext() == true);
        }
        // The caller's do-while reads the current row before its first moveToNext, and the
        // counting loop has left the cursor past the last row, so it must be moved back to row 0.
        cursor.moveToFirst();
        return count;
    }

    /**
     * コールバックインターフェース
     */
    public interface Callback {
        /**
         * RESULT_OK also covers runs that stored no songs.
         */
        public enum RESULT {
            RESULT_OK, // 正常終了
            RESULT_NG, // 異常終了
            RESULT_CANCEL // キャンセルによる終了
        }

        /**
         * 処理を始める前にコールするメソッド
         * @param totalCount 何件の楽曲に対して分析処理を実施するか
         */
        public void onStart(int totalCount);

        /**
         * 処理を終了した時にコールするメソッド
         * @param result 処理結果
         */
        public void onFinish(RESULT result);

    }

}
