/*
 * Immutable pair of a physiology label and its count, both kept as strings, so the count is stored
 * as given without numeric parsing.
 */
package com.evnoren.arbokatapp_for_arcgis.model.item;

public class StatisticDetailItem{
    private String physiology = "";
    private String physiology_count = "";

    public StatisticDetailItem(String physiology, String physiology_count){
        this.physiology = physiology;
        this.physiology_count = physiology_count;
    }

    public String getPhysiology() {
        return physiology;
    }

    public String getPhysiology_count() {
        return physiology_count;
    }
}
