/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a layer showing a
 * feature table; named after the table. Draws nothing.
 */
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.data.FeatureTable;

public class FeatureLayer extends Layer {

    public FeatureLayer(FeatureTable featureTable) {
        // The table is never loaded, so this layer always loads here; the SDK's feature layer
        // loads its table first and fails when that fails.
        super(null, featureTable != null ? featureTable.getTableName() : "", "");
    }
}
