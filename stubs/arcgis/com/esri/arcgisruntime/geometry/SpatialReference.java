/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a spatial
 * reference given by its WKID. 102100 and 3857 are both Web Mercator and count as equal (the WKID
 * is normalised to 3857 for equals and hashCode).
 */
package com.esri.arcgisruntime.geometry;

public class SpatialReference {

    static final int WKID_WEB_MERCATOR = 3857;
    static final int WKID_WGS84 = 4326;

    private final int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid);
    }

    /** The WKID with 102100 (and its old aliases 102113, 900913) mapped to 3857. */
    int normalizedWkid() {
        return normalize(wkid);
    }

    static int normalize(int wkid) {
        if (wkid == 102100 || wkid == 102113 || wkid == 900913)
            return WKID_WEB_MERCATOR;
        return wkid;
    }

    boolean isWebMercator() {
        return normalizedWkid() == WKID_WEB_MERCATOR;
    }

    boolean isWgs84() {
        return normalizedWkid() == WKID_WGS84;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SpatialReference))
            return false;
        return normalizedWkid() == ((SpatialReference) o).normalizedWkid();
    }

    @Override
    public int hashCode() {
        return normalizedWkid();
    }

    @Override
    public String toString() {
        return "SpatialReference[wkid=" + wkid + "]";
    }
}
