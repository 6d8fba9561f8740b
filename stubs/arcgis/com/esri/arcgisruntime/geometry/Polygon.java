/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a polygon of one
 * or more rings. Each ring stores its n vertices once (the closing point is implicit) and has n
 * segments.
 */
package com.esri.arcgisruntime.geometry;

import java.util.Collections;
import java.util.List;

public class Polygon extends Multipart {

    /** One ring made of the collection's points, in order. */
    public Polygon(PointCollection points, SpatialReference spatialReference) {
        super(Collections.singletonList(points.points()), true, spatialReference);
    }

    Polygon(List<? extends List<Point>> rings, SpatialReference spatialReference) {
        super(rings, true, spatialReference);
    }
}
