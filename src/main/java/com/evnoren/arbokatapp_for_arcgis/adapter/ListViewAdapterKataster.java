/*
 * Adapts a list of Kataster names to ListView rows, inflating R.layout.item_black for each row and
 * writing the name into its value_name TextView; recycled rows are only refilled.
 */
package com.evnoren.arbokatapp_for_arcgis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnoren.arbokatapp_for_arcgis.R;

import java.util.List;

/**
 * Lists the Kataster names, one row each. Row clicks are left to the ListView's
 * OnItemClickListener, which reports the position.
 */
public class ListViewAdapterKataster extends ArrayAdapter<String> {

    public ListViewAdapterKataster(Context context, List<String> katasterNamen) {
        // The list is handed to ArrayAdapter, so getItem and getCount read straight from it.
        super(context, R.layout.item_black, katasterNamen);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflated with the parent for layout parameters but not attached, since the ListView
            // adds the row itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_black, parent, false);
        }
        // Looked up on every call because no view holder is kept; a layout without value_name
        // would fail here.
        TextView value_name = convertView.findViewById(R.id.value_name);
        // getItem(position) is the name at that index in the list passed to the constructor.
        value_name.setText(getItem(position));
        return convertView;
    }
}
