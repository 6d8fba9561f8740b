/*
 * Lets the user edit the free "sonstiges" text of the tree held by CSelectedBaum, and optionally
 * add symptom descriptions to it by ticking checkboxes. onCreate stores the current text in
 * old_sonstiges, which onCreateView uses both to fill the input and to decide when saving becomes
 * possible. The checkbox rows built by setList and the add button share the checkBoxListItems
 * array by index, so row i in layout_symptome always matches entry i. Saving passes the input text
 * to the activity through updateValue and then closes the fragment.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.evnoren.arbokatapp_for_arcgis.view.ArbokatEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Ein Fragment, das den Prozess implementiert, um ein freies Feld auszuwaehlen/ changiren. Das unterschied von SonstigesFragment mit den anderen Text Fragmenten, besteht dass man noch eine Liste von Texten hinzufuegen kann.
 *
 */

public class SonstigesFragment extends Fragment {

    private FragmentListenersMA mCallback;
    private LinearLayout layout_symptome;
    /**
     * Holds the checked state of each symptom description, in the same order as the rows in
     * layout_symptome; it stays null when the tree has no descriptions.
     */
    private CheckBoxListItem[] checkBoxListItems;
    private Button btn_add_symptom_beschreibung;
    private Button button_Speichern;
    /**
     * The text as it was when the fragment was created; save is only enabled once the input
     * differs from it.
     */
    private String old_sonstiges;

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
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        old_sonstiges = CSelectedBaum.getInstance().getSonstiges();
    }


    /**
     * Erzeugung aller Komponenten, die fuer das UI notwendig sind, sowohl mit allen Events die ausgeloest werden koennen.
     * @param savedInstanceState
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sonstiges_fragment, null);

        TextView header= view.findViewById(R.id.header_txt);
        header.setText(ControlFelder.getInstance().getAlias(FieldNames.sonstiges));
        layout_symptome = view.findViewById(R.id.layout_symptome_beschreibung);
        btn_add_symptom_beschreibung = view.findViewById(R.id.btn_add_symptom_beschreibung);

        try {
            ArbokatEditText input = view.findViewById(R.id.sonstiges);
            LinearLayout layout_beschreibung = view.findViewById(R.id.layout_beschreibung);

            if (ControlFelder.getInstance().isRequiredField(FieldNames.sonstiges)) {
                // Marks the field as required-but-missing when the stored text is empty, before
                // the user types anything.
                UIEvents.setRequiredView(input, old_sonstiges.isEmpty());
            }
            // The text is set before the TextWatcher is registered, so filling the field here does
            // not enable the save button.
            input.setText(old_sonstiges);

            input.setFilters(UIEvents.getInputFilter(255));

            input.setOnEditorActionListener((v, actionId, event) -> {
                UIEvents.closeKeyboard(v);
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs after the keyboard is closed.
                return false;
            });
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (ControlFelder.getInstance().isRequiredField(FieldNames.sonstiges)) {
                        UIEvents.setRequiredView(input, s.toString().isEmpty());
                    }
                    // Typing the text back to its original value does not disable save again once
                    // it has been enabled.
                    if (!s.toString().equals(old_sonstiges)) {
                        UIEvents.setButtonEnabled(button_Speichern, true);
                    }
                }
            });

            List<String> liste_symptome = new ArrayList<>();
            // A HashSet merges symptom codes that appear in more than one of root, trunk and
            // crown, so each code's descriptions are looked up once. Descriptions shared by
            // different codes can still appear twice in liste_symptome.
            HashSet<String> symptome_wurzel_stamm_krone;
            if (CSelectedBaum.getInstance().isEinzelbaum()) {
                symptome_wurzel_stamm_krone = new HashSet<>(CSelectedBaum.getInstance().getListe_Symptome_Wurzel());
                symptome_wurzel_stamm_krone.addAll(CSelectedBaum.getInstance().getListe_Symptome_Stamm());
                symptome_wurzel_stamm_krone.addAll(CSelectedBaum.getInstance().getListe_Symptome_Krone());

            } else {
                symptome_wurzel_stamm_krone = new HashSet<>(CSelectedBaum.getInstance().getListe_Symptome_Gruppe());
            }
            for (String symptome : symptome_wurzel_stamm_krone) {
                liste_symptome.addAll(CodeTables.getInstance().getAllStringValuesRelation(FieldNames.bew_sympt_beschr, symptome));
            }

            //Checkbox Builder Element
            if (liste_symptome.size() > 0) {
                // The array is rebuilt from scratch with every entry unchecked, so no earlier
                // ticks carry over.
                checkBoxListItems = new CheckBoxListItem[liste_symptome.size()];
                for (int i = 0; i < liste_symptome.size(); i++) {
                    String symp_beschr = liste_symptome.get(i);
                    CheckBoxListItem checkBoxListItem = new CheckBoxListItem(symp_beschr, false);
                    checkBoxListItems[i] = checkBoxListItem;
                }
                setList();
                layout_beschreibung.setVisibility(View.VISIBLE);
            }

            btn_add_symptom_beschreibung.setOnClickListener(view1 -> {
                // Checked names are appended to the trimmed input, separated by ", ". For example,
                // "Riss" with the first and third boxes ticked becomes "Riss, A, C", while an
                // empty input becomes just "A, C".
                StringBuilder value = new StringBuilder(input.getText().toString().trim());
                String textAtBeginning = value.toString();
                boolean isFirst = true;
                for (int i = 0; i < checkBoxListItems.length; i++) {
                    CheckBoxListItem cli = checkBoxListItems[i];
                    if (cli.isChecked()) {
                        if (isFirst) {
                            if (textAtBeginning.isEmpty()) {
                                value.append(cli.getName());
                            } else {
                                value.append(", ").append(cli.getName());
                            }
                            isFirst = false;
                        } else {
                            value.append(", ").append(cli.getName());
                        }
                        // Both the model entry and the visible checkbox are cleared. This relies
                        // on child i of layout_symptome being row i, with the checkbox as the
                        // row's first child.
                        cli.setChecked(false);
                        ((CheckBox)((ViewGroup)layout_symptome.getChildAt(i)).getChildAt(0)).setChecked(false);
                    }
                }
                // If nothing was ticked, the text is unchanged and neither the input nor the
                // button is touched. Setting the text also runs afterTextChanged, which refreshes
                // the required marker.
                if (!value.toString().equals(textAtBeginning)) {
                    UIEvents.setButtonEnabled(button_Speichern, true);
                    input.setText(value.toString());
                }
            });

            // The listeners above only read this field when later user input fires them, which is
            // after it has been assigned here.
            button_Speichern = view.findViewById(R.id.button_speichern);
            button_Speichern.setOnClickListener(view12 -> {
                // The activity receives the current input text, including any appended
                // descriptions, and the fragment is then closed.
                mCallback.updateValue(FieldNames.sonstiges, input.getText().toString());
                mCallback.closeFragment();
            });
            UIEvents.setButtonEnabled(button_Speichern, false);

        } catch (Exception ep) {
            ExceptionController.logException(ep);
        }

        return view;
    }

    /**
     * Ein Generator fuer die Liste der Eintraege, dass neben jedem einen Checkbox ist.
     */
    private void setList() {
        // Existing rows are removed first, so that calling this again does not duplicate them.
        layout_symptome.removeAllViewsInLayout();
        for (int i = 0; i < checkBoxListItems.length; i++) {
            CheckBoxListItem cli = checkBoxListItems[i];
            // An effectively final copy of the index for each row lets the lambdas below find
            // their own array entry.
            int listIndex = i;
            View checkbox_row = LayoutInflater.from(CContext.getContext()).inflate(R.layout.checkbox_row, null);
            CheckBox checkBox = checkbox_row.findViewById(R.id.checkBox_symptome);
            TextView textView = checkbox_row.findViewById(R.id.text_symptome);
            checkbox_row.setOnClickListener(v -> {
                // Tapping the row flips the checkbox based on the model's state. The checkbox
                // listener then writes the new state back into checkBoxListItems, and the add
                // button is shown.
                CheckBox c = (CheckBox)((ViewGroup) v).getChildAt(0);
                c.setChecked(!checkBoxListItems[listIndex].isChecked());
                btn_add_symptom_beschreibung.setVisibility(View.VISIBLE);
            });
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                    checkBoxListItems[listIndex].setChecked(isChecked));
            // Only the horizontal padding is set (to 15 pixels); the row's layout keeps its top
            // and bottom padding.
            checkbox_row.setPadding(15, checkbox_row.getPaddingTop(), 15, checkbox_row.getPaddingBottom());
            textView.setText(cli.getName());
            checkBox.setChecked(cli.isChecked());
            layout_symptome.addView(checkbox_row);
        }
    }
}
