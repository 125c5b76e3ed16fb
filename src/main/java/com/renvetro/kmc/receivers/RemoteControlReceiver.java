/*
 * Turns headset and media-button broadcasts into start-service commands for SongPlayerService.
 * onReceive accepts only ACTION_MEDIA_BUTTON. onReceiveMediaButton reads the key event from the
 * intent and maps each key code to an action string. buildIntent wraps that string in an explicit
 * intent aimed at the player service, which then does the actual work.
 */
package com.renvetro.kmc.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.tools.AppLog;

/**
 * This class is used to receive the signals from the external like the
 * operations to the head sets connected to the device.
 * 
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    private static final String TAG = RemoteControlReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        final String action = intent.getAction();
        // An intent with an empty or null action is dropped before any comparison.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            onReceiveMediaButton(context, intent);
        }
    }

    /**
     * Returns quietly when the intent carries no KeyEvent extra.
     */
    private void onReceiveMediaButton(Context context, Intent intent) {
        final KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null) {
            return;
        }
        int action = keyEvent.getAction();
        // Each press normally arrives as a down and an up event. Reacting only to ACTION_DOWN runs
        // each command once per press.
        if (action != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (keyEvent.getKeyCode()) {
        // The headset hook button has no break, so it logs and then behaves exactly like
        // play/pause.
        case KeyEvent.KEYCODE_HEADSETHOOK:
            AppLog.d(TAG, ">>>>> KEYCODE_HEADSETHOOK <<<<<");
            // [Fall Through]
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            AppLog.d(TAG, ">>>>> KEYCODE_MEDIA_PLAY_PAUSE <<<<<");
            onReceivePlayPause(context);
            break;
        case KeyEvent.KEYCODE_MEDIA_STOP:
            AppLog.d(TAG, ">>>>> KEYCODE_MEDIA_STOP <<<<<");
            onReceiveStop(context);
            break;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
            AppLog.d(TAG, ">>>>> KEYCODE_MEDIA_NEXT <<<<<");
            onReceiveTrackUp(context);
            break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            AppLog.d(TAG, ">>>>> KEYCODE_MEDIA_PREVIOUS <<<<<");
            onReceiveTrackDown(context);
            break;
        case KeyEvent.KEYCODE_MEDIA_PLAY:
            AppLog.d(TAG, ">>>>> KEYCODE_MEDIA_PLAY <<<<<");
            onReceivePlay(context);
            break;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            AppLog.d(TAG, ">>>>> KEYCODE_MEDIA_PAUSE <<<<<");
            onReceivePause(context);
            // Key codes not listed here are ignored, and no service is started for them.
            break;
        }
    }

    private void onReceivePlayPause(Context context) {
        context.startService(buildIntent(context, SongPlayerService.ACTION_PLAY_PAUSE));
    }

    private void onReceiveTrackUp(Context context) {
        context.startService(buildIntent(context, SongPlayerService.ACTION_TRACKUP));
    }

    private void onReceiveTrackDown(Context context) {
        context.startService(buildIntent(context, SongPlayerService.ACTION_TRACKDOWN));
    }

    private void onReceivePlay(Context context) {
        context.startService(buildIntent(context, SongPlayerService.ACTION_PLAY));
    }

    private void onReceivePause(Context context) {
        context.startService(buildIntent(context, SongPlayerService.ACTION_PAUSE));
    }

    private void onReceiveStop(Context context) {
        context.startService(buildIntent(context, SongPlayerService.ACTION_STOP));
    }

    /**
     * Naming the service class makes the intent explicit, so only SongPlayerService receives it.
     * The action string tells the service which command to run.
     */
    private Intent buildIntent(Context context, String action) {
        Intent intent = new Intent(context, SongPlayerService.class);
        intent.setAction(action);
        return intent;
    }
}
