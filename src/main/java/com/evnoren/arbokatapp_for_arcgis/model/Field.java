/*
 * Pairs a field name with an int type code; both are fixed at construction.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

public class Field {
    private String name;
    private int field_type;

    public Field(String name, int field_type) {
        this.name = name;
        this.field_type = field_type;
    }

    public String getName() {
        return name;
    }

    public int getFieldType() {
        return field_type;
    }
}
