/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the two spatial
 * references the app uses.
 */
package com.esri.arcgisruntime.geometry;

public final class SpatialReferences {

    private static final SpatialReference WEB_MERCATOR = SpatialReference.create(SpatialReference.WKID_WEB_MERCATOR);
    private static final SpatialReference WGS84 = SpatialReference.create(SpatialReference.WKID_WGS84);

    private SpatialReferences() {
    }

    /** Web Mercator, WKID 3857 (equal to 102100). */
    public static SpatialReference getWebMercator() {
        return WEB_MERCATOR;
    }

    /** WGS84 longitude/latitude in degrees, WKID 4326. */
    public static SpatialReference getWgs84() {
        return WGS84;
    }
}
