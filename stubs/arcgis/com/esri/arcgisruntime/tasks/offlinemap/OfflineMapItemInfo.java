/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the portal item
 * information of an offline map (its title).
 */
package com.esri.arcgisruntime.tasks.offlinemap;

public class OfflineMapItemInfo {

    /**
     * The real class also has a description, snippet, tags and thumbnail.
     */
    private volatile String title;

    OfflineMapItemInfo(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
