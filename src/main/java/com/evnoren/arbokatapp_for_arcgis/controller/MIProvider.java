/*
 * Maps each menu item name to its index within the menu that holds it. Indexes are relative to
 * their own group (main menu, "Anpassen" submenu, maps and the rest), so numbers repeat: save and
 * display both return 1.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

public class MIProvider {

    public enum mINames{
        kontrollvorgang, load, save, pause, finish,
        display, nr_labels, kronen_dm, n_kontrolle, kvs, o_massnahmen,
        maps, download, online_maps, offline_maps,
        statistics, settings, help, about, impressum
    }

    // Hauptmenü
    public static int getMIsPosition(mINames mIName){
        // kontrollvorgang and load share index 0 through case fall-through.
        switch(mIName){
            case kontrollvorgang:
            case load:
                return 0;
            case save:
                return 1;
            case pause:
                return 2;
            case finish:
                return 3;
            // Anpassen
            case display:
                return 1;
            case nr_labels:
                return 0;
            case kronen_dm:
                return 1;
            case n_kontrolle:
                return 2;
            case kvs:
                return 3;
            case o_massnahmen:
                return 4;
            // Karten
            case maps:
                return 2;
            case online_maps:
                return 0;
            case offline_maps:
                return 1;
            case statistics:
                return 3;
            case settings:
                return 4;
            case help:
                return 5;
            case about:
                return 6;
            case impressum:
                return 7;
            // if item is not part of position
            default:
                // download has no case of its own, so it gets -1 here.
                return -1;
        }
    }
}
