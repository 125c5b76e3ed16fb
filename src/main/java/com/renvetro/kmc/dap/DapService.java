/*
 * Runs one DAP output pass at a time on a background thread and reports it through notifications
 * and a broadcast. onStartCommand cancels any running pass and starts a new CancelableThread
 * around a DapWriter whose callback is _dapOutputCallback. That callback posts every progress and
 * finish event to _dapHandler, so notifications, the result broadcast and stopSelf all run on the
 * thread that created the service. The first progress update of a pass moves the service to the
 * foreground with the progress notification, later ones repost it, and moveBackground clears both.
 * A partial wake lock and a media-shared receiver live from onCreate to onDestroy.
 */
package com.renvetro.kmc.dap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.PreferencesActivity;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CancelableThread;

public class DapService extends Service {
    private final String TAG = DapService.class.getSimpleName();
    
    /** 
     * DAP結果定義.
     */
    public static final int RESULT_OK = 0;
    /**
     * Public result codes, with RESULT_OK above, sent as the DAP_PRM_FINISH_RESULT extra of the
     * DAP_OUTPUT_FINISHED broadcast; translateResult maps the writer's enum onto them.
     */
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_NG = 2;
    public static final int RESULT_OK_BUT_DB_OLD = 3;
    
    // 通知ID.
    private final int NOTIFICATION_FINISH_ID = R.string.notification_dap_output_finished_id;
    /**
     * String resource IDs serve as two distinct notification slots, so posting to one never
     * replaces the other; each update therefore cancels the other slot itself.
     */
    private final int NOTIFICATION_PROGRESS_ID = R.string.notification_dap_output_progress_id;
    
    // 通知オブジェクト.
    private NotificationManager _notificationManager = null;
    // スレッド.
    private CancelableThread _dapThread = null;
    // サービスハンドラー.
    private Handler _dapHandler = new Handler();
    // WakeLock.
    private PowerManager.WakeLock _wakeLock = null;
    // OnDestroy()からの呼び出しであるフラグ.
    private boolean _fromOnDestroy = false;
    // プログレスバーの通知時間.
    private long _progressStartTime = 0;
    // Foregroundかどうかを保持する.
    private boolean _isForeground = false;
    
    /** 
     * メディアのアンマウントに備えるためのブロードキャストレシーバ.
     */
    private final BroadcastReceiver _unmountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // メディアのアンマウント.
            if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
                AppLog.d(TAG, ">>>>>>>>>> DapService receive ACTION_MEDIA_SHARED <<<<<<<<<<");
                // サービスを終了.
                _dapHandler.post(new Runnable() {
                    // Stopping is posted to the service handler rather than done inline; onDestroy
                    // then cancels the writer thread, clears the progress notice and releases the
                    // wake lock.
                    public void run() {
                        stopSelf();
                    }
                });
            }
        }
    };
    
    public void onCreate() {
        super.onCreate();
        AppLog.d(TAG, ">>>>>>>>>> DapService.onCreate() <<<<<<<<<<");
        _notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // WakeLock取得.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running with the screen off; it is held for the
        // whole service lifetime, not per pass, and released only in onDestroy.
        _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        _wakeLock.acquire();
        
        // メディアアンマウント時の追加.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry a file: URI as data, and a filter without a data scheme would not
        // match them, so the scheme is needed for the receiver to fire.
        filter.addDataScheme("file");
        registerReceiver(_unmountReceiver, filter);
        
        // Per-instance state starts clean; startThread sets the start time and the first progress
        // update sets the foreground flag.
        _fromOnDestroy = false;
        _progressStartTime = 0;
        _isForeground = false;
    };
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, ">>>>>>>>>> DapService.onDestroy() <<<<<<<<<<");
        
        // Set before stopThread so the finish callback of the cancelled run, which arrives later
        // through the handler, still shows a finish notice and broadcasts but does not call
        // stopSelf.
        _fromOnDestroy = true;
        
        stopThread();
        // プログレスの通知を削除.
        _notificationManager.cancel(NOTIFICATION_PROGRESS_ID);
        // Leaving the foreground also removes the notification shown through startForeground.
        moveBackground();
        
        // WakeLock解放.
        if (_wakeLock != null) {
            _wakeLock.release();
            _wakeLock = null;
        }
        
        unregisterReceiver(_unmountReceiver);
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLog.d(TAG, ">>>>>>>>>> DapService.onLowMemory() <<<<<<<<<<");
        
        // The thread is cancelled before stopSelf; the resulting onDestroy then finds _dapThread
        // already null.
        stopThread();
        stopSelf();
    }
    
    /** 
     * スレッドの開始.
     */
    private void startThread() {
        // Refuses a start while the held thread is alive; onStartCommand calls stopThread first,
        // which nulls the field, so a cancelled old thread that is still running does not block a
        // new one.
        if (_dapThread != null && _dapThread.isAlive()) {
            AppLog.e(TAG, "Dap output thread is launched twice in the same time.");
            return;
        }
        // Taken once per pass and used as the notification timestamp, so repeated progress updates
        // keep the pass start time.
        _progressStartTime = System.currentTimeMillis();
        // プログレスの初期表示.
        _notificationManager.cancel(NOTIFICATION_PROGRESS_ID);
        // Clearing the old progress notice and foreground state makes the next update call
        // startForeground afresh.
        moveBackground();
        _dapThread = new CancelableThread(new DapWriter(this, _dapOutputCallback),
                DapWriter.class.getSimpleName());
        _dapThread.start();
        // Shows an indeterminate bar at 0 % before any writer reports; this call puts the service
        // in the foreground.
        updateProgressNotification(0, false, true);
    }
    
    /** 
     * @param result DAPの実行結果
     * @return DAPの実行結果（Publicの）.
     */
    private int translateResult(DapWriter.ICallback.RESULT result) {
        // Anything other than OK, OK_BUT_DB_OLD or CANCEL becomes RESULT_NG; for example
        // RESULT_CANCEL becomes 1.
        return result == DapWriter.ICallback.RESULT.RESULT_OK ? RESULT_OK
                : ((result == DapWriter.ICallback.RESULT.RESULT_OK_BUT_DB_OLD ? RESULT_OK_BUT_DB_OLD
                        : (result == DapWriter.ICallback.RESULT.RESULT_CANCEL ? RESULT_CANCEL : RESULT_NG)));
    }
    
    /** 
     * 通知の更新.
     * 
     * @param id 通知ID
     * @param flag ステータス
     * @param title タイトル文字列
     * @param contentIntent
     */
    private void updateNotification(int id, int flag, String title, PendingIntent contentIntent) {
        // One-shot notice stamped with the current time; the caller's flag is OR-ed into the built
        // flags, e.g. FLAG_AUTO_CANCEL for the finish notice.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setSmallIcon(R.drawable.icon_notify_output);
        builder.setTicker(title);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= flag;
        _notificationManager.notify(id, notification);
    }
    
    /** 
     * 通知の更新（変更の終了報告）.
     * 
     * @param title タイトル文字列
     */
    private void finishNotification(String title, PendingIntent intent) {
        // The progress slot is cleared and the foreground dropped before the finish notice goes
        // up, so only one of the two is visible.
        _notificationManager.cancel(NOTIFICATION_PROGRESS_ID);
        moveBackground();
        // Without a caller intent, a PendingIntent wrapping an empty Intent is attached as the
        // content intent.
        updateNotification(NOTIFICATION_FINISH_ID, Notification.FLAG_AUTO_CANCEL, title, intent != null? intent : PendingIntent.getActivity(this, 0, new Intent(), 0));
    }
    
    /** 
     * プログレスの更新.
     * 
     * @param progress 進捗率
     * @param isNavi JpNaviフラグ
     * @param indeterminate 不確定のフラグ
     */
    private void updateProgressNotification(int progress, boolean isNavi, boolean indeterminate) {
        // Removes an earlier pass's finish notice so it does not sit beside the new progress bar.
        _notificationManager.cancel(NOTIFICATION_FINISH_ID);
        String message = isNavi ? getString(R.string.notification_navi_dap_output_start) : getString(R.string.notification_dap_output_start);
        Notification notification;
        // Honeycomb and later use the builder's own bar via setProgress(100, progress,
        // indeterminate); older platforms use a RemoteViews layout whose bar is always
        // determinate, so the indeterminate flag has no effect there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            notification = builder
                    .setWhen(_progressStartTime)
                    .setContentTitle(message)
                    .setTicker(message)
                    .setSmallIcon(R.drawable.icon_notify_output)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(true)
                    .setContentText(progress + " %")
                    .setProgress(100, progress, indeterminate)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                    .build();
        } else {
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_dap_outputting);
            contentView.setTextViewText(R.id.notification_output_message, message);
            contentView.setProgressBar(R.id.notification_output_progress_bar, 100, progress, false);
            contentView.setTextViewText(R.id.notification_output_progress_text, progress + " %");
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            notification = builder
                    .setContent(contentView)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                    .setSmallIcon(R.drawable.icon_notify_output)
                    .setWhen(_progressStartTime)
                    .setOngoing(true)
                    .build();
        }
        // startForeground runs only for the first update after moveBackground; later updates
        // notify on the same ID, replacing the notice in place.
        if (_isForeground) {
            _notificationManager.notify(NOTIFICATION_PROGRESS_ID, notification);
        } else {
            startForeground(NOTIFICATION_PROGRESS_ID, notification);
            _isForeground = true;
        }
    }
    
    /** 
     * スレッド解放.
     */
    private void stopThread() {
        // cancel only asks the thread to stop; it may keep running after the field is cleared, and
        // its later finish is recognised by the thread check in finish.
        if (_dapThread != null) {
            _dapThread.cancel();
            _dapThread = null;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        AppLog.d(TAG, ">>>>>>>>>> DapService.onStartCommand() <<<<<<<<<<");
        return null;
    }
    
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.d(TAG, ">>>>>>>>>> DapService.onStartCommand() <<<<<<<<<<");
        
        // Each start request restarts the pass. START_REDELIVER_INTENT asks the system to recreate
        // the service with the last intent if its process is killed.
        stopThread();
        startThread();
        
        return START_REDELIVER_INTENT;
    }
    
    /** 
     * DAP処理用Callback.
     */
    private final DapWriter.ICallback _dapOutputCallback = new DapWriter.ICallback() {
        @Override
        public void progress(final int progress, final int max, final boolean isJpNavi) {
            // Called on the writer thread, so the update is posted to _dapHandler; max is not read
            // and progress is shown directly as a percentage.
            _dapHandler.post(new Runnable(){
                @Override
                public void run() {
                    // プログレスの更新.
                    updateProgressNotification(progress, isJpNavi, false);
                }
            });
        }
        
        @Override
        public void finish(final DapWriter.ICallback.RESULT result, final boolean isJpNavi) {
            // Called on the writer thread of the run that finished.
            final Thread writerThread = Thread.currentThread();
            // Captured before posting, since inside the runnable currentThread would be the
            // handler's thread.
            _dapHandler.post(new Runnable(){
                @Override
                public void run() {
                    // A cancel not caused by onDestroy, such as a restart from onStartCommand,
                    // only clears the progress notice: no finish notice, broadcast or stopSelf
                    // follows.
                    if (result == DapWriter.ICallback.RESULT.RESULT_CANCEL
                            && !_fromOnDestroy) {
                        // notification canceled.
                        _notificationManager.cancel(NOTIFICATION_PROGRESS_ID);
                        moveBackground();
                    } else {
                        // ActivityへのBroadcast.
                        // Notifyの処理.
                        String result_str = "";
                        // NG and CANCEL share the canceled text; CANCEL reaches this branch only
                        // when onDestroy stopped the run.
                        if (result == DapWriter.ICallback.RESULT.RESULT_NG
                                || result == DapWriter.ICallback.RESULT.RESULT_CANCEL) {
                            result_str = isJpNavi? getString(R.string.notification_navi_dap_output_canceled) : getString(R.string.notification_dap_output_canceled);
                        } else if (result == DapWriter.ICallback.RESULT.RESULT_OK_BUT_DB_OLD) {
                            result_str = getString(R.string.notification_dap_output_db_old);
                        } else {
                            result_str = isJpNavi? getString(R.string.notification_navi_dap_output_finished) : getString(R.string.notification_dap_output_finished);
                        }
                        // An old-database result is stored in preferences and its finish notice
                        // opens PreferencesActivity instead of the empty intent.
                        if (result == DapWriter.ICallback.RESULT.RESULT_OK_BUT_DB_OLD) {
                            // DB更新の促しを保持.
                            PreferenceUtilities.setNeedToUpdateDatabase(DapService.this, true);
                            // 最後の通知をアクティビティ遷移させる形に.
                            finishNotification(result_str, PendingIntent.getActivity(DapService.this, 0, new Intent(DapService.this, PreferencesActivity.class), 0));
                        } else {
                            finishNotification(result_str, null);
                        }
                        
                        // 通知.
                        Intent finishIntent = new Intent("DAP_OUTPUT_FINISHED");
                        // Sent as a public int code, e.g. RESULT_OK_BUT_DB_OLD goes out as 3.
                        finishIntent.putExtra("DAP_PRM_FINISH_RESULT", translateResult(result));
                        sendBroadcast(finishIntent);
                        
                        // onDestroy is already stopping the service, and a newer run keeps it alive.
                        if (!_fromOnDestroy && _dapThread == writerThread) {
                            stopSelf();
                        }
                    }
                }
            });
        }
    };
    
    /** 
     * Foreground状態を解除する.
     */
    private void moveBackground() {
        // Clearing the flag makes the next progress update call startForeground again;
        // stopForeground(true) also removes the notification shown with it.
        _isForeground = false;
        stopForeground(true);
    }
}
