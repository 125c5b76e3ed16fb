/*
 * Video view that reports taps to an optional OnTapListener.
 */
package com.renvetro.kmc.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.VideoView;

public class ClickableVideoView extends VideoView {
	private OnTapListener listener = null;
	/**
	 * Calls the listener, if one is set, with the up event.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (listener != null) {
				listener.onTap(e);
			}
			return true;
		}
	};

	public ClickableVideoView(Context context) {
		super(context);
	}

	public ClickableVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickableVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Every ACTION_UP goes straight to onSingleTapUp without a GestureDetector, so the end of a
	 * drag or a long press also counts as a tap. Returning true consumes all events, and
	 * VideoView's own touch handling is not run.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() ==  MotionEvent.ACTION_UP) {
			gestureListener.onSingleTapUp(event);
		}
		return true;
	}

	public void setOnTapListener(OnTapListener l) { listener = l; }

	public interface OnTapListener {
		void onTap(MotionEvent e);
	}
}
