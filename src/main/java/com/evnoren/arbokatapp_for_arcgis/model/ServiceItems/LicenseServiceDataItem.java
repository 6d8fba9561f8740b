/*
 * Set once in the constructor, it carries an integer license flag, a list of Kataster names stored
 * as passed, and a current KV string.
 */
package com.evnoren.arbokatapp_for_arcgis.model.ServiceItems;

import java.util.List;

/**
 * This class represents a License-Service-Data-Item.
 */

public class LicenseServiceDataItem {

    private int hasLicense = 0;
    private List<String> katasternamen;
    private String currentKV;

    public LicenseServiceDataItem(int hasLicense, List<String> katasternamen, String currentKV){

        this.hasLicense = hasLicense;
        this.katasternamen = katasternamen;
        this.currentKV = currentKV;
    }

    /**
     * Only the value 1 means licensed; 0, the default, or any other number such as 2 returns
     * false.
     */
    public boolean hasLicense() { return this.hasLicense == 1; }
    public List<String> getKatasternamen() { return this.katasternamen; }
    public String getCurrentKV() { return this.currentKV; }
}
