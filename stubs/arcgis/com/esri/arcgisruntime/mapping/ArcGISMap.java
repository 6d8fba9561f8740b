/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the map shown by a
 * MapView, with its basemap and operational layers. Maps load at once (nothing is fetched); a map
 * from a portal item URL gets one base layer named after the item id, and fails to load only when
 * the URL is empty.
 */
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.StandInLoadable;

public class ArcGISMap extends StandInLoadable {

    private final LayerList operationalLayers = new LayerList();
    private final String uri;
    private volatile Basemap basemap;
    private volatile double maxScale;

    /** An empty map (no base layer) in the given spatial reference. */
    public ArcGISMap(SpatialReference spatialReference) {
        // The spatialReference argument is ignored in this stub, unlike the SDK, where it becomes
        // the map's spatial reference.
        this.uri = null;
        this.basemap = new Basemap();
    }

    /** The web map of a portal item, e.g. "https://www.arcgis.com/home/item.html?id=<id>". */
    public ArcGISMap(String itemUrl) {
        this.uri = itemUrl;
        String id = itemId(itemUrl);
        Layer layer = new ArcGISTiledLayer(itemUrl);
        layer.setName(id);
        this.basemap = new Basemap(layer);
    }

    /** A map of a basemap type; the initial position (latitude, longitude, level) is not applied. */
    public ArcGISMap(Basemap.Type basemapType, double latitude, double longitude, int levelOfDetail) {
        this.uri = null;
        this.basemap = Basemap.of(basemapType);
    }

    @Override
    protected void onLoad() {
        if (uri != null && uri.trim().isEmpty())
            loadFinished(new ArcGISRuntimeException("Invalid URL.", "The portal item URL is empty."));
        else
            loadFinished(null);
    }

    public LayerList getOperationalLayers() {
        return operationalLayers;
    }

    /** Never null; a map without basemap has an empty one. */
    public Basemap getBasemap() {
        return basemap;
    }

    public void setBasemap(Basemap basemap) {
        this.basemap = basemap != null ? basemap : new Basemap();
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    /** The portal item URL the map was created from, or null (used by the stand-in OfflineMapTask). */
    public String getUri() {
        return uri;
    }

    /** The item id of a portal item URL: the "id" parameter, else the last path segment. */
    private static String itemId(String url) {
        if (url == null)
            return "";
        String s = url.trim();
        int id = s.indexOf("id=");
        if (id >= 0) {
            s = s.substring(id + 3);
            int end = s.indexOf('&');
            return end >= 0 ? s.substring(0, end) : s;
        }
        while (s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        return s.substring(s.lastIndexOf('/') + 1);
    }
}
