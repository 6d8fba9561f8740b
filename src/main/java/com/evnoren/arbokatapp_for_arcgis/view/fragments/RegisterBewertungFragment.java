/*
 * Shows and edits the assessment tab of the selected tree: values come from the CSelectedBaum
 * singleton, and ControlFelder supplies the titles and decides which optional fields are active,
 * typed directly, or required. Edits return to the host activity through mCallback. Code-list
 * fields open a value chooser through showCodeValues. Free-text fields write through updateValue
 * when they lose focus, but only if their text differs from the matching old_ snapshot and a tree
 * graphic is selected. After each load or change, setRequiredFields marks empty required views and
 * mCallback.checkRequiredFields lets the host recheck them. The order is onAttach (sets
 * mCallback), then onCreateView (finds views, wires listeners, calls setText), and onResume
 * reloads the values again.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.CheckUserPermission;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;
import com.evnoren.arbokatapp_for_arcgis.view.ArbokatEditText;

/**
 * Fragment für die Registerkarte Bewertung
 */
public class RegisterBewertungFragment extends Fragment {

    //User View
    private TextView vitalitaet, physiologie, sicherheitserwartung, sonstiges, title_vitalitaet,
            title_physiologie, title_pflanzjahr, title_se, title_sonstiges;
    /**
     * The planting year is the only one of the main assessment values typed directly; vitality,
     * physiology and safety expectation are plain TextViews filled from the tree and changed
     * through the chooser.
     */
    private ArbokatEditText pflanzjahr;

    //Optionale Freifelder der Baumbewertung
    private LinearLayout bw01_Layout;
    /**
     * These layouts are made visible by setzFelder_Bewertung when ControlFelder marks the field
     * active; nothing in this class hides them again.
     */
    private LinearLayout bw02_Layout;
    private TextView bw01_Headline;
    private TextView bw02_Headline;
    /**
     * Whether bw01 and bw02 take typed input or act as chooser buttons is decided once per
     * onCreateView from ControlFelder.isEditText.
     */
    private ArbokatEditText bw01;
    private ArbokatEditText bw02;

    //Optionale Freifelder der Sonstiges
    private LinearLayout so01_Layout;
    private LinearLayout so02_Layout;
    private LinearLayout so03_Layout;
    private TextView so01_Headline;
    private TextView so02_Headline;
    private TextView so03_Headline;
    /**
     * Like bw01 and bw02, each of these is either a typed field or a chooser button, fixed in
     * onCreateView.
     */
    private ArbokatEditText so01;
    private ArbokatEditText so02;
    private ArbokatEditText so03;

    // Die Interfaces, die zur Kommunikation mit der Main dient
    private FragmentListenersMA mCallback;

    //Aktuelle Werte des Baumes
    private String bewertung_Vitalitaet = "";
    /**
     * These caches hold the last loaded codes; the click handlers pass them to showCodeValues as
     * the current value, so the chooser sees what setText or updateTextBewertung last read, not
     * what the TextView may show.
     */
    private String bewertung_Physiologie = "";
    private String pflanzjahr_text = "";
    private String se_text = "";

    //Alte Werte, um Änderungen beim Verlassen eines Feldes zu erkennen
    private String old_pflanzjahr = "";
    /**
     * Kept so setRequiredFields can remove the watcher it registered on an earlier call before
     * adding a new one.
     */
    private TextWatcher pflanzjahrWatcher;
    /**
     * Each old_ snapshot is written only by setzFelder_Bewertung or setzFelder_Sonstiges when the
     * field is active, and is compared with the field text on focus loss to decide whether
     * updateValue runs; an inactive field keeps its snapshot at "".
     */
    private String old_bw01 = "";
    private String old_bw02 = "";
    private String old_so01 = "";
    private String old_so02 = "";
    private String old_so03 = "";

    /**
     * Erstelle eine neue Instanz des Fragments
     */
    public static RegisterBewertungFragment newInstance() {
        // No arguments or Bundle are set; all data is read from the CSelectedBaum and
        // ControlFelder singletons when the views are filled.
        return new RegisterBewertungFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast needs the host to be MainActivity; with any other host the cast fails and the
        // rethrown exception ends the attach, so mCallback is never null once views exist.
        try {
            //Die Listener werden von der Main Activity bereitgestellt
            mCallback = (MainActivity) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onResume() {
        // Reloads from CSelectedBaum on every resume, so the planting-year text and old_pflanzjahr
        // are reset to the stored value.
        super.onResume();
        //Aktualisiere die View
        setText();
    }

    /**
     * Views must be found before the listeners are wired and before setText runs, because setText
     * writes straight into these fields; setTitle and setText come last for that reason.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Layout inflaten
        View rootView = inflater.inflate(R.layout.register_bewertung, null);

        //View Komponenten initialisieren
        vitalitaet = rootView.findViewById(R.id.vitalitaet);
        physiologie = rootView.findViewById(R.id.physiologie);
        pflanzjahr = rootView.findViewById(R.id.pflanzjahr);
        sicherheitserwartung = rootView.findViewById(R.id.sicherheitserwartung);
        sonstiges = rootView.findViewById(R.id.sonstiges);
        title_vitalitaet = rootView.findViewById(R.id.title_vitalitaet);
        title_physiologie = rootView.findViewById(R.id.title_physiologie);
        title_pflanzjahr = rootView.findViewById(R.id.title_pflanzjahr);
        title_se = rootView.findViewById(R.id.title_se);
        title_sonstiges = rootView.findViewById(R.id.ueberschrift_sonstiges);

        // optionale Freifelder der Baumbewertung
        bw01_Layout = rootView.findViewById(R.id.zfeld1_physiologie_layout);
        bw02_Layout = rootView.findViewById(R.id.zfeld2_physiologie_layout);

        bw01_Headline = rootView.findViewById(R.id.bw01_headline);
        bw02_Headline = rootView.findViewById(R.id.bw02_Headline);
        bw01 = rootView.findViewById(R.id.bw01_edittext);
        bw02 = rootView.findViewById(R.id.bw02_edittext);

        // optionale Freifelder der Sonstiges
        so01_Layout = rootView.findViewById(R.id.so01_layout);
        so02_Layout = rootView.findViewById(R.id.so02_layout);
        so03_Layout = rootView.findViewById(R.id.so03_layout);

        so01_Headline = rootView.findViewById(R.id.so01_headline);
        so02_Headline = rootView.findViewById(R.id.so02_headline);
        so03_Headline = rootView.findViewById(R.id.so03_headline);
        so01 = rootView.findViewById(R.id.so01_edittext);
        so02 = rootView.findViewById(R.id.so02_edittext);
        so03 = rootView.findViewById(R.id.so03_edittext);

        //Setze Listeners
        rootView.findViewById(R.id.vitalitaet_layout).setOnClickListener(CheckUserPermission.addOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIEvents.closeKeyboard(rootView);
                // Passes the cached code bewertung_Vitalitaet rather than the displayed text as
                // the currently selected value.
                mCallback.showCodeValues(FieldNames.vitalitaet, bewertung_Vitalitaet);
            }
        }));

        // Same pattern as vitality, with bewertung_Physiologie as the current value.
        rootView.findViewById(R.id.physiologie_layout).setOnClickListener(CheckUserPermission.addOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIEvents.closeKeyboard(rootView);
                mCallback.showCodeValues(FieldNames.physiologie, bewertung_Physiologie);
            }
        }));


        // Same pattern for the safety expectation, passing se_text.
        rootView.findViewById(R.id.se_layout).setOnClickListener(CheckUserPermission.addOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIEvents.closeKeyboard(rootView);
                mCallback.showCodeValues(FieldNames.sicherheitserwartung, se_text);
            }
        }));

        // Sonstiges has no cached field, so its click passes the text currently shown in the view.
        sonstiges.setOnClickListener(CheckUserPermission.addOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIEvents.closeKeyboard(rootView);
                mCallback.showCodeValues(FieldNames.sonstiges, sonstiges.getText().toString());
            }
        }));


        //Pflanzjahr
        //Setze das Pflanzjahr. Abgefangen wird das Schließen der Tastatur durch Drücken der Enter Taste.
        CheckUserPermission.checkView(pflanzjahr);

        // Closes the keyboard on any editor action; returning false leaves the default action
        // handling in place.
        pflanzjahr.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                UIEvents.closeKeyboard(v);
                return false;
            }
        });

        //Listener des Pflanzjahres. Der Listener triggert sobald der User das Textfeld verlässt
        //Danach wird eine Callback Funktion in der Main getriggert, wenn der neue Wert ungleich des alten Wertes ist
        pflanzjahr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // Writing happens only on focus loss, not on each keystroke, so one edit session
                // gives at most one updateValue.
                if (!hasFocus) {
                    //Der Cursor hat den Empfang des Edittextes verloren.
                    //Dementsprechend wird der neue Wert geschrieben und der Zustand geprüft
                    String newValue = pflanzjahr.getText().toString();
                    // The untrimmed text is compared with old_pflanzjahr but the trimmed text is
                    // what gets converted; e.g. with old "1990", typing "1995" and leaving writes
                    // the converted 1995 and then asks the host to recheck required fields. With
                    // no selected graphic nothing is written.
                    if (!newValue.equals(old_pflanzjahr) && CSelectedBaum.getInstance().getGraphic() != null) {
                        mCallback.updateValue(FieldNames.jahr_pflanzung, CUtil.makeObjectToInt(pflanzjahr.getText().toString().trim()));
                        //Prüfe, ob sobald der Wert des Punktes gändert wird, ein Pflichtfeld gesetzt werden muss
                        mCallback.checkRequiredFields();
                    }
                }
            }
        });

        //Sonstiges
        CheckUserPermission.checkView(sonstiges);

        //BW01
        if (ControlFelder.getInstance().isEditText(FieldNames.bw01)) {
            // Editable branch: the permission check applies to the view and setListenersZFelder
            // adds the key, filter, watcher and focus-loss write handling.
            CheckUserPermission.checkView(bw01);
            setListenersZFelder(bw01, FieldNames.bw01);
        } else {
            //Das Feld ist nicht editierbar; ein Klick zeigt die auswählbaren Werte an
            bw01.setFocusable(false);
            // With focus disabled this field never gets the focus-loss write; its shown text
            // changes only when setText or updateZFelderByKey writes it, e.g. after the chooser
            // sets a value.
            bw01.setCursorVisible(false);
            bw01.setClickable(true);
            bw01.setOnClickListener(CheckUserPermission.addOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIEvents.closeKeyboard(rootView);
                    // The displayed text is passed as the current value, since these fields have
                    // no cached code.
                    mCallback.showCodeValues(FieldNames.bw01, bw01.getText().toString());
                }
            }));
        }

        //BW02
        if (ControlFelder.getInstance().isEditText(FieldNames.bw02)) {
            //Wie von anderen Benutzereingaben bekannt wird zu jeder Veränderung des User Input geprüft, ob noch ein Pflichtfeld zu setzen ist
            CheckUserPermission.checkView(bw02);
            // Same listener set as bw01, keyed by FieldNames.bw02 so the focus-loss check compares
            // against old_bw02.
            setListenersZFelder(bw02, FieldNames.bw02);
        } else {
            //Das Feld ist nicht editierbar; ein Klick zeigt die auswählbaren Werte an
            bw02.setFocusable(false);
            bw02.setCursorVisible(false);
            bw02.setClickable(true);
            bw02.setOnClickListener(CheckUserPermission.addOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIEvents.closeKeyboard(sonstiges);
                    mCallback.showCodeValues(FieldNames.bw02, bw02.getText().toString());
                }
            }));
        }

        //SO01
        if (ControlFelder.getInstance().isEditText(FieldNames.so01)) {
            // Editable branch for so01; the focus-loss check compares against old_so01.
            CheckUserPermission.checkView(so01);
            setListenersZFelder(so01, FieldNames.so01);
        } else {
            //Das Feld ist nicht editierbar; ein Klick zeigt die auswählbaren Werte an
            so01.setFocusable(false);
            so01.setCursorVisible(false);
            so01.setClickable(true);
            so01.setOnClickListener(CheckUserPermission.addOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIEvents.closeKeyboard(sonstiges);
                    mCallback.showCodeValues(FieldNames.so01, so01.getText().toString());
                }
            }));
        }

        //SO02
        if (ControlFelder.getInstance().isEditText(FieldNames.so02)) {
            // Editable branch for so02, compared against old_so02.
            CheckUserPermission.checkView(so02);
            setListenersZFelder(so02, FieldNames.so02);
        } else {
            //Das Feld ist nicht editierbar; ein Klick zeigt die auswählbaren Werte an
            so02.setFocusable(false);
            so02.setCursorVisible(false);
            so02.setClickable(true);
            so02.setOnClickListener(CheckUserPermission.addOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIEvents.closeKeyboard(sonstiges);
                    mCallback.showCodeValues(FieldNames.so02, so02.getText().toString());
                }
            }));
        }

        //SO03
        if (ControlFelder.getInstance().isEditText(FieldNames.so03)) {
            // Editable branch for so03, compared against old_so03.
            CheckUserPermission.checkView(so03);
            setListenersZFelder(so03, FieldNames.so03);
        } else {
            //Das Feld ist nicht editierbar; ein Klick zeigt die auswählbaren Werte an
            so03.setFocusable(false);
            so03.setCursorVisible(false);
            so03.setClickable(true);
            so03.setOnClickListener(CheckUserPermission.addOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIEvents.closeKeyboard(sonstiges);
                    mCallback.showCodeValues(FieldNames.so03, so03.getText().toString());
                }
            }));
        }


        //Setze die Überschriften
        setTitle();

        //Setze die Datenbankwerte in die View Komponenten ein
        setText();

        // The returned view is the one whose fields were filled by setText above.
        return rootView;
    }

    /**
     * Setzt je nach Startbedingung (Datenbankwert) des Fragments den Text der View Elemente
     */
    public void setText() {
        // Nothing is written while no tree graphic is selected, so the views keep their previous
        // or layout default text.
        try {
            //Bevor die View Elemente geschrieben werden ist zu prüfen, ob es einen Baum gibt
            if (CSelectedBaum.getInstance().getGraphic() != null) {
                //Vitalitaet
                bewertung_Vitalitaet = CSelectedBaum.getInstance().getVitalitaet();
                //Physiologie
                bewertung_Physiologie = CSelectedBaum.getInstance().getPhysiologie();
                //Pflanzjahr
                pflanzjahr_text = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getPflanzjahr());
                //SE
                se_text = CSelectedBaum.getInstance().getSicherheitserwartung();

                // The caches are filled first and then copied into the views, so click handlers
                // and views agree after this point.
                vitalitaet.setText(bewertung_Vitalitaet);
                physiologie.setText(bewertung_Physiologie);
                pflanzjahr.setText(pflanzjahr_text);
                // Storing the loaded text as the snapshot means the next focus loss writes only a
                // user change. The setText just above already fired pflanzjahrWatcher, if one
                // exists, while old_pflanzjahr still held the previous value; e.g. loading "2001"
                // over "1990" makes it call checkRequiredFields.
                old_pflanzjahr = pflanzjahr_text;
                sicherheitserwartung.setText(se_text);
                // Sonstiges is read straight from the tree without a cache field.
                sonstiges.setText(CSelectedBaum.getInstance().getSonstiges());

                //Aktiviere, wenn nötig, die optionalen Freifelder an der View
                setzFelder_Bewertung();
                // Only active optional fields are filled and made visible; inactive ones keep
                // their layout visibility and are not refreshed.
                setzFelder_Sonstiges();


                //Prüfe ob ein Text gesetzt wurde und passe den Hint an
                setRequiredFields();
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so a failure part way leaves the earlier
            // views updated and the later ones unchanged.
            ExceptionController.logException(e);
        }
    }

    /**
     * Setze die Aliaswerte
     */
    private void setTitle() {
        // Titles come from the configured field aliases and are set once per onCreateView, not on
        // each reload.
        title_vitalitaet.setText(ControlFelder.getInstance().getAlias(FieldNames.vitalitaet));
        title_physiologie.setText(ControlFelder.getInstance().getAlias(FieldNames.physiologie));
        title_pflanzjahr.setText(ControlFelder.getInstance().getAlias(FieldNames.jahr_pflanzung));
        title_se.setText(ControlFelder.getInstance().getAlias(FieldNames.sicherheitserwartung));
        title_sonstiges.setText(ControlFelder.getInstance().getAlias(FieldNames.sonstiges));
    }

    /**
     * Aktualisiere den View Teil des Blattes Bewertung
     */
    public void updateTextBewertung() {
        //Vitalität
        bewertung_Vitalitaet = CSelectedBaum.getInstance().getVitalitaet();
        //Physiologie
        bewertung_Physiologie = CSelectedBaum.getInstance().getPhysiologie();
        //Pflanzjahr
        pflanzjahr_text = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getPflanzjahr());
        //SE
        se_text = CSelectedBaum.getInstance().getSicherheitserwartung();

        //Setze nun die View Komponenten
        vitalitaet.setText(bewertung_Vitalitaet);
        // Unlike setText this runs without a selected-graphic check and does not touch sonstiges
        // or the optional fields.
        physiologie.setText(bewertung_Physiologie);
        pflanzjahr.setText(pflanzjahr_text);
        sicherheitserwartung.setText(se_text);

        // Local red frames are set first, then the host is asked to recheck required fields across
        // the record.
        setRequiredFields();
        mCallback.checkRequiredFields();
    }


    /**
     * Setze eine Änderung an einem Freifeld
     *
     * @param identifier: der Schlüssel des zu ändernden Feldes
     */
    public void updateZFelderByKey(FieldNames identifier) {
        try {

            // Only the field named by identifier is reloaded from the tree. For an editable field
            // the setText also fires its watcher, which reruns setRequiredFields.
            switch (identifier) {
                case so01:
                    so01.setText(CSelectedBaum.getInstance().getSo01());
                    break;
                case so02:
                    so02.setText(CSelectedBaum.getInstance().getSo02());
                    break;
                case so03:
                    so03.setText(CSelectedBaum.getInstance().getSo03());
                    break;
                case bw01:
                    bw01.setText(CSelectedBaum.getInstance().getBw01());
                    break;
                case bw02:
                    bw02.setText(CSelectedBaum.getInstance().getBw02());
                    break;
                default:
                    // Any other key, e.g. vitalitaet, changes no text here, but the required-field
                    // checks below still run.
                    break;
            }
            //Prüfe, ob gegebenenfalls ein roter Frame in die View gesetzt werden muss
            setRequiredFields();
            // The host check follows the local marks so both reflect the text just written.
            mCallback.checkRequiredFields();

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Prüfe ob Freifelder in der Bewertung geschrieben werden müssen / Den Input bekommen sollen
     */
    private void setzFelder_Bewertung() {
        try {
            String tmpField;
            // Each active field gets its alias title, becomes visible, and is filled; tmpField is
            // reused so the same string goes into both the view and the snapshot.
            if (ControlFelder.getInstance().isAktiv(FieldNames.bw01)) {
                bw01_Headline.setText(ControlFelder.getInstance().getAlias(FieldNames.bw01));
                tmpField = CSelectedBaum.getInstance().getBw01();
                bw01_Layout.setVisibility(View.VISIBLE);
                bw01.setText(tmpField);
                // The snapshot equals the loaded text, so a later focus loss without edits does
                // not write.
                old_bw01 = tmpField;
            }

            if (ControlFelder.getInstance().isAktiv(FieldNames.bw02)) {
                bw02_Headline.setText(ControlFelder.getInstance().getAlias(FieldNames.bw02));
                tmpField = CSelectedBaum.getInstance().getBw02();
                bw02_Layout.setVisibility(View.VISIBLE);
                bw02.setText(tmpField);
                old_bw02 = tmpField;
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }


    /**
     * Prüfe ob Freifelder in "Sonstiges" geschrieben werden/ Den Input bekommen sollen
     */
    private void setzFelder_Sonstiges() {

        try {
            String tmpField;

            // Same steps as the assessment fields: alias title, visibility, text and snapshot for
            // each active field.
            if (ControlFelder.getInstance().isAktiv(FieldNames.so01)) {
                so01_Headline.setText(ControlFelder.getInstance().getAlias(FieldNames.so01));
                tmpField = CSelectedBaum.getInstance().getSo01();
                so01_Layout.setVisibility(View.VISIBLE);
                so01.setText(tmpField);
                // Loaded text becomes the baseline for the focus-loss comparison of so01.
                old_so01 = tmpField;
            }

            if (ControlFelder.getInstance().isAktiv(FieldNames.so02)) {
                so02_Headline.setText(ControlFelder.getInstance().getAlias(FieldNames.so02));
                tmpField = CSelectedBaum.getInstance().getSo02();
                so02_Layout.setVisibility(View.VISIBLE);
                so02.setText(tmpField);
                // Baseline for so02.
                old_so02 = tmpField;
            }

            if (ControlFelder.getInstance().isAktiv(FieldNames.so03)) {
                so03_Headline.setText(ControlFelder.getInstance().getAlias(FieldNames.so03));
                tmpField = CSelectedBaum.getInstance().getSo03();
                so03_Layout.setVisibility(View.VISIBLE);
                so03.setText(tmpField);
                // Baseline for so03.
                old_so03 = tmpField;
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Setze bzw. entferne die roten Rahmen von View Elementen
     */
    private void setRequiredFields() {

        // Each required field is marked only by whether its shown text is empty; e.g. "" passes
        // true and " " passes false, since no trimming is done.
        if (ControlFelder.getInstance().isRequiredField(FieldNames.vitalitaet)) {
            UIEvents.setRequiredView(vitalitaet, vitalitaet.getText().toString().isEmpty());
        }

        if (ControlFelder.getInstance().isRequiredField(FieldNames.physiologie)) {
            UIEvents.setRequiredView(physiologie, physiologie.getText().toString().isEmpty());
        }

        if (ControlFelder.getInstance().isRequiredField(FieldNames.sicherheitserwartung)) {
            UIEvents.setRequiredView(sicherheitserwartung, sicherheitserwartung.getText().toString().isEmpty());
        }

        if (ControlFelder.getInstance().isRequiredField(FieldNames.jahr_pflanzung)) {
            // Only when the planting year is required does it get a watcher, so marking then
            // follows each keystroke instead of waiting for the next full check.
            UIEvents.setRequiredView(pflanzjahr, pflanzjahr.getText().toString().isEmpty());

            //Beobachte Änderungen im Text, wenn Pflichtfeld gesetzt ist
            // The watcher of an earlier call is removed first, so only one is registered.
            pflanzjahr.removeTextChangedListener(pflanzjahrWatcher);
            pflanzjahr.addTextChangedListener(pflanzjahrWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Requirement is re-read from ControlFelder on every change rather than
                    // assumed from when the watcher was added.
                    if (ControlFelder.getInstance().isRequiredField(FieldNames.jahr_pflanzung)) {
                        UIEvents.setRequiredView(pflanzjahr, pflanzjahr.getText().toString().isEmpty());
                    }
                    // The host check runs only while the text differs from the loaded value;
                    // typing back to exactly "1990" after loading "1990" skips the call.
                    if (!s.toString().equals(old_pflanzjahr))
                        mCallback.checkRequiredFields();
                }
            });
        }

        // The optional fields are checked by their shown text whether or not their layout is
        // visible.
        if (ControlFelder.getInstance().isRequiredField(FieldNames.bw01)) {
            UIEvents.setRequiredView(bw01, bw01.getText().toString().isEmpty());
        }

        if (ControlFelder.getInstance().isRequiredField(FieldNames.bw02)) {
            UIEvents.setRequiredView(bw02, bw02.getText().toString().isEmpty());
        }

        if (ControlFelder.getInstance().isRequiredField(FieldNames.sonstiges)) {
            UIEvents.setRequiredView(sonstiges, sonstiges.getText().toString().isEmpty());
        }


        if (ControlFelder.getInstance().isRequiredField(FieldNames.so01)) {
            UIEvents.setRequiredView(so01, so01.getText().toString().isEmpty());
        }

        if (ControlFelder.getInstance().isRequiredField(FieldNames.so02)) {
            UIEvents.setRequiredView(so02, so02.getText().toString().isEmpty());
        }

        if (ControlFelder.getInstance().isRequiredField(FieldNames.so03)) {
            UIEvents.setRequiredView(so03, so03.getText().toString().isEmpty());
        }

    }

    /**
     * Setze Listener für die Freifelder der Bewertung
     *
     * @param mZFeld:     View Element
     * @param fieldNames: Name, um Änderungen beim Blurren nachvollziehen zu können
     */
    private void setListenersZFelder(final EditText mZFeld, final FieldNames fieldNames) {
        // Enter closes the keyboard and is consumed, so no line break is inserted; every other key
        // returns false and is handled normally.
        mZFeld.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        UIEvents.closeKeyboard(mZFeld);
                        return true;
                }
                return false;
            }
        });

        //Begrenze die Eingabe auf 255 Zeichen
        mZFeld.setFilters(UIEvents.getInputFilter(255));

        //Ausblenden bei Bestätigen der Eingabe (keine neue Zeile)
        mZFeld.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returning true consumes every editor action after closing the keyboard.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                UIEvents.closeKeyboard(mZFeld);
                return true;
            }
        });

        //Wie von anderen Benutzereingaben bekannt wird zu jeder Veränderung des User Input geprüft, ob noch ein Pflichtfeld zu setzen ist
        mZFeld.addTextChangedListener(new TextWatcher() {
            // Any text change, whether typed or written by setText or updateZFelderByKey, reruns
            // the full setRequiredFields; when the planting year is required that also replaces
            // pflanzjahrWatcher each time.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setRequiredFields();
            }
        });

        // The write happens on focus loss, mirroring the planting-year handling but without a
        // following checkRequiredFields call.
        mZFeld.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (!hasFocus) {
                    //Der Cursor hat den Empfang des Edittextes verloren
                    boolean updatePossible;
                    // The switch picks the snapshot belonging to this field; each case also needs
                    // a selected tree graphic.
                    switch (fieldNames) {
                        case so01:
                            updatePossible = !mZFeld.getText().toString().equals(old_so01) && CSelectedBaum.getInstance().getGraphic() != null;
                            break;
                        case so02:
                            updatePossible = !mZFeld.getText().toString().equals(old_so02) && CSelectedBaum.getInstance().getGraphic() != null;
                            break;
                        case so03:
                            updatePossible = !mZFeld.getText().toString().equals(old_so03) && CSelectedBaum.getInstance().getGraphic() != null;
                            break;
                        case bw01:
                            updatePossible = !mZFeld.getText().toString().equals(old_bw01) && CSelectedBaum.getInstance().getGraphic() != null;
                            break;
                        case bw02:
                            updatePossible = !mZFeld.getText().toString().equals(old_bw02) && CSelectedBaum.getInstance().getGraphic() != null;
                            break;
                        // Any key other than the five optional fields never writes.
                        default:
                            //Dann nicht machen
                            updatePossible = false;
                            break;
                    }
                    // Comparison uses the untrimmed text but the trimmed text is written; e.g. old
                    // "abc" and text "abc " differ, so "abc" is written.
                    if (updatePossible) {
                        //Aktiviere den Callback (der neue Wert darf gespeichert werden)
                        mCallback.updateValue(fieldNames, mZFeld.getText().toString().trim());
                    }
                }
            }
        });
    }
}
