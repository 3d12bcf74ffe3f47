/*
 * Animates a view that rotates about its own centre while it moves from one pixel offset to
 * another. The constructor stores offsets and angles. initialize, which the framework calls once
 * the sizes are known, turns them into pixel values. applyTransformation then builds each frame's
 * matrix from those resolved values. The resolved fields stay at zero until initialize has run, so
 * per-frame math depends on that order.
 */
package com.almetor.arcmenulibrary.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class RotateTranslateAnimation extends Animation {

    private int startXType = ABSOLUTE;
    private int endXType = ABSOLUTE;
    private int startYType = ABSOLUTE;
    private int endYType = ABSOLUTE;

    private float startXValue = 0.0f;
    private float endXValue = 0.0f;
    private float startYValue = 0.0f;
    private float endYValue = 0.0f;

    private float startX;
    private float endX;
    private float startY;
    private float endY;

    private float fromDegrees;
    private float toDegrees;

    private float pivotX;
    private float pivotY;

    private int pivotXType = ABSOLUTE;
    private int pivotYType = ABSOLUTE;
    private float pivotXValue = 0.0f;
    private float pivotYValue = 0.0f;

    /**
     * Offsets are absolute pixels. The pivot is always set to half the view's width and height,
     * e.g. a 100x60 view turns about (50, 30) once initialized.
     */
    public RotateTranslateAnimation(float startXValue, float endXValue, float startYValue, float endYValue, float degreeStart, float degreeEnd) {
        this.startXValue = startXValue;
        this.endXValue = endXValue;
        this.startYValue = startYValue;
        this.endYValue = endYValue;

        startXType = ABSOLUTE;
        endXType = ABSOLUTE;
        startYType = ABSOLUTE;
        endYType = ABSOLUTE;

        fromDegrees = degreeStart;
        toDegrees = degreeEnd;
        pivotXValue = 0.5f;
        pivotXType = Animation.RELATIVE_TO_SELF;
        pivotYValue = 0.5f;
        pivotYType = Animation.RELATIVE_TO_SELF;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in interpolatedTime: from 0 to 360 degrees at time 0.5 gives 180.
        float degrees = fromDegrees
                + ((toDegrees - fromDegrees) * interpolatedTime);

        // A pivot of (0, 0) is the origin, so the one-argument setRotate gives the same result as
        // rotating about that point.
        if (pivotX == 0.0f && pivotY == 0.0f) {
            t.getMatrix().setRotate(degrees);
        } else {
            t.getMatrix().setRotate(degrees, pivotX, pivotY);
        }

        float dx = startX;
        float dy = startY;
        if (startX != endX) {
            dx = startX + ((endX - startX) * interpolatedTime);
        }
        if (startY != endY) {
            dy = startY + ((endY - startY) * interpolatedTime);
        }

        // Adding the translation after the rotation means the move happens in unrotated
        // coordinates. At time 0.25, moving X from 0 to 200 shifts the view right by exactly 50
        // pixels, however far it has turned.
        t.getMatrix().postTranslate(dx, dy);
    }

    /**
     * Converts each stored value with its type, using the view's size or the parent's size. For
     * ABSOLUTE, the value passes through unchanged, while the RELATIVE_TO_SELF pivot becomes 0.5
     * times width or height.
     */
    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        startX = resolveSize(startXType, startXValue, width, parentWidth);
        endX = resolveSize(endXType, endXValue, width, parentWidth);
        startY = resolveSize(startYType, startYValue, height, parentHeight);
        endY = resolveSize(endYType, endYValue, height, parentHeight);

        pivotX = resolveSize(pivotXType, pivotXValue, width, parentWidth);
        pivotY = resolveSize(pivotYType, pivotYValue, height, parentHeight);
    }
}
