/*
 * Builds a mirrored image by copying the original bitmap onto a taller ARGB_8888 canvas, filling a
 * gap strip below it, drawing a vertically flipped copy of the original's bottom rows beneath the
 * gap, and then fading that copy with a gradient mask. The input bitmap is recycled once it has
 * been drawn, so callers must use only the returned bitmap afterward.
 */
package com.renvetro.kmc.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();

    public static Bitmap getReflectionImage(Bitmap originalImage, int gapHeight, int reflectionHeight) {
        Bitmap result = originalImage;
        if (null != originalImage) {
            int originalWidth = originalImage.getWidth();
            int originalHeight = originalImage.getHeight();
            // The reflection must be strictly shorter than the original, or the original is
            // returned untouched. With height 100 and reflectionHeight 30, rows 70 to 99 are
            // flipped.
            if (originalHeight-reflectionHeight > 0) {
                try {
                    // Create matrix to flip on vertical.
                    Matrix flipVerticalMatrix = new Matrix();
                    flipVerticalMatrix.preScale(1, -1);
                    Bitmap reflectionImage = Bitmap.createBitmap(originalImage,
                            0, originalHeight-reflectionHeight,
                            originalWidth, reflectionHeight, flipVerticalMatrix, false);

                    // Total height is original plus gap plus reflection, e.g. 100 + 10 + 30 = 140.
                    Bitmap reflectionIncludedImage = Bitmap.createBitmap(originalWidth, (originalHeight+gapHeight+reflectionHeight), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(reflectionIncludedImage);
                    canvas.drawBitmap(originalImage, 0, 0, null);
                    // The original is recycled as soon as it has been copied, and the
                    // OutOfMemoryError handler checks this to decide whether it can still be
                    // returned.
                    originalImage.recycle();
                    // Draw spacer.
                    Paint defaultPaint = new Paint();
                    canvas.drawRect(0, originalHeight, originalWidth, originalHeight + gapHeight, defaultPaint);
                    // Draw reflection layer
                    canvas.drawBitmap(reflectionImage, 0, originalHeight + gapHeight, null);

                    // Create shader
                    Paint gradientPaint = new Paint();
                    LinearGradient sharder = new LinearGradient(
                            // Start point
                            0,
                            originalHeight,
                            // End point
                            0,
                            reflectionIncludedImage.getHeight(),
                            // Colors and each portions of it.
                            0x70FFFFFF,
                            0x00FFFFFF,
                            Shader.TileMode.CLAMP);
                    gradientPaint.setShader(sharder);
                    // Mask the reflection with the gradient.
                    gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    canvas.drawRect(0, originalHeight + gapHeight, originalWidth,
                            reflectionIncludedImage.getHeight(), gradientPaint);
                    reflectionImage.recycle();

                    result = reflectionIncludedImage;
                } catch (OutOfMemoryError e) {
                    AppLog.d(TAG, e.toString());
                    // If the failure came after recycling, the original can no longer be returned,
                    // so null is returned; otherwise the untouched original is returned.
                    if (originalImage.isRecycled()) {
                        result = null;
                    }
                }
            }
        }
        return result;
    }

}
