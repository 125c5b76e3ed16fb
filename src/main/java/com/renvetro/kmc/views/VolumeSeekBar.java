/*
 * Draws a volume bar from two bitmaps: a background across the full width and a progress image
 * clipped to the current fraction of the maximum. The constructor loads both from the
 * android:background and android:progressDrawable attributes, falling back to built-in drawables,
 * and scales them through DisplayUtils. onDraw then stretches each bitmap to the view bounds.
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

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DisplayUtils;

/**
 * 音量調整用のカスタムSeekBar
 */
public class VolumeSeekBar extends SeekBar {

    /** ログタグ */
    private static final String TAG = VolumeSeekBar.class.getSimpleName();

    /** 背景ビットマップ */
    private Bitmap _background = null;

    /** 進捗ビットマップ */
    private Bitmap _progress = null;

    /** 再利用Rect */
    private final Rect _rect = new Rect();

    /**
     * コンストラクタ
     *
     * @param context
     *      コンテキスト
     * @param attrs
     *      レイアウト属性
     */
    public VolumeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // An OutOfMemoryError while decoding leaves one or both bitmaps null, and onDraw then
        // draws nothing.
        try {
            Resources resource = getResources();
            int id = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android", "background", -1);
            // -1 is the default returned when the attribute is absent.
            if (id == -1) {
                id = R.drawable.mhl_sym_volindicator_base;
            }
            this._background = DisplayUtils.getScaledBitmapForMhl(context,
                    BitmapFactory.decodeResource(resource, id));

            id = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android",
                    "progressDrawable", -1);
            if (id == -1) {
                id = R.drawable.mhl_sym_volindicator;
            }
            this._progress = DisplayUtils.getScaledBitmapForMhl(context, BitmapFactory
                    .decodeResource(resource, id));
        } catch (OutOfMemoryError e) {
            AppLog.d(TAG, e.toString());
        }
    }

    /**
     * 描写処理
     *
     * @see android.widget.ProgressBar#onDraw(android.graphics.Canvas)
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int w = this.getWidth();
        int h = this.getHeight();
        int max = this.getMax();
        int progress = this.getProgress();

        // The superclass drawing is not called, so only these bitmaps appear; a zero max skips
        // drawing and so avoids a division by zero.
        if (this._background != null && this._progress != null && max != 0) {
            this._rect.set(0, 0, w, h);
            canvas.drawBitmap(this._background, null, this._rect, null);

            // Saving and restoring keeps the clip from affecting later drawing on this canvas.
            canvas.save();
            // The width is multiplied before dividing to keep integer precision: w = 300, progress
            // = 5 and max = 15 give a 100 px clip, while progress / max alone would be 0.
            canvas.clipRect(0, 0, w * progress / max, h);
            canvas.drawBitmap(this._progress, null, this._rect, null);
            canvas.restore();
        }
    }
}
