/*
 * Routes map gestures to MainActivity according to two mode flags that are set from outside. In
 * creating mode a tap starts creating. In editing mode a tap is swallowed. Otherwise a tap
 * selects. Long presses reach the long-click handler only when neither mode is on. In editing mode
 * a press looks for a point to move, and while graphicFound is set, drags move that corner instead
 * of panning the map. Every callback gets the activity by casting CContext.getContext(), so that
 * context must be a MainActivity.
 */
package com.evnoren.arbokatapp_for_arcgis.listener;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.CheckUserPermission;

public class IdentifyGraphicsOverlayTouchListener extends DefaultMapViewOnTouchListener {

    /**
     * Set through setGraphicFound. While it is true, move and up events drag a corner instead of
     * reaching the default map handling. It is cleared whenever editing mode is switched off.
     */
    private boolean graphicFound;
    private boolean isInCreatingMode = false;
    private boolean isInEditingMode = false;

    public IdentifyGraphicsOverlayTouchListener(Context context, MapView mapView) {
        super(context, mapView);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

        // Creating mode is checked first. In editing mode the tap is consumed with no action,
        // because every branch returns true.
        if (isInCreatingMode) {
            ((MainActivity) CContext.getContext()).startCreating(motionEvent);
        } else {
            if (!isInEditingMode) {
                ((MainActivity) CContext.getContext()).handleSingleMapClick(new Point((int) motionEvent.getX(), (int) motionEvent.getY()));
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        super.onLongPress(motionEvent);

        // The default handling has already run, but a long press whose event was cancelled is
        // ignored here.
        if (motionEvent.getAction() != MotionEvent.ACTION_CANCEL) {

            if (!isInCreatingMode && !isInEditingMode) {

                // Only users for whom isEditorOrPflegeUser returns true get the long-click action.
                if (CheckUserPermission.isEditorOrPflegeUser()) {
                    ((MainActivity) CContext.getContext()).handleMapLongClick(motionEvent, new Point((int) motionEvent.getX(), (int) motionEvent.getY()));
                }
            }
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Lets the map finish its own zoom handling, then tells the activity that the scale
        // changed.
        super.onScaleEnd(detector);
        ((MainActivity) CContext.getContext()).handleMapZoom();
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        switch (motionEvent.getActionMasked()) {

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:

                // Both dragging and releasing go to moveCornerPosition and return true, so the map
                // does not pan while a corner is held.
                if (graphicFound) {

                    ((MainActivity) CContext.getContext()).moveCornerPosition(motionEvent);

                    return true;
                } else {
                    return super.onTouch(v, motionEvent);
                }
            default:

                return super.onTouch(v, motionEvent);
        }
    }

    /**
     * In editing mode, looks for the point to be moved at the touched position.
     * Otherwise the motion event is propagated.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {

        if(isInEditingMode){
            ((MainActivity) CContext.getContext()).graphicsOverlay.findMovingPoint(motionEvent);

            return true;
        } else {
            // propagate the motion event otherwise
            return super.onDown(motionEvent);
        }
    }

    public void setGraphicFound(boolean graphicFound) {
        this.graphicFound = graphicFound;
    }

    public void setInCreatingMode(boolean inCreatingMode) {
        isInCreatingMode = inCreatingMode;
    }

    public void setInEditingMode(boolean inEditingMode) {
        isInEditingMode = inEditingMode;

        // Leaving editing mode resets graphicFound, so a later drag pans the map instead of moving
        // a stale corner.
        if (isInEditingMode == false) {
            this.graphicFound = false;
        }
    }
}
