/*
 * Draws a percentage as a line split by its own text: the reached line starts at the left padding,
 * the text follows after a gap, and the unreached line fills the rest up to the right padding.
 * setProgress clamps the value and redraws, onMeasure sizes the height to the text, and onDraw
 * redoes the layout maths on every draw.
 */
package com.al.obdroad.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A horizontal bar showing a progress of 0 to 100 percent, with the number drawn where the
 * reached part ends.
 */
public class NumberProgressBar extends View {

    private static final int MAX = 100;
    private static final int REACHED_COLOR = Color.rgb(0x19, 0x76, 0xD2);
    private static final int UNREACHED_COLOR = Color.rgb(0xCC, 0xCC, 0xCC);

    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textOffset;
    private int progress;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        reachedPaint.setColor(REACHED_COLOR);
        reachedPaint.setStrokeWidth(dp(2));
        unreachedPaint.setColor(UNREACHED_COLOR);
        unreachedPaint.setStrokeWidth(dp(1.5f));
        textPaint.setColor(REACHED_COLOR);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        textOffset = dp(3);
    }

    /**
     * Values outside 0 to 100 are clamped.
     */
    public void setProgress(int progress) {
        // Clamps before storing, so 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ascent is negative, so descent minus ascent is the full text height; plus padding, this
        // is the height resolveSize fits to the parent's limits.
        int height = (int) Math.ceil(textPaint.descent() - textPaint.ascent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        // Text width and both gaps are held back so the text still fits at 100 percent: a 300 px
        // view with no padding, 30 px text and 6 px gaps leaves 258 px, so 50 percent ends the
        // reached line at 129.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth - 2 * textOffset;
        float centerY = getHeight() / 2f;
        float reachedEnd = left + width * progress / MAX;

        if (progress > 0) {
            canvas.drawLine(left, centerY, reachedEnd, centerY, reachedPaint);
        }
        float textStart = reachedEnd + textOffset;
        // Shifting the baseline by half of descent plus ascent centres the text on the line.
        canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        float unreachedStart = textStart + textWidth + textOffset;
        float end = getWidth() - getPaddingRight();
        // At 100 percent unreachedStart works out to end, leaving no room for an unreached line.
        if (unreachedStart < end) {
            canvas.drawLine(unreachedStart, centerY, end, centerY, unreachedPaint);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
