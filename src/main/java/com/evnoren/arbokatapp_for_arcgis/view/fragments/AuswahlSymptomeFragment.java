/*
 * Lets the user edit the symptoms of one tree part (root, trunk, crown or group), chosen by the
 * "field_name" argument. It also edits that part's rating and, for the crown only, the crown form.
 * onCreate loads the code-table values for the field. onCreateView adds the selected tree's stored
 * symptoms, marks those as checked in checkBoxListItems, draws one checkbox row per value and
 * builds radio groups from the code tables. Row, checkbox and radio listeners update the shared
 * array and selection fields and enable the save button. Saving collects the checked names and
 * hands them to the activity's updateSymptome. Any exception while building the view is logged,
 * and the partly built view is still returned.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.item.CheckBoxListItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Ein Fragment zur Auswahl aller Symptome am Wurzel, Stamm, Krone und Gruppe. Man kann die Symptome an jeder Baumkategorie mit den Bewertungsklassen auswählen.
 * Bei Bedarf kann man noch Kronenform auswählen bzw. bearbeiten, falls man Symptome der Krone ausgewählt hat.
 */
public class AuswahlSymptomeFragment extends Fragment {

    private LinearLayout layout_symptome;
    private Button button_Speichern;

    private FragmentListenersMA mCallback;
    private CheckBoxListItem[] checkBoxListItems;
    /**
     * A LinkedHashSet keeps the code-table order and drops duplicates when the stored symptoms are
     * added later.
     */
    private Set<String> allValues;
    /**
     * Empty rather than null, so the isEmpty checks for required fields work before anything is
     * selected.
     */
    private String selectedRadioValue_Bew = "", selectedRadioValue_K = "";
    private FieldNames fieldName;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fieldName stays null without arguments, and the switch in onCreateView would then throw
        // into the catch block.
        if (getArguments() != null) {
            fieldName = (FieldNames) getArguments().get("field_name");
        }
        //noinspection ConstantConditions
        allValues = new LinkedHashSet<>(CodeTables.getInstance().getAllStringValues(fieldName));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auswahl_symptome, null);

        TextView title = view.findViewById(R.id.header_txt);
        title.setText(ControlFelder.getInstance().getAlias(fieldName));

        TextView txBew = view.findViewById(R.id.title_bewertung);
        TextView txKForm = view.findViewById(R.id.title_kronenform);

        try {
            layout_symptome = view.findViewById(R.id.layout_symptome);

            // The four cases differ only in which getter of the selected tree they read. Each one
            // marks a value as checked only if it appears in the stored list for that part.
            switch (fieldName) {
                case sympt_wurzel:
                    List<String> listSymptWurzel = CSelectedBaum.getInstance().getListe_Symptome_Wurzel();
                    // Stored symptoms missing from the code table are appended at the end. For
                    // example, code table [A, B] and stored [B, X] give rows A, B, X, with B and X
                    // checked. Because this is a set, building the view again adds nothing twice.
                    allValues.addAll(listSymptWurzel);

                    checkBoxListItems = new CheckBoxListItem[allValues.size()];
                    int i = 0;
                    for (String tmp : allValues) {
                        checkBoxListItems[i] = new CheckBoxListItem(tmp, getCheckedStatus(tmp, listSymptWurzel));
                        ++i;
                    }
                    selectedRadioValue_Bew = CSelectedBaum.getInstance().getBewertung_Wurzel();
                    break;

                case sympt_stamm:
                    List<String> listSymptStamm = CSelectedBaum.getInstance().getListe_Symptome_Stamm();
                    allValues.addAll(listSymptStamm);

                    checkBoxListItems = new CheckBoxListItem[allValues.size()];
                    int j = 0;
                    for (String tmp : allValues) {
                        checkBoxListItems[j] = new CheckBoxListItem(tmp, getCheckedStatus(tmp, listSymptStamm));
                        ++j;
                    }
                    selectedRadioValue_Bew = CSelectedBaum.getInstance().getBewertung_Stamm();
                    break;

                case sympt_krone:
                    List<String> listSymptKrone = CSelectedBaum.getInstance().getListe_Symptome_Krone();
                    allValues.addAll(listSymptKrone);
                    checkBoxListItems = new CheckBoxListItem[allValues.size()];
                    int n = 0;
                    for (String tmp : allValues) {
                        checkBoxListItems[n] = new CheckBoxListItem(tmp, getCheckedStatus(tmp, listSymptKrone));
                        ++n;
                    }
                    selectedRadioValue_Bew = CSelectedBaum.getInstance().getBewertung_Krone();
                    break;

                case sympt_gruppe:
                    List<String> listSymptGruppe = CSelectedBaum.getInstance().getListe_Symptome_Gruppe();
                    allValues.addAll(listSymptGruppe);

                    checkBoxListItems = new CheckBoxListItem[allValues.size()];
                    int s = 0;
                    for (String tmp : allValues) {
                        checkBoxListItems[s] = new CheckBoxListItem(tmp, getCheckedStatus(tmp, listSymptGruppe));
                        ++s;
                    }
                    selectedRadioValue_Bew = CSelectedBaum.getInstance().getBewertung_Gruppe();
                    break;
            }

            //Aktualisieren der Symptomliste
            setList();

            // The rating title is marked as required when any of the three rating fields is
            // required and nothing has been chosen yet.
            if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_sympt) || ControlFelder.getInstance().isRequiredField(FieldNames.bew_stamm) || ControlFelder.getInstance().isRequiredField(FieldNames.bew_krone)) {
                UIEvents.setRequiredView(txBew, selectedRadioValue_Bew.isEmpty());
            }

            //RadioButton für Bewertung
            RadioGroup radioGroup = view.findViewById(R.id.radio_group_bewertung);
            List<String> listBewertung = CodeTables.getInstance().getAllStringValues(FieldNames.bew_sympt);

            if (listBewertung != null) {
                // Each button's id is set to its list index, so the change listener can use the
                // checked id directly as an index into rb.
                final RadioButton[] rb = new RadioButton[listBewertung.size()];
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                for (int k = 0; k < rb.length; k++) {
                    rb[k] = new RadioButton(CContext.getContext());
                    rb[k].setLayoutParams(params);
                    rb[k].setText(listBewertung.get(k));
                    rb[k].setId(k);

                    // The stored rating is checked before the listener is registered, so restoring
                    // it does not enable the save button.
                    if (listBewertung.get(k).equals(selectedRadioValue_Bew)) {
                        rb[k].setChecked(true);
                    }
                    radioGroup.addView(rb[k]);
                }
                radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    // Reads the chosen text through the id-equals-index mapping and re-evaluates
                    // the required marker, which clears once a value is picked.
                    selectedRadioValue_Bew = rb[group.getCheckedRadioButtonId()].getText().toString();
                    UIEvents.setButtonEnabled(button_Speichern, true);
                    if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_sympt) || ControlFelder.getInstance().isRequiredField(FieldNames.bew_stamm) || ControlFelder.getInstance().isRequiredField(FieldNames.bew_krone)) {
                        UIEvents.setRequiredView(txBew, selectedRadioValue_Bew.isEmpty());
                    }
                });
            }

            //RadioButton für Kronenform, falls die Symptome an der Krone ausgewählt wurden
            if (fieldName == FieldNames.sympt_krone) {
                //CardView Kronenform
                CardView cardView = view.findViewById(R.id.card_kronenform);
                cardView.setVisibility(View.VISIBLE);
                RadioGroup radioGroup_K = view.findViewById(R.id.radio_group_kronenform);
                List<String> list_Kronenform = CodeTables.getInstance().getAllStringValues(FieldNames.k_form);

                // The crown form card and its radio group exist only for sympt_krone; for the
                // other parts, selectedRadioValue_K stays empty and is never sent.
                selectedRadioValue_K = CSelectedBaum.getInstance().getKronenform();

                if (ControlFelder.getInstance().isRequiredField(FieldNames.k_form)) {
                    UIEvents.setRequiredView(txKForm, selectedRadioValue_K.isEmpty());
                }

                if (list_Kronenform != null) {
                    final RadioButton[] rb_k = new RadioButton[list_Kronenform.size()];
                    for (int j = 0; j < rb_k.length; j++) {
                        rb_k[j] = new RadioButton(CContext.getContext());
                        rb_k[j].setText(list_Kronenform.get(j));
                        rb_k[j].setId(j);
                        if (list_Kronenform.get(j).equals(selectedRadioValue_K)) {
                            rb_k[j].setChecked(true);
                        }
                        radioGroup_K.addView(rb_k[j]);
                    }

                    // Same id-as-index scheme as the rating group, indexing into rb_k.
                    radioGroup_K.setOnCheckedChangeListener((group, checkedId) -> {
                        selectedRadioValue_K = rb_k[group.getCheckedRadioButtonId()].getText().toString();
                        UIEvents.setButtonEnabled(button_Speichern, true);
                        if (ControlFelder.getInstance().isRequiredField(FieldNames.k_form)) {
                            UIEvents.setRequiredView(txKForm, selectedRadioValue_K.isEmpty());
                        }
                    });
                }
            }

            button_Speichern = view.findViewById(R.id.button_speichern);
            // Only the sympt_krone case passes the crown form; the other cases pass null for it.
            // An empty list is passed when no box is checked.
            button_Speichern.setOnClickListener(v -> {
                List<String> tmp = new ArrayList<>();
                switch (fieldName) {
                    case sympt_wurzel:
                        for (CheckBoxListItem item : checkBoxListItems) {
                            if (item.isChecked()) {
                                tmp.add(item.getName());
                            }
                        }
                        mCallback.updateSymptome(fieldName, tmp, selectedRadioValue_Bew, null);
                        break;
                    case sympt_stamm:
                        for (CheckBoxListItem item : checkBoxListItems) {
                            if (item.isChecked()) {
                                tmp.add(item.getName());
                            }
                        }
                        mCallback.updateSymptome(fieldName, tmp, selectedRadioValue_Bew, null);
                        break;
                    case sympt_krone:
                        for (CheckBoxListItem item : checkBoxListItems) {
                            if (item.isChecked()) {
                                tmp.add(item.getName());
                            }
                        }
                        mCallback.updateSymptome(fieldName, tmp, selectedRadioValue_Bew, selectedRadioValue_K);
                        break;
                    case sympt_gruppe:
                        for (CheckBoxListItem item : checkBoxListItems) {
                            if (item.isChecked()) {
                                tmp.add(item.getName());
                            }
                        }
                        mCallback.updateSymptome(fieldName, tmp, selectedRadioValue_Bew, null);
                        break;
                }
            });
            // The save button starts disabled here, after its listener is set. The row, checkbox
            // and radio listeners enable it on the first change.
            UIEvents.setButtonEnabled(button_Speichern, false);

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return view;
    }

    /**
     * Returns true if the name occurs anywhere in the list, comparing with equals; an empty list
     * gives false.
     */
    private boolean getCheckedStatus(String checkBoxName, List<String> listSelectedCheckBoxes) {
        boolean status = false;
        for (int i = 0; i < listSelectedCheckBoxes.size(); i++) {
            if (checkBoxName.equals(listSelectedCheckBoxes.get(i))) {
                status = true;

            }
        }
        return status;
    }

    /**
     * Rebuilds the symptom rows from checkBoxListItems. It must run after the switch has filled
     * the array, otherwise the loop throws and the exception is only printed.
     */
    private void setList() {
        try {
            layout_symptome.removeAllViewsInLayout();
            for (int i = 0; i < checkBoxListItems.length; i++) {
                CheckBoxListItem listItem = checkBoxListItems[i];

                LayoutInflater layoutInflater = LayoutInflater.from(CContext.getContext());
                View layout = layoutInflater.inflate(R.layout.checkbox_row, null);
                CheckBox checkBox = layout.findViewById(R.id.checkBox_symptome);
                TextView txName = layout.findViewById(R.id.text_symptome);

                // A final copy of the index, so each listener updates its own array entry.
                final int crr_i = i;

                // Tapping the row flips the checkbox, which is taken as the row's first child.
                // That triggers the checkbox listener below, which stores the new state and
                // enables saving.
                layout.setOnClickListener(view -> {
                    // Ändern des CheckBox Status
                    CheckBox checkBox1 = (CheckBox) ((ViewGroup) view).getChildAt(0);
                    checkBox1.setChecked(!checkBoxListItems[crr_i].isChecked());
                    UIEvents.setButtonEnabled(button_Speichern, true);
                });

                layout.setPadding(15, layout.getPaddingTop(), 15, layout.getPaddingBottom());
                txName.setText(listItem.getName());
                // The stored state is set before the change listener is attached, so drawing the
                // rows does not enable the save button.
                checkBox.setChecked(listItem.isChecked());

                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    UIEvents.setButtonEnabled(button_Speichern, true);
                    checkBoxListItems[crr_i].setChecked(isChecked);
                });

                layout_symptome.addView(layout);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
