/*
 * Shows the Symptome page for the tree held by the CSelectedBaum singleton, switching between two
 * layouts: a single tree with root, trunk and crown symptoms, their ratings and the crown shape,
 * or a group with tree count, two areas, one row per species and the group symptoms with rating.
 * Headings come from ControlFelder aliases once in onCreateView, while the values are re-read by
 * setTextSymptome there and on every onResume. Taps go through CheckUserPermission and call the
 * MainActivity callbacks that open the symptom, code value and species editors. setRequiredFields
 * then marks empty required fields red for the visible layout only.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.evnoren.arbokatapp_for_arcgis.model.item.Art;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;

import java.util.List;

/**
 * Fragment für die Registerkarte Symptome. Ein Einzelbaum zeigt die Symptome und Bewertungen von
 * Wurzel, Stamm und Krone (mit Kronenform); eine Baumgruppe, ein Baumbestand oder eine Baumreihe
 * zeigt Anzahl, Fläche und Baumarten (Anzahl und Anteil) sowie die Symptome der Gruppe mit ihrer
 * Bewertung. Ein Tippen öffnet die Bearbeitung (nicht für Leser und Pflegenutzer).
 */
public class RegisterSymptomeFragment extends Fragment {

    // Die Interfaces, die zur Kommunikation mit der Main dient
    private FragmentListenersMA mCallback;

    //User View
    private LinearLayout layout_einzelbaum, layout_gruppe, layout_arten;
    /**
     * Rating and crown shape values; bewertung_gruppe belongs to the group layout, the others to
     * the single tree layout.
     */
    private TextView bewertung_wurzel, bewertung_stamm, bewertung_krone, bewertung_gruppe, kronenform;
    /**
     * Symptom lists, one symptom per line as built by getSymptomeText.
     */
    private TextView symptome_wurzel, symptome_stamm, symptome_krone, symptome_gruppe;
    /**
     * Group only: tree count and the two area values, shown with two decimals.
     */
    private TextView baum_anzahl, area, area_gis;
    /**
     * Hidden unless the user is an editor; see onCreateView.
     */
    private Button button_add_art;

    /**
     * Erstelle eine neue Instanz des Fragments
     */
    public static RegisterSymptomeFragment newInstance() {
        // Alle Inhalte kommen aus CSelectedBaum und ControlFelder.
        return new RegisterSymptomeFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            //Die Listener werden von der Main Activity bereitgestellt
            mCallback = (MainActivity) context;
        } catch (ClassCastException ex) {
            // A context that is not a MainActivity cannot serve the callbacks, so attaching fails
            // at once with the context named.
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onResume() {
        // Re-reading CSelectedBaum here shows changes made on other screens each time the page
        // comes back.
        super.onResume();
        //Aktualisiere die View
        setTextSymptome();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Layout inflaten
        View rootView = inflater.inflate(R.layout.register_symptome, null);

        //View Komponenten initialisieren
        layout_einzelbaum = rootView.findViewById(R.id.layout_symptome_einzelbaum);
        // The two section layouts are switched between VISIBLE and GONE in setTextSymptome, never
        // shown together.
        layout_gruppe = rootView.findViewById(R.id.layout_symptome_gruppe);
        // Container for the species rows, rebuilt from scratch by setArten.
        layout_arten = rootView.findViewById(R.id.layout_arten);
        bewertung_wurzel = rootView.findViewById(R.id.bewertung_wurzel);
        bewertung_stamm = rootView.findViewById(R.id.bewertung_stamm);
        bewertung_krone = rootView.findViewById(R.id.bewertung_krone);
        bewertung_gruppe = rootView.findViewById(R.id.bewertung_gruppe);
        kronenform = rootView.findViewById(R.id.kronenform);
        symptome_wurzel = rootView.findViewById(R.id.symptome_wurzel);
        symptome_stamm = rootView.findViewById(R.id.symptome_stamm);
        symptome_krone = rootView.findViewById(R.id.symptome_krone);
        symptome_gruppe = rootView.findViewById(R.id.symptome_gruppe);
        baum_anzahl = rootView.findViewById(R.id.baum_anzahl);
        area = rootView.findViewById(R.id.area);
        area_gis = rootView.findViewById(R.id.area_gis);
        // Add-species button, wired below only for editors.
        button_add_art = rootView.findViewById(R.id.button_add_art_symptome);

        //Setze die Überschriften
        ControlFelder controlFelder = ControlFelder.getInstance();
        ((TextView) rootView.findViewById(R.id.title_symptome_wurzel)).setText(controlFelder.getAlias(FieldNames.sympt_wurzel));
        ((TextView) rootView.findViewById(R.id.title_symptome_stamm)).setText(controlFelder.getAlias(FieldNames.sympt_stamm));
        ((TextView) rootView.findViewById(R.id.title_symptome_krone)).setText(controlFelder.getAlias(FieldNames.sympt_krone));
        ((TextView) rootView.findViewById(R.id.title_symptome_gruppe)).setText(controlFelder.getAlias(FieldNames.sympt_gruppe));
        ((TextView) rootView.findViewById(R.id.title_bewertung_wurzel)).setText(controlFelder.getAlias(FieldNames.bew_wurzel));
        ((TextView) rootView.findViewById(R.id.title_bewertung_stamm)).setText(controlFelder.getAlias(FieldNames.bew_stamm));
        ((TextView) rootView.findViewById(R.id.title_bewertung_krone)).setText(controlFelder.getAlias(FieldNames.bew_krone));
        ((TextView) rootView.findViewById(R.id.title_bewertung_gruppe)).setText(controlFelder.getAlias(FieldNames.bew_gruppe));
        ((TextView) rootView.findViewById(R.id.title_kronenform)).setText(controlFelder.getAlias(FieldNames.k_form));
        ((TextView) rootView.findViewById(R.id.title_baum_anzahl)).setText(controlFelder.getAlias(FieldNames.baum_anzahl));
        ((TextView) rootView.findViewById(R.id.title_area)).setText(controlFelder.getAlias(FieldNames.area));
        ((TextView) rootView.findViewById(R.id.title_area_gis)).setText(controlFelder.getAlias(FieldNames.area_gis));

        //Setze Listeners: jeder Abschnitt öffnet die Auswahl seiner Symptome mit Bewertung
        setSymptomeListener(rootView.findViewById(R.id.card_symptome_wurzel), FieldNames.sympt_wurzel);
        // Each card passes its own field name, so the editor knows which symptom list to show and
        // change.
        setSymptomeListener(rootView.findViewById(R.id.card_symptome_stamm), FieldNames.sympt_stamm);
        setSymptomeListener(rootView.findViewById(R.id.card_symptome_krone), FieldNames.sympt_krone);
        setSymptomeListener(rootView.findViewById(R.id.card_symptome_gruppe), FieldNames.sympt_gruppe);

        // Eine Baumart hinzufügen dürfen nur Bearbeiter, wie im Register Allgemein.
        if (CheckUserPermission.isEditor()) {
            // Non-editors keep the button as the layout defines it and get no click handler.
            button_add_art.setVisibility(View.VISIBLE);
            // Opens the code value picker for the species field with an empty preset value.
            button_add_art.setOnClickListener(view -> mCallback.showCodeValues(FieldNames.arten, ""));
        }

        //Setze die Werte des Baumes
        setTextSymptome();

        // The view fields are set before returning, so a later setTextSymptome call finds them
        // non-null.
        return rootView;
    }

    private void setSymptomeListener(View card, FieldNames symptome) {
        // The click is wrapped by CheckUserPermission, and checkView is then applied to the card.
        card.setOnClickListener(CheckUserPermission.addOnClickListener(view -> mCallback.prepareSymptomeCheckFragment(symptome)));
        CheckUserPermission.checkView(card);
    }

    /**
     * Schreibt die Symptome des ausgewählten Baumes bzw. der Gruppe in die View. Ohne View (vor
     * onCreateView) oder ohne ausgewählten Baum geschieht nichts.
     */
    public void setTextSymptome() {
        try {
            // Both null checks guard calls before onCreateView and while no tree is selected.
            if (layout_einzelbaum == null || CSelectedBaum.getInstance().getGraphic() == null) {
                return;
            }
            CSelectedBaum baum = CSelectedBaum.getInstance();
            // isEinzelbaum picks the layout; the other one is hidden so values of a former
            // selection do not stay visible.
            if (baum.isEinzelbaum()) {
                layout_einzelbaum.setVisibility(View.VISIBLE);
                layout_gruppe.setVisibility(View.GONE);

                // Rating and symptom list are set in pairs per section, since they show together
                // in one card.
                bewertung_wurzel.setText(baum.getBewertung_Wurzel());
                symptome_wurzel.setText(getSymptomeText(baum.getListe_Symptome_Wurzel()));
                bewertung_stamm.setText(baum.getBewertung_Stamm());
                symptome_stamm.setText(getSymptomeText(baum.getListe_Symptome_Stamm()));
                bewertung_krone.setText(baum.getBewertung_Krone());
                kronenform.setText(baum.getKronenform());
                symptome_krone.setText(getSymptomeText(baum.getListe_Symptome_Krone()));
            } else {
                layout_einzelbaum.setVisibility(View.GONE);
                layout_gruppe.setVisibility(View.VISIBLE);

                // The count is shown as a plain integer, the areas via CUtil with two decimals.
                baum_anzahl.setText(String.valueOf(baum.getBaum_Anzahl()));
                area.setText(CUtil.formatNumberWithTwoDecimals(baum.getArea()));
                area_gis.setText(CUtil.formatNumberWithTwoDecimals(baum.getArea_gis()));
                // Species rows are rebuilt on every refresh, so their indexes match the current
                // list.
                setArten(baum.getListe_Arten());

                bewertung_gruppe.setText(baum.getBewertung_Gruppe());
                symptome_gruppe.setText(getSymptomeText(baum.getListe_Symptome_Gruppe()));
            }
            // Runs after the texts are set, as it checks the same values just shown.
            setRequiredFields();
        } catch (Exception e) {
            // Errors are logged only, so a bad value leaves the page partly filled instead of
            // crashing.
            ExceptionController.logException(e);
        }
    }

    /**
     * Eine Zeile je Baumart: Name (botanisch, darunter deutsch), Anzahl und Anteil an den Bäumen
     * der Gruppe. Ein Tippen öffnet die Baumart zum Ändern der Anzahl oder zum Löschen.
     */
    private void setArten(List<Art> arten) {
        // Old rows are removed first, otherwise each refresh would add the species again.
        layout_arten.removeAllViews();
        Context context = layout_arten.getContext();
        // 4 dp in pixels, e.g. 8 px at density 2.0; it spaces the rows and the count column.
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);

        // The index is kept per row because the click handler needs the position in this list.
        for (int i = 0; i < arten.size(); i++) {
            final Art art = arten.get(i);
            final int index = i;

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, padding, 0, padding);

            TextView name = new TextView(context);
            String art_d = art.getArt_d();
            // Botanical name alone, or with the German name on a second line when one exists.
            name.setText(TextUtils.isEmpty(art_d) ? art.getArt_b() : art.getArt_b() + "\n" + art_d);
            UIEvents.setTextColor(name, R.color.black);
            // Width 0 with weight 1 gives the name all space not taken by the count and share
            // columns.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView anzahl = new TextView(context);
            anzahl.setText(String.valueOf(art.getAnzahl()));
            anzahl.setTypeface(null, Typeface.BOLD);
            anzahl.setGravity(Gravity.END);
            anzahl.setPadding(padding, 0, padding, 0);
            UIEvents.setTextColor(anzahl, R.color.black);
            row.addView(anzahl);

            TextView anteil = new TextView(context);
            // CSelectedBaum turns this species' count into its share text for the group.
            anteil.setText(CSelectedBaum.getInstance().getAnteilArt(art.getAnzahl()));
            anteil.setGravity(Gravity.END);
            // A minimum of 12 times the padding, 48 dp, keeps the share column aligned across
            // rows.
            anteil.setMinWidth(padding * 12);
            UIEvents.setTextColor(anteil, R.color.gray);
            row.addView(anteil);

            // Der Index sagt CSelectedBaum, welcher Eintrag ersetzt oder gelöscht wird.
            row.setOnClickListener(CheckUserPermission.addOnClickListener(view -> {
                // Set on click, not when building the row, so the index reflects the list as last
                // drawn.
                art.setIndex(index);
                // Passes the botanical name, the species and its count, so the editor starts with
                // the current values.
                mCallback.prepareSearchBaumartFragment(FieldNames.arten, art.getArt_b(), art, art.getAnzahl());
            }));

            // Rows are added in list order, the same order the index refers to.
            layout_arten.addView(row);
        }
    }

    /**
     * Ein Symptom je Zeile; ohne Symptome bleibt der Text leer (Hinweis des Layouts).
     */
    private String getSymptomeText(List<String> symptome) {
        // Null and empty lists both give an empty text, so the view never shows "null".
        if (symptome == null || symptome.isEmpty()) return "";
        // Symptoms stay in list order, separated by line breaks.
        return TextUtils.join("\n", symptome);
    }

    /**
     * Setze bzw. entferne die roten Rahmen, mit denselben Bedingungen wie
     * CSelectedBaum.checkRequiredFieldsOfRegisterSymptome.
     */
    private void setRequiredFields() {
        // Only the fields of the visible layout are checked, so the hidden one keeps its old
        // marking.
        ControlFelder controlFelder = ControlFelder.getInstance();
        CSelectedBaum baum = CSelectedBaum.getInstance();
        if (baum.isEinzelbaum()) {
            // A field is marked only if ControlFelder requires it and its text is empty.
            UIEvents.setRequiredView(bewertung_wurzel, controlFelder.isRequiredField(FieldNames.bew_wurzel) && baum.getBewertung_Wurzel().isEmpty());
            UIEvents.setRequiredView(bewertung_stamm, controlFelder.isRequiredField(FieldNames.bew_stamm) && baum.getBewertung_Stamm().isEmpty());
            UIEvents.setRequiredView(bewertung_krone, controlFelder.isRequiredField(FieldNames.bew_krone) && baum.getBewertung_Krone().isEmpty());
            UIEvents.setRequiredView(kronenform, controlFelder.isRequiredField(FieldNames.k_form) && baum.getKronenform().isEmpty());
        } else {
            // The count is missing at 0 or below, while an area counts as missing only below 0, so
            // an area of 0 is not marked.
            UIEvents.setRequiredView(baum_anzahl, controlFelder.isRequiredField(FieldNames.baum_anzahl) && baum.getBaum_Anzahl() <= 0);
            UIEvents.setRequiredView(area, controlFelder.isRequiredField(FieldNames.area) && baum.getArea() < 0);
            // The group symptoms themselves are not checked, only their rating.
            UIEvents.setRequiredView(bewertung_gruppe, controlFelder.isRequiredField(FieldNames.bew_gruppe) && baum.getBewertung_Gruppe().isEmpty());
        }
    }
}
