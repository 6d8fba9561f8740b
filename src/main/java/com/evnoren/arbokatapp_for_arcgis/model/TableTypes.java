package com.evnoren.arbokatapp_for_arcgis.model;

/**
 * Enum for possible table types.
 */
public enum TableTypes
{
    /**
     * Only these two table kinds exist.
     */
    ig_general,
    ig_control
}
