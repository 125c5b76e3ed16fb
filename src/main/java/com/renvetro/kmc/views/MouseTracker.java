/*
 * Draws a filled, opaque yellow circle of radius 25 at the last point given to setPoint, raised by
 * the offset. After clear it draws nothing.
 */
package com.renvetro.kmc.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class MouseTracker extends View {

	private Paint _paint = null;
	
	private PointF _point = null;
	private float _radius = 0.0f;
	
	private float _offset = 0.0f;
	
	public MouseTracker(Context context) {
		super(context);
		initialize();
	}
	
	public MouseTracker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public MouseTracker(
		Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	private void initialize() {
		_paint = new Paint();
		_paint.setAntiAlias(true);
		_paint.setColor(0xffffff00);
		_paint.setStyle(Paint.Style.FILL);
		
		_point = null;
		_radius = 25.0f;
		
		_offset = 0.0f;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawColor(0x00000000);
		
		// Null means no point; initialize and clear both set it.
		if (_point != null) {
			canvas.drawCircle(
				_point.x, _point.y - _offset, _radius, _paint);
		}
	}
	
	public void setPoint(int x, int y) {
		_point = new PointF(x, y);
		invalidate();
	}

	public void setOffset(float offset) {
		// Does not call invalidate, so a new offset shows only at the next redraw from setPoint,
		// clear or the system.
		_offset = offset;
	}
	
	public void clear() {
		_point = null;
		invalidate();
	}
}
