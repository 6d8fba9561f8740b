/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): builds a Polygon
 * from editable parts. toGeometry() takes each part's points as a ring exactly as they are (the
 * closing point is implicit); toPolyline() gives the closed outline, n+1 points and n segments per
 * ring. Not thread-safe (like the SDK's builders).
 */
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

public class PolygonBuilder {

    private final PartCollection parts = new PartCollection();
    private final SpatialReference spatialReference;

    /** One part holding a copy of the collection's points; the spatial reference is the collection's. */
    public PolygonBuilder(PointCollection points) {
        this.spatialReference = points.spatialReference();
        parts.addPart(new Part(points.points(), spatialReference));
    }

    /** The builder's live parts. */
    public PartCollection getParts() {
        return parts;
    }

    /** Appends a vertex to the last part (a new part when there is none). */
    public void addPoint(Point point) {
        if (parts.isEmpty())
            parts.addPart(new Part(new ArrayList<>(), spatialReference));
        parts.get(parts.size() - 1).addPoint(point);
    }

    /** Appends the points, in order, to part partIndex. */
    public void addPointsToPart(int partIndex, Iterable<Point> points) {
        parts.get(partIndex).addPoints(points);
    }

    public Polygon toGeometry() {
        List<List<Point>> rings = new ArrayList<>();
        for (Part part : parts)
            rings.add(new ArrayList<>(part.points()));
        return new Polygon(rings, spatialReference);
    }

    /** The outline: every ring as a closed path (first point repeated at the end). */
    public Polyline toPolyline() {
        List<List<Point>> paths = new ArrayList<>();
        for (Part part : parts) {
            List<Point> path = new ArrayList<>(part.points());
            if (!path.isEmpty())
                path.add(path.get(0));
            paths.add(path);
        }
        return new Polyline(paths, spatialReference);
    }
}
