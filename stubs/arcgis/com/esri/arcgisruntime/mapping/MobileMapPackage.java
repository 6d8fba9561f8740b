/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a mobile map
 * package (.mmpk file or unpacked folder, e.g. the folder an offline map job wrote). It loads when
 * the path exists and then holds one map (for a folder written by the stand-in's OfflineMapTask, the
 * map of the recorded portal item); a missing path fails with a load error.
 */
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.loadable.StandInLoadable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class MobileMapPackage extends StandInLoadable {

    /** The record file the stand-in's GenerateOfflineMapJob writes into the package folder. */
    private static final String RECORD = "offline-map.properties";

    private final String path;
    private volatile List<ArcGISMap> maps = Collections.emptyList();

    public MobileMapPackage(String path) {
        this.path = path;
    }

    @Override
    protected void onLoad() {
        File file = path != null ? new File(path) : null;
        if (file == null || !file.exists()) {
            loadFinished(new ArcGISRuntimeException("File not found.", path));
            return;
        }
        String itemUrl = null;
        File record = new File(file, RECORD);
        if (record.isFile()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(record)) {
                properties.load(in);
                itemUrl = properties.getProperty("portalItem");
            } catch (Exception e) {
                itemUrl = null;
            }
        }
        List<ArcGISMap> list = new ArrayList<>();
        list.add(itemUrl != null && !itemUrl.isEmpty() ? new ArcGISMap(itemUrl) : new ArcGISMap(SpatialReferences.getWebMercator()));
        maps = Collections.unmodifiableList(list);
        loadFinished(null);
    }

    /** The package's maps; empty until loaded. */
    public List<ArcGISMap> getMaps() {
        return maps;
    }
}
