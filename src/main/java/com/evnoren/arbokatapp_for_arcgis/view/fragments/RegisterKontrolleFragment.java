/*
 * Displays the selected tree's last control (date, user, next control, traffic-safety rating and
 * comment) and its measures, marks empty required fields, and opens edit screens. setText fills
 * every field from CSelectedBaum only when a graphic is selected, then reloads the measures, sorts
 * them by urgency and rebuilds their rows through updateTextMassnahmen. It runs from onCreateView
 * after setTitle has put the ControlFelder aliases on the labels, and again on each onResume, so
 * returning from an edit screen shows the new values. Tapping the control card opens the
 * "kontrolle_verkehrssicherheit" screen, the button starts a new measure, and each measure row
 * opens that measure.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.CheckUserPermission;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmenItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegisterKontrolleFragment extends Fragment {

    /**
     * Host activity; set in onAttach and used by every click handler.
     */
    private FragmentListenersMA mCallback;
    private TextView kontrolldatum, verkehrssicherheit, kontrolle_user, n_Kontrolle, kommentar_vs;
    private TextView title_kontrolldatum, title_n_Kontrolle, title_verkehrssicherheit, title_kommentar_vs;

    private LinearLayout massnahmen_Layout;
    private RelativeLayout color_kontrolle;

    /**
     * Starts empty in onCreate and is then replaced by the list returned from getListe_Massnahmen.
     * sortMassnahmen sorts that list in place.
     */
    private List<MassnahmenItem> massnahmenItems;

    public static RegisterKontrolleFragment newInstance() {
        return new RegisterKontrolleFragment();
    }

    public RegisterKontrolleFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // This assignment compiles only because MainActivity is a FragmentListenersMA. Any
            // other host fails the cast, and the exception is rethrown with a clearer message.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the values each time the tab resumes. On first display this repeats the fill
        // already done in onCreateView.
        setText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the field non-null until setText replaces it with the tree's list.
        massnahmenItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_kontrolle, null);

        title_kontrolldatum = view.findViewById(R.id.title_kontrolldatum);
        color_kontrolle = view.findViewById(R.id.color_kontrolle);
        kontrolldatum = view.findViewById(R.id.kontrolldatum);
        kontrolle_user = view.findViewById(R.id.kontrolle_user);
        title_n_Kontrolle = view.findViewById(R.id.title_n_kontrolle);
        n_Kontrolle = view.findViewById(R.id.n_kontrolle);
        title_verkehrssicherheit = view.findViewById(R.id.title_verkehrssicherheit);
        verkehrssicherheit = view.findViewById(R.id.verkehrssicherheit);
        title_kommentar_vs = view.findViewById(R.id.title_kommentar);
        kommentar_vs = view.findViewById(R.id.kommentar);
        massnahmen_Layout = view.findViewById(R.id.massnahmen_layout);
        Button button = view.findViewById(R.id.button_massnahme);

        // The comment is display-only here; the user cannot type into it on this tab.
        kommentar_vs.setEnabled(false);

        CardView card_Kontrolle = view.findViewById(R.id.card_kontrolle);
        // The keyboard is closed before the screen changes, so it does not stay open over the next
        // fragment.
        card_Kontrolle.setOnClickListener(CheckUserPermission.addOnClickListener(v -> {
            UIEvents.closeKeyboard(card_Kontrolle);
            mCallback.showFragment("kontrolle_verkehrssicherheit", null);
        }));

        button.setOnClickListener(v -> {
            UIEvents.closeKeyboard(card_Kontrolle);
            if (CheckUserPermission.isEditorOrPflegeUser()) {
                // Row taps pass an existing item with false; this passes a fresh MassnahmenItem
                // with true.
                mCallback.prepareMassnahmeFragment(new MassnahmenItem(false, true, true, false), true);
            }
        });

        // Labels are set once for each created view; the values come from setText, which runs
        // again on resume.
        setTitle();
        setText();

        return view;
    }

    public void setText() {
        try {
            // With no selected graphic nothing changes, and the views keep what they showed
            // before.
            if (CSelectedBaum.getInstance().getGraphic() != null) {

                String string_kontrolldatum = CSelectedBaum.getInstance().getKontrollDatum();
                String string_kontrolle_user = CSelectedBaum.getInstance().getKontrolle_Bearbeiter();
                String string_n_kontrolle = CSelectedBaum.getInstance().getnKontrolle_Text();
                String string_vs_kontrolle = CSelectedBaum.getInstance().getKontrolle_Bewertung();
                String string_kommentar_vs = CSelectedBaum.getInstance().getKontrolle_Kommentar();

                kontrolldatum.setText(string_kontrolldatum);
                kontrolle_user.setText(string_kontrolle_user);
                verkehrssicherheit.setText(string_vs_kontrolle);
                n_Kontrolle.setText(string_n_kontrolle);
                kommentar_vs.setText(string_kommentar_vs);
                // The colour of the status dot is derived from the next-control text.
                int color = CUtil.getColorBynKontrolleText(string_n_kontrolle);
                UIEvents.setBackgroundColorDot(color_kontrolle, color);

                // updateTextMassnahmen fetches and sorts the list again itself before it draws the
                // rows.
                massnahmenItems = CSelectedBaum.getInstance().getListe_Massnahmen();

                sortMassnahmen();
                updateTextMassnahmen();

                // Runs last, so emptiness is judged on the texts just set.
                setRequiredFields();
            }
        } catch (Exception e) {
            // A failure stops filling at the step that failed and is only logged, so later fields
            // keep their previous content.
            ExceptionController.logException(e);
        }
    }

    private void setTitle() {
        title_kontrolldatum.setText(ControlFelder.getInstance().getAlias(FieldNames.kontrolldatum));
        title_verkehrssicherheit.setText(ControlFelder.getInstance().getAlias(FieldNames.bew_kontrolle));
        title_n_Kontrolle.setText(ControlFelder.getInstance().getAlias(FieldNames.nKD));
        title_kommentar_vs.setText(ControlFelder.getInstance().getAlias(FieldNames.kommentar_vs));
    }

    private void setTextViewM() {

        // Fetched once for all rows. It gives the urgency values that CUtil uses with each row's
        // value to pick the dot colour.
        List<String> dringlichkeit = CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit);

        try {
            for (int i = 0; i < massnahmenItems.size(); i++) {
                // Marks the item as existing, with Erledigt clickable and sameBearbeiter set,
                // before a row is built for it.
                setMassnahmen(i);
                View view = LayoutInflater.from(CContext.getContext()).inflate(R.layout.item_massnahme, null);

                // Copy of i for the lambda. The item is looked up in massnahmenItems at click
                // time, so the field's list at that moment decides which item opens.
                final int index = i;
                view.setOnClickListener(CheckUserPermission.addOnClickListenerNotReader(v -> {
                    UIEvents.closeKeyboard(v);
                    mCallback.prepareMassnahmeFragment(massnahmenItems.get(index), false);
                }));

                TextView text_massnahme = view.findViewById(R.id.massnahme);
                RelativeLayout color_massnahme = view.findViewById(R.id.color_massnahme);
                TextView text_dringlichkeit = view.findViewById(R.id.dringlichkeit);
                String massnahme = massnahmenItems.get(i).getMassnahme();
                String massnahmeDringlichkeit = massnahmenItems.get(i).getDringlichkeit();

                text_massnahme.setText(massnahme);
                text_dringlichkeit.setText(massnahmeDringlichkeit);

                int color = CUtil.getColorForValue(FieldNames.dringlichkeit, dringlichkeit, massnahmeDringlichkeit, false);

                UIEvents.setBackgroundColorDot(color_massnahme, color);

                // Rows are appended in the urgency order set by sortMassnahmen.
                massnahmen_Layout.addView(view);
            }
        } catch (Exception e) {
            // An exception ends the loop, so rows after the failing item are not added.
            ExceptionController.logException(e);
        }
    }

    private void setMassnahmen(int i) {
        // Compares CProperties.BEARBEITER with the user who recorded the measure; the result is
        // stored on the item.
        boolean sameBearbeiter = CProperties.BEARBEITER.equals(massnahmenItems.get(i).getAufnahme_bearbeiter());
        MassnahmenItem m = massnahmenItems.get(i);

        m.setAufnahme_datum(massnahmenItems.get(i).getAufnahme_datum());
        m.setClickable_Erledigt(true);
        m.setNewItem(false);
        m.setSameBearbeiter(sameBearbeiter);
    }

    public void updateTextMassnahmen() {
        try {
            // Cleared first because setTextViewM only appends rows; without this, each refresh
            // would duplicate them.
            massnahmen_Layout.removeAllViewsInLayout();
            massnahmenItems = CSelectedBaum.getInstance().getListe_Massnahmen();
            sortMassnahmen();
            setTextViewM();

            // An empty list hides the layout entirely instead of leaving an empty area.
            if (massnahmenItems.size() == 0) {
                massnahmen_Layout.setVisibility(View.GONE);
            } else {
                massnahmen_Layout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Only the exception message is logged, under the tag "Arbokat".
            Log.e("Arbokat", "RegisterKontrolleFragment: updateTextMassnahmen: " + e.getMessage());
        }
    }

    /**
     * Orders measures by the position of their urgency in the urgency code-table values. A value
     * that is not found gives -1 and sorts before all found ones.
     */
    private void sortMassnahmen() {
        List<String> dringlichkeitList = CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit);

        //Sort
        Collections.sort(massnahmenItems, (o1, o2) -> {
            // Example: with urgency values [X, Y, Z], items holding Z, X and an unknown value get
            // 2, 0 and -1 and end up ordered unknown, X, Z. Collections.sort is stable, so items
            // with equal urgency keep their previous order.
            int i1 = dringlichkeitList.indexOf(o1.getDringlichkeit());
            int i2 = dringlichkeitList.indexOf(o2.getDringlichkeit());
            return Integer.compare(i1, i2);
        });
    }

    private void setRequiredFields() {
        // Each of the four checks applies only to a field that ControlFelder marks as required;
        // the view is flagged when its text is empty.
        if (ControlFelder.getInstance().isRequiredField(FieldNames.kontrolldatum))
            UIEvents.setRequiredView(kontrolldatum, kontrolldatum.getText().toString().isEmpty());
        if (ControlFelder.getInstance().isRequiredField(FieldNames.nKD))
            UIEvents.setRequiredView(n_Kontrolle, n_Kontrolle.getText().toString().isEmpty());
        if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_kontrolle))
            UIEvents.setRequiredView(verkehrssicherheit, verkehrssicherheit.getText().toString().isEmpty());
        if (ControlFelder.getInstance().isRequiredField(FieldNames.kommentar_vs))
            UIEvents.setRequiredView(kommentar_vs, kommentar_vs.getText().toString().isEmpty());
    }
}
