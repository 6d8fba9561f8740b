/*
 * Gives static access to strings, arrays, colours, drawables and colour state lists from the app's
 * resources through CContext.getContext(). It also maps FieldNames values to display labels in two
 * ways. getFieldName matches enum constants by name and reads string resources. getDefaultName
 * matches the enum ordinal against fixed labels or title resources. Both return an empty string
 * for values they don't list.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;

public class ResourceProvider {

    /**
     * Throws the resource system's not-found exception for an unknown id; no fallback is applied.
     */
    public static String getString(int resource){
        return CContext.getContext().getResources().getString(resource);
    }

    public static String[] getArray(int resource){
        return CContext.getContext().getResources().getStringArray(resource);
    }

    /**
     * From API 23 on, the colour is resolved against the current theme; earlier versions use the
     * call without a theme.
     */
    public static int getColor(int resource){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return CContext.getContext().getResources().getColor(resource, CContext.getContext().getTheme());
        else
            return CContext.getContext().getResources().getColor(resource);
    }

    /**
     * This branch starts at LOLLIPOP_MR1 (API 22), unlike the API 23 check used for colours.
     */
    public static Drawable getDrawable(int resource){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            return CContext.getContext().getResources().getDrawable(resource, CContext.getContext().getTheme());
        else
            return CContext.getContext().getResources().getDrawable(resource);
    }

    /**
     * Like getColor: themed lookup from API 23, plain lookup before that.
     */
    public static ColorStateList getColorStateList(int resource){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return CContext.getContext().getResources().getColorStateList(resource, CContext.getContext().getTheme());
        else
            return CContext.getContext().getResources().getColorStateList(resource);
    }

    // display names of the fields from the string resources
    public static String getFieldName(FieldNames FieldName){
        // Matches by constant name, so it keeps working if FieldNames is reordered.
        switch (FieldName){
            case baum_kategorie:
                return getString(R.string.baum_kategorie);
            case plakette:
                return getString(R.string.plakette);
            case nummer:
                return getString(R.string.nummer);
            // Here, and for several other cases, the resource name differs from the constant name
            // (kontrolldatum reads kontrolle_datum).
            case kontrolldatum:
                return getString(R.string.kontrolle_datum);
            case art_b:
                return getString(R.string.art_botanisch);
            case art_d:
                return getString(R.string.art_deutsch);
            case vs_bearbeiter:
                return getString(R.string.kontrolle_bearbeiter);
            case bew_kontrolle:
                return getString(R.string.kontrolle_bewertung);
            case nKD:
                return getString(R.string.nkontrolle_datum);
            case nKT:
                return getString(R.string.nkontrolle_text);
            case durchmesser:
                return getString(R.string.durchmesser);
            case umfang:
                return getString(R.string.umfang);
            case kronen_dm:
                return getString(R.string.kronendurchmesser);
            case hoehe:
                return getString(R.string.hoehe);
            case jahr_pflanzung:
                return getString(R.string.jahr_pflanzung);
            case sicherheitserwartung:
                return getString(R.string.sicherheitserwartung);
            case bew_wurzel:
                return getString(R.string.bewertung_wurzel);
            case bew_stamm:
                return getString(R.string.bewertung_stamm);
            case bew_krone:
                return getString(R.string.bewertung_krone);
            case bew_gruppe:
                return getString(R.string.bewertung_gruppe);
            case bew_sympt:
                return getString(R.string.symptome_bewertung);
            case dringlichkeit:
                return getString(R.string.dringlichkeit);
            case k_form:
                return getString(R.string.kronenform);
            case massnahme:
                return getString(R.string.massnahme);
            case firma:
                return getString(R.string.firma);
            case qualitaet:
                return getString(R.string.qualitaet);
            case massnahme_kommentar:
                return getString(R.string.kommentar);
            case kommentar_vs:
                return getString(R.string.kontrolle_kommentar);
            case physiologie:
                return getString(R.string.physiologie);
            case vitalitaet:
                return getString(R.string.vitalitaet);
            case sonstiges:
                return getString(R.string.sonstiges);
            // alg01 to alg09, bw01, bw02 and so01 to so03 each read a resource with the same name.
            case alg01:
                return getString(R.string.alg01);
            case alg02:
                return getString(R.string.alg02);
            case alg03:
                return getString(R.string.alg03);
            case alg04:
                return getString(R.string.alg04);
            case alg05:
                return getString(R.string.alg05);
            case alg06:
                return getString(R.string.alg06);
            case alg07:
                return getString(R.string.alg07);
            case alg08:
                return getString(R.string.alg08);
            case alg09:
                return getString(R.string.alg09);
            case bw01:
                return getString(R.string.bw01);
            case bw02:
                return getString(R.string.bw02);
            case so01:
                return getString(R.string.so01);
            case so02:
                return getString(R.string.so02);
            case so03:
                return getString(R.string.so03);
            case area:
                return getString(R.string.area);
            case area_gis:
                return getString(R.string.area_gis);
            case baum_anzahl:
                return getString(R.string.baum_anzahl);
            // FieldNames constants without a case get an empty label.
            default:
                return "";
        }
    }

    // default display names, selected by the position of the field in FieldNames
    public static String getDefaultName(FieldNames FieldName){
        // Matches by ordinal, so the result depends on the order in which FieldNames declares its
        // constants; inserting or moving a constant shifts every label after it.
        switch (FieldName.ordinal()){
            // Ordinals with no case, such as 1 or 8 to 14, fall through to the empty string.
            case 0:
                return "Gruppentyp";
            // Ordinal 2 maps to "Nummer", and ordinal 3 to "Kontrolldatum".
            case 2:
                return "Nummer";
            case 3:
                return "Kontrolldatum";
            case 4:
                return "Funktion";
            case 5:
                return "Sonstiges";
            case 6:
                return "Baumart botanisch";
            case 7:
                return "Baumart deutsch";
            case 15:
                return "Vitalität";
            case 16:
                return "Durchmesser (cm)";
            case 17:
                return "Höhe (m)";
            case 18:
                return "Kronen-DM (m)";
            case 19:
                return "Kronenform";
            case 20:
                return "Pflanzjahr";
            case 21:
                return "Sicherheitserwartung";
            case 22:
                return "Umfang (cm)";
            case 23:
                return "Physiologie";
            // Ordinals 39 to 42 give the area, tree count and next-control labels.
            case 39:
                return "Fläche gemessen (m²)";
            case 40:
                return "Fläche Abrechnung (m²)";
            case 41:
                return "Bäume in Gruppe";
            case 42:
                return "Nächste Kontrolle";
            case 44:
                // Ordinals 44 to 47 and 51 to 55 read title resources instead of fixed text.
                return getString(R.string.title_bewertung_wurzeln);
            case 45:
                return getString(R.string.title_bewertung_stamm);
            case 46:
                return getString(R.string.title_bewertung_krone);
            case 47:
                return getString(R.string.title_bewertung_gruppe);
            case 51:
                return getString(R.string.title_bewertung);
            case 52:
                return getString(R.string.title_symptome_krone);
            case 53:
                return getString(R.string.title_symptome_stamm);
            case 54:
                return getString(R.string.title_symptome_wurzel);
            case 55:
                return getString(R.string.title_symptome_gruppe);
            case 56:
                return "Maßnahme";
            case 57:
                return "Ausführungshinweis";
            case 58:
                return "Kommentar Ausführung";
            case 59:
                return "Dringlichkeit";
            case 62:
                return "Firma Durchführung";
            case 63:
                return "Kommentar Durchfürhung";
            case 66:
                return "Kontrolle Kommentar";
            case 67:
                return "Kontrolleur";
            case 68:
                return "Verkehrssicherheit";
            // Unlisted ordinals, or any beyond the last case, give an empty string.
            default:
                return "";
        }
    }
}
