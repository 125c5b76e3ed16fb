/*
 * A FrameLayout subclass that adds no behavior; its one constructor takes the attributes that an
 * XML layout inflater passes.
 */
package com.renvetro.kmc.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * MHLリストのスクロール領域.
 */
public class FastScrollView extends FrameLayout {

	public FastScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
