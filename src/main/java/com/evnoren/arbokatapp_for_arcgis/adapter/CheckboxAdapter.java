/*
 * Shows each CheckBoxListItem of an array as a row with its name and a check box, and writes every
 * tap on a box straight back into that item. The adapter keeps a reference to the array it was
 * given, so anyone holding the same array sees the new checked states. Each tap also finds the
 * fragment tagged "check_list" through MainActivity and calls setSpeichernButtonClickable on it,
 * so the context must be a MainActivity that hosts that fragment.
 */
package com.evnoren.arbokatapp_for_arcgis.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.model.item.CheckBoxListItem;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.CheckListViewFragment;

public class CheckboxAdapter extends ArrayAdapter<CheckBoxListItem> {

    private CheckBoxListItem[] symptomesItems;

    public CheckboxAdapter(Context context, CheckBoxListItem[] symptomesItems) {
        super(context, R.layout.checkbox_row, symptomesItems);
        this.symptomesItems = symptomesItems;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        final View rowView = inflater.inflate(R.layout.checkbox_row, parent, false);
        TextView textView = rowView.findViewById(R.id.text_symptome);
        final CheckBox checkBox = rowView.findViewById(R.id.checkBox_symptome);
        textView.setText(symptomesItems[position].getName());
        checkBox.setOnClickListener(view -> {
            CheckBox cb = (CheckBox) view;
            symptomesItems[position].setChecked(cb.isChecked());
            CheckListViewFragment f = (CheckListViewFragment) ((MainActivity)getContext()).getSupportFragmentManager().findFragmentByTag("check_list");
            f.setSpeichernButtonClickable();
        });
        // Restores the stored state for this row; setChecked does not fire the click listener
        // above, so this neither changes the item nor calls the fragment.
        checkBox.setChecked(symptomesItems[position].isChecked());
        return rowView;
    }
}
