package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.adapter.ListViewAdapter;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;

import java.util.List;

/**
 * Ein Fragment, das den Prozess zum Auswaehlen/Durchsuchen der Listenelementen in der ListView implementiert.
 *
 */

public class SearchListViewFragment extends Fragment {

    private FieldNames fieldName;
    private ListViewAdapter listViewAdapter;
    private FragmentListenersMA mCallback;
    private List<String> allValues;
    private String value;

    /**
     * Auf die Erzeugung der Komponente, um die Referenz zu initzialisieren, um die bekannte Methoden zu benutzen.
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host must be MainActivity itself; any other host fails here with the rethrown
            // exception.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }
    /**
     * Erzeugung aller Komponenten, die fuer das UI notwendig sind, sowohl die Initzialisierung der Variablen noetig fuer die Suche.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fieldName = (FieldNames) getArguments().get("field_name");
            value = getArguments().getString("value");
        }
        // Runs even without arguments, in which case fieldName is still null when passed to
        // getAllStringValuesForAuswahlList.
        allValues = CodeTables.getInstance().getAllStringValuesForAuswahlList(fieldName);
    }
    /**
     * Hier wird das Layout vorbereitet und jede seine Komponente gestaltet, sowohl mit allen Events die ausgeloest werden koennen.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.auswahl_search, null);

        TextView headerTextView = view.findViewById(R.id.header_txt);
        ListView searchListView = view.findViewById(R.id.list_view_search);
        //Click Event for each item in a list
        searchListView.setOnItemClickListener((parent, view1, position, id) -> {
            ListView list1 = (ListView) parent;
            // The adapter item is used without a null check; the displayed text is reported as the
            // selected value unchanged.
            String selectedItem = list1.getAdapter().getItem(position).toString();
            // The selection is reported immediately; this fragment has no save step.
            mCallback.onItemSelected(fieldName, selectedItem);
        });
        EditText inputSearch = view.findViewById(R.id.inputSearch);
        inputSearch.setHint(ControlFelder.getInstance().getAlias(fieldName) + " suchen...");

        UIEvents.setOnKeyListener(inputSearch);
        listViewAdapter = new ListViewAdapter(getContext(), allValues, R.color.white);
        // Selection and scroll position are taken from the passed value, so the current value is
        // highlighted when the list opens.
        int position = listViewAdapter.getPosition(value);
        listViewAdapter.setSelectedItem(position);
        searchListView.setAdapter(listViewAdapter);
        searchListView.setSelection(position);

        headerTextView.setText(ControlFelder.getInstance().getAlias(fieldName));
        /**
         * Enabling Search Filter
         * */
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                listViewAdapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        return view;
    }
}
