/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a layer of graphics
 * drawn by the MapView above the map. Its lists are live and thread-safe; selection, visibility, the
 * minimum scale and labels are honoured by drawing and identify.
 */
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.arcgisservices.LabelDefinition;
import com.esri.arcgisruntime.util.ListenableList;
import com.esri.arcgisruntime.util.StandInListenableList;

import java.util.ArrayList;
import java.util.List;

public class GraphicsOverlay {

    /** How the overlay is rendered; only a hint in this stand-in. */
    public enum RenderingMode {
        STATIC,
        DYNAMIC
    }

    private final RenderingMode renderingMode;
    private volatile boolean visible = true;
    private volatile double minScale;
    private volatile boolean labelsEnabled;
    /** The MapView whose overlay list holds this overlay, or null. */
    volatile MapView owner;

    private final StandInListenableList<Graphic> graphics = new StandInListenableList<Graphic>() {
        @Override
        protected void onAdded(Graphic graphic) {
            if (graphic != null)
                graphic.owner = GraphicsOverlay.this;
        }

        @Override
        protected void onRemoved(Graphic graphic) {
            if (graphic != null && graphic.owner == GraphicsOverlay.this)
                graphic.owner = null;
        }

        @Override
        protected void onChanged() {
            changed();
        }
    };

    private final StandInListenableList<LabelDefinition> labelDefinitions = new StandInListenableList<LabelDefinition>() {
        @Override
        protected void onChanged() {
            changed();
        }
    };

    public GraphicsOverlay() {
        this(RenderingMode.DYNAMIC);
    }

    public GraphicsOverlay(RenderingMode renderingMode) {
        this.renderingMode = renderingMode;
    }

    public ListenableList<Graphic> getGraphics() {
        return graphics;
    }

    /** The selected graphics in list order. */
    public List<Graphic> getSelectedGraphics() {
        List<Graphic> selected = new ArrayList<>();
        for (Graphic graphic : graphics) {
            if (graphic.selected())
                selected.add(graphic);
        }
        return selected;
    }

    public void clearSelection() {
        for (Graphic graphic : graphics)
            graphic.setSelected(false);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    /** The overlay is drawn and identified only while the map scale is at most this; 0 = always. */
    public void setMinScale(double minScale) {
        this.minScale = minScale;
        changed();
    }

    public ListenableList<LabelDefinition> getLabelDefinitions() {
        return labelDefinitions;
    }

    public void setLabelsEnabled(boolean labelsEnabled) {
        this.labelsEnabled = labelsEnabled;
        changed();
    }

    boolean visible() {
        return visible;
    }

    boolean labelsEnabled() {
        return labelsEnabled;
    }

    List<LabelDefinition> labelDefinitions() {
        return labelDefinitions.snapshot();
    }

    List<Graphic> graphicsSnapshot() {
        return graphics.snapshot();
    }

    /** True when the overlay is visible at this map scale (larger scale numbers = further out). */
    boolean isInScale(double mapScale) {
        double min = minScale;
        return min <= 0 || mapScale <= min;
    }

    void changed() {
        MapView mapView = owner;
        if (mapView != null)
            mapView.requestRedraw();
    }
}
