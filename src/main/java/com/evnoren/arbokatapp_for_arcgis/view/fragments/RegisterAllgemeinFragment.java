/*
 * Displays and edits the general data of the tree currently held by CSelectedBaum. This covers
 * number and Plakette, species or category, height, crown diameter, trunk diameter, circumference
 * and up to nine configurable alg fields. onCreateView binds the views, sets titles from
 * ControlFelder aliases, wires the fixed tap targets and applies permission checks; onResume then
 * calls loadData, which fills the views and wires the alg fields each time the fragment returns.
 * No value is written here: taps open pickers through the host's showCodeValues or
 * prepareAuswahlBaumdatenFragment, and typed alg values go to updateValue when a field loses
 * focus. old_Attributes holds the last value sent per field so unchanged input is not sent again,
 * and checkRequiredFields remarks empty required views after filling and after each keystroke.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.CheckUserPermission;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;
import com.evnoren.arbokatapp_for_arcgis.view.ArbokatEditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Created without arguments; everything shown is read through CSelectedBaum.getInstance() and
 * ControlFelder.getInstance() at the moment loadData runs, so the screen reflects whichever tree
 * is selected when it resumes.
 */
public class RegisterAllgemeinFragment extends Fragment {

    /**
     * Host activity, set in onAttach; every picker request and every value update leaves the
     * fragment through this reference.
     */
    private FragmentListenersMA mCallback;
    /**
     * Last known value per field. setText stores number and Plakette, initAlgFelder stores each
     * text-editable alg value, and the focus listener replaces an entry only when new input
     * differs. The map lives as long as the fragment, so it spans resumes.
     */
    private final Map<FieldNames, Object> old_Attributes = new HashMap<>();
    /**
     * Title labels, filled once per view creation from the field aliases in ControlFelder.
     */
    private TextView title_dm_krone, title_dm_stamm, title_um_stamm, title_alg01, title_alg02, title_alg03, title_alg04, title_alg05, title_alg06, title_alg07, title_alg08, title_alg09;
    /**
     * Value views; kronen_dm_m, durchmesser_cm and umfang_cm are unit labels that setText shows
     * only when the matching value is non-zero.
     */
    private TextView nummer, art_b, art_d, durchmesser, umfang, hoehe, kronen_dm, kronen_dm_m, durchmesser_cm, umfang_cm;
    private Button button_add_art;
    /**
     * Each alg field is either typed into directly or acts as a tap target for a picker, as
     * initAlgFelder decides per field on every resume.
     */
    private ArbokatEditText alg01, alg02, alg03, alg04, alg05, alg06, alg07, alg08, alg09;
    /**
     * Tap areas for the species row and the measurement row; their listeners are set once in
     * setClickListener.
     */
    private LinearLayout layout_baumart, layout_baumdaten;
    private LinearLayout layout_alg01, layout_alg02, layout_alg03, layout_alg04, layout_alg05, layout_alg06, layout_alg07, layout_alg08, layout_alg09;
    /**
     * Wraps all nine alg rows and is hidden when none of them is active.
     */
    private CardView card_alg;
    /**
     * Holds button_add_art; setText removes it for a single tree and shows it for a group only
     * when the user is an editor.
     */
    private LinearLayout layout_button_arten;

    public static RegisterAllgemeinFragment newInstance() {
        return new RegisterAllgemeinFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast binds the fragment to MainActivity; any other host makes attach fail with a
            // ClassCastException carrying the host's text.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilling on every resume makes values picked in other screens appear when the user
        // returns; the views already exist because onCreateView runs before onResume.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_allgemein, null);
        title_dm_krone = view.findViewById(R.id.title_dm_krone);
        title_dm_stamm = view.findViewById(R.id.title_dm_stamm);
        title_um_stamm = view.findViewById(R.id.title_um_stamm);
        title_alg01 = view.findViewById(R.id.title_alg01);
        title_alg02 = view.findViewById(R.id.title_alg02);
        title_alg03 = view.findViewById(R.id.title_alg03);
        title_alg04 = view.findViewById(R.id.title_alg04);
        title_alg05 = view.findViewById(R.id.title_alg05);
        title_alg06 = view.findViewById(R.id.title_alg06);
        title_alg07 = view.findViewById(R.id.title_alg07);
        title_alg08 = view.findViewById(R.id.title_alg08);
        title_alg09 = view.findViewById(R.id.title_alg09);
        nummer = view.findViewById(R.id.nummer);
        art_b = view.findViewById(R.id.art_b);
        art_d = view.findViewById(R.id.art_d);
        durchmesser = view.findViewById(R.id.durchmesser);
        umfang = view.findViewById(R.id.umfang);
        hoehe = view.findViewById(R.id.hoehe);
        kronen_dm = view.findViewById(R.id.kronen_dm);
        kronen_dm_m = view.findViewById(R.id.kronen_dm_m);
        durchmesser_cm = view.findViewById(R.id.durchmesser_cm);
        umfang_cm = view.findViewById(R.id.umfang_cm);
        button_add_art = view.findViewById(R.id.button_add_art);
        alg01 = view.findViewById(R.id.alg01);
        alg02 = view.findViewById(R.id.alg02);
        alg03 = view.findViewById(R.id.alg03);
        alg04 = view.findViewById(R.id.alg04);
        alg05 = view.findViewById(R.id.alg05);
        alg06 = view.findViewById(R.id.alg06);
        alg07 = view.findViewById(R.id.alg07);
        alg08 = view.findViewById(R.id.alg08);
        alg09 = view.findViewById(R.id.alg09);
        layout_baumart = view.findViewById(R.id.layout_baumart);
        layout_baumdaten = view.findViewById(R.id.layout_baumdaten);
        card_alg = view.findViewById(R.id.card_alg);
        layout_button_arten = view.findViewById(R.id.layout_button_arten);
        layout_alg01 = view.findViewById(R.id.layout_alg01);
        layout_alg02 = view.findViewById(R.id.layout_alg02);
        layout_alg03 = view.findViewById(R.id.layout_alg03);
        layout_alg04 = view.findViewById(R.id.layout_alg04);
        layout_alg05 = view.findViewById(R.id.layout_alg05);
        layout_alg06 = view.findViewById(R.id.layout_alg06);
        layout_alg07 = view.findViewById(R.id.layout_alg07);
        layout_alg08 = view.findViewById(R.id.layout_alg08);
        layout_alg09 = view.findViewById(R.id.layout_alg09);

        // Titles and the fixed listeners depend only on configuration and views, so they are set
        // here once; values come later from loadData.
        setTitle();
        setClickListener();
        checkPermission();
        return view;
    }

    /**
     * Does nothing when there is no selected tree or it has no graphic, leaving the views as last
     * filled. setText runs first and fills the alg texts; initAlgFelder then takes its baselines
     * from CSelectedBaum and wires the fields.
     */
    public void loadData() {
        if (CSelectedBaum.getInstance() != null && CSelectedBaum.getInstance().getGraphic() != null) {
            setText();
            initAlgFelder();
        }
    }

    private void setTitle() {
        ControlFelder controlFelder = ControlFelder.getInstance();
        title_dm_krone.setText(controlFelder.getAlias(FieldNames.kronen_dm));
        title_dm_stamm.setText(controlFelder.getAlias(FieldNames.durchmesser));
        title_um_stamm.setText(controlFelder.getAlias(FieldNames.umfang));
        title_alg01.setText(controlFelder.getAlias(FieldNames.alg01));
        title_alg02.setText(controlFelder.getAlias(FieldNames.alg02));
        title_alg03.setText(controlFelder.getAlias(FieldNames.alg03));
        title_alg04.setText(controlFelder.getAlias(FieldNames.alg04));
        title_alg05.setText(controlFelder.getAlias(FieldNames.alg05));
        title_alg06.setText(controlFelder.getAlias(FieldNames.alg06));
        title_alg07.setText(controlFelder.getAlias(FieldNames.alg07));
        title_alg08.setText(controlFelder.getAlias(FieldNames.alg08));
        title_alg09.setText(controlFelder.getAlias(FieldNames.alg09));
    }

    private void setText() {
        ControlFelder controlFelder = ControlFelder.getInstance();
        // CUtil turns the number into a string; the checks below treat an empty result as no
        // number.
        String baumNummerString = CUtil.getStringRepresentationOfLong(CSelectedBaum.getInstance().getNummer());
        String plaketteString = CSelectedBaum.getInstance().getPlakette();
        old_Attributes.put(FieldNames.nummer, baumNummerString);
        old_Attributes.put(FieldNames.plakette, plaketteString);

        // Label choice: neither value gives both aliases joined by ' - ' as a placeholder; both
        // give e.g. '17 - A3'; only a Plakette gives the Plakette alone; only a number falls
        // through and shows the number unchanged.
        if (baumNummerString.isEmpty() && plaketteString.isEmpty()) {
            baumNummerString = controlFelder.getAlias(FieldNames.nummer) + " - " + controlFelder.getAlias(FieldNames.plakette);
        } else if (!TextUtils.isEmpty(plaketteString) && !baumNummerString.isEmpty()) {
            baumNummerString = baumNummerString + " - " + plaketteString;
        } else if (baumNummerString.isEmpty()) {
            baumNummerString = plaketteString;
        }

        // Baum Nummer
        nummer.setText(baumNummerString);

        // Höhe
        String hoeheString = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getHoehe());
        // A height of zero is treated like a missing one: the view is cleared, turned gray and
        // sized from a dimension resource.
        if (hoeheString.isEmpty() || hoeheString.equals("0")) {
            hoehe.setTextSize(TypedValue.COMPLEX_UNIT_PX, CContext.getContext().getResources().getDimension(R.dimen.title_text_size_medium_hard));
            UIEvents.setTextColor(hoehe, R.color.gray);
            hoehe.setText("");
        } else {
            UIEvents.setTextColor(hoehe, R.color.black);
            // The unit is appended and only it is shrunk: for '12' the text is '12 m', and the
            // span from index 2 to 4 covers ' m' at 70% size.
            SpannableString spannableString = new SpannableString(hoeheString + " m");
            spannableString.setSpan(new RelativeSizeSpan(0.7f), hoeheString.length(), hoeheString.length() + 2, 0);
            hoehe.setText(spannableString);
        }

        // Kronen Durchmesser
        String kronendmString = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getKronendurchmesser());
        // Zero counts as empty here too. The unit label becomes INVISIBLE rather than GONE, so it
        // keeps its space in the row.
        if (kronendmString.isEmpty() || kronendmString.equals("0")) {
            kronen_dm.setText("");
            kronen_dm_m.setVisibility(View.INVISIBLE);
        } else {
            kronen_dm.setText(kronendmString);
            kronen_dm_m.setVisibility(View.VISIBLE);
        }

        // Durchmesser
        String dm = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getDurchmesser());
        if (dm.isEmpty() || dm.equals("0")) {
            durchmesser.setText("");
            durchmesser_cm.setVisibility(View.INVISIBLE);
        } else {
            durchmesser.setText(dm);
            durchmesser_cm.setVisibility(View.VISIBLE);
        }

        // Umfang
        String um = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getUmfang());
        if (um.isEmpty() || um.equals("0")) {
            umfang.setText("");
            umfang_cm.setVisibility(View.INVISIBLE);
        } else {
            umfang.setText(um);
            umfang_cm.setVisibility(View.VISIBLE);
        }

        // A single tree shows its two species values; a group shows its category in art_b and a
        // count-and-area summary in art_d.
        if (CSelectedBaum.getInstance().isEinzelbaum()) {
            // The add-species button applies only to groups, so a single tree removes it from the
            // layout.
            layout_button_arten.setVisibility(View.GONE);

            String art_botanisch = CSelectedBaum.getInstance().getpArt_botanisch();
            // An empty species falls back to the field alias as placeholder text;
            // checkRequiredFields compares against that alias too.
            if (art_botanisch.isEmpty()) {
                art_b.setText(controlFelder.getAlias(FieldNames.art_b));
            } else {
                art_b.setText(art_botanisch);
            }

            String art_deutsch = CSelectedBaum.getInstance().getpArt_deutsch();
            if (art_deutsch.isEmpty()) {
                art_d.setText(controlFelder.getAlias(FieldNames.art_d));
            } else {
                art_d.setText(art_deutsch);
            }
        } else {
            // Baumkategorie
            art_b.setText(CSelectedBaum.getInstance().getCategory().toString());

            // Anzahl & Fläche
            int anzahl_baeume = CSelectedBaum.getInstance().getBaum_Anzahl();
            // -1 is read as no count and shown as 0.
            if (anzahl_baeume == -1) {
                anzahl_baeume = 0;
            }
            String flaeche = CUtil.formatNumberWithTwoDecimals(CSelectedBaum.getInstance().getArea_gis());
            String anzahl = String.valueOf(anzahl_baeume);
            // Singular only for exactly one: 1 gives '1 Baum auf', while 0 or 3 give '0 Bäume auf'
            // or '3 Bäume auf', followed by the area that CUtil formats with two decimals and '
            // m²'.
            if (anzahl_baeume == 1) {
                anzahl += " Baum";
            } else {
                anzahl += " Bäume";
            }
            anzahl += " auf " + flaeche + " m²";
            art_d.setText(anzahl);

            // Only editors get the button; its listener opens the arten picker with an empty
            // preset. For other users the row's visibility is left as it was.
            if (CheckUserPermission.isEditor()) {
                layout_button_arten.setVisibility(View.VISIBLE);
                button_add_art.setOnClickListener(view -> mCallback.showCodeValues(FieldNames.arten, ""));
            }
        }

        // Becomes true as soon as one alg field is active and then decides whether card_alg shows.
        // Inactive rows are GONE so they take no space; active rows get the current value from
        // CSelectedBaum.
        boolean algVisible = false;
        if (controlFelder.isAktiv(FieldNames.alg01)) {
            alg01.setText(CSelectedBaum.getInstance().getAlg01());
            layout_alg01.setVisibility(View.VISIBLE);
            algVisible = true;
        } else {
            layout_alg01.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg02)) {
            alg02.setText(CSelectedBaum.getInstance().getAlg02());
            layout_alg02.setVisibility(View.VISIBLE);
            algVisible = true;
        } else {
            layout_alg02.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg03)) {
            alg03.setText(CSelectedBaum.getInstance().getAlg03());
            layout_alg03.setVisibility(View.VISIBLE);
            algVisible = true;
        } else {
            layout_alg03.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg04)) {
            alg04.setText(CSelectedBaum.getInstance().getAlg04());
            layout_alg04.setVisibility(View.VISIBLE);
            algVisible = true;
        } else {
            layout_alg04.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg05)) {
            alg05.setText(CSelectedBaum.getInstance().getAlg05());
            layout_alg05.setVisibility(View.VISIBLE);
            algVisible = true;
        } else {
            layout_alg05.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg06)) {
            alg06.setText(CSelectedBaum.getInstance().getAlg06());
            layout_alg06.setVisibility(View.VISIBLE);
            algVisible = true;
        } else {
            layout_alg06.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg07)) {
            alg07.setText(CSelectedBaum.getInstance().getAlg07());
            layout_alg07.setVisibility(View.VISIBLE);
            algVisible = true;
        } else {
            layout_alg07.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg08)) {
            alg08.setText(CSelectedBaum.getInstance().getAlg08());
            layout_alg08.setVisibility(View.VISIBLE);
            algVisible = true;
        } else {
            layout_alg08.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg09)) {
            alg09.setText(CSelectedBaum.getInstance().getAlg09());
            layout_alg09.setVisibility(View.VISIBLE);
            algVisible = true;
        } else {
            layout_alg09.setVisibility(View.GONE);
        }

        if (algVisible) {
            card_alg.setVisibility(View.VISIBLE);
        } else {
            card_alg.setVisibility(View.GONE);
        }
        // check required fields
        checkRequiredFields();
    }

    /**
     * Each listener is wrapped by CheckUserPermission.addOnClickListener and reads CSelectedBaum
     * at click time, so the listeners stay valid across resumes without being set again.
     */
    private void setClickListener() {
        // Baum Nummer
        nummer.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
            // The keyboard is closed through nummer before the picker opens; the label text is
            // passed as preset, so it may be the alias placeholder or the combined number and
            // Plakette.
            UIEvents.closeKeyboard(nummer);
            mCallback.showCodeValues(FieldNames.nummer, nummer.getText().toString());
        }));

        // Baumart & Baumkategorie
        layout_baumart.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
            UIEvents.closeKeyboard(nummer);
            // One row opens the species picker for a single tree and the category picker for a
            // group, matching what setText put into art_b.
            if (CSelectedBaum.getInstance().isEinzelbaum()) {
                mCallback.showCodeValues(FieldNames.art_b, art_b.getText().toString());
            } else {
                mCallback.showCodeValues(FieldNames.baum_kategorie, art_b.getText().toString());
            }
        }));

        // Baumdaten
        layout_baumdaten.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
            UIEvents.closeKeyboard(nummer);
            // Values go in the order height, crown diameter, diameter, circumference, as raw ints,
            // including zeros that the views display as empty.
            int[] werte = new int[]{CSelectedBaum.getInstance().getHoehe(), CSelectedBaum.getInstance().getKronendurchmesser(), CSelectedBaum.getInstance().getDurchmesser(), CSelectedBaum.getInstance().getUmfang()};
            mCallback.prepareAuswahlBaumdatenFragment(werte);
        }));
    }

    /**
     * For each of the nine alg fields ControlFelder chooses the mode. Text fields store their
     * value as baseline, get the permission check and the edit listeners. Other fields turn into
     * non-focusable, cursorless tap targets that open the code value picker with the current text.
     * The blocks differ only in field and view, so a change to the pattern has to be made in all
     * nine.
     */
    private void initAlgFelder() {
        ControlFelder controlFelder = ControlFelder.getInstance();

        // Alg01
        if (controlFelder.isEditText(FieldNames.alg01)) {
            // The baseline is retaken on every resume, so a value changed elsewhere is not sent
            // back as an edit when this field later loses focus.
            old_Attributes.put(FieldNames.alg01, CSelectedBaum.getInstance().getAlg01());
            CheckUserPermission.checkView(alg01);
            setListeners(alg01, FieldNames.alg01);
        } else {
            // Without focus no keyboard appears and nothing can be typed; the click listener
            // becomes the only way to change the value.
            alg01.setFocusable(false);
            alg01.setCursorVisible(false);
            alg01.setClickable(true);
            alg01.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
                UIEvents.closeKeyboard(view);
                mCallback.showCodeValues(FieldNames.alg01, alg01.getText().toString());
            }));
        }

        // Alg02
        if (controlFelder.isEditText(FieldNames.alg02)) {
            old_Attributes.put(FieldNames.alg02, CSelectedBaum.getInstance().getAlg02());
            CheckUserPermission.checkView(alg02);
            setListeners(alg02, FieldNames.alg02);
        } else {
            alg02.setFocusable(false);
            alg02.setCursorVisible(false);
            alg02.setClickable(true);
            alg02.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg02, alg02.getText().toString());
            }));
        }

        // Alg03
        if (controlFelder.isEditText(FieldNames.alg03)) {
            old_Attributes.put(FieldNames.alg03, CSelectedBaum.getInstance().getAlg03());
            CheckUserPermission.checkView(alg03);
            setListeners(alg03, FieldNames.alg03);
        } else {
            alg03.setFocusable(false);
            alg03.setCursorVisible(false);
            alg03.setClickable(true);
            alg03.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg03, alg03.getText().toString());
            }));
        }

        // Alg04
        if (controlFelder.isEditText(FieldNames.alg04)) {
            old_Attributes.put(FieldNames.alg04, CSelectedBaum.getInstance().getAlg04());
            CheckUserPermission.checkView(alg04);
            setListeners(alg04, FieldNames.alg04);
        } else {
            alg04.setFocusable(false);
            alg04.setCursorVisible(false);
            alg04.setClickable(true);
            alg04.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg04, alg04.getText().toString());
            }));
        }

        // Alg05
        if (controlFelder.isEditText(FieldNames.alg05)) {
            old_Attributes.put(FieldNames.alg05, CSelectedBaum.getInstance().getAlg05());
            CheckUserPermission.checkView(alg05);
            setListeners(alg05, FieldNames.alg05);
        } else {
            alg05.setFocusable(false);
            alg05.setCursorVisible(false);
            alg05.setClickable(true);
            alg05.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg05, alg05.getText().toString());
            }));
        }
        // Alg06
        if (controlFelder.isEditText(FieldNames.alg06)) {
            old_Attributes.put(FieldNames.alg06, CSelectedBaum.getInstance().getAlg06());
            CheckUserPermission.checkView(alg06);
            setListeners(alg06, FieldNames.alg06);
        } else {
            alg06.setFocusable(false);
            alg06.setCursorVisible(false);
            alg06.setClickable(true);
            alg06.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg06, alg06.getText().toString());
            }));
        }
        // Alg07
        if (controlFelder.isEditText(FieldNames.alg07)) {
            old_Attributes.put(FieldNames.alg07, CSelectedBaum.getInstance().getAlg07());
            CheckUserPermission.checkView(alg07);
            setListeners(alg07, FieldNames.alg07);
        } else {
            alg07.setFocusable(false);
            alg07.setCursorVisible(false);
            alg07.setClickable(true);
            alg07.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg07, alg07.getText().toString());
            }));
        }
        // Alg08
        if (controlFelder.isEditText(FieldNames.alg08)) {
            old_Attributes.put(FieldNames.alg08, CSelectedBaum.getInstance().getAlg08());
            CheckUserPermission.checkView(alg08);
            setListeners(alg08, FieldNames.alg08);
        } else {
            alg08.setFocusable(false);
            alg08.setCursorVisible(false);
            alg08.setClickable(true);
            alg08.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg08, alg08.getText().toString());
            }));
        }
        // Alg09
        if (controlFelder.isEditText(FieldNames.alg09)) {
            old_Attributes.put(FieldNames.alg09, CSelectedBaum.getInstance().getAlg09());
            CheckUserPermission.checkView(alg09);
            setListeners(alg09, FieldNames.alg09);
        } else {
            alg09.setFocusable(false);
            alg09.setCursorVisible(false);
            alg09.setClickable(true);
            alg09.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg09, alg09.getText().toString());
            }));
        }
    }

    /**
     * Recomputes the required mark of every value view from ControlFelder and the current
     * contents. It runs at the end of setText and after each text change in a text-editable alg
     * field. Each view is passed false when it is not required or not empty.
     */
    private void checkRequiredFields() {
        ControlFelder controlFelder = ControlFelder.getInstance();
        // Baum Nummer
        boolean required = false;
        // The number rule wins: when the number is required, only a missing number (-1) marks the
        // view; the Plakette is checked only when the number is not required. Both share the
        // single nummer view.
        if (ControlFelder.getInstance().isRequiredField(FieldNames.nummer)) {
            required = CSelectedBaum.getInstance().getNummer() == -1;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.plakette)) {
            required = CSelectedBaum.getInstance().getPlakette().isEmpty();
        }
        // The following checks use the displayed text, so measurements shown empty because they
        // are zero count as missing; the species views are also compared with their alias
        // placeholder.
        UIEvents.setRequiredView(nummer, required);
        // Baumart botanisch
        UIEvents.setRequiredView(art_b, ControlFelder.getInstance().isRequiredField(FieldNames.art_b) && (art_b.getText().toString().isEmpty() || art_b.getText().equals(controlFelder.getAlias(FieldNames.art_b))));
        // Baumart deutsch
        UIEvents.setRequiredView(art_d, ControlFelder.getInstance().isRequiredField(FieldNames.art_d) && (art_d.getText().toString().isEmpty() || art_d.getText().equals(controlFelder.getAlias(FieldNames.art_d))));
        // Höhe
        UIEvents.setRequiredView(hoehe, ControlFelder.getInstance().isRequiredField(FieldNames.hoehe) && hoehe.getText().toString().isEmpty());
        // Kronendurchmesser
        UIEvents.setRequiredView(kronen_dm, ControlFelder.getInstance().isRequiredField(FieldNames.kronen_dm) && kronen_dm.getText().toString().isEmpty());
        // Durchmesser
        UIEvents.setRequiredView(durchmesser, ControlFelder.getInstance().isRequiredField(FieldNames.durchmesser) && durchmesser.getText().toString().isEmpty());
        // Umfang
        UIEvents.setRequiredView(umfang, ControlFelder.getInstance().isRequiredField(FieldNames.umfang) && umfang.getText().toString().isEmpty());
        // Alg01
        UIEvents.setRequiredView(alg01, ControlFelder.getInstance().isRequiredField(FieldNames.alg01) && alg01.getText().toString().isEmpty());
        // Alg02
        UIEvents.setRequiredView(alg02, ControlFelder.getInstance().isRequiredField(FieldNames.alg02) && alg02.getText().toString().isEmpty());
        // Alg03
        UIEvents.setRequiredView(alg03, ControlFelder.getInstance().isRequiredField(FieldNames.alg03) && alg03.getText().toString().isEmpty());
        // Alg04
        UIEvents.setRequiredView(alg04, ControlFelder.getInstance().isRequiredField(FieldNames.alg04) && alg04.getText().toString().isEmpty());
        // Alg05
        UIEvents.setRequiredView(alg05, ControlFelder.getInstance().isRequiredField(FieldNames.alg05) && alg05.getText().toString().isEmpty());
        // Alg06
        UIEvents.setRequiredView(alg06, ControlFelder.getInstance().isRequiredField(FieldNames.alg06) && alg06.getText().toString().isEmpty());
        // Alg07
        UIEvents.setRequiredView(alg07, ControlFelder.getInstance().isRequiredField(FieldNames.alg07) && alg07.getText().toString().isEmpty());
        // Alg08
        UIEvents.setRequiredView(alg08, ControlFelder.getInstance().isRequiredField(FieldNames.alg08) && alg08.getText().toString().isEmpty());
        // Alg09
        UIEvents.setRequiredView(alg09, ControlFelder.getInstance().isRequiredField(FieldNames.alg09) && alg09.getText().toString().isEmpty());
    }

    /**
     * Covers the three fixed tap targets once per view creation; text-editable alg fields get the
     * same check in initAlgFelder.
     */
    private void checkPermission() {
        CheckUserPermission.checkView(nummer);
        CheckUserPermission.checkView(layout_baumart);
        CheckUserPermission.checkView(layout_baumdaten);
    }

    /**
     * Wires one text-editable alg field. The key and editor-action listeners only close the
     * keyboard; only the focus listener sends a value, so nothing is sent while typing. The set
     * methods replace earlier listeners and filters, so calling this on every resume does not
     * stack them.
     */
    private void setListeners(EditText bearbeitbarerWert, FieldNames fieldNames) {

        bearbeitbarerWert.setOnKeyListener((view, keyCode, event) -> {
            // Returning true consumes the key, so Enter closes the
            // keyboard instead of adding a line break. The change is then committed by the focus
            // listener, not here.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                UIEvents.closeKeyboard(bearbeitbarerWert);
                return true;
            }
            return false;
        });
        // Caps the input through UIEvents.getInputFilter(255), replacing any filters set before.
        bearbeitbarerWert.setFilters(UIEvents.getInputFilter(255));
        // Any editor action, not only Done, closes the keyboard and is consumed.
        bearbeitbarerWert.setOnEditorActionListener((v, actionId, event) -> {
            UIEvents.closeKeyboard(bearbeitbarerWert);
            return true;
        });

        bearbeitbarerWert.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                // Input is trimmed before comparing: with baseline 'ab', typing '  ab ' sends
                // nothing; typing '  abc ' stores and sends 'abc'.
                String newInput = bearbeitbarerWert.getText().toString().trim();
                // A baseline that is missing or null never equals the input, so the first blur in
                // that state always sends.
                if (!newInput.equals(old_Attributes.get(fieldNames))) {
                    old_Attributes.put(fieldNames, newInput);
                    // Only the nummer field turns empty input into null; every other field sends
                    // the empty string. The baseline keeps the empty string in both cases.
                    newInput = (fieldNames == FieldNames.nummer && newInput.equals("")) ? null : newInput;
                    mCallback.updateValue(fieldNames, newInput);
                }
            }
        });
        // loadData wires the fields again on every resume: the shared watcher is added once.
        bearbeitbarerWert.removeTextChangedListener(requiredFieldsWatcher);
        // Removing a watcher that is not attached does nothing, so the first call for a field
        // needs no special case.
        bearbeitbarerWert.addTextChangedListener(requiredFieldsWatcher);
    }

    /**
     * One instance shared by all text-editable alg fields; the removal above only finds it because
     * it is the same object, a new watcher per call would never match and copies would pile up.
     */
    private final TextWatcher requiredFieldsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after each change, including setText calls in loadData on later resumes, and
            // rechecks every view, not only the edited one.
            checkRequiredFields();
        }
    };
}
