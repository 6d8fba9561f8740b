/*
 * Holds one Massnahme record as plain fields and moves it between a keyed attribute map and the
 * rest of the app. The map constructor reads each field under a key fetched from ResourceProvider,
 * and getAttributesForGraphic writes the same seventeen keys back, so the two round-trip the data
 * fields. The status flags and the execute fields stay out of the map. Four constructors cover
 * copying, explicit values, map input, and a blank item stamped with the current user and date.
 * Most value setters also raise updatedValue, which isSaveable combines with a non-empty
 * massnahme.
 */
package com.evnoren.arbokatapp_for_arcgis.model.item;

import android.text.TextUtils;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MassnahmenItem {

    /* Pflichtattribute Maßnahme */
    private String guid_baum = "";
    /**
     * Empty string, not null, is the unset state for these string fields, and isSaveable tests
     * massnahme for exactly that emptiness.
     */
    private String massnahme = "";

    /* Optionale Attribute Maßnahme*/
    private String kategorie = "";
    private String dringlichkeit = "";
    private String vs_relevanz = "";
    /**
     * -1 marks an unset count; only the explicit and map constructors and setAnzahl replace it.
     */
    private int anzahl = -1;
    private String hoehenklasse = "";
    private String markierung = "";
    private String art_b = "";
    private String art_d = "";
    /**
     * x and y start at -1 so that hasKoordinates, which counts any value of zero or more as a
     * position, reports none for an item built without coordinates.
     */
    private double x = -1;
    private double y = -1;
    private String kommentar = "";

    /* Erweiterte Attribute Maßnahme */
    private String firma = "";
    private String qualitaet = "";

    /* Execute Attribute Maßnahme */
    private String execute_datum = "";
    private String execute_status = "";

    /**
     * Raised by most value setters, and nothing in this class lowers it again, so once an edit
     * happens the object keeps counting as changed; isSaveable needs it true.
     */
    private boolean updatedValue = false;
    /**
     * Defaults to true; only the copy and boolean constructors and setClickable_Erledigt change
     * it.
     */
    private boolean clickable_Erledigt = true;
    private boolean sameBearbeiter = false;
    private boolean newItem = false;

    /* Kontrolle */
    private String aufnahme_bearbeiter;
    /**
     * Unlike the other strings these two have no default, so they stay null unless a constructor
     * fills them; isSameUser guards against that null.
     */
    private String aufnahme_datum;

    /**
     * Explicit override for hasKoordinates, which makes it return true even while x and y are
     * still -1.
     */
    private boolean hasKoordinates = false;

    // Copy constructor
    public MassnahmenItem(MassnahmenItem oldItem){
        // Copies every field including the flags, so a copy of an edited item with a non-empty
        // massnahme is saveable straight away.
        this.guid_baum = oldItem.guid_baum;
        this.aufnahme_bearbeiter = oldItem.aufnahme_bearbeiter;
        this.aufnahme_datum = oldItem.aufnahme_datum;
        this.massnahme = oldItem.massnahme;
        this.kategorie = oldItem.kategorie;
        this.dringlichkeit = oldItem.dringlichkeit;
        this.vs_relevanz = oldItem.vs_relevanz;
        this.anzahl = oldItem.anzahl;
        this.hoehenklasse = oldItem.hoehenklasse;
        this.markierung = oldItem.markierung;
        this.art_b = oldItem.art_b;
        this.art_d = oldItem.art_d;
        this.x = oldItem.x;
        this.y = oldItem.y;
        this.kommentar = oldItem.kommentar;
        this.firma = oldItem.firma;
        this.qualitaet = oldItem.qualitaet;
        this.execute_datum = oldItem.execute_datum;
        this.execute_status = oldItem.execute_status;
        this.updatedValue = oldItem.updatedValue;
        this.clickable_Erledigt = oldItem.clickable_Erledigt;
        this.newItem = oldItem.newItem;
        this.sameBearbeiter = oldItem.sameBearbeiter;
        this.hasKoordinates = oldItem.hasKoordinates;
    }

    /**
     * Fills only the data fields; all flags keep their defaults, so updatedValue is false and
     * isSaveable returns false until a tracking setter runs.
     */
    public MassnahmenItem(String guid,
                          String bearbeiter,
                          String aufnahme_datum,
                          String massnahme,
                          String kategorie,
                          String dringlichkeit,
                          String vs_relevanz,
                          int anzahl,
                          String hoehenklasse,
                          String markierung,
                          String art_botanisch,
                          String art_deutsch,
                          double x,
                          double y,
                          String kommentar,
                          String firma,
                          String qualitaet) {
        this.guid_baum = guid;
        this.aufnahme_bearbeiter = bearbeiter;
        this.aufnahme_datum = aufnahme_datum;
        this.massnahme = massnahme;
        this.kategorie = kategorie;
        this.dringlichkeit = dringlichkeit;
        this.vs_relevanz = vs_relevanz;
        this.anzahl = anzahl;
        this.hoehenklasse = hoehenklasse;
        this.markierung = markierung;
        this.art_b = art_botanisch;
        this.art_d = art_deutsch;
        this.x = x;
        this.y = y;
        this.kommentar = kommentar;
        this.firma = firma;
        this.qualitaet = qualitaet;

    }

    public MassnahmenItem(Map<String,Object> attributes){

        // guid_baum is the only field read just when its key exists; otherwise it keeps its
        // empty-string default instead of whatever the converter would give for a missing value.
        if (attributes.containsKey(ResourceProvider.getString(R.string.guid_baum))){
            this.guid_baum =        CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.guid_baum)));
        }

        // The remaining fields are assigned unconditionally, so their values for absent keys
        // depend on the CUtil conversion helpers.
        this.aufnahme_bearbeiter =  CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.aufnahme_bearbeiter)));
        this.aufnahme_datum =       CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.aufnahme_datum)));
        this.massnahme =            CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.massnahme)));
        this.kategorie =            CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.kategorie)));
        this.dringlichkeit =        CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.dringlichkeit)));
        this.vs_relevanz =          CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.vs_relevanz)));
        // anzahl and the coordinates go through numeric converters, matching the Integer and
        // Double values that getAttributesForGraphic stores under the same keys.
        this.anzahl =               CUtil.makeObjectToInt(   attributes.get(ResourceProvider.getString(R.string.anzahl_massnahme)));
        this.hoehenklasse =         CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.hoehenklasse)));
        this.markierung =           CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.markierung)));
        this.art_b =                CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.art_botanisch_massnahme)));
        this.art_d =                CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.art_deutsch_massnahme)));
        this.x =                    CUtil.makeObjectToDouble(attributes.get(ResourceProvider.getString(R.string.x)));
        this.y =                    CUtil.makeObjectToDouble( attributes.get(ResourceProvider.getString(R.string.y)));
        this.kommentar =            CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.kommentar)));
        this.firma =                CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.firma)));
        this.qualitaet =            CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.qualitaet)));
    }
    /**
     * Starts a blank item stamped with the current time as aufnahme_datum and
     * CProperties.BEARBEITER as the recorder; the data fields keep their defaults, so massnahme is
     * empty and the item is not saveable yet.
     */
    public MassnahmenItem(boolean clickable_Erledigt, boolean newItem, boolean sameBearbeiter, boolean isKoordinates){

        this.aufnahme_datum = CUtil.getDateString(Calendar.getInstance().getTime());
        this.aufnahme_bearbeiter = CProperties.BEARBEITER;
        this.clickable_Erledigt = clickable_Erledigt;
        this.newItem = newItem;
        this.sameBearbeiter = sameBearbeiter;
        this.hasKoordinates = isKoordinates;
    }

    /* GETTER */
    public String getGuid_baum() {
        return guid_baum;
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

    public String getVs_relevanz() {
        return vs_relevanz;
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

    public String getArt_d() {
        return art_d;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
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

    public String getExecute_datum() {
        return execute_datum;
    }

    public String getExecute_status() {
        return execute_status;
    }

    /**
     * True when the flag is set or either coordinate is non-negative; e.g. x = -1, y = -1 with the
     * flag false gives false, while x = 0, y = -1 gives true because zero counts as a coordinate.
     */
    public boolean hasKoordinates() {
        return hasKoordinates || x >= 0 || y >= 0;
    }

    /**
     * Builds a fresh map on each call, with the same keys the map constructor reads; anzahl, x and
     * y are autoboxed to Integer and Double. An item rebuilt from this map gets default flags and
     * empty execute fields, since those are not written.
     */
    public Map<String,Object> getAttributesForGraphic(){
        Map<String, Object> attributes = new HashMap<String, Object>();

        attributes.put(ResourceProvider.getString(R.string.guid_baum),              this.guid_baum);
        attributes.put(ResourceProvider.getString(R.string.aufnahme_bearbeiter),    this.aufnahme_bearbeiter);
        attributes.put(ResourceProvider.getString(R.string.aufnahme_datum),         this.aufnahme_datum);
        attributes.put(ResourceProvider.getString(R.string.massnahme),              this.massnahme);
        attributes.put(ResourceProvider.getString(R.string.kategorie),              this.kategorie);
        attributes.put(ResourceProvider.getString(R.string.dringlichkeit),          this.dringlichkeit);
        attributes.put(ResourceProvider.getString(R.string.vs_relevanz),            this.vs_relevanz);
        attributes.put(ResourceProvider.getString(R.string.anzahl_massnahme),       this.anzahl);
        attributes.put(ResourceProvider.getString(R.string.hoehenklasse),           this.hoehenklasse);
        attributes.put(ResourceProvider.getString(R.string.markierung),             this.markierung);
        attributes.put(ResourceProvider.getString(R.string.art_botanisch_massnahme),this.art_b);
        attributes.put(ResourceProvider.getString(R.string.art_deutsch_massnahme),  this.art_d);
        attributes.put(ResourceProvider.getString(R.string.x),                      this.x);
        attributes.put(ResourceProvider.getString(R.string.y),                      this.y);
        attributes.put(ResourceProvider.getString(R.string.kommentar),              this.kommentar);
        attributes.put(ResourceProvider.getString(R.string.firma),                  this.firma);
        attributes.put(ResourceProvider.getString(R.string.qualitaet),              this.qualitaet);

        return attributes;
    }

    /* SETTER */

    public void setGuid_baum(String guid_baum) {
        // Does not mark the item as updated; neither do the setters for aufnahme_datum, kategorie,
        // x, y and the execute fields, so changing only those leaves isSaveable unchanged.
        this.guid_baum = guid_baum;
    }

    public void setAufnahme_datum(String aufnahme_datum) {
        this.aufnahme_datum = aufnahme_datum;
    }

    public void setMassnahme(String massnahme) {
        this.massnahme = massnahme;
        // Counts as an edit even for an empty value; e.g. setMassnahme("") raises updatedValue,
        // yet isSaveable stays false because massnahme is empty.
        this.updatedValue = true;
    }

    public void setKategorie(String kategorie) {
        this.kategorie = kategorie;
    }

    public void setDringlichkeit(String dringlichkeit) {
        this.dringlichkeit = dringlichkeit;
        this.updatedValue = true;
    }

    public void setAnzahl(int anzahl) {
        this.anzahl = anzahl;
        this.updatedValue = true;
    }

    public void setHoehenklasse(String hoehenklasse) {
        this.hoehenklasse = hoehenklasse;
        this.updatedValue = true;
    }

    public void setMarkierung(String markierung) {
        this.markierung = markierung;
        this.updatedValue = true;
    }

    public void setArt_b(String art_b) {
        this.art_b = art_b;
        this.updatedValue = true;
    }

    public void setArt_d(String art_d) {
        this.art_d = art_d;
        this.updatedValue = true;
    }

    /**
     * Moving an item alone does not raise updatedValue, so it cannot make the item saveable.
     */
    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setKommentar(String kommentar) {
        this.kommentar = kommentar;
        this.updatedValue = true;
    }

    public void setFirma(String firma) {
        this.firma = firma;
        this.updatedValue = true;
    }

    public void setQualitaet(String qualitaet) {
        this.qualitaet = qualitaet;
        this.updatedValue = true;
    }

    /**
     * The execute fields are set only through these two setters and the copy constructor and never
     * appear in getAttributesForGraphic.
     */
    public void setExecute_datum(String execute_datum) {
        this.execute_datum = execute_datum;
    }
    public void setExecute_status(String execute_status) {
        this.execute_status = execute_status;
    }

    public boolean isClickable_Erledigt() {
        return clickable_Erledigt;
    }

    /**
     * Defaults to false; only the boolean and copy constructors and setNewItem change it.
     */
    public boolean isNewItem() {
        return newItem;
    }
    /**
     * Compares the stored recorder with CProperties.BEARBEITER at call time, so it follows later
     * changes to that value; a null recorder yields false rather than throwing.
     */
    public boolean isSameUser() { return (aufnahme_bearbeiter == null) ? false : aufnahme_bearbeiter.equals(CProperties.BEARBEITER); }
    public void setClickable_Erledigt(boolean clickable_Erledigt) {
        this.clickable_Erledigt = clickable_Erledigt;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike; e.g. calling setKommentar on a blank item raises
     * updatedValue, but the item stays unsaveable until massnahme gets a non-empty value.
     */
    public boolean isSaveable() {
        return (!TextUtils.isEmpty(massnahme) && updatedValue);
    }

    public void setNewItem(boolean newItem) {
        this.newItem = newItem;
    }

    public void setSameBearbeiter(boolean sameBearbeiter) {
        this.sameBearbeiter = sameBearbeiter;
    }

    /**
     * Forces hasKoordinates to true; setting it false does not hide coordinates that are already
     * zero or above.
     */
    public void setHasKoordinates(boolean hasKoordinates){this.hasKoordinates = hasKoordinates;}
}
