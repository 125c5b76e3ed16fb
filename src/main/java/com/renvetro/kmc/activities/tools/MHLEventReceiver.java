/*
 * Turns MHL event-service broadcasts into actions on one activity: a lost connection ends MHL
 * mode, hardware keys become SongPlayerService commands, and running-state changes go to the
 * detector. Broadcasts are dropped once the activity is finishing. MHLCommonActivity registers it
 * on resume and unregisters it on pause.
 */
package com.renvetro.kmc.activities.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvetro.kmc.mhl.MHLCmdConsts;
import com.renvetro.kmc.mhl.MHLEventServerService;
import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.tools.AppLog;

public class MHLEventReceiver extends BroadcastReceiver {

    private static final String TAG = MHLEventReceiver.class.getSimpleName();

    private final Activity _activity;
    private final IRunningStateDetectable _detector;

    public MHLEventReceiver(Activity activity, IRunningStateDetectable detector) {
        // Both are required up front, so onReceive needs no null checks.
        if ((activity == null) || (detector == null)) {
            throw new IllegalArgumentException();
        }
        _activity = activity;
        _detector = detector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Skips work once finish() has been called, for example after finishMHLMode, so a late
        // broadcast does not start services or relaunch screens.
        if (_activity.isFinishing()) {
            return;
        }
        String action = intent.getAction();

        // Actions are compared with the constant on the left, so an intent with no action falls
        // through every branch.
        if (MHLEventServerService.ACTION_MHL_CONNECTED.equals(action)) {
            onReceivedMhlConnected(intent);

        } else if (MHLEventServerService.ACTION_HARD_KEY_EVENT.equals(action)) {
            onReceivedHardKeyEvent(intent);

        } else if (MHLEventServerService.ACTION_RUNNING_STATE_EVENT.equals(action)) {
            onReceivedRunningStateChangedEvent(intent);
        }
    }

    private void onReceivedMhlConnected(Intent intent) {

        // A missing extra defaults to false and is treated as a disconnect.
        boolean isConnected = intent.getBooleanExtra(MHLEventServerService.PARAM_MHL_CONNECTED, false);
        if (!isConnected) {
            // 接続状態が解除された。
            //   元の画面へ戻ります。
            CommonActivityDispatcher.finishMHLMode(_activity);
        }
    }

    private void onReceivedHardKeyEvent(Intent intent) {
        // Codes matching none of the four cases are logged as errors and otherwise ignored.
        int keyCode = intent.getIntExtra(MHLEventServerService.PARAM_HARD_KEY_EVENT, MHLCmdConsts.MHL_KEY_CODE_INVALID);
        switch(keyCode) {
        case MHLCmdConsts.MHL_KEY_CODE_TRACKUP: // track up
            onReceivedTrackupKeyEvent();
            break;

        case MHLCmdConsts.MHL_KEY_CODE_TRACKDOWN: // track down
            onReceivedTrackdownKeyEvent();
            break;

        case MHLCmdConsts.MHL_KEY_CODE_PLAY: // play
            onReceivedPlayKeyEvent();
            break;

        case MHLCmdConsts.MHL_KEY_CODE_PAUSE: // pause
            onReceivedPauseKeyEvent();
            break;

        default:
            AppLog.e(TAG, String.format("Illegal KeyCode: %d", keyCode));
            break;
        }
    }

    private void onReceivedPlayKeyEvent() {
        AppLog.d(TAG, "PLAY key received.");
        // startService hands the action to SongPlayerService and starts the service first if it is
        // not running.
        _activity.startService(buildIntent(_activity, SongPlayerService.ACTION_PLAY));
    }

    private void onReceivedPauseKeyEvent() {
        AppLog.d(TAG, "PAUSE key received.");
        _activity.startService(buildIntent(_activity, SongPlayerService.ACTION_PAUSE));
    }

    private void onReceivedTrackupKeyEvent() {
        AppLog.d(TAG, "TRACKUP key received.");
        _activity.startService(buildIntent(_activity, SongPlayerService.ACTION_TRACKUP));
    }

    private void onReceivedTrackdownKeyEvent() {
        AppLog.d(TAG, "TRACKDOWN key received.");
        _activity.startService(buildIntent(_activity, SongPlayerService.ACTION_TRACKDOWN));
    }

    private Intent buildIntent(Context context, String action) {
        Intent intent = new Intent(context, SongPlayerService.class);
        intent.setAction(action);
        return intent;
    }

    private void onReceivedRunningStateChangedEvent(Intent intent) {
        AppLog.d(TAG, "RUNNING STATE CHANGED event received.");
        // The extra defaults to 0; only a value equal to MHL_RUNNING_STATE_RUNNING reports
        // running, and any other value counts as stopped.
        int state = intent.getIntExtra(MHLEventServerService.PARAM_RUNNING_STATE_EVENT, 0);
        // 1:再生中
        _detector.onRunningStateChanged(state == MHLCmdConsts.MHL_RUNNING_STATE_RUNNING);
    }
}
