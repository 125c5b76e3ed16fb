/*
 * Shows the splash layout, then opens the music list or the video list according to the stored
 * last list mode. It moves on at once when launched from the widget (which forces music mode),
 * when the visual effect setting is off, or when the player service is already running. Otherwise
 * a timer started after the window gains focus, or a touch on the splash area, triggers the
 * switch. The isFinishing check in startMainActivity makes later triggers no-ops once one has
 * started the next screen.
 */
package com.renvetro.kmc.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.music.activities.MusicTabListActivity;
import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.tools.ServiceUtils;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;

public class SplashActivity extends Activity {

	// スプラッシュ画面の表示時間 (msec)
	private static final int SPLASH_DISPLAY_TIME = 2 * 1000;

	// スプラッシュ画面表示の制御タイマー用ハンドラ
	private Handler mSplashDisplayHandler = new Handler();

	// アクティビティ初期化
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		final boolean isSplash = PreferenceUtilities.getVisualEffect(this);
		// The touch shortcut is only installed when the splash effect is on.
		if (isSplash) {
			// スプラッシュ切り替えするための領域にタッチリスナーを設定.
			final FrameLayout touchArea = (FrameLayout) findViewById(R.id.layoutSplashTouchArea);

			touchArea.setOnTouchListener(new OnTouchListener() {
				// タッチイベントのリスナー.
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// アクティビティを切り替え.
					startMainActivity();
					// The event is not consumed, so the down and up events can both call
					// startMainActivity; the isFinishing guard lets only the first take effect.
					return false;
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Runnable is run immediately in onStart, not posted.
		new Runnable() {
			@Override
			public void run() {

				// Intentをすぐに取得.
				final Intent intent = getIntent();
				if (intent != null) {
					// ウィジェットから起動された場合は、音楽画面を立ち上げる.
					final boolean isFromWidget = intent.getBooleanExtra("com.renvetro.kmc.IS_FROM_WIDGET", false);
					if (isFromWidget) {
						startMainActivity(isFromWidget);
						return;
					}
				}

				// 起動エフェクトのチェック処理.
				final boolean isSplash = PreferenceUtilities.getVisualEffect(SplashActivity.this);
				if (!isSplash) {
					startMainActivity();
				} else if (ServiceUtils.isStartedService(SplashActivity.this, SongPlayerService.class)) {
					startMainActivity();
				}
			}
		}.run();
	}

	// ウィンドウフォーカス変更時の処理
	// ここでは、スプラッシュ画面表示の制御を行っている。
	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged( hasFocus );
		// Clearing on every focus change restarts the two-second timer: focus gained at 0 s and
		// lost at 1.5 s cancels it, and regaining focus waits the full 2 s again.
		mSplashDisplayHandler.removeCallbacksAndMessages(null);

		// After startMainActivity has called finish, later focus changes do not schedule another
		// start.
		if ( hasFocus && !this.isFinishing() ) {
			// スプラッシュ画面表示完了通知
			mSplashDisplayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startMainActivity();
				}
			}, SPLASH_DISPLAY_TIME);
		}
	}
	
	// メインアクティビティ開始
	private void startMainActivity(){
		startMainActivity(false);
	}

	private void startMainActivity(boolean isFromWidget) {
		if (isFinishing()) {
			return;
		}
		if (isFromWidget) {
			// A widget launch stores music mode first, so the read below picks the music list.
			PreferenceUtilities.setLastListMode(this, PreferenceUtilities.LIST_MODE_MUSIC);
		}
		int lastMode = PreferenceUtilities.getLastListMode(this);
		Class<? extends Activity> clazz;
		// Any mode other than music opens the video list.
		if (lastMode == PreferenceUtilities.LIST_MODE_MUSIC) {
			clazz = MusicTabListActivity.class;
		} else {
			clazz = VideoListPagerActivity.class;
		}
		Intent intent = new Intent(this, clazz);
		startActivity( intent );
		// Finishing removes the splash screen from the back stack.
		finish();		
	}
}
