/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): source of device
 * locations. Only the nested Location (a position in WGS84) is used; the stand-in's LocationDisplay
 * creates it from Android's LocationManager fixes.
 */
package com.esri.arcgisruntime.location;

import com.esri.arcgisruntime.geometry.Point;

public abstract class LocationDataSource {

    protected LocationDataSource() {
    }

    /** One location fix. */
    public static class Location {

        private final Point position;

        /** position: longitude/latitude in WGS84 (may be null when there is no fix). */
        public Location(Point position) {
            this.position = position;
        }

        /** Longitude/latitude in WGS84; may be null. */
        public Point getPosition() {
            return position;
        }
    }
}
