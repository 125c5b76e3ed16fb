/*
 * Copies a helper application to one or more output directories on a background thread and shows
 * the copy's progress and result as status-bar notifications. A start intent carrying
 * "SHORTNAME_APP_PARAM_PATHS" launches a ShortnameAppWriter on a CancelableThread. A timer then
 * posts _progressProcess to _handler every 500 ms, which reads the writer's progress and redraws
 * an ongoing notification. When the writer reports its result, the finish handler stops those
 * updates, swaps the progress notification for a result notification and stops the service.
 */
package com.renvetro.kmc.dap.shortname;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.TimerWrapper;

/**
 * ショートネット アプリ制御サービスクラス
 */
public class ShortnameAppService extends Service {
    
    private static final String TAG = ShortnameAppService.class.getSimpleName();
    
    // Notification ID
    private static final int NOTIFICATION_OUTPUT_ID = R.string.notification_app_output_id;
    /**
     * The two notifications use different IDs, so the progress notification and the result
     * notification can each be cancelled or replaced without touching the other.
     */
    private static final int NOTIFICATION_FINISH_ID = R.string.notification_app_finish_id;

    // スレッド
    private ShortnameAppWriter _writeRunnable = null;
    private CancelableThread _writeThread = null;
    /**
     * Created in onCreate, which runs on the main thread, so every notification update and the
     * finish handling run on that thread.
     */
    private Handler _handler = null;
    
    // 状態変更復帰用保持変数
    private long _progressStartTime = 0;
    private TimerWrapper _progressTimer = null;
    
    @Override
    public IBinder onBind(final Intent intent) {
        AppLog.d(TAG, ">>>>>>>>>> ShortnameAppService.onBind() <<<<<<<<<<");
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.d(TAG, ">>>>>>>>>> ShortnameAppService.onCreate() <<<<<<<<<<");
        _writeRunnable = null;
        _writeThread = null;
        _handler = new Handler();
        _progressStartTime = 0;
        _progressTimer = new TimerWrapper(TAG);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, ">>>>>>>>>> ShortnameAppService.onDestroy() <<<<<<<<<<");
        
        // The timer stops first so it posts no new updates, then the writer is told to cancel, any
        // queued update is dropped, and finally the progress notification is removed.
        _progressTimer.stopTimer();
        stopThread();
        _handler.removeCallbacks(_progressProcess);
        clearProgress();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLog.d(TAG, ">>>>>>>>>> ShortnameAppService.onLowMemory() <<<<<<<<<<");
        
        // This only requests cancellation; the writer checks for it between buffer writes and
        // reports CANCEL through the callback.
        stopThread();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AppLog.d(TAG, ">>>>>>>>>> ShortnameAppService.onStartCommand() <<<<<<<<<<");

        if (null != intent) {
            final String[] outputPaths = intent.getStringArrayExtra("SHORTNAME_APP_PARAM_PATHS");
            // A request that arrives while a copy is running is ignored, not queued.
            if (null != outputPaths && false == isActive()) {
                startThread(outputPaths);
            }
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the copy runs again.
        return START_REDELIVER_INTENT;
    }
    
    /**
     * スレッド開始
     * @param outputPaths 出力先ディレクトリ一覧
     */
    private void startThread(final String[] outputPaths) {
        // This has an effect only if an old thread is still alive; it is cancelled without waiting
        // for it to end.
        stopThread();
        
        // スレッドを起動
        _progressStartTime = System.currentTimeMillis(); 
        // The writer reports back through _appWriteCallback, and the service polls its progress
        // with getProgress.
        this._writeRunnable = new ShortnameAppWriter(this, outputPaths, _appWriteCallback);
        this._writeThread = new CancelableThread(this._writeRunnable, TAG);
        this._writeThread.start();
        
        // ステータスバープログレス更新用のタイマ始動
        _progressTimer.startTimer(
                new Runnable() {
                    @Override
                    public void run() {
                        // The timer callback only posts to _handler, so updateProgress always runs
                        // on the handler's thread and never on the timer's.
                        _handler.post(_progressProcess);
                    }
                }, 500, 500);
    }

    /**
     * ステータスバープログレス更新処理
     * <p>
     * もし前回の通知が残っていたとしても、一旦情報を廃棄してから再送することにより、
     * 上書きが適用されず、確実に表示内容を最新にする。
     */
    private final Runnable _progressProcess = new Runnable() {
        public void run() {
            // 進捗取得
            if (null != _writeRunnable) {
                // Polls the writer's thread-safe progress value (0 to 100) instead of having the
                // writer push updates.
                int progress = _writeRunnable.getProgress();
                // ステータスバーの状態更新
                updateProgress(progress);
            }
        }
    };

    /**
     * ステータスバー プログレス状態を更新する。
     * @param current 進捗率（0〜100）
     */
    private void updateProgress(final int current) {
        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (null != mgr) {
            // Removes a result notification left by an earlier run so it does not show next to the
            // new progress.
            mgr.cancel(NOTIFICATION_FINISH_ID);
            
            final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_app_outputting);
            
            // メッセージ
            final String text = getString(R.string.notification_app_output_start);
            contentView.setTextViewText(R.id.notification_output_message, text);

            // プログレスバー
            contentView.setProgressBar(R.id.notification_output_progress_bar, 100, current, false);
            
            // 数値表示
            String progress = current + " %";
            // For example, a progress of 49 is shown as "49 %" beside the bar.
            contentView.setTextViewText(R.id.notification_output_progress_text, progress);

            // 通知生成
            Intent intent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this)
                .setContent(contentView)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notify_output)
                .setWhen(_progressStartTime)
                .setOngoing(true);
            // Posting again under the same ID replaces the progress notification in place.
            mgr.notify(NOTIFICATION_OUTPUT_ID, notBuilder.build());
        }
    }
    
    /**
     * 転送完了通知
     * @param message 通知内容 
     */
    private void finishNotification(final String message) {
        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (null != mgr) {
            // 進捗通知削除
            mgr.cancel(NOTIFICATION_OUTPUT_ID);
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(message);
            builder.setSmallIcon(R.drawable.icon_notify_output);
            builder.setTicker(message);
            // 項目をタップして実行が選択された時に起動するActivityを指定
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
            builder.setContentIntent(contentIntent);
            mgr.notify(NOTIFICATION_FINISH_ID, builder.build());
        }
    }
    
    /**
     * ステータスバー プログレス状態を削除する
     */
    private void clearProgress() {
        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (null != mgr) {
            mgr.cancel(NOTIFICATION_OUTPUT_ID);
        }
    }
    
    /**
     * 書き込みスレッドを停止する。
     */
    private void stopThread() {
        if (null != _writeThread && _writeThread.isAlive()) {
            // 処理を待つと画面反応が悪いので、キャンセル指示のみ出して待たない
            this._writeThread.cancel();
            // This drops every pending post on _handler, including queued progress updates.
            _handler.removeCallbacksAndMessages(null);
        }
    }
    
    /**
     * データ書き込み完了コールバック
     */
    private final ShortnameAppWriter.Callback _appWriteCallback =
            new ShortnameAppWriter.Callback() {
    
        @Override
        public void finish(final ShortnameAppWriter.Callback.RESULT result) {
            // finish is called on the writer's thread, so the work is posted to _handler to touch
            // notifications and stop the service on the main thread.
            _handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            String message = null;
                            // Any result other than OK or CANCEL, including FAILED, is shown as
                            // the failure message.
                            if (ShortnameAppWriter.Callback.RESULT.OK == result) {
                                message = getString(R.string.notification_app_success);
                            } else if (ShortnameAppWriter.Callback.RESULT.CANCEL == result) {
                                message = getString(R.string.notification_app_msg_canceled);
                            } else { // ShortnameAppWriter.Callback.RESULT.FAILED == result
                                message = getString(R.string.notification_app_msg_failed);
                            }
                            // Progress updates, queued ones too, stop before the result is shown,
                            // because each update cancels the finish notification.
                            _progressTimer.cancelTimer();
                            _handler.removeCallbacks(_progressProcess);
                            finishNotification(message);
                            // The service stops itself once the result notification is up;
                            // onDestroy then runs its cleanup.
                            stopSelf(); // ShortnameAppService
                        }
                    });
        }
    };
    
    /**
     * 指定されたDAPへのアプリ転送処理が実行中か否かを取得する。
     * @return true：実行中、false：停止中
     */
    private boolean isActive() {
        boolean ret = false;
        // The copy counts as active only while its thread is alive; a finished or never-started
        // thread lets a new start request through.
        if (null != _writeThread && _writeThread.isAlive()) {
            ret = true;
        }
        return ret;
    }
}
