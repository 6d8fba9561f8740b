/*
 * Shows the privacy statement and, when the user has not yet agreed, a consent checkbox that gates
 * a send button. The send click is forwarded to the host's oAS_DatenschutzFragment, so the host
 * must implement FragmentListeners. The agreement state is read from MainActivity only when
 * CContext reports that activity as current.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListeners;

public class DatenschutzFragment extends Fragment {


    private FragmentListeners mCallback;

    public DatenschutzFragment() {
        // Required empty public constructor
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement FragmentListeners is rethrown as a ClassCastException
            // that names the context.
            mCallback = (FragmentListeners) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListeners");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_datenschutz, container, false);

        //Setting Title
        TextView title = view.findViewById(R.id.header_txt);
        title.setText(ResourceProvider.getString(R.string.menu_icon_datenschutz));

        //checkbox
        CheckBox agree = view.findViewById(R.id.checkBox_agree);

        // Button
        Button senden_button = view.findViewById(R.id.senden_button);


        //if privacy agreed, the check box an botton would not be show
        boolean permission = true;
        // Outside MainActivity permission stays true, so the consent controls are hidden. For
        // example, if CContext.isMA() is false, agreedDatenschutz is never consulted.
        if(CContext.isMA()){ permission = ((MainActivity) CContext.getContext()).agreedDatenschutz(); }
        if(permission){
            agree.setVisibility(View.GONE);
            senden_button.setVisibility(View.GONE);
        }else {


            // The click handler exists only while the box is checked. Checking installs it and
            // sets the dark color; unchecking removes it and grays the button, so an unchecked box
            // leaves no handler to call the host.
            agree.setOnCheckedChangeListener((buttonView, isChecked) -> {

                if (isChecked) {
                    senden_button.setEnabled(true);
                    UIEvents.setBackgroundColor(senden_button, R.color.colorPrimaryDark);
                    senden_button.setOnClickListener((v) -> {
                        mCallback.oAS_DatenschutzFragment();
                    });
                } else {
                    senden_button.setEnabled(false);
                    senden_button.setOnClickListener(null);
                    UIEvents.setBackgroundColor(senden_button, (R.color.gray));
                }
            });
        }



        return view;
    }


}
