/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the graphics of one
 * overlay found under a screen point by MapView's identify, topmost first.
 */
package com.esri.arcgisruntime.mapping.view;

import java.util.Collections;
import java.util.List;

public class IdentifyGraphicsOverlayResult {

    private final List<Graphic> graphics;

    IdentifyGraphicsOverlayResult(List<Graphic> graphics) {
        this.graphics = Collections.unmodifiableList(graphics);
    }

    public List<Graphic> getGraphics() {
        return graphics;
    }
}
