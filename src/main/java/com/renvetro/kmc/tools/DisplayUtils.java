/*
 * Keeps the physical screen size with the longer side first and scales sizes from an 800x480 base.
 * initialize must run first because it fills the shared _displaySize that getDisplaySize returns
 * and getScaledBitmapForMhl reads; until then the size is null. initialize starts from the metrics
 * size and then overwrites it with getRawWidth/getRawHeight and getRealSize when those calls
 * succeed, so the last one that works wins.
 */
package com.renvetro.kmc.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class for Display. This class used for setting display size.
 * 
 */
public class DisplayUtils {
    private static final String TAG = DisplayUtils.class.getSimpleName();

    public static final int BASE_DISPLAY_WIDTH = 800;
    public static final int BASE_DISPLAY_HEIGHT = 480;

    public static void initialize(Context context) {
        WindowManager windowManager =
                (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Fallback size, kept if both reflective lookups below fail.
        _displaySize = getHorizontalSize(outMetrics.widthPixels, outMetrics.heightPixels);
        try {
            // Looked up by reflection, so where these methods are absent the exception is only
            // logged and the earlier size stays.
            Method getRawW = Display.class.getMethod("getRawWidth");
            Method getRawH = Display.class.getMethod("getRawHeight");
            int width = (Integer)getRawW.invoke(display);
            int height = (Integer)getRawH.invoke(display);
            _displaySize = getHorizontalSize(width, height);
        } catch (NoSuchMethodException e) {
            AppLog.e(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            AppLog.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            AppLog.e(TAG, e.toString());
        } catch (InvocationTargetException e) {
            AppLog.e(TAG, e.toString());
        }

        try {
            // Tried last, so when getRealSize exists its filled Point replaces both earlier
            // values.
            Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
            Point size = new Point();
            getRealSize.invoke(display, size);
            _displaySize = getHorizontalSize(size.x, size.y);
        } catch (NoSuchMethodException e) {
            AppLog.e(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            AppLog.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            AppLog.e(TAG, e.toString());
        } catch (InvocationTargetException e) {
            AppLog.e(TAG, e.toString());
        }
    }

    /**
     * Swaps so the first value is never smaller than the second, e.g. (480, 800) becomes (800,
     * 480).
     */
    private static Pair<Integer, Integer> getHorizontalSize(int width, int height) {
        int w = width;
        int h = height;
        if (width < height) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        return new Pair<Integer, Integer>(w, h);
    }

    /**
     * Scales each axis by display size over base size; a 1920x1080 display gives 2.4 and 2.25, so
     * a 100x100 bitmap becomes about 240x225.
     */
    public static Bitmap getScaledBitmapForMhl(Context context, Bitmap src) {
        Pair<Integer, Integer> size = DisplayUtils.getDisplaySize(context);
        float scaleWidth =
                ((float)size.first.intValue())
                        / ((float)DisplayUtils.BASE_DISPLAY_WIDTH);
        float scaleHeight =
                ((float)size.second.intValue())
                        / ((float)DisplayUtils.BASE_DISPLAY_HEIGHT);

        Matrix mtx = new Matrix();
        mtx.postScale(scaleWidth, scaleHeight);
        Bitmap scaledBitmap = null;
        try {
            scaledBitmap =
                    Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mtx, true);
            // createBitmap can hand back src itself, so src is recycled only when a new bitmap was
            // made; callers must not reuse src in that case.
            if (scaledBitmap != src) {
                src.recycle();
            }
        } catch (OutOfMemoryError e) {
            // Returns null here, and src is left unrecycled.
            AppLog.e(TAG, e.toString());
            scaledBitmap = null;
        }
        return scaledBitmap;
    }

    private static Pair<Integer, Integer> _displaySize = null;

    /**
     * Gets size of display.
     * 
     * @param context
     * @return displaySize Pair
     */
    public static Pair<Integer, Integer> getDisplaySize(Context context) {
        return _displaySize;
    }

    /**
     * Scales a horizontal size from the base display width to the given width.
     * 
     * @param displayWidthPixels size on the base display
     * @param dpiWidthPixels actual display width
     * @return scaled size
     */
    public static int getMeasuredHorizontalSize(int displayWidthPixels, int dpiWidthPixels) {
        // Multiplies before the integer division, truncating: 100 base pixels on a 1280-wide
        // display gives 100*1280/800 = 160.
        return (displayWidthPixels * dpiWidthPixels) / BASE_DISPLAY_WIDTH;
    }

    /**
     * Scales a vertical size from the base display height to the given height.
     * 
     * @param displayHeightPixels size on the base display
     * @param dpiHeightPixcels actual display height
     * @return scaled size
     */
    public static int getMeasuredVerticalSize(int displayHeightPixels, int dpiHeightPixcels) {
        // Same rule against 480: 48 base pixels on a 720-high display gives 48*720/480 = 72.
        return (displayHeightPixels * dpiHeightPixcels) / BASE_DISPLAY_HEIGHT;
    }
}
