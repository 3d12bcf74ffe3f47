/*
 * Builds preconfigured view animations, so callers set duration and fill-after in one call. The
 * scale and rotate helpers place their pivot as a fraction of the view's own size, where 0.5f,
 * 0.5f is its centre. The translate helper measures all four positions as fractions of the
 * parent's size.
 */
package com.almetor.arcmenulibrary.animation;

import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationFactory {

    /**
     * Scale factors are multipliers, where 1 is normal size. If fillAfter is true, the view stays
     * at the end scale after the animation; if false, it returns to normal.
     */
    public static Animation createScaleAnimation(
            float startX, float endX,
            float startY, float endY,
            float pivotX, float pivotY,
            int durationMillis,
            boolean fillAfter) {

        ScaleAnimation scaleAnimation = new ScaleAnimation(
                startX, endX, startY, endY,
                Animation.RELATIVE_TO_SELF, pivotX,
                Animation.RELATIVE_TO_SELF, pivotY);
        scaleAnimation.setDuration(durationMillis);
        scaleAnimation.setFillAfter(fillAfter);
        return scaleAnimation;

    }

    /**
     * Angles are in degrees, e.g. 0 to 45 turns the view an eighth of a turn about the pivot.
     */
    public static Animation createRotateAnimation(
            float start, float end,
            float pivotX, float pivotY,
            int durationMillis,
            boolean fillAfter) {

        RotateAnimation animation = new RotateAnimation(start, end,
                Animation.RELATIVE_TO_SELF, pivotX,
                Animation.RELATIVE_TO_SELF, pivotY);
        animation.setDuration(durationMillis);
        animation.setFillAfter(fillAfter);
        return animation;

    }

    /**
     * Positions are fractions of the parent's size, so startX 0 and endX 0.5 move the view by half
     * the parent's width, whatever that width is in pixels.
     */
    public static Animation createTranslateAnimation(
            float startX, float endX,
            float startY, float endY,
            Interpolator interpolator,
            int durationMillis,
            boolean fillAfter) {
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, startX, TranslateAnimation.RELATIVE_TO_PARENT, endX,
                TranslateAnimation.RELATIVE_TO_PARENT, startY, TranslateAnimation.RELATIVE_TO_PARENT, endY);
        animation.setInterpolator(interpolator);
        animation.setDuration(durationMillis);
        animation.setFillAfter(fillAfter);
        return animation;
    }


}
