/*
 * Declares a private type string and int attribute, defaulting to null and zero.
 */
package com.evnoren.arbokatapp_for_arcgis.model.item;

public class VectordataItem{
    private String type;
    private int attribute;
}
