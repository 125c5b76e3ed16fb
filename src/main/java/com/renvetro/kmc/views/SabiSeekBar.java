/*
 * Supplies the rectangles an AbstractSabiSeekBar subclass draws, using fixed resource offsets
 * instead of the knob width. The background is inset by the horizontal margin. Progress and sabi
 * range are scaled across displayWidth minus the larger progress offset on both sides, and
 * seekableAreaWidth and seekWidth go unused. Each getter fills and returns the shared _rectBuffer.
 */
package com.renvetro.kmc.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.renvetro.kmc.R;

/**
 * サビ対応 シークバー
 */
public class SabiSeekBar extends AbstractSabiSeekBar {

    private final Rect _rectBuffer = new Rect();
    private final int OFFSET_PROGRESS_BAR;
    private final int OFFSET_BACKGROUND;
    
    public SabiSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resouece = this.getResources();
        // Each getDimension result is truncated separately before adding, so the progress offset
        // is the margin plus the progress inset in whole pixels.
        OFFSET_PROGRESS_BAR = (int)
                resouece.getDimension(R.dimen.seek_bar_progress_offset) + (int)resouece.getDimension(R.dimen.play_control_2_horizontal_margin);
        OFFSET_BACKGROUND = (int)resouece.getDimension(R.dimen.play_control_2_horizontal_margin);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Rect getBackgroundRect(int displayWidth, int displayHeight,
            int seekWidth) {
        _rectBuffer.set(
                OFFSET_BACKGROUND,
                0,
                displayWidth - OFFSET_BACKGROUND,
                displayHeight);
        return _rectBuffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Rect getProgressRect(int displayWidth, int seekableAreaWidth,
            int displayHeight, int currentPoint, int totalTime, int seekWidth) {
        // Progress ends at the offset plus the elapsed fraction of the inner span. displayWidth
        // 1000, offset 50 and point 30000 of 60000 give 50 + 900 * 30000 / 60000 = 500; the long
        // cast keeps the product from overflowing.
        _rectBuffer.set(
                OFFSET_PROGRESS_BAR,
                0,
                (int)(OFFSET_PROGRESS_BAR + ((displayWidth - (OFFSET_PROGRESS_BAR * 2)) * (long)currentPoint / totalTime)),
                displayHeight);
        
        return _rectBuffer;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected Rect getSabiAreaRect(int displayWidth, int seekableAreaWidth,
            int displayHeight, int totalTime, long sabiStartPosition, long sabiDuration,
            int seekWidth) {
        // Same scaling as progress, applied to the sabi start and end times.
        int left = (int)(OFFSET_PROGRESS_BAR + ((displayWidth - (OFFSET_PROGRESS_BAR * 2)) * sabiStartPosition / totalTime));
        int right = (int)(OFFSET_PROGRESS_BAR + ((displayWidth - (OFFSET_PROGRESS_BAR * 2)) * (sabiStartPosition + sabiDuration) / totalTime));
        _rectBuffer.set(left, 0, right, displayHeight);
        
        return _rectBuffer;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isMhl() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Rect getKnobRect(int knobWidth, int knobHeight, int currentPoint) {
        int knobRadius = knobWidth / 2;
        _rectBuffer.set(currentPoint - knobRadius, 0, currentPoint + knobRadius, knobHeight);
        return _rectBuffer;
    }
}
