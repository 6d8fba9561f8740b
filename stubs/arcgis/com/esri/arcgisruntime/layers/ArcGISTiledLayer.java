/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a tiled layer of an
 * online map service or of an offline tile cache. Draws nothing.
 */
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.data.TileCache;

public class ArcGISTiledLayer extends Layer {

    public ArcGISTiledLayer(String url) {
        super(url, url != null && url.toLowerCase().contains("openstreetmap") ? "OpenStreetMap" : serviceName(url), attributionOf(url));
    }

    public ArcGISTiledLayer(TileCache tileCache) {
        // The tile cache is ignored: the layer has an empty name and attribution, and with a null
        // URL it always loads without error, while the SDK's layer loads the cache and reports its
        // failures.
        super(null, "", "");
    }
}
