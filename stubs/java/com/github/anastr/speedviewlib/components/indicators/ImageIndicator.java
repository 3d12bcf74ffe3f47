/*
 * Stand-in for the gauge library's image needle, which no registry here serves: a drawable drawn
 * from the gauge's centre towards its rim, pointing the way the gauge turns it.
 */
package com.github.anastr.speedviewlib.components.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class ImageIndicator {

    private final Drawable image;

    public ImageIndicator(Context context, int drawableRes) {
        image = ContextCompat.getDrawable(context, drawableRes);
    }

    /** Draws the image upright from (cx, cy) up to the radius; the caller rotates the canvas. */
    public void draw(Canvas canvas, float cx, float cy, float radius) {
        int halfWidth = image.getIntrinsicWidth() > 0 ? image.getIntrinsicWidth() / 2 : (int) (radius / 12);
        image.setBounds((int) cx - halfWidth, (int) (cy - radius), (int) cx + halfWidth, (int) cy);
        image.draw(canvas);
    }
}
