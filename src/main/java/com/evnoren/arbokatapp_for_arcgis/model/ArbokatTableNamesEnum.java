/*
 * Lists table names as enum constants whose name() strings keep their exact mixed case and
 * underscores. The constants are grouped by prefix: code_ tables, control_ tables, tbl_ data
 * tables, and hist_, execute_ and cut_ tables that parallel parts of the tbl_ group.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

public enum ArbokatTableNamesEnum {
    /**
     * _METADATA is the only constant without one of the group prefixes.
     */
    _METADATA,
    code_Baumart,
    code_Vitalitaet,
    code_Physiologie,
    code_Sicherheitserwartung,
    code_Kronenform,
    code_Bewertung_Verkehr,
    code_Alg01,                                              // Viren bis Mistel
    code_Alg02,                                              // Befall sonstiger Organismen
    code_Alg03,                                              // Umgebungseinfluss
    code_Alg04,                                              // Einfluss angrenzender Objekte
    code_Alg05,                                              // Veränderung Standort
    code_Alg06,                                              // Stammverletzung
    code_Alg07,                                              // Kronenverletzung
    code_Alg08,                                              // Wundverschluß Stamm
    code_Alg09,                                              // Wundverschluß Krone
    code_So01,
    code_So02,
    code_So03,
    code_Bw01,
    code_Bw02,
    code_Massnahmen,
    code_Massnahmen_AFH,
    code_Massnahmen_Dringlichkeit,
    code_Massnahmen_Firma,
    code_Symptome_Beschreibung,
    code_Symptome_Bewertung,
    code_Symptome_Wurzel,
    code_Symptome_Krone,
    code_Symptome_Stamm,
    code_Symptome_Gruppe,
    control_User,
    control_User_Filter,
    control_Katastereinstellungen,
    control_Kontrollintervall,
    control_Abfrage,
    control_Abfrage_Value,
    control_Felder,
    control_MobileOutput,
    control_MobileOutputControl,
    /**
     * There are eleven tbl_ tables, and the cut_ group repeats exactly these eleven names with the
     * cut_ prefix.
     */
    tbl_Baum,
    tbl_Symptome_Stamm,
    tbl_Symptome_Wurzel,
    tbl_Symptome_Krone,
    tbl_Symptome_Gruppe,
    tbl_Arten,
    tbl_Geometrien,
    tbl_Dokumente,                                           // Fotos
    tbl_Massnahmen,
    tbl_Kontrollen,
    tbl_Baum_Properties,
    /**
     * hist_ covers only seven of the tbl_ tables: Baum, the four symptom tables, Arten and
     * Geometrien.
     */
    hist_Baum,
    hist_Symptome_Stamm,
    hist_Symptome_Wurzel,
    hist_Symptome_Krone,
    hist_Symptome_Gruppe,
    hist_Arten,
    hist_Geometrien,
    /**
     * execute_ exists only for Massnahmen and Kontrollen.
     */
    execute_Massnahmen,
    execute_Kontrollen,
    cut_Baum,
    cut_Symptome_Stamm,
    cut_Symptome_Wurzel,
    cut_Symptome_Krone,
    cut_Symptome_Gruppe,
    cut_Arten,
    cut_Geometrien,
    cut_Dokumente,
    cut_Massnahmen,
    cut_Kontrollen,
    cut_Baum_Properties
}
