/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the list type
 * of overlays, graphics and label definitions. The stand-in's implementation is
 * StandInListenableList (thread-safe, snapshot iteration).
 */
package com.esri.arcgisruntime.util;

import java.util.List;

public interface ListenableList<E> extends List<E> {
}
