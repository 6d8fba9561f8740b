package com.evnoren.arbokatapp_for_arcgis.model;

public enum TypesEnum {
    /**
     * Only these four field value types are represented.
     */
    ig_integer,     // Ganze Zahlen
    ig_string,      // Freitext
    ig_date,        // Datum
    ig_float        // Gleitkommazahlen
}
