/*
 * Logs where a view sits on screen: printDebug finds a view by ID in the activity, reads its
 * globally visible rectangle and logs it under the class's simple name.
 */
package com.renvetro.kmc.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * This class is a collection of display and debug utilities
 */
public class DebugUtils {
    private static final String TAG = DebugUtils.class.getSimpleName();

    /**
     * Prints debug log
     */
    public static void printDebug(Activity activity, String str, int id) {
        View button = activity.findViewById(id);
        Rect bounds = new Rect();
        button.getGlobalVisibleRect(bounds);
        // Width and height come from the edges, e.g. left 10 and right 110 give width 100.
        AppLog.d(TAG,
                 str + " (left, top, width, height) = (" + bounds.left + ", " + bounds.top + ", "
                         + (bounds.right - bounds.left) + ", " + (bounds.bottom - bounds.top) + ")");
    }
}
