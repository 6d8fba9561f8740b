package com.evnoren.arbokatapp_for_arcgis.controller;

import android.app.Activity;
import android.content.Context;

import com.evnoren.arbokatapp_for_arcgis.activities.LoginActivity;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;

/**
 * Diese Klasse haelt den aktuellen Context und stellt ihn anderen Klassen zur Verfuegung.
 */
public class CContext {

    /**
     * Der aktuell gesetzte Context
     */
    private static Context context;
    /**
     * Gibt an, ob der Context die MainActivity ist (sonst die LoginActivity)
     */
    private static boolean isMA;

    /**
     * Mit dieser Methode werden der Context sowie der Wert isMA gespeichert
     * @param context der zu speichernde Context
     * @param isMA true, wenn der Context die MainActivity ist
     */
    public static void setContext(Context context, boolean isMA) {
        // Both values are kept statically until the next call replaces them. The flag has to match
        // the type of the context passed.
        CContext.context = context;
        CContext.isMA = isMA;
    }

    /**
     * Mit dieser Methode wird das gespeicherte Context Objekt zurueckgegeben
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Mit dieser Methode wird der Context als MainActivity bzw. LoginActivity zurueckgegeben
     */
    public static Activity getActivity() {
        // The cast follows only the flag. A context that is not the named activity type causes a
        // ClassCastException here.
        if (isMA()) {
            return (MainActivity) context;
        }
        return (LoginActivity) context ;
    }

    /**
     * Mit dieser Methode wird der boolean Wert isMA ermittelt
     */
    public static boolean isMA() {
        return isMA;
    }
}
