/*
 * Image view that keeps its own transformation matrix and redraws through setImageMatrix after
 * every change. fitImage resets the matrix to the scale that fits the whole image and is run on a
 * new drawable and on each size change; zoomBy and the drag handler then change the matrix
 * relative to that. zoom tracks the scale as a multiple of fitScale, clamped to 1 to MAX_ZOOM, and
 * after every change fixTranslation moves the image back so it is centred when smaller than the
 * view and leaves no gap at an edge when larger.
 */
package com.evnoren.arbokatapp_for_arcgis.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView for a full-size photo: the image first fits the view, pinching zooms (up to five times
 * the fitted size) around the fingers, dragging pans a zoomed image, and a double tap zooms in at
 * the tapped point or back to the fitted size.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Maximum zoom as a multiple of the fitted size, not of the image's own pixels.
     */
    private static final float MAX_ZOOM = 5f;
    /**
     * A double tap from the fitted state zooms straight to 2.5 times the fitted size.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * The single matrix every gesture edits; it is handed to the view after each change.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Scratch array reused by fixTranslation to read the matrix without allocating on each
     * gesture.
     */
    private final float[] values = new float[9];
    /**
     * Scale at which the whole image fits into the view; zoom is relative to it.
     */
    private float fitScale = 1f;
    /**
     * Relative to fitScale: 1 means fitted, and zoomBy keeps it within 1 to MAX_ZOOM.
     */
    private float zoom = 1f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        // Only the MATRIX scale type lets setImageMatrix decide how the drawable is drawn.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the last callback, so the factors multiply up
                // over a pinch.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector go on to report scrolls and
                // double taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning is skipped while pinching, because the pinch already moves the image
                // around its focus point.
                if (scaleDetector.isInProgress()) return false;
                // The scroll distance is old position minus new, so it is negated to move the
                // image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above fitted resets to the fit; from the fit, it zooms in around the
                // tapped point.
                if (zoom > 1f) {
                    fitImage();
                } else {
                    // From zoom 1, the factor 2.5 gives zoom 2.5, below MAX_ZOOM, so it is applied
                    // unchanged.
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor can get here before the fields exist.
        if (scaleDetector != null) fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size changes the fitting scale, so the image is fitted again and any zoom is
        // dropped.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to both detectors, so a pinch and a drag or double tap are each
        // recognised.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always returns true so the view keeps getting the rest of the gesture.
        return true;
    }

    /**
     * Scales the image to fit the view and centres it (zoom 1).
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Without a drawable, a measured view or known image size no scale can be computed; the
        // old matrix stays.
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // The smaller ratio fits both sides, e.g. a 1080x1920 view and a 4000x3000 image give
        // min(0.27, 0.64) = 0.27.
        fitScale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
        zoom = 1f;
        // setScale replaces the whole matrix, dropping earlier translation and zoom before the
        // image is centred.
        matrix.setScale(fitScale, fitScale);
        fixTranslation();
        setImageMatrix(matrix);
    }

    /**
     * Zooms by the factor around the focus point, kept between the fitted size and MAX_ZOOM.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        // The new zoom is clamped, e.g. zoom 4 times factor 2 gives 8, cut to 5.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        // The factor is recomputed from the clamp, e.g. 5 / 4 = 1.25, so the matrix and zoom stay
        // in step.
        factor = newZoom / zoom;
        zoom = newZoom;
        // Scaling around the focus point keeps the point under the fingers or the tap in place.
        matrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
        setImageMatrix(matrix);
    }

    /**
     * An image smaller than the view is centred; a larger one may not leave a gap at its edges.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        // The matrix holds only scale and translation here, so the scale entries give the drawn
        // image size.
        matrix.getValues(values);
        float imageWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float imageHeight = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        // Each axis is corrected on its own, so a wide image can be centred vertically while it
        // pans horizontally.
        float dx = getCorrection(values[Matrix.MTRANS_X], getWidth(), imageWidth);
        float dy = getCorrection(values[Matrix.MTRANS_Y], getHeight(), imageHeight);
        matrix.postTranslate(dx, dy);
    }

    private static float getCorrection(float translation, float viewSize, float imageSize) {
        if (imageSize <= viewSize) {
            // Returns the shift to the centred offset, e.g. view 1920, image 810, translation 0
            // gives 555.
            return (viewSize - imageSize) / 2f - translation;
        }
        // A positive offset leaves a gap at the left or top edge, so the image is moved back to 0.
        if (translation > 0) return -translation;
        // Below viewSize - imageSize leaves a gap at the far edge, e.g. view 1080, image 2000,
        // translation -1000 gives -920 + 1000 = 80.
        if (translation < viewSize - imageSize) return viewSize - imageSize - translation;
        // Within the allowed range the translation stays as it is.
        return 0;
    }
}
