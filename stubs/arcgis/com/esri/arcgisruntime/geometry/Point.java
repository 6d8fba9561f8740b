/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a 2D point.
 * Value equality: exactly the same x and y doubles and equal spatial references (102100 == 3857;
 * null only equals null).
 */
package com.esri.arcgisruntime.geometry;

import java.util.Objects;

public class Point extends Geometry {

    private final double x;
    private final double y;

    /** A point without spatial reference; a PointCollection gives it the collection's one on add. */
    public Point(double x, double y) {
        this(x, y, null);
    }

    public Point(double x, double y, SpatialReference spatialReference) {
        super(spatialReference);
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** A degenerate envelope whose centre is this point, bit for bit. */
    @Override
    public Envelope getExtent() {
        return new Envelope(x, y, x, y, getSpatialReference());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Point))
            return false;
        Point other = (Point) o;
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0
                && Objects.equals(getSpatialReference(), other.getSpatialReference());
    }

    @Override
    public int hashCode() {
        return Objects.hash(Double.hashCode(x), Double.hashCode(y), getSpatialReference());
    }

    @Override
    public String toString() {
        return "Point[x=" + x + ", y=" + y + ", " + getSpatialReference() + "]";
    }
}
