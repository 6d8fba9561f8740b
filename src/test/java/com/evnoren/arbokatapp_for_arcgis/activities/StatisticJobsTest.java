/*
 * Robolectric tests of the statistics screen opened from the drawer. Before each test,
 * controlOneTree loads the demo data and saves one traffic-safety control for one tree, so the
 * user counts expect exactly one controlled tree. The tests compare the shown figures with
 * graphicsOverlay.getTreeStatistics(), read chart internals by reflection, set both dates of the
 * period through the app's date pickers, and check the CSV file written under external storage and
 * offered through a share chooser.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evnoren.arbokatapp_for_arcgis.ArbokatTestSupport;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: statistics from the drawer, the user period, the breakdown dialog and the CSV report. */
@RunWith(RobolectricTestRunner.class)
public class StatisticJobsTest extends ArbokatTestSupport {

    /** Tree 9 of the demo data (Reifephase), apart from the others at the first extent. */
    private static final String TREE = "4e6565d7-0b5f-5004-9e8e-99ef7f55437e";

    private MainActivity main;

    @Before
    public void controlOneTree() throws Exception {
        // The file provider cache is cleared before MainActivity starts.
        clearFileProviderCache();
        main = startWithDemoData();
        // The chosen tree is tapped, checked, given the first rating on the traffic-safety page
        // and saved, which makes it the one controlled tree.
        tapTreeOnMap(main, TREE);
        main.findViewById(R.id.button_check).performClick();
        View page = waitForFragmentView(main, "kontrolle_verkehrssicherheit");
        RadioGroup rating = page.findViewById(R.id.radio_group_bewertung_kontrolle);
        ((RadioButton) rating.getChildAt(0)).setChecked(true);
        page.findViewById(R.id.button_speichern_verkehrssicher).performClick();
        // settle lets the save finish before the test method opens the statistics.
        settle();
    }

    @Test
    public void drawerItemShowsCountsChartsAndUserCards() throws Exception {
        View view = openStatistics();
        // Demo data: 12 single trees, 3 groups.
        int[] values = main.graphicsOverlay.getTreeStatistics();
        assertEquals(12, values[1]);
        assertEquals(3, values[2]);
        assertEquals(String.valueOf(12 + values[3]), text(view, R.id.statistics_all_trees_kv_total));
        assertEquals("12", text(view, R.id.statistics_all_trees_kv_single));
        assertEquals(String.valueOf(values[3]), text(view, R.id.statistics_all_trees_kv_group));
        assertTrue(text(view, R.id.statistics_all_trees_kv_group_title).endsWith("(3)"));

        PieChart controls = view.findViewById(R.id.statistics_open_controls_chart);
        // The chart keeps its data and centre text in private fields, so they are read by
        // reflection.
        PieData data = (PieData) field(controls, "data");
        assertEquals(2, data.getEntryCount());
        // Entry 0 is 15 minus values[4] and entry 1 is values[4], drawn red, where 15 is 12 single
        // trees plus 3 groups; with values[4] = 4 the entries are 11 and 4.
        assertEquals(15 - values[4], data.getValue(0), 0f);
        assertEquals(values[4], data.getValue(1), 0f);
        assertEquals(main.getColor(R.color.tree_red), data.getColor(1));
        // The centre text shows values[4], or 15 when it is 0, so with nothing open it shows the
        // full count.
        assertEquals(String.valueOf(values[4] > 0 ? values[4] : 15), field(controls, "centerText").toString());
        PieChart unsafe = view.findViewById(R.id.statistics_not_secure_chart);
        assertEquals(values[6], ((PieData) field(unsafe, "data")).getValue(1), 0f);

        // Only the control from the @Before method is counted for the user; no tree was added or
        // cut.
        assertEquals("1", text(view, R.id.statistics_trees_controlled_user));
        assertEquals("0", text(view, R.id.statistics_trees_new_user));
        assertEquals("0", text(view, R.id.statistics_trees_cut_user));
    }

    @Test
    public void dateChooserChangesThePeriodWithBothDates() {
        View view = openStatistics();
        // Tapping the header card opens the period chooser, in which the from and till labels each
        // open a date picker.
        view.findViewById(R.id.statistics_header_card).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        View from = chooser.findViewById(R.id.statistics_user_from);
        Calendar today = Calendar.getInstance();
        pick(from, today);
        pick(chooser.findViewById(R.id.statistics_user_till), today);
        assertEquals(CProperties.DATETIMEFORMAT_DATE.format(today.getTime()), ((android.widget.TextView) from).getText().toString());
        chooser.findViewById(R.id.btn_okay).performClick();
        // With both dates set to today the period reads "1 Tag", so the same start and end day
        // count as one day.
        waitFor("the new period", () -> text(view, R.id.statistics_date).startsWith("1 Tag"));
        assertTrue(text(view, R.id.statistics_date).endsWith(CProperties.DATETIMEFORMAT_DATE.format(today.getTime())));
        // The control saved in @Before falls on today, so it is still counted in the narrowed
        // period.
        assertEquals("1", text(view, R.id.statistics_trees_controlled_user));
    }

    @Test
    public void controlledCardShowsThePhysiologyBreakdown() {
        View view = openStatistics();
        view.findViewById(R.id.statistics_trees_controlled_card).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.trees_controlled_single), text(dialog.findViewById(R.id.physiology_counts_title).getRootView(), R.id.physiology_counts_title));
        ListView list = dialog.findViewById(R.id.list_view_physiology_counts);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.append(allTexts(list.getAdapter().getView(i, null, list), " ").trim()).append('\n');
        assertTrue(rows.toString(), rows.toString().contains("Reifephase 1\n"));
        assertTrue(rows.toString(), rows.toString().contains("in Gruppen (0) 0\n"));
    }

    @Test
    public void shareWritesTheCsvReportAndOffersIt() throws Exception {
        View view = openStatistics();
        view.findViewById(R.id.share_button).performClick();
        settle();
        // Sharing starts a chooser for result, with the actual send intent carried in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.example.arbokatapp_for_arcgis.fileprovider", uri.getAuthority());
        File[] files = new File(android.os.Environment.getExternalStorageDirectory(), "Arbokat")
                .listFiles((dir, name) -> name.startsWith("Arbokat-App Arbeitsnachweis Demo Kontrollvorgang 1 - kontrolleur"));
        assertEquals(1, files.length);
        // The report is decoded as Windows-1252, with lines ending in a newline and fields
        // separated by semicolons.
        String csv = new String(Files.readAllBytes(files[0].toPath()), Charset.forName("Windows-1252"));
        assertTrue(csv, csv.contains("Einzelbäume;12\n"));
        // In the Reifephase row only the last column is 1, matching the one controlled tree.
        assertTrue(csv, csv.contains("Reifephase;0;0;1\n"));
        assertTrue(csv, csv.contains("gesamt;0;0;1\n"));
        try (java.io.InputStream in = main.getContentResolver().openInputStream(uri)) {
            // Reading the shared Uri through the content resolver must return as many bytes as the
            // file holds, so the Uri points at that report.
            assertEquals(files[0].length(), in.readAllBytes().length);
        }
    }

    // ---- helpers ----

    private View openStatistics() {
        drawerItem(main, R.id.menu_item_statistics);
        View view = waitForFragmentView(main, "statistics");
        settle();
        return view;
    }

    /** Taps the date label and sets the picker the app opens, then its OK button. */
    private static void pick(View label, Calendar day) {
        // The label opens a DatePickerDialog, which is then the latest dialog.
        label.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the value is passed through
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button confirms the picker so the app takes the date.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself and not its superclasses, and
        // setAccessible allows reading a private field.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
