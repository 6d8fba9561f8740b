/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): base of Polygon
 * and Polyline, a geometry made of parts of points.
 */
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class Multipart extends Geometry {

    private final ImmutablePartCollection parts;

    Multipart(List<? extends List<Point>> partPoints, boolean closed, SpatialReference spatialReference) {
        super(spatialReference);
        List<ImmutablePart> list = new ArrayList<>();
        for (List<Point> points : partPoints)
            list.add(new ImmutablePart(withReference(points, spatialReference), closed, spatialReference));
        this.parts = new ImmutablePartCollection(list);
    }

    /** Points without a spatial reference get the geometry's one; coordinates stay as they are. */
    static List<Point> withReference(List<Point> points, SpatialReference spatialReference) {
        List<Point> result = new ArrayList<>(points.size());
        for (Point point : points) {
            if (point.getSpatialReference() == null && spatialReference != null)
                result.add(new Point(point.getX(), point.getY(), spatialReference));
            else
                result.add(point);
        }
        return result;
    }

    public ImmutablePartCollection getParts() {
        return parts;
    }

    /** Min/max of all vertices; all NaN for an empty geometry. */
    @Override
    public Envelope getExtent() {
        double xMin = Double.NaN, yMin = Double.NaN, xMax = Double.NaN, yMax = Double.NaN;
        boolean first = true;
        for (ImmutablePart part : parts) {
            for (Point p : part.points()) {
                if (first) {
                    xMin = xMax = p.getX();
                    yMin = yMax = p.getY();
                    first = false;
                } else {
                    xMin = Math.min(xMin, p.getX());
                    xMax = Math.max(xMax, p.getX());
                    yMin = Math.min(yMin, p.getY());
                    yMax = Math.max(yMax, p.getY());
                }
            }
        }
        return new Envelope(xMin, yMin, xMax, yMax, getSpatialReference());
    }

    /** Copies of the parts' point lists. */
    List<List<Point>> partPoints() {
        List<List<Point>> result = new ArrayList<>();
        for (ImmutablePart part : parts)
            result.add(new ArrayList<>(part.points()));
        return result;
    }
}
