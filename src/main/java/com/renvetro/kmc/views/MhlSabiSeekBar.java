/*
 * Supplies the rectangles an AbstractSabiSeekBar subclass draws for background, progress, sabi
 * range and knob. Every horizontal span is inset by half the knob width, so a bar edge lines up
 * with the knob centre at either end. All four getters fill and return the same _rectBuffer, so
 * each result must be used before the next getter is called.
 */
package com.renvetro.kmc.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * サビ対応 シークバー
 */
public class MhlSabiSeekBar extends AbstractSabiSeekBar {

    private final Rect _rectBuffer = new Rect();
    
    public MhlSabiSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Rect getBackgroundRect(int displayWidth, int displayHeight,
            int seekWidth) {
        int offset = seekWidth / 2;
        _rectBuffer.set(offset, 0, displayWidth - offset, displayHeight);
        return _rectBuffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Rect getProgressRect(int displayWidth, int seekableAreaWidth,
            int displayHeight, int currentPoint, int totalTime, int seekWidth) {
        if (totalTime == 0) throw new IllegalArgumentException();
        
        int offset = seekWidth / 2;
        
        // The long cast keeps seekableAreaWidth * currentPoint from overflowing. For example,
        // width 600, point 30000, total 60000 and knob 40 give 300 + 20 = 320.
        int width = (int)((long)seekableAreaWidth * currentPoint / totalTime) + offset;
        _rectBuffer.set(offset, 0, width, displayHeight);
        
        return _rectBuffer;
    }
    
    /**
     * サビ対応範囲 長方形領域の情報をオフセットを考慮して取得します。
     * 
     * @param displayWidth 画面全体の幅
     * @param seekableAreaWidth ノブの可動範囲幅
     * @param displayHeight 画面全体の高さ
     * @param totalTime 再生中楽曲の総再生時間
     * @param sabiStartPosition サビ開始位置
     * @param sabiDuration サビの長さ
     * @param seekWidth ノブ幅
     * @return サビ対応範囲 長方形領域情報
     * 
     * @exception IllegalArgumentException 総再生時間が0の場合
     */
    @Override
    protected Rect getSabiAreaRect(int displayWidth, int seekableAreaWidth,
            int displayHeight, int totalTime, long sabiStartPosition, long sabiDuration,
            int seekWidth) {
        if (totalTime == 0) throw new IllegalArgumentException();
        
        int offset = seekWidth / 2;
        
        // sabiStartPosition is long, so the product is computed in long. Width 600, start 15000,
        // total 60000 and knob 40 give a left edge of 150 + 20 = 170.
        int left = (int)(seekableAreaWidth * sabiStartPosition / totalTime) + offset;
        int right = (int)(seekableAreaWidth * (sabiStartPosition + sabiDuration) / totalTime) + offset;
        _rectBuffer.set(left, 0, right, displayHeight);
        
        return _rectBuffer;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isMhl() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Rect getKnobRect(int knobWidth, int knobHeight, int currentPoint) {
        int knobRadius = knobWidth / 2;
        // Centred on currentPoint; an odd knobWidth loses one pixel to integer halving.
        _rectBuffer.set(currentPoint - knobRadius, 0, currentPoint + knobRadius, knobHeight);
        return _rectBuffer;
    }
}
