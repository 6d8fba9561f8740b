/*
 * Shows and edits one Maßnahme, held as a MassnahmenItem that arrives as JSON in the fragment
 * arguments, with a copy of its loaded state kept for the save callback. onCreateView binds the
 * item's values to the views and turns taps on selection fields into calls on the host activity;
 * values passed back in through setItemAttribute or setArten change only the item. Text typed into
 * the Kommentar and Markierung fields is written straight into the item. An item not opened as new
 * can be marked done, which switches the same views into an execute mode where the Kommentar field
 * holds the Qualität and a date picker sets the execute date, or discarded through a confirm
 * dialog; both paths end in execute_Massnahme on the host. The save button follows isSaveable, and
 * checkRequiredFields re-marks empty required fields after each change.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.item.CheckBoxListItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmenItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;
import com.evnoren.arbokatapp_for_arcgis.view.ArbokatEditText;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * View fields are assigned in onCreateView, and the group and execute views only in their branches
 * there, so setItemAttribute and checkRequiredFields assume that view already exists.
 */
public class MassnahmeFragment extends Fragment {

    /**
     * Host activity, set in onAttach; every selection request, save and execute call goes through
     * it.
     */
    private FragmentListenersMA mCallback;

    private ArbokatEditText kommentar;
    private TextView massnahme;
    private TextView art_b;
    private TextView art_d;
    private TextView dringlichkeit;
    private TextView execute_datum;
    private TextView firma;
    private TextView headline;
    private TextView title_kommentar;
    private TextView hoehenklasse;
    private EditText markierung;
    private Button btn_speichern;
    private Button btn_massnahme_verwerfen;
    private Button btn_add_action_advice;
    private LinearLayout layout_action_advice;
    private LinearLayout layout_afh;
    private LinearLayout layout_execute;
    private CardView card_buttons;
    private ScrollView scrollView;
    /**
     * One entry per action-advice name for the current Maßnahme, index-aligned with the rows in
     * layout_action_advice; the add button and row clicks find items by that index.
     */
    private CheckBoxListItem[] aFHItems;
    /**
     * Edited in place by the watchers, the selection results and the save and execute handlers.
     */
    private MassnahmenItem massnahmenItem;
    /**
     * Copy made in onCreate right after parsing, before any edit, and handed unchanged to the save
     * callback next to the edited item.
     */
    private MassnahmenItem old_massnahmenItem;
    /**
     * Id of the checked category button, starting at radio_baum; setItemAttribute maps it to the
     * Kategorie text when a Maßnahme is chosen.
     */
    private int selected_radio = R.id.radio_baum;

    /**
     * From the arguments; false locks category and Maßnahme and shows the done and discard
     * buttons.
     */
    private boolean isNewMassnahme = false;
    /**
     * Stays true once showExecute() has run, and as a field it outlives a rebuilt view, so
     * onCreateView re-enters execute mode; it decides whether the Kommentar field reads and writes
     * Qualität or Kommentar.
     */
    private boolean showExecute = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes the stored Kommentar (in execute mode the Qualität) back into the field on return,
        // e.g. after setItemAttribute(kommentar, …) changed only the item and not the view.
        if(kommentar != null && massnahmenItem != null) {
            kommentar.setText(showExecute ? massnahmenItem.getQualitaet() : massnahmenItem.getKommentar());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // onCreateView reads massnahmenItem without a null check, so the fragment must be
            // created with the massnahmeItem argument.
            if(getArguments() != null && getArguments().containsKey("massnahmeItem")){
                massnahmenItem = new Gson().fromJson(getArguments().getString("massnahmeItem"), MassnahmenItem.class);
                old_massnahmenItem = new MassnahmenItem(massnahmenItem);
                isNewMassnahme = getArguments().getBoolean("isNewMassnahme");
            }
        } catch (Exception e) {
            // A parse error is shown to the user instead of being thrown.
            ExceptionController.showException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_massnahme, null);
        scrollView = rootView.findViewById(R.id.scrollview);
        headline = rootView.findViewById(R.id.header_txt);
        TextView date_bearbeiter = rootView.findViewById(R.id.date_bearbeiter);
        TextView title_massnahme = rootView.findViewById(R.id.title_massnahme);
        TextView title_dringlichkeit = rootView.findViewById(R.id.title_dringlichkeit);
        TextView title_firma = rootView.findViewById(R.id.title_firma);
        title_kommentar = rootView.findViewById(R.id.title_kommentar);
        RadioGroup radio_group = rootView.findViewById(R.id.radio_group_massnahme);
        RadioButton radio_baum = rootView.findViewById(R.id.radio_baum);
        RadioButton radio_umfeld = rootView.findViewById(R.id.radio_umfeld);
        RadioButton radio_gruppe = rootView.findViewById(R.id.radio_gruppe);
        massnahme = rootView.findViewById(R.id.massnahme);
        dringlichkeit = rootView.findViewById(R.id.dringlichkeit);
        firma = rootView.findViewById(R.id.firma);
        kommentar = rootView.findViewById(R.id.kommentar);
        layout_afh = rootView.findViewById(R.id.layout_afh);
        layout_action_advice = rootView.findViewById(R.id.layout_action_advice);
        btn_add_action_advice = rootView.findViewById(R.id.button_add_action_advice);
        btn_speichern = rootView.findViewById(R.id.button_speichern_massnahmen);
        TextView date_bearbeiter_underline = rootView.findViewById(R.id.date_bearbeiter_underline);

        // Save starts enabled only when the loaded item is already saveable.
        UIEvents.setButtonEnabled(btn_speichern, massnahmenItem.isSaveable());

        title_massnahme.setText(ControlFelder.getInstance().getAlias(FieldNames.massnahme));
        title_dringlichkeit.setText(ControlFelder.getInstance().getAlias(FieldNames.dringlichkeit));
        title_firma.setText(ControlFelder.getInstance().getAlias(FieldNames.firma));
        title_kommentar.setText(ControlFelder.getInstance().getAlias(FieldNames.massnahme_kommentar));
        // The underline shows today's date and the current Bearbeiter, while date_bearbeiter below
        // shows the recorded Aufnahme date and Bearbeiter.
        String currentDate = CProperties.DATETIMEFORMAT_DATE.format(Calendar.getInstance().getTime()) + ", " + CProperties.BEARBEITER;
        date_bearbeiter_underline.setText(currentDate);

        if(date_bearbeiter != null) {
            Date date = CUtil.getDateFromString(massnahmenItem.getAufnahme_datum());
            date_bearbeiter.setText(CProperties.DATETIMEFORMAT_DATE.format(date) + ", " + massnahmenItem.getAufnahme_bearbeiter());
        }

        // The headline follows isNewItem of the item, while the locking further down follows the
        // separate isNewMassnahme argument.
        if(massnahmenItem.isNewItem()) {
            headline.setText("Maßnahme neu");
        }else {
            headline.setText("Maßnahme bearbeiten");
        }

        // The advice list is built only when a Maßnahme is already set.
        setLayoutAFH(!TextUtils.isEmpty(massnahmenItem.getMassnahme()));

        // Only selected_radio changes here; the item's Kategorie changes when a Maßnahme is picked
        // afterwards.
        radio_group.setOnCheckedChangeListener((radioGroup, i) -> selected_radio = i);

        if(massnahme != null){
            massnahme.setText(massnahmenItem.getMassnahme());
            massnahme.setOnClickListener(v -> {
                // Passes the checked category id and the current value; a value later given to
                // setItemAttribute with FieldNames.massnahme sets both Maßnahme and Kategorie.
                mCallback.prepareAuswahlMassnahmenFragment(FieldNames.massnahme, selected_radio, massnahmenItem.getMassnahme());
            });
        }

        if(dringlichkeit != null) {
            dringlichkeit.setText(massnahmenItem.getDringlichkeit());
            dringlichkeit.setOnClickListener(v -> {
                mCallback.prepareAuswahlFragment(FieldNames.dringlichkeit, massnahmenItem.getDringlichkeit());
            });
        }

        if(kommentar != null) {
            // showExecute is already true here only when the view is rebuilt after execute mode
            // was entered.
            if(showExecute){
                kommentar.setText(massnahmenItem.getQualitaet());
            }else {
                kommentar.setText(massnahmenItem.getKommentar());
            }

            kommentar.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editableEntry) {
                    // Comparing with the stored value keeps setText calls that write back the same
                    // value, as in onResume, from marking the item changed. The stored text is
                    // trimmed, so typing a trailing space after "Totholz" differs from the stored
                    // "Totholz", stores "Totholz" again and still enables save.
                    String itemText = "";
                    if(showExecute){
                        itemText = CUtil.makeObjectToString(massnahmenItem.getQualitaet());
                    }else {
                        itemText = CUtil.makeObjectToString(massnahmenItem.getKommentar());
                    }

                    if(!itemText.equals(editableEntry.toString())) {
                        if(showExecute){
                            massnahmenItem.setQualitaet(kommentar.getText().toString().trim());
                        }else {
                            massnahmenItem.setKommentar(kommentar.getText().toString().trim());
                        }

                        // New items are not switched on here; their button state comes from
                        // isSaveable in setItemAttribute.
                        if(!massnahmenItem.isNewItem()) UIEvents.setButtonEnabled(btn_speichern, true);
                    }
                }
            });

            kommentar.setOnKeyListener((view1, i, keyEvent) -> {
                // Consuming ENTER keeps it from adding a line break and closes the keyboard
                // instead.
                if(i == KeyEvent.KEYCODE_ENTER){
                    UIEvents.closeKeyboard(kommentar);
                    return true;
                }else
                    return false;
            });

            // Every editor action closes the keyboard and is reported as handled.
            kommentar.setOnEditorActionListener((textView, i, keyEvent) -> {
                UIEvents.closeKeyboard(kommentar);
                return true;
            });
        }

        if(firma != null) {
            firma.setText(massnahmenItem.getFirma());
            firma.setOnClickListener(v -> {
                mCallback.prepareAuswahlFragment(FieldNames.firma, massnahmenItem.getFirma());
            });
        }

        // The change listener is already set, so checking a button here also sets selected_radio,
        // and a later Maßnahme pick keeps the stored category. A Kategorie text other than these
        // three checks no button here.
        if(!TextUtils.isEmpty(massnahmenItem.getKategorie())){
            switch (massnahmenItem.getKategorie()) {
                case "Baum":
                    radio_baum.setChecked(true);
                    break;
                case "Umfeld":
                    radio_umfeld.setChecked(true);
                    break;
                case "Gruppe":
                    radio_gruppe.setChecked(true);
                    // A stored Gruppe also shows its button, which the group block below does as
                    // well for non-Einzelbaum selections.
                    radio_gruppe.setVisibility(View.VISIBLE);
                    break;
            }
        }else {
            // An empty Kategorie defaults to Baum; the group block below switches it to Gruppe.
            radio_baum.setChecked(true);
        }

        // Joins every checked advice name onto the current text with ", ". With "Krone" in the
        // field and "Totholz" and "Lichtraum" checked the result is "Krone, Totholz, Lichtraum";
        // with an empty field it is "Totholz, Lichtraum", since the first name gets a comma only
        // after existing text.
        btn_add_action_advice.setOnClickListener(v -> {
            StringBuilder msgBuilder = new StringBuilder(kommentar.getText().toString().trim());
            String firstKommentar = msgBuilder.toString();
            boolean kommaIsFirst = true;
            for(int i = 0; i < aFHItems.length; i++){
                CheckBoxListItem item = aFHItems[i];
                if(item.isChecked()) {
                    if(kommaIsFirst) {
                        if(firstKommentar.isEmpty()) {
                            msgBuilder.append(item.getName());
                        }else {
                            msgBuilder.append(", ");
                            msgBuilder.append(item.getName());
                        }
                        kommaIsFirst = false;
                    }else {
                        msgBuilder.append(", ");
                        msgBuilder.append(item.getName());
                    }
                    // Both the model flag and the row's checkbox are cleared; the checkbox is
                    // taken as the first child of row i, matching how setListAFH builds the rows.
                    item.setChecked(false);
                    ((CheckBox)((ViewGroup)layout_action_advice.getChildAt(i)).getChildAt(0)).setChecked(false);
                }
            }
            // setText runs only when a name was added, and it triggers the Kommentar watcher,
            // which stores the joined text in the item.
            if(!msgBuilder.toString().equals(firstKommentar)) {
                kommentar.setText(msgBuilder.toString());
            }
        });

        btn_speichern.setOnClickListener(view -> {
            // In execute mode the raw, untrimmed field text becomes the Qualität, the status is
            // set to done and the item goes to execute_Massnahme; the Dringlichkeit check below is
            // skipped.
            if(showExecute){
                String text = "";
                if(kommentar != null){
                    text = kommentar.getText().toString();
                }
                massnahmenItem.setQualitaet(text);
                massnahmenItem.setExecute_status("Durchgeführt");
                mCallback.execute_Massnahme(massnahmenItem);
            }else {
                // Outside execute mode an empty Dringlichkeit blocks saving and only sets an error
                // marker with an empty message.
                if(dringlichkeit.getText().toString().isEmpty()) {
                    dringlichkeit.setError("");
                }else {
                    mCallback.oAS_Massnahme_Fragment_SetMassnahme(massnahmenItem, old_massnahmenItem, isNewMassnahme);
                }
            }
        });

        // Group block: art_b, art_d, hoehenklasse and markierung are assigned only here, so for an
        // Einzelbaum they stay null, and checkRequiredFields reads them only under the same
        // condition.
        if(!CSelectedBaum.getInstance().isEinzelbaum()) {
            CardView card_gruppe = rootView.findViewById(R.id.card_gruppe);
            LinearLayout layout_baumart = rootView.findViewById(R.id.layout_baumart);
            art_b = rootView.findViewById(R.id.art_b);
            art_d = rootView.findViewById(R.id.art_d);
            TextView anzahl = rootView.findViewById(R.id.anzahl);
            hoehenklasse = rootView.findViewById(R.id.hoehenklasse);
            markierung = rootView.findViewById(R.id.markierung);

            layout_baumart.setOnClickListener(v -> {
                // The Baumart search gets the current art and count; setArten takes a chosen art
                // and count into the item.
                mCallback.prepareSearchBaumartFragment(FieldNames.arten_m, massnahmenItem.getArt_b(), null, massnahmenItem.getAnzahl());
            });

            String s = massnahmenItem.getArt_b();
            // An empty art shows the field alias in its place.
            if(TextUtils.isEmpty(s)) {
                art_b.setText(
                    ControlFelder.getInstance().getAlias(FieldNames.art_b_m));
            }else
                art_b.setText(s);

            s = massnahmenItem.getArt_d();
            if(TextUtils.isEmpty(s)) {
                art_d.setText(
                    ControlFelder.getInstance().getAlias(FieldNames.art_d_m));
            }else
                art_d.setText(s);


            anzahl.setText(CUtil.getStringRepresentationOfInt(massnahmenItem.getAnzahl()));
            anzahl.setOnClickListener(v -> {
                mCallback.prepareSearchBaumartFragment(FieldNames.arten_m, massnahmenItem.getArt_b(), null, massnahmenItem.getAnzahl());
            });
            hoehenklasse.setText(massnahmenItem.getHoehenklasse());
            hoehenklasse.setOnClickListener(v -> {
                mCallback.prepareAuswahlFragment(FieldNames.hoehenklasse, massnahmenItem.getHoehenklasse());
            });

            markierung.setText(massnahmenItem.getMarkierung());
            markierung.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editableEntry) {
                    // Same compare-then-store pattern as the Kommentar watcher, but the Markierung
                    // is stored untrimmed.
                    String itemText = CUtil.makeObjectToString(massnahmenItem.getMarkierung());
                    if(!itemText.equals(editableEntry.toString())) {
                        massnahmenItem.setMarkierung(markierung.getText().toString());
                        if(!massnahmenItem.isNewItem()) UIEvents.setButtonEnabled(btn_speichern, true);
                    }
                }
            });

            markierung.setOnKeyListener((view1, i, keyEvent) -> {
                if(i == KeyEvent.KEYCODE_ENTER){
                    UIEvents.closeKeyboard(view1);
                    return true;
                }else
                    return false;
            });

            markierung.setOnEditorActionListener((textView, i, keyEvent) -> {
                UIEvents.closeKeyboard(textView);
                return true;
            });

            // For a group with no stored Kategorie this overrides the Baum default set above.
            if(TextUtils.isEmpty(massnahmenItem.getKategorie())){
                radio_gruppe.setChecked(true);
            }
            radio_gruppe.setVisibility(View.VISIBLE);
            card_gruppe.setVisibility(View.VISIBLE);

        }

        // Items not opened as new keep their category and Maßnahme, shown gray and disabled. The
        // execute views are looked up only in this branch, and showExecute() depends on them.
        if(!isNewMassnahme) {
            radio_baum.setEnabled(false);
            radio_umfeld.setEnabled(false);
            radio_gruppe.setEnabled(false);
            massnahme.setEnabled(false);
            UIEvents.setTextColor(massnahme, R.color.gray);

            layout_execute = rootView.findViewById(R.id.layout_execute);
            execute_datum = rootView.findViewById(R.id.execute_datum);
            card_buttons = rootView.findViewById(R.id.card_buttons);
            Button btn_erledigt = rootView.findViewById(R.id.btn_massnahme_erledigen);
            btn_massnahme_verwerfen = rootView.findViewById(R.id.btn_massnahme_verwerfen);

            btn_erledigt.setOnClickListener(view -> {
                showExecute();
            });

            btn_massnahme_verwerfen.setOnClickListener(view -> {
                // Discarding sets status Verworfen and today's date as execute date before handing
                // the item over; Abbrechen only closes the dialog, and setCancelable(false) stops
                // back and outside taps from closing it.
                new AlertDialog.Builder(CContext.getContext())
                        .setTitle("Hinweis")
                        .setMessage("Die Maßnahme " + massnahmenItem.getMassnahme() + " verwerfen?")
                        .setPositiveButton("Verwerfen", (dialog, which) -> {
                            massnahmenItem.setExecute_status("Verworfen");
                            massnahmenItem.setExecute_datum(CUtil.getDateString(Calendar.getInstance().getTime()));
                            mCallback.execute_Massnahme(massnahmenItem);
                        })
                        .setNegativeButton("Abbrechen", null)
                        .setCancelable(false)
                        .show();
            });

            // The done button is made visible only when the item allows it; otherwise it keeps its
            // visibility from the layout.
            if(massnahmenItem.isClickable_Erledigt()) {
                btn_erledigt.setVisibility(View.VISIBLE);
            }

            card_buttons.setVisibility(View.VISIBLE);
            // Restores execute mode when the view is rebuilt after showExecute() already ran.
            if(showExecute) {
                showExecute();
            }
        }

        // Required markers are set once every view has its starting text.
        checkRequiredFields();
        return rootView;
    }

    /**
     * Switches the form into execute mode: hides the advice panel, relabels the comment field as
     * Qualität, shows the execute date and turns save into the done button.
     */
    private void showExecute() {
        // A view rebuilt in execute mode keeps the Qualität and execute date entered so far.
        boolean rebuilt = showExecute;
        // Set before the setText below, so the Kommentar watcher writes the cleared or restored
        // text into the Qualität and not into the Kommentar.
        showExecute = true;
        layout_afh.setVisibility(View.GONE);
        headline.setText(ResourceProvider.getString(R.string.title_massnahme_erledigen));
        title_kommentar.setText(ControlFelder.getInstance().getAlias(FieldNames.qualitaet));
        kommentar.setText(rebuilt ? massnahmenItem.getQualitaet() : "");

        Date currentDate = rebuilt ? CUtil.getDateFromString(massnahmenItem.getExecute_datum()) : Calendar.getInstance().getTime();
        // The execute date defaults to today (a rebuilt view keeps the stored one), shown and
        // stored at once. The date picker can change it.
        execute_datum.setText(CProperties.DATETIMEFORMAT_DATE.format(currentDate));
        addListenersToDateView(execute_datum);
        // The date is stored at once, so saving without opening the picker still sends an execute
        // date.
        massnahmenItem.setExecute_datum(CUtil.getDateString(currentDate));

        card_buttons.setVisibility(View.GONE);
        layout_execute.setVisibility(View.VISIBLE);

        btn_speichern.setText(
                ResourceProvider.getString(R.string.erledigt));
        // Save is enabled regardless of isSaveable, because in this mode it completes the
        // Maßnahme.
        UIEvents.setButtonEnabled(btn_speichern, true);
        massnahme.setEnabled(false);
        // Maßnahme and Dringlichkeit stop opening their selections while executing.
        dringlichkeit.setEnabled(false);

        btn_massnahme_verwerfen.setVisibility(View.GONE);
        // Scrolls back to the top after the layout changed.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Takes a value chosen for one field. Only the item changes here: the Kommentar field shows
     * the new text through onResume, and the other views keep their text.
     */
    public void setItemAttribute(FieldNames names, String str) {
        switch (names){
            case massnahme:
                massnahmenItem.setMassnahme(str);
                // Kategorie follows the checked category button; an id outside the three keeps the
                // old Kategorie. Each branch already updates the button and markers, so return
                // skips the shared tail below.
                switch (selected_radio){
                    case R.id.radio_baum:
                        massnahmenItem.setKategorie("Baum");
                        UIEvents.setButtonEnabled(btn_speichern, massnahmenItem.isSaveable());
                        checkRequiredFields();
                        break;
                    case R.id.radio_umfeld:
                        massnahmenItem.setKategorie("Umfeld");
                        UIEvents.setButtonEnabled(btn_speichern, massnahmenItem.isSaveable());
                        checkRequiredFields();
                        break;
                    case R.id.radio_gruppe:
                        massnahmenItem.setKategorie("Gruppe");
                        UIEvents.setButtonEnabled(btn_speichern, massnahmenItem.isSaveable());
                        checkRequiredFields();
                        break;
                    default:
                        UIEvents.setButtonEnabled(btn_speichern, massnahmenItem.isSaveable());
                        checkRequiredFields();
                }
                return;
            case dringlichkeit:
                massnahmenItem.setDringlichkeit(str);
                break;
            case firma:
                massnahmenItem.setFirma(str);
                break;
            case hoehenklasse:
                massnahmenItem.setHoehenklasse(str);
                break;
            case kommentar:
                // The chosen text is appended to what the field holds: field "Krone" with
                // "Totholz" stores "Krone, Totholz"; an empty field stores "Totholz" alone. In
                // execute mode the result goes to the Qualität.
                String itemText = kommentar.getText().toString().trim();
                if(!itemText.isEmpty()) {
                    str = itemText + ", " + str;
                }
                if(showExecute){
                    massnahmenItem.setQualitaet(str);
                }else {
                    massnahmenItem.setKommentar(str);
                }
                break;
        }
        UIEvents.setButtonEnabled(btn_speichern, massnahmenItem.isSaveable());
        checkRequiredFields();
    }

    /**
     * Stores the chosen art and count, deriving the second art name from the code table
     * counterpart of art_b; views, save button and markers are left unchanged.
     */
    public void setArten(String art_b, int anzahl) {
        String art_d = CodeTables.getInstance().getOtherArtOf(FieldNames.art_b, art_b);
        massnahmenItem.setAnzahl(anzahl);
        massnahmenItem.setArt_b(art_b);
        massnahmenItem.setArt_d(art_d);
    }

    /**
     * Rebuilds the advice rows with every item unchecked. A row click sets its checkbox to the
     * opposite of the model flag, and the checkbox listener writes that back into aFHItems, which
     * keeps model and boxes in step.
     */
    private void setListAFH(List<String> entryList){
        if(entryList.size() > 0) {
            // Create empty items for each entry
            aFHItems = new CheckBoxListItem[entryList.size()];
            for(int i = 0; i < entryList.size(); i++) {
                String name = entryList.get(i);
                aFHItems[i] = new CheckBoxListItem(name, false);
            }
        }

        // Old rows are removed first so row indices restart at 0 and match aFHItems.
        layout_action_advice.removeAllViewsInLayout();

        // populate the Layout with the Code Table items
        for(int i = 0; i < aFHItems.length; i++) {
            final CheckBoxListItem item = aFHItems[i];

            LayoutInflater inflater = LayoutInflater.from(CContext.getContext());
            View mainView = inflater.inflate(R.layout.checkbox_row, null);
            CheckBox checkBox = mainView.findViewById(R.id.checkBox_symptome);
            TextView text_symptome = mainView.findViewById(R.id.text_symptome);
            final int position = i;
            mainView.setOnClickListener(view -> {
                ((CheckBox)((ViewGroup)view).getChildAt(0)).setChecked(!aFHItems[position].isChecked());
                // Any row click shows the add button, even when it unchecks the last box.
                btn_add_action_advice.setVisibility(View.VISIBLE);
            });

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> aFHItems[position].setChecked(isChecked));
            // Sets a horizontal padding of 15 pixels and keeps the layout's vertical padding.
            mainView.setPadding(15, mainView.getPaddingTop(), 15, mainView.getPaddingBottom());
            text_symptome.setText(item.getName());
            checkBox.setChecked(item.isChecked());
            layout_action_advice.addView(mainView);
        }
    }

    /**
     * Loads the advice names related to the item's current Maßnahme. The panel is shown only when
     * a Maßnahme is set and the table returns entries; a lookup error is shown and leaves the
     * panel as it was.
     */
    private void setLayoutAFH(boolean hasMassnahme) {
        try {
            List<String> daten = CodeTables.getInstance().getAllStringValuesRelation(FieldNames.massnahme_afh, massnahmenItem.getMassnahme());
            if(daten.size() > 0) {
                if(hasMassnahme) {
                    setListAFH(daten);
                }
                UIEvents.setViewVisible(layout_afh, hasMassnahme);
            }else {
                UIEvents.setViewVisible(layout_afh, false);
            }
        } catch (Exception e) {
            ExceptionController.showException(e);
        }
    }

    /**
     * Marks each view whose field ControlFelder lists as required and whose text is empty.
     * Qualität and Kommentar both check the one comment view. Group fields count only for a
     * non-Einzelbaum selection whose item has no coordinates.
     */
    private void checkRequiredFields() {
        if(ControlFelder.getInstance().isRequiredField(FieldNames.massnahme)) {
            UIEvents.setRequiredView(massnahme, massnahme.getText().toString().isEmpty());
        }

        if(ControlFelder.getInstance().isRequiredField(FieldNames.dringlichkeit)) {
            UIEvents.setRequiredView(dringlichkeit, dringlichkeit.getText().toString().isEmpty());
        }

        if(ControlFelder.getInstance().isRequiredField(FieldNames.firma)) {
            UIEvents.setRequiredView(firma, firma.getText().toString().isEmpty());
        }

        if(ControlFelder.getInstance().isRequiredField(FieldNames.qualitaet)) {
            UIEvents.setRequiredView(kommentar, kommentar.getText().toString().isEmpty());
        }

        if(ControlFelder.getInstance().isRequiredField(FieldNames.kommentar)) {
            UIEvents.setRequiredView(kommentar, kommentar.getText().toString().isEmpty());
        }

        if(!CSelectedBaum.getInstance().isEinzelbaum() && !massnahmenItem.hasKoordinates()) {

            if(ControlFelder.getInstance().isRequiredField(FieldNames.art_b)) {
                UIEvents.setRequiredView(art_b, art_b.getText().toString().isEmpty());
            }

            if(ControlFelder.getInstance().isRequiredField(FieldNames.art_d)) {
                UIEvents.setRequiredView(art_d, art_d.getText().toString().isEmpty());
            }

            if(ControlFelder.getInstance().isRequiredField(FieldNames.hoehenklasse)) {
                UIEvents.setRequiredView(hoehenklasse, hoehenklasse.getText().toString().isEmpty());
            }

            if(ControlFelder.getInstance().isRequiredField(FieldNames.markierung)) {
                UIEvents.setRequiredView(markierung, markierung.getText().toString().isEmpty());
            }
        }

    }

    /**
     * A tap opens a date picker that starts at the date shown in the view, or today when that text
     * cannot be parsed.
     */
    private void addListenersToDateView(TextView dateTextView) {
        ListOnDateSetListener listener = new ListOnDateSetListener(dateTextView);
        dateTextView.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            CProperties.DATETIMEFORMAT_DATE.setCalendar(calendar);
            try {
                Date date = CProperties.DATETIMEFORMAT_DATE.parse(((TextView) v).getText().toString());
                calendar.setTime(date);
            } catch (ParseException ex) {
                // keep today's date if the text cannot be parsed
            }

            int year = calendar.get(Calendar.YEAR);
            // Calendar months start at 0, the same as the picker's, so 15 March passes month 2
            // unchanged.
            int month = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(CContext.getContext(), listener, year, month, dayOfMonth);
            DatePicker datePicker = datePickerDialog.getDatePicker();
            calendar = Calendar.getInstance();
            // The maximum is the last second of today, so future dates cannot be picked but all of
            // today can.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            datePicker.setMaxDate(calendar.getTimeInMillis());
            datePickerDialog.show();
        });
    }

    /**
     * Writes the picked date to its view and as execute date into the item.
     */
    class ListOnDateSetListener implements DatePickerDialog.OnDateSetListener {
        TextView date;

        ListOnDateSetListener(TextView date){
            this.date = date;
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            // Only the date fields are set, so the stored time keeps the current time of day.
            calendar.set(year, month, dayOfMonth);
            date.setText(CProperties.DATETIMEFORMAT_DATE.format(calendar.getTime()));

            String execDate = CUtil.getDateString(calendar.getTime());
            massnahmenItem.setExecute_datum(execDate);
        }
    }
}
