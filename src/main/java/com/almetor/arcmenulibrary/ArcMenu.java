package com.almetor.arcmenulibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almetor.arcmenulibrary.animation.RotateTranslateAnimation;
import com.almetor.arcmenulibrary.animation.ViewAnimations;
import com.almetor.arcmenulibrary.widget.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A main button that expands a column of item buttons above itself and collapses it again. Each
 * item may carry a tool tip label on its left. Tapping an item collapses the menu and runs the
 * item's click listener with the item view, so the listener can tell items apart by id.
 */
public class ArcMenu extends LinearLayout {

    /** Items spin once while they slide out and back; any other value only slides them. */
    public static final int ANIM_SPIN_SLIDE = 0xf0f;
    /** Accelerate-decelerate motion; any other value moves linearly. */
    public static final int INTERPOLATOR_ACCELERATE_DECELERATE = 0xf18;

    private final FloatingActionButton mainButton;
    private final List<LinearLayout> rows = new ArrayList<>();
    private Drawable collapsedIcon;
    private Drawable expandedIcon;
    private boolean expanded;
    private boolean animateOnLayout;

    private boolean toolTipShown;
    private int toolTipBackColor = Color.DKGRAY;
    private float toolTipCorner;
    private float toolTipPadding;
    private int toolTipTextSize = 12;
    private int toolTipTextColor = Color.WHITE;
    private int childSize;

    private int expandDuration = 300;
    private int collapseDuration = 300;
    private int expandStyle;
    private int collapseStyle;
    private int expandInterpolator;
    private int collapseInterpolator;

    public ArcMenu(Context context) {
        this(context, null);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        setClipChildren(false);

        mainButton = new FloatingActionButton(context);
        TypedValue accent = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true)) {
            mainButton.setBackgroundColor(accent.resourceId > 0
                    ? getResources().getColor(accent.resourceId) : accent.data);
        }
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAnimations.pulse(mainButton);
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        addView(mainButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void showTooltip(boolean show) {
        toolTipShown = show;
    }

    public void setToolTipBackColor(int color) {
        toolTipBackColor = color;
    }

    /** Corner radius of the tool tip in dp. */
    public void setToolTipCorner(float corner) {
        toolTipCorner = corner;
    }

    /** Padding of the tool tip text in dp. */
    public void setToolTipPadding(float padding) {
        toolTipPadding = padding;
    }

    /** Tool tip text size in sp. */
    public void setToolTipTextSize(int size) {
        toolTipTextSize = size;
    }

    public void setToolTipTextColor(int color) {
        toolTipTextColor = color;
    }

    /** Size in pixels of the items added next; centres them on the main button. */
    public void setChildSize(int size) {
        childSize = size;
    }

    /**
     * Icons of the main button while the menu is collapsed and while it is expanded.
     */
    public void setIcon(Drawable collapsed, Drawable expanded) {
        collapsedIcon = collapsed;
        expandedIcon = expanded;
        mainButton.setImageDrawable(this.expanded ? expandedIcon : collapsedIcon);
    }

    /**
     * Durations in milliseconds, then the motion style and interpolator for expanding and
     * collapsing (ANIM_SPIN_SLIDE, INTERPOLATOR_ACCELERATE_DECELERATE).
     */
    public void setAnimation(int expandDuration, int collapseDuration, int expandStyle, int collapseStyle,
                             int expandInterpolator, int collapseInterpolator) {
        this.expandDuration = expandDuration;
        this.collapseDuration = collapseDuration;
        this.expandStyle = expandStyle;
        this.collapseStyle = collapseStyle;
        this.expandInterpolator = expandInterpolator;
        this.collapseInterpolator = collapseInterpolator;
    }

    /**
     * Adds an item above the ones already added. The tool tip settings and child size made so
     * far apply to it.
     */
    public void addItem(View item, String toolTip, final OnClickListener listener) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setVisibility(expanded ? VISIBLE : GONE);

        if (toolTipShown && toolTip != null) {
            TextView label = new TextView(getContext());
            label.setText(toolTip);
            label.setTextColor(toolTipTextColor);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, toolTipTextSize);
            int padding = dp(toolTipPadding);
            label.setPadding(padding * 2, padding, padding * 2, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(toolTipBackColor);
            background.setCornerRadius(dp(toolTipCorner));
            label.setBackground(background);
            LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            labelParams.rightMargin = dp(8);
            row.addView(label, labelParams);
        }

        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAnimations.pulse(v);
                collapse();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        row.addView(item);

        LayoutParams rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(8);
        if (childSize > 0) {
            rowParams.rightMargin = Math.max(0, (mainButton.getIntrinsicHeight() - childSize) / 2);
        }
        rows.add(row);
        addView(row, 0, rowParams);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        if (expanded) return;
        expanded = true;
        mainButton.setImageDrawable(expandedIcon);
        for (LinearLayout row : rows) {
            row.clearAnimation();
            row.setVisibility(VISIBLE);
        }
        // The distance to slide is known only once the rows have their places.
        animateOnLayout = true;
        requestLayout();
    }

    public void collapse() {
        if (!expanded) return;
        expanded = false;
        mainButton.setImageDrawable(collapsedIcon);
        for (final LinearLayout row : rows) {
            Animation animation = slide(row, false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!expanded) {
                        row.setVisibility(GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            row.startAnimation(animation);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (animateOnLayout) {
            animateOnLayout = false;
            for (LinearLayout row : rows) {
                row.startAnimation(slide(row, true));
            }
        }
    }

    /**
     * Moves a row between its own place and the main button.
     */
    private Animation slide(View row, boolean out) {
        float dx = mainButton.getRight() - row.getRight();
        float dy = mainButton.getTop() - row.getTop();
        boolean spin = (out ? expandStyle : collapseStyle) == ANIM_SPIN_SLIDE;
        Animation animation;
        if (out) {
            animation = new RotateTranslateAnimation(dx, 0, dy, 0, spin ? -360 : 0, 0);
        } else {
            animation = new RotateTranslateAnimation(0, dx, 0, dy, 0, spin ? 360 : 0);
        }
        int interpolator = out ? expandInterpolator : collapseInterpolator;
        animation.setInterpolator(interpolator == INTERPOLATOR_ACCELERATE_DECELERATE
                ? new AccelerateDecelerateInterpolator() : new LinearInterpolator());
        animation.setDuration(out ? expandDuration : collapseDuration);
        animation.setFillAfter(!out);
        return animation;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
