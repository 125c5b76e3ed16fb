/*
 * Animation that rotates its target from a start angle to an end angle around a fixed pivot,
 * following the interpolated time.
 */
package com.renvetro.kmc.artwork;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates the album art from fromDegrees to toDegrees about (centerX, centerY).
 */
public class AlbumArtAnimation extends Animation {
    private final float _fromDegrees;
    private final float _toDegrees;
    private final float _centerX;
    private final float _centerY;

    public AlbumArtAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
        _fromDegrees = fromDegrees;
        _toDegrees = toDegrees;
        _centerX = centerX;
        _centerY = centerY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend of the two angles by the interpolator's output: from 0 and to 90 at 0.5
        // gives 45 degrees.
        float degrees = _fromDegrees + (_toDegrees - _fromDegrees) * interpolatedTime;
        // setRotate replaces the whole matrix with this rotation, so no earlier transform stays in
        // t.
        t.getMatrix().setRotate(degrees, _centerX, _centerY);
    }
}
