package com.almetor.arcmenulibrary.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * Round button with a centred icon, used as the main button and as the items of ArcMenu. The
 * pressed state is drawn in a darker shade of the background colour.
 */
public class FloatingActionButton extends ImageButton {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    private int size = SIZE_NORMAL;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
        setBackgroundColor(Color.DKGRAY);
        updatePadding();
    }

    /**
     * SIZE_NORMAL is 56dp across, SIZE_MINI 40dp.
     */
    public void setSize(int size) {
        this.size = size;
        updatePadding();
        requestLayout();
    }

    public void setIcon(int drawableRes) {
        setImageResource(drawableRes);
    }

    /**
     * Colours the round background instead of filling the whole view.
     */
    @Override
    public void setBackgroundColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.75f;
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, oval(Color.HSVToColor(Color.alpha(color), hsv)));
        background.addState(new int[]{}, oval(color));
        setBackground(background);
    }

    /**
     * The diameter in pixels.
     */
    public int getIntrinsicHeight() {
        return dp(size == SIZE_MINI ? 40 : 56);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = getIntrinsicHeight();
        setMeasuredDimension(diameter, diameter);
    }

    private void updatePadding() {
        int padding = getIntrinsicHeight() / 5;
        setPadding(padding, padding, padding, padding);
    }

    private GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
