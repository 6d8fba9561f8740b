/*
 * Shows a single-choice list built from a string array passed in the arguments, with the field
 * name itself as the header. A tap hands the position, field name and full array back to the host
 * through FragmentListeners.oAS_KatasterAuswahlListView. The fragment does not interpret or store
 * the choice itself.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.adapter.ListViewAdapterKataster;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListeners;

import java.util.Arrays;

public class AuswahlKatasterFragment extends Fragment {

    private String fieldName;
    /**
     * Without arguments, this one-element default array is what the list shows.
     */
    private String[] allValues = new String[1];
    private String value;
    private TextView ueberschrift;
    private FragmentListeners mCallback;

    public AuswahlKatasterFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (FragmentListeners) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersLA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The argument keys are case-sensitive: "Field_Name", "All_Values" and "Value".
            fieldName = getArguments().getString("Field_Name");
            allValues = getArguments().getStringArray("All_Values");
            value = getArguments().getString("Value");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kataster, null);
        try {
            ListView listView = view.findViewById(R.id.list_view_auswahl_kataster);
            ueberschrift = view.findViewById(R.id.ueberschrift_auswahl_login);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            ListViewAdapterKataster listViewAdapter = new ListViewAdapterKataster(getContext(), Arrays.asList(allValues));
            // The adapter's getPosition finds the current value, and the list scrolls to it.
            // Unlike the other selection list, no row is highlighted here.
            int pos = listViewAdapter.getPosition(value);
            listView.setAdapter(listViewAdapter);
            listView.setSelection(pos);

            setUeberschrift();
            listView.setOnItemClickListener((parent, v, position, id) -> {
                // The whole array is passed back with the position, so the host can look up the
                // chosen entry itself.
                mCallback.oAS_KatasterAuswahlListView(position,fieldName, allValues);
            });

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return view;

    }

    /**
     * Needs ueberschrift, which is only assigned in onCreateView just before this call.
     */
    private void setUeberschrift() {
        ueberschrift.setText(fieldName);
    }
}
