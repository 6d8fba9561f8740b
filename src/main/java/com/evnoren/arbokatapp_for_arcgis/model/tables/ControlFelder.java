/*
 * Caches the per-field settings of the control field table and answers whether a field has an
 * alias, is required, is active, is edited as text or has a default value. init loads the map from
 * LocalDBHandler and then builds the required-field list, so init must run before any getter. Each
 * getter turns a FieldNames value into a column name through ResourceProvider and looks that name
 * up in the map. Fields without an entry fall back to built-in answers: the default name, not
 * required, active and edited as text.
 */
package com.evnoren.arbokatapp_for_arcgis.model.tables;

import android.text.TextUtils;

import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.model.ControlFeld;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.RequiredField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Das ControlFelder-Objekt liefert Informationen, welche die für das Control Feld notwendigen
 * Informationen enthält.
 * Neben der Alias-Information (Alternativname für den jeweiligen Feldnamen) beinhaltet es auch
 * Informationen, wie die Eigenschaften des Feldes sein sollen (EditText oder Dropdown), ob ein
 * Feld ein Pflichtfeld ist, ob ein Feld aktiv ist oder ein Default-Wert mitzugeben ist.
 *
 * @see ControlFeld
 */

public class ControlFelder {
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static ControlFelder controlFelder;
    /**
     * Keyed by the column name from ResourceProvider.getFieldName, not by the FieldNames constant;
     * null until init runs.
     */
    private Map<String, ControlFeld> controlFeldMap;
    private List<RequiredField> requiredFields;
    /**
     * Set when any entry has a required value of 1, even if getRequiredFieldForList returns null
     * for it, so this can be true while requiredFields stays empty.
     */
    private boolean hasRequiredFields = false;

    private ControlFelder() {
    }

    public static ControlFelder getInstance() {
        if (controlFelder == null) {
            controlFelder = new ControlFelder();
        }
        return controlFelder;
    }

    public void init() {
        controlFeldMap = LocalDBHandler.getInstance().queryDataFromControlFelder();
        // The list and the flag are reset before checkRequiredFields runs, so a second init does
        // not add duplicate entries.
        requiredFields = new ArrayList<>();
        hasRequiredFields = false;
        checkRequiredFields();
    }

    /**
     * Getter für den Aliasnamen des Feldes.
     *
     * @param fieldName aktueller Feldname
     * @return Alias-Name des Feldes
     */

    public String getAlias(FieldNames fieldName) {
        try {
            String name = ResourceProvider.getFieldName(fieldName);
            // If init has not run, the map is null and containsKey throws; the catch logs this and
            // the default name is returned.
            if (controlFeldMap.containsKey(name)) {
                return controlFeldMap.get(name).getAlias();
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return ResourceProvider.getDefaultName(fieldName);
    }

    private void checkRequiredFields() {
        for (Map.Entry<String, ControlFeld> entry : controlFeldMap.entrySet()) {
            // Only a required value of exactly 1 enters the list, whereas isRequiredField treats
            // any non-zero value as required, so a value of 2 counts as required there but is not
            // listed here.
            if (entry.getValue().getRequired() == 1) {
                hasRequiredFields = true;
                RequiredField requiredField = getRequiredFieldForList(entry.getKey());
                if(requiredField != null){
                    requiredFields.add(requiredField);
                }
            }
        }
    }

    public boolean hasRequiredFields() {
        return hasRequiredFields;
    }

    /**
     * Getter für die Information, ob ein Feld ein Pflichtfeld ist, oder nicht.
     *
     * @param fieldName aktueller Feldname
     * @return Information, ob das Feld ein Pflichtfeld ist. Ist die Information nicht hinterlegt,
     * wird als default-Wert false zurückgegeben
     */
    public boolean isRequiredField(FieldNames fieldName) {
        try {
            String name = ResourceProvider.getFieldName(fieldName);
            if (controlFeldMap.containsKey(name)) {
                return controlFeldMap.get(name).getRequired() != 0;
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return false;
    }

    public List<RequiredField> getRequiredFields() {
        return requiredFields;
    }


    /**
     * A non-empty configured default wins over the passed one; for example, a stored 5 is returned
     * instead of a passed 0, while a missing or empty entry returns the passed value, which may
     * itself be null. This method has no try block, so the map must already be loaded.
     */
    public Object getdefaultValue(FieldNames fieldName, Object defaultValue) {

        if (fieldName == null) return null;

        String name = ResourceProvider.getFieldName(fieldName);

        String newDefaultValue = null;

        if (controlFeldMap.containsKey(name)) {
            newDefaultValue = controlFeldMap.get(name).getDefaultValue();
        }

        if (TextUtils.isEmpty(newDefaultValue)) {
            if (defaultValue == null) {
                return null;
            } else {
                return defaultValue;
            }
        } else {
            if (newDefaultValue.isEmpty()) {
                return null;
            } else {
                return newDefaultValue;
            }
        }
    }

    private RequiredField getRequiredFieldForList(String name){
        // Gives each listed column a RequiredField with fixed flags; other names either match the
        // patterns below or return null, and a null result is left out of requiredFields.
        switch (name){
            case "Nummer":
                return new RequiredField(name,false,false);
            case "Plakette":
                return new RequiredField(name,false,true);
            case "Art_botanisch":
                return new RequiredField(name,false,true);
            case "Art_deutsch":
                return new RequiredField(name,false,true);
            case "Vitalitaet":
                return new RequiredField(name,false,true);
            case "Jahr_Pflanzung":
                return new RequiredField(name,false,false);
            case "Hoehe":
                return new RequiredField(name,false,false);
            case "Durchmesser":
                return new RequiredField(name,false,false);
            case "Umfang":
                return new RequiredField(name,false,false);
            case "Kronendurchmesser":
                return new RequiredField(name,false,false);
            case "Kronenform":
                return new RequiredField(name,false,true);
            case "Physiologie":
                return new RequiredField(name,false,true);
            case "Sicherheitserwartung":
                return new RequiredField(name,false,true);
            case "Sonstiges":
                return new RequiredField(name,false,true);
            case "Bewertung_Wurzel":
                return new RequiredField(name,false,true);
            case "Bewertung_Stamm":
                return new RequiredField(name,false,true);
            case "Bewertung_Krone":
                return new RequiredField(name,false,true);
            case "Bewertung_Gruppe":
                return new RequiredField(name,false,true);
            case "Kontrolle_Bewertung":
                return new RequiredField(name,true,true);
            case "NaechsteKontrolle_Datum":
                return new RequiredField(name,true,true);
            case "Kontrolle_Kommentar":
                return new RequiredField(name,true,true);
            default:
                // This is a substring match, so Alg03, Bw01 and So02 all get false, true, while a
                // name like Alg10 contains none of the patterns and yields null.
                if(name.contains("Alg0") || name.contains("Bw0") || name.contains("So0")) return new RequiredField(name,false,true);
        }
        return null;
    }

    public boolean isAktiv(FieldNames fieldName) {
        String name = ResourceProvider.getFieldName(fieldName);
        // Unlike getAlias, this check has no try block, so init must have run; a field without an
        // entry counts as active.
        if(controlFeldMap.containsKey(name)){
            return controlFeldMap.get(name).getAktiv() != 0;
        }
        return true;
    }

    public boolean isAktivAndRequired(FieldNames fieldName) {
        // getInstance returns this same object, since the private constructor is only reached
        // through getInstance.
        return getInstance().isAktiv(fieldName) && getInstance().isRequiredField(fieldName);
    }

    public boolean isEditText(FieldNames fieldName){
        String name = ResourceProvider.getFieldName(fieldName);
        // Text editing is the answer when the map is not loaded, when the field has no entry, or
        // when its typ is anything other than 1, so only typ 1 selects the other kind of control.
        return controlFeldMap == null || !controlFeldMap.containsKey(name) || controlFeldMap.get(name).getTyp() != 1;
    }
}
