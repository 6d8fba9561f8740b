/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a table of an
 * online feature service, named after the service; nothing is fetched. An empty URL fails to load.
 */
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public class ServiceFeatureTable extends FeatureTable {

    private final String url;

    public ServiceFeatureTable(String url) {
        super(serviceName(url));
        this.url = url;
    }

    @Override
    protected void onLoad() {
        // Any non-blank URL loads at once and no request is made. The SDK table fetches the
        // service metadata when it loads and fails when the service cannot be reached.
        if (url == null || url.trim().isEmpty())
            loadFinished(new ArcGISRuntimeException("Invalid URL.", "The feature service URL is empty."));
        else
            loadFinished(null);
    }

    /** The service name of a REST URL (the part before /FeatureServer or /MapServer), else its last path segment. */
    private static String serviceName(String url) {
        if (url == null)
            return "";
        String s = url.trim();
        int query = s.indexOf('?');
        if (query >= 0)
            s = s.substring(0, query);
        while (s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        for (String marker : new String[]{"/FeatureServer", "/MapServer"}) {
            int at = s.indexOf(marker);
            if (at > 0) {
                s = s.substring(0, at);
                break;
            }
        }
        return s.substring(s.lastIndexOf('/') + 1);
    }
}
