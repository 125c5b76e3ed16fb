/*
 * Extends SlidingPaneLayout so that swipe-to-slide can be switched off at runtime with
 * setMenuSwipable. While it is off, the layout neither intercepts touches nor drags the pane, and
 * it forwards its own touch events to the second child.
 */
package com.renvetro.kmc.views;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * スワイプでのスライドの移動を制御可能なViewクラス
 */
public class SwipableSlidingPaneLayout extends SlidingPaneLayout {

    private boolean isSwipable = true;

    public SwipableSlidingPaneLayout(Context context) {
        super(context);
    }

    public SwipableSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipableSlidingPaneLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * スワイプを有効にするか
     *
     * @param isSwipable
     *            true:有効,false:無効
     */
    public void setMenuSwipable(boolean isSwipable) {
        this.isSwipable = isSwipable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while disabled lets every touch reach the children instead of starting a
        // pane drag.
        return isSwipable ? super.onInterceptTouchEvent(ev) : false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isSwipable) {
            //スワイプ無効時はSlidingPaneLayoutの動作を抑止し、
            //イベントを2番目の子Viewへそのまま渡す。
            View view = getChildAt(1);
            if(view != null) {
                view.dispatchTouchEvent(ev);
                return true;
            }
        }

        // While swiping is enabled, or when there is no second child, normal pane handling
        // applies.
        return super.onTouchEvent(ev);
    }

}
