/*
 * Stand-in for the wheel library's view, which no registry here serves: a plain wheel drawn with
 * Canvas, a rim with evenly spaced item places around it. The app only lays it out.
 */
package com.lukedeighton.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WheelView extends View {

    private static final int ITEM_COUNT = 8;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.GRAY);
        itemPaint.setColor(Color.DKGRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float itemRadius = Math.min(cx, cy) / 6f;
        float wheelRadius = Math.min(cx, cy) - itemRadius;
        rimPaint.setStrokeWidth(itemRadius / 4f);
        canvas.drawCircle(cx, cy, wheelRadius, rimPaint);
        for (int i = 0; i < ITEM_COUNT; i++) {
            double angle = 2 * Math.PI * i / ITEM_COUNT - Math.PI / 2;
            canvas.drawCircle(cx + (float) Math.cos(angle) * wheelRadius, cy + (float) Math.sin(angle) * wheelRadius, itemRadius, itemPaint);
        }
    }
}
