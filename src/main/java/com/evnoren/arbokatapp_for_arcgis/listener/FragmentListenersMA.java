/*
 * Callback contract through which fragments hand work back to their host. Most picker methods take
 * a FieldNames key that names the attribute being edited, along with its current value, so one
 * host can route many fields. Results come back through updateValue, updateSymptome, updateBaum or
 * updateArea. Other groups of methods drive map editing (add, cut, delete, undo, corner removal,
 * editing and creating modes), measures (Massnahmen), offline map items, photos and statistics
 * output.
 */
package com.evnoren.arbokatapp_for_arcgis.listener;

import android.os.Bundle;

import com.esri.arcgisruntime.mapping.view.Graphic;
import com.evnoren.arbokatapp_for_arcgis.model.Drawable;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.KVSItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.Art;
import com.evnoren.arbokatapp_for_arcgis.model.item.MapItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmeExecuteItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmenItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.StatisticDetailItem;

import java.util.List;
import java.util.Map;

public interface FragmentListenersMA {
    void prepareSearchBaumartFragment(FieldNames baum_value, String suchtext, Art art, int anzahl);
    void prepareAuswahlFragment(FieldNames name, String value);
    /**
     * Unlike prepareAuswahlFragment, the id of the selected radio button is passed here as well.
     */
    void prepareAuswahlMassnahmenFragment(FieldNames baum_value, int radioButtonId, String value);
    void prepareCheckFragment(FieldNames baum_value, String massnahme);
    void showCodeValues(FieldNames baum_value, String value);
    /**
     * value is typed as Object, so the implementation must handle whatever type each FieldNames
     * key carries.
     */
    void updateValue(FieldNames field, Object value);

    /**
     * Symptom codes come as a list, while bewertung and kronenform are single values shared by
     * all of them.
     */
    void updateSymptome(FieldNames symptome, List<String> symptomValues, String bewertung, String kronenform);

    void onItemSelected(FieldNames categorie, String code_value);

    void oAS_Massnahme_SaveAFH(String text);

    /**
     * Takes the edited Graphic and three separate symptom code lists, one each for Wurzel, Stamm
     * and Krone.
     */
    void updateBaum(Graphic updateGraphic, List<String> liste_Symptome_Wurzel, List<String> liste_Symptome_Stamm, List<String> liste_Symptome_Krone);

    /**
     * New, cut and controlled tree counts arrive as String-to-Integer maps, while measures_closed is
     * a single int.
     */
    void shareIntent(final long startDate, final long endDate, final int all_trees, final int trees, final int areas, final int trees_area, final Map<String, Integer> values_new_trees, final Map<String, Integer> values_cut_trees, final Map<String, Integer> values_controlled_trees, int measures_closed);

    void oAS_MoveOrDeleteTreeFragment(final FieldNames baum_value);

    void onListFragmentInteraction(List<MapItem> mapItems);

    void lockSideMenu(boolean lock_menu);

    void addGraphic();

    /**
     * Area counterpart of updateBaum: it takes a single group symptom list plus the list of Art
     * entries for the area.
     */
    void updateArea(Graphic feature, List<String> liste_Symptome_Gruppe, List<Art> arten);

    void oAS_EditNummerFragment(long nummer, String plakette);

    /**
     * Drawable here is the app's model class, holding bitmap, name, path, comment and capture
     * dates, not the Android graphics Drawable.
     */
    void oAS_RegisterFotos(FieldNames baum_value, Drawable drawable);

    void donwloadMapItem(MapItem mapItem);

    void oAS_InformationFragment(boolean toExport);

    void cutGraphic(String cutDate);
    void undo();

    void saveArtFlaeche(Art art);

    void deleteGraphic();

    void deleteArtFlaeche(Art art);

    /**
     * Editing and creating are switched by separate calls, and each call has its own
     * updateGraphics flag.
     */
    void setEditing(boolean isEditing, boolean updateGraphics);

    void setCreating(boolean isCreating, boolean updateGraphics);

    void clearSelection();

    void deleteCorner();

    /**
     * Takes the same int array of tree values as prepareAuswahlBaumdatenFragment.
     */
    void oAS_BaumwerteFragment(int[] werte);

    void prepareAuswahlBaumdatenFragment(int[] werte);

    void prepareSymptomeCheckFragment(FieldNames symptome);

    void insertVSinDB(final String guid_baum, final KVSItem kvsItem);

    void addMassnahmeArten(String arten, int anzahl);

    void closeFragment();

    void showFragment(String tag, Bundle args);

    void oAS_AuswahlListViewLogin(int tag);

    void deleteOfflineMapItem(MapItem mapItem);

    void prepareMassnahmeExecuteFragment(MassnahmeExecuteItem execute_massnahme);

    void execute_Massnahme(MassnahmenItem massnahme_execute);

    /**
     * The range bounds arrive as long values, like startDate and endDate in shareIntent.
     */
    void showDateChooserDialog(long date_from, long date_till);

    void setMassnahmenInDB(MassnahmenItem current_massnahme, MassnahmenItem original);

    void prepareMassnahmeFragment(MassnahmenItem massnahme, boolean isNewMassnahme);

    /**
     * isNewMassnahme tells adding apart from changing; prepareMassnahmeFragment takes the same
     * flag.
     */
    void oAS_Massnahme_Fragment_SetMassnahme(MassnahmenItem massnahme_auswahl, MassnahmenItem old_massnahme, boolean isNewMassnahme);

    void showPhysiologyCountsDialog(String title, List<StatisticDetailItem> counts);

    void checkRequiredFields();
}
