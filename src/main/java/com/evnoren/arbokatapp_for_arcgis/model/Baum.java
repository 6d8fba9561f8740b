/*
 * Holds one tree row as read: nullable X and Y coordinates and a map of every column name to its
 * value, stored as passed.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

import java.util.Map;

/**
 * One row of tbl_Baum: its X/Y coordinates and all columns as attributes (column name to value).
 */
public class Baum {

    /**
     * Boxed, so a row without coordinates can carry null.
     */
    private Double x;
    private Double y;
    /**
     * Stored as passed, so later changes to the caller's map show here.
     */
    private Map<String, Object> attributes;

    public Baum(Double x, Double y, Map<String, Object> attributes) {
        this.x = x;
        this.y = y;
        this.attributes = attributes;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
