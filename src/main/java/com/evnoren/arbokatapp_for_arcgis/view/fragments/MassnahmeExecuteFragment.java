/*
 * Shows a read-only view of one executed measure record. The record arrives as JSON in the
 * "massnahmeExecuteItem" argument and is decoded with Gson in onCreate. onCreateView labels the
 * fields with ControlFelder aliases and picks the header from the record's execute status. It
 * hides the comment and quality cards when those values are empty. It fills and shows the group
 * card only when CSelectedBaum reports that the selected tree is not an Einzelbaum.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmeExecuteItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;

import java.util.Date;

public class MassnahmeExecuteFragment extends Fragment {
    /**
     * Decoded in onCreate and stays null without arguments. onCreateView reads it without a null
     * check, so the argument must be supplied.
     */
    private MassnahmeExecuteItem massnahmeExecuteItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String massnahmeItemExecuteAsJson = getArguments().getString("massnahmeExecuteItem");

            Gson gson = new Gson();
            // Gson fills MassnahmeExecuteItem fields by matching JSON names, and returns null when
            // the JSON string is null.
            massnahmeExecuteItem = gson.fromJson(massnahmeItemExecuteAsJson, MassnahmeExecuteItem.class);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_massnahme_execute, null);

        TextView header = rootView.findViewById(R.id.header_txt);
        TextView date = rootView.findViewById(R.id.date);
        TextView aufnahme_bearbeiter = rootView.findViewById(R.id.aufnahme_bearbeiter);

        TextView title_massnahme = rootView.findViewById(R.id.title_massnahme);
        TextView title_dringlichkeit = rootView.findViewById(R.id.title_dringlichkeit);
        TextView title_firma = rootView.findViewById(R.id.title_firma);
        TextView title_kommentar = rootView.findViewById(R.id.title_kommentar);
        TextView title_qualitaet = rootView.findViewById(R.id.title_qualitaet);

        TextView massnahme = rootView.findViewById(R.id.massnahme);
        TextView kategorie = rootView.findViewById(R.id.kategorie);
        TextView dringlichkeit = rootView.findViewById(R.id.dringlichkeit);
        TextView firma = rootView.findViewById(R.id.firma);
        TextView kommentar = rootView.findViewById(R.id.kommentar);

        TextView title_execute = rootView.findViewById(R.id.title_execute);
        TextView execute_date = rootView.findViewById(R.id.execute_date);
        TextView execute_bearbeiter = rootView.findViewById(R.id.execute_bearbeiter);
        TextView qualitaet = rootView.findViewById(R.id.qualitaet);

        CardView card_gruppe = rootView.findViewById(R.id.card_gruppe);
        CardView card_kommentar = rootView.findViewById(R.id.card_kommentar);
        CardView card_kommentar_qualitaet = rootView.findViewById(R.id.card_kommentar_qualitaet);

        // Field titles come from configured aliases, so the labels follow the field configuration
        // rather than fixed strings.
        title_massnahme.setText(ControlFelder.getInstance().getAlias(FieldNames.massnahme));
        title_dringlichkeit.setText(ControlFelder.getInstance().getAlias(FieldNames.dringlichkeit));
        title_firma.setText(ControlFelder.getInstance().getAlias(FieldNames.firma));
        title_kommentar.setText(ControlFelder.getInstance().getAlias(FieldNames.massnahme_kommentar));

        title_qualitaet.setText(ControlFelder.getInstance().getAlias(FieldNames.qualitaet));

        // Only these three status values set a header text; any other status keeps the layout's
        // default. A null status throws NullPointerException in the switch.
        switch (massnahmeExecuteItem.getExecute_status()) {
            case "Durchgeführt":
                header.setText(ResourceProvider.getString(R.string.title_massnahme_durchgefuehrt));
                break;

            case "Verworfen":
                header.setText(ResourceProvider.getString(R.string.title_massnahme_verworfen));
                break;

            case "Geändert":
                header.setText(ResourceProvider.getString(R.string.title_massnahme_geaendert));
                break;
        }

        // The stored date string is parsed by CUtil and reformatted with the app's date-only
        // format.
        if (date != null) {
            final Date dateFromString = CUtil.getDateFromString(massnahmeExecuteItem.getAufnahme_datum());
            date.setText(CProperties.DATETIMEFORMAT_DATE.format(dateFromString));
        }

        if (aufnahme_bearbeiter != null) {
            aufnahme_bearbeiter.setText(massnahmeExecuteItem.getAufnahme_bearbeiter());
        }

        if (massnahme != null) {
            massnahme.setText(massnahmeExecuteItem.getMassnahme());
        }

        if (kategorie != null) {
            kategorie.setText(massnahmeExecuteItem.getKategorie());
        }

        if (dringlichkeit != null) {
            dringlichkeit.setText(massnahmeExecuteItem.getDringlichkeit());
        }

        if (kommentar != null) {
            final String massnahmeKommentar = massnahmeExecuteItem.getKommentar();

            // A null or empty comment hides the whole comment card instead of showing an empty
            // box.
            if (TextUtils.isEmpty(massnahmeKommentar)) {
                card_kommentar.setVisibility(View.GONE);
            } else {
                kommentar.setText(massnahmeKommentar);
            }
        }

        // The raw status string is shown as the execution section title.
        if (title_execute != null) {
            title_execute.setText(massnahmeExecuteItem.getExecute_status());
        }

        if (execute_date != null) {
            final Date dateFromString = CUtil.getDateFromString(massnahmeExecuteItem.getExecute_datum());
            execute_date.setText(CProperties.DATETIMEFORMAT_DATE.format(dateFromString));
        }

        if (execute_bearbeiter != null) {
            execute_bearbeiter.setText(massnahmeExecuteItem.getExecute_bearbeiter());
        }

        if (firma != null) {
            firma.setText(massnahmeExecuteItem.getFirma());
        }

        if (qualitaet != null) {
            final String massnahmeQualitaet = massnahmeExecuteItem.getQualitaet();

            // As with the comment, an empty quality hides its whole card.
            if (TextUtils.isEmpty(massnahmeQualitaet)) {
                card_kommentar_qualitaet.setVisibility(View.GONE);
            } else {
                qualitaet.setText(massnahmeQualitaet);
            }
        }

        // The group views are looked up without null checks, so the layout must contain them
        // whenever the tree is not an Einzelbaum.
        if (!CSelectedBaum.getInstance().isEinzelbaum())
        {
            TextView anzahl = rootView.findViewById(R.id.anzahl);
            TextView art_b = rootView.findViewById(R.id.art_b);
            TextView art_d = rootView.findViewById(R.id.art_d);
            TextView hoehenklasse = rootView.findViewById(R.id.hoehenklasse);
            TextView markierung = rootView.findViewById(R.id.markierung);

            // The count is an int, converted to text by CUtil.
            anzahl.setText(CUtil.getStringRepresentationOfInt(massnahmeExecuteItem.getAnzahl()));

            String artBMassnahme = massnahmeExecuteItem.getArt_b();

            // When the record has no art_b value, the field's alias label is shown in its place;
            // art_d follows the same rule.
            if (TextUtils.isEmpty(artBMassnahme)){
                art_b.setText(ControlFelder.getInstance().getAlias(FieldNames.art_b_m));
            }
            else {
                art_b.setText(artBMassnahme);
            }

            String artDMassnahme = massnahmeExecuteItem.getArt_d();

            if (TextUtils.isEmpty(artDMassnahme)) {
                art_d.setText(ControlFelder.getInstance().getAlias(FieldNames.art_d_m));
            }
            else {
                art_d.setText(artDMassnahme);
            }

            hoehenklasse.setText(massnahmeExecuteItem.getHoehenklasse());

            markierung.setText(massnahmeExecuteItem.getMarkierung());

            // The group card becomes visible only in this branch; otherwise it keeps its
            // visibility from the layout.
            card_gruppe.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
