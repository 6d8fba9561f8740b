/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the live, ordered
 * list of a map's operational layers or of a basemap's base layers. Thread-safe; its iterator
 * supports remove().
 */
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.util.StandInListenableList;

public final class LayerList extends StandInListenableList<Layer> {

    LayerList() {
    }
}
