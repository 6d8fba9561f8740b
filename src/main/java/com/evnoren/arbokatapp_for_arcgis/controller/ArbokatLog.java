/*
 * Appends timestamped lines to one text file per day in a configured folder on external storage,
 * then prunes the folder. After every write, only the five entries that sort last by path remain.
 * Failures while writing or pruning are logged through ExceptionController and never thrown to the
 * caller.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import com.evnoren.arbokatapp_for_arcgis.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class ArbokatLog {

    private static DateFormat formatter_yyyyMMdd_HHmmss = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    private static DateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    public static void createOrWriteLogFile(String log) {
        Calendar cal = Calendar.getInstance();
        String timestamp = formatter_yyyyMMdd_HHmmss.format(cal.getTime());
        // The file name changes daily, so all entries from one day go to the same file, while the
        // line prefix keeps second resolution.
        String logFileName = "ArbokatLog_" + formatter_yyyyMMdd.format(cal.getTime()) + ".txt"; // Aktuelles Datum

        String filePath = CContext.getContext().getResources().getString(R.string.arbokat_log);

        File arbokatLogfolder = new File(CUtil.getExternalStorageDirectory(), filePath);
        if (!arbokatLogfolder.exists()) {
            arbokatLogfolder.mkdirs();
        }

        File myFile = new File(arbokatLogfolder.getAbsolutePath(), logFileName);
        try {
            if (!myFile.exists())
                myFile.createNewFile();

            String writeLog = timestamp + ": " + log + "\n";
            // Opening with append set to true keeps earlier entries of the day; the writer is
            // closed before the stream so buffered text is flushed first.
            FileOutputStream fOut = new FileOutputStream(myFile, true);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(writeLog);
            myOutWriter.close();
            fOut.flush();
            fOut.close();

            CUtil.scanFile(myFile.getAbsolutePath());
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
        // Runs after every write, even if the write failed.
        deleteOldLogs(filePath);
    }

    private static void deleteOldLogs(String filePath) {
        try {
            File arbokatLogfolder = new File(CUtil.getExternalStorageDirectory(), filePath);
            if (arbokatLogfolder.exists()) {
                File[] files = arbokatLogfolder.listFiles();
                // Files are sorted by path, and the yyyyMMdd in each name makes that order
                // chronological. With 7 files, the loop deletes indices 0 and 1 and keeps the 5
                // newest. Any other file in the folder is counted and sorted the same way.
                if (files != null && files.length > 5) {
                    Arrays.sort(files);
                    for (int i = 0; i < files.length - 5; i++)
                        files[i].delete();
                }
            }
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
    }
}
