/*
 * Two callbacks: fetch photos, and show one or more model Drawable photos.
 */
package com.evnoren.arbokatapp_for_arcgis.listener;

import com.evnoren.arbokatapp_for_arcgis.model.Drawable;

public interface BackgroundTasks {
    void getFotos();
    void showFotoActivity(Drawable... drawable);
}
