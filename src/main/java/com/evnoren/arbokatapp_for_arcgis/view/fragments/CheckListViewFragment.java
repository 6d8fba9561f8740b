/*
 * Shows a list of checkboxes for one field, given by the "field_name" argument, and saves the
 * checked names as one text through the host activity. Currently only massnahme_afh is handled.
 * onCreate loads the values, restricted to those related to a "massnahme" argument when one is
 * given. onCreateView reuses the adapter held in the fragment, so the checked states survive when
 * the view is rebuilt. Item taps toggle the shared checkBoxListItems array and unlock the save
 * button.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.adapter.CheckboxAdapter;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.item.CheckBoxListItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;

import java.util.List;

/**
 * Ein gemeinsames Fragment für CheckBoxListView. Aktuell für Massnahme AFH.
 */
public class CheckListViewFragment extends Fragment {
    private Button button_Speichern;
    private List<String> allValues;

    private FragmentListenersMA mCallback;
    private CheckBoxListItem[] checkBoxListItems;
    private FieldNames fieldName;
    /**
     * Stays null unless the arguments contain "massnahme", which switches the value lookup to the
     * related values.
     */
    private String massnahme = null;
    private CheckboxAdapter checkboxAdapter;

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

        if (getArguments() != null) {
            fieldName = (FieldNames) getArguments().get("field_name");
            if (getArguments().containsKey("massnahme")) {
                massnahme = getArguments().getString("massnahme");
            }
        }
        if (massnahme != null) {
            allValues = CodeTables.getInstance().getAllStringValuesRelation(fieldName, massnahme);
        } else {
            allValues = CodeTables.getInstance().getAllStringValues(fieldName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.check_list_view, null);

        TextView title = view.findViewById(R.id.header_txt);
        title.setText(ControlFelder.getInstance().getAlias(fieldName));

        try {
            ListView listView = view.findViewById(R.id.list_view_symptome);
            // The items and the adapter are built only once; later view builds reattach the same
            // adapter, keeping the user's earlier ticks.
            if (checkboxAdapter == null) {
                // Items are created only for massnahme_afh, each one unchecked.
                if (fieldName == FieldNames.massnahme_afh) {
                    checkBoxListItems = new CheckBoxListItem[allValues.size()];
                    for (int i = 0; i < allValues.size(); i++) {
                        checkBoxListItems[i] = new CheckBoxListItem(allValues.get(i), false);
                    }
                }
                checkboxAdapter = new CheckboxAdapter(getActivity(), checkBoxListItems);
                // Assign adapter to ListView
                listView.setAdapter(checkboxAdapter);
            } else {
                listView.setAdapter(checkboxAdapter);
            }

            // ListView Item Click Listener
            listView.setOnItemClickListener((parent, view1, position, id) -> {
                // Aktualisierung des Status True/False bei Click
                checkBoxListItems[position].setChecked(!checkBoxListItems[position].isChecked());
                // Any toggle, even one back to the original state, makes the save button
                // clickable.
                setSpeichernButtonClickable();
                // Update listView
                checkboxAdapter.notifyDataSetChanged();
            });

            button_Speichern = view.findViewById(R.id.button_speichern);
            // Only the massnahme_afh case does anything when saving; for any other field the click
            // has no effect.
            button_Speichern.setOnClickListener(v -> {
                switch (fieldName) {
                    case massnahme_afh:
                        StringBuilder allSelectedString = new StringBuilder();
                        String delimeter = "";
                        for (CheckBoxListItem item : checkBoxListItems) {
                            if (item.isChecked()) {
                                // The delimiter becomes ", " only after the first checked item.
                                // For example, checked A and C give "A, C", and no checked items
                                // give "".
                                allSelectedString.append(delimeter).append(item.getName());
                                delimeter = ", ";
                            }
                        }
                        mCallback.oAS_Massnahme_SaveAFH(allSelectedString.toString());
                        break;
                }

            });
            // Called after setOnClickListener, because setting a click listener makes a view
            // clickable again and would undo this.
            setSpeichernButtonUnClickable();
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return view;
    }

    /**
     * Grays the button and blocks taps until a list item has been toggled.
     */
    private void setSpeichernButtonUnClickable() {
        UIEvents.setBackgroundColor(button_Speichern, R.color.gray);
        button_Speichern.setClickable(false);
    }

    /**
     * Restores the primary color and allows taps; this is public, so other code can also unlock
     * saving.
     */
    public void setSpeichernButtonClickable() {
        UIEvents.setBackgroundColor(button_Speichern, R.color.colorPrimary);
        button_Speichern.setClickable(true);
    }
}
