package com.al.obdroad.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.R.styleable;

/**
 * A row of digit boxes fed by a hidden EditText. Children 0 to digitCount − 1 are DigitViews and
 * child digitCount is the EditText; layout, measuring and both text and focus listeners rely on
 * this order.
 */
public class PinEntryView extends ViewGroup {

    private String mask = "●";
    private int accentColor;
    private boolean accentRequiresFocus;
    private int accentType;
    private int accentWidth;
    private int digitBackground;
    private int digitCount;
    private int digitElevation;
    private int digitHeight;
    private int digitSpacing;
    private int digitTextColor;
    private int digitTextSize;
    private int digitWidth;
    private EditText editText;
    private View.OnFocusChangeListener focusChangeListener;
    private int inputType;
    private PinEnteredListener pinEnteredListener;

    public PinEntryView(Context context) {
        this(context, null);
    }

    public PinEntryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinEntryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, styleable.PinEntryView);
        // Defaults are four digits, numeric input and accent type 0. Sizes fall back to 40dp
        // boxes, 18dp spacing, 18sp text and a 3dp accent bar.
        digitCount = typedArray.getInt(styleable.PinEntryView_digits, 4);
        inputType = typedArray.getInt(styleable.PinEntryView_android_inputType, InputType.TYPE_CLASS_NUMBER);
        accentType = typedArray.getInt(styleable.PinEntryView_accentType, 0);

        Resources r = getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        digitWidth = typedArray.getDimensionPixelSize(styleable.PinEntryView_digitWidth,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics));
        digitHeight = typedArray.getDimensionPixelSize(styleable.PinEntryView_digitHeight,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics));
        digitSpacing = typedArray.getDimensionPixelSize(styleable.PinEntryView_digitSpacing,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, displayMetrics));
        digitTextSize = typedArray.getDimensionPixelSize(styleable.PinEntryView_digitTextSize,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, displayMetrics));
        accentWidth = typedArray.getDimensionPixelSize(styleable.PinEntryView_accentWidth,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, displayMetrics));

        // Below Lollipop, elevation stays 0, so the elevation offsets in layout and measuring
        // vanish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            digitElevation = typedArray.getDimensionPixelSize(styleable.PinEntryView_digitElevation, 0);
        }

        Resources.Theme theme = getContext().getTheme();

        // Digit background
        digitBackground = typedArray.getResourceId(styleable.PinEntryView_digitBackground, R.drawable.rounded_corners);

        TypedValue outValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.textColorPrimary, outValue, true);
        // A positive resourceId means the theme attribute points at a color resource. Otherwise
        // data holds the color value itself.
        digitTextColor = typedArray.getColor(styleable.PinEntryView_digitTextColor,
                outValue.resourceId > 0 ? r.getColor(outValue.resourceId) : outValue.data);

        outValue = new TypedValue();
        theme.resolveAttribute(R.attr.colorAccent, outValue, true);
        accentColor = typedArray.getColor(styleable.PinEntryView_accentColor,
                outValue.resourceId > 0 ? r.getColor(outValue.resourceId) : outValue.data);

        String mask = typedArray.getString(styleable.PinEntryView_mask);
        // Without a mask attribute, the default bullet is kept.
        if (mask != null) {
            this.mask = mask;
        }
        accentRequiresFocus = typedArray.getBoolean(styleable.PinEntryView_accentRequiresFocus, true);

        // The array is recycled only after every attribute has been read.
        typedArray.recycle();

        // This must run after the reads above, because DigitView copies accentColor into its paint
        // when it is constructed.
        setupViews();
    }

    /**
     * Creates the digit views and the hidden edit text that receives the input.
     */
    private void setupViews() {
        for (int i = 0; i < digitCount; i++) {
            TextView digit = new DigitView(getContext());
            digit.setWidth(digitWidth);
            digit.setHeight(digitHeight);
            digit.setBackgroundResource(digitBackground);
            digit.setTextColor(digitTextColor);
            digit.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitTextSize);
            digit.setGravity(Gravity.CENTER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                digit.setElevation(digitElevation);
            }
            addView(digit);
        }

        editText = new EditText(getContext());
        // Transparent text, background and cursor keep the typed characters invisible; only the
        // boxes display them.
        editText.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        editText.setTextColor(getResources().getColor(android.R.color.transparent));
        editText.setCursorVisible(false);
        // Input is capped at digitCount characters, so the watcher never sees more characters than
        // there are boxes.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(digitCount)});
        editText.setInputType(inputType);
        // This avoids the full-screen extract editor, which would show the raw text.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                final int length = editText.getText().length();
                for (int i = 0; i < digitCount; i++) {
                    // Accent type 1 marks every box. Type 2 marks the next empty box, or the last
                    // one when full. With 4 digits and 2 entered, that is box 2; with 4 entered,
                    // box 3.
                    PinEntryView.this.getChildAt(i).setSelected(hasFocus && (accentType == 1 || (accentType == 2 && (i == length || (i == digitCount - 1 && length == digitCount)))));
                }
                // Keeping the cursor at the end makes typing append and deleting remove the last
                // digit.
                editText.setSelection(length);

                if (focusChangeListener != null) {
                    // Focus is reported as this view's, since the EditText is what actually holds
                    // focus.
                    focusChangeListener.onFocusChange(PinEntryView.this, hasFocus);
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
                // Nothing to do here
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Nothing to do here
            }

            @Override
            public void afterTextChanged(Editable editable) {
                final int length = editable.length();
                for (int i = 0; i < digitCount; i++) {
                    if (editable.length() > i) {
                        // A null or empty mask shows the typed characters.
                        String text = mask == null || mask.length() == 0 ? String.valueOf(editable.charAt(i)) : mask;
                        ((TextView) PinEntryView.this.getChildAt(i)).setText(text);
                    } else {
                        ((TextView) PinEntryView.this.getChildAt(i)).setText("");
                    }
                    // Accents are refreshed here only while focused; the focus listener covers
                    // gaining and losing focus.
                    if (editText.hasFocus()) {
                        PinEntryView.this.getChildAt(i).setSelected(accentType == 1 || (accentType == 2 && (i == length || (i == digitCount - 1 && length == digitCount))));
                    }
                }

                // This fires on every change that leaves the text full, including setText and
                // state restore with a complete PIN.
                if (length == digitCount) {
                    if (pinEnteredListener != null) {
                        pinEnteredListener.onPinEntered(editable.toString());
                    }
                }
            }
        });
        // Added last so it sits at index digitCount.
        addView(editText);
    }

    /**
     * Clear the PIN.
     */
    public void clear() {
        editText.setText("");
    }

    /**
     * Return the accent color of this pin view.
     * @return the accent color
     */
    public int getAccentColor() {
        return accentColor;
    }

    /**
     * Return whether the accent should only be shown when the view has focus.
     * @return boolean value to accentRequiresFocus
     */
    public boolean getAccentRequiresFocus() {
        return accentRequiresFocus;
    }

    /**
     * Return the accent style: 0 for none, 1 for all digits, 2 for the current digit.
     * @return 0, 1, 2 depending on the current style
     */
    public int getAccentType() {
        return accentType;
    }

    /**
     * Return the accent width.
     * @return the accent width
     */
    public int getAccentWidth() {
        return accentWidth;
    }

    /**
     * Return the digit background drawable.
     * @return the background drawable
     */
    public int getDigitBackground() {
        return digitBackground;
    }

    /**
     * Return the digit elevation.
     * @return the elevation
     */
    public int getDigitElevation() {
        return digitElevation;
    }

    /**
     * Return the height of digits.
     * @return height of digits
     */
    public int getDigitHeight() {
        return digitHeight;
    }

    /**
     * Return the digit spacing.
     * @return the digit spacing
     */
    public int getDigitSpacing() {
        return digitSpacing;
    }

    /**
     * Return the color of the digit texts.
     * @return the digit text color
     */
    public int getDigitTextColor() {
        return digitTextColor;
    }

    /**
     * Return the text size of the digits.
     * @return the digit text size
     */
    public int getDigitTextSize() {
        return digitTextSize;
    }

    /**
     * Return the width of digits.
     * @return width of digits
     */
    public int getDigitWidth() {
        return digitWidth;
    }

    /**
     * Return the number of digits.
     * @return number of digits
     */
    public int getDigits() {
        return digitCount;
    }

    /**
     * Return the input type of the edit text.
     * @return the input type
     */
    public int getInputType() {
        return inputType;
    }

    /**
     * Return the digit text mask.
     * @return the mask
     */
    public String getMask() {
        return mask;
    }

    @Override
    public OnFocusChangeListener getOnFocusChangeListener() {
        return focusChangeListener;
    }

    /**
     * Get a listener that will be notified when the PIN has been entered completely.
     * @return the PinEnteredListener for this view
     */
    public PinEnteredListener getOnPinEnteredListener() {
        return pinEnteredListener;
    }

    /**
     * Return the text Editable.
     * @return the text editable
     */
    public Editable getText() {
        return editText.getText();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < digitCount; i++) {
            final View child = getChildAt(i);
            // Box i starts at i × (digitWidth + digitSpacing). With 40px boxes and 18px spacing,
            // box 2 starts 116px in, before padding and elevation.
            int offset = (digitWidth * i) + (i > 0 ? (digitSpacing * i) : 0);
            child.layout(getPaddingLeft() + offset + digitElevation, getPaddingTop() + digitElevation / 2, offset + getPaddingLeft() + digitElevation + digitWidth, getPaddingTop() + digitElevation / 2 + digitHeight);
        }

        // The EditText gets a 1px-wide strip at the left edge.
        getChildAt(digitCount).layout(0, 0, 1, getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Incoming specs are ignored and the size comes from the boxes alone. Example: 4 boxes of
        // 40px with 18px gaps give 214px, plus padding and twice the elevation.
        final int digitsWidth = (digitWidth * digitCount) + digitSpacing * (digitCount - 1);
        setMeasuredDimension(getPaddingLeft() + digitsWidth + getPaddingRight() + digitElevation * 2, getPaddingTop() + digitHeight + getPaddingBottom() + digitElevation * 2);

        final int digitHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(digitsWidth, digitHeightSpec);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState below.
        PinSavedState viewState = (PinSavedState) state;
        super.onRestoreInstanceState(viewState.getSuperState());
        // This goes through the text watcher, so boxes are refilled and a full PIN notifies the
        // listener again.
        editText.setText(viewState.text);
        editText.setSelection(viewState.text.length());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        PinSavedState ss = new PinSavedState(superState);
        ss.text = editText.getText().toString();
        return ss;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tapping on this view will trigger the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editText.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editText, 0);
            // Consuming ACTION_DOWN makes the rest of this gesture come to this view.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // The listener is stored rather than passed to super; the EditText's focus listener
        // forwards to it.
        this.focusChangeListener = listener;
    }

    /**
     * Set a listener that will be notified when the PIN has been entered completely.
     * @param listener the listener to be notified
     */
    public void setOnPinEnteredListener(PinEnteredListener listener) {
        pinEnteredListener = listener;
    }

    /**
     * Replaces the current PIN entered.
     * @param text the new text
     */
    public void setText(CharSequence text) {
        if (text.length() > digitCount) {
            // Longer text is cut to digitCount characters before it reaches the EditText.
            text = text.subSequence(0, digitCount);
        }
        editText.setText(text);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // This is not a scrolling container, so pressed state need not be delayed.
        return false;
    }

    /**
     * Used to notify listeners that the PIN has been entered entirely.
     */
    public interface PinEnteredListener {

        /**
         * Called when the PIN has been entirely entered.
         * @param str the PIN as string.
         */
        public void onPinEntered(String str);
    }

    /**
     * A digit view that draws an accent bar at its bottom when selected
     * or when the accent does not require focus.
     */
    private class DigitView extends TextView {

        private Paint paint;

        public DigitView(Context context) {
            this(context, null);
        }

        public DigitView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public DigitView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(accentColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // With accentRequiresFocus false, every box draws its bar regardless of selection or
            // accent type.
            if (isSelected() || !accentRequiresFocus) {
                // The bar covers the bottom accentWidth pixels across the full box width.
                canvas.drawRect(0, getHeight() - accentWidth, getWidth(), getHeight(), paint);
            }
        }
    }

    /**
     * Saved state carrying only the entered text.
     */
    static class PinSavedState extends BaseSavedState {

        public static final Parcelable.Creator<PinSavedState> CREATOR = new Parcelable.Creator<PinSavedState>() {
            @Override
            public PinSavedState createFromParcel(Parcel in) {
                return new PinSavedState(in);
            }

            @Override
            public PinSavedState[] newArray(int size) {
                return new PinSavedState[size];
            }
        };
        String text;

        private PinSavedState(Parcel in) {
            super(in);
            // The read order must match writeToParcel: superclass state first, then the text.
            text = in.readString();
        }

        public PinSavedState(Parcelable state) {
            super(state);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(text);
        }
    }
}
