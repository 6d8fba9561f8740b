/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a polyline of
 * one or more open paths; a path of n points has n-1 segments.
 */
package com.esri.arcgisruntime.geometry;

import java.util.List;

public class Polyline extends Multipart {

    Polyline(List<? extends List<Point>> paths, SpatialReference spatialReference) {
        super(paths, false, spatialReference);
    }
}
