/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the base layers of
 * a map. The factory basemaps hold one online tiled layer each; nothing is fetched and nothing is
 * drawn.
 */
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.Layer;

public class Basemap {

    /** Basemap styles for ArcGISMap(Basemap.Type, ...). */
    public enum Type {
        OPEN_STREET_MAP
    }

    private static final String SERVICES = "https://services.arcgisonline.com/arcgis/rest/services/";

    private final LayerList baseLayers = new LayerList();

    public Basemap() {
    }

    public Basemap(Layer baseLayer) {
        if (baseLayer != null)
            baseLayers.add(baseLayer);
    }

    /**
     * Holds only the imagery tile layer; in the SDK this basemap also carries a vector tile layer
     * of labels as a reference layer.
     */
    public static Basemap createImageryWithLabelsVector() {
        return new Basemap(new ArcGISTiledLayer(SERVICES + "World_Imagery/MapServer"));
    }

    public static Basemap createStreets() {
        return new Basemap(new ArcGISTiledLayer(SERVICES + "World_Street_Map/MapServer"));
    }

    public static Basemap createTopographic() {
        return new Basemap(new ArcGISTiledLayer(SERVICES + "World_Topo_Map/MapServer"));
    }

    /** The basemap of a Basemap.Type. */
    static Basemap of(Type type) {
        return new Basemap(new ArcGISTiledLayer("https://tile.openstreetmap.org/"));
    }

    public LayerList getBaseLayers() {
        return baseLayers;
    }
}
