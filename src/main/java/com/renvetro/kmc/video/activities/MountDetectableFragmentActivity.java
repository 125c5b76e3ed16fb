/*
 * Base FragmentActivity that creates one CommonActivityDispatcher in onCreate and forwards
 * onResume and onPause to it after the framework calls, handing itself over through getActivity.
 * Being abstract, it leaves the remaining IPesudoActivity members, such as moveToUnmountScreen, to
 * each subclass.
 */
package com.renvetro.kmc.video.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.renvetro.kmc.activities.tools.CommonActivityDispatcher;

/**
 * マウント検知機能を持つようにした FragmentActivityクラス。
 *
 */
public abstract class MountDetectableFragmentActivity
		extends FragmentActivity
		implements CommonActivityDispatcher.IPesudoActivity {
	
	private CommonActivityDispatcher dispatcher = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(dispatcher == null) {
			// 遅延イニシャライズ
			this.dispatcher = new CommonActivityDispatcher(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		dispatcher.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		dispatcher.onPause();
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
