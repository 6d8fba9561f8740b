/*
 * Holds one photo's file name, comment and timestamp, plus whether it came from the mobile device.
 * Only the comment can be changed after construction.
 */
package com.evnoren.arbokatapp_for_arcgis.model.item;

public class FotoItem {

    private String datei;
    private String zeitstempel;
    private String kommentar;
    private boolean fromMobile;

    /**
     * The comment argument comes before the timestamp, unlike the field order, so the two strings
     * are easy to swap.
     */
    public FotoItem(String _datei, String _kommentar, String _zeitstempel, boolean mobile) {
        datei = _datei;
        kommentar = _kommentar;
        zeitstempel = _zeitstempel;
        fromMobile = mobile;
    }

    public String getDatei() {
        return datei;
    }

    public String getKommentar() {
        return kommentar;
    }

    public String getZeitstempel() {
        return zeitstempel;
    }

    public boolean isFromMobile()
    {
        return fromMobile;
    }

    public void setKommentar(String _kommentar) {
        kommentar = _kommentar;
    }
}
