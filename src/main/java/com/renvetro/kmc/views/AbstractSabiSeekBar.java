/*
 * Seek bar that draws itself entirely from bitmaps, with an optional highlighted section shown in
 * place of the knob. The constructor decodes five bitmaps from layout attributes, scaled when the
 * subclass reports isMhl. onDraw paints the background, then the progress, then either the knob or
 * the section image. Subclasses decide every rectangle through the four abstract geometry methods,
 * and setSabiInfo and setSabiScanMode choose where the section lies and whether it replaces the
 * knob.
 */
package com.renvetro.kmc.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DisplayUtils;

public abstract class AbstractSabiSeekBar extends SeekBar {
	private static final String TAG = AbstractSabiSeekBar.class
	        .getSimpleName();
    private Bitmap _background = null;
    private Bitmap _progress = null;
    private Bitmap _sabiImage = null;
    private Bitmap _sliderKnob = null;
    private Bitmap _dragging = null;
    /**
     * Section start and length are passed unchanged to getSabiAreaRect; their units are whatever
     * the subclass pairs with maxValue.
     */
    private long _sabiStart = 0;
    private long _sabiDuration = 0;
    /**
     * Width of the thumb bitmap after scaling. It stays -1 until the thumb is loaded, which onDraw
     * treats as not ready.
     */
    private int _knobWidth = -1;

    /**
     * When true, onDraw shows the section image instead of the knob.
     */
    private boolean _isSabiScanning = false;

    public AbstractSabiSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // MHLの場合は画像をスケーリングする。前の画像が取得できた場合のみ次を読み込む。
        Resources resources = getResources();

        // Bitmaps load in a chain, each attribute read only if the previous bitmap's id was found,
        // so a missing background leaves all five null. Apart from thumb, the attributes are read
        // without a namespace.
        try {
            int id = attrs.getAttributeResourceValue(null, "background", -1);
            if (id != -1) {
                _background = BitmapFactory.decodeResource(resources, id);
                // isMhl is a subclass method called from this superclass constructor, so it runs
                // before the subclass's own field initializers and cannot rely on them.
                if (isMhl()){
                    _background = DisplayUtils.getScaledBitmapForMhl(context, _background);
                }
                id = attrs.getAttributeResourceValue(null, "progressDrawable", -1);
                if (id != -1) {
                    _progress = BitmapFactory.decodeResource(resources, id);
                    if (isMhl()){
                        _progress = DisplayUtils.getScaledBitmapForMhl(context, _progress);
                    }
                    id = attrs.getAttributeResourceValue(null, "sabiDrawable", -1);
                    if (id != -1) {
                        _sabiImage = BitmapFactory.decodeResource(resources, id);
                        if (isMhl()){
                            _sabiImage = DisplayUtils.getScaledBitmapForMhl(context, _sabiImage);
                        }
                        id = attrs.getAttributeResourceValue(
                                "http://schemas.android.com/apk/res/android", "thumb", -1);
                        if (id != -1) {
                            _sliderKnob = BitmapFactory.decodeResource(resources, id);
                            if (isMhl()){
                                _sliderKnob = DisplayUtils.getScaledBitmapForMhl(context, _sliderKnob);
                            }
                            _knobWidth = _sliderKnob.getWidth();
                            id = attrs.getAttributeResourceValue(null, "draggingDrawable", -1);
                            if (id != -1) {
                                _dragging = BitmapFactory.decodeResource(resources, id);
                                if (isMhl()){
                                    _dragging = DisplayUtils.getScaledBitmapForMhl(context, _dragging);
                                }
                                // The defaults 0 and 30 apply only when the attribute is absent.
                                // If draggingDrawable is missing, both values stay 0.
                                _sabiStart = attrs.getAttributeIntValue(null, "sabiStart", 0);
                                _sabiDuration = attrs.getAttributeIntValue(null, "sabiDuration", 30);
                            }
                        }
                    }
                }
            }
        } catch(OutOfMemoryError e) {
            // After an OutOfMemoryError the bitmaps decoded so far stay set and the rest stay
            // null, which makes onDraw draw nothing.
            AppLog.d(TAG, e.toString());
        }

    }

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int maxValue = getMax();
		int currentValue = getProgress();
		Rect rect;

        if ((_background == null) || (_sabiImage == null) || (_progress == null)
            || (_sliderKnob == null) || (_knobWidth == -1) || (_dragging == null)) {
            // Bitmapの設定がうまくいっていないので何も描画しない
            return;
        }

        // 背景を描画する
        rect = getBackgroundRect(width, height, _knobWidth);
        canvas.drawBitmap(_background, null, rect, null);

		// maxValueが０なら進捗もノブも描画しない
		if (maxValue == 0) {
			return;
		}

        // 進捗を描画する
		int percentWidth = rect.width();
		rect = getProgressRect(width, percentWidth, height, currentValue, maxValue, _knobWidth);
        // While the bar is pressed, the dragging bitmap replaces the normal progress image.
        if (isPressed()) {
            canvas.drawBitmap(_dragging, null, rect, null);
        } else {
            canvas.drawBitmap(_progress, null, rect, null);
        }

        // The knob is placed from the right edge of the progress rectangle, so it follows the
        // current progress.
        int currentPoint = rect.right;
		if (_isSabiScanning) {
			rect = getSabiAreaRect(width, percentWidth, height, maxValue, _sabiStart, _sabiDuration, _knobWidth);
			canvas.drawBitmap(_sabiImage, null, rect, null);
		} else {
			rect = getKnobRect(_knobWidth, height, currentPoint);
			canvas.drawBitmap(_sliderKnob, null, rect, null);
		}
	}

	/**
	 * Does not invalidate, so the new section appears at the next redraw, such as after
	 * setSabiScanMode.
	 */
	public void setSabiInfo(long start, long duration) {
		_sabiStart = start;
		_sabiDuration = duration;
	}

	/**
	 * Redraws at once so the knob and the section image swap immediately.
	 */
	public void setSabiScanMode(boolean mode) {
		_isSabiScanning = mode;
		invalidate();
	}

	/**
	 * Each geometry method returns the destination rectangle for one bitmap, and the bitmap is
	 * stretched to fit it.
	 */
	abstract protected Rect getBackgroundRect(int width, int height, int knobWidth);
	abstract protected Rect getProgressRect(int width, int percentWidth, int height, int currentValue, int maxValue, int knobWidth);
	abstract protected Rect getSabiAreaRect(int width, int percentWidth, int height, int maxValue, long sabiStart, long sabiDuration, int knobWidth);
	abstract protected Rect getKnobRect(int _knobWidth, int height, int currentPoint);
	abstract protected boolean isMhl();

}
