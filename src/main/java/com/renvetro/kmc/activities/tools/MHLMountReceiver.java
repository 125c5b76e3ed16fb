/*
 * Holds one activity and, when a broadcast arrives while that activity is not finishing and
 * external storage is in the shared state, moves to the no-operation screen with a code for the
 * screen to return to.
 */
package com.renvetro.kmc.activities.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.renvetro.kmc.music.activities.ActivityUtils;
import com.renvetro.kmc.music.activities.MHLMusicTabListActivity;
import com.renvetro.kmc.music.activities.MHLPlayingListActivity;

/**
 * MHL画面でストレージ共有を受信するためのレシーバ.
 */
public class MHLMountReceiver extends BroadcastReceiver {

    private final Activity _activity;

    public MHLMountReceiver(Activity activity) {
        _activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state is read from Environment, not from the intent, so any broadcast this receiver
        // gets can trigger the move; the isFinishing check avoids navigating away from an activity
        // already closing.
        if (!_activity.isFinishing() && Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState())) {
            // 戻り先: 0:曲一覧 3:再生中リスト 2:再生画面
            int source = (_activity instanceof MHLMusicTabListActivity) ? 0
                    : (_activity instanceof MHLPlayingListActivity) ? 3 : 2;
            ActivityUtils.goToMHLNoOperation(_activity, source);
        }
    }
}
