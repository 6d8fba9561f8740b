/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): takes a web map
 * offline. Nothing is fetched: the parameters come from the area and the map (title = the portal
 * item id), every layer of the map can be taken offline, and the job writes a small record of what
 * was asked into the download folder, which MobileMapPackage can open again.
 */
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.StandInFuture;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;

import java.util.LinkedHashMap;
import java.util.Map;

public class OfflineMapTask {

    private final ArcGISMap map;

    public OfflineMapTask(ArcGISMap onlineMap) {
        this.map = onlineMap;
    }

    public ListenableFuture<GenerateOfflineMapParameters> createDefaultGenerateOfflineMapParametersAsync(Geometry areaOfInterest) {
        ArcGISRuntimeException error = loadMap();
        if (error != null)
            return StandInFuture.failed(error);
        if (areaOfInterest == null)
            return StandInFuture.failed(new ArcGISRuntimeException("Invalid argument.", "The area of interest is null."));
        return StandInFuture.completed(new GenerateOfflineMapParameters(areaOfInterest, title(map.getUri())));
    }

    public ListenableFuture<OfflineMapCapabilities> getOfflineMapCapabilitiesAsync(GenerateOfflineMapParameters parameters) {
        ArcGISRuntimeException error = loadMap();
        if (error != null)
            return StandInFuture.failed(error);
        Map<Layer, OfflineCapability> layers = new LinkedHashMap<>();
        // The real task can report layers it cannot take offline, each with an error; this stub
        // marks every layer as supported.
        for (Layer layer : map.getOperationalLayers())
            layers.put(layer, new OfflineCapability(true, null));
        if (parameters == null || parameters.includeBasemap) {
            for (Layer layer : map.getBasemap().getBaseLayers())
                layers.put(layer, new OfflineCapability(true, null));
        }
        return StandInFuture.completed(new OfflineMapCapabilities(layers, new LinkedHashMap<FeatureTable, OfflineCapability>()));
    }

    /** A job that writes the offline map record into downloadDirectory; start it with start(). */
    public GenerateOfflineMapJob generateOfflineMap(GenerateOfflineMapParameters parameters, String downloadDirectory) {
        return new GenerateOfflineMapJob(map != null ? map.getUri() : null, parameters, downloadDirectory);
    }

    /** Loads the map; its load error, or null once loaded. */
    private ArcGISRuntimeException loadMap() {
        if (map == null)
            return new ArcGISRuntimeException("Invalid argument.", "The map is null.");
        map.loadAsync();
        if (map.getLoadStatus() == LoadStatus.FAILED_TO_LOAD)
            return map.getLoadError();
        return null;
    }

    /** The portal item id of the map's URL ("id" parameter, else the last path segment). */
    private static String title(String uri) {
        if (uri == null || uri.trim().isEmpty())
            return "Offline Map";
        String s = uri.trim();
        int id = s.indexOf("id=");
        if (id >= 0) {
            s = s.substring(id + 3);
            int end = s.indexOf('&');
            return end >= 0 ? s.substring(0, end) : s;
        }
        while (s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        return s.substring(s.lastIndexOf('/') + 1);
    }
}
