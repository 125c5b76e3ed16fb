/*
 * An AnimationListView that tells one listener about each fling, intercepts all touches from its
 * children, and swallows all touches while disabled. Fling detection runs only when a listener is
 * set.
 */
package com.renvetro.kmc.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class FlingDetectableListView extends AnimationListView {
	
	/**
	 * Flingをリスナー
	 */
	public interface OnDetectFlingListener{
		/**
		 * Fling検出イベント
		 */
		void onDetected();
	}

	private OnDetectFlingListener _listener = null;

	private GestureDetector _gestureDetector = null;

	private boolean _isEnabled = true;

	public FlingDetectableListView(Context context){
		super(context);
	}
	public FlingDetectableListView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * OnDetectFlingListenerの設定
	 * @param listener
	 */
	public void setOnDetectFlingListener(OnDetectFlingListener listener){
		_listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 無効時はイベントを消費してリストビューに渡さない
		if(!_isEnabled) return true;

		// Flingを検出するリスナーの設定
		// (設定されていない場合DetectFlingしない)
		if(_listener == null) return super.onTouchEvent(ev);

		// The detector is created on the first touch that has a listener, and the callback reads
		// _listener when the fling happens.
		if(_gestureDetector == null){
			_gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
				@Override
				public boolean onFling(
						MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY
				) {
					_listener.onDetected();
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			});
		}
		_gestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting everything sends touches on child rows to this view's onTouchEvent, so
		// flings that start on them are still seen.
		return true;
	}

	@Override
	public void setSelection(int position) {
		// 項目数以上の位置が指定された場合は先頭を選択する
		int count = getCount();
		// For example, with 5 items, position 7 becomes 0.
		if(position >= count){
			position = 0;
		}
		super.setSelection(position);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Kept separately so that onTouchEvent can swallow events while the view is disabled.
		_isEnabled = enabled;
	}
}
