/*
 * Static holder for app-wide values: shared date formats, a few mutable globals, numeric limits,
 * the string keys and tags used for fragments, dialogs and settings, and the FILTER enum.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

import java.text.SimpleDateFormat;

public class CProperties {

    /**
     * Each formatter is a single static instance shared by all callers. Drawable parses with
     * DATETIMEFORMAT_DATE_TIME and outputs with DATETIMEFORMAT_DATE, which drops the time part.
     */
    public static SimpleDateFormat DATETIMEFORMAT_DATE_TIME = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Holds the same fields in year-first order with dashes, the way MySQL writes DATETIME values.
     */
    public static SimpleDateFormat DATETIMEFORMAT_DATE_TIME_MYSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat DATETIMEFORMAT_DATE = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * The pattern EEEE yields the full weekday name in the default locale.
     */
    public static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEEE");
    /**
     * Not final, so it can be reassigned at runtime; it starts at art_b.
     */
    public static FieldNames SELECTED_ART = FieldNames.art_b;

    public static final double BAUMNR_LABEL_MIN_SCALE = 5000;

    public static final String CHOSEN_MAP_PATH = "choosenBasemapPath";
    public static final String CHOSEN_FOTO_PATH = "choosenFotoPath";

    public static final String APP_TAG = "Arbokat";

    public static final int UPLOAD_PACKET_SIZE = 10;
    public static final int DEMOVERSION_BAEUME_COUNT = 20;

    public static final int MAX_UMFANG = 4712;
    public static final int MAX_DURCHMESSER = 1500;
    /**
     * Integer division gives MAX_HOEHE a value of 150 and MAX_KRONENDURCHMESSER a value of 50;
     * both are compile-time constants.
     */
    public static final int MAX_HOEHE = 15000/100;
    public static final int MAX_KRONENDURCHMESSER = 5000/100;

    public static final String TAG_KATASTERNAME = "katastername";
    public static final String TAG_KVITEM = "kv_item";
    public static final String TAG_KUNDENNR = "kunden_nr";
    public static final String TAG_CLOUDID = "cloud_id";
    public static final String TAG_BEARBEITER_NAME = "name";

    // Tags
    public static final String MAP_EXTENT_X0 = "x0";
    public static final String MAP_EXTENT_Y0 = "y0";
    public static final String MAP_EXTENT_X2 = "x2";
    public static final String MAP_EXTENT_Y2 = "y2";
    public static final String MAP_SCALE = "map_scale";

    public static final String SELECTED_MAPS = "selected_maps";

    public static final String INFORMATION_TAG = "information";

    public static final String DEMOVERSION_TAG = "demoversion";
    public static final String DATENSCHUTZ_TAG = "datenschutz_tag";
    public static final String ARCGISPLATTFORM_TAG = "demoversion";
    public static final String SELECT_KONTROLLGEBIET_DIALOG_TAG = "kontrollgebiet_dialog";
    public static final String HAS_PERMISSION = "hasPermission";

    public static final String SYMPTOME_CHECK_LIST_TAG = "symptome_check_list";
    public static final String AUSWAHL_LIST_TAG = "auswahl_list_view";
    public static final String AUSWAHL_BAUMDATEN_TAG = "auswahl_baumdaten_view";
    public static final String SEARCH_LIST_TAG = "search_list_view";
    public static final String CHECK_LIST_TAG = "check_list";
    public static final String MAP_FRAGMENT_TAG = "map_fragment";

    // DALogin
    public static final String DATENSCHUTZ_NAME = "datenschutz_name";
    public static final String DATENSCHUTZ_DATE = "datenschutz_datum";
    public static final String DATENSCHUTZ_KUNDENNR = "datenschutz_kundennr";
    public static final String DATENSCHUTZ_SERVER_UPDATED = "datenschutz_server_updated";

    public static final String MASSNAHMEN_FRAGMENT_TAG = "massnahmen_fragment";
    public static final String MASSNAHMEN_ERLEDIGT_FRAGMENT_TAG = "massnahmen_erledigt_fragment";

    public static final String CHECKBOX_SPEICHERN = "checkbox_selected";

    public static final String SETTINGS = "UserSettings";

    public static final String SEARCH_BAUMART_TAG = "search_baumart_tag";

    // Dialog
    public static final String KONTROLLE_VERKEHRSSICHERHEIT_TAG = "kontrolle_verkehrssicherheit";
    public static final String SONSTIGES_TAG = "sonstiges_tag";

    public static final String ADD_GRAPHIC_TAG = "add_graphic";
    public static final String EDIT_NUMMER_FRAGMENT_TAG = "edit_nummer_fragment";

    public static final String EDIT_OR_DELETE_TAG = "editordelete";
    public static final String STATISTICS_TAG = "statistics";

    public static final String PASSWORT = "kennwort";

    /**
     * CLOUDID and BEARBEITER are mutable statics. BEARBEITER stays null until some code assigns
     * it.
     */
    public static String CLOUDID = "A1234";
    public static String BEARBEITER;

    public static final String DISPLAY_MASSNAHMEN = "d_massnahmen";
    public static final String DISPLAY_KVS = "d_kvs";
    public static final String DISPLAY_NKONTROLLE = "d_n_kontrolle";
    public static final String DISPLAY_KRONENDM = "d_kronendm";
    public static final String DISPLAY_BAUMNR_LABELS = "d_baumnr_labels";

    /**
     * Four filter modes, one of which is NO_FILTER.
     */
    public enum FILTER{
        NO_FILTER, KONTROLLDATUM, MASSNAHME, KVS
    }
}
