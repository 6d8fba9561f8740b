/*
 * Collects contact details for a demo-version request on the login screen and passes them to the
 * host once a consent checkbox is ticked and the form validates. onAttach keeps the LoginActivity
 * host as FragmentListenersLA. onCreateView fills the salutation spinner, wires the privacy text
 * to open the privacy dialog, and installs the send handler through the checkbox listener. The
 * host receives salutation, institution, first name, last name and e-mail in one call.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.LoginActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersLA;

public class DemoversionFragment extends Fragment {



    private FragmentListenersLA mCallback;


    public DemoversionFragment() {
        // Required empty public constructor
    }


    // Container Activity must implement this interface
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is to LoginActivity, so only that activity can host this fragment; any
            // other context ends in the rethrown ClassCastException.
            mCallback = (LoginActivity)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersLA");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_demoversion, null);


        //dialog text
        TextView a_datenschutz_text = view.findViewById(R.id.a_datenschutz_text);
        a_datenschutz_text.setOnClickListener((btn) -> {
            mCallback.oAS_ShowADatenschutz();

        });


        //checkbox
        CheckBox agree = view.findViewById(R.id.checkBox_agree);

        //EditText field
        EditText institution = view.findViewById(R.id.institution);
        EditText vorname = view.findViewById(R.id.vorname);
        EditText nachname = view.findViewById(R.id.nachname);
        EditText email = view.findViewById(R.id.email);

        //Button
        Button senden_button = view.findViewById(R.id.senden_button);

        //Spinner
        Spinner spinner = view.findViewById(R.id.anrede_spinner);
        // The salutation choices come from the anrede string array, and the dropdown uses the
        // platform's standard dropdown item layout.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(CContext.getContext(), R.array.anrede, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);



        // Checking the box enables and colors the button and attaches the submit handler;
        // unchecking disables it, grays it and detaches the handler.
        agree.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if(isChecked ){
                senden_button.setEnabled(true);
                UIEvents.setBackgroundColor(senden_button, R.color.colorPrimaryDark);
                senden_button.setOnClickListener((v)->{

                    //get spinner value
                    String anrede = spinner.getSelectedItem().toString();

                    //get editText value
                    String institution_str = institution.getText().toString();
                    String vorname_str = vorname.getText().toString();
                    String nachname_str = nachname.getText().toString();
                    String email_str = email.getText().toString();


                    // Institution is optional. First name, last name and e-mail are required, and
                    // each empty one gets its own error. The e-mail format is checked only when
                    // all three are filled: with an empty first name and the e-mail "abc", only
                    // the first-name error appears.
                    if(vorname_str.isEmpty() || nachname_str.isEmpty() || email_str.isEmpty()){
                        if(vorname_str.isEmpty()) { vorname.setError("Bitte geben Sie Ihren Vornamen ein");}
                        if(nachname_str.isEmpty()) { nachname.setError("Bitte geben Sie Ihren Nachnamen ein");}
                        if(email_str.isEmpty()) { email.setError("Bitte geben Sie Ihre Email-Adresse ein");}
                    }else if(!Patterns.EMAIL_ADDRESS.matcher(email_str).matches()) {
                        email.setError("Bitte geben Sie eine g\u00fcltige Email-Adresse ein");
                    }else {
                        // Reached only when all required fields are filled and the e-mail matches
                        // Patterns.EMAIL_ADDRESS; the spinner value is the one selected at click
                        // time.
                        mCallback.oAS_DemoversionFragment(anrede, institution_str, vorname_str, nachname_str, email_str);
                    }

                    // The keyboard is closed after every click, whether validation passed or not.
                    UIEvents.closeKeyboard(senden_button);

                });
            }else{
                senden_button.setEnabled(false);
                senden_button.setOnClickListener(null);
                UIEvents.setBackgroundColor(senden_button, (R.color.gray));
            }
        });



        return view;

    }



}
