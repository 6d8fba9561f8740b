/*
 * Shows a single-choice list of coded values for one field and reports the chosen string to the
 * host through onItemSelected. onCreate builds the list. If an "id" argument holds one of the
 * radio button ids, the list comes from the code table relation for the matching type. Otherwise
 * the field name decides which CodeTables query is used. onCreateView marks the current value and,
 * for measures on a single tree, hides measures the tree already has.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.adapter.ListViewAdapter;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmenItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlKatastereinstellungen;

import java.util.ArrayList;
import java.util.List;

public class AuswahlFragment extends Fragment {

    private String value;
    private FieldNames fieldName;
    /**
     * -1 means no radio button id was passed. That leads to the field-based lookup in onCreate.
     */
    private int id = -1;
    private List<String> allValues;
    private FragmentListenersMA mCallback;

    public AuswahlFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (FragmentListenersMA) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fieldName = (FieldNames) getArguments().get("field_name");
            value = getArguments().getString("value");
            if(getArguments().containsKey("id")){
                id = getArguments().getInt("id");
            }
        }
        if(id != -1){
            // "Baum" is the default type. Any id other than the Umfeld or Gruppe radio button
            // falls back to it.
            String myType = "Baum";
            switch (id) {
                case R.id.radio_umfeld:
                    myType = "Umfeld";
                    break;
                case R.id.radio_gruppe:
                    myType = "Gruppe";
                    break;
            }
            allValues = CodeTables.getInstance().getAllStringValuesRelation(fieldName, myType);
        } else {
            switch (fieldName){
                case baum_kategorie:
                    // Tree category uses a fixed two-entry list instead of a code table.
                    allValues = new ArrayList<>();
                    allValues.add("Baumgruppe");
                    allValues.add("Baumbestand");
                    break;
                case bew_wurzel:
                case bew_stamm:
                case bew_krone:
                    // The three assessment fields share the code list of bew_sympt.
                    allValues = CodeTables.getInstance().getAllStringValuesForAuswahlList(FieldNames.bew_sympt);
                    break;
                case dringlichkeit:
                    allValues = CodeTables.getInstance().getAllStringValues(fieldName);
                    break;
                case alg01:
                case alg02:
                case alg03:
                case alg04:
                case alg05:
                case alg06:
                case alg07:
                case alg08:
                case alg09:
                    // The flag passed is true when the field's name is not in the configured group
                    // table.
                    allValues = CodeTables.getInstance().getAllStringValuesForAuswahlListAlg(fieldName,
                            !ControlKatastereinstellungen.getInstance().getGruppentabelle().contains(ResourceProvider.getFieldName(fieldName)));
                    break;
                case massnahme:
                    allValues = CodeTables.getInstance().getAllStringValuesForAuswahlList(fieldName);
                    break;
                default:
                    allValues = CodeTables.getInstance().getAllStringValuesForAuswahlList(fieldName);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auswahl, mContainer, false);
        try {
            ListView listView = view.findViewById(R.id.list_view_auswahl);
            TextView ueberschrift = view.findViewById(R.id.header_txt);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // For a single tree, measures already on it are removed. For example, choices [A, B,
            // C] with existing [B] become [A, C]. The filter only runs when more than one choice
            // exists, so a single choice is always offered.
            if (fieldName == FieldNames.massnahme && CSelectedBaum.getInstance().isEinzelbaum()){
                List<MassnahmenItem> listeMassnahmen = CSelectedBaum.getInstance().getListe_Massnahmen();
                if(allValues.size() > 1) {
                    List<String> existingMassn = new ArrayList<>();
                    for(MassnahmenItem item : listeMassnahmen) {
                        existingMassn.add(item.getMassnahme());
                    }
                    allValues.removeAll(existingMassn);
                }
            }

            ListViewAdapter listViewAdapter = new ListViewAdapter(getContext(), allValues,R.color.white);
            // The adapter's getPosition finds the current value. The same index is used both to
            // highlight the row and to scroll to it.
            int pos = listViewAdapter.getPosition(value);
            listViewAdapter.setSelectedItem(pos);
            listView.setAdapter(listViewAdapter);
            listView.setSelection(pos);

            ueberschrift.setText(ControlFelder.getInstance().getAlias(fieldName));

            listView.setOnItemClickListener((parent, v, position, id) -> {
                listViewAdapter.setSelectedItem(position);
                // The reported string is read from allValues, which is the filtered list the
                // adapter shows, so the position matches what was tapped.
                mCallback.onItemSelected(fieldName,allValues.get(position));
            });
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return view;

    }

}
