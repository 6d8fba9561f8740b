/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a table of a local
 * geodatabase. Loads at once.
 */
package com.esri.arcgisruntime.data;

public class GeodatabaseFeatureTable extends FeatureTable {

    GeodatabaseFeatureTable(String tableName) {
        super(tableName);
    }
}
