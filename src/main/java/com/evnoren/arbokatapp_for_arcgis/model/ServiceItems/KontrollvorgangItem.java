/*
 * Record of a Kontrollvorgang whose fields are set only by the constructor or by Gson reflection.
 * The integer status is turned into a German display label, and the export date, kept as a string,
 * is parsed through CUtil into epoch milliseconds on each call.
 */
package com.evnoren.arbokatapp_for_arcgis.model.ServiceItems;

import com.google.gson.annotations.SerializedName;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Represents a Kontrollvorgang as an Object
 */

public class KontrollvorgangItem {

    @SerializedName("Id") private int id;
    @SerializedName("Status") private int status;
    @SerializedName("Name") private String name;
    /**
     * The JSON key UserId fills bearbeiter, so the serialized name differs from the field name.
     */
    @SerializedName("UserId") private String bearbeiter;
    @SerializedName("Date_Export") private String date_export;
    @SerializedName("Date_Edit") private String date_edit;

    public KontrollvorgangItem(int id, int status, String name, String bearbeiter, String date_export, String date_edit){

        this.id = id;
        this.status = status;
        this.name = name;
        this.bearbeiter = bearbeiter;
        this.date_export = date_export;
        this.date_edit = date_edit;
    }

    public int getId() {
        return id;
    }
    public int getStatus() {
        return status;
    }
    /**
     * Maps status codes 0 to 3 and -1 to labels; any other code, for example 7, yields an empty
     * string.
     */
    public String getStatusString() {

        if (status == 0) {
            return "bereitgestellt";
        }else if (status == 1) {
            return "in Bearbeitung";
        }else if (status == 2) {
            return "abgeschlossen";
        }else if (status == 3) {
            return "in Pause";
        }else if (status == -1) {
            return "fehlerhaft";
        }

        return "";
    }
    public String getBearbeiter() {
        return bearbeiter;
    }
    public String getName() {
        return name;
    }
    /**
     * Parses date_export with CUtil.getDateFromStringMYSQL and returns its epoch milliseconds
     * through a Calendar; if the parser yields null, Calendar.setTime throws.
     */
    public long getDate_export() {
        Date actualDate = CUtil.getDateFromStringMYSQL(date_export);
        Calendar cal = Calendar.getInstance();
        cal.setTime(actualDate);

        return cal.getTimeInMillis();
    }

    /**
     * Both raw date strings are returned unparsed, exactly as received.
     */
    public String getDate_ExportString() { return date_export; }
    public String getDate_EditString() { return date_edit; }
}
