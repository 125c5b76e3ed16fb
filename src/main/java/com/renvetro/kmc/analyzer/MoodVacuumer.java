/*
 * Runs the mood-library consistency check and reports one of three outcomes through Callback. run
 * needs a context and mounted primary external storage, then calls
 * AnalyzerUtils.checkAnalyzeResult, mapping true to RESULT_OK and false, which that method returns
 * only on cancellation, to RESULT_CANCEL. A null context or unmounted storage gives RESULT_NG.
 */
package com.renvetro.kmc.analyzer;

import android.content.Context;
import android.os.Environment;

/** ムードライブラリの整合性をチェックし、不要なデータを消去するクラス。<br>
 * */
public class MoodVacuumer implements Runnable {
    /** 終了時コールバック */
    public interface Callback {
        public enum RESULT { RESULT_OK, RESULT_NG, RESULT_CANCEL }
        public void onFinish(final RESULT result);
    }
    // Context
    private final Context _context;
    // Callback
    private final Callback _callback;

    public MoodVacuumer(final Context context, final Callback callback) {
        _context = context;
        _callback = callback;
    }

    /** ムードライブラリのチェック実行 */
    public void run() {
        if (_context == null) {
            invokeFinish(Callback.RESULT.RESULT_NG);
        } else {
            // 外部ストレージ状態取得→マウント済状態でない場合は処理を実行しない
            final String state = Environment.getExternalStorageState();
            if ((state != null) && state.equals(Environment.MEDIA_MOUNTED)) {
                // Analyze実行とDB更新
                final boolean result = AnalyzerUtils.checkAnalyzeResult(_context);
                invokeFinish(result ? Callback.RESULT.RESULT_OK : Callback.RESULT.RESULT_CANCEL);
            } else {
                invokeFinish(Callback.RESULT.RESULT_NG);
            }
        }
    }

    /** 終了通知実行 */
    private void invokeFinish(Callback.RESULT result) {
        // The callback runs on whichever thread executes run; with a null callback the outcome is
        // dropped.
        if (_callback != null) {
            _callback.onFinish(result);
        }
    }
}
