/*
 * Gson maps the JSON keys Id, GUID_Output and Statement onto these three public strings; a missing
 * key stays null.
 */
package com.evnoren.arbokatapp_for_arcgis.model.ServiceItems;

import com.google.gson.annotations.SerializedName;

/**
 * Item for OutputTables from mobile
 */
public class Control_MobileOutput {

    @SerializedName("Id")
    public String id;
    @SerializedName("GUID_Output")
    public String guid_output;
    @SerializedName("Statement")
    public String statement;
}
