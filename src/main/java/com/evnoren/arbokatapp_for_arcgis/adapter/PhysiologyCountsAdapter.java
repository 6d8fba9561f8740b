package com.evnoren.arbokatapp_for_arcgis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.model.item.StatisticDetailItem;

import java.util.List;

/**
 * One row per StatisticDetailItem, showing the physiology label and its count.
 */
public class PhysiologyCountsAdapter extends ArrayAdapter<StatisticDetailItem> {

    public PhysiologyCountsAdapter(Context context, List<StatisticDetailItem> items) {
        super(context, R.layout.item_physiology_counts, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A recycled row is reused, and is only inflated when none is passed in.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_physiology_counts, parent, false);
        }
        // Lookup view for data population
        TextView physiology = convertView.findViewById(R.id.physiology);
        // getItem(position) is used without a null check, so every position must hold an item.
        TextView physiology_counts = convertView.findViewById(R.id.physiology_counts);
        // Populate the data into the template view using the data object
        physiology.setText(getItem(position).getPhysiology());
        physiology_counts.setText(getItem(position).getPhysiology_count());
        // Return the completed view to render on screen
        return convertView;
    }
}
