/*
 * Carries the values for one symbol: the nKontrolle text plus two flags, all fixed at
 * construction. The not_verkehrssicher flag is stored as passed and inverted by isVerkehrssicher,
 * so passing true makes that method return false.
 */
package com.evnoren.arbokatapp_for_arcgis.model.item;

public class SymbolDataItem {

    private String nKontrolle_Text;
    private boolean hasMassnahme;
    private boolean not_verkehrssicher;

    public SymbolDataItem(String nKontrolle_Text, boolean hasMassnahme, boolean not_verkehrssicher){

        this.nKontrolle_Text = nKontrolle_Text;
        this.hasMassnahme = hasMassnahme;
        this.not_verkehrssicher = not_verkehrssicher;
    }

    public String getnKontrolle_Text() {
        return nKontrolle_Text;
    }

    public boolean hasMassnahme() {
        return hasMassnahme;
    }

    public boolean isVerkehrssicher() {
        return !not_verkehrssicher;
    }


}
