/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): geometry
 * operations. project() converts between WGS84 (degrees) and Web Mercator with the spherical
 * Mercator formulas (R = 6378137 m) and returns the geometry itself when the spatial references
 * are equal (102100 == 3857). area, buffer, overlaps and simplify are computed with JTS
 * (org.locationtech.jts). Polygons: outer rings clockwise and holes counter-clockwise, as in the
 * SDK; the closing point of a ring is not stored.
 */
package com.esri.arcgisruntime.geometry;

import com.esri.arcgisruntime.ArcGISRuntimeException;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygonal;
import org.locationtech.jts.geom.util.GeometryFixer;

import java.util.ArrayList;
import java.util.List;

public final class GeometryEngine {

    private static final double EARTH_RADIUS = 6378137.0;
    /** Latitude limit of Web Mercator (the square world), in degrees. */
    private static final double MAX_LATITUDE = 85.05112877980659;

    private static final GeometryFactory FACTORY = new GeometryFactory();

    private GeometryEngine() {
    }

    // ------------------------------------------------------------------------------------------
    // project

    /**
     * The geometry in the given spatial reference, of the same type. Equal references (102100 and
     * 3857 are equal) give the geometry itself. Supported: WGS84 <-> Web Mercator.
     */
    public static Geometry project(Geometry geometry, SpatialReference spatialReference) {
        if (geometry == null)
            return null;
        SpatialReference from = geometry.getSpatialReference();
        if (spatialReference == null || from == null)
            throw new ArcGISRuntimeException("Invalid argument.", "Geometry and output must both have a spatial reference.");
        if (from.equals(spatialReference))
            return geometry;
        boolean toMercator;
        if (from.isWgs84() && spatialReference.isWebMercator())
            toMercator = true;
        else if (from.isWebMercator() && spatialReference.isWgs84())
            toMercator = false;
        else
            throw new ArcGISRuntimeException("Projection not supported.", from + " -> " + spatialReference);

        if (geometry instanceof Point)
            return projectPoint((Point) geometry, toMercator, spatialReference);
        if (geometry instanceof Envelope) {
            Envelope e = (Envelope) geometry;
            Point min = projectPoint(new Point(e.getXMin(), e.getYMin(), from), toMercator, spatialReference);
            Point max = projectPoint(new Point(e.getXMax(), e.getYMax(), from), toMercator, spatialReference);
            return new Envelope(min.getX(), min.getY(), max.getX(), max.getY(), spatialReference);
        }
        if (geometry instanceof Multipart) {
            List<List<Point>> parts = new ArrayList<>();
            for (List<Point> part : ((Multipart) geometry).partPoints()) {
                List<Point> projected = new ArrayList<>(part.size());
                for (Point p : part)
                    projected.add(projectPoint(p, toMercator, spatialReference));
                parts.add(projected);
            }
            if (geometry instanceof Polygon)
                return new Polygon(parts, spatialReference);
            return new Polyline(parts, spatialReference);
        }
        throw new ArcGISRuntimeException("Geometry type not supported.", geometry.getClass().getSimpleName());
    }

    private static Point projectPoint(Point p, boolean toMercator, SpatialReference target) {
        if (toMercator) {
            double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getY()));
            double x = EARTH_RADIUS * Math.toRadians(p.getX());
            double y = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
            return new Point(x, y, target);
        }
        double lon = Math.toDegrees(p.getX() / EARTH_RADIUS);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(p.getY() / EARTH_RADIUS)) - Math.PI / 2);
        return new Point(lon, lat, target);
    }

    // ------------------------------------------------------------------------------------------
    // measurement and relations

    /** Planar area in square units of the spatial reference, unsigned. 0 for points and lines. */
    public static double area(Geometry geometry) {
        if (geometry instanceof Polygon || geometry instanceof Envelope)
            return toJts(geometry).getArea();
        return 0;
    }

    /** DE-9IM "overlaps" (same dimension, interiors intersect, neither contains the other). */
    public static boolean overlaps(Geometry geometry1, Geometry geometry2) {
        if (geometry1 == null || geometry2 == null)
            return false;
        Geometry second = geometry2;
        if (geometry1.getSpatialReference() != null && geometry2.getSpatialReference() != null)
            second = project(geometry2, geometry1.getSpatialReference());
        try {
            return toJts(geometry1).overlaps(toJts(second));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The area within the distance (in units of the spatial reference) of the geometry. */
    public static Polygon buffer(Geometry geometry, double distance) {
        org.locationtech.jts.geom.Geometry result = toJts(geometry).buffer(distance);
        return fromJtsPolygonal(result, geometry.getSpatialReference());
    }

    /**
     * A topologically simple copy. Polygon: consecutive duplicate vertices are dropped; a valid
     * result keeps the vertices exactly (rings only re-oriented, starting at the same vertex); an
     * invalid one (self-intersection) is repaired with JTS GeometryFixer. Always a Polygon for a
     * Polygon, empty when nothing with an area is left (e.g. collinear vertices). Other types are
     * returned as they are.
     */
    public static Geometry simplify(Geometry geometry) {
        if (!(geometry instanceof Polygon))
            return geometry;
        Polygon polygon = (Polygon) geometry;
        List<List<Point>> rings = new ArrayList<>();
        for (List<Point> ring : polygon.partPoints()) {
            List<Point> cleaned = withoutRepeats(ring);
            if (cleaned.size() >= 3)
                rings.add(cleaned);
        }
        if (rings.isEmpty())
            return new Polygon(new ArrayList<List<Point>>(), polygon.getSpatialReference());
        org.locationtech.jts.geom.Geometry jts = polygonToJts(rings);
        if (!jts.isValid() || jts.getArea() <= 0)
            jts = GeometryFixer.fix(jts);
        return fromJtsPolygonal(jts, polygon.getSpatialReference());
    }

    private static List<Point> withoutRepeats(List<Point> ring) {
        List<Point> result = new ArrayList<>();
        for (Point p : ring) {
            if (result.isEmpty() || !samePosition(result.get(result.size() - 1), p))
                result.add(p);
        }
        while (result.size() > 1 && samePosition(result.get(0), result.get(result.size() - 1)))
            result.remove(result.size() - 1);
        return result;
    }

    private static boolean samePosition(Point a, Point b) {
        return a.getX() == b.getX() && a.getY() == b.getY();
    }

    // ------------------------------------------------------------------------------------------
    // JTS conversion

    private static org.locationtech.jts.geom.Geometry toJts(Geometry geometry) {
        if (geometry instanceof Point) {
            Point p = (Point) geometry;
            return FACTORY.createPoint(new Coordinate(p.getX(), p.getY()));
        }
        if (geometry instanceof Envelope) {
            Envelope e = (Envelope) geometry;
            return FACTORY.toGeometry(new org.locationtech.jts.geom.Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax()));
        }
        if (geometry instanceof Polygon) {
            List<List<Point>> rings = new ArrayList<>();
            List<Point> degenerate = null;
            for (List<Point> ring : ((Polygon) geometry).partPoints()) {
                if (ring.size() >= 3)
                    rings.add(ring);
                else if (!ring.isEmpty() && degenerate == null)
                    degenerate = ring;
            }
            if (!rings.isEmpty())
                return polygonToJts(rings);
            if (degenerate != null)
                return degenerate.size() == 1 ? FACTORY.createPoint(coordinate(degenerate.get(0)))
                        : FACTORY.createLineString(coordinates(degenerate, false));
            return FACTORY.createPolygon();
        }
        if (geometry instanceof Polyline) {
            List<LineString> lines = new ArrayList<>();
            for (List<Point> path : ((Polyline) geometry).partPoints()) {
                if (path.size() == 1)
                    lines.add(FACTORY.createLineString(new Coordinate[]{coordinate(path.get(0)), coordinate(path.get(0))}));
                else if (path.size() > 1)
                    lines.add(FACTORY.createLineString(coordinates(path, false)));
            }
            if (lines.size() == 1)
                return lines.get(0);
            return FACTORY.createMultiLineString(lines.toArray(new LineString[0]));
        }
        throw new ArcGISRuntimeException("Geometry type not supported.", geometry == null ? "null" : geometry.getClass().getSimpleName());
    }

    /**
     * Rings (each >= 3 vertices, closing point implicit) to a JTS Polygon or MultiPolygon. One ring
     * is a shell. Several: clockwise rings are shells, counter-clockwise rings are holes of the
     * first shell containing them (if none contains them, or no ring is clockwise, they are shells).
     */
    private static org.locationtech.jts.geom.Geometry polygonToJts(List<List<Point>> rings) {
        List<LinearRing> linearRings = new ArrayList<>();
        for (List<Point> ring : rings)
            linearRings.add(FACTORY.createLinearRing(coordinates(ring, true)));
        if (linearRings.size() == 1)
            return FACTORY.createPolygon(linearRings.get(0));

        List<LinearRing> shells = new ArrayList<>();
        List<LinearRing> holes = new ArrayList<>();
        for (LinearRing ring : linearRings) {
            if (Orientation.isCCW(ring.getCoordinateSequence()))
                holes.add(ring);
            else
                shells.add(ring);
        }
        if (shells.isEmpty()) {
            shells.addAll(holes);
            holes.clear();
        }
        List<List<LinearRing>> holesOfShell = new ArrayList<>();
        List<org.locationtech.jts.geom.Polygon> shellPolygons = new ArrayList<>();
        for (LinearRing shell : shells) {
            holesOfShell.add(new ArrayList<>());
            shellPolygons.add(FACTORY.createPolygon(shell));
        }
        for (LinearRing hole : holes) {
            int owner = -1;
            for (int i = 0; i < shellPolygons.size() && owner < 0; i++) {
                if (shellPolygons.get(i).covers(hole))
                    owner = i;
            }
            if (owner >= 0) {
                holesOfShell.get(owner).add(hole);
            } else {
                shells.add(hole);
                holesOfShell.add(new ArrayList<>());
            }
        }
        org.locationtech.jts.geom.Polygon[] polygons = new org.locationtech.jts.geom.Polygon[shells.size()];
        for (int i = 0; i < shells.size(); i++)
            polygons[i] = FACTORY.createPolygon(shells.get(i), holesOfShell.get(i).toArray(new LinearRing[0]));
        if (polygons.length == 1)
            return polygons[0];
        return FACTORY.createMultiPolygon(polygons);
    }

    /** The polygonal components of a JTS geometry as a Polygon (shells clockwise, holes counter-clockwise). */
    private static Polygon fromJtsPolygonal(org.locationtech.jts.geom.Geometry geometry, SpatialReference spatialReference) {
        List<List<Point>> rings = new ArrayList<>();
        collectRings(geometry, spatialReference, rings);
        return new Polygon(rings, spatialReference);
    }

    private static void collectRings(org.locationtech.jts.geom.Geometry geometry, SpatialReference sr, List<List<Point>> rings) {
        if (geometry == null || geometry.isEmpty())
            return;
        if (geometry instanceof org.locationtech.jts.geom.Polygon) {
            org.locationtech.jts.geom.Polygon polygon = (org.locationtech.jts.geom.Polygon) geometry;
            rings.add(ringPoints(polygon.getExteriorRing(), false, sr));
            for (int i = 0; i < polygon.getNumInteriorRing(); i++)
                rings.add(ringPoints(polygon.getInteriorRingN(i), true, sr));
            return;
        }
        if (geometry instanceof Polygonal || geometry instanceof org.locationtech.jts.geom.GeometryCollection) {
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                org.locationtech.jts.geom.Geometry part = geometry.getGeometryN(i);
                if (part != geometry)
                    collectRings(part, sr, rings);
            }
        }
    }

    /** Ring coordinates without the closing one, oriented as asked, starting at the same vertex. */
    private static List<Point> ringPoints(LinearRing ring, boolean counterClockwise, SpatialReference sr) {
        Coordinate[] coordinates = ring.getCoordinates();
        int n = coordinates.length - 1;
        List<Point> points = new ArrayList<>(Math.max(n, 0));
        if (n <= 0)
            return points;
        boolean reverse = Orientation.isCCW(coordinates) != counterClockwise;
        points.add(new Point(coordinates[0].x, coordinates[0].y, sr));
        for (int k = 1; k < n; k++) {
            Coordinate c = coordinates[reverse ? n - k : k];
            points.add(new Point(c.x, c.y, sr));
        }
        return points;
    }

    private static Coordinate coordinate(Point p) {
        return new Coordinate(p.getX(), p.getY());
    }

    private static Coordinate[] coordinates(List<Point> points, boolean close) {
        Coordinate[] result = new Coordinate[points.size() + (close ? 1 : 0)];
        for (int i = 0; i < points.size(); i++)
            result[i] = coordinate(points.get(i));
        if (close)
            result[points.size()] = new Coordinate(result[0]);
        return result;
    }
}
