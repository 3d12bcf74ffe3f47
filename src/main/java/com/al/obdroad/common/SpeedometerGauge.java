/*
 * Draws a dark grey stroked dial centred in the padded area. It is an arc starting at 135 degrees
 * and sweeping 270, plus TICKS + 1 short marks, one at each end and one at each tenth of the
 * sweep.
 */
package com.al.obdroad.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * An empty speedometer dial: a 270 degree arc, open at the bottom, with ten tick marks.
 */
public class SpeedometerGauge extends View {

    private static final int TICKS = 10;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public SpeedometerGauge(Context context) {
        this(context, null);
    }

    public SpeedometerGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Pulling the radius in by the stroke width keeps the stroke inside the view; content 200
        // by 300 px with a 6 px stroke gives radius 94.
        float radius = Math.min(width, height) / 2f - paint.getStrokeWidth();
        if (radius <= 0) return;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Canvas angles run clockwise from three o'clock, so 135 is lower left and the sweep ends
        // at 45, lower right, leaving the bottom quarter open.
        canvas.drawArc(arcBounds, 135, 270, false, paint);
        for (int i = 0; i <= TICKS; i++) {
            // i = 0 gives 135 degrees, i = 5 gives 270 (top), and i = 10 gives 405, the same as
            // 45.
            double angle = Math.toRadians(135 + 270.0 * i / TICKS);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(cx + cos * radius * 0.85f, cy + sin * radius * 0.85f,
                    cx + cos * radius, cy + sin * radius, paint);
        }
    }
}
