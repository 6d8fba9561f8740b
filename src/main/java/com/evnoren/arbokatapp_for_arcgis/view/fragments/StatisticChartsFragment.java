/*
 * Builds a statistics screen from counts passed in its arguments: tree totals split into single
 * trees and tree groups, per-user counts of new, cut and controlled trees and of closed measures,
 * and three two-slice pie charts. onAttach keeps the host activity as the callback, onCreate
 * copies the arguments into fields, and onCreateView fills the views from those fields and wires
 * the clicks. Each click hands data back to the host, either to show a date dialog, to share the
 * figures, or to show a per-physiology breakdown. updateUserCharts later replaces only the
 * user-dependent fields and texts, so it relies on onCreateView having already assigned those
 * TextViews.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.item.StatisticDetailItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticChartsFragment extends Fragment {

    /**
     * Host activity, set in onAttach; every click handler and the share button route through it,
     * so they depend on the fragment being attached.
     */
    private FragmentListenersMA mCallback;

    // View elements
    private TextView trees_new_user, trees_cut_user, trees_controlled_user, measures_completed_user, date;

    // Bundle vars and default values
    private long date_from = 0, date_till = 0;
    /**
     * Stay 0 when no arguments are given; all_trees is the whole the pie charts split into two
     * slices.
     */
    private int all_trees = 0, count_areas  = 0, count_trees_in_area = 0, controls_opened = 0,
            measures_active = 0, not_verkehrssicher = 0, measures_closed = 0;
    /**
     * Each map holds one figure per key: the entry read with get("") is the count shown on a card,
     * physiology values give the breakdown entries, and "count_area"/"count_trees_area" give the
     * group entry.
     */
    private Map<String, Integer> trees_new = new HashMap<>(), trees_cut = new HashMap<>(), trees_controlled = new HashMap<>();

    // Instantiate listener callback
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The cast targets MainActivity itself, so a host of any other class fails here and is
            // rethrown with the host's description.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    // Read bundle variables (if so)
    @Override
    public void onCreate(Bundle mainBundle) {
        super.onCreate(mainBundle);

        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // getLong and getInt return 0 for a missing key, so absent values fall back to
                // zero.
                date_from = bundle.getLong("date_from");
                // The end of the range is the current time, not a value from the arguments.
                date_till = Calendar.getInstance().getTimeInMillis();
                all_trees = bundle.getInt("all_trees");
                count_areas = bundle.getInt("areas");
                count_trees_in_area = bundle.getInt("trees_area");
                controls_opened = bundle.getInt("controls_opened");
                measures_active = bundle.getInt("measures_active");
                not_verkehrssicher = bundle.getInt("not_verkehrssicher");
                trees_new = (Map<String, Integer>) bundle.getSerializable("trees_new");
                trees_cut = (Map<String, Integer>) bundle.getSerializable("trees_cut");
                trees_controlled = (Map<String, Integer>) bundle.getSerializable("trees_controlled");
                measures_closed = bundle.getInt("measures_closed");
            }
        } catch (Exception e) {
            // Any failure is only logged; fields assigned before the failure keep their new values
            // and the rest keep their defaults.
            ExceptionController.logException(e);
        }
    }

    // Instantiate view and provide needed datas
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_statistic, container, false);

        // Set Header
        ((TextView) view.findViewById(R.id.header_txt)).setText(ResourceProvider.getString(R.string.menu_icon_statistics));

        // Handle clicks
        view.findViewById(R.id.statistics_header_card).setOnClickListener(v -> mCallback.showDateChooserDialog(date_from, date_till));
        view.findViewById(R.id.statistics_trees_new_card).setOnClickListener(v -> handleClick(1));
        view.findViewById(R.id.statistics_trees_cut_card).setOnClickListener(v -> handleClick(2));
        view.findViewById(R.id.statistics_trees_controlled_card).setOnClickListener(v -> handleClick(3));
        // Derived totals: with all_trees 50, count_areas 5 and count_trees_in_area 20, the single
        // count is 45 and the total is 65, the same figures shown in the KV views below.
        view.findViewById(R.id.share_button).setOnClickListener(v -> mCallback.shareIntent(date_from, date_till,
                all_trees - count_areas + count_trees_in_area, all_trees - count_areas,
                count_areas, count_trees_in_area, trees_new, trees_cut, trees_controlled, measures_closed));

        // Set date
        date = view.findViewById(R.id.statistics_date);
        // Taken again at view creation, so the header's end date is the moment the view is built.
        long date_to_dialog =  Calendar.getInstance().getTimeInMillis();
        String date_text = getDateText(date_from, date_to_dialog);
        date.setText(date_text);

        // Set counts
        trees_new_user = view.findViewById(R.id.statistics_trees_new_user);
        trees_new_user.setText(String.valueOf(trees_new.get("")));
        trees_cut_user = view.findViewById(R.id.statistics_trees_cut_user);
        trees_cut_user.setText(String.valueOf(trees_cut.get("")));
        trees_controlled_user = view.findViewById(R.id.statistics_trees_controlled_user);
        trees_controlled_user.setText(String.valueOf(trees_controlled.get("")));
        measures_completed_user = view.findViewById(R.id.statistics_measures_completed_user);
        measures_completed_user.setText(String.valueOf(measures_closed));

        // Set KV
        ((TextView) view.findViewById(R.id.statistics_all_trees_kv_total)).setText(String.valueOf((all_trees - count_areas + count_trees_in_area)));
        ((TextView) view.findViewById(R.id.statistics_all_trees_kv_single)).setText(String.valueOf((all_trees - count_areas)));
        ((TextView) view.findViewById(R.id.statistics_all_trees_kv_group)).setText(String.valueOf(count_trees_in_area));
        ((TextView) view.findViewById(R.id.statistics_all_trees_kv_group_title)).setText(ResourceProvider.getString(R.string.trees_groups) + " (" + count_areas + ")");

        // Set titles
        TextView controls_opened_txt = view.findViewById(R.id.statistics_open_controls_title);
        // The title says whether any controls remain open; the chart below shows the same count.
        if (controls_opened > 0) {
            controls_opened_txt.setText(CContext.getContext().getString(R.string.kontrollen_opened));
        } else {
            controls_opened_txt.setText(CContext.getContext().getString(R.string.kontrollen_finished));
        }
        TextView measures_active_txt = view.findViewById(R.id.statistics_open_measures_title);
        if (measures_active > 0) {
            measures_active_txt.setText(CContext.getContext().getString(R.string.measures_active));
        } else {
            measures_active_txt.setText(CContext.getContext().getString(R.string.measures_without));
        }
        TextView not_verkehrssicher_title = view.findViewById(R.id.statistics_not_secure_title);
        if (not_verkehrssicher > 0) {
            not_verkehrssicher_title.setText(CContext.getContext().getString(R.string.kvs_not));
        } else {
            not_verkehrssicher_title.setText(CContext.getContext().getString(R.string.kvs));
        }

        // Set charts
        PieChart mChartOpenControls = view.findViewById(R.id.statistics_open_controls_chart);
        setChart(mChartOpenControls);
        // Each chart gets two slices, the remainder and the count: all_trees 50 with
        // controls_opened 8 gives 42 and 8. The label is not drawn, because setChart disables the
        // legend.
        setData(mChartOpenControls, all_trees - controls_opened, controls_opened, "nKontrolle");
        PieChart mChartOpenMeasures = view.findViewById(R.id.statistics_open_measures_chart);
        setChart(mChartOpenMeasures);
        setData(mChartOpenMeasures, all_trees - measures_active, measures_active, "Maßnahmen");
        PieChart mChartNotVerkehrssicher = view.findViewById(R.id.statistics_not_secure_chart);
        setChart(mChartNotVerkehrssicher);
        setData(mChartNotVerkehrssicher, all_trees - not_verkehrssicher, not_verkehrssicher, "KVS");

        return view;
    } // End view instantiation

    @Nullable
    private String getTitle(int from) {
        // Index 0 means all trees and 1 to 3 match the three cards. A card title is singular only
        // when its total is exactly 1. Any other index returns null, which is passed on as the
        // dialog title.
        switch (from) {
            case 0: return ResourceProvider.getString(R.string.trees_all);
            case 1: if (trees_new.get("") == 1) return ResourceProvider.getString(R.string.trees_new_single);
                else return ResourceProvider.getString(R.string.trees_new);
            case 2: if (trees_cut.get("") == 1) return ResourceProvider.getString(R.string.trees_cut_single);
                else return ResourceProvider.getString(R.string.trees_cut);
            case 3: if (trees_controlled.get("") == 1) return ResourceProvider.getString(R.string.trees_controlled_single);
                else return ResourceProvider.getString(R.string.trees_controlled);
            default: return null;
        }
    }

    // From what item should we display the datas?
    private List<StatisticDetailItem> getPhysiologyCounts(int from) {
        // For 1 to 3 the list gets one entry per physiology value, followed by a group entry. For
        // 0 or any other value, neither the loop nor the switch adds anything, so the list comes
        // back empty.
        List<StatisticDetailItem> physiologyCounts = new ArrayList<>();

        if (from != 0) {
            // Entries follow the code table's order, and each is looked up in the map selected by
            // from.
            for (String physiologyValue: CodeTables.getInstance().getAllStringValues(FieldNames.physiologie)) {
                switch (from) {
                    case 1: physiologyCounts.add(new StatisticDetailItem(physiologyValue, String.valueOf(trees_new.get(physiologyValue)))); break;
                    case 2: physiologyCounts.add(new StatisticDetailItem(physiologyValue, String.valueOf(trees_cut.get(physiologyValue)))); break;
                    case 3: physiologyCounts.add(new StatisticDetailItem(physiologyValue, String.valueOf(trees_controlled.get(physiologyValue)))); break;
                }
            }
        }

        switch (from) {
            // The group entry's label carries the number of areas and its value the trees in them:
            // count_area 2 and count_trees_area 14 give "in Gruppen (2)" with "14".
            case 1: String count_area = "in Gruppen" + " (" + String.valueOf(trees_new.get("count_area")) + ")";
                physiologyCounts.add(new StatisticDetailItem(count_area, String.valueOf(trees_new.get("count_trees_area")))); break;
            case 2: String count_area2 = "in Gruppen" + " (" + String.valueOf(trees_cut.get("count_area")) + ")";
                physiologyCounts.add(new StatisticDetailItem(count_area2, String.valueOf(trees_cut.get("count_trees_area")))); break;
            case 3: String count_area3 = "in Gruppen" + " (" + String.valueOf(trees_controlled.get("count_area")) + ")";
                physiologyCounts.add(new StatisticDetailItem(count_area3, String.valueOf(trees_controlled.get("count_trees_area")))); break;
        }

        return physiologyCounts;
    }

    private void handleClick(int from) {
        // The title and the list are built from the same index; the three cards pass 1, 2 and 3.
        mCallback.showPhysiologyCountsDialog(getTitle(from), getPhysiologyCounts(from));
    }


    /**
     * Applies only styling; setData must follow to give the chart content.
     */
    private void setChart(PieChart mChart) {
        mChart.getDescription().setEnabled(false);
        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColor(Color.WHITE);
        // A 70 percent hole leaves a ring, and the center text from setData is drawn inside it.
        mChart.setHoleRadius(70f);
        mChart.setTransparentCircleRadius(0f);
        mChart.setDrawCenterText(true);
        // A start angle of 270 degrees places the first slice's start at the top. Rotation and tap
        // highlighting are turned off, so the chart is static once its animation ends.
        mChart.setRotationAngle(270);
        mChart.setRotationEnabled(false);
        mChart.setHighlightPerTapEnabled(false);
        // Animates the slices in over 1400 ms.
        mChart.animateY(1400);
        mChart.getLegend().setEnabled(false);
        mChart.setEntryLabelColor(Color.WHITE);
        mChart.setEntryLabelTextSize(12f);
    }

    private void setData(PieChart mChart, int count_1, int count_2, String label) {
        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(count_1));
        entries.add(new PieEntry(count_2));
        PieDataSet dataSet = new PieDataSet(entries, label);
        dataSet.setDrawIcons(false);
        // The "red_green" preference only changes the second slice, from tree_red to blue; the
        // first slice is always colorPrimary. generateCenterSpannableText reads the same
        // preference so the center number matches.
        boolean preferred_colors = PreferenceManager.getDefaultSharedPreferences(CContext.getContext()).getBoolean("red_green", false);
        int[] colors = preferred_colors ? new int[] {R.color.colorPrimary, R.color.blue} : new int[] {R.color.colorPrimary, R.color.tree_red};
        // The array holds color resource ids, which this overload resolves through the fragment's
        // context.
        dataSet.setColors(colors, getContext());
        PieData data = new PieData(dataSet);
        // Numbers are not drawn on the slices; the center text shows the one figure instead.
        data.setDrawValues(false);
        mChart.setCenterText(generateCenterSpannableText(count_1, count_2));
        mChart.setData(data);
        // Clears any highlight before redrawing with the new data.
        mChart.highlightValues(null);
        mChart.invalidate();
    }

    /**
     * Shows count_2 when it is positive, in the second slice's color; otherwise it shows count_1
     * in colorPrimary. The number is drawn at 1.5 times the size. For example, 42 and 8 give "8"
     * in tree_red (blue with "red_green" set), while 50 and 0 give "50" in colorPrimary.
     */
    private SpannableString generateCenterSpannableText(int count_1, int count_2) {
        String countText;
        SpannableString data;
        if (count_2 > 0) {
            countText = String.valueOf(count_2);
            data = new SpannableString(countText);
            // Both branches cover the whole string, because a one-digit string spans exactly 0 to
            // 1.
            if (countText.length() == 1) {
                data.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                if (PreferenceManager.getDefaultSharedPreferences(CContext.getContext()).getBoolean("red_green", false)) {
                    data.setSpan(new ForegroundColorSpan(ResourceProvider.getColor(R.color.blue)), 0, 1, 0);
                } else {
                    data.setSpan(new ForegroundColorSpan(ResourceProvider.getColor(R.color.tree_red)), 0, 1, 0);
                }
            } else {
                data.setSpan(new RelativeSizeSpan(1.5f), 0, countText.length(), 0);
                if (PreferenceManager.getDefaultSharedPreferences(CContext.getContext()).getBoolean("red_green", false)) {
                    data.setSpan(new ForegroundColorSpan(ResourceProvider.getColor(R.color.blue)), 0, countText.length(), 0);
                } else {
                    data.setSpan(new ForegroundColorSpan(ResourceProvider.getColor(R.color.tree_red)), 0, countText.length(), 0);
                }
            }
        } else {
            countText = String.valueOf(count_1);
            data = new SpannableString(countText);
            data.setSpan(new RelativeSizeSpan(1.5f), 0, countText.length(), 0);
            data.setSpan(new ForegroundColorSpan(ResourceProvider.getColor(R.color.colorPrimary)), 0, countText.length(), 0);
        }
        return data;

    }

    // Updates the user dependent data and labels
    public void updateUserCharts(long date_from, long date_till, HashMap<String, Integer> trees_new, HashMap<String,
            Integer> trees_cut, HashMap<String, Integer> trees_controlled, int measures_closed) {

        // Only the range, the three maps and measures_closed are replaced. The totals, titles and
        // pie charts keep the values from the arguments, and the share button now sends the new
        // values.
        this.date_from = date_from;
        this.date_till = date_till;
        this.trees_new = trees_new;
        this.trees_cut = trees_cut;
        this.trees_controlled = trees_controlled;
        this.measures_closed = measures_closed;

        // Unlike onCreateView, the end of the range here is the date_till argument, not the
        // current time.
        date.setText(getDateText(date_from, date_till));
        trees_new_user.setText(String.valueOf(trees_new.get("")));
        trees_cut_user.setText(String.valueOf(trees_cut.get("")));
        trees_controlled_user.setText(String.valueOf(trees_controlled.get("")));
        measures_completed_user.setText(String.valueOf(measures_closed));
    }

    private String getDateText(long date_from, long date_to_dialog) {
        // Both ends are wrapped in Calendars only to feed the formatters; the day count uses raw
        // milliseconds.
        Calendar date_from_cal = Calendar.getInstance();
        date_from_cal.setTimeInMillis(date_from);
        Calendar date_to_dialog_cal = Calendar.getInstance();
        date_to_dialog_cal.setTimeInMillis(date_to_dialog);

        StringBuilder stringBuilder = new StringBuilder();
        // Number of days, counting both start and end day
        long diff = ((date_to_dialog_cal.getTimeInMillis() - date_from_cal.getTimeInMillis()) / 86400000L) + 1 ;

        // Integer division truncates: 60 hours gives 2 plus 1, so "3 Tage". Equal times give "1
        // Tag". An end before the start gives 0 or less, which also shows "1 Tag".
        if (diff <= 1) {
            stringBuilder.append("1 Tag");
        } else {
            stringBuilder.append(diff).append(" Tage");
        }

        // Below the count, each endpoint gets its own line: DAY_FORMAT, a comma, then
        // DATETIMEFORMAT_DATE.
        stringBuilder.append("\n").append(CProperties.DAY_FORMAT.format(date_from_cal.getTime())).append(", ")
                .append(CProperties.DATETIMEFORMAT_DATE.format(date_from_cal.getTime()))
                .append("\n").append(CProperties.DAY_FORMAT.format(date_to_dialog_cal.getTime())).append(", ")
                .append(CProperties.DATETIMEFORMAT_DATE.format(date_to_dialog_cal.getTime()));

        return stringBuilder.toString();
    }
} // End StatisticChartsFragment
