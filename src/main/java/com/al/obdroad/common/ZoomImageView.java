/*
 * Keeps one matrix that maps the image into the view and rewrites it on each change. fitToView
 * sets the fitted scale and centres the image whenever the drawable or the view size changes.
 * Every touch event goes first to the scale detector, whose onScale clamps the overall scale
 * between the fitted scale and MAX_ZOOM times it, about the pinch focus. A single finger drags the
 * image while no pinch runs, and after each pinch or drag keepInside pulls the mapped image bounds
 * back into place.
 */
package com.al.obdroad.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its image on screen and lets the user zoom it with two fingers (up to
 * five times the fitted size) and drag it while zoomed. The image never leaves the view: an edge
 * that is smaller than the view stays centred.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Scale that fits the whole image; it is also the smallest zoom onScale allows.
     */
    private float fitScale = 1f;
    private float lastX;
    private float lastY;
    /**
     * Id of the finger whose movement drags the image, or INVALID_POINTER_ID when none is down.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the MATRIX scale type makes ImageView draw with setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = currentScale();
                // Example: fitScale 0.5, current 2.4 and factor 1.1 ask for 2.64, which is clamped
                // to 2.5, so the matrix is scaled by 2.5 / 2.4 about the focus point.
                float target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, current * detector.getScaleFactor()));
                imageMatrix.postScale(target / current, target / current, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                // findPointerIndex gives -1 when the tracked finger is not in this event.
                if (index < 0) break;
                float x = event.getX(index);
                float y = event.getY(index);
                // During a pinch only the last position moves along, so the drag does not jump
                // when the pinch ends.
                if (!scaleDetector.isInProgress()) {
                    imageMatrix.postTranslate(x - lastX, y - lastY);
                    keepInside();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // When the dragging finger lifts, another finger takes over.
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    // Hands over to index 0 unless the lifted finger was 0, then to index 1.
                    int other = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(other);
                    lastX = event.getX(other);
                    lastY = event.getY(other);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Scales the image to fit the view and centres it.
     */
    private void fitToView() {
        // ImageView's constructor may set a drawable before this class has its fields.
        if (scaleDetector == null) return;
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Example: a 2000 by 1000 image in a 1000 by 800 view gives min(0.5, 0.8) = 0.5; the 1000
        // by 500 image is then moved down by 150 to centre it.
        fitScale = Math.min((float) viewWidth / width, (float) viewHeight / height);
        imageMatrix.setScale(fitScale, fitScale);
        imageMatrix.postTranslate((viewWidth - width * fitScale) / 2f, (viewHeight - height * fitScale) / 2f);
        setImageMatrix(imageMatrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        // The matrix is only ever scaled equally on both axes and translated, so the x scale is
        // the zoom.
        return values[Matrix.MSCALE_X];
    }

    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(bounds);
        imageMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                correction(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(imageMatrix);
    }

    /**
     * Returns the shift along one axis. An image that fits is centred: size 800, start 100 and end
     * 600 give 50. Otherwise a gap at the start pulls the image back and a gap at the end pushes
     * it forward: 100 to 1700 in 800 gives -100.
     */
    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
