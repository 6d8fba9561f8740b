/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): what to export from
 * a tiled service: the area of interest, the scale range and the level ids (a mutable list).
 */
package com.esri.arcgisruntime.tasks.tilecache;

import com.esri.arcgisruntime.geometry.Geometry;

import java.util.ArrayList;
import java.util.List;

public class ExportTileCacheParameters {

    final Geometry areaOfInterest;
    final double minScale;
    final double maxScale;
    private final List<Integer> levelIDs = new ArrayList<>();

    ExportTileCacheParameters(Geometry areaOfInterest, double minScale, double maxScale, List<Integer> levelIDs) {
        this.areaOfInterest = areaOfInterest;
        this.minScale = minScale;
        this.maxScale = maxScale;
        this.levelIDs.addAll(levelIDs);
    }

    /** The live list of level ids to export. */
    public List<Integer> getLevelIDs() {
        return levelIDs;
    }
}
