/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): how the MapView
 * shows selected graphics (the highlight colour).
 */
package com.esri.arcgisruntime.mapping.view;

import android.graphics.Color;

public class SelectionProperties {

    private final MapView mapView;
    private volatile int color = Color.CYAN;

    SelectionProperties(MapView mapView) {
        this.mapView = mapView;
    }

    public void setColor(int color) {
        this.color = color;
        mapView.requestRedraw();
    }

    int color() {
        return color;
    }
}
