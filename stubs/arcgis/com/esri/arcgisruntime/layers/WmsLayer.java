/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a layer of a WMS
 * service showing the named WMS layers; its name is the first of them. Draws nothing.
 */
package com.esri.arcgisruntime.layers;

import java.util.Iterator;

public class WmsLayer extends Layer {

    public WmsLayer(String url, Iterable<String> layerNames) {
        super(url, firstName(layerNames), "");
    }

    private static String firstName(Iterable<String> layerNames) {
        if (layerNames == null)
            return "";
        Iterator<String> names = layerNames.iterator();
        return names.hasNext() ? names.next() : "";
    }
}
