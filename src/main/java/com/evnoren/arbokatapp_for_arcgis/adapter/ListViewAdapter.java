/*
 * Lists strings in item_black rows, narrows them with a case-insensitive substring filter, and can
 * draw one row as selected. The full list mItems is never changed. getCount and getItem read
 * filteredData, which starts as the same list and is replaced by each filter result, so every
 * position used by getView and setSelectedItem refers to the current filtered rows. Selection is
 * only an index: setSelectedItem stores it, and highlightItem colours the row at that index dark
 * and the others in the constructor's background colour.
 */
package com.evnoren.arbokatapp_for_arcgis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends ArrayAdapter<String> implements Filterable {

    private List<String> mItems;
    private List<String> filteredData;
    /**
     * -1 means no row is highlighted, since no position equals it.
     */
    private int selectedItem = -1;
    private ItemFilter mFilter = new ItemFilter();
    private int backgroundColor;

    public ListViewAdapter(Context context, List<String> mItems, int backgroundColor) {
        super(context, R.layout.item_black, mItems);
        this.backgroundColor = backgroundColor;
        this.mItems = mItems;
        this.filteredData = this.mItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_black, parent, false);
        }
        highlightItem(position, convertView);
        // Get the data item for this position
        String item = getItem(position);
        // Lookup view for data population
        TextView value_name = convertView.findViewById(R.id.value_name);
        // Populate the data into the template view using the data object
        value_name.setText(item);
        // Return the completed view to render on screen
        return convertView;
    }

    private void highlightItem(int position, View view){
        // update the background for the item view
        if(position == selectedItem) {
            UIEvents.setBackgroundColor(view, R.color.colorPrimaryDark);
        } else {
            UIEvents.setBackgroundColor(view, this.backgroundColor);
        }
    }

    @Override
    public int getCount() {
        // Counting filteredData instead of the list passed to super is what makes the filter
        // shrink the visible rows.
        return this.filteredData.size();
    }

    @Override
    public String getItem(int position) {
        return this.filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedItem(int position) {
        this.selectedItem = position;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercasing both sides makes the match case-insensitive. With items "Ahorn" and
            // "Buche", the constraint "AH" keeps only "Ahorn". An empty constraint is contained in
            // every string, so all items come back.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final List<String> list = mItems;

            int count = list.size();
            final ArrayList<String> nlist = new ArrayList<String>(count);

            String filterableString ;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(filterableString);
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Runs on the UI thread after performFiltering. Swapping the list and notifying
            // redraws the rows without touching mItems.
            filteredData = (ArrayList<String>) filterResults.values;
            notifyDataSetChanged();
        }
    }

}
