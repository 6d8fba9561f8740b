/*
 * Maps form fields to columns of local code tables and serves their values as pick lists. init
 * fills two lookup maps: one pairs a field with a table and one column, the other pairs a field
 * with a table and two related columns of the same row. It then caches the first entry of the
 * traffic assessment column. Every lookup resolves its field through these maps before calling
 * LocalDBHandler, so init must run on the shared instance before any lookup. Plain lists get a
 * leading blank entry, while relation lookups return the values that belong to one parent value.
 */
package com.evnoren.arbokatapp_for_arcgis.model.tables;

import android.text.TextUtils;

import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;
import com.evnoren.arbokatapp_for_arcgis.model.CodeRelation;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.TableParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CodeTables {

    /**
     * Created on the first getInstance call and shared by all callers afterwards; the constructor
     * only prepares empty maps.
     */
    private static CodeTables instance;

    /**
     * First value of the code_Bewertung_Verkehr Bezeichnung column, set by init; it stays the
     * empty string when that query yields null or no rows.
     */
    private String firstKVS = "";

    /**
     * Fields backed by a single column of a code table; only keys put in by init have TableParams
     * for getCodeTable and the list methods.
     */
    private Map<FieldNames, TableParams> code_params;
    /**
     * Fields whose values depend on another column of the same row, read by getCodeTableRelation.
     */
    private Map<FieldNames, CodeRelation> code_relations;

    private CodeTables() {
        code_params = new HashMap<>();
        code_relations = new HashMap<>();
    }

    public static CodeTables getInstance() {
        if (instance == null) {
            instance = new CodeTables();
        }
        return instance;
    }

    public void init() {
        // art_b and art_d share code_Baumart but read different columns, so both species fields
        // draw their values from one table.
        code_params.put(FieldNames.art_b, new TableParams("code_Baumart", "Art_botanisch"));
        code_params.put(FieldNames.art_d, new TableParams("code_Baumart", "Art_deutsch"));
        code_params.put(FieldNames.vitalitaet, new TableParams("code_Vitalitaet", "Bezeichnung"));
        code_params.put(FieldNames.k_form, new TableParams("code_Kronenform", "Bezeichnung"));
        code_params.put(FieldNames.physiologie, new TableParams("code_Physiologie", "Bezeichnung"));
        code_params.put(FieldNames.sicherheitserwartung, new TableParams("code_Sicherheitserwartung", "Bezeichnung"));
        // kontrollintervall_monate reads the Kontrollintervall column of the same table that backs
        // physiologie.
        code_params.put(FieldNames.kontrollintervall_monate, new TableParams("code_Physiologie", "Kontrollintervall"));
        code_params.put(FieldNames.bew_kontrolle, new TableParams("code_Bewertung_Verkehr", "Bezeichnung"));
        code_params.put(FieldNames.manuelle_kontroll_bez, new TableParams("code_ManuelleKontrollbezeichnung", "Bezeichnung"));
        code_params.put(FieldNames.alg01, new TableParams("code_Alg01", "Wert"));
        code_params.put(FieldNames.alg02, new TableParams("code_Alg02", "Wert"));
        code_params.put(FieldNames.alg03, new TableParams("code_Alg03", "Wert"));
        code_params.put(FieldNames.alg04, new TableParams("code_Alg04", "Wert"));
        code_params.put(FieldNames.alg05, new TableParams("code_Alg05", "Wert"));
        code_params.put(FieldNames.alg06, new TableParams("code_Alg06", "Wert"));
        code_params.put(FieldNames.alg07, new TableParams("code_Alg07", "Wert"));
        code_params.put(FieldNames.alg08, new TableParams("code_Alg08", "Wert"));
        code_params.put(FieldNames.alg09, new TableParams("code_Alg09", "Wert"));
        code_params.put(FieldNames.bw01, new TableParams("code_Bw01", "Wert"));
        code_params.put(FieldNames.bw02, new TableParams("code_Bw02", "Wert"));
        code_params.put(FieldNames.so01, new TableParams("code_So01", "Wert"));
        code_params.put(FieldNames.so02, new TableParams("code_So02", "Wert"));
        code_params.put(FieldNames.so03, new TableParams("code_So03", "Wert"));
        code_params.put(FieldNames.massnahme, new TableParams("code_Massnahmen", "Bezeichnung"));
        code_params.put(FieldNames.massnahme_afh, new TableParams("code_Massnahmen_AFH", "Ausfuehrungshinweis"));
        code_params.put(FieldNames.dringlichkeit, new TableParams("code_Massnahmen_Dringlichkeit", "Bezeichnung"));
        code_params.put(FieldNames.firma, new TableParams("code_Massnahmen_Firma", "Firma"));
        code_params.put(FieldNames.hoehenklasse, new TableParams("code_Massnahmen_Hoehenklasse", "Bezeichnung"));
        code_params.put(FieldNames.bew_sympt_bez, new TableParams("code_Symptome_Beschreibung", "Bezeichnung"));
        code_params.put(FieldNames.bew_sympt_beschr, new TableParams("code_Symptome_Beschreibung", "Beschreibung"));
        code_params.put(FieldNames.bew_sympt, new TableParams("code_Symptome_Bewertung", "Bewertung"));
        code_params.put(FieldNames.sympt_wurzel, new TableParams("code_Symptome_Wurzel", "Bezeichnung"));
        code_params.put(FieldNames.sympt_stamm, new TableParams("code_Symptome_Stamm", "Bezeichnung"));
        code_params.put(FieldNames.sympt_krone, new TableParams("code_Symptome_Krone", "Bezeichnung"));
        code_params.put(FieldNames.sympt_gruppe, new TableParams("code_Symptome_Gruppe", "Bezeichnung"));

        // The two code_Baumart relations name the same columns in swapped order, so either species
        // name can be looked up from the other through getOtherArtOf.
        code_relations.put(FieldNames.art_b, new CodeRelation("code_Baumart", "Art_botanisch", "Art_deutsch"));
        code_relations.put(FieldNames.art_d, new CodeRelation("code_Baumart", "Art_deutsch", "Art_botanisch"));
        code_relations.put(FieldNames.massnahme, new CodeRelation("code_Massnahmen", "Kategorie", "Bezeichnung"));
        code_relations.put(FieldNames.massnahme_afh, new CodeRelation("code_Massnahmen_AFH", "Bezeichnung", "Ausfuehrungshinweis"));
        code_relations.put(FieldNames.bew_sympt_beschr, new CodeRelation("code_Symptome_Beschreibung", "Bezeichnung", "Beschreibung"));

        // This query must come after the code_params puts above, because getAllStringValues
        // resolves bew_kontrolle through that map.
        List<String> kvsValues = getAllStringValues(FieldNames.bew_kontrolle);
        if (kvsValues != null && kvsValues.size() > 0) {
            firstKVS = kvsValues.get(0);
        }
    }

    /**
     * Get all values of a codetable from the code_... tables.
     *
     * @param fieldName only the fields in the code_params Liste
     * @return list of the codetable values
     */
    private List<String> getCodeTable(FieldNames fieldName) {
        return LocalDBHandler.getInstance().queryCodes(code_params.get(fieldName));
    }

    /**
     * Get all codevalues with 'father'(a column from a codetable) and its 'child' values(all column-values with the same row like their father)
     *
     * @param fieldName only the fields in the code_relations Liste
     * @return TreeMap with 'father' as key and its 'childs' in a List as value
     */
    private TreeMap<String, List<String>> getCodeTableRelation(FieldNames fieldName) {
        return LocalDBHandler.getInstance().queryCodes(code_relations.get(fieldName));
    }

    /**
     * Read out all values from the code_... tables and returns it.
     *
     * @param fieldName only the fields in the code_params Liste
     * @return List of all values
     */
    public List<String> getAllStringValues(FieldNames fieldName) {
        return getCodeTable(fieldName);
    }

    /**
     * Read out all values from the code_... tables and generate the itemList for an Auswahlliste.
     *
     * @param fieldName only the fields in the code_params Liste
     * @return itemList for an Auswahlliste
     */
    public List<String> getAllStringValuesForAuswahlList(FieldNames fieldName) {
        // Copies the query result so that the blank entry and the null removal below change only
        // the returned list.
        List<String> codeValues = new ArrayList<>(getCodeTable(fieldName));
        // The blank entry at index 0 gives the pick list an empty choice; nulls are removed only
        // after the insert, so a result of A, null, B becomes blank, A, B.
        codeValues.add(0, "");
        codeValues.removeAll(Collections.singleton(null));
        return codeValues;
    }

    /**
     * Read out all values from the code_... tables and generate the itemList for an Auswahlliste.
     * If the Gruppenmodus is activated only issued algorithmen of the selected Gruppentabelle.
     *
     * @param fieldName      only the fields in the code_params Liste
     * @param isGruppenmodus activation of the Gruppenmodus
     * @return itemList for an Auswahlliste
     */
    public List<String> getAllStringValuesForAuswahlListAlg(FieldNames fieldName, boolean isGruppenmodus) {
        List<String> codeValues = new ArrayList<>();
        // The group table comes from the selected tree and only matters in group mode.
        String gruppentabelle = CSelectedBaum.getInstance().getAlgByGruppentabelle();
        if (isGruppenmodus) {
            // Without a group table, group mode gives the same list as
            // getAllStringValuesForAuswahlList, which already has its blank entry, so it returns
            // at once instead of reaching the insert below.
            if (TextUtils.isEmpty(gruppentabelle)) {
                return new ArrayList<>(getAllStringValuesForAuswahlList(fieldName));
            } else {
                codeValues = new ArrayList<>(LocalDBHandler.getInstance().queryCodesAlg(code_params.get(fieldName), gruppentabelle));
            }
        }
        // Reached with an empty list outside group mode, and also when the group-filtered query
        // found nothing, so an empty filter result falls back to the full code table rather than
        // an empty pick list.
        if (codeValues.isEmpty()) {
            codeValues = new ArrayList<>(getCodeTable(fieldName));
        }
        codeValues.add(0, "");
        codeValues.removeAll(Collections.singleton(null));
        return codeValues;
    }

    /**
     * Read out all values in relation to a father from the code_... tables and generate the itemList
     * for an Auswahlliste with the data.
     *
     * @param fieldName only the fields in the code_relations Liste
     * @param fatherValue value to the father from the codetable
     * @return itemList for an Auswahlliste
     */
    public List<String> getAllStringValuesRelation(FieldNames fieldName, String fatherValue) {
        // The TreeMap uses natural key ordering, so containsKey below needs a non-null
        // fatherValue.
        TreeMap<String, List<String>> codeValueRelations = new TreeMap<>(getCodeTableRelation(fieldName));
        List<String> codeValues = new ArrayList<>();
        // An unknown parent value yields a new empty list; for a known one the child list stored
        // for that parent is returned after nulls are removed from it.
        if (codeValueRelations.containsKey(fatherValue)) {
            codeValues = codeValueRelations.get(fatherValue);
        }
        codeValues.removeAll(Collections.singleton(null));
        return codeValues;
    }

    /**
     * Read out all values in relation to a father from the code_... tables and return one
     * value(the first element of all values).
     *
     * @param fieldName only the fields in the code_relations Liste
     * @param fatherValue value to the father from the codetable
     * @return the first code-value in relation to the father
     */
    public String getOtherArtOf(FieldNames fieldName, String fatherValue) {
        try {
            // A null fatherValue throws here and is caught below, so both null and empty parents
            // give the empty string.
            if(fatherValue.isEmpty()){
                return "";
            }
            List<String> codeValues = getAllStringValuesRelation(fieldName, fatherValue);
            // Only the first child value is used; an unknown parent or one without children falls
            // through to the empty string.
            if (codeValues.size() > 0) {
                return codeValues.get(0);
            }
        } catch (Exception e) {
            // Any failure in the lookup is logged and turned into the empty string, so this method
            // never returns null.
            ExceptionController.logException(e);
        }
        return "";
    }

    /**
     * Returns the value cached by init, or the empty string if init has not run or found no rows.
     */
    public String getFirstKVS() {
        return firstKVS;
    }

}
