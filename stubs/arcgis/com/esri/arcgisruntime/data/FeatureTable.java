/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): base of the feature
 * tables. Loadable; holds no features in this stand-in.
 */
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.loadable.StandInLoadable;

public abstract class FeatureTable extends StandInLoadable {

    private final String tableName;

    FeatureTable(String tableName) {
        this.tableName = tableName != null ? tableName : "";
    }

    public String getTableName() {
        return tableName;
    }
}
