/*
 * Holds one shared, changeable record of the tree or tree area currently selected on the map.
 * setGraphic takes a map Graphic, resets all per-tree state and then loads photos, measures, the
 * last control, and the symptom or species lists from LocalDBHandler, with the tables chosen by
 * category. Most getters read straight from the Graphic's attribute map, converted through CUtil.
 * The setters write back into that map and then pass the Graphic and its lists to MainActivity
 * through FragmentListenersMA, either as a single tree or as an area. init must run before any
 * setter, and setGraphic must run before any getter that touches the Graphic or the control item.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.util.Log;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.KVSItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.Art;
import com.evnoren.arbokatapp_for_arcgis.model.item.FotoItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmeExecuteItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmenItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlKatastereinstellungen;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlKontrollintervall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Die Klasse hält Informationen zum aktuellen ausgewählten Baum.
 * Leere Listen werden initialisiert.
 * Enthält Getter und Setter
 */

public class CSelectedBaum {

    // <editor-fold desc="Member">
    private static CSelectedBaum instance;

    /**
     * Set by init from the app context. saveGraphic and setKontrolleInDB call through it, so every
     * setter that saves depends on init having run.
     */
    private FragmentListenersMA mCallback;              //  für Verbindungen über Interface

    private String guid_baum;
    private Graphic graphic = null;
    /**
     * -1 means no selection. setAttributes resets it to -1 on each new Graphic, so setCurrentIndex
     * must be called after setGraphic or the index is lost.
     */
    private int currentIndex = -1;                      //  Merken der gewählten Baum-Id
    /**
     * Starts as Einzelbaum and is later taken from the Baum_Kategorie attribute or from
     * setKategorie. It decides which symptom lists setAttributes loads and which callback
     * saveGraphic uses.
     */
    private Category category = Category.Einzelbaum;

    private List<FotoItem> fotos = new ArrayList<>();
    /**
     * Last control of the tree. It stays null until the first setGraphic, so the control getters
     * and setKontrolleInDB need a Graphic set first.
     */
    private KVSItem kvsItem;
    private List<MassnahmenItem> liste_Massnahmen = new ArrayList<>();

    /**
     * Root, trunk and crown symptoms are loaded and saved only for Einzelbaum. The group symptoms
     * and liste_Arten below are used for every other category.
     */
    private List<String> liste_Symptome_Wurzel = new ArrayList<>();
    private List<String> liste_Symptome_Stamm = new ArrayList<>();
    private List<String> liste_Symptome_Krone = new ArrayList<>();

    private List<String> liste_Symptome_Gruppe = new ArrayList<>();
    private List<Art> liste_Arten = new ArrayList<>();

    /**
     * Holds the value isNewBaum returns for this tree. While it is null, canDeleteTree returns
     * false.
     */
    private String dateWhenBaumWasAdded;
    // </editor-fold>

    public Category getCategory(String name){
        // Compares against each constant's name, so matching is exact and case-sensitive. For
        // example, "Baumgruppe" gives Baumgruppe, while "baumgruppe" or null gives none.
        for (Category c: Category.values()) {
            if (c.toString().equals(name))
                return Category.valueOf(name);
        }
        return Category.none;

    }

    /**
     * The categories other than Einzelbaum, none included, are handled alike as areas in
     * setAttributes, saveGraphic and the symptom checks.
     */
    public enum Category {
        Einzelbaum,
        Baumgruppe,
        Baumbestand,
        Baumreihe,
        none
    }

    // <editor-fold desc="Singleton">
    public static CSelectedBaum getInstance() {
        // Created on first use and then reused, so every caller reads and changes the same
        // selection.
        if (instance == null) {
            instance = new CSelectedBaum();
        }
        return instance;
    }

    private CSelectedBaum() {
    }

    public void init() {
        // verknüpft FragmentListenersMA-Schnittstelle mit CSelectedBaum
        try {
            // The cast to MainActivity is what supplies the FragmentListenersMA callback. Any
            // other context type ends up in the ClassCastException below, with the context named
            // in the message.
            mCallback = (MainActivity) CContext.getContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(CContext.getContext().toString() + " must implement FragmentListenersMA");
        }
    }
    // </editor-fold>

    // <editor-fold desc="Getter">
    public Graphic getGraphic() {
        return graphic;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public Geometry getGeometry(){
        // graphic starts as null and is only set by setGraphic, so this and every attribute getter
        // below need a selection first.
        return graphic.getGeometry();
    }

    public String getGuid_Baum() {
        return guid_baum;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isEinzelbaum() {
        return category == Category.Einzelbaum;
    }

    public long getNummer() {
        // Attribute keys come from string resources. The number is read back after CUtil
        // conversion, and checkRequiredFieldsOfRegisterAllgemein treats a negative result as
        // missing.
        return CUtil.makeObjectToLong(graphic.getAttributes().get(ResourceProvider.getString(R.string.nummer)));
    }

    public String getPlakette() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.plakette)));
    }

    public String getpArt_botanisch() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.art_botanisch)));
    }

    public String getpArt_deutsch() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.art_deutsch)));
    }

    public int getDurchmesser() {
        return CUtil.makeObjectToInt(graphic.getAttributes().get(ResourceProvider.getString(R.string.durchmesser)));

    }

    public String getSonstiges() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.sonstiges)));
    }

    public String getVitalitaet() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.vitalitaet)));

    }

    public int getHoehe() {
        return CUtil.makeObjectToInt(graphic.getAttributes().get(ResourceProvider.getString(R.string.hoehe)));

    }

    public int getKronendurchmesser() {
        return CUtil.makeObjectToInt(graphic.getAttributes().get(ResourceProvider.getString(R.string.kronendurchmesser)));
    }

    public String getKronenform() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.kronenform)));

    }

    public int getPflanzjahr() {
        return CUtil.makeObjectToInt(graphic.getAttributes().get(ResourceProvider.getString(R.string.jahr_pflanzung)));
    }

    public String getSicherheitserwartung() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.sicherheitserwartung)));
    }

    public int getUmfang() {
        return CUtil.makeObjectToInt(graphic.getAttributes().get(ResourceProvider.getString(R.string.umfang)));
    }

    public String getPhysiologie() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.physiologie)));
    }

    public String getKontrollDatum() {
        // An empty stored date gives an empty string. Otherwise the stored text is parsed by CUtil
        // and formatted again with the app's date-only format.
        if (kvsItem.getKontrolle_Datum().isEmpty()) return "";
        Date d = CUtil.getDateFromString(kvsItem.getKontrolle_Datum());
        return CProperties.DATETIMEFORMAT_DATE.format(d);
    }

    public String getnKontrolle_Text() {
        return CUtil.makeObjectToString(kvsItem.getnKontrolle_Text());
    }

    public String getBewertung_Wurzel() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.bewertung_wurzel)));
    }

    public String getBewertung_Stamm() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.bewertung_stamm)));
    }

    public String getBewertung_Krone() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.bewertung_krone)));
    }

    public String getBewertung_Gruppe() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.bewertung_gruppe)));
    }

    public String getAlg01() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.alg01)));
    }

    public String getAlg02() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.alg02)));
    }

    public String getAlg03() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.alg03)));
    }

    public String getAlg04() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.alg04)));
    }

    public String getAlg05() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.alg05)));
    }

    public String getAlg06() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.alg06)));
    }

    public String getAlg07() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.alg07)));
    }

    public String getAlg08() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.alg08)));
    }

    public String getAlg09() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.alg09)));
    }

    public String getAlgByGruppentabelle() {
        String tabelle = ControlKatastereinstellungen.getInstance().getGruppentabelle();
        if (tabelle == null) return null;
        // The group table name is tested against the field names alg01 to alg09 in that order,
        // using a substring match. The first field it contains decides which value is returned. If
        // no field matches, or the table is null, the result is null.
        if (tabelle.contains(ResourceProvider.getFieldName(FieldNames.alg01))) return getAlg01();
        else if (tabelle.contains(ResourceProvider.getFieldName(FieldNames.alg02))) return getAlg02();
        else if (tabelle.contains(ResourceProvider.getFieldName(FieldNames.alg03))) return getAlg03();
        else if (tabelle.contains(ResourceProvider.getFieldName(FieldNames.alg04))) return getAlg04();
        else if (tabelle.contains(ResourceProvider.getFieldName(FieldNames.alg05))) return getAlg05();
        else if (tabelle.contains(ResourceProvider.getFieldName(FieldNames.alg06))) return getAlg06();
        else if (tabelle.contains(ResourceProvider.getFieldName(FieldNames.alg07))) return getAlg07();
        else if (tabelle.contains(ResourceProvider.getFieldName(FieldNames.alg08))) return getAlg08();
        else if (tabelle.contains(ResourceProvider.getFieldName(FieldNames.alg09))) return getAlg09();
        else return null;
    }

    public String getBw01() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.bw01)));
    }

    public String getBw02() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.bw02)));
    }

    public String getSo01() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.so01)));
    }

    public String getSo02() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.so02)));
    }

    public String getSo03() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.so03)));
    }

    public double getArea_gis() {
        return CUtil.makeObjectToDouble(graphic.getAttributes().get(ResourceProvider.getString(R.string.area_gis)));
    }

    public double getArea() {
        return CUtil.makeObjectToDouble(graphic.getAttributes().get(ResourceProvider.getString(R.string.area)));
    }

    public int getBaum_Anzahl() {
        int anzahl = CUtil.makeObjectToInt(graphic.getAttributes().get(ResourceProvider.getString(R.string.baum_anzahl)));
        // A -1 from the conversion is reported as 0. This lets getAnteilArt and the area check
        // treat a missing count as zero trees.
        if (anzahl == -1) anzahl = 0;
        return anzahl;
    }

    public double getY(){
        return CUtil.makeObjectToDouble(graphic.getAttributes().get(ResourceProvider.getString(R.string.y)));
    }

    public List<FotoItem> getFotos() {
        return fotos;
    }

    public int getKontrollintervall_Monate() {
        // Both physiology and safety expectation are needed for the lookup. If either is empty the
        // interval is 0, and no table lookup is made.
        if (getPhysiologie().isEmpty() || getSicherheitserwartung().isEmpty()) return 0;
        return ControlKontrollintervall.getInstance().getKontrollintervall(getPhysiologie(), getSicherheitserwartung());
    }

    public String getKontrolle_Bearbeiter() {
        return kvsItem.getKontrolle_Bearbeiter();
    }

    public String getKontrolle_Bewertung() {
        return kvsItem.getKontrolle_Bewertung();
    }

    public String getKontrolle_Kommentar() {
        return kvsItem.getKontrolle_Kommentar();
    }

    public List<MassnahmenItem> getListe_Massnahmen() {
        return liste_Massnahmen;
    }

    public List<MassnahmeExecuteItem> getListe_Durchgefuehrte_Massnahmen() {
        // Queries the local database on every call instead of keeping a list, so it always
        // reflects the measures stored for the current guid.
        return LocalDBHandler.getInstance().queryDurchgefuehrteMassnahmen(guid_baum);
    }

    public List<String> getListe_Symptome_Wurzel() {
        return liste_Symptome_Wurzel;
    }

    public List<String> getListe_Symptome_Stamm() {
        return liste_Symptome_Stamm;
    }

    public List<String> getListe_Symptome_Krone() {
        return liste_Symptome_Krone;
    }

    public List<String> getListe_Symptome_Gruppe() {
        return liste_Symptome_Gruppe;
    }

    public List<Art> getListe_Arten() {
        return liste_Arten;
    }

    public List<String> getListe_ArtenBotanisch_String() {
        List<String> arten = new ArrayList<>();
        // Builds a new list on each call, in the same order as liste_Arten. The German-name
        // variant below works the same way.
        for (Art art : liste_Arten) {
            arten.add(art.getArt_b());
        }
        return arten;
    }

    public List<String> getListe_ArtenDeutsch_String() {
        List<String> arten = new ArrayList<>();
        for (Art art : liste_Arten) {
            arten.add(art.getArt_d());
        }
        return arten;
    }

    public boolean canDeleteTree() {
        if (dateWhenBaumWasAdded != null) {
            // Deletion is only considered for a tree that isNewBaum reported a value for. The
            // editor stored on the Graphic, together with that value, is then checked by
            // CUtil.checkSameUserSameDay.
            String bearbeiter = graphic.getAttributes().get("Bearbeiter").toString();
            return (CUtil.checkSameUserSameDay(bearbeiter, dateWhenBaumWasAdded, true));
        }
         return false;
    }

    public String getAnteilArt(int anzahl){
        // The result is a rounded percentage of the total tree count. For example, 3 of 8 trees
        // gives 37.5, which rounds to 38 and is returned as "38%".
        int anteil = (int) Math.round((double)anzahl / (double)getBaum_Anzahl() * 100);
        return anteil + "%";
    }

    private int getAnzahlArten() {
        int anzahl = 0;
        for (Art art : liste_Arten) {
            // Sums the count of each species entry. For example, entries with 3 and 5 trees give
            // 8, and setArten writes that sum to baum_anzahl.
            anzahl += art.getAnzahl();
        }
        return anzahl;
    }
    // </editor-fold>

    // <editor-fold desc="Setter">
    public void setGraphic(Graphic feature) {
        this.graphic = feature;
        // Reloads every per-tree list from the database for the new Graphic. It does not call
        // saveGraphic, so selecting a tree writes nothing back.
        this.setAttributes();
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setValue(FieldNames fieldNames, Object o) {
        String feld = ResourceProvider.getFieldName(fieldNames);
        // Writes one attribute under the field name resolved from the enum, then pushes the whole
        // Graphic through saveGraphic.
        this.graphic.getAttributes().put(feld, o);
        saveGraphic();
    }

    public void setKategorie(FieldNames fieldNames, String name) {
        String feld = ResourceProvider.getFieldName(fieldNames);
        // Stores the category name in the attribute and updates category to match, where an
        // unknown name gives none. The lists already loaded are not reloaded, and saveGraphic then
        // uses the branch for the new category.
        graphic.getAttributes().put(feld, name);
        this.category = this.getCategory(name);
        saveGraphic();
    }

    public void setNummer(long number, String plakette) {
        graphic.getAttributes().put(ResourceProvider.getString(R.string.nummer), number);
        graphic.getAttributes().put(ResourceProvider.getString(R.string.plakette), plakette);
        saveGraphic();
    }

    public void setArt_botanisch(String art_botanisch) {
        graphic.getAttributes().put(ResourceProvider.getString(R.string.art_botanisch), art_botanisch);
        // The German name is looked up from the code tables so that both species attributes stay
        // paired. setArt_deutsch does the reverse lookup.
        String art_deutsch = CodeTables.getInstance().getOtherArtOf(FieldNames.art_b, art_botanisch);
        graphic.getAttributes().put(ResourceProvider.getString(R.string.art_deutsch), art_deutsch);
        saveGraphic();
    }

    public void setArt_deutsch(String art_deutsch) {
        graphic.getAttributes().put(ResourceProvider.getString(R.string.art_deutsch), art_deutsch);
        String art_botanisch = CodeTables.getInstance().getOtherArtOf(FieldNames.art_d, art_deutsch);
        graphic.getAttributes().put(ResourceProvider.getString(R.string.art_botanisch), art_botanisch);
        saveGraphic();
    }

    public void setBaumwerte(int[] werte) {
        // The array must hold at least four values in this order: height, crown diameter,
        // diameter, circumference.
        graphic.getAttributes().put(ResourceProvider.getString(R.string.hoehe), werte[0]);
        graphic.getAttributes().put(ResourceProvider.getString(R.string.kronendurchmesser), werte[1]);
        graphic.getAttributes().put(ResourceProvider.getString(R.string.durchmesser), werte[2]);
        graphic.getAttributes().put(ResourceProvider.getString(R.string.umfang), werte[3]);
        saveGraphic();
    }

    public void setNewPosition(Point point){
        // Moves the geometry and also writes its x and y into the attributes, so the stored
        // coordinates match the point.
        this.graphic.setGeometry(point);
        graphic.getAttributes().put(ResourceProvider.getString(R.string.x), point.getX());
        graphic.getAttributes().put(ResourceProvider.getString(R.string.y), point.getY());
        saveGraphic();
    }

    public void setArten(Art art) {
        // A negative index marks a new entry, which is rebuilt from its species names and count
        // before it is added.
        if (art.getIndex() < 0) {
            art = new Art(art.getArt_b(), art.getArt_d(), art.getAnzahl());
        } else {
            // An existing entry is removed at its index and the new version is appended. The
            // edited entry therefore moves to the end, and later entries shift down by one.
            liste_Arten.remove(art.getIndex());                                                                 // Eintrag wird ersetzt
        }
        liste_Arten.add(art);
        // The tree count is recomputed as the sum of all entries. For example, [A 3, B 5] with A
        // edited to 4 becomes [B 5, A 4], giving 9.
        graphic.getAttributes().put(ResourceProvider.getString(R.string.baum_anzahl), getAnzahlArten());        // Anzahl Bäume
        saveGraphic();
    }

    public void deleteArten(Art art) {
        // Entries without an index are ignored, so nothing is saved for them.
        if (art.getIndex() >= 0) {
            liste_Arten.remove(art.getIndex());
            // The count is adjusted by subtraction rather than recomputed. For example, a count of
            // 9 minus a removed entry of 5 gives 4.
            int anzahl = getBaum_Anzahl() - art.getAnzahl();
            graphic.getAttributes().put(ResourceProvider.getString(R.string.baum_anzahl), anzahl);
            saveGraphic();
        }
    }

    public void setListe_Symptome_Wurzel(List<String> liste_Symptome_Wurzel, String bewertung) {
        // Keeps the caller's list object itself, not a copy, together with the rating. The saved
        // Graphic then carries both.
        this.liste_Symptome_Wurzel = liste_Symptome_Wurzel;
        graphic.getAttributes().put(ResourceProvider.getString(R.string.bewertung_wurzel), bewertung);
        saveGraphic();
    }

    public void setListe_Symptome_Stamm(List<String> liste_Symptome_Stamm, String bewertung) {
        this.liste_Symptome_Stamm = liste_Symptome_Stamm;
        graphic.getAttributes().put(ResourceProvider.getString(R.string.bewertung_stamm), bewertung);
        saveGraphic();
    }

    public void setListe_Symptome_Krone(List<String> liste_Symptome_Krone, String bewertung, String kronenform) {
        this.liste_Symptome_Krone = liste_Symptome_Krone;
        graphic.getAttributes().put(ResourceProvider.getString(R.string.bewertung_krone), bewertung);
        graphic.getAttributes().put(ResourceProvider.getString(R.string.kronenform), kronenform);
        saveGraphic();
    }

    public void setListe_Symptome_Gruppe(List<String> liste, String bewertung) {
        this.liste_Symptome_Gruppe = liste;
        graphic.getAttributes().put(ResourceProvider.getString(R.string.bewertung_gruppe), bewertung);
        saveGraphic();
    }

    public void setKontrolleInDB(String bw, String text, String so, String datum, String nkd_text){
        // Only the in-memory control item is changed here. The callback writes it for the current
        // guid, and the rating goes to Kontrolle_Bewertung and the text to Kontrolle_Kommentar.
        kvsItem.setKontrolle_Kommentar(text);
        kvsItem.setKontrolle_Bewertung(bw);
        kvsItem.setnKontrolle_Datum(datum);
        kvsItem.setnKontrolle_Text(nkd_text);
        mCallback.insertVSinDB(guid_baum, kvsItem);
    }

    public void setFoto(String datei, String path, String kommentar, boolean listeUpdaten){
        // The photo row is always written to the database. The in-memory list is only touched when
        // listeUpdaten is true.
        LocalDBHandler.getInstance().insertFoto(guid_baum, datei, path, kommentar);
        if (listeUpdaten) // Kommentar des vorhandenen Fotos in der Liste aktualisieren
            for (FotoItem foto : fotos) {
            // Only the first photo with the same file name gets the new comment. A name not in the
            // list leaves the list unchanged.
            if (foto.getDatei().equals(datei)){
                foto.setKommentar(kommentar);
                break;
            }
        }
    }

    public void setBaumProperties() {
        // Computes the measure count and lead urgency that are stored with the tree in the local
        // database.
        int anzahlMassnahmen = liste_Massnahmen.size();
        String dringlichkeit = null;

        if (anzahlMassnahmen > 0) {
            List<String> dringlichkeiten = CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit);
            // Measures are sorted in place by the position of their urgency in the code table
            // list, so the list returned by getListe_Massnahmen is reordered too. An urgency
            // missing from that list gets -1 and sorts ahead of every listed one.
            Collections.sort(liste_Massnahmen, (m1, m2) -> Integer.compare(
                    dringlichkeiten.indexOf(m1.getDringlichkeit()),
                    dringlichkeiten.indexOf(m2.getDringlichkeit())));
            // After sorting, the first measure is the one whose urgency comes earliest in the
            // code-table list. For example, with table order [a, b, c], measures marked c and a
            // yield "a".
            dringlichkeit = liste_Massnahmen.get(0).getDringlichkeit();
        }
        // With no measures, the stored count is 0 and the urgency is null.
        LocalDBHandler.getInstance().setBaumProperties(guid_baum, anzahlMassnahmen, dringlichkeit);
    }

    private void saveGraphic() {
        // Single trees send the root, trunk and crown symptoms. Every other category sends the
        // group symptoms and species list instead.
        if (isEinzelbaum())
            mCallback.updateBaum(graphic, liste_Symptome_Wurzel, liste_Symptome_Stamm, liste_Symptome_Krone);
        else
            mCallback.updateArea(graphic, liste_Symptome_Gruppe, liste_Arten);

    }

    private void setAttributes() {                                                              // Attribute des ausgewählten Baumes/Bestandes in CSelectedBaum setzen

        try {
            // All per-tree state is reset before anything is read, so a failure further down
            // leaves empty lists and a null guid instead of the previous tree's data. category is
            // not reset here.
            currentIndex = -1;
            guid_baum = null;
            dateWhenBaumWasAdded = null;
            fotos.clear();
            kvsItem = new KVSItem();
            liste_Massnahmen.clear();
            liste_Symptome_Wurzel.clear();
            liste_Symptome_Stamm.clear();
            liste_Symptome_Krone.clear();
            liste_Symptome_Gruppe.clear();
            liste_Arten.clear();

            // The guid and category are read from the fixed attribute names GUID_Baum and
            // Baum_Kategorie. If either is missing, the catch below is reached with the state
            // already reset.
            guid_baum = CUtil.makeObjectToString(graphic.getAttributes().get("GUID_Baum").toString());
            category = getCategory(graphic.getAttributes().get("Baum_Kategorie").toString());
            LocalDBHandler dbHandler = LocalDBHandler.getInstance();

            // Each query result replaces the list reference. Lists a caller got earlier were
            // emptied by the clears above and are no longer the ones held here, so callers must
            // fetch them again.
            fotos = dbHandler.queryFotos(guid_baum);                                                    // Fotos in Liste schreiben
            liste_Massnahmen = dbHandler.queryMassnahmenXY(guid_baum);                                  // Maßnahmen in Liste schreiben
            kvsItem = dbHandler.queryKVS(guid_baum);                                                    // Letzte Kontrolle in Objekt schreiben
            dateWhenBaumWasAdded = dbHandler.isNewBaum(guid_baum);

            // Only Einzelbaum reads the three per-part symptom tables. Every other category, none
            // included, takes the else branch.
            if (category == Category.Einzelbaum){
                String tblName = "tbl_Symptome_Krone";
                String nameFeld = ResourceProvider.getString(R.string.sympt_krone);
                liste_Symptome_Krone = dbHandler.querySymptome(tblName, nameFeld, guid_baum);                           // Symptome Krone

                tblName = "tbl_Symptome_Wurzel";
                nameFeld = ResourceProvider.getString(R.string.sympt_wurzeln);
                liste_Symptome_Wurzel = dbHandler.querySymptome(tblName, nameFeld, guid_baum);                          // Symptome Wurzel

                tblName = "tbl_Symptome_Stamm";
                nameFeld = ResourceProvider.getString(R.string.sympt_stamm);
                liste_Symptome_Stamm = dbHandler.querySymptome(tblName, nameFeld, guid_baum);                           // Symptome Stamm
            }
            else {
                    String tblName = "tbl_Symptome_Gruppe";
                    String nameFeld = ResourceProvider.getString(R.string.sympt_gruppe);
                    liste_Symptome_Gruppe = dbHandler.querySymptome(tblName, nameFeld, guid_baum);                              // Symptome Gruppe

                    // Species entries are loaded only for area categories. Their counts feed
                    // getAnzahlArten and the baum_anzahl attribute.
                    liste_Arten = dbHandler.queryArten(guid_baum);
            }


        }
        catch (Exception e){
            // The error is only logged and not rethrown, so the object keeps whatever state it had
            // reached when the exception occurred.
            Log.e("Arbokat", this.getClass().getSimpleName() + ": setAttributes(): " + e.getMessage());
        }
    }
    // </editor-fold>

    // <editor-fold desc="Anlegen eines neuen Bäume - Eingabe Prüfungen">
    public boolean checkRequiredFieldsOfRegisterAllgemein() {
        // Each rule is tested in order, and the first failing one ends the chain. Fixed fields use
        // isRequiredField, while the alg fields also need to be active through isAktivAndRequired.
        boolean isOk = true;

        // Nummer fails only when negative. The size fields below fail at zero or below, so 0
        // counts as missing for them.
        if (ControlFelder.getInstance().isRequiredField(FieldNames.nummer) && getNummer() < 0) {
            isOk = false;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.plakette) && getPlakette().isEmpty()) {
            isOk = false;
        } else if (isEinzelbaum() && ControlFelder.getInstance().isRequiredField(FieldNames.art_b) && getpArt_botanisch().isEmpty()) {
            isOk = false;
        } else if (isEinzelbaum() && ControlFelder.getInstance().isRequiredField(FieldNames.art_d) && getpArt_deutsch().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.durchmesser) && getDurchmesser() <= 0) {
            isOk = false;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.umfang) && getUmfang() <= 0) {
            isOk = false;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.kronen_dm) && getKronendurchmesser() <= 0) {
            isOk = false;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.hoehe) && getHoehe() <= 0) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg01) && getAlg01().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg02) && getAlg02().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg03) && getAlg03().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg04) && getAlg04().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg05) && getAlg05().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg06) && getAlg06().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg07) && getAlg07().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg08) && getAlg08().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg09) && getAlg09().isEmpty()) {
            isOk = false;
        }

        return isOk;
    }

    public boolean checkRequiredFieldsOfRegisterSymptome() {
        boolean isOk = true;

        // Single trees check the root, trunk and crown ratings and the crown shape. The else
        // branch checks the group fields for all other categories.
        if (isEinzelbaum()) {
            if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_wurzel) && getBewertung_Wurzel().isEmpty()) {
                isOk = false;
            } else if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_stamm) && getBewertung_Stamm().isEmpty()) {
                isOk = false;
            } else if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_krone) && getBewertung_Krone().isEmpty()) {
                isOk = false;
            } else if (ControlFelder.getInstance().isRequiredField(FieldNames.k_form) && getKronenform().isEmpty()) {
                isOk = false;
            }
        } else {
            // Area-type categories check count, area and group rating instead of the individual
            // tree ratings. getBaum_Anzahl reports a missing count as 0.
            if (ControlFelder.getInstance().isRequiredField(FieldNames.baum_anzahl) && getBaum_Anzahl() <= 0) {
                isOk = false;
            } else if (ControlFelder.getInstance().isRequiredField(FieldNames.area) && getArea() < 0) {
                // Area fails only when negative, so an area of 0 passes even when required.
                isOk = false;
            } else if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_gruppe) && getBewertung_Gruppe().isEmpty()) {
                isOk = false;
            }
        }
        return isOk;
    }

    public boolean checkRequiredFieldsOfRegisterBewertung() {
        boolean isOk = true;

        // Same first-failure order as the other checks. Pflanzjahr fails only when negative, and
        // bw and so fields are tested only when active.
        if (ControlFelder.getInstance().isRequiredField(FieldNames.vitalitaet) && getVitalitaet().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.physiologie) && getPhysiologie().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.jahr_pflanzung) && getPflanzjahr() < 0) {
            isOk = false;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.sicherheitserwartung) && getSicherheitserwartung().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.bw01) && getBw01().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.bw02) && getBw02().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.sonstiges) && getSonstiges().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.so01) && getSo01().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.so02) && getSo02().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isAktivAndRequired(FieldNames.so03) && getSo03().isEmpty()) {
            isOk = false;
        }
        return isOk;
    }

    public boolean checkRequiredFieldsOfRegisterKontrolle() {
        boolean isOk = true;

        // Reads the control item loaded by setAttributes, or as changed by setKontrolleInDB, so
        // setGraphic must have run first.
        if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_kontrolle) && kvsItem.getKontrolle_Bewertung().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.nKD) && kvsItem.getnKontrolle_Text().isEmpty()) {
            isOk = false;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.kommentar_vs) && kvsItem.getKontrolle_Kommentar().isEmpty()) {
            isOk = false;
        }
        return isOk;
    }
    // </editor-fold>
}
