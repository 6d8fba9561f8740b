/*
 * Shows MapItems in a RecyclerView: items without a type become title rows, and the rest become
 * selectable map cards. Tapping a card toggles its selected flag, keeping basemaps mutually
 * exclusive, then updates the accept button and redraws every row from the items' flags. The
 * action icon on a card either deletes an offline map from storage after a confirmation dialog, or
 * passes a copy of the item to the FragmentListenersMA for download. The item list is held by
 * reference and changed in place.
 */
package com.evnoren.arbokatapp_for_arcgis.adapter;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.NotifyUser;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.item.MapItem;

import java.io.File;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link MapItem} and makes a call to the
 * specified {@link FragmentListenersMA}.
 */
public class MapRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<MapItem> mValues;
    private final FragmentListenersMA mListener;
    private final Button mButton_accept;
    /**
     * Menu id the adapter was opened for. handleSelection compares it with
     * R.id.menu_item_online_layer.
     */
    private final int mId;

    public MapRecyclerViewAdapter(List<MapItem> items, FragmentListenersMA listener, Button button, int id) {
        mValues = items;
        mListener = listener;
        mButton_accept = button;
        mId = id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns 0 for items whose getType() is null, and every other item uses
        // the map card layout.
        if(viewType == 0){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_title, parent, false);
            return new ViewHolderTitle(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_mapitem, parent, false);
        return new ViewHolderMapItem(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if(holder.getItemViewType() == 0){
            ((ViewHolderTitle) holder).text_title.setText(mValues.get(position).getName());
        } else {
            final ViewHolderMapItem mapHolder = (ViewHolderMapItem) holder;
            // Stored on the holder so the action icon's listener, set once in the holder
            // constructor, acts on the item the holder is currently bound to.
            mapHolder.mItem = mValues.get(position);
            mapHolder.text_mapItem.setText(mValues.get(position).getName());
            mapHolder.imageView.setBackground(ResourceProvider.getDrawable(mValues.get(position).getDrawableId()));
            // Only downloadable items show the action icon; GONE also removes its space from the
            // card.
            if(mValues.get(position).isDownloadable()){
                mapHolder.imageView_action.setVisibility(View.VISIBLE);
                mapHolder.imageView_action.setBackground(ResourceProvider.getDrawable(mValues.get(position).getActionDrawableId()));
            } else {
                mapHolder.imageView_action.setVisibility(View.GONE);
            }
            mapHolder.mView.setOnClickListener(view -> {
                // Vector data IG items and empty layer items ignore taps. When unselected, these
                // same items get gray text below.
                if(!mValues.get(position).isVectordataIG() && !mValues.get(position).isEmptyLayerItem()) {
                    handleSelection(position);
                }
            });
            if(mValues.get(position).isSelected()) {
                UIEvents.setBackgroundColor(
                        mapHolder.card_mapItem, R.color.colorPrimaryDark);
                UIEvents.setTextColor(
                        mapHolder.text_mapItem, R.color.white);
            } else {
                UIEvents.setBackgroundColor(
                        mapHolder.card_mapItem, R.color.white);
                if(!mValues.get(position).isVectordataIG() && !mValues.get(position).isEmptyLayerItem()) {
                    UIEvents.setTextColor(
                            mapHolder.text_mapItem, R.color.black);
                } else {
                    UIEvents.setTextColor(
                            mapHolder.text_mapItem, R.color.gray);
                }
            }
        }
    }

    /**
     * Each other item stays selected unless both it and the tapped item are basemaps. So picking
     * basemap B while basemap A is selected clears A, while selected non-basemap layers stay
     * selected. The tapped item is then toggled, so tapping a selected item deselects it.
     */
    private void handleSelection(int position){
        //deselect the others if both they and this one are basemaps
        MapItem selectedItem = mValues.get(position);
        for(int i = 0; i < mValues.size(); i++){
            if(i != position){
                MapItem other = mValues.get(i);
                other.setSelected(other.isSelected() && !(other.isBasemap() && selectedItem.isBasemap()));
            }
        }
        selectedItem.setSelected(!selectedItem.isSelected());
        boolean anySelected = false;
        for(MapItem mapItem : mValues){
            if(mapItem.isSelected()){
                anySelected = true;
                break;
            }
        }
        // For the online layer menu, the accept button is enabled only while at least one item is
        // selected; for any other menu it is enabled after any tap.
        if(mId == R.id.menu_item_online_layer) {
            UIEvents.setButtonEnabled(mButton_accept, anySelected);
        } else {
            UIEvents.setButtonEnabled(mButton_accept, true);
        }
        // A full refresh is needed because the loop may have changed rows other than the tapped
        // one.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (mValues.get(position).getType() == null) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolderTitle extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView text_title;

        public ViewHolderTitle(View view) {
            super(view);
            mView = view;
            text_title =  view.findViewById(R.id.value_name);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + text_title.getText() + "'";
        }
    }

    public class ViewHolderMapItem extends RecyclerView.ViewHolder {
        public final View mView;
        public final CardView card_mapItem;
        public final TextView text_mapItem;
        public final ImageView imageView;
        public final ImageView imageView_action;
        public MapItem mItem;

        public ViewHolderMapItem(View view) {
            super(view);
            mView = view;
            card_mapItem = view.findViewById(R.id.card_mapItem);
            text_mapItem =  view.findViewById(R.id.text_mapItem);
            imageView =  view.findViewById(R.id.imageView);
            imageView_action = view.findViewById(R.id.imageView_action);
            imageView_action.setOnClickListener(view_action -> deleteItem(mItem, imageView_action));
        }

        @Override
        public String toString() {
            return super.toString() + " '" + text_mapItem.getText() + "'";
        }
    }

    /**
     * An offline item is deleted only after the user confirms. It is removed from the list and
     * reported to the listener only when deleteRecursive returns true; otherwise a message names
     * the item. A non-offline item is handed to the listener as a new MapItem built from it.
     */
    private void deleteItem(MapItem item, ImageView imageView_action) {
        if(item.isOffline()){
            new AlertDialog.Builder(CContext.getContext())
                    .setTitle("Hinweis")
                    .setMessage("Möchten Sie " + item.getName() + " vom Gerät löschen?")
                    .setPositiveButton("JA", (dialog, which) -> {
                        if(CUtil.deleteRecursive(new File(item.getPath()))){
                            mValues.remove(item);
                            notifyDataSetChanged();
                            mListener.deleteOfflineMapItem(item);
                        } else {
                            NotifyUser.setMessage(item.getName() + " konnte nicht gelöscht werden.");
                        }
                    })
                    .setNegativeButton("Abbrechen", null)
                    .setCancelable(false)
                    .show();
        } else {
            MapItem downloadItem = new MapItem(item);
            mListener.donwloadMapItem(downloadItem);
        }
    }
}
