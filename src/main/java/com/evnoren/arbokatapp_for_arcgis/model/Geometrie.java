/*
 * A running number laufendeNr with x and y coordinates, immutable after construction;
 * FeatureGeometrie adds an id.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

public class Geometrie {

    private int laufendeNr;
    private double x;
    private double y;

    public Geometrie(int laufendeNr, double x, double y) {
        this.laufendeNr = laufendeNr;
        this.x = x;
        this.y = y;
    }

    public int getLaufendeNr() {
        return laufendeNr;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
