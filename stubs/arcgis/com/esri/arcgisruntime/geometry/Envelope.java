/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): an axis-aligned
 * rectangle. The corners are normalised, so getXMin() <= getXMax() and getYMin() <= getYMax()
 * whatever order they were given in.
 */
package com.esri.arcgisruntime.geometry;

public class Envelope extends Geometry {

    private final double xMin;
    private final double yMin;
    private final double xMax;
    private final double yMax;

    public Envelope(double xMin, double yMin, double xMax, double yMax, SpatialReference spatialReference) {
        super(spatialReference);
        this.xMin = Math.min(xMin, xMax);
        this.xMax = Math.max(xMin, xMax);
        this.yMin = Math.min(yMin, yMax);
        this.yMax = Math.max(yMin, yMax);
    }

    /** Two opposite corners in any order; the spatial reference is the first corner's (else the second's). */
    public Envelope(Point corner1, Point corner2) {
        this(corner1.getX(), corner1.getY(), corner2.getX(), corner2.getY(),
                corner1.getSpatialReference() != null ? corner1.getSpatialReference() : corner2.getSpatialReference());
    }

    public double getXMin() {
        return xMin;
    }

    public double getYMin() {
        return yMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getYMax() {
        return yMax;
    }

    /** The centre; for a degenerate envelope exactly its corner. */
    public Point getCenter() {
        return new Point(center(xMin, xMax), center(yMin, yMax), getSpatialReference());
    }

    private static double center(double min, double max) {
        if (min == max)
            return min;
        return min + (max - min) / 2;
    }

    @Override
    public Envelope getExtent() {
        return this;
    }

    @Override
    public String toString() {
        return "Envelope[" + xMin + ", " + yMin + ", " + xMax + ", " + yMax + ", " + getSpatialReference() + "]";
    }
}
