/*
 * One geometry vertex: an int id, a running number laufendeNr and x/y coordinates, all set once;
 * Geometrie is the same without the id.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

public class FeatureGeometrie {

    private int id;
    private int laufendeNr;
    private double x;
    private double y;

    public FeatureGeometrie(int id, int laufendeNr, double x, double y) {
        this.id = id;
        this.laufendeNr = laufendeNr;
        this.x = x;
        this.y = y;
    }

    public int getId() {
        return id;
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
