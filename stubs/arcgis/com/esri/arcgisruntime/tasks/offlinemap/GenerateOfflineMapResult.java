/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the outcome of an
 * offline map job: the layers and tables that could not be taken offline, with their errors.
 */
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.layers.Layer;

import java.util.Collections;
import java.util.Map;

/**
 * The real result also gives the offline map and its mobile map package; this stub holds only the
 * error maps.
 */
public class GenerateOfflineMapResult {

    private final Map<Layer, ArcGISRuntimeException> layerErrors;
    private final Map<FeatureTable, ArcGISRuntimeException> tableErrors;

    GenerateOfflineMapResult(Map<Layer, ArcGISRuntimeException> layerErrors, Map<FeatureTable, ArcGISRuntimeException> tableErrors) {
        this.layerErrors = Collections.unmodifiableMap(layerErrors);
        this.tableErrors = Collections.unmodifiableMap(tableErrors);
    }

    public boolean hasErrors() {
        return !layerErrors.isEmpty() || !tableErrors.isEmpty();
    }

    public Map<Layer, ArcGISRuntimeException> getLayerErrors() {
        return layerErrors;
    }

    public Map<FeatureTable, ArcGISRuntimeException> getTableErrors() {
        return tableErrors;
    }
}
