/*
 * Watches the primary external storage while one activity is resumed. onResume checks the storage
 * state and the write permission and sends the activity to its unmount screen when storage cannot
 * be used; otherwise it registers UnmountReceiver for removal-type media broadcasts, and onPause
 * must follow to unregister it. The activity and the unmount action come through IPesudoActivity,
 * and the receiver re-checks state and permission before acting. finishMHLMode and
 * isStoragePermissionEnable are static helpers that the MHL classes also use.
 */
package com.renvetro.kmc.activities.tools;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import com.renvetro.kmc.music.activities.MusicPlaybackActivityFromNotification;

/**
 * アンマウント検知用.
 */
public class CommonActivityDispatcher {
    /** primary storage path */
    private final static String PRIMARY_STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();
    
    /**
     * アンマウントを受信するためのレシーバ
     */
    private class UnmountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) { return; } 
            if (!(action.equals(Intent.ACTION_MEDIA_SHARED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_REMOVED) ) )
            { return; }
            
            Uri uri = intent.getData();
            if (uri == null) { return; }
            String path = uri.getPath();
            if (TextUtils.isEmpty(path)) { return; }
            // PRIMARY_STORAGE_PATH is read once when the class loads, and broadcasts for any other
            // volume path are ignored.
            if (!PRIMARY_STORAGE_PATH.equals(path)) { return; }
            
            Activity activity = _pesudoActivity.getActivity();
            if (activity != null && !activity.isFinishing()) {
                String state = Environment.getExternalStorageState();
                // Re-checks when the broadcast arrives: the screen changes when the permission has
                // been revoked or the state is anything other than MEDIA_MOUNTED.
                if ((!isStoragePermissionEnable(activity)) || !Environment.MEDIA_MOUNTED.equals(state)) {
                    _pesudoActivity.moveToUnmountScreen();
                }
            }
        }
    }
    
    /**
     * 仮想的なアクティビティ. 
     */
    public static interface IPesudoActivity {
        /**
         * アンマウント時の画面への遷移リクエスト.
         */
        void moveToUnmountScreen();
        
        /**
         * アクティビティの取得.
         */
        Activity getActivity();
    }
    
    /**
     * Set only on the normal path of onResume; null means nothing is registered.
     */
    private UnmountReceiver _unmountReceiver = null;
    
    private final IPesudoActivity _pesudoActivity;
    
    /**
     * コンストラクタ.
     * @param pesudo 親アクティビティ
     */
    public CommonActivityDispatcher(IPesudoActivity pesudo) {
        _pesudoActivity = pesudo;
    }
    
    /**
     * リズーム時のオペレーション.
     * @return false:storageが使えない 
     */
    public boolean onResume() {
        boolean ret = false;
        Activity activity = _pesudoActivity.getActivity();
        if (activity != null) {
            String state = Environment.getExternalStorageState();
            // An empty state ends MHL mode through finishMHLMode instead of showing the unmount
            // screen; ret stays false on every path except the registration branch.
            if (TextUtils.isEmpty(state)) {
                // ステートが取得できない。
                finishMHLMode(activity);
            } else {
                if (!isStoragePermissionEnable(activity)) {
                    // ランタイムパーミッションに拒否されている状態。
                    _pesudoActivity.moveToUnmountScreen();
                } else {
                    // パーミッションが許可されている状態
                    if (state.equals(Environment.MEDIA_SHARED)) {
                        // ストレージが共有中
                        _pesudoActivity.moveToUnmountScreen();
                    } else {
                        // 通常パターン
                        _unmountReceiver = new UnmountReceiver();
                        // Any non-empty state other than MEDIA_SHARED reaches here, including
                        // unmounted ones, and the receiver then reacts to later changes.
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(Intent.ACTION_MEDIA_SHARED);
                        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                        filter.addAction(Intent.ACTION_MEDIA_EJECT);
                        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
                        // A filter without a data scheme matches only intents that carry no data,
                        // and these media broadcasts carry the volume's file URI.
                        filter.addDataScheme("file");
                        activity.registerReceiver(_unmountReceiver, filter);
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * ポーズ時のオペレーション.
     */
    public void onPause() {
        Context context = _pesudoActivity.getActivity();
        // The null check stops unregisterReceiver, which throws for a receiver that is not
        // registered, from running on a pause with no earlier registration or on a second pause.
        if (context != null && _unmountReceiver != null) {
            context.unregisterReceiver(_unmountReceiver);
            _unmountReceiver = null;
        }
    }

    /**
     * ミラーリング時に、画面遷移させる.
     * @param activity アクティビティ
     */
    public static void finishMHLMode(Activity activity) {
        if (activity != null) {
            // finish() runs first, and CLEAR_TOP with SINGLE_TOP reuses an existing
            // MusicPlaybackActivityFromNotification in the task, clearing what sits above it,
            // instead of stacking a new one.
            activity.finish();
            Intent intent = new Intent(activity, MusicPlaybackActivityFromNotification.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }

    /**
     * ストレージ使用許可判定.
     *
     * @param activity アクティティビティ
     * @return true:許可済/false:非許可
     */
    public static boolean isStoragePermissionEnable(Activity activity) {
        // Checks WRITE_EXTERNAL_STORAGE only; any result other than PERMISSION_GRANTED counts as
        // not allowed.
        return (PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PermissionChecker.PERMISSION_GRANTED);
    }

}
