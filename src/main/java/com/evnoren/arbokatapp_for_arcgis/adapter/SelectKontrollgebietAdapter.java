/*
 * Lists KontrollvorgangItems with name, status text, a status icon and an action text, and lets
 * the user pick one. Only rows with status 0 or 3 are enabled and clickable, or every row for a
 * demo user. A tap highlights the row and reports its position to the context through
 * FragmentListeners.oAS_SelectKontrollgebiet. The context passed in must therefore implement
 * FragmentListeners, or the constructor fails with a ClassCastException.
 */
package com.evnoren.arbokatapp_for_arcgis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.CheckUserPermission;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListeners;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.KontrollvorgangItem;

import java.util.List;

public class SelectKontrollgebietAdapter extends ArrayAdapter<KontrollvorgangItem> {

    /**
     * -1 means no row is highlighted; only taps change it, through setSelectedItem.
     */
    private int selectedItem = -1;
    private FragmentListeners mCallback;

    public SelectKontrollgebietAdapter(Context context, List<KontrollvorgangItem> kv) {
        super(context, R.layout.item_kontrollvorgang, kv);
        try {
            mCallback = (FragmentListeners) context;
        } catch (ClassCastException e) {
            // Rethrown with the context's name so the failure shows which context lacks
            // FragmentListeners.
            throw new ClassCastException(context.toString() + " must implement FragmentListeners");
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kontrollvorgang, parent, false);
        }
        // Get the data item for this position
        KontrollvorgangItem item = getItem(position);
        if(item != null) {
            // Lookup view for data population
            LinearLayout layout_kv = convertView.findViewById(R.id.layout_kv);
            TextView text_name = convertView.findViewById(R.id.value_name);
            TextView text_status = convertView.findViewById(R.id.status);
            ImageView image_view = convertView.findViewById(R.id.image_view);
            TextView action = convertView.findViewById(R.id.action);

            // Populate the data into the template view using the data object
            text_name.setText(item.getName());
            text_status.setText(item.getStatusString());
            // Status 0 and 3 share the download icon and the text "herunterladen", while -1, 1 and
            // 2 show the editor from getBearbeiter. Any other value leaves the icon and action
            // text as the row view already shows them.
            switch (item.getStatus()) {
                case -1: //Error
                    image_view.setBackground(ResourceProvider.getDrawable(R.drawable.outline_error_outline_black_48));
                    action.setText(item.getBearbeiter());
                    break;
                case 0: //Download
                    image_view.setBackground(ResourceProvider.getDrawable(R.drawable.download_kv_100));
                    action.setText("herunterladen");
                    break;
                case 1: //lokal bearbeiten
                    image_view.setBackground(ResourceProvider.getDrawable(R.drawable.kv_edit));
                    action.setText(item.getBearbeiter());
                    break;
                case 2:
                    image_view.setBackground(ResourceProvider.getDrawable(R.drawable.kv_check));
                    action.setText(item.getBearbeiter());
                    break;
                case 3:
                    image_view.setBackground(ResourceProvider.getDrawable(R.drawable.download_kv_100));
                    action.setText("herunterladen");
                    break;
            }

            // update the background for the item view
            highlightItem(position, convertView);
            // Recycled views may carry an earlier row's listener and enabled state, so both
            // branches set these explicitly. For example, a row with status 1 for a non-demo user
            // becomes disabled, loses its listener and gets a gray inner layout.
            if(CheckUserPermission.isDemoUser() || item.getStatus() == 0 || item.getStatus() == 3){
                convertView.setEnabled(true);
                convertView.setOnClickListener(view -> {
                    // Highlights this row and requests a redraw before the host is told the
                    // position.
                    setSelectedItem(position, true);
                    mCallback.oAS_SelectKontrollgebiet(position);
                });
                UIEvents.setBackgroundColor(layout_kv, R.color.white);
            } else {
                convertView.setEnabled(false);
                convertView.setOnClickListener(null);
                UIEvents.setBackgroundColor(layout_kv, R.color.gray);
            }
        }
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Colours the row view itself. The inner layout_kv is coloured separately in getView,
     * according to whether the row is clickable.
     */
    private void highlightItem(int position, View view){
        // update the background for the item view
        if(position == selectedItem) {
            UIEvents.setBackgroundDrawable(view, R.color.colorPrimaryDark);
        } else {
            UIEvents.setBackgroundDrawable(view, R.color.colorPrimary);
        }
    }

    /**
     * Passing false clears the selection to -1. Either way every row is redrawn, so the old
     * highlight disappears.
     */
    private void setSelectedItem(int position, boolean isSelected) {
        if(isSelected){
            selectedItem = position;
        } else {
            selectedItem = -1;
        }
        notifyDataSetChanged();
    }
}
