/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): base of all layers.
 * Name and attribution are never null. Online layers get both from their URL (nothing is fetched)
 * and load at once; a layer with an empty URL fails to load.
 */
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.loadable.StandInLoadable;

public abstract class Layer extends StandInLoadable {

    private final String url;
    private final String attribution;
    private volatile String name;

    /** url null = a layer without a service (nothing to check when loading). */
    Layer(String url, String name, String attribution) {
        this.url = url;
        this.name = name != null ? name : "";
        this.attribution = attribution != null ? attribution : "";
    }

    @Override
    protected void onLoad() {
        if (url != null && url.trim().isEmpty())
            loadFinished(new ArcGISRuntimeException("Invalid URL.", "The layer URL is empty."));
        else
            loadFinished(null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public String getAttribution() {
        return attribution;
    }

    /** The scale beyond which (zoomed out) the layer is not shown; 0 = no limit. */
    public double getMinScale() {
        return 0;
    }

    /** The scale beyond which (zoomed in) the layer is not shown; 0 = no limit. */
    public double getMaxScale() {
        // Always 0 here too; the SDK's layer returns the maximum scale from its service or from
        // setMaxScale.
        return 0;
    }

    /** The service name of a REST URL (the part before /MapServer or /FeatureServer), else its last path segment. */
    static String serviceName(String url) {
        if (url == null)
            return "";
        String s = url.trim();
        int query = s.indexOf('?');
        if (query >= 0)
            s = s.substring(0, query);
        while (s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        for (String marker : new String[]{"/MapServer", "/FeatureServer", "/ImageServer", "/WMSServer"}) {
            int at = s.indexOf(marker);
            if (at > 0) {
                s = s.substring(0, at);
                break;
            }
        }
        return s.substring(s.lastIndexOf('/') + 1);
    }

    /** The attribution text of well-known services; "" for others. */
    static String attributionOf(String url) {
        String u = url != null ? url.toLowerCase() : "";
        if (u.contains("openstreetmap"))
            return "© OpenStreetMap contributors";
        if (u.contains("world_imagery"))
            return "Esri, Maxar, Earthstar Geographics, and the GIS User Community";
        if (u.contains("arcgisonline") || u.contains("arcgis.com"))
            return "Esri";
        return "";
    }
}
