/*
 * Shows the fetched Kontrollvorgang items as a selectable list and reports the user's actions to
 * the hosting activity through FragmentListeners. A caller hands the items over with
 * createSelectKontrollgebiet and may set selectKatasterText before the view is built. onCreateView
 * sorts the shared list by name, regroups it by status (0, then any status other than 0, 1 or 2,
 * then 1, then 2) and gives it to a SelectKontrollgebietAdapter. Tapping the cadastre label or
 * calling showButton forwards to the callback, so both need onAttach to have run first.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.adapter.SelectKontrollgebietAdapter;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListeners;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.KontrollvorgangItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listet alle Kontrollvorgänge zur Auswahl auf.
 */
public class AuswahlKontrollvorgangFragment extends Fragment {

    private FragmentListeners mCallback;
    private List<KontrollvorgangItem> kontrollvorgangItemList_0 = new ArrayList<>();
    private List<KontrollvorgangItem> kontrollvorgangItemList_1= new ArrayList<>();
    private List<KontrollvorgangItem> kontrollvorgangItemList_2= new ArrayList<>();
    private List<KontrollvorgangItem> kontrollvorgangItemList_3= new ArrayList<>();
    private List<KontrollvorgangItem> kontrollvorgangItemList_all= new ArrayList<>();
    /**
     * Optional label text that must be set before onCreateView to appear; if it is null, the label
     * keeps the text from the layout.
     */
    public String selectKatasterText;



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (FragmentListeners) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListeners");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_kontrollvorgang, null);

        try {
            LinearLayout layout = view.findViewById(R.id.kontrollgebiet_layout);
            ListView listView = view.findViewById(R.id.listview_kontrollgebiet);
            final TextView selKatasterText = view.findViewById(R.id.selectedKataster);
            // Reports whatever text the label shows when tapped, not the field value, so it works
            // even when selectKatasterText was never set.
            selKatasterText.setOnClickListener(view1 -> mCallback.oAS_SelectKatastername(selKatasterText.getText().toString()));

            if(selectKatasterText != null) selKatasterText.setText(selectKatasterText);


            // Sorting before the status split keeps every status group in name order, because each
            // item is appended to its group in sorted sequence.
            Collections.sort(kontrollvorgangItemList_all, (o1, o2) -> o1.getName().compareTo(o2.getName()));

            // A view built again for the same fragment starts from empty status lists.
            kontrollvorgangItemList_0.clear();
            kontrollvorgangItemList_1.clear();
            kontrollvorgangItemList_2.clear();
            kontrollvorgangItemList_3.clear();
            // Any status that is not 0, 1 or 2 falls into list 3.
            for(KontrollvorgangItem item : kontrollvorgangItemList_all) {
                if (item.getStatus() == 0) kontrollvorgangItemList_0.add(item);
                else if (item.getStatus() == 1) kontrollvorgangItemList_1.add(item);
                else if (item.getStatus() == 2) kontrollvorgangItemList_2.add(item);
                else kontrollvorgangItemList_3.add(item);
            }

            // Refills the same list object in group order 0, 3, 1, 2. For example, statuses [2, 0,
            // 7, 1] come out as 0, 7, 1, 2.
            kontrollvorgangItemList_all.clear();
            kontrollvorgangItemList_all.addAll(kontrollvorgangItemList_0);
            kontrollvorgangItemList_all.addAll(kontrollvorgangItemList_3);
            kontrollvorgangItemList_all.addAll(kontrollvorgangItemList_1);
            kontrollvorgangItemList_all.addAll(kontrollvorgangItemList_2);

            if (kontrollvorgangItemList_all != null) {
                SelectKontrollgebietAdapter selectKontrollgebietAdapter = new SelectKontrollgebietAdapter(getContext(), kontrollvorgangItemList_all);
                listView.setAdapter(selectKontrollgebietAdapter);
                layout.setVisibility(View.VISIBLE);
            }


        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return view;
    }


    /**
     * Übernehmen der abgerufenen Liste
     * @param kontrollvorgangItems
     */
    public void createSelectKontrollgebiet(List<KontrollvorgangItem> kontrollvorgangItems){
        // Keeps the caller's list object rather than a copy, so the sorting and regrouping in
        // onCreateView change that list too.
        this.kontrollvorgangItemList_all = kontrollvorgangItems;
    }

    /**
     * Passes the method code straight to the host activity.
     */
    public void showButton(int method){
        mCallback.oAS_SelectKontrollgebiet_ButtonClick(method);

    }


}
