/*
 * Keys for tree and area attributes, symptoms, measures, users, control fields, topics and dialog
 * messages. Methods in FragmentListenersMA take one of these constants to say which attribute a
 * picker or update concerns, and CProperties.SELECTED_ART starts at art_b.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

public enum FieldNames{
    baum_kategorie ,

    // tbl_Baum Attributnamen
    plakette,
    nummer,
    kontrolldatum,
    funktion,
    sonstiges,
    /**
     * art_b and art_d appear again below with _gr and _m suffixes.
     */
    art_b,
    art_d,
    art_b_gr,
    art_d_gr,
    art_b_m,
    art_d_m,
    arten,
    arten_gr,
    arten_massnahme,
    vitalitaet,
    durchmesser,
    hoehe,
    kronen_dm,
    k_form,
    jahr_pflanzung,
    sicherheitserwartung,
    umfang,
    physiologie,
    kontrollintervall_monate,
    alg01,
    alg02,
    alg03,
    alg04,
    alg05,
    alg06,
    alg07,
    alg08,
    alg09,
    bw01,
    bw02,
    so01,
    so02,
    so03,
    area_gis,
    area,
    baum_anzahl,
    nKD,
    nKT,

    bew_wurzel,
    bew_stamm,
    bew_krone,
    bew_gruppe,
    bew_sympt,
    bew_sympt_beschr,
    bew_sympt_bez,
    bewertung,
    sympt_krone, // Kronensymptome
    sympt_stamm, // Stammsymptome
    sympt_wurzel, // Wurzelsymptome
    sympt_gruppe, // Gruppensymptome

    massnahme, // Massnahmen Attribut
    massnahme_afh,
    massnahme_kommentar,
    dringlichkeit,
    arten_m,

    hoehenklasse,
    firma,
    qualitaet,
    markierung,
    kommentar,
    kommentar_vs,
    vs_bearbeiter,
    bew_kontrolle,

    manuelle_kontroll_bez,
    kennwort,
    berechtigung,
    bearbeiter,

    katastername,
    n_kontrolle_type,

    // Kontrollen
    check_baum_nr,

    // Control Felder
    db_feld_name,
    alias,
    feld_position,
    required,
    default_value,
    aktiv,
    type,

    //Themen
    name,
    thema,
    bearbeiter_abfrage,
    type_abfrage,
    pro_baum,
    freigabe,
    statement,

    // Dialog Messages
    speichern,
    okay,
    delete,
    take_picture,
    show_picture,
    message,
}
