/*
 * A VideoView whose measured size can be forced. setSize stores a width and height, and onMeasure
 * lets VideoView measure first, then replaces the result when both stored values are nonzero.
 */
package com.renvetro.kmc.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * サイズが変更可能なVideoView
 */
public class SizeChangableVideoView extends VideoView {

	/**
	 * 横方向の大きさ
	 */
	private int _width = 0;

	/**
	 * 縦方向の大きさ
	 */
	private int _height = 0;

	public SizeChangableVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * サイズを変更する
	 * 
	 * @param width
	 *            横方向のサイズ
	 * @param height
	 *            縦方向のサイズ
	 */
	public void setSize(int width, int height) {
		_width = width;
		_height = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Zero in either dimension keeps VideoView's own measurement, e.g. setSize(640, 0) has no
		// effect.
		if (_width != 0 && _height != 0) {
			// The values go straight to setMeasuredDimension, so they are pixels and ignore the
			// measure specs; setSize requests no layout, so a new size applies on the next measure
			// pass.
			setMeasuredDimension(_width, _height);
		}
	}

}
