/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a target extent for
 * MapView.setViewpointAsync, which fits it into the view.
 */
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;

public class Viewpoint {

    private final Envelope targetExtent;

    public Viewpoint(Envelope targetExtent) {
        this.targetExtent = targetExtent;
    }

    /** The target extent (used by the stand-in MapView). */
    public Geometry getTargetGeometry() {
        return targetExtent;
    }
}
