/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a straight
 * segment (package-private here, the app only sees Segment).
 */
package com.esri.arcgisruntime.geometry;

final class LineSegment extends Segment {

    LineSegment(Point startPoint, Point endPoint) {
        super(startPoint, endPoint);
    }
}
