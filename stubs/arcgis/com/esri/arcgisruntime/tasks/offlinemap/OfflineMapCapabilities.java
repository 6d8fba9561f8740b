/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the offline
 * capability of every layer and table of a web map.
 */
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.layers.Layer;

import java.util.Collections;
import java.util.Map;

public class OfflineMapCapabilities {

    private final Map<Layer, OfflineCapability> layerCapabilities;
    private final Map<FeatureTable, OfflineCapability> tableCapabilities;

    OfflineMapCapabilities(Map<Layer, OfflineCapability> layerCapabilities, Map<FeatureTable, OfflineCapability> tableCapabilities) {
        this.layerCapabilities = Collections.unmodifiableMap(layerCapabilities);
        this.tableCapabilities = Collections.unmodifiableMap(tableCapabilities);
    }

    /** True when any layer or table cannot be taken offline. */
    public boolean hasErrors() {
        for (OfflineCapability capability : layerCapabilities.values()) {
            if (!capability.isSupportsOffline())
                return true;
        }
        for (OfflineCapability capability : tableCapabilities.values()) {
            if (!capability.isSupportsOffline())
                return true;
        }
        return false;
    }

    public Map<Layer, OfflineCapability> getLayerCapabilities() {
        return layerCapabilities;
    }

    public Map<FeatureTable, OfflineCapability> getTableCapabilities() {
        return tableCapabilities;
    }
}
