/*
 * Shows a titled, selectable list of map items and reports the choice to the hosting activity.
 * newInstance packs an id and a JSON array of items into the arguments, and onCreate decodes them
 * into mapItemList. onCreateView sets the title from the id, disables the accept button, and hands
 * the list, the listener and the button to a RecyclerView adapter. The host must implement
 * FragmentListenersMA, which onAttach checks before any view is built.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.adapter.MapRecyclerViewAdapter;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.item.MapItem;

import java.lang.reflect.Type;
import java.util.List;

public class ChooseMapFragment extends Fragment {

    // the fragment initialization parameters
    public  static final String ARG_ID = "id";
    /**
     * Argument keys written by newInstance and read in onCreate; ARG_ITEMS carries the items as a
     * JSON string, not as parcelable objects.
     */
    public  static final String ARG_ITEMS = "items";
    /**
     * Stays 0 when the fragment has no arguments. 0 is not a valid resource id, so the title then
     * falls back to the offline text.
     */
    private int mId = 0;

    private FragmentListenersMA mListener;
    private List<MapItem> mapItemList;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @param id to indicate whether basemap or operationallayer should be used
     * @param items map items
     * @return A new instance of fragment ChooseMapFragment.
     */
    public static ChooseMapFragment newInstance(int id, String items) {
        ChooseMapFragment fragment = new ChooseMapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_ITEMS, items);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getInt(ARG_ID);

            Gson gson = new Gson();
            Type type = new TypeToken<List<MapItem>>() {
            }.getType();
            // The anonymous TypeToken subclass keeps the generic List<MapItem> type that erasure
            // would drop, so Gson builds MapItem objects instead of generic maps.
            mapItemList = gson.fromJson(getArguments().getString(ARG_ITEMS), type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mapitem_list, container, false);

        //Setting Title
        TextView title = view.findViewById(R.id.header_txt);
        // Only the online-layer menu id gets the online title; any other id shows the offline
        // title.
        if (mId == R.id.menu_item_online_layer) {
            title.setText(ResourceProvider.getString(R.string.menu_icon_online));
        }else {
            title.setText(ResourceProvider.getString(R.string.menu_icon_offline));
        }

        Button btn_accept_basemap = view.findViewById(R.id.btn_accept_basemap);
        UIEvents.setButtonEnabled(btn_accept_basemap, false);

        // The listener receives the same list object that the adapter below is given, not a copy.
        btn_accept_basemap.setOnClickListener(v->{mListener.onListFragmentInteraction(mapItemList);});

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new MapRecyclerViewAdapter(mapItemList, mListener, btn_accept_basemap,mId));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onCreateView, so mListener is already set when the
        // adapter is built; a host without the interface fails here, before any view exists.
        if (context instanceof FragmentListenersMA) {
            mListener = (FragmentListenersMA) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The click lambda reads this field when clicked rather than keeping its own copy, while
        // the adapter received the reference when the view was created.
        mListener = null;
    }
}
