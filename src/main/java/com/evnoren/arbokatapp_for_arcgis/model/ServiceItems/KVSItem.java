/*
 * Mutable holder for one row of control data: the Bearbeiter, Datum, Bewertung and Kommentar of a
 * Kontrolle, plus an nKontrolle date and text. All six values are strings that default to empty,
 * so an item from the no-argument constructor returns "" rather than null from every getter until
 * a setter runs.
 */
package com.evnoren.arbokatapp_for_arcgis.model.ServiceItems;

/**
 * This Item is the representation of one Row from Table_KVS.
 */

public class KVSItem {

    private String kontrolle_Bearbeiter = "";
    private String kontrolle_Datum = "";
    private String kontrolle_Bewertung = "";
    private String kontrolle_Kommentar = "";

    private String nKontrolle_Datum = "";
    private String nKontrolle_Text = "";


    public KVSItem(){}

    /**
     * Parameters arrive as Bearbeiter, Datum, Bewertung, Kommentar, then nKontrolle date and text,
     * an order that differs from the assignments below, so callers must pass Datum second. Null
     * arguments are stored as given and replace the empty defaults.
     */
    public KVSItem(String kBearbeiter, String kDatum, String kBewertung, String kKommentar, String nKDatum, String nKText){

        this.kontrolle_Bearbeiter = kBearbeiter;
        this.kontrolle_Bewertung = kBewertung;
        this.kontrolle_Kommentar = kKommentar;
        this.kontrolle_Datum = kDatum;

        this.nKontrolle_Datum = nKDatum;
        this.nKontrolle_Text = nKText;
    }

    public String getKontrolle_Bewertung() {
        return kontrolle_Bewertung;
    }
    public String getKontrolle_Datum() {
        return kontrolle_Datum;
    }
    public String getKontrolle_Bearbeiter() {
        return kontrolle_Bearbeiter;
    }
    /**
     * Reads the field kontrolle_Kommentar, which setKontrolle_Kommentar also writes.
     */
    public String getKontrolle_Kommentar() {
        return kontrolle_Kommentar;
    }

    public String getnKontrolle_Datum() {
        return nKontrolle_Datum;
    }
    public String getnKontrolle_Text() {
        return nKontrolle_Text;
    }

    /**
     * Setters take any value, null included, without checks, and each overwrites exactly one field
     * independently of the others.
     */
    public void setKontrolle_Bearbeiter(String value){
        this.kontrolle_Bearbeiter = value;
    }
    public void setKontrolle_Bewertung(String value){
        this.kontrolle_Bewertung = value;
    }
    public void setKontrolle_Kommentar(String value){
        this.kontrolle_Kommentar = value;
    }
    public void setKontrolle_Datum(String value){
        this.kontrolle_Datum = value;
    }

    public void setnKontrolle_Datum(String value){
        this.nKontrolle_Datum = value;
    }
    public void setnKontrolle_Text(String value){
        this.nKontrolle_Text = value;
    }

}
