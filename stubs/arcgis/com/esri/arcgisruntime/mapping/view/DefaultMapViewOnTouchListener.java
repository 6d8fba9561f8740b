/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the MapView's touch
 * handling. onTouch feeds a GestureDetector (with double-tap listener) and a ScaleGestureDetector that
 * both call back this object, so subclass overrides are used. The defaults pan on scroll, zoom about
 * the focus on pinch and zoom in twice on a double tap.
 */
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class DefaultMapViewOnTouchListener implements View.OnTouchListener, GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    private final MapView mapView;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public DefaultMapViewOnTouchListener(Context context, MapView mapView) {
        this.mapView = mapView;
        this.gestureDetector = new GestureDetector(context, this);
        this.gestureDetector.setOnDoubleTapListener(this);
        this.scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * No two-finger rotation and no two-finger tap to zoom out here, unlike the SDK's default
     * listener, which handles both.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        scaleGestureDetector.onTouchEvent(motionEvent);
        gestureDetector.onTouchEvent(motionEvent);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent start, MotionEvent motionEvent, float distanceX, float distanceY) {
        if (scaleGestureDetector.isInProgress() || motionEvent.getPointerCount() > 1)
            return false;
        mapView.panBy(distanceX, distanceY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    /**
     * Returns false, so a fling does not keep the map moving, unlike the SDK, which carries the
     * pan on with momentum.
     */
    @Override
    public boolean onFling(MotionEvent start, MotionEvent motionEvent, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        mapView.zoomAt(2.0, motionEvent.getX(), motionEvent.getY());
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        if (factor > 0 && !Float.isInfinite(factor) && !Float.isNaN(factor))
            mapView.zoomAt(factor, detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
