/*
 * Holds the values of one row, set once through the constructor and read through getters; there
 * are no setters, so a changed value needs a new instance. The fields form an aufnahme group
 * (bearbeiter, datum, massnahme, kategorie, dringlichkeit, anzahl, hoehenklasse, markierung, art
 * codes, kommentar) and an execute group (firma, qualitaet, bearbeiter, datum, status). Nothing is
 * validated or defaulted: nulls are stored and returned as given, unlike Art, which turns null art
 * codes into empty strings.
 */
package com.evnoren.arbokatapp_for_arcgis.model.item;

public class MassnahmeExecuteItem {

    private String guid_baum;
    private String aufnahme_bearbeiter;
    private String aufnahme_datum;
    private String massnahme;
    private String kategorie;
    private String dringlichkeit;
    private String vs_relevanz;
    private int anzahl;
    private String hoehenklasse;
    private String markierung;
    private String art_b;
    private String art_d;
    private double x;
    private double y;
    private String kommentar;
    private String firma;
    private String qualitaet;
    private String execute_bearbeiter;
    private String execute_datum;
    private String execute_status;

    /**
     * All twenty arguments are positional and mostly strings, so swapping two of them still
     * compiles; callers must keep this order, which matches the field order.
     */
    public MassnahmeExecuteItem(String _guid_baum, String _aufnahme_bearbeiter, String _aufnahme_datum, String _massnahme, String _kategorie, String _dringlichkeit, String _vs_relevanz,
                                int _anzahl, String _hoehenklasse, String _markierung, String _art_b, String _art_d, double _x, double _y, String _kommentar,
                                String _firma, String _qualitaet, String _execute_bearbeiter, String _execute_datum, String _execute_status){
        guid_baum = _guid_baum;
        aufnahme_bearbeiter = _aufnahme_bearbeiter;
        aufnahme_datum = _aufnahme_datum;
        massnahme = _massnahme;
        kategorie = _kategorie;
        dringlichkeit = _dringlichkeit;
        vs_relevanz = _vs_relevanz;
        anzahl = _anzahl;
        hoehenklasse = _hoehenklasse;
        markierung = _markierung;
        art_b = _art_b;
        art_d = _art_d;
        x = _x;
        y = _y;
        kommentar = _kommentar;
        firma = _firma;
        qualitaet = _qualitaet;
        execute_bearbeiter = _execute_bearbeiter;
        execute_datum = _execute_datum;
        execute_status = _execute_status;
    }

    public String getAufnahme_bearbeiter() {
        return aufnahme_bearbeiter;
    }

    public String getAufnahme_datum() {
        return aufnahme_datum;
    }

    public String getMassnahme() {
        return massnahme;
    }
    public String getKategorie() {
        return kategorie;
    }
    public String getDringlichkeit() {
        return dringlichkeit;
    }

    public int getAnzahl() {
        return anzahl;
    }
    public String getHoehenklasse() {
        return hoehenklasse;
    }

    public String getMarkierung() {
        return markierung;
    }

    public String getArt_b() {
        return art_b;
    }
    /**
     * Returns the art_d passed in, not a CodeTables lookup as Art.getArt_d does, so it does not
     * follow a later change of art_b.
     */
    public String getArt_d() {
        return art_d;
    }

    public String getKommentar() {
        return kommentar;
    }
    public String getFirma() {
        return firma;
    }
    public String getQualitaet() {
        return qualitaet;
    }
    public String getExecute_bearbeiter() {
        return execute_bearbeiter;
    }
    public String getExecute_datum() {
        return execute_datum;
    }
    public String getExecute_status() {
        return execute_status;
    }


}
