/*
 * Edits the number and plaque of the currently selected tree and sends the trimmed values to the
 * host. Field labels come from ControlFelder aliases and the initial values from CSelectedBaum.
 * The save click converts the number text with CUtil and calls oAS_EditNummerFragment. For fields
 * that ControlFelder marks as required, text watchers and an initial check flag empty input
 * through UIEvents.setRequiredView.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;
import com.evnoren.arbokatapp_for_arcgis.view.ArbokatEditText;

public class EditNummerFragment extends Fragment {


    private FragmentListenersMA mCallback;


    public EditNummerFragment() {
        // Required empty public constructor
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Hosts must implement FragmentListenersMA; otherwise attaching throws a
            // ClassCastException that names the context.
            mCallback = (FragmentListenersMA) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_nummer, container, false);

        //Setting Title
        TextView title = view.findViewById(R.id.header_txt);
        title.setText(ResourceProvider.getString(R.string.title_nummer));

        TextView title_nummer = view.findViewById(R.id.title_nummer);
        TextView title_plakette = view.findViewById(R.id.title_plakette);

        ArbokatEditText nummer = view.findViewById(R.id.nummer);
        ArbokatEditText plakette = view.findViewById(R.id.plakette);


        // Labels use the configured field aliases rather than fixed strings.
        title_nummer.setText(ControlFelder.getInstance().getAlias(FieldNames.nummer));
        title_plakette.setText(ControlFelder.getInstance().getAlias(FieldNames.plakette));

        // CUtil turns the stored long number into text for display; the same text is parsed back
        // with CUtil.makeObjectToLong on save.
        nummer.setText(CUtil.getStringRepresentationOfLong(CSelectedBaum.getInstance().getNummer()));
        plakette.setText(CSelectedBaum.getInstance().getPlakette());

        Button button_speichern = view.findViewById(R.id.button_speichern);
        button_speichern.setOnClickListener((b) -> {
            // Both values are trimmed before they reach the callback, so leading and trailing
            // spaces are not passed on.
            long nummerValue = CUtil.makeObjectToLong(nummer.getText().toString().trim());
            String plaketteValue = plakette.getText().toString().trim();
            mCallback.oAS_EditNummerFragment(nummerValue, plaketteValue);
        });

        // make frame for required field
        nummer.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit and passes isEmpty either way, so the required frame
                // appears when the field is cleared and disappears once text is typed again.
                if (ControlFelder.getInstance().isRequiredField(FieldNames.nummer)) {
                    boolean isEmpty = nummer.getText().toString().isEmpty();
                    UIEvents.setRequiredView(nummer, isEmpty);
                }
            }
        });

        plakette.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Applies the same rule as the number watcher, here for the plaque field.
                if (ControlFelder.getInstance().isRequiredField(FieldNames.plakette)) {
                    boolean isEmpty = plakette.getText().toString().isEmpty();
                    UIEvents.setRequiredView(plakette, isEmpty);
                }
            }
        });



        // The watchers are added after setText, so the prefilled values never trigger them. This
        // block therefore marks a required field that starts empty; it only sets the marker, and
        // clearing it is left to the watchers.
        if (ControlFelder.getInstance().isRequiredField(FieldNames.nummer)) {
            boolean isEmpty = nummer.getText().toString().isEmpty();
            if (isEmpty) {
                UIEvents.setRequiredView(nummer, true);
            }
        }

        if (ControlFelder.getInstance().isRequiredField(FieldNames.plakette)) {
            boolean isEmpty = plakette.getText().toString().isEmpty();
            if (isEmpty) {
                UIEvents.setRequiredView(plakette, true);
            }
        }



        // Both edit fields get the key handling that UIEvents provides.
        UIEvents.setOnKeyListener(nummer);
        UIEvents.setOnKeyListener(plakette);

        return view;
    }


}
