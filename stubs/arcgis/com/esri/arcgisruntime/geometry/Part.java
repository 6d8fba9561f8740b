/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a mutable part
 * (open path of points) seen as a list of segments, as used by the builders.
 * n points give n-1 segments; a single point gives one degenerate segment. remove(i) of the last
 * segment drops the last point; removing the only segment of a 1- or 2-point part empties it.
 * Coordinates are kept exactly as given. Not thread-safe (like the SDK's builders).
 */
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class Part extends AbstractList<Segment> {

    private final List<Point> points = new ArrayList<>();
    private final SpatialReference spatialReference;

    /**
     * Copies the segments of a read-only part: the start point of the first segment, then the end
     * point of every segment. A polygon ring of n vertices so gives n+1 points (the first repeated
     * at the end).
     */
    public Part(ImmutablePart part) {
        this.spatialReference = part.spatialReference();
        for (int i = 0; i < part.size(); i++) {
            Segment segment = part.get(i);
            if (i == 0)
                points.add(segment.getStartPoint());
            points.add(segment.getEndPoint());
        }
    }

    /** Copies the points of another part. */
    public Part(Part part) {
        this.spatialReference = part.spatialReference;
        points.addAll(part.points);
    }

    Part(Iterable<Point> points, SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
        for (Point point : points)
            this.points.add(stamp(point));
    }

    private Point stamp(Point point) {
        if (point.getSpatialReference() == null && spatialReference != null)
            return new Point(point.getX(), point.getY(), spatialReference);
        return point;
    }

    /** Segment count (see the class comment). */
    @Override
    public int size() {
        int n = points.size();
        return n <= 1 ? n : n - 1;
    }

    @Override
    public Segment get(int index) {
        int size = size();
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        if (points.size() == 1)
            return new LineSegment(points.get(0), points.get(0));
        return new LineSegment(points.get(index), points.get(index + 1));
    }

    /**
     * Removes segment i. Last segment: its end point goes; first segment: its start point goes;
     * a segment in between: its end point goes, so its start joins the following point. A part of
     * one or two points becomes empty.
     */
    @Override
    public Segment remove(int index) {
        Segment removed = get(index);
        int n = points.size();
        if (n <= 2) {
            points.clear();
        } else if (index == 0) {
            points.remove(0);
        } else {
            points.remove(index + 1);
        }
        modCount++;
        return removed;
    }

    @Override
    public void clear() {
        points.clear();
        modCount++;
    }

    /** Appends a vertex at the end of the part. */
    public void addPoint(Point point) {
        points.add(stamp(point));
        modCount++;
    }

    void addPoints(Iterable<Point> newPoints) {
        for (Point point : newPoints)
            points.add(stamp(point));
        modCount++;
    }

    /** The points of the part (live, package use only). */
    List<Point> points() {
        return points;
    }

    SpatialReference spatialReference() {
        return spatialReference;
    }
}
