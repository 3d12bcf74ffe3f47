/*
 * Stand-in for the gauge library's speedometer view, which no registry here serves: a plain arc
 * gauge drawn with Canvas (low, medium and high thirds, ticks with labels, the value as text and a
 * needle), with only the members that the app calls.
 */
package com.github.anastr.speedviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.components.indicators.ImageIndicator;

import java.util.Locale;

public class SpeedView extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private float minSpeed = 0f;
    private float maxSpeed = 100f;
    private float speed = 0f;
    private int tickNumber = 0;
    private boolean tickRotation = true;
    private boolean unitUnderSpeedText = false;
    private int lowSpeedColor = Color.GREEN;
    private int mediumSpeedColor = Color.YELLOW;
    private int highSpeedColor = Color.RED;
    private int centerCircleColor = Color.DKGRAY;
    private ImageIndicator indicator;
    private ValueAnimator animator;

    public SpeedView(Context context) {
        this(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10f * getResources().getDisplayMetrics().scaledDensity);
        needlePaint.setColor(Color.BLACK);
    }

    /**
     * There is no check that the minimum is below the maximum, where the library throws
     * IllegalArgumentException. An equal or inverted range clamps every speed to the minimum, and
     * angleOf puts it at the start angle of 135.
     */
    public void setMinSpeed(float minSpeed) {
        this.minSpeed = minSpeed;
        setSpeedAt(speed);
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
        setSpeedAt(speed);
    }

    /** Moves the needle to the speed at once, kept within the minimum and maximum. */
    public void setSpeedAt(float speed) {
        if (animator != null) {
            animator.cancel();
        }
        this.speed = clamp(speed);
        invalidate();
    }

    /** Turns the needle to the speed, kept within the minimum and maximum, over the duration in ms. */
    public void speedTo(float speed, long duration) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(this.speed, clamp(speed));
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                SpeedView.this.speed = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** This gauge never trembles, so the switch has nothing to turn off. */
    public void setWithTremble(boolean withTremble) {
    }

    public void setUnitUnderSpeedText(boolean unitUnderSpeedText) {
        this.unitUnderSpeedText = unitUnderSpeedText;
        invalidate();
    }

    public void setTickRotation(boolean tickRotation) {
        this.tickRotation = tickRotation;
        invalidate();
    }

    public void setTickNumber(int tickNumber) {
        this.tickNumber = tickNumber;
        invalidate();
    }

    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        invalidate();
    }

    public void setLowSpeedColor(int color) {
        lowSpeedColor = color;
        invalidate();
    }

    public void setMediumSpeedColor(int color) {
        mediumSpeedColor = color;
        invalidate();
    }

    public void setHighSpeedColor(int color) {
        highSpeedColor = color;
        invalidate();
    }

    public void setCenterCircleColor(int color) {
        centerCircleColor = color;
        invalidate();
    }

    public void setIndicator(ImageIndicator indicator) {
        this.indicator = indicator;
        invalidate();
    }

    private float clamp(float value) {
        return Math.max(minSpeed, Math.min(maxSpeed, value));
    }

    private float angleOf(float value) {
        float range = maxSpeed - minSpeed;
        return START_ANGLE + (range <= 0 ? 0 : (value - minSpeed) / range * SWEEP_ANGLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        float stroke = radius / 10f;
        arcPaint.setStrokeWidth(stroke);
        arcRect.set(cx - radius + stroke, cy - radius + stroke, cx + radius - stroke, cy + radius - stroke);

        int[] colors = {lowSpeedColor, mediumSpeedColor, highSpeedColor};
        for (int i = 0; i < colors.length; i++) {
            arcPaint.setColor(colors[i]);
            canvas.drawArc(arcRect, START_ANGLE + i * SWEEP_ANGLE / 3, SWEEP_ANGLE / 3, false, arcPaint);
        }

        // Tick labels run from the minimum to the maximum, evenly along the arc.
        float labelRadius = radius - 2.5f * stroke - textPaint.getTextSize() / 2;
        for (int i = 0; i < tickNumber; i++) {
            float value = tickNumber == 1 ? minSpeed : minSpeed + i * (maxSpeed - minSpeed) / (tickNumber - 1);
            float angle = angleOf(value);
            double rad = Math.toRadians(angle);
            float x = cx + (float) Math.cos(rad) * labelRadius;
            float y = cy + (float) Math.sin(rad) * labelRadius;
            canvas.save();
            if (tickRotation) {
                canvas.rotate(angle + 90f, x, y);
            }
            canvas.drawText(String.format(Locale.getDefault(), "%.0f", value), x, y + textPaint.getTextSize() / 3, textPaint);
            canvas.restore();
        }

        // Only the speed is drawn, with one decimal and no unit, where the library draws a unit
        // text as well. The switch only moves the text, from 0.75 to 0.55 of the radius below the
        // centre.
        float textY = unitUnderSpeedText ? cy + radius * 0.55f : cy + radius * 0.75f;
        canvas.drawText(String.format(Locale.getDefault(), "%.1f", speed), cx, textY, textPaint);

        canvas.save();
        canvas.rotate(angleOf(speed) + 90f, cx, cy);
        if (indicator != null) {
            indicator.draw(canvas, cx, cy, radius - stroke);
        } else {
            needlePaint.setStrokeWidth(stroke / 3);
            canvas.drawLine(cx, cy, cx, cy - radius + stroke, needlePaint);
        }
        canvas.restore();

        needlePaint.setColor(centerCircleColor);
        canvas.drawCircle(cx, cy, stroke, needlePaint);
        needlePaint.setColor(Color.BLACK);
    }
}
