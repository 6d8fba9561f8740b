/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a mutable list
 * of points in one spatial reference. A point added without a spatial reference gets the
 * collection's one (same coordinates); other points are kept as they are. indexOf/contains use
 * Point.equals (value equality). Not thread-safe (like the SDK's collection).
 */
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class PointCollection extends AbstractList<Point> {

    private final List<Point> points = new ArrayList<>();
    private final SpatialReference spatialReference;

    public PointCollection(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    /** A copy of the part's points, in the part's spatial reference. */
    public PointCollection(Part part) {
        this.spatialReference = part.spatialReference();
        for (Point point : part.points())
            points.add(stamp(point));
    }

    private Point stamp(Point point) {
        if (point == null)
            throw new NullPointerException("point");
        if (point.getSpatialReference() == null && spatialReference != null)
            return new Point(point.getX(), point.getY(), spatialReference);
        return point;
    }

    @Override
    public boolean add(Point point) {
        points.add(stamp(point));
        modCount++;
        return true;
    }

    @Override
    public void add(int index, Point point) {
        points.add(index, stamp(point));
        modCount++;
    }

    @Override
    public Point remove(int index) {
        Point removed = points.remove(index);
        modCount++;
        return removed;
    }

    @Override
    public Point get(int index) {
        return points.get(index);
    }

    @Override
    public int size() {
        return points.size();
    }

    @Override
    public void clear() {
        points.clear();
        modCount++;
    }

    List<Point> points() {
        return points;
    }

    SpatialReference spatialReference() {
        return spatialReference;
    }
}
