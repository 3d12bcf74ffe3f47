/*
 * Gives arc-menu views two short effects built from AnimationFactory: a press pulse and a toggle
 * rotation. Both ignore a null view.
 */
package com.almetor.arcmenulibrary.animation;

import android.view.View;
import android.view.animation.Animation;

public class ViewAnimations {

    /**
     * Plays two 100 ms scales in sequence: first down to 85% about the centre, then, when the
     * listener sees the first one end, back up to full size. Neither keeps its end state, so the
     * view ends at its normal size.
     */
    public static void pulse(final View button) {
        if (button == null) {
            return;
        }

        final Animation shrink = AnimationFactory.createScaleAnimation(1, 0.85f, 1, 0.85f,
                0.5f, 0.5f, 100, false);
        final Animation growBack = AnimationFactory.createScaleAnimation(0.85f, 1, 0.85f, 1,
                0.5f, 0.5f, 100, false);

        button.startAnimation(shrink);
        shrink.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                button.startAnimation(growBack);
            }
        });

    }


    /**
     * When menuOpen is true, the view turns from 0 to 45 degrees; when false, it turns from 45
     * back to 0. Fill-after keeps the final angle in place until the next toggle.
     */
    public static void toggleRotation(View view, boolean menuOpen) {
        if (view == null) {
            return;
        }

        Animation animation = AnimationFactory.createRotateAnimation(menuOpen ? 0 : 45, menuOpen ? 45 : 0, 0.5f, 0.5f, 200, true);

        view.startAnimation(animation);
    }

}
