/*
 * Listens for the battery-okay broadcast and resumes song analysis only if it was earlier paused
 * for low battery. It reads and clears the pause flag in PreferenceUtilities. It then starts
 * SongAnalyzer in one of two modes, chosen by the background-analyzing preference. Any other
 * action is only logged.
 */
package com.renvetro.kmc.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.analyzer.SongAnalyzer;
import com.renvetro.kmc.tools.AppLog;

/**
 * This class is used to receive the signals from the external like the recovery of the battery level.
 * 
 */
public class BatteryMonitorReceiver extends BroadcastReceiver {

    private static final String TAG = BatteryMonitorReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.d(TAG, "onReceive");
        if (context == null || intent == null) {
            AppLog.d(TAG, "The context or intent are null.");
            return;
        }
        final String action = intent.getAction();
        if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
            // 何らかの解析を一時停止している場合、バッテリー値の回復処理が必要
            boolean lowBatteryPauseFlag = PreferenceUtilities.getLowBatteryPauseFlag(context);
            // A cleared flag means nothing waits on battery recovery, so the broadcast is ignored.
            if (!lowBatteryPauseFlag) {
                AppLog.d(TAG, "Any analyzing service has not waited for recovering the battery level.");
            } else {
                // フラグをもとに戻す
                PreferenceUtilities.setLowBatteryPauseFlag(context, false);
                // 元の状態にサービスを起動
                boolean backgroundAnalyzing = PreferenceUtilities.getBackgroundAnalyzing(context);
                // With background analysis enabled, every song is queued for analysis. Otherwise
                // the service only runs its vacuum option.
                if (backgroundAnalyzing) {
                    context.startService(new Intent(context, SongAnalyzer.class).putExtra(
                            "ANALYZE_OPTION", SongAnalyzer.START_OPT_ANALYZE_ALL));
                } else {
                    context.startService(new Intent(context, SongAnalyzer.class).putExtra(
                            "ANALYZE_OPTION",
                            SongAnalyzer.START_OPT_VACUUM));
                }
            }
        } else {
            AppLog.d(TAG, "Unknown event received: " + action);
        }
    }

}
