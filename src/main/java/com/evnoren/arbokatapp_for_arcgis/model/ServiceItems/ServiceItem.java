package com.evnoren.arbokatapp_for_arcgis.model.ServiceItems;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This class reppresents a typical JSON data-part from Service.
 *
 * The JSON-String is parsed to this objects by GSON-library.
 */
public class ServiceItem<T> {
    @SerializedName("table_id")
    public String table_id;

    /**
     * Gson builds T elements only when given the full generic type.
     */
    @SerializedName("data")
    public List<T> data;
}
