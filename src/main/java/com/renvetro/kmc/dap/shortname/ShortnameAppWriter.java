/*
 * Extracts one named executable from a zip in the app's assets and writes it into each output
 * directory in turn, reporting progress and a final result. run checks its inputs, splits the
 * range 0 to 100 evenly among the directories, and copies the zip entry in 1 KB buffers while
 * updating a synchronized progress value that another thread reads with getProgress. If a write
 * fails, the copy is retried once in a subdirectory of that output path. Cancellation is checked
 * between buffers, and the run ends by reporting OK, CANCEL or FAILED through the Callback.
 */
package com.renvetro.kmc.dap.shortname;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import com.renvetro.kmc.dap.AbstractDapWriter;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CancelableThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ショートネット アプリデータ 書き込みスレッド
 */
public class ShortnameAppWriter implements Runnable {

    /**
     * スレッドの終了を通知するインターフェース
     */
    public interface Callback {
        /**
         * OK means every non-empty path was processed, CANCEL means a cancel was seen during a
         * copy, and FAILED means bad inputs or a write error that the retry could not recover.
         */
        public enum RESULT {
            OK,
            CANCEL,
            FAILED,
        }
        public abstract void finish(RESULT result);
    }
    
    private static final String TAG = ShortnameAppWriter.class.getSimpleName();

    // PC向けアプリ名定義
    private static final String PC_APP_NAME = "KMCHELPER.exe";      ///< PC向けアプリ名
    private static final String PC_APP_ASSET_NAME = "KMCHELPER.zip";///< assetに含まれるPC向けアプリzipファイル名

    // member valuables
    private final Context mContext;
    private final AssetManager _manager;
    private final String[] _outputPaths;
    private final Callback _callback;
    /**
     * Guards _progress, which the writer thread sets and another thread reads.
     */
    private final Object _syncObject = new Object();
    private int _progress = 0;                ///< 進捗率

    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param outputPaths 出力先ディレクトリ一覧
     * @param callback 終了コールバック
     */
    public ShortnameAppWriter(final Context context, final String[]  outputPaths,
            final Callback callback) {
        _manager = context.getAssets();
        _outputPaths = outputPaths;
        _callback = callback;
        _progress = 0;
        mContext = context;
    }

    @Override
    public void run() {
        if (
            null == _manager ||
            null == _outputPaths || _outputPaths.length <= 0
        ) {
            // 無効な引数指定
            invokeFinish(Callback.RESULT.FAILED);
        } else {
            // android ver4.4以上の場合は、外部ストレージのアプリ専用ディレクトリを作成させる
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The return value is unused; the call is made only for its side effect of
                // creating the app's external files directory.
                mContext.getExternalFilesDir("");
            }
            setProgress(0);
            
            // 出力先ごとに進捗範囲を等分する
            int[] progressStart = new int[_outputPaths.length];
            int[] progressSpan = new int[_outputPaths.length];
            for (int idx = 0; idx < _outputPaths.length; idx++) {
                // Integer division leaves a remainder unused. With 3 paths, the starts are 0, 33
                // and 66, each span is 33, and progress peaks at 99 until the run finishes.
                progressStart[idx] = 100/_outputPaths.length * idx;
                progressSpan[idx] = 100/_outputPaths.length;
            }
            
            // アプリ指定先ディレクトリに対して順次書き込みを実行
            for (int idx = 0; idx < _outputPaths.length; idx++) {
                String path = _outputPaths[idx];
                // Empty entries are skipped, and their share of the progress range is left unused.
                if (TextUtils.isEmpty(path)) {
                    // 無視
                    continue;
                }
                
                int s = progressStart[idx];
                int span = progressSpan[idx];
                
                boolean isRetry = true;
                // The loop runs once, or twice when the IOException handler sets isRetry to retry
                // in the private subdirectory.
                while (isRetry == true) {
                    isRetry = false;

                    InputStream in = null;
                    FileOutputStream out = null;
                    try {

                        in = _manager.open(PC_APP_ASSET_NAME);
                        ZipInputStream zip = new ZipInputStream(in);
                        ZipEntry entry;
                        while((entry = zip.getNextEntry()) != null) {
                            // PC向けアプリのエントリを探す
                            String name = entry.getName();
                            if (name != null && name.equals(PC_APP_NAME)) {
                                break;
                            }
                        }
                        // The zip has no entry with the target name, so with isRetry false this
                        // `continue` ends the loop and moves on to the next path without treating
                        // it as an error.
                        if (entry == null) {
                            // 対象エントリ無し
                            continue;
                        }
                        long size = entry.getSize();
                        int read = 0;
                        // The file is written as the executable name directly under the current
                        // path, replacing any existing file there.
                        out = new FileOutputStream(new File(path + File.separator + PC_APP_NAME));
                        byte[] buffer = new byte[1024];
                        int length;
                        while ( ( length = zip.read(buffer) ) != -1 ) {
                            if(CancelableThread.canceled()) {
                                invokeFinish(Callback.RESULT.CANCEL);
                                return;
                            }
                            out.write(buffer, 0, length);
                            read = read + length;
                            // The span is multiplied before dividing, in long arithmetic because
                            // size is a long. For example, at path index 1 with s=33, span=33,
                            // read=512 and size=1024, the result is 33 + 33*512/1024 = 49.
                            int percent = (int)(s + (span * read / size));
                            setProgress(percent);
                        }
                    } catch (IOException e) {
                        AppLog.e(TAG, e.toString());
                        // 書き込みに失敗していたら一度だけリトライ
                        // 書き込むファイルが指定ディレクトリ直下の場合がこれに該当
                        if (path.equals(_outputPaths[idx])) {
                            path = path + AbstractDapWriter.LOCAL_APP_PRIVATE_DIR;
                            File file = new File(path);
                            if (file.exists()) {
                                // The retry happens only if the private subdirectory already
                                // exists; otherwise the whole run fails and the remaining paths
                                // are not tried.
                                isRetry = true;
                                continue;
                            }
                        }
                        // A second failure, or a missing subdirectory, ends the whole run here.
                        invokeFinish(Callback.RESULT.FAILED);
                        return;
                    } finally {
                        // Runs after every attempt, including the cancel and fail returns and the
                        // retry `continue`, so the streams from the attempt are closed before the
                        // next one opens new streams.
                        if (null != in) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                AppLog.e(TAG, e.toString());
                            }
                        }
                        if (null != out) {
                            try {
                                out.flush();
                                out.close();
                            } catch (IOException e) {
                                AppLog.e(TAG, e.toString());
                            }
                        }
                    }
                }
            }
            invokeFinish(Callback.RESULT.OK);
        }
    }

    /**
     * 終了コールバック呼び出し
     * @param result 結果
     */
    private void invokeFinish(final Callback.RESULT result) {
        if (null != _callback) {
            _callback.finish(result);
        }
    }
    
    /**
     * 進捗率を更新する。
     * <p>スレッドセーフ。
     * @param percent 進捗率（0 〜 100）
     */
    private void setProgress(int percent) {
        // Clamps the value to 0..100, so callers may pass values out of range.
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100 ) {
            percent = 100;
        }
        
        synchronized (_syncObject) {
            _progress = percent;
        }
    }
    
    /**
     * 進捗率を取得する。
     * <p>スレッドセーフ。
     * @return 進捗率（0 〜 100）
     */
    public int getProgress() {
        synchronized (_syncObject) {
            return _progress;
        }
    }
}
