/*
 * Shows the playlist reorder screen. onCreate sets the layout and hides the sliding-menu button.
 * onResume reads the playlist id sent by VideoListPagerActivity and places a
 * MovieOrderChangeFragment for it. Each time the window gains focus, that fragment's onPrepared is
 * called.
 */
package com.renvetro.kmc.video.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.renvetro.kmc.R;
import com.renvetro.kmc.music.activities.ActivityUtils;
import com.renvetro.kmc.video.fragments.MovieOrderChangeFragment;

/**
 * 動画の順並び替えアクティビティ
 *
 *
 */
public class VideoMovOrderChangeActivity extends MountDetectableFragmentActivity {
	private static final String BASE_URI = VideoMovOrderChangeActivity.class.getName()
			+ ".";
	
	private static final String FRAGMENT_TAG = BASE_URI + "FRAGMENT_TAG";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_change_order_activity);
		ActivityUtils.setupTitleBar(this, false, false);
		Button slideButton = (Button)findViewById(R.id.sliding_menu_button);
		slideButton.setVisibility(View.GONE);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// 遷移元からのインテントを取得する。
		final Intent intent = this.getIntent();
		if(intent != null) {
			// The key must match the one VideoListPagerActivity writes; a missing extra gives -1,
			// and no fragment is placed.
			final long pid = intent.getLongExtra(
					"PLAYLIST_ORDER_OPTION_PID", -1);
			if(pid != -1) {
				// リストフラグメントを表示する。
				final FragmentManager fragmentManager = this.getSupportFragmentManager();
				// The fragment is placed only while the back stack is empty. Each such resume
				// replaces whatever is in the container with a new instance under the fixed tag.
				if(fragmentManager != null && fragmentManager.getBackStackEntryCount() <= 0) {
					final FragmentTransaction transaction = fragmentManager.beginTransaction();
					if(transaction != null) {
						final Fragment fragment = 
								MovieOrderChangeFragment.newInstance(pid);
						transaction.replace(R.id.video_list_change_order_in_playlist, fragment, FRAGMENT_TAG);
						transaction.commit();
					}
				}
				
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Runs on every focus gain, once the fragment committed in onResume may be present; with
		// no fragment in the container it does nothing.
		if(hasFocus) {
			final FragmentManager fm = this.getSupportFragmentManager();
			if(fm != null) {
				final MovieOrderChangeFragment fragment = (MovieOrderChangeFragment)fm.findFragmentById(R.id.video_list_change_order_in_playlist);
				if(fragment != null) {
					fragment.onPrepared();
				}
			}
		}
	}

	@Override
	public void moveToUnmountScreen() {
		ActivityUtils.goToNoOperation(this, 6);
	}
}
