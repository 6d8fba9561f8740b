/*
 * Holds one art entry: the code art_b, a second text art_d, a count and an index that stays -1
 * until setIndex is called. The constructor turns null strings into empty ones and a count of -1
 * into 0.
 */
package com.evnoren.arbokatapp_for_arcgis.model.item;

import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;

public class Art {

    private String art_b;
    private String art_d;
    private int anzahl;
    private int index = -1;


    public static Art create(String _art_b, String _art_d, int _anzahl ) {
        return new Art(_art_b, _art_d, _anzahl);
    }

    public Art(String _art_b, String _art_d, int _anzahl ) {
        if(_art_b == null) _art_b= "";
        if(_art_d == null) _art_d = "";
        // Only -1 is mapped to 0; any other negative count is kept as given.
        if(_anzahl == -1) _anzahl = 0;

        art_b = _art_b;
        art_d = _art_d;
        anzahl = _anzahl;
    }

    public String getArt_b() {
        return art_b;
    }

    public String getArt_d() {
        // Ignores the stored art_d and looks the value up in CodeTables from the current art_b, so
        // the result follows any later setArt_b.
        return CodeTables.getInstance().getOtherArtOf(FieldNames.art_b, art_b);
    }

    public int getAnzahl() {
        return anzahl;
    }

    public int getIndex() {
        return index;
    }

    public void setArt_b(String art_b) {
        this.art_b = art_b;
    }

    public void setAnzahl(int anzahl) {
        this.anzahl = anzahl;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
