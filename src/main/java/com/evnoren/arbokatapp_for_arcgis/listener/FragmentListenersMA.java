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

/**
 * The class taking this role must implement every method, since the interface has no default
 * methods.
 */
public interface FragmentListenersMA {
    void prepareSearchBaumartFragment(FieldNames baum_value, String suchtext, Art currentArea, int buttonId);
    void prepareAuswahlFragment(FieldNames name, String tableName);
    /**
     * Unlike prepareAuswahlFragment, the table is passed here as an int, not as a table-name
     * String.
     */
    void prepareAuswahlMassnahmenFragment(FieldNames baum_value, int tableName, String where_statement);
    void prepareCheckFragment(FieldNames baum_value, String where_statement);
    void showCodeValues(FieldNames baum_value, String tablename);
    void updateValue(FieldNames field, Object value);

    /**
     * Symptom codes come as a list, while bewertung and beschreibung are single values shared by
     * all of them.
     */
    void updateSymptome(FieldNames symptome, List<String> symptomValues, String bewertung, String beschreibung);

    void onItemSelected(FieldNames categorie, String code_value);

    void oAS_Massnahme_SaveAFH(String test_message);

    void updateBaum(Graphic updateGraphic, List<String> vs_messages, List<String> katNamen, List<String> katValues);

    /**
     * Stamm, Wurzel and Krone symptoms arrive as String-to-Integer maps, while symptomeGruppe is a
     * single int.
     */
    void shareIntent(final long cloudId, final long id, final int symptomVitalitaetAttribute, final int vitalitaetAttribute, final int physiologieAttribute, final int sicherheitserwartungAttribute, final Map<String, Integer> symptomeStammAttribute, final Map<String, Integer> symptomeWurzelAttribute, final Map<String, Integer> symptomeKroneAttribute, int symptomeGruppe);

    void oAS_MoveOrDeleteTreeFragment(final FieldNames baum_value);

    void onListFragmentInteraction(List<MapItem> mapItems);

    void lockSideMenu(boolean lock_menu);

    void addGraphic();

    void updateArea(Graphic feature, List<String> katNamen, List<Art> arten);

    void oAS_EditNummerFragment(long objectId, String kommentar);

    void oAS_RegisterFotos(FieldNames baum_value, Drawable drawable);

    void donwloadMapItem(MapItem mapItem);

    void oAS_InformationFragment(boolean setCurrentArea);

    void cutGraphic(String table);
    void undo();

    void saveArtFlaeche(Art currentArea);

    void deleteGraphic();

    void deleteArtFlaeche(Art currentArea);

    void setEditing(boolean isEditing, boolean updateGraphics);

    void setCreating(boolean isCreating, boolean updateGraphics);

    void clearSelection();

    void deleteCorner();

    /**
     * Takes the same int array of tree ids as prepareAuswahlBaumdatenFragment.
     */
    void oAS_BaumwerteFragment(int[] baumIds);

    void prepareAuswahlBaumdatenFragment(int[] baumIds);

    void prepareSymptomeCheckFragment(FieldNames symptome);

    void insertVSinDB(final String katastername, final KVSItem kvsItem);

    void addMassnahmeArten(String massnahmen_kurztext, int position);

    void closeFragment();

    void showFragment(String tag, Bundle args);

    void oAS_AuswahlListViewLogin(int tag);

    void deleteOfflineMapItem(MapItem mapItem);

    void prepareMassnahmeExecuteFragment(MassnahmeExecuteItem execute_massnahme);

    void execute_Massnahme(MassnahmenItem massnahme_execute);

    void showDateChooserDialog(long min_date, long max_date);

    /**
     * Both the edited item and the original are passed, so the implementer can compare them.
     */
    void setMassnahmenInDB(MassnahmenItem current_massnahme, MassnahmenItem original);

    void prepareMassnahmeFragment(MassnahmenItem massnahme, boolean isMultiselect);

    void oAS_Massnahme_Fragment_SetMassnahme(MassnahmenItem massnahme_auswahl, MassnahmenItem select_new_massnahme, boolean isMultiselect);

    void showPhysiologyCountsDialog(String parkName, List<StatisticDetailItem> counts);

    void checkRequiredFields();
}
