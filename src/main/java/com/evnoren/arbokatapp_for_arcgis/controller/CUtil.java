/*
 * Static helpers used across the app. They convert attribute objects to strings and numbers, using
 * -1 as the "no value" marker. They parse and format dates with the two shared formats in
 * CProperties, build SQL literals, and pick display colors for tree symbols. They also handle
 * files, zip archives, storage paths and memory checks. Many helpers read the activity or context
 * from CContext, so one must be set before they run. The -1 produced by the makeObjectTo...
 * methods is the same value that getStringRepresentationOf..., calculateUmfang,
 * calculateDurchmesser and getStringForDB treat as empty.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlKatastereinstellungen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CUtil {

    /**
     * True only when the state is MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY
     * and therefore gives false.
     */
    public static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Creates a esri Point from its X and Y.
     */
    public static Point getPointFromCursor(Double pPointX, Double pPointY) {
        // Create a point with the X,Y and use the WebMercator spatial reference.
        return new Point(pPointX, pPointY, SpatialReferences.getWebMercator());
    }

    /**
     * Converts the motion event on the map view to an esri map point.
     */
    public static Point mapPointFrom(MotionEvent pEvent) {
        // Screen point from the touch event coordinates.
        android.graphics.Point screenPoint = new android.graphics.Point(
                Math.round(pEvent.getX()),
                Math.round(pEvent.getY()));
        // Convert the screen point to an esri point using the current MapView.
        final MainActivity lActivity = (MainActivity)CContext.getContext();
        // The cast above requires CContext.getContext() to be the MainActivity, or it throws
        // ClassCastException. The result depends on the map view's current extent, so the same
        // touch maps to a different point after panning or zooming.
        return lActivity.mMapView.screenToLocation(screenPoint);
    }

    /**
     * Uses the same shared format that getDateFromString parses, so a string written here can be
     * read back there.
     */
    public static String getDateString(Date date){

        return CProperties.DATETIMEFORMAT_DATE_TIME.format(date);

    }

    /**
     * On a parse failure the exception is logged and the current time is returned instead of null,
     * so a bad string is indistinguishable from "now" to the caller.
     */
    public static Date getDateFromString(String string){
        Date date = null;
        try {
            date = CProperties.DATETIMEFORMAT_DATE_TIME.parse(string);

        } catch (ParseException e) {
            ExceptionController.logException(e);
            return Calendar.getInstance().getTime();
        }
        return date;
    }

    /**
     * MySQL-format counterpart of getDateFromString. A parse failure also falls back to the
     * current time, but it is written to Logcat directly instead of going through
     * ExceptionController.
     */
    public static Date getDateFromStringMYSQL(String string){
        Date date = null;
        try {
            date = CProperties.DATETIMEFORMAT_DATE_TIME_MYSQL.parse(string);

        } catch (ParseException e) {
            e.printStackTrace();
            Log.d("Arbokat", "CUtil: getDateFromString(): " + e.getMessage());
            return Calendar.getInstance().getTime();
        }
        return date;
    }

    /**
     * Produces the text that getDateFromStringMYSQL parses back.
     */
    public static String getDateStringForMYSQL(Date date){

        return CProperties.DATETIMEFORMAT_DATE_TIME_MYSQL.format(date);

    }

    /**
     * Only -1, the "no value" marker, maps to an empty string; 7 gives "7", and other negatives
     * such as -2 are printed as numbers.
     */
    public static String getStringRepresentationOfInt(int i){
        if(i != -1){
            return String.valueOf(i);
        }else{
            return "";
        }

    }

    /**
     * Long counterpart of getStringRepresentationOfInt with the same -1 rule.
     */
    public static String getStringRepresentationOfLong(long i){
        if(i != -1){
            return String.valueOf(i);
        }else{
            return "";
        }

    }

    /**
     * Null becomes the empty string, so callers can concatenate or compare the result without null
     * checks.
     */
    public static String makeObjectToString(Object attr)  {

        if (attr != null) {
            return attr.toString();
        } else
            return "";
    }

    /**
     * Null or an empty string yields the -1 marker. Any other text must be a plain integer, or
     * Integer.parseInt throws NumberFormatException; "12.5" and " 3" both throw.
     */
    public static int makeObjectToInt(Object attr)  {

        if (attr != null && !attr.toString().isEmpty()) {
            return Integer.parseInt(attr.toString());
        } else
            return -1;
    }

    /**
     * Same rules as makeObjectToInt, but for long values.
     */
    public static long makeObjectToLong(Object attr)  {

        if (attr != null && !attr.toString().isEmpty()) {
            return Long.parseLong(attr.toString());
        } else
            return -1;
    }

    /**
     * A comma is replaced by a dot before parsing, so "3,25" gives 3.25. Only null is caught here:
     * an empty string reaches Double.parseDouble and throws NumberFormatException.
     */
    public static double makeObjectToDouble(Object attr)  {

        if (attr != null) {
            return Double.parseDouble(attr.toString().replace(",", "."));
        } else
            return -1;
    }

    /**
     * Unlike makeObjectToInt, null maps to 0 rather than -1, and an empty string is not caught, so
     * Integer.parseInt throws.
     */
    public static int getIntFromAttribute(Object attr) {
        if (attr != null) {
            return Integer.parseInt(attr.toString());
        } else
            return 0;
    }

    /**
     * Circumference from diameter, using pi as 3.1415 and rounding to the nearest int. For
     * example, 30 gives 94.245, which rounds to 94. The -1 marker gives 0.
     */
    public static int calculateUmfang(int durchmesser) {
        if (durchmesser != -1) {
            float a = durchmesser * 3.1415F;
            return Math.round(a);
        } else
            return 0;
    }

    /**
     * Inverse of calculateUmfang: 94 / 3.1415 = 29.92 rounds to 30, so a round trip returns the
     * starting diameter in this case. The -1 marker gives 0.
     */
    public static int calculateDurchmesser(int umfang) {
        if (umfang != -1) {
            float a = umfang / 3.1415F;
            return Math.round(a);
        } else
            return 0;
    }

    /**
     * Builds an SQL literal. Strings are wrapped in single quotes with inner quotes doubled, so
     * it's becomes 'it''s'. An empty string and the numbers -1 and 0 become null, so the caller
     * can write NULL. Any other type, including null itself, goes through String.valueOf, and a
     * null argument gives the text "null".
     */
    static String getStringForDB(Object o) {
        if (o instanceof String) {
            String value = o.toString();
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            if (value.contains("'")) {
                value = value.replaceAll("'", "''");
            }
            return "'" + value + "'";
        } else if (o instanceof Integer) {
            int value = ((Integer) o).intValue();
            if (value == -1 || value == 0) {
                return null;
            } else
                return String.valueOf(value);
        } else if (o instanceof Long) {
            long value = ((Long) o).longValue();
            if (value == -1 || value == 0) {
                return null;
            } else {
                return String.valueOf(value);
            }
        } else if (o instanceof Double) {
            double value = ((Double) o).doubleValue();
            if (value == -1 || value == 0) {
                return null;
            } else {
                return String.valueOf(value);
            }
        } else {
            return String.valueOf(o);
        }
    }

    /**
     * Rounds to two decimals via Math.round on hundredths: 3.14159 becomes 314.159, then 314, then
     * 3.14.
     */
    static double roundTwoDecimals(double d) {
        double a = Math.round(d * 100);
        return a / 100;
    }

    /**
     * The -1 marker is shown as 0. The default-locale format adds grouping and the locale's
     * decimal separator and drops trailing zeros. In a German locale 1234.567 gives "1.234,57" and
     * 2.5 gives "2,5".
     */
    public static String formatNumberWithTwoDecimals(double d) {
        if (d == -1) {
            d = 0;
        }
        NumberFormat numberFormat = DecimalFormat.getNumberInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(2);
        return numberFormat.format(d);
    }

    /**
     * Returns {year, month, day} in the default time zone. The month is zero-based, as
     * Calendar.MONTH gives it; this is harmless because the parts are only compared with each
     * other.
     */
    private static int[] getDateInParts(Date date) {
        int[] dateParts = new int[3];
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        dateParts[0] = calendar.get(Calendar.YEAR);
        dateParts[1] = calendar.get(Calendar.MONTH);
        dateParts[2] = calendar.get(Calendar.DAY_OF_MONTH);
        return dateParts;
    }
    /**
     * True only when year, month and day all match, so the time of day is ignored.
     */
    private static boolean compareDateParts(int[] datepartOne, int[] datepartTwo) {
        boolean match = false;

        if (datepartOne[0] == datepartTwo[0]) {
            if (datepartOne[1] == datepartTwo[1]) {
                if (datepartOne[2] == datepartTwo[2]) {
                    match = true;
                }
            }
        }
        return match;
    }

    /**
     * A missing target is created only when external storage is mounted and WRITE_EXTERNAL_STORAGE
     * is granted. The path is returned either way, so callers cannot assume it exists. mkdirs
     * creates the target itself as a directory, so the argument should be a folder path.
     */
    public static String getCurrentPath(File target) {
        File tempFile = target;
        if (tempFile.exists()) {
            return tempFile.getPath();
        }

        if (CUtil.isExternalStorageWriteable()) {
            if (ContextCompat.checkSelfPermission(CContext.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                tempFile.mkdirs();
            }

        }

        return tempFile.getPath();
    }

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * True only if the name matches CProperties.BEARBEITER ignoring case and the timestamp falls
     * on today's calendar date; isMysql picks the parse format. An unparsable date falls back to
     * the current time in the parse helpers and so counts as today. A null name or datetime throws
     * inside the try, is logged, and gives false.
     */
    static boolean     checkSameUserSameDay(String Name, String datetime, boolean isMysql) {
        try
        {
            Name = Name.toLowerCase();
            if (datetime.isEmpty())
                return false;
            if (Name.equals(CProperties.BEARBEITER.toLowerCase())) {
                if (isMysql)  return  compareDateParts(getDateInParts(CUtil.getDateFromStringMYSQL(datetime)), getDateInParts(Calendar.getInstance().getTime()));
                else  return  compareDateParts(getDateInParts(CUtil.getDateFromString(datetime)), getDateInParts(Calendar.getInstance().getTime()));
            }

        }
        catch (Exception ex)
        {
            ExceptionController.logException(ex);
        }
        return false;
    }

    /**
     * An empty value gives 0, which as an ARGB int is fully transparent. A value missing from the
     * list gets a random color, and any other value gets the gradient color for its list position.
     */
    public static int getColorForValue(FieldNames field, List<String> uniqueValues, String value, boolean isGeburtstag) {
        int count = uniqueValues.size();

        if (TextUtils.isEmpty(value)) {
            return 0;
        } else if (!uniqueValues.contains(value)) {
            return randomColor();
        } else {
            int pos = uniqueValues.indexOf(value);

            // For bew_sympt the first entry gets no color and later ones move down one place, but
            // count is not reduced. With four values, index 2 becomes position 1 of a four-step
            // gradient, which is dark orange.
            if (field == FieldNames.bew_sympt && pos == 0) {
                return 0;
            } else {
                // bew_sympt: the first value has no color, so the positions shift by one
                if (field == FieldNames.bew_sympt) {
                    pos--;
                }

                return getColorFromRedToYellow(count, pos, isGeburtstag);
            }
        }
    }
    /**
     * Maps a position among count unique values to red, dark orange, bright orange or yellow. For
     * birthday fields the position is made one-based and mirrored over 0..count, which reverses
     * the order. With count 4, pos 0 becomes 1 and then 3 (yellow), while pos 3 becomes 4 and then
     * 0 (red). Counts above 10 use the 10-entry table, a value there with no case drops to
     * randomColor, and a count of 0 also lands in that table.
     */
    public static int getColorFromRedToYellow(int count, int pos, boolean isGeburtstag) {
        int value;
        if (isGeburtstag) {
            value = ++pos;
            value = reverseNumber(value, 0, count);
        } else {
            value = pos;
        }
        // Unmatched positions fall through to the next larger count
        switch (count) {
            // A count of 1 returns red for every value, so the fall-through described above never
            // starts here.
            case 1:
                return ResourceProvider.getColor(R.color.tree_red);
            // For example, count 2 with value 2 has no case here, falls into the count-3 table and
            // returns yellow.
            case 2:
                switch (value) {
                    case 0:
                        return ResourceProvider.getColor(R.color.tree_red);
                    case 1:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                }
            case 3:
                switch (value) {
                    case 0:
                        return ResourceProvider.getColor(R.color.tree_red);
                    case 1:
                        return ResourceProvider.getColor(R.color.tree_orange_dark);
                    case 2:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                }
            case 4:
                switch (value) {
                    case 0:
                        return ResourceProvider.getColor(R.color.tree_red);
                    case 1:
                        return ResourceProvider.getColor(R.color.tree_orange_dark);
                    case 2:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 3:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                }
            case 5:
                switch (value) {
                    case 0:
                        return ResourceProvider.getColor(R.color.tree_red);
                    case 1:
                        return ResourceProvider.getColor(R.color.tree_orange_dark);
                    case 2:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 3:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                    case 4:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                }
            case 6:
                switch (value) {
                    case 0:
                        return ResourceProvider.getColor(R.color.tree_red);
                    case 1:
                        return ResourceProvider.getColor(R.color.tree_orange_dark);
                    case 2:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 3:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 4:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                    case 5:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                }
            case 7:
                switch (value) {
                    case 0:
                        return ResourceProvider.getColor(R.color.tree_red);
                    case 1:
                        return ResourceProvider.getColor(R.color.tree_orange_dark);
                    case 2:
                        return ResourceProvider.getColor(R.color.tree_orange_dark);
                    case 3:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 4:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 5:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                    case 6:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                }
            case 8:
                switch (value) {
                    case 0:
                        return ResourceProvider.getColor(R.color.tree_red);
                    case 1:
                        return ResourceProvider.getColor(R.color.tree_red);
                    case 2:
                        return ResourceProvider.getColor(R.color.tree_orange_dark);
                    case 3:
                        return ResourceProvider.getColor(R.color.tree_orange_dark);
                    case 4:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 5:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 6:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                    case 7:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                }
            case 9:
                switch (value) {
                    case 0:
                        return ResourceProvider.getColor(R.color.tree_red);
                    case 1:
                        return ResourceProvider.getColor(R.color.tree_red);
                    case 2:
                        return ResourceProvider.getColor(R.color.tree_orange_dark);
                    case 3:
                        return ResourceProvider.getColor(R.color.tree_orange_dark);
                    case 4:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 5:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 6:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                    case 7:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                    case 8:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                }
            case 10:
            default:
                switch (value) {
                    case 0:
                        return ResourceProvider.getColor(R.color.tree_red);
                    case 1:
                        return ResourceProvider.getColor(R.color.tree_red);
                    case 2:
                        return ResourceProvider.getColor(R.color.tree_orange_dark);
                    case 3:
                        return ResourceProvider.getColor(R.color.tree_orange_dark);
                    case 4:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 5:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 6:
                        return ResourceProvider.getColor(R.color.tree_orange_bright);
                    case 7:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                    case 8:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                    case 9:
                        return ResourceProvider.getColor(R.color.tree_yellow);
                }


        }
        return randomColor();
    }


    /**
     * Alpha 100 + 155 = 255 makes the color opaque. A draw equal to one of the four gradient
     * colors is retried by recursion, so the returned color is never one of them.
     */
    public static int randomColor() {
        Random rnd = new Random();
        int color = Color.argb(100 + 155, rnd.nextInt(256),
                rnd.nextInt(256), rnd.nextInt(256));
        if ((color == ResourceProvider.getColor(R.color.tree_red))
                || (color == ResourceProvider.getColor(R.color.tree_orange_dark))
                || (color == ResourceProvider.getColor(R.color.tree_orange_bright))
                || (color == ResourceProvider.getColor(R.color.tree_yellow)))
            return randomColor();
        else
            return color;

    }

    /**
     * Compares the text with the current and the next control-interval text using
     * String.compareTo, so ordering is lexicographic. Equal to the current text gives yellow.
     * Greater than it gives light green if it equals the next text, otherwise green. Smaller gives
     * red, or blue when the red_green preference is set.
     */
    public static int getColorBynKontrolleText(String text) {
        CArbokatCalcTimeInterval interval = CArbokatCalcTimeInterval.getInstance();
        interval.set(Calendar.getInstance().getTime());
        if (text == null)
            text = "";
        // A null text becomes "", which sorts before any non-empty text, so it yields red or blue
        // unless the interval text is itself empty.
        int compareWithCurrent = text.compareTo(interval.getKontrollIntervallText());
        // setNext changes the shared singleton, so the current-interval text must be read before
        // this line. The instance stays set to the next interval after the method returns.
        interval.setNext(Calendar.getInstance().getTime());
        int compareWithNext = text.compareTo(interval.getKontrollIntervallText());
        if (compareWithCurrent == 0)
            return ResourceProvider.getColor(R.color.tree_yellow);
        else if (compareWithCurrent > 0)
            if (compareWithNext == 0)
                return ResourceProvider.getColor(R.color.tree_light_green);
            else
                return ResourceProvider.getColor(R.color.tree_green);
        else
            if (PreferenceManager.getDefaultSharedPreferences(CContext.getContext()).getBoolean("red_green", false))
                return ResourceProvider.getColor(R.color.tree_blue);
            else
                return ResourceProvider.getColor(R.color.tree_red);
    }

    /**
     * Produces a quoted, comma-separated list in the form an SQL IN list takes: [a, b] gives 'a',
     * 'b', and an empty list gives "". The separator is empty before the first item and ", " from
     * the second item on.
     */
    public static String concatGUIDs(List<String> guids) {
        StringBuilder concatedValues = new StringBuilder();
        String sep= "";
        for (String s : guids) {
            concatedValues.append(sep);
            concatedValues.append("'");
            concatedValues.append(s);
            concatedValues.append("'");
            if (sep.isEmpty() ) {
                sep = ", ";
            }
        }

        return concatedValues.toString();
    }

    /**
     * Compares the DB version stored in the settings with the app's version string
     * lexicographically. Only when the stored one sorts higher, a dialog that cannot be dismissed
     * with Back is shown on the UI thread. Its OK button opens the store page and finishes the
     * activity.
     */
    public static void checkDB_Version() {
        String PNAME = ResourceProvider.getString(R.string.arbokat_db_version_name);
        if (ControlKatastereinstellungen.getInstance().getDB_Version().compareTo(PNAME) > 0) {
            CContext.getActivity().runOnUiThread(() -> {

                AlertDialog.Builder builder = new AlertDialog.Builder(CContext.getContext());
                builder.setCancelable(false); // This blocks the 'BACK' button
                builder.setPositiveButton("OK", (dialogInterface, i) -> {
                    String url = "";
                    String pname = CContext.getActivity().getPackageName();
                    try {
                        // The market: scheme targets the Play Store app; if no activity handles
                        // it, ActivityNotFoundException switches to the web address.
                        url = "market://details?id=" + pname;
                        CContext.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException anfe) {
                        url = "https://play.google.com/store/apps/details?id=" + pname;
                        CContext.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    // Runs after whichever store intent started, so the activity closes in both
                    // branches.
                    CContext.getActivity().finish();
                });
                AlertDialog alert = builder.create();
                alert.setTitle("Hinweis");
                alert.setMessage("Bitte installieren Sie das neue App-Update, um die Anwendung nutzen zu können. Die Anwendung wird jetzt geschlossen.");
                alert.show();
            });
        }
    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory. The return value reports
     * only whether path itself was deleted; failures on children are ignored.
     */
    public static boolean deleteRecursive(File path) {
        if (path.isDirectory())
            for (File child : path.listFiles())
                deleteRecursive(child);

        return path.delete();
    }

    /**
     * Asks the media scanner to index the file so other apps can see it; no MIME type or
     * completion callback is passed.
     */
    public static void scanFile(String fileName){
        MediaScannerConnection.scanFile(CContext.getContext(), new String[] { fileName }, null, null);

    }


    /**
     * Writes the input as a single entry, named after the input file, into tmp.zip in the same
     * folder, replacing any earlier tmp.zip. Any exception is logged and gives null.
     */
    public static File createZipFileFromFile(File infile) {
        try {
            File zippedFile = new File(infile.getParent(), "tmp.zip");

            String source = infile.getAbsolutePath();
            String dest = zippedFile.getAbsolutePath();

            FileInputStream fi = new FileInputStream(source);
            ZipOutputStream zipos = new ZipOutputStream(new FileOutputStream(dest));
            ZipEntry zipEntry = new ZipEntry(infile.getName());

            zipos.putNextEntry(zipEntry);

            int ln = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, so copying stops at the first non-positive count;
            // each pass copies at most 1024 bytes.
            while ((ln = fi.read(buffer)) > 0)
                zipos.write(buffer, 0, ln);
            zipos.close();
            fi.close();

            return zippedFile;

    } catch (Exception e){
            ExceptionController.logException(e);

        }
        return null;
    }

    /**
     * Compares whole megabytes using integer division, so 5.9 MB counts as 5. Returns false only
     * when the file's megabytes exceed the available memory the system reports. If the check
     * itself throws, the exception is logged and the result is true.
     */
    public static boolean checkMemorySpace(long fileSize) {
        boolean erg = true;
        try {
            long fileSizeInMB = fileSize / (1024 * 1024);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) CContext.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            long availableMemoryInMB = mi.availMem / (1024 * 1024);

            if (fileSizeInMB > availableMemoryInMB)
                return false;

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return erg;

    }

    /**
     * Relies on the system's lowMemory flag rather than on a byte threshold.
     */
    public static boolean canDoSomethingMemoryIntensive() {
        ActivityManager.MemoryInfo mi = getAvailableMemory();
        if (mi.lowMemory) {
            // Do not do memory intensive work !
            return false;
        }

        return true;
    }

    /**
     * Takes a fresh snapshot on each call and needs CContext to hold an activity.
     */
    public static ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) CContext.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi;
    }

    /**
     * Mirrors value inside [minRange, maxRange]; 1 in 0..4 gives 3.
     */
    private static int reverseNumber(int value, int minRange, int maxRange) {
        return minRange + maxRange - value;
    }


}
