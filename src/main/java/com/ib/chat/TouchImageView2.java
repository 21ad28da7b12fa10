/*
 * Lets the user pinch-zoom an image. All touches go to a ScaleGestureDetector. The first scale
 * step takes the fitted image's matrix and switches to MATRIX scale type; later steps scale that
 * matrix about the pinch focus. When the zoom returns to 1, the original scale type is restored.
 */
package com.ib.chat;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView zoomed by pinching, from its fitted size up to maxZoom times.
 */
public class TouchImageView2 extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * 1 means the image is at its fitted size and no zoom is active.
     */
    private float zoom = 1f;
    private float maxZoom = 3f;
    private ScaleType fitType;

    public TouchImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (zoom == 1f) {
                    // start from the fitted image
                    fitType = getScaleType();
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Clamps to between 1 and maxZoom. From zoom 2.5 with a factor of 1.5, 3.75
                // becomes 3, so the matrix scales by 3/2.5 = 1.2 about the focus.
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = newZoom;
                setImageMatrix(matrix);
                // back at the fitted size: fit again, dropping any drift
                if (zoom == 1f) setScaleType(fitType);
                return true;
            }
        });
    }

    /**
     * The limit applies from the next scale step on.
     */
    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Consumes every touch, so this view does not run click or long-click handling.
        return true;
    }
}
