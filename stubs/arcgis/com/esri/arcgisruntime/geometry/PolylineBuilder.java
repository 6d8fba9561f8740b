/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): builds a
 * Polyline; here only a copy of an existing one is needed.
 */
package com.esri.arcgisruntime.geometry;

import java.util.List;

public class PolylineBuilder {

    private final List<List<Point>> paths;
    private final SpatialReference spatialReference;

    public PolylineBuilder(Polyline polyline) {
        this.paths = polyline.partPoints();
        this.spatialReference = polyline.getSpatialReference();
    }

    public Polyline toGeometry() {
        return new Polyline(paths, spatialReference);
    }
}
