/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a read-only part
 * (ring of a Polygon or path of a Polyline), seen as a list of segments.
 * Polygon ring of n vertices: n segments, segment i runs from vertex i to vertex (i+1) mod n (the
 * closing segment is included; the closing point is not stored). Polyline path of n points: n-1
 * segments. A single point gives one degenerate segment. Coordinates are kept exactly as given.
 */
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ImmutablePart extends AbstractList<Segment> {

    private final List<Point> points;
    private final boolean closed;
    private final SpatialReference spatialReference;

    ImmutablePart(List<Point> points, boolean closed, SpatialReference spatialReference) {
        this.points = Collections.unmodifiableList(new ArrayList<>(points));
        this.closed = closed;
        this.spatialReference = spatialReference;
    }

    /** Segment count (see the class comment). */
    @Override
    public int size() {
        int n = points.size();
        if (n <= 1)
            return n;
        return closed ? n : n - 1;
    }

    @Override
    public Segment get(int index) {
        int size = size();
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        int n = points.size();
        if (n == 1)
            return new LineSegment(points.get(0), points.get(0));
        return new LineSegment(points.get(index), points.get((index + 1) % n));
    }

    /** Vertex i (0 <= i < number of stored points). */
    public Point getPoint(int index) {
        return points.get(index);
    }

    /** The stored points (vertices without a closing repeat); read-only. */
    List<Point> points() {
        return points;
    }

    boolean isClosed() {
        return closed;
    }

    SpatialReference spatialReference() {
        return spatialReference;
    }
}
