/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a segment of a
 * part, from a start point to an end point. The only kind here is a straight line segment.
 */
package com.esri.arcgisruntime.geometry;

public abstract class Segment {

    private final Point startPoint;
    private final Point endPoint;

    Segment(Point startPoint, Point endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }
}
