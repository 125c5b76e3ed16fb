/*
 * Screen-less launcher that checks external storage and then starts the right screen. Unless
 * storage is mounted, read-write or read-only, it goes straight to the storage screen. Otherwise a
 * true LAUNCH_MODE extra selects the music tab list; if it is absent, the last screen saved in
 * preferences is used. The chosen screen starts with CLEAR_TOP and a PLAYER_OPTION extra, and the
 * finally block closes this activity on every path, including early return and exceptions.
 */
package com.renvetro.kmc.music.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.tools.AppLog;

public class MHLDispatchActivity extends Activity {
	private static final String TAG = MHLDispatchActivity.class.getSimpleName();
	/**
	 * The key is prefixed with the class's canonical name and a dot, so callers set the extra
	 * under a class-specific name.
	 */
	private static final String BASE_URI = MHLDispatchActivity.class.getCanonicalName() + ".";
	public static final String LAUNCH_MODE = BASE_URI + "LAUNCH_MODE";

	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			// ストレージがマウントされていない場合は、マウントされていないことを通知する画面に遷移する
			final String mediaState = Environment.getExternalStorageState();
			// Any state other than mounted (read-write or read-only) redirects here; only mounted
			// states fall through to the normal screen selection.
			if (!Environment.MEDIA_MOUNTED.equals(mediaState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState)) {
				final Intent intent = new Intent(this, MHLStorageMountedActivity.class);
				// Tells the storage screen that it was opened from this dispatcher, using source
				// value 0.
				intent.putExtra("com.renvetro.kmc.SOURCE_ACVITIVY", 0);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return;
			}
			
			Class<? extends Activity> nextActivity = null;
			boolean isResume = false;
			
			// Intent からランチ指定を取得する
			final Intent start = getIntent();
			if (start != null) {
				final boolean isStart = start.getBooleanExtra(LAUNCH_MODE, false);
				if (isStart) {
					nextActivity = MHLMusicTabListActivity.class;
					isResume = true;
				}
				// Clearing the intent consumes the launch flag, so a later getIntent call on this
				// instance returns null.
				setIntent(null);
			}
			
			// 前回の画面を取得する
			if (nextActivity == null) {
				// An unrecognized value is logged and leaves nextActivity null, so no screen is
				// started and the dispatcher just finishes.
				final int lastScreen = PreferenceUtilities.getMhlLastScreen(this);
				switch (lastScreen) {
				case PreferenceUtilities.MHL_SCREEN_PLAY_CONTROL:
					nextActivity = MHLPlayControlActivity.class;
					break;

				case PreferenceUtilities.MHL_SCREEN_BROWSING:
					nextActivity = MHLMusicTabListActivity.class;
					break;

				case PreferenceUtilities.MHL_SCREEN_PLAYING_LIST:
					nextActivity = MHLPlayingListActivity.class;
					break;

				case PreferenceUtilities.MHL_SCREEN_STORAGE_MOUNTED:
					nextActivity = MHLStorageMountedActivity.class;
					break;

				default:
					AppLog.e(TAG, String.format("Illegal last screen: %d", lastScreen));
					break;
				}
			}

			// 前回の画面を起動する
			if (nextActivity != null) {
				final Intent intent = new Intent(this, nextActivity);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				// A LAUNCH_MODE start passes 3, while a last-screen start passes 0; the target
				// screen decides what each value means.
				if (isResume) {
					intent.putExtra("PLAYER_OPTION", 3);
				} else {
					intent.putExtra("PLAYER_OPTION", 0);
				}
				
				startActivity(intent);
			}
		} finally {
			// 自アクティビティを終了する
			finish();
		}
	}
}
