/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): load state of a
 * Loadable.
 */
package com.esri.arcgisruntime.loadable;

public enum LoadStatus {
    LOADED,
    LOADING,
    FAILED_TO_LOAD,
    NOT_LOADED
}
