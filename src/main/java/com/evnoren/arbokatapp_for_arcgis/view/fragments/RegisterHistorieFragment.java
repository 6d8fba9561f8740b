/*
 * Builds the history tab for the selected tree. Its executed measures are copied, sorted newest
 * first and drawn as rows spread over three cards by status. setList does all the work and runs
 * from onCreateView and again from onResume, so the rows are rebuilt whenever the tab returns and
 * show the current state of CSelectedBaum. Tapping a row opens that measure through the host
 * activity's prepareMassnahmeExecuteFragment. A card is shown only if at least one row was placed
 * in it, so a status that never occurs leaves its card hidden.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmeExecuteItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RegisterHistorieFragment extends Fragment {
    private FragmentListenersMA mCallback;
    private CardView card_execute_massnahmen, card_changed_massnahmen, card_canceled_massnahmen;
    private LinearLayout layout_executed_massnahmen, layout_changed_massnahmen, layout_canceled_massnahmen;
    /**
     * Working copy that setList refills; sorting it does not reorder the list it was filled from.
     */
    private List<MassnahmeExecuteItem> executed_Massnahmen = new ArrayList<>();

    public static RegisterHistorieFragment newInstance() {
        return new RegisterHistorieFragment();
    }

    public RegisterHistorieFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The assignment compiles only because MainActivity is a FragmentListenersMA. Any
            // other host fails the cast and gets a rethrown exception with a clearer message.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display this runs right after onCreateView has built the rows, so the list is
        // built twice; each later resume refreshes it once.
        setList();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_historie, null);
        card_execute_massnahmen = view.findViewById(R.id.card_execute_massnahmen);
        card_changed_massnahmen = view.findViewById(R.id.card_changed_massnahmen);
        card_canceled_massnahmen = view.findViewById(R.id.card_canceled_massnahmen);

        layout_executed_massnahmen = view.findViewById(R.id.layout_execute_massnahmen);
        layout_changed_massnahmen = view.findViewById(R.id.layout_changed_massnahmen);
        layout_canceled_massnahmen = view.findViewById(R.id.layout_canceled_massnahmen);

        setList();

        return view;
    }


    public void setList() {

        // Clearing first keeps repeated calls from stacking duplicate entries.
        executed_Massnahmen.clear();
        executed_Massnahmen.addAll(CSelectedBaum.getInstance().getListe_Durchgefuehrte_Massnahmen());

        //sort by date, newest first
        Collections.sort(executed_Massnahmen, (o1, o2) -> {
            // Both dates are parsed from the item's stored string on every comparison.
            Date date1 = CUtil.getDateFromString(o1.getExecute_datum());
            Date date2 = CUtil.getDateFromString(o2.getExecute_datum());
            // Comparing date2 to date1 reverses the natural order. If A was executed before B,
            // compare(A, B) is positive, so B comes first.
            return date2.compareTo(date1);
        });

        //remove
        layout_executed_massnahmen.removeAllViewsInLayout();
        layout_changed_massnahmen.removeAllViewsInLayout();
        layout_canceled_massnahmen.removeAllViewsInLayout();

        // All three layouts are emptied just above, so each call redraws from scratch and a
        // refresh never appends a second copy of the rows.
        for (int i = 0; i < executed_Massnahmen.size(); i++) {
            final MassnahmeExecuteItem item = executed_Massnahmen.get(i);
            // A fresh row for each item; the lambda below captures the final item, so each row
            // opens its own measure.
            View view = LayoutInflater.from(CContext.getContext()).inflate(R.layout.text_historie, null);

            view.setOnClickListener(v -> mCallback.prepareMassnahmeExecuteFragment(item));
            // Sets 15 pixels of left and right padding and keeps the inflated layout's top and
            // bottom padding.
            view.setPadding(15, view.getPaddingTop(), 15, view.getPaddingBottom());

            TextView historie_text = view.findViewById(R.id.historie_text);
            TextView historie_date = view.findViewById(R.id.historie_date);
            historie_text.setText(item.getMassnahme());

            Date d = CUtil.getDateFromString(item.getExecute_datum());

            // Only the date part is shown through DATETIMEFORMAT_DATE, followed by the executing
            // user.
            historie_date.setText(CProperties.DATETIMEFORMAT_DATE.format(d.getTime()) + " - " + item.getExecute_bearbeiter());
            // For any status other than these three, the inflated row is never attached, so the
            // measure does not appear on this tab.
            switch (item.getExecute_status()) {
                case "Durchgeführt":
                    layout_executed_massnahmen.addView(view);
                    break;
                case "Geändert":
                    layout_changed_massnahmen.addView(view);
                    break;
                case "Verworfen":
                    layout_canceled_massnahmen.addView(view);
                    break;
            }
        }


        // Each card is visible only when its layout received at least one row in the loop above.
        UIEvents.setViewVisible(card_execute_massnahmen, layout_executed_massnahmen.getChildCount() > 0);
        UIEvents.setViewVisible(card_changed_massnahmen, layout_changed_massnahmen.getChildCount() > 0);
        UIEvents.setViewVisible(card_canceled_massnahmen, layout_canceled_massnahmen.getChildCount() > 0);
    }
}
