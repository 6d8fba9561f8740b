/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a dynamic map
 * service layer. Draws nothing.
 */
package com.esri.arcgisruntime.layers;

public class ArcGISMapImageLayer extends Layer {

    public ArcGISMapImageLayer(String url) {
        super(url, serviceName(url), attributionOf(url));
    }
}
