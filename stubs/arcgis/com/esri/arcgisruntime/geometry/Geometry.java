/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): base of all
 * geometries. Geometries are immutable and so safe to share between threads.
 * getSpatialReference() is not called by the app; it is public for the other stand-in classes.
 */
package com.esri.arcgisruntime.geometry;

public abstract class Geometry {

    private final SpatialReference spatialReference;

    Geometry(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    /** May be null (a Point made without one). */
    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    /** The bounding envelope, in this geometry's spatial reference. */
    public abstract Envelope getExtent();
}
