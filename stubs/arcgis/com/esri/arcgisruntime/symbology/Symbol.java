/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): base of the
 * symbols. Symbols are mutable (the app recolours them in place, also on worker threads), so the
 * colour fields are volatile; the map view reads them on its next draw.
 */
package com.esri.arcgisruntime.symbology;

public abstract class Symbol {

    Symbol() {
    }
}
