package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.adapter.ListViewAdapter;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.item.Art;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein Fragment, das den Prozess zum Auswaehlen/Durchsuchen der Listenelementen in der ListView implementiert.
 *
 */

public class SearchBaumartListViewFragment extends Fragment {

    private ListView searchListView;
    private FragmentListenersMA mCallback;
    private FieldNames fieldName;
    private ListViewAdapter listViewAdapter;
    private List<String> allValues = new ArrayList<>();
    private NumberPicker numberPicker_anzahl;
    private String selected_value;
    private String filtered_word;
    private Art art;
    private int anzahl;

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
            // The cast requires the host to be MainActivity itself, not just any
            // FragmentListenersMA; any other host fails here with the rethrown exception.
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
            // A missing "field_name" argument leaves fieldName null, so none of the arten/arten_m
            // branches below apply and clicks report straight through onItemSelected.
            fieldName = (FieldNames) getArguments().get("field_name");
            selected_value = getArguments().getString("value");
            anzahl = getArguments().getInt("anzahl");
            // In German mode the passed value is converted via getOtherArtOf(art_b, ...), the same
            // direction updateSelectedValue uses for a switch to art_d, so setTable can find it in
            // the German list.
            if (CProperties.SELECTED_ART == FieldNames.art_d) {
                selected_value = CodeTables.getInstance().getOtherArtOf(FieldNames.art_b, selected_value);
            }
            Gson gson = new Gson();
            // Gson returns null for a null JSON string, so a missing "art" argument leaves art
            // null and falls through to the fallback below.
            art = gson.fromJson(getArguments().getString("art"), Art.class);
            // An Art must exist at view creation for the delete button to be wired; otherwise it
            // is hidden. It takes the passed botanical name, not the converted German one.
            if (art == null && !TextUtils.isEmpty(selected_value)) {
                String art_b = getArguments().getString("value");
                art = new Art(art_b, CodeTables.getInstance().getOtherArtOf(FieldNames.art_b, art_b), anzahl);
            }
        }
        // Runs with or without arguments; the list follows the global CProperties.SELECTED_ART,
        // which the radio group below also reads.
        setAllValues(CProperties.SELECTED_ART);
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
        View view = inflater.inflate(R.layout.auswahl_search_baumarten, null);

        // Any failure while wiring the views is only logged; the view is still returned, possibly
        // with some listeners missing.
        try {
            TextView headerTextView = view.findViewById(R.id.header_txt);
            searchListView = view.findViewById(R.id.list_view_search);
            Button button_delete = view.findViewById(R.id.button_delete);
            Button button_speichern = view.findViewById(R.id.button_speichern);

            //Click Event for each item in a list
            searchListView.setOnItemClickListener((parent, view1, position, id) -> {
                // Reset first so a null adapter item leaves an empty value rather than the
                // previous selection.
                selected_value = "";
                ListView list1 = (ListView) parent;
                if (list1.getAdapter().getItem(position) != null) {
                    String value = list1.getAdapter().getItem(position).toString();
                    if (CProperties.SELECTED_ART == FieldNames.art_d) {
                        // In German mode the clicked name is passed through getOtherArtOf(art_d,
                        // ...), so callbacks and save get the converted name, not the displayed
                        // text.
                        selected_value = CodeTables.getInstance().getOtherArtOf(FieldNames.art_d,value);
                    } else {
                        selected_value = value;
                    }
                }
                //Ueberpruefen, ob man den Wert des Objektbauartes (einzelBaumArt oder weitereBaumarten) veraendert, mit Liste ist es anders als mit den anderen Feldernamen
                //dann wird der vereinbarte Wert mit der Hauptmethode onItemSelected gesetzt.
                if (fieldName == FieldNames.arten || fieldName == FieldNames.arten_m) {

                    // For arten and arten_m a click only marks the row and enables saving; nothing
                    // is sent until the save button is pressed.
                    UIEvents.setButtonEnabled(button_speichern, true);
                    UIEvents.setButtonEnabled(button_delete, false);
                    listViewAdapter.setSelectedItem(position);
                    listViewAdapter.notifyDataSetChanged();
                    //Bei weiteren Massnahmen wird die Anzahl der gewaehlten Art aus CSelectedBaum als Wert und Maximum gesetzt
                    if (fieldName == FieldNames.arten_m) {
                        if (numberPicker_anzahl != null) {
                            int maxNumber = 1;
                            // The clicked entry's place in the unfiltered list is used as an index
                            // into getListe_Arten, relying on the arten_m list being built from the
                            // same CSelectedBaum lists in setAllValues; an entry not found leaves
                            // the picker unchanged.
                            int index = allValues.indexOf(String.valueOf(list1.getAdapter().getItem(position)));
                            if (CSelectedBaum.getInstance().getListe_Arten().size() > 0) {
                                if (index >= 0 && index < CSelectedBaum.getInstance().getListe_Arten().size()) {
                                    maxNumber = CSelectedBaum.getInstance().getListe_Arten().get(index).getAnzahl();
                                    numberPicker_anzahl.setMaxValue(maxNumber);
                                    numberPicker_anzahl.setValue(maxNumber);
                                }
                            }
                        }
                    }
                } else {
                    mCallback.onItemSelected(fieldName, selected_value);
                }
                // Created on the first click if still null, otherwise the click sets its species;
                // a later save only sets the count through setAnzahl.
                if (art == null) {
                    art = new Art(selected_value, CodeTables.getInstance().getOtherArtOf(FieldNames.art_b, selected_value), anzahl);
                } else {
                    art.setArt_b(selected_value);
                }

            });

            RadioGroup radioGroup = view.findViewById(R.id.radio_group);
            if (CProperties.SELECTED_ART == FieldNames.art_b) {
                radioGroup.check(R.id.radio_art_b);
            } else {
                radioGroup.check(R.id.radio_art_d);
            }
            // Order matters: the list is rebuilt for the new language and selected_value converted
            // before setTable, which looks up the row position of selected_value in that list.
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                // This will get the radiobutton that has changed in its check state
                RadioButton checkedRadioButton = group.findViewById(checkedId);

                // This puts the value (true/false) into the variable
                boolean isChecked = checkedRadioButton.isChecked();
                switch(checkedId) {
                    case R.id.radio_art_b:
                        if (isChecked) {
                            setAllValues(FieldNames.art_b);
                            updateSelectedValue(FieldNames.art_b);
                            CProperties.SELECTED_ART = FieldNames.art_b;

                        }
                        break;
                    case R.id.radio_art_d:
                        if (isChecked) {
                            setAllValues(FieldNames.art_d);
                            updateSelectedValue(FieldNames.art_d);
                            CProperties.SELECTED_ART = FieldNames.art_d;
                        }
                        break;
                }
                // setTable installs a fresh adapter, so the row highlight and any active text
                // filter from the old adapter are lost.
                setTable();
                //Erneut die Suchliste filtern nachdem es auf die andere Sprache umgestellt wurde
                if (filtered_word != null) {
                    // The remembered search text is reapplied so the switch keeps the user's
                    // filter.
                    listViewAdapter.getFilter().filter(filtered_word);
                }
            });

            // Creates the first adapter; the click listener and text watcher both use
            // listViewAdapter and depend on this having run.
            setTable();
            headerTextView.setText(ResourceProvider.getString(R.string.title_baumart));
            EditText inputSearch = view.findViewById(R.id.inputSearch);
            inputSearch.setHint("Baumart suchen...");

            UIEvents.setOnKeyListener(inputSearch);

            /**
             * Enabling Search Filter
             * */
            inputSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // When user changed the Text
                    filtered_word = cs.toString();
                    // Kept in filtered_word so a language switch can reapply it to the new
                    // adapter.
                    listViewAdapter.getFilter().filter(filtered_word);

                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });

            //Der NumberPicker und die Buttons sind nur fuer die Feldnamen arten und arten_m sichtbar.
            if (fieldName == FieldNames.arten || fieldName == FieldNames.arten_m) {
                view.findViewById(R.id.card_anzahl).setVisibility(View.VISIBLE);
                view.findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
                // numberPicker_anzahl is only assigned in this branch, which is why the click
                // handler checks it for null.
                numberPicker_anzahl = view.findViewById(R.id.numberpicker_anzahl);
                numberPicker_anzahl.setMaxValue(9999);
                if (fieldName == FieldNames.arten_m) {
                    // arten_m caps the count at the tree total when nothing is preselected,
                    // otherwise at the passed anzahl.
                    numberPicker_anzahl.setMaxValue(TextUtils.isEmpty(selected_value) ? CSelectedBaum.getInstance().getBaum_Anzahl() : anzahl);
                }
                numberPicker_anzahl.setOnValueChangedListener((picker, oldVal, newVal) -> {
                    UIEvents.setButtonEnabled(button_speichern, true);
                    UIEvents.setButtonEnabled(button_delete, false);
                });
                // Set after the maximum; NumberPicker clamps the value into its range, so a passed
                // anzahl above the maximum shows as the maximum, and a missing argument gives 0.
                numberPicker_anzahl.setValue(anzahl);
                if (art != null) {
                    // Only an Art present at this point enables delete; an Art created later by a
                    // list click does not bring the button back.
                    button_delete.setOnClickListener(view1 -> mCallback.deleteArtFlaeche(art));
                } else {
                    button_delete.setVisibility(View.GONE);
                }
                button_speichern.setOnClickListener(view1 -> {
                    int value = numberPicker_anzahl.getValue();
                    // arten saves the whole Art through saveArtFlaeche; arten_m only passes the
                    // name and count to addMassnahmeArten.
                    if (fieldName == FieldNames.arten) {
                        if (art == null) {
                            art = new Art(selected_value, CodeTables.getInstance().getOtherArtOf(FieldNames.art_b, selected_value), value);
                        } else {
                            art.setAnzahl(value);
                        }
                        mCallback.saveArtFlaeche(art);
                    } else {
                        mCallback.addMassnahmeArten(art != null ? art.getArt_b() : selected_value, value);
                    }
                });
                // Saving stays disabled until a row is clicked or the picker value changes.
                UIEvents.setButtonEnabled(button_speichern, false);
            }
             } catch(Exception ep) {
            ExceptionController.logException(ep);
        }
            return view;
    }

    /**
     * Die ersten Eintraege von der ListView sind die Suchliste, die man durchsuchen kann, um ein Baumart auszuwählen.
     */
    private void setTable() {

        // A new adapter on every call; callers rely on this to pick up the current allValues.
        listViewAdapter = new ListViewAdapter(getContext(), allValues, R.color.white);
        searchListView.setAdapter(listViewAdapter);
        int position = listViewAdapter.getPosition(selected_value);
        listViewAdapter.setSelectedItem(position);
        searchListView.setSelection(position);
    }

    /**
     * Hier werden alle moegliche Eintraege der Liste gesetzt, es wird auf Sprache (Deutsch oder Botanisch) basiert.
     * @param fn
     */
    private void setAllValues(FieldNames fn) {
        allValues.clear();
        if (fn == FieldNames.arten) {
            allValues.addAll(CodeTables.getInstance().getAllStringValuesForAuswahlList(CProperties.SELECTED_ART));
        } else if (fieldName == FieldNames.arten_m) {
            if (fn == FieldNames.art_d) {
                allValues.addAll(CSelectedBaum.getInstance().getListe_ArtenDeutsch_String());
            } else {
                allValues.addAll(CSelectedBaum.getInstance().getListe_ArtenBotanisch_String());
            }
        } else {
            allValues.addAll(CodeTables.getInstance().getAllStringValuesForAuswahlList(fn));
        }
    }

    /**
     * Diese Methode wird nur benutzt, wenn der Benutzer die Sprache wechselt,
     * und man muss den aktuell ausgewaehlten Wert auf die andere Sprache umstellen, abhaengig auf der aktuellen Sprache, die ausgewaehlt wurde.
     * @param lang neue Sprache (FieldNames)
     */
    private void updateSelectedValue(FieldNames lang) {
        if (lang == FieldNames.art_d) {
            // The first argument names the language being left, so switching to art_d converts
            // from art_b and vice versa.
            selected_value = CodeTables.getInstance().getOtherArtOf(FieldNames.art_b, selected_value);
        } else {
            selected_value = CodeTables.getInstance().getOtherArtOf(FieldNames.art_d, selected_value);
        }
    }
}
