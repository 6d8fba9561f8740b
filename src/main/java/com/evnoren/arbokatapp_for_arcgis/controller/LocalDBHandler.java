/*
 * Wraps the app's single local SQLite database. It builds the schema from downloaded service
 * items, checks it against the expected table names, and serves every read and write the
 * controllers need for trees, areas, measures, controls, photos and statistics. All access runs
 * under one lock and goes through a shared database field, which each method reopens and closes
 * again in its finally block, so no connection stays open between calls. Writes are batched into
 * one transaction by executeNonQueryStatements. When a batch succeeds, saveDBTransactions stores
 * the same SQL text in control_MobileOutputControl and control_MobileOutput as a change log, which
 * getDataForUpload later reads and setUploadStatus marks as sent.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.esri.arcgisruntime.mapping.view.Graphic;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.model.ArbokatTableNamesEnum;
import com.evnoren.arbokatapp_for_arcgis.model.Baum;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.CodeRelation;
import com.evnoren.arbokatapp_for_arcgis.model.ControlFeld;
import com.evnoren.arbokatapp_for_arcgis.model.Drawable;
import com.evnoren.arbokatapp_for_arcgis.model.Field;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.Geometrie;
import com.evnoren.arbokatapp_for_arcgis.model.Metadata;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.Control_MobileCreate;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.Control_MobileInput;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.Control_MobileOutput;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.Control_MobileOutputControl;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.KVSItem;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.ServiceItem;
import com.evnoren.arbokatapp_for_arcgis.model.Table;
import com.evnoren.arbokatapp_for_arcgis.model.TableParams;
import com.evnoren.arbokatapp_for_arcgis.model.item.Art;
import com.evnoren.arbokatapp_for_arcgis.model.item.FotoItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmeExecuteItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmenItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Reachable only through getInstance because the constructor is private, so every caller shares
 * the one database field and the one lock declared below.
 */
public class LocalDBHandler {
    /**
     * Holds the instance once getInstance has created it; it stays null until then.
     */
    private static LocalDBHandler instance;

    /**
     * Sets the page size used when tree rows are read; nothing else is set up, and the database is
     * only opened by the individual methods.
     */
    private LocalDBHandler() {
        cursor_size = 1000;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LocalDBHandler getInstance() {
        if (instance == null) {
            instance = new LocalDBHandler();
        }

        return instance;
    }

    /**
     * Row count per page when reading tbl_Baum: getQueryLimitStrings splits any result larger than
     * this into LIMIT clauses of exactly this many rows plus a remainder.
     */
    private final int cursor_size;
    /**
     * Shared handle that nearly every method reassigns with openOrCreateDatabase and closes in its
     * finally block; use it only while holding lock, because another method would otherwise
     * replace or close it in the middle of a query.
     */
    private SQLiteDatabase database = null;
    /**
     * Monitor for all database work; Java monitors are re-entrant, which lets createDB call
     * updateMetadata and queryMassnahmenXY call getControlUserQuery while already holding it.
     */
    private final Object lock = new Object();
    /**
     * File name under the app's database directory, used for every open, the existence check, the
     * delete and the file copies to and from external storage.
     */
    private String dbName = "Arbokat";

    /**
     * Looks only at whether the file exists, not at its tables, so a file with a broken or partial
     * schema still counts as existing here.
     */
    public boolean checkIfDatabaseExist() {
        File database = CContext.getContext().getDatabasePath(dbName);
        return database.exists();
    }

    /**
     * Compares the tables found in sqlite_master with every name in ArbokatTableNamesEnum; any
     * gap, a missing file or a read error deletes the database and throws one exception that lists
     * the problems.
     */
    public void checkIfDatabaseIsOK() throws Exception {
        List<String> missingTables = new ArrayList<>();

        synchronized (lock) {
            try {
                if (checkIfDatabaseExist()) {
                    List<String> actualTables = new ArrayList<>();

                    // Opened only when the file exists, so the check itself never creates an empty
                    // database.
                    database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                    String query = "SELECT name FROM sqlite_master WHERE type='table';";
                    Cursor cursor = database.rawQuery(query, null);

                    // Collects every table name exactly as stored; the contains check below is
                    // case-sensitive, so the enum's toString must match the stored spelling
                    // exactly.
                    if (cursor.moveToFirst()) {
                        do {
                            actualTables.add(cursor.getString(0));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                    ArbokatTableNamesEnum[] tablenames = ArbokatTableNamesEnum.values();

                    // Example: if the enum holds A, B and C and the file has only A, then B and C
                    // are added to missingTables in enum order.
                    for (ArbokatTableNamesEnum tablename : tablenames) {
                        if (!actualTables.contains(tablename.toString())) {
                            missingTables.add(tablename.toString());
                        }
                    }
                } else {
                    // This sentence is put into the same list as the table names, so for a missing
                    // file the thrown message ends with it instead of with table names.
                    missingTables.add("Die Datenbank existiert nicht.");
                }
            } catch (Exception e) {
                ExceptionController.logException(e);
                // An empty entry still makes the list non-empty, so any read failure also leads to
                // deletion and the exception below, even though it adds no visible name to the
                // message.
                missingTables.add("");
            } finally {
                closeDatabase();
            }
        }

        // Runs after the lock is released. The file is deleted before throwing, so the next check
        // finds no database and asks for a fresh one. Example: missing A and B yields "A, B" at
        // the end of the message.
        if (missingTables.size() > 0) {
            deleteArbokatDatabase();

            StringBuilder b = new StringBuilder();
            for (int i = 0; i < missingTables.size(); i++) {
                String missingTable = missingTables.get(i);
                b.append(missingTable);
                if (i < missingTables.size() - 1) {
                    b.append(", ");
                }
            }

            throw new Exception("Der Vorgang wurde abgebrochen. Die heruntergeladene Datenbank entspricht nicht" +
                    " der original Arbokat-Datenbank. Folgende Tabellen fehlen in der Datenbank: " + b.toString());
        }
    }

    private void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Builds the schema and the initial log from the downloaded service items, and only when no
     * database file exists yet; otherwise it returns without touching anything. The list is read
     * by position: 0 holds create statements, 1 input statements, 2 output-control rows and 3
     * output statements.
     */
    void createDB(List<ServiceItem> serviceItems) throws Exception {
        if (!checkIfDatabaseExist()) {
            synchronized (lock) {
                try {
                    // Clears the shared handle before opening, so the catch block below never sees
                    // a handle left over from an earlier call.
                    database = null;
                    database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

                    // All creates and inserts below share one transaction, so a failure in any of
                    // them undoes the whole batch.
                    database.beginTransaction();

                    // _METADATA is filled later by updateMetadata with one row per table and
                    // column; queryTablesFromMetadata and queryTableInfoFromMetadata read it back.
                    String query = "CREATE TABLE [_METADATA] ([TABLE_NAME] nvarchar(255) NOT NULL, [FIELD_NAME] nvarchar(255) NOT NULL);";
                    database.execSQL(query);

                    // The log tables are created here by the app itself, before the downloaded
                    // statements run, so the inserts below always have a target.
                    query = "CREATE TABLE [control_MobileOutput] ([Id] int NOT NULL, [GUID_Output] nvarchar(36) NOT NULL, [Statement] TEXT NOT NULL);";
                    database.execSQL(query);

                    // The composite key of Id and GUID_Output means each GUID_Output can appear
                    // only once per Id in the log.
                    query = "CREATE TABLE [control_MobileOutputControl] ([Id] int NOT NULL, [GUID_Output] nvarchar(36) NOT NULL, " +
                            "[GUID_Baum] nvarchar(36) NOT NULL, [Status] nvarchar(10) NOT NULL, [Datum] datetime NOT NULL, [Bearbeiter] " +
                            "nvarchar(50) NOT NULL, [Type] nvarchar(10) NOT NULL, [Upload] smallint, " +
                            "CONSTRAINT [control_MobileOutputControl$Primary_Key] PRIMARY KEY ([Id], [GUID_Output]));";
                    database.execSQL(query);

                    // Unchecked cast: item 0 must carry Control_MobileCreate objects, and each
                    // statement runs as given, in list order.
                    for (Control_MobileCreate createItem : (ArrayList<Control_MobileCreate>) serviceItems.get(0).data) {
                        database.execSQL(createItem.statement);
                    }

                    // Item 1's statements run after the create statements, because they presumably
                    // insert into tables created by item 0.
                    for (Control_MobileInput inputItem : (ArrayList<Control_MobileInput>) serviceItems.get(1).data) {
                        database.execSQL(inputItem.statement);
                    }

                    // Each output statement is both executed and stored in control_MobileOutput,
                    // so the log starts with the same statements that built the current data.
                    for (Control_MobileOutput outputItem : (ArrayList<Control_MobileOutput>) serviceItems.get(3).data) {
                        database.execSQL(outputItem.statement);
                        // Doubles every double quote so the statement survives inside the
                        // double-quoted value below; for example, a"b becomes a""b, which SQLite
                        // reads back as a"b.
                        String statement_re = outputItem.statement.replaceAll("\"", "\"\"");
                        query = "INSERT INTO control_MobileOutput VALUES" + " " +
                                "(" + outputItem.id + ", " +
                                "'" + outputItem.guid_output + "', " +
                                "\"" + statement_re + "\")";
                        database.execSQL(query);
                    }

                    // Item 2 rows are copied into control_MobileOutputControl; every value except
                    // Id is quoted as text, including Upload.
                    for (Control_MobileOutputControl outputContItem : (ArrayList<Control_MobileOutputControl>) serviceItems.get(2).data) {
                        query = "INSERT INTO control_MobileOutputControl VALUES" + " " +
                                "(" + outputContItem.id + ", " +
                                "'" + outputContItem.guid_output + "', " +
                                "'" + outputContItem.guid_baum + "', " +
                                "'" + outputContItem.status + "', " +
                                "'" + outputContItem.datum + "', " +
                                "'" + outputContItem.bearbeiter + "', " +
                                "'" + outputContItem.type + "', " +
                                "'" + outputContItem.upload + "')";
                        database.execSQL(query);
                    }

                    // Commits before updateMetadata runs, because updateMetadata opens its own
                    // connection and reads table_info of the tables just created.
                    database.setTransactionSuccessful();
                    database.endTransaction();

                    // Re-enters the same lock and reassigns the shared handle; errors inside it
                    // are only logged, so createDB still completes when the metadata step fails.
                    updateMetadata();
                } catch (Exception ex) {
                    // Ends the open transaction without marking it successful, which rolls back
                    // every statement above, then rethrows so the caller sees the failure.
                    if (database != null && database.inTransaction()) database.endTransaction();
                    throw ex;
                } finally {
                    closeDatabase();
                }
            }
        }
    }

    /**
     * Deletes only when the file exists; Context.deleteDatabase also removes the journal files
     * SQLite keeps beside it.
     */
    public void deleteArbokatDatabase() {
        if (checkIfDatabaseExist()) {
            CContext.getContext().deleteDatabase(dbName);
        }
    }

    /**
     * Rebuilds the field list in _METADATA from the live schema: one row per column of every user
     * table, leaving out the metadata tables, any name containing Mobile and any name ending in
     * Kontrollvorgang.
     */
    private void updateMetadata() {
        synchronized (lock) {
            try {
                Map<String, List<String>> tableFields = new HashMap<>();

                List<String> tableNames = new ArrayList<>();
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // LIKE is case-insensitive for ASCII in SQLite, so names containing "mobile" in
                // any case are left out as well.
                String query = "SELECT name FROM sqlite_master WHERE type = 'table' " +
                        "AND name <> '_METADATA' AND name <> 'android_metadata' " +
                        "AND name NOT LIKE '%Mobile%' AND name NOT LIKE '%Kontrollvorgang' ORDER BY name;";
                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        tableNames.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();

                for (String tableName : tableNames) {
                    List<String> fieldNames = new ArrayList<>();
                    String query_sql = "PRAGMA table_info(" + tableName + ");";
                    cursor = database.rawQuery(query_sql, null);

                    if (cursor.moveToFirst()) {
                        do {
                            fieldNames.add(cursor.getString(1));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                    tableFields.put(tableName, fieldNames);
                }

                // The inserts share one transaction so _METADATA is never left half filled; rows
                // are only added, so calling this again would duplicate them.
                database.beginTransaction();
                for (Map.Entry<String, List<String>> tableField : tableFields.entrySet()) {
                    List<String> fields = tableField.getValue();

                    for (String field : fields) {
                        query = "INSERT INTO _METADATA (TABLE_NAME, FIELD_NAME) VALUES" +
                                " ('" + tableField.getKey() + "', '" + field + "');";

                        database.execSQL(query);
                    }
                }

                database.setTransactionSuccessful();
                database.endTransaction();
            } catch (Exception ex) {
                // Failures are logged and swallowed, which leaves _METADATA empty or unchanged and
                // gives the caller no signal.
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Adds CProperties.BEARBEITER to control_User with Berechtigung and Authentifizierung both set
     * to 1; it goes through executeNonQueryStatements, so it is not written to the change log.
     */
    void setDemoUserIntoControlUser() {
        String query = "INSERT INTO control_User (Bearbeiter, Berechtigung, Authentifizierung) VALUES ('" + CProperties.BEARBEITER + "', 1, 1)";

        List<String> listOfQueries = Arrays.asList(query);

        executeNonQueryStatements(listOfQueries);
    }

    /**
     * Turns SQL NULL into -1 so callers can store the value in a primitive int and still tell that
     * it was missing.
     */
    private int getIntValueFromCursor(Cursor cursor, int index) {
        if (cursor.isNull(index)) {
            return -1;
        } else {
            return cursor.getInt(index);
        }
    }

    /**
     * Runs every statement in one transaction and returns true only when all of them succeeded; on
     * any exception the whole batch is rolled back and false is returned. Callers rely on that
     * result to decide whether to log the change.
     */
    private boolean executeNonQueryStatements(List<String> queries) {
        TimeSetter.start();
        synchronized (lock) {
            database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // Non-exclusive mode still takes the write lock at the start, but lets readers on
            // other connections keep going while the batch runs.
            database.beginTransactionNonExclusive();

            boolean success = false;
            try {
                for (String q : queries) {
                    database.execSQL(q);
                }
                // Marked successful only after the last statement, so endTransaction in finally
                // commits everything or, if this line is never reached, nothing.
                database.setTransactionSuccessful();
                success = true;
            } catch (Exception ex) {
                // Exceptions with a null message are still swallowed and still return false, but
                // they are neither logged nor written to the log file.
                if (ex.getMessage() != null) {
                    ExceptionController.logException(ex);
                    ArbokatLog.createOrWriteLogFile("LocalDBHandler: executeNonQueryStatement: " + ex.getMessage());
                }
            } finally {
                // endTransaction runs before close so the transaction is committed or rolled back
                // rather than left open on a closed handle.
                if (database != null) {
                    database.endTransaction();
                    database.close();
                }
            }

            TimeSetter.stop("executeNonQueryStatements");
            return success;
        }
    }

    /**
     * Replaces the current rows of one tree and its root, trunk and crown symptoms with the values
     * in g and the three lists, writes the same rows to the hist tables under a version GUID, and
     * logs the batch when it succeeds.
     */
    void updateBaum(Graphic g, List<String> ws, List<String> ss, List<String> ks, String status) {
        String old_datum = CUtil.makeObjectToString(g.getAttributes().get("Zeitstempel"));
        // Compares the stored editor and timestamp with the current user and day, using the
        // non-strict mode of checkSameUserSameDay, and computes this before the attributes are
        // overwritten below.
        boolean same = CUtil.checkSameUserSameDay(CUtil.makeObjectToString(g.getAttributes().get("Bearbeiter")), old_datum, false);

        // Both GUID attributes must be present on g; toString on a missing one throws before any
        // query is built.
        String guid_baum_version_old = (g.getAttributes().get(ResourceProvider.getString(R.string.guid_baum_version))).toString();
        String guid_baum_version = UUID.randomUUID().toString();
        String guid_baum = (g.getAttributes().get(ResourceProvider.getString(R.string.guid_baum))).toString();
        String datum = CUtil.getDateString(Calendar.getInstance().getTime());
        List<String> queries = new ArrayList<>();

        // The tbl_ rows are always deleted by GUID_Baum, because the inserts below rebuild them
        // entirely from g and the lists.
        queries.add("DELETE FROM tbl_Baum WHERE GUID_Baum = '" + guid_baum + "'");
        queries.add("DELETE FROM tbl_Symptome_Wurzel WHERE GUID_Baum = '" + guid_baum + "'");
        queries.add("DELETE FROM tbl_Symptome_Stamm WHERE GUID_Baum = '" + guid_baum + "'");
        queries.add("DELETE FROM tbl_Symptome_Krone WHERE GUID_Baum = '" + guid_baum + "'");

        // For a repeat edit by the same user on the same day, the previous hist version is
        // removed, so the history keeps one version per tree and day.
        if (same) {
            queries.add("DELETE FROM hist_Baum WHERE GUID_Baum_Version = '" + guid_baum_version_old + "'");
            queries.add("DELETE FROM hist_Symptome_Wurzel WHERE GUID_Baum_Version = '" + guid_baum_version_old + "'");
            queries.add("DELETE FROM hist_Symptome_Stamm WHERE GUID_Baum_Version = '" + guid_baum_version_old + "'");
            queries.add("DELETE FROM hist_Symptome_Krone WHERE GUID_Baum_Version = '" + guid_baum_version_old + "'");

            // If this tree already has log entries, the old version GUID is kept, so the replaced
            // hist rows and the earlier log entry refer to the same version.
            if (hasStatementInDB(guid_baum)) {
                guid_baum_version = guid_baum_version_old;
            }
        }

        // Stamps version, editor and time onto g before getValuesFromGraphic reads it, so the
        // inserted rows carry the new values and the map shows them as well.
        g.getAttributes().put(ResourceProvider.getString(R.string.guid_baum_version), guid_baum_version);
        g.getAttributes().put(ResourceProvider.getString(R.string.bearbeiter), CProperties.BEARBEITER);
        g.getAttributes().put(ResourceProvider.getString(R.string.zeitstempel), datum);

        // One value string is built in tbl_Baum field order and used for both inserts, so the
        // hist_Baum field list must have the same columns in the same order.
        String baumvalues = getValuesFromGraphic(g, ResourceProvider.getString(R.string.tbl_baum));
        queries.add("INSERT INTO tbl_Baum (" + Metadata.getInstance().getTable(ResourceProvider.getString(R.string.tbl_baum)).getFieldnamesAsString() + ") VALUES (" + baumvalues + ")");
        queries.add("INSERT INTO hist_Baum (" + Metadata.getInstance().getTable(ResourceProvider.getString(R.string.hist_baum)).getFieldnamesAsString() + ") VALUES (" + baumvalues + ")");

        // A null list skips that symptom table, while an empty list gives the same result; either
        // way the delete above has already removed the old symptoms.
        if (ws != null) {
            for (String w : ws) {
                queries.add("INSERT INTO tbl_Symptome_Wurzel (GUID_Baum, GUID_Baum_Version, Symptom_Wurzel) VALUES ('" + guid_baum + "', '" + guid_baum_version + "', '" + w + "')");
                queries.add("INSERT INTO hist_Symptome_Wurzel (GUID_Baum, GUID_Baum_Version, Symptom_Wurzel) VALUES ('" + guid_baum + "', '" + guid_baum_version + "', '" + w + "')");
            }
        }
        if (ss != null) {
            for (String s : ss) {
                queries.add("INSERT INTO tbl_Symptome_Stamm (GUID_Baum, GUID_Baum_Version, Symptom_Stamm) VALUES ('" + guid_baum + "', '" + guid_baum_version + "', '" + s + "')");
                queries.add("INSERT INTO hist_Symptome_Stamm (GUID_Baum, GUID_Baum_Version, Symptom_Stamm) VALUES ('" + guid_baum + "', '" + guid_baum_version + "', '" + s + "')");
            }
        }
        if (ks != null) {
            for (String k : ks) {
                queries.add("INSERT INTO tbl_Symptome_Krone (GUID_Baum, GUID_Baum_Version, Symptom_Krone) VALUES ('" + guid_baum + "', '" + guid_baum_version + "', '" + k + "')");
                queries.add("INSERT INTO hist_Symptome_Krone (GUID_Baum, GUID_Baum_Version, Symptom_Krone) VALUES ('" + guid_baum + "', '" + guid_baum_version + "', '" + k + "')");
            }
        }

        // Logs only a committed batch, passing the old timestamp so saveDBTransactions can merge
        // this entry with an earlier one from the same day.
        boolean successfully = executeNonQueryStatements(queries);
        if (successfully) {
            saveDBTransactions(guid_baum, status, datum, "Baum", queries, old_datum);
        }
    }

    /**
     * Area counterpart of updateBaum: it rewrites the tree row, its group symptoms, its species
     * and its outline points in the tbl_ and hist_ tables under one version GUID, then logs the
     * batch.
     */
    void updateFlaeche(Graphic g, List<Geometrie> geometrien, List<String> sg, List<Art> arten, String status) {
        String old_datum = CUtil.makeObjectToString(g.getAttributes().get("Zeitstempel"));
        boolean same = CUtil.checkSameUserSameDay(CUtil.makeObjectToString(g.getAttributes().get("Bearbeiter")), old_datum, false);

        String guid_baum_version_old = (g.getAttributes().get(ResourceProvider.getString(R.string.guid_baum_version))).toString();
        String guid_baum_version = UUID.randomUUID().toString();
        String guid_baum = (g.getAttributes().get(ResourceProvider.getString(R.string.guid_baum))).toString();
        String datum = CUtil.getDateString(Calendar.getInstance().getTime());
        List<String> queries = new ArrayList<>();

        // Geometries, species and group symptoms are deleted and rewritten as a whole, never
        // updated row by row.
        queries.add("DELETE FROM tbl_Baum WHERE GUID_Baum = '" + guid_baum + "'");
        queries.add("DELETE FROM tbl_Geometrien WHERE GUID_Baum = '" + guid_baum + "'");
        queries.add("DELETE FROM tbl_Arten WHERE GUID_Baum = '" + guid_baum + "'");
        queries.add("DELETE FROM tbl_Symptome_Gruppe WHERE GUID_Baum = '" + guid_baum + "'");

        // As in updateBaum, the same user on the same day overwrites the previous hist version
        // instead of adding one more.
        if (same) {
            queries.add("DELETE FROM hist_Baum WHERE GUID_Baum_Version = '" + guid_baum_version_old + "'");
            queries.add("DELETE FROM hist_Geometrien WHERE GUID_Baum_Version = '" + guid_baum_version_old + "'");
            queries.add("DELETE FROM hist_Arten WHERE GUID_Baum_Version = '" + guid_baum_version_old + "'");
            queries.add("DELETE FROM hist_Symptome_Gruppe WHERE GUID_Baum_Version = '" + guid_baum_version_old + "'");

            if (hasStatementInDB(guid_baum)) {
                guid_baum_version = guid_baum_version_old;
            }
        }

        g.getAttributes().put(ResourceProvider.getString(R.string.guid_baum_version), guid_baum_version);
        g.getAttributes().put(ResourceProvider.getString(R.string.bearbeiter), CProperties.BEARBEITER);
        g.getAttributes().put(ResourceProvider.getString(R.string.zeitstempel), datum);

        String baumvalues = getValuesFromGraphic(g, ResourceProvider.getString(R.string.tbl_baum));
        queries.add("INSERT INTO tbl_Baum (" + Metadata.getInstance().getTable(ResourceProvider.getString(R.string.tbl_baum)).getFieldnamesAsString() + ") VALUES (" + baumvalues + ")");
        queries.add("INSERT INTO hist_Baum (" + Metadata.getInstance().getTable(ResourceProvider.getString(R.string.hist_baum)).getFieldnamesAsString() + ") VALUES (" + baumvalues + ")");

        if (sg != null) {
            for (String s : sg) {
                queries.add("INSERT INTO tbl_Symptome_Gruppe (GUID_Baum, GUID_Baum_Version, Symptom_Gruppe) VALUES ('" + guid_baum + "', '" + guid_baum_version + "', '" + s + "')");
                queries.add("INSERT INTO hist_Symptome_Gruppe (GUID_Baum, GUID_Baum_Version, Symptom_Gruppe) VALUES ('" + guid_baum + "', '" + guid_baum_version + "', '" + s + "')");
            }
        }
        if (arten != null) {
            for (Art a : arten) {
                // Botanical and German names go through getStringForDB while the count is written
                // as a bare number.
                queries.add("INSERT INTO tbl_Arten (GUID_Baum, GUID_Baum_Version, Art_botanisch_Gruppe, Art_deutsch_Gruppe, Anzahl_Gruppe) VALUES " +
                        "('" + guid_baum + "', '" + guid_baum_version + "', " + CUtil.getStringForDB(a.getArt_b()) + ", " + CUtil.getStringForDB(a.getArt_d()) + ", " + a.getAnzahl() + ")");
                queries.add("INSERT INTO hist_Arten (GUID_Baum, GUID_Baum_Version, Art_botanisch_Gruppe, Art_deutsch_Gruppe, Anzahl_Gruppe) VALUES " +
                        "('" + guid_baum + "', '" + guid_baum_version + "', " + CUtil.getStringForDB(a.getArt_b()) + ", " + CUtil.getStringForDB(a.getArt_d()) + ", " + a.getAnzahl() + ")");
            }
        }

        // geometrien is iterated without a null check, so callers must pass at least an empty
        // list; each point keeps its own running number, which queryGeometrien later sorts by.
        for (Geometrie geo : geometrien) {
            int laufende_nummer = geo.getLaufendeNr();
            double x = geo.getX();
            double y = geo.getY();
            queries.add("INSERT INTO tbl_Geometrien (GUID_Baum, GUID_Baum_Version, Lfdnr, X, Y) VALUES ('" + guid_baum + "', '" + guid_baum_version + "', "
                    + laufende_nummer + ", " + x + ", " + y + ")");
            queries.add("INSERT INTO hist_Geometrien (GUID_Baum, GUID_Baum_Version, Lfdnr, X, Y) VALUES ('" + guid_baum + "', '" + guid_baum_version + "', "
                    + laufende_nummer + ", " + x + ", " + y + ")");
        }

        // Only a fully committed batch is logged; on failure the graphic still carries the new
        // stamp, but the database keeps the old rows.
        boolean successfully = executeNonQueryStatements(queries);
        if (successfully) {
            saveDBTransactions(guid_baum, status, datum, "Baum", queries, old_datum);
        }
    }

    /**
     * Saves an edited or new measure. The row matched by GUID_Baum, the new Massnahme text and the
     * old recording date is replaced, and when another user or another day is involved, the old
     * version is also archived in execute_Massnahmen as changed.
     */
    void setMassnahme(MassnahmenItem item, MassnahmenItem oldItem) {
        // The old item's editor and date decide whether this counts as a correction of the same
        // day's entry or as a new change.
        boolean sameUserSameDay = CUtil.checkSameUserSameDay(oldItem.getAufnahme_bearbeiter(), oldItem.getAufnahme_datum(), false);
        String guid_baum = item.getGuid_baum();

        String datum = CUtil.getDateString(Calendar.getInstance().getTime());

        // Keeps the recording date only for a non-empty same-user, same-day edit; otherwise the
        // item gets today's date. Example: the same user on the same day keeps the old date, so
        // the delete and the insert refer to the same key.
        if (item.getAufnahme_datum().isEmpty() || !sameUserSameDay) {
            item.setAufnahme_datum(datum);
        }

        List<String> queries = new ArrayList<>();
        // The delete key mixes the new Massnahme with the old date, so it only finds a row when
        // the measure name is unchanged or matches another existing row.
        queries.add("DELETE FROM tbl_Massnahmen WHERE GUID_Baum = '" + guid_baum + "' AND " +
                "Massnahme = '" + item.getMassnahme() + "' AND Aufnahme_Datum = '" + oldItem.getAufnahme_datum() + "'");

        // Qualitaet is always written as null for the live measure; only the archived copy below
        // keeps oldItem's quality.
        queries.add("INSERT INTO tbl_Massnahmen " +
                "(GUID_Baum, Aufnahme_Bearbeiter, " +
                "Aufnahme_Datum, Massnahme, Kategorie, Dringlichkeit, VS_Relevanz, " +
                "Anzahl_Massnahme, Hoehenklasse, Markierung, " +
                "Art_botanisch_Massnahme, Art_deutsch_Massnahme, Kommentar, Firma, Qualitaet, X, Y)" +
                " VALUES ('" + guid_baum + "', '" + CProperties.BEARBEITER + "', '" + item.getAufnahme_datum() + "', " + CUtil.getStringForDB(item.getMassnahme()) + ", " + "'" + item.getKategorie() + "', " + CUtil.getStringForDB(item.getDringlichkeit()) + ", " +
                CUtil.getStringForDB(item.getVs_relevanz()) + ", " + CUtil.getStringForDB(Integer.valueOf(item.getAnzahl())) + ", " + CUtil.getStringForDB(item.getHoehenklasse()) + ", " +
                CUtil.getStringForDB(item.getMarkierung()) + ", " + CUtil.getStringForDB(item.getArt_b()) + ", " +
                CUtil.getStringForDB(item.getArt_d()) + ", " + CUtil.getStringForDB(item.getKommentar()) + ", " + CUtil.getStringForDB(item.getFirma()) + ", null, " + CUtil.getStringForDB(Double.valueOf(item.getX())) + ", " + CUtil.getStringForDB(Double.valueOf(item.getY())) + ")");

        // Example: recorded yesterday and edited today, so the old version goes into
        // execute_Massnahmen with status "Geändert" and today's date, next to the new live row.
        if (!sameUserSameDay) {
            // Mutates the caller's oldItem, so the caller sees the archive status and date after
            // this method returns.
            oldItem.setExecute_status("Geändert");
            oldItem.setExecute_datum(datum);

            queries.add("INSERT INTO execute_Massnahmen " +
                    "(GUID_Baum, Aufnahme_Bearbeiter, " +
                    "Aufnahme_Datum, Massnahme, Kategorie, Dringlichkeit, VS_Relevanz, " +
                    "Anzahl_Massnahme, Hoehenklasse, Markierung, " +
                    "Art_botanisch_Massnahme, Art_deutsch_Massnahme, Kommentar, Firma" +
                    ", Qualitaet, Execute_Bearbeiter, Execute_Datum" +
                    ", Execute_Status, X, Y)" +
                    " VALUES ('" + guid_baum + "', '" + oldItem.getAufnahme_bearbeiter() + "', '" + oldItem.getAufnahme_datum() + "', " + CUtil.getStringForDB(oldItem.getMassnahme()) + ", " + "'" + oldItem.getKategorie() + "', " + CUtil.getStringForDB(oldItem.getDringlichkeit()) + ", " +
                    CUtil.getStringForDB(oldItem.getVs_relevanz()) + ", " + CUtil.getStringForDB(Integer.valueOf(oldItem.getAnzahl())) + ", " + CUtil.getStringForDB(oldItem.getHoehenklasse()) + ", " +
                    CUtil.getStringForDB(oldItem.getMarkierung()) + ", " + CUtil.getStringForDB(oldItem.getArt_b()) + ", " +
                    CUtil.getStringForDB(oldItem.getArt_d()) + ", " + CUtil.getStringForDB(oldItem.getKommentar()) + ", " + CUtil.getStringForDB(oldItem.getFirma()) + ", " + CUtil.getStringForDB(oldItem.getQualitaet()) + ", '" +
                    CProperties.BEARBEITER + "', '" + oldItem.getExecute_datum() + "', '" + oldItem.getExecute_status() + "', "
                    + CUtil.getStringForDB(Double.valueOf(oldItem.getX())) + ", " + CUtil.getStringForDB(Double.valueOf(oldItem.getY())) + ")");
        }

        boolean successfully = executeNonQueryStatements(queries);
        if (successfully) {
            // The log status is "new" or "edit" from the item flag, with the item's possibly
            // refreshed recording date as the new date and the old recording date as the earlier
            // one.
            saveDBTransactions(guid_baum, item.isNewItem() ? "new" : "edit", item.getAufnahme_datum(), "Massnahme", queries, oldItem.getAufnahme_datum());
        }
    }

    /**
     * Marks a measure as carried out: it copies the item into execute_Massnahmen with the current
     * user and the item's execute date and status, then removes it from tbl_Massnahmen, both in
     * one transaction.
     */
    public void executeMassnahme(MassnahmenItem item) {
        String guid_baum = item.getGuid_baum();
        String datum = CUtil.getDateString(Calendar.getInstance().getTime());

        // Unlike setMassnahme, the numbers are passed to getStringForDB without boxing and the
        // execute date also goes through it, so a null execute date is handled there.
        String query = "INSERT INTO execute_Massnahmen " +
                "(GUID_Baum, Aufnahme_Bearbeiter, " +
                "Aufnahme_Datum, Massnahme, Kategorie, Dringlichkeit, VS_Relevanz, " +
                "Anzahl_Massnahme, Hoehenklasse, Markierung, " +
                "Art_botanisch_Massnahme, Art_deutsch_Massnahme, Kommentar, Firma" +
                ", Qualitaet, Execute_Bearbeiter, Execute_Datum" +
                ", Execute_Status, X, Y)" +
                " VALUES ('" + guid_baum + "', '" + item.getAufnahme_bearbeiter() + "', '" + item.getAufnahme_datum() + "', " + CUtil.getStringForDB(item.getMassnahme()) + ", " + "'" + item.getKategorie() + "', " + CUtil.getStringForDB(item.getDringlichkeit()) + ", " +
                CUtil.getStringForDB(item.getVs_relevanz()) + ", " + CUtil.getStringForDB(item.getAnzahl()) + ", " + CUtil.getStringForDB(item.getHoehenklasse()) + ", " +
                CUtil.getStringForDB(item.getMarkierung()) + ", " + CUtil.getStringForDB(item.getArt_b()) + ", " +
                CUtil.getStringForDB(item.getArt_d()) + ", " + CUtil.getStringForDB(item.getKommentar()) + ", " + CUtil.getStringForDB(item.getFirma()) + ", " + CUtil.getStringForDB(item.getQualitaet()) + ", '" +
                CProperties.BEARBEITER + "', " + CUtil.getStringForDB(item.getExecute_datum()) + ", '" + item.getExecute_status() + "', "
                + CUtil.getStringForDB(item.getX()) + ", " + CUtil.getStringForDB(item.getY()) + ")";

        String deleteQuery = "DELETE FROM tbl_Massnahmen WHERE GUID_Baum = '" + guid_baum + "' AND " +
                "Massnahme = '" + item.getMassnahme() + "' AND Aufnahme_Datum = '" + item.getAufnahme_datum() + "'";

        // The insert comes first in the list; since both share one transaction, either the copy
        // exists and the live row is gone, or neither change happened.
        List<String> queries = Arrays.asList(query, deleteQuery);
        boolean successfully = executeNonQueryStatements(queries);
        if (successfully) {
            // Logged with status "execute", which queryCountMeasuresExecutedUser counts later.
            saveDBTransactions(guid_baum, "execute", datum, "Massnahme", queries, item.getAufnahme_datum());
        }
    }

    /**
     * Replaces the cached measure count and highest urgency for one tree; with a null
     * maxDringlichkeit only the delete runs, which leaves the tree without a properties row.
     */
    void setBaumProperties(String guid_baum, int count, String maxDringlichkeit) {
        List<String> queries = new ArrayList<>();
        queries.add("DELETE FROM tbl_Baum_Properties WHERE GUID_Baum = '" + guid_baum + "';");

        if (maxDringlichkeit != null) {
            queries.add("INSERT INTO tbl_Baum_Properties (GUID_Baum, Massnahmen_Anzahl, Massnahmen_MaxDringlichkeit) VALUES" +
                    " ('" + guid_baum + "', " + count + ", '" + maxDringlichkeit + "');");
        }

        // Not passed to saveDBTransactions, so this cache is never part of the uploaded change
        // log.
        executeNonQueryStatements(queries);
    }

    /**
     * Records a new control for one tree. It replaces the single tbl_Kontrollen row, appends to
     * execute_Kontrollen, and for a same-user, same-day repeat first removes that day's earlier
     * execute row.
     */
    void insertKontrolle(String guid_baum, KVSItem item) {
        String old_datum = item.getKontrolle_Datum();
        String datum = CUtil.getDateString(Calendar.getInstance().getTime());
        // Evaluated before the item is overwritten below, because afterwards the item always
        // carries the current user and time.
        boolean sameUserSameDay = CUtil.checkSameUserSameDay(item.getKontrolle_Bearbeiter(), item.getKontrolle_Datum(), false);

        // Updates the caller's item, so it shows the new control date and editor afterwards.
        item.setKontrolle_Datum(datum);
        item.setKontrolle_Bearbeiter(CProperties.BEARBEITER);

        List<String> queries = new ArrayList<>();

        // tbl_Kontrollen holds only the latest control per tree, while execute_Kontrollen keeps
        // every control as history.
        queries.add("DELETE FROM tbl_Kontrollen WHERE GUID_Baum = '" + guid_baum + "'");

        // Removes only the history row whose date equals the previous control date, so a same-day
        // correction replaces that row instead of adding a second one.
        if (sameUserSameDay) {
            queries.add("DELETE FROM execute_Kontrollen WHERE GUID_Baum = '" + guid_baum + "' AND Kontrolle_Datum = '" + old_datum + "'");
        }

        // The next-control date is quoted directly rather than through getStringForDB, so it is
        // stored as whatever text the item holds.
        queries.add("INSERT INTO tbl_Kontrollen (GUID_Baum, Kontrolle_Bearbeiter, " +
                "Kontrolle_Datum, Kontrolle_Bewertung, Kontrolle_Kommentar, NaechsteKontrolle_Datum, NaechsteKontrolle_Text) "
                + "VALUES ('" + guid_baum + "', '" + CProperties.BEARBEITER + "', '" + datum + "', " + CUtil.getStringForDB(item.getKontrolle_Bewertung()) + ", " + CUtil.getStringForDB(item.getKontrolle_Kommentar()) + ", '" +
                item.getnKontrolle_Datum()
                + "', " + CUtil.getStringForDB(item.getnKontrolle_Text()) + ")");
        queries.add("INSERT INTO execute_Kontrollen (GUID_Baum, Kontrolle_Bearbeiter, " +
                "Kontrolle_Datum, Kontrolle_Bewertung, Kontrolle_Kommentar, NaechsteKontrolle_Datum, NaechsteKontrolle_Text) "
                + "VALUES ('" + guid_baum + "', '" + CProperties.BEARBEITER + "', '" + datum + "', " + CUtil.getStringForDB(item.getKontrolle_Bewertung()) + ", " + CUtil.getStringForDB(item.getKontrolle_Kommentar()) + ", '" +
                item.getnKontrolle_Datum()
                + "', " + CUtil.getStringForDB(item.getnKontrolle_Text()) + ")");

        boolean successfully = executeNonQueryStatements(queries);
        if (successfully) {
            saveDBTransactions(guid_baum, "new", datum, "Kontrolle", queries, item.getKontrolle_Datum());
        }
    }

    /**
     * Stores one photo record with Typ 0 for a tree, replacing any record with the same file name,
     * and logs it with original as the earlier date.
     */
    void insertFoto(String guid_baum, String name, String original, String kommentar) {
        String datum = CUtil.getDateString(Calendar.getInstance().getTime());
        // The replacement text is \"\" in regex form, which inserts two literal quotes, so a"b
        // becomes a""b before the comment is embedded.
        String kommentar_re = kommentar.replaceAll("\"", "\\\"" + "\\\"");

        // The delete makes re-saving the same file name replace the record rather than duplicate
        // it.
        List<String> query = Arrays.asList(
                "DELETE FROM tbl_Dokumente WHERE GUID_Baum = '" + guid_baum + "' AND Datei = '" + name + "'",
                "INSERT INTO tbl_Dokumente (GUID_Baum, Bearbeiter, Datei, Kommentar, Typ"
                        + ", Zeitstempel) VALUES ('" + guid_baum + "', '" + CProperties.BEARBEITER + "', " + CUtil.getStringForDB(name) + ", " + CUtil.getStringForDB(kommentar_re) + ", 0, '" + datum + "')");

        boolean successfully = executeNonQueryStatements(query);
        if (successfully) {
            saveDBTransactions(guid_baum, "new", datum, "Dokument", query, original);
        }
    }

    /**
     * Moves a felled tree and everything attached to it from the tbl_ tables into the matching
     * cut_ tables, with the fell date stamped on g, then logs the move with status "cut".
     */
    void cutTree(Graphic g, String datum) {
        String guid_baum = g.getAttributes().get("GUID_Baum").toString();
        String old_datum = g.getAttributes().get("Zeitstempel").toString();
        String zeitstempel = CUtil.getDateString(Calendar.getInstance().getTime());
        // datum is parsed here and reformatted with DATETIMEFORMAT_DATE below, so the cut date
        // keeps only that pattern's parts.
        Date cut_datum = CUtil.getDateFromString(datum);

        // Stamped before getValuesFromGraphic so the cut_Baum row carries the editor, the time of
        // the cut and the fell date.
        g.getAttributes().put(ResourceProvider.getString(R.string.bearbeiter), CProperties.BEARBEITER);
        g.getAttributes().put(ResourceProvider.getString(R.string.zeitstempel), zeitstempel);
        g.getAttributes().put(ResourceProvider.getString(R.string.date_cut), CProperties.DATETIMEFORMAT_DATE.format(cut_datum));

        String baumvalues = getValuesFromGraphic(g, ResourceProvider.getString(R.string.cut_baum));

        // INSERT ... SELECT * copies by column position, so each cut_ table must have the same
        // columns in the same order as its tbl_ table. The copies come before the deletes; in the
        // reverse order the SELECTs would find nothing.
        List<String> queries = Arrays.asList(
                "INSERT INTO cut_Baum (" + Metadata.getInstance().getTable(ResourceProvider.getString(R.string.cut_baum)).getFieldnamesAsString() + ") VALUES (" + baumvalues + ")",
                "INSERT INTO cut_Symptome_Wurzel SELECT * FROM tbl_Symptome_Wurzel WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Symptome_Stamm SELECT * FROM tbl_Symptome_Stamm WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Symptome_Krone SELECT * FROM tbl_Symptome_Krone WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Symptome_Gruppe SELECT * FROM tbl_Symptome_Gruppe WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Massnahmen SELECT * FROM tbl_Massnahmen WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Kontrollen SELECT * FROM tbl_Kontrollen WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Dokumente SELECT * FROM tbl_Dokumente WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Arten SELECT * FROM tbl_Arten WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Geometrien SELECT * FROM tbl_Geometrien WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Baum_Properties SELECT * FROM tbl_Baum_Properties WHERE GUID_Baum = '" + guid_baum + "'",

                "DELETE FROM tbl_Baum WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Symptome_Wurzel WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Symptome_Stamm WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Symptome_Krone WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Symptome_Gruppe WHERE GUID_Baum = '" + guid_baum + "'",

                "DELETE FROM tbl_Massnahmen WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Kontrollen WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Dokumente WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Arten WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Geometrien WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Baum_Properties WHERE GUID_Baum = '" + guid_baum + "'");

        // hist_ and execute_ rows are left in place; only the live tables are emptied for this
        // tree.
        boolean successfully = executeNonQueryStatements(queries);
        if (successfully) {
            saveDBTransactions(guid_baum, "cut", zeitstempel, "Baum", queries, old_datum);
        }
    }

    /**
     * Removes every trace of a tree recorded on this device, including history, execute rows and
     * its own change-log entries, so nothing about it is uploaded.
     */
    void deleteAddedBaum(Graphic g) {
        List<String> queries = new ArrayList<>();

        String guid_baum = CUtil.makeObjectToString(g.getAttributes().get("GUID_Baum"));

        // The log GUIDs are read first, in a separate open and close, because the control rows
        // that hold them are deleted in the same batch as the statements.
        String guid_outputs = CUtil.concatGUIDs(queryGUID_OutputsByGUID_Baum(guid_baum));

        queries.add("DELETE FROM tbl_Baum WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM tbl_Symptome_Wurzel WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM tbl_Symptome_Stamm WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM tbl_Symptome_Krone WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM tbl_Symptome_Gruppe WHERE GUID_Baum = '" + guid_baum + "';");

        queries.add("DELETE FROM tbl_Massnahmen WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM tbl_Kontrollen WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM tbl_Dokumente WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM tbl_Arten WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM tbl_Geometrien WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM tbl_Baum_Properties WHERE GUID_Baum = '" + guid_baum + "';");

        // hist_Massnahmen, hist_Kontrollen and hist_Dokumente are not among the deletes, so only
        // the listed hist_ tables are cleared.
        queries.add("DELETE FROM hist_Baum WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM hist_Symptome_Wurzel WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM hist_Symptome_Stamm WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM hist_Symptome_Krone WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM hist_Symptome_Gruppe WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM hist_Arten WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM hist_Geometrien WHERE GUID_Baum = '" + guid_baum + "';");

        queries.add("DELETE FROM execute_Massnahmen WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM execute_Kontrollen WHERE GUID_Baum = '" + guid_baum + "';");

        // Deleting the log here, rather than writing a new entry, means the server never learns
        // that the tree existed.
        queries.add("DELETE FROM control_MobileOutputControl WHERE GUID_Baum = '" + guid_baum + "';");
        queries.add("DELETE FROM control_MobileOutput WHERE GUID_Output IN " + "(" + guid_outputs + ");");

        // The result is ignored and nothing is logged, so a failed delete leaves all rows and the
        // log unchanged without telling the caller.
        executeNonQueryStatements(queries);
    }

    /**
     * Removes one photo record (Typ 0, matched by file name) and logs it with status "cut" and the
     * photo's recording date; returns whether the delete batch committed.
     */
    public boolean deleteFoto(String guid_baum, Drawable drawable) {
        String zeitstempel = CUtil.getDateString(Calendar.getInstance().getTime());

        List<String> queries = Arrays.asList(
                "DELETE FROM tbl_Dokumente WHERE GUID_Baum = '" + guid_baum + "' AND Datei = '" + drawable.getFoto_name() + "' AND " +
                        "Typ = 0");

        boolean successfully = executeNonQueryStatements(queries);
        if (successfully) {
            saveDBTransactions(guid_baum, "cut", zeitstempel, "Dokument", queries, drawable.getDatum_aufnahme());
            return successfully;
        } else {
            return false;
        }
    }

    /**
     * Updates the stored password of the current user and logs the change as "Management" with
     * status "edit".
     */
    public void saveUserPassword(String password) {
        String zeitstempel = CUtil.getDateString(Calendar.getInstance().getTime());
        // Single quotes are doubled so a password such as it's stays one SQL literal.
        List<String> queries = Arrays.asList(
                "UPDATE control_User SET Kennwort = '" + password.replace("'", "''") + "' WHERE Name = '" + CProperties.BEARBEITER + "'");

        boolean successfully = executeNonQueryStatements(queries);
        if (successfully) {
            // guid_baum is null here, so the log row's GUID_Baum becomes the text 'null' through
            // string concatenation, and the empty earlier date skips the date conversion.
            saveDBTransactions(null, "edit", zeitstempel, "Management", queries, "");
        }
    }

    /**
     * Writes one change-log entry for a committed batch: a control row describing the change
     * (tree, status, date, editor, type) and one control_MobileOutput row per statement under a
     * fresh GUID_Output. For a tree edit on the same day by the same user, the previous entry is
     * reused so the log keeps one entry per tree and day.
     */
    private void saveDBTransactions(String guid_baum, String status, String datum, String type, List<String> querylist, String alt_datum) {
        String dataBaseStatus = status;
        String guid_output = UUID.randomUUID().toString();
        // Both dates are converted to the format used in control_MobileOutputControl.Datum, so the
        // comparison with old_datum below works on equal text.
        datum = CUtil.getDateStringForMYSQL(CUtil.getDateFromString(datum));

        String old_datum = alt_datum;
        // An empty earlier date is kept empty and never matches a stored Datum, so the lookup
        // below then finds no earlier entry.
        if (!alt_datum.equals("")) {
            old_datum = CUtil.getDateStringForMYSQL(CUtil.getDateFromString(alt_datum));
        }

        String old_guid_output = null;
        String old_bearbeiter = null;

        //get old_guid_output and old_bearbeiter from the same date
        if (type.equals("Baum") && !status.equals("cut")) {
            // Only non-cut tree changes look for an earlier entry; measures, controls, documents
            // and cuts always get a new control row.
            synchronized (lock) {
                try {
                    // Only entries not yet uploaded are considered, because sent entries can no
                    // longer be merged.
                    String query = "SELECT GUID_Output, Bearbeiter, " +
                            "Datum, Status FROM control_MobileOutputControl" +
                            " WHERE GUID_Baum = '" + guid_baum + "' AND Type = 'Baum'" +
                            " AND Status != 'cut'" +
                            " AND Upload = 0;";
                    database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                    Cursor cursor = database.rawQuery(query, null);

                    if (cursor.moveToFirst()) {
                        do {
                            // The first returned row's Status replaces the status passed in, so
                            // while a tree's first pending entry is "new", later entries for it
                            // are logged as "new" as well.
                            if (cursor.isFirst()) {
                                dataBaseStatus = cursor.getString(3);
                                // The first row is reused only when it is a "new" entry from the
                                // same timestamp; any later row is reused whenever its Datum
                                // equals the old date.
                                if (dataBaseStatus.equals("new") && cursor.getString(2).equals(old_datum)) {
                                    old_guid_output = cursor.getString(0);
                                    old_bearbeiter = cursor.getString(1);
                                }
                            } else {
                                if (cursor.getString(2).equals(old_datum)) {
                                    old_guid_output = cursor.getString(0);
                                    old_bearbeiter = cursor.getString(1);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    ExceptionController.logException(e);
                } finally {
                    closeDatabase();
                }
            }
        }

        List<String> queries = new ArrayList<>();
        // No earlier entry for this timestamp: a fresh control row is added under the new
        // GUID_Output.
        if (old_guid_output == null) {
            //Falls für diesen Vorgang noch kein Eintrag vorhanden ist
            queries.add("INSERT INTO control_MobileOutputControl (" +
                    "Id, GUID_Output, GUID_Baum, Status, " +
                    "Datum, Bearbeiter, Type, Upload) VALUES (" +
                    igInterface.KONTROLLVORGANGITEM.getId() + ", '" + guid_output + "', '" + guid_baum + "', '" + dataBaseStatus + "', '" +
                    datum + "', '" + CProperties.BEARBEITER + "', '" + type + "', 0)");
            executeNonQueryStatements(queries);
        } else {
            // Example: the same user edits a tree twice in one day. The second call finds the
            // first entry by its date, deletes its statements and points the control row to the
            // new GUID and date, and the new statements are stored below.
            if (status.equals("edit") && type.equals("Baum") && CUtil.checkSameUserSameDay(old_bearbeiter, old_datum, true)) {
                //Wenn für diesen Vorgang bereits ein Eintrag vorhanden ist und vom selben Nutzer ist
                queries.clear();
                // The earlier statements are dropped because the new batch already deletes and
                // re-inserts the whole tree, so it supersedes them.
                queries.add("DELETE FROM control_MobileOutput" +
                        " WHERE GUID_Output = '" + old_guid_output + "';");
                queries.add("UPDATE control_MobileOutputControl SET " +
                        "GUID_Output = '" + guid_output + "', " +
                        "Datum = '" + datum + "' WHERE " +
                        "GUID_Output = '" + old_guid_output + "';");
                executeNonQueryStatements(queries);
            } else {
                //Falls für diesen Vorgang bereits ein Eintrag vorhanden ist und ältere Nutzer
                queries.clear();
                // An earlier entry exists but belongs to another user, another day or a non-edit
                // status, so a separate control row is added and both stay in the log.
                queries.add("INSERT INTO control_MobileOutputControl (" +
                        "Id, GUID_Output, GUID_Baum, Status, " +
                        "Datum, Bearbeiter, Type, Upload) VALUES (" +
                        igInterface.KONTROLLVORGANGITEM.getId() + ", '" + guid_output + "', '" + guid_baum + "', '" + dataBaseStatus + "', '" +
                        datum + "', '" + CProperties.BEARBEITER + "', '" + type + "', 0)");
                executeNonQueryStatements(queries);
            }
        }

        // Runs for every path above, so each batch is stored under guid_output even when the
        // control row was only re-pointed to it.
        queries.clear();
        for (String q : querylist) {
            // Same quote doubling as in createDB, because each statement is stored inside a
            // double-quoted value.
            String statement = q.replaceAll("\"", "\"\"");
            queries.add("INSERT INTO control_MobileOutput (Id, GUID_Output, Statement) VALUES (" +
                    igInterface.KONTROLLVORGANGITEM.getId() + ", '" + guid_output + "', \"" + statement + "\");");
        }
        executeNonQueryStatements(queries);
    }

    /**
     * Returns the first column of the first row as a double, or 0.0 when there is no row or the
     * query fails, so callers cannot tell zero from an error.
     */
    double queryDoubleFromDB(String query) {
        synchronized (lock) {
            double value = 0.0;
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    value = cursor.getDouble(0);
                }
                cursor.close();
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }
            return value;
        }
    }

    /**
     * Loads every tree with coordinates that passes the user's filter. Each row becomes a Baum
     * built from X, Y and a map of all its columns, read page by page when there are more than
     * cursor_size rows.
     */
    public List<Baum> queryBaeume() {
        List<Baum> listOfBaeume = new ArrayList<>();

        // Both the WHERE clause and the page list are built before taking the lock; each opens and
        // closes the shared handle itself, so they must not run while this method holds it open.
        String tbl_baum_query = "SELECT * FROM tbl_Baum " + getWhereClause();
        List<String> limitStrings = getQueryLimitStrings();

        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

                List<String> cols = new ArrayList<>();
                Cursor allFields = database.rawQuery("PRAGMA table_info(tbl_Baum)", null);

                if (allFields.moveToFirst()) {
                    do {
                        cols.add(allFields.getString(1));
                    } while (allFields.moveToNext());
                }
                allFields.close();

                // An empty page list means at most cursor_size matching rows, so one unpaged query
                // reads them all.
                if (limitStrings.isEmpty()) {
                    Cursor baumCursor = database.rawQuery(tbl_baum_query, null);
                    if (baumCursor.moveToFirst()) {
                        do {
                            Double x = baumCursor.getDouble(baumCursor.getColumnIndex("X"));
                            Double y = baumCursor.getDouble(baumCursor.getColumnIndex("Y"));
                            listOfBaeume.add(new Baum(x, y, getAttributesFromCursor(baumCursor, cols)));
                        } while (baumCursor.moveToNext());
                    }
                    baumCursor.close();
                } else {
                    // Each LIMIT is appended after ORDER BY Baum_Kategorie, so the pages follow
                    // one sort order and together cover each row once, provided the order is
                    // stable.
                    for (String limitClause : limitStrings) {
                        String query = tbl_baum_query + " " + limitClause + ";";
                        Cursor baumCursor = database.rawQuery(query, null);
                        if (baumCursor.moveToFirst()) {
                            do {
                                Double x = baumCursor.getDouble(baumCursor.getColumnIndex("X"));
                                Double y = baumCursor.getDouble(baumCursor.getColumnIndex("Y"));
                                listOfBaeume.add(new Baum(x, y, getAttributesFromCursor(baumCursor, cols)));
                            } while (baumCursor.moveToNext());
                        }
                        baumCursor.close();
                    }
                }
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }

            return listOfBaeume;
        }
    }

    /**
     * Builds "WHERE (filter) AND  (X IS NOT NULL AND Y IS NOT NULL) ORDER BY Baum_Kategorie",
     * leaving out the filter part when the user has no filter rows. Example: filter tbl_Baum.Ort =
     * 'A' gives WHERE (tbl_Baum.Ort = 'A') AND ...
     */
    private String getWhereClause() {
        StringBuilder s = new StringBuilder("WHERE ");

        String ctrlUserQuery = getControlUserQuery();
        if (!TextUtils.isEmpty(ctrlUserQuery)) {
            s.append("(" + ctrlUserQuery + ")").append(" AND ");
        }
        s.append(" (X IS NOT NULL AND Y IS NOT NULL)" +
                " ORDER BY Baum_Kategorie");

        return s.toString();
    }

    /**
     * Returns LIMIT clauses that page through the filtered tree rows, or an empty list when there
     * are no more than cursor_size rows.
     */
    private List<String> getQueryLimitStrings() {
        List<String> limits = new ArrayList<>();
        String countQuery = "SELECT count(*) FROM tbl_Baum " + getWhereClause();

        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery(countQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        int count = cursor.getInt(0);
                        // Example: count 2500 and size 1000 give iterations 2, so LIMIT 0, 1000
                        // and LIMIT 1000, 1000, then the remainder clause below.
                        if (count > cursor_size) {
                            int iterations = count / cursor_size;
                            int skip = 0;

                            for (int i = 0; i < iterations; i++) {
                                limits.add("LIMIT " + skip + ", " + cursor_size);
                                skip += cursor_size;
                            }
                            // The remainder is count % (iterations * size): 2500 % 2000 gives
                            // LIMIT 2000, 500, while exactly 2000 rows give LIMIT 2000, 0, which
                            // returns no rows.
                            limits.add("LIMIT " + skip + ", " + count % (iterations * cursor_size));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }

        return limits;
    }

    /**
     * True when any log row exists for the tree, uploaded or not; a query failure returns false.
     */
    public boolean hasStatementInDB(String guid_baum) {
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor baumCursor = database.rawQuery("SELECT count(*) FROM control_MobileOutputControl WHERE GUID_Baum = '" + guid_baum + "';", null);

                if (baumCursor.moveToFirst()) {
                    int count = baumCursor.getInt(0);
                    baumCursor.close();

                    if (count >= 1) {
                        return true;
                    }
                } else {
                    baumCursor.close();
                }
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
            return false;
        }
    }

    /**
     * Loads measures that have their own coordinates and belong to area records, that is, trees
     * whose category is not Einzelbaum, restricted by the user's filter when one exists.
     */
    public List<MassnahmenItem> queryMassnahmenXY() {
        List<MassnahmenItem> list = new ArrayList<>();

        synchronized (lock) {
            try {
                // Fetched before the database is opened below, because getControlUserQuery opens
                // and closes the shared handle itself.
                String whereClause = getControlUserQuery();
                String query;
                if (!whereClause.isEmpty()) {
                    query = "SELECT tbl_Massnahmen.* FROM tbl_Massnahmen INNER JOIN tbl_Baum" +
                            " ON tbl_Massnahmen.GUID_Baum = tbl_Baum.GUID_Baum" +
                            " WHERE (" + whereClause + ") AND " +
                            "tbl_Massnahmen.X IS NOT NULL AND tbl_Massnahmen.Y IS NOT NULL AND " +
                            "tbl_Baum.Baum_Kategorie != 'Einzelbaum'" +
                            ";";
                } else {
                    query = "SELECT tbl_Massnahmen.* FROM tbl_Massnahmen INNER JOIN tbl_Baum" +
                            " ON tbl_Massnahmen.GUID_Baum = tbl_Baum.GUID_Baum" +
                            " WHERE tbl_Massnahmen.X IS NOT NULL AND tbl_Massnahmen.Y IS NOT NULL AND " +
                            "tbl_Baum.Baum_Kategorie != 'Einzelbaum';";
                }
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery(query, null);

                // Column positions are looked up once before the loop; a missing column gives -1,
                // and reading index -1 throws, which ends in the catch block.
                int indexGuid_Baum = cursor.getColumnIndex(ResourceProvider.getString(R.string.guid_baum));
                int indexAufnahmeBearbeiter = cursor.getColumnIndex(ResourceProvider.getString(R.string.aufnahme_bearbeiter));
                int indexAufnahmeDatum = cursor.getColumnIndex(ResourceProvider.getString(R.string.aufnahme_datum));
                int indexMassnahme = cursor.getColumnIndex(ResourceProvider.getString(R.string.massnahme));
                int indexKategorie = cursor.getColumnIndex(ResourceProvider.getString(R.string.kategorie));
                int indexDringlichkeit = cursor.getColumnIndex(ResourceProvider.getString(R.string.dringlichkeit));
                int indexVsRelevanz = cursor.getColumnIndex(ResourceProvider.getString(R.string.vs_relevanz));
                int indexAnzahl = cursor.getColumnIndex(ResourceProvider.getString(R.string.anzahl_massnahme));
                int indexHoehenklasse = cursor.getColumnIndex(ResourceProvider.getString(R.string.hoehenklasse));
                int indexMarkierung = cursor.getColumnIndex(ResourceProvider.getString(R.string.markierung));
                int indexArt_b = cursor.getColumnIndex(ResourceProvider.getString(R.string.art_botanisch_massnahme));
                int indexArt_d = cursor.getColumnIndex(ResourceProvider.getString(R.string.art_deutsch_massnahme));
                int indexX = cursor.getColumnIndex(ResourceProvider.getString(R.string.x));
                int indexY = cursor.getColumnIndex(ResourceProvider.getString(R.string.y));
                int indexKommentar = cursor.getColumnIndex(ResourceProvider.getString(R.string.kommentar));
                int indexFirma = cursor.getColumnIndex(ResourceProvider.getString(R.string.firma));
                int indexQualitaet = cursor.getColumnIndex(ResourceProvider.getString(R.string.qualitaet));

                if (cursor.moveToFirst()) {
                    do {
                        MassnahmenItem item = new MassnahmenItem(
                                cursor.getString(indexGuid_Baum),
                                cursor.getString(indexAufnahmeBearbeiter),
                                cursor.getString(indexAufnahmeDatum),
                                cursor.getString(indexMassnahme),
                                cursor.getString(indexKategorie),
                                cursor.getString(indexDringlichkeit),
                                cursor.getString(indexVsRelevanz),
                                cursor.getInt(indexAnzahl),
                                cursor.getString(indexHoehenklasse),
                                cursor.getString(indexMarkierung),
                                cursor.getString(indexArt_b),
                                cursor.getString(indexArt_d),
                                cursor.getDouble(indexX),
                                cursor.getDouble(indexY),
                                cursor.getString(indexKommentar),
                                cursor.getString(indexFirma),
                                cursor.getString(indexQualitaet)
                        );
                        list.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }

        return list;
    }

    /**
     * Counts all rows in tbl_Baum without the user filter.
     */
    public int queryBaeumeCount() {
        synchronized (lock) {
            // The starting value 20 is what gets returned when the query throws before a row is
            // read.
            int count = 20;

            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT COUNT(*) FROM tbl_Baum;";
                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        count = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }

            return count;
        }
    }

    /**
     * Reads the first row of tablename and maps each given field to a value read according to its
     * declared type; an empty table yields an empty map.
     */
    public Map<String, Object> queryFirstRow(String tablename, ArrayList<Field> fields) {
        Map<String, Object> columns = new HashMap<>();

        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT * FROM " + tablename + " LIMIT 1;";

                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    for (Field field : fields) {
                        int index = cursor.getColumnIndex(field.getName());
                        Object o = null;
                        // A field typed as NULL is read as a string, and any other type (for
                        // example a blob) is stored as null.
                        if (field.getFieldType() == Cursor.FIELD_TYPE_STRING || field.getFieldType() == Cursor.FIELD_TYPE_NULL) {
                            o = cursor.getString(index);
                        } else if (field.getFieldType() == Cursor.FIELD_TYPE_INTEGER) {
                            o = cursor.getInt(index);
                        } else if (field.getFieldType() == Cursor.FIELD_TYPE_FLOAT) {
                            o = cursor.getFloat(index);
                        }
                        columns.put(field.getName(), o);
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }
        }
        return columns;
    }

    /**
     * Loads the field configuration keyed by DBFeldname; a name that appears twice keeps the
     * values of its last row.
     */
    public Map<String, ControlFeld> queryDataFromControlFelder() {
        Map<String, ControlFeld> map = new HashMap<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT * FROM control_Felder";
                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        int indexDBName = cursor.getColumnIndex("DBFeldname");
                        int indexAlias = cursor.getColumnIndex("Alias");
                        int indexRequired = cursor.getColumnIndex("Required");
                        int indexDefaultValue = cursor.getColumnIndex("DefaultValue");
                        int indexAktiv = cursor.getColumnIndex("Aktiv");
                        int indexType = cursor.getColumnIndex("Typ");
                        int indexFieldWidth = cursor.getColumnIndex("FieldWidth");

                        String name = cursor.getString(indexDBName);

                        // Aktiv, Typ and FieldWidth go through getIntValueFromCursor, so a NULL in
                        // any of them arrives as -1; Required is read directly.
                        ControlFeld feld = new ControlFeld(
                                name,
                                cursor.getString(indexAlias),
                                cursor.getInt(indexRequired),
                                cursor.getString(indexDefaultValue),
                                getIntValueFromCursor(cursor, indexAktiv),
                                getIntValueFromCursor(cursor, indexType),
                                getIntValueFromCursor(cursor, indexFieldWidth)
                        );

                        map.put(name, feld);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }

            return map;
        }
    }

    /**
     * Runs a caller-built query and returns the first column of its first row, or null when there
     * is no row or the query fails.
     */
    public String queryGUIDForRequiredField(String query) {
        synchronized (lock) {
            String guid = null;

            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    guid = cursor.getString(0);
                }
                cursor.close();
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }

            return guid;
        }
    }

    /**
     * Finds trees that appear in the change log as type Baum but have no control row; when several
     * qualify, the last row read wins, and null means none.
     */
    public String queryGuidFromKVS() {
        synchronized (lock) {
            String guid_baum = null;

            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

                // EXCEPT also removes duplicates, so every tree GUID is returned at most once.
                String query = "SELECT GUID_Baum FROM control_MobileOutputControl" +
                        " WHERE Type = 'Baum' EXCEPT " + "SELECT GUID_Baum from tbl_Kontrollen;";
                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        guid_baum = cursor.getString(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }

            return guid_baum;
        }
    }

    /**
     * Distinct GUID_Baum values of all live measures, returned as a set for fast membership
     * checks.
     */
    Set<String> queryAllGuidsFromMassnahmen() {
        synchronized (lock) {
            Set<String> listOfGuids_Baeume = new HashSet<>();
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT DISTINCT GUID_Baum FROM tbl_Massnahmen;";
                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        String guid_baum = cursor.getString(0);
                        listOfGuids_Baeume.add(guid_baum);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }
            return listOfGuids_Baeume;
        }
    }

    /**
     * Maps each tree whose control rating differs from the first KVS code, or which has no control
     * at all, to whether a control row exists. Trees rated with the first code are left out
     * entirely.
     */
    Map<String, Boolean> queryAllGuidsFromKVS() {
        synchronized (lock) {
            Map<String, Boolean> listOfGuids_Baeume = new HashMap<>();
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT DISTINCT tbl_Baum.GUID_Baum, tbl_Kontrollen.GUID_Baum"
                        + " FROM tbl_Baum LEFT JOIN tbl_Kontrollen ON tbl_Baum.GUID_Baum = " +
                        "tbl_Kontrollen.GUID_Baum WHERE (tbl_Kontrollen.Kontrolle_Bewertung <> '" +
                        CodeTables.getInstance().getFirstKVS() + "'" + " OR tbl_Kontrollen.GUID_Baum IS NULL);";

                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        String guid_baum = cursor.getString(0);
                        boolean hasStatement = true;

                        // A NULL in the joined column means the LEFT JOIN found no control, so the
                        // tree maps to false.
                        if (cursor.isNull(1)) {
                            hasStatement = false;
                        }

                        listOfGuids_Baeume.put(guid_baum, hasStatement);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }
            return listOfGuids_Baeume;
        }
    }

    /**
     * Maps each tree to its next-control text; with several rows for one tree, the last row read
     * wins.
     */
    Map<String, String> queryAllnKontrolleTexte() {
        synchronized (lock) {
            Map<String, String> map = new HashMap<>();
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT GUID_Baum, NaechsteKontrolle_Text FROM tbl_Kontrollen;";
                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        String guid_baum = cursor.getString(0);
                        String text = cursor.getString(1);
                        map.put(guid_baum, text);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }

            return map;
        }
    }

    /**
     * Reads one column from any symptom table for one tree; both tablename and columnname are
     * supplied by the caller and concatenated into the SQL.
     */
    List<String> querySymptome(String tablename, String columnname, String guid_baum) {
        synchronized (lock) {
            List<String> symptome = new ArrayList<>();
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT * FROM " + tablename + " WHERE GUID_Baum = '" + guid_baum + "';";
                Cursor cursor = database.rawQuery(query, null);

                // Looked up once: if columnname is missing the index is -1 and the first getString
                // throws, which returns whatever was collected so far (nothing).
                int index = cursor.getColumnIndex(columnname);
                if (cursor.moveToFirst()) {
                    do {
                        symptome.add(cursor.getString(index));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }

            return symptome;
        }
    }

    /**
     * Loads the species rows of an area; a NULL count becomes -1 through getIntValueFromCursor.
     */
    List<Art> queryArten(String guid_baum) {
        List<Art> listOfValues = new ArrayList<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT Art_botanisch_Gruppe, Art_deutsch_Gruppe, Anzahl_Gruppe" +
                        " FROM tbl_Arten WHERE GUID_Baum = '" + guid_baum + "';";

                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        Art art = new Art(cursor.getString(0), cursor.getString(1), getIntValueFromCursor(cursor, 2));
                        listOfValues.add(art);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }
        }

        return listOfValues;
    }

    /**
     * Returns the Datum of the pending "new" log entry of a tree, or null when it has none, so the
     * result works both as a flag and as the creation time.
     */
    String isNewBaum(String guid_baum) {
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor baumCursor = database.rawQuery("SELECT Datum FROM control_MobileOutputControl WHERE GUID_Baum = '" + guid_baum
                        + "' AND Status = 'new' AND Upload = 0 AND Type = 'Baum'" + ";", null);

                if (baumCursor.moveToFirst()) {
                    String date = baumCursor.getString(0);
                    baumCursor.close();
                    return date;
                } else {
                    baumCursor.close();
                }
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }
            return null;
        }
    }

    /**
     * Loads the photo records (Typ 0) of a tree, marks each as new when its timestamp is not
     * earlier than the last export, and returns them newest first.
     */
    List<FotoItem> queryFotos(String guid_baum) {
        List<FotoItem> fotoItems = new ArrayList<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT * FROM tbl_Dokumente WHERE GUID_Baum = '" + guid_baum + "'" + " AND Typ = 0;";
                Cursor cursor = database.rawQuery(query, null);

                int indexDatei = cursor.getColumnIndex("Datei");
                int indexKommentar = cursor.getColumnIndex("Kommentar");
                int indexZeitstempel = cursor.getColumnIndex("Zeitstempel");

                if (cursor.moveToFirst()) {
                    do {
                        String zeitstempel = cursor.getString(indexZeitstempel);
                        boolean isNew;
                        // The comparison is on text, so both values must use a format in which
                        // text order equals time order; an equal timestamp counts as new.
                        if (zeitstempel.compareTo(igInterface.KONTROLLVORGANGITEM.getDate_ExportString()) < 0) {
                            isNew = false;
                        } else {
                            isNew = true;
                        }
                        FotoItem item = new FotoItem(cursor.getString(indexDatei), cursor.getString(indexKommentar), zeitstempel, isNew);
                        fotoItems.add(item);
                    } while (cursor.moveToNext());
                }
                // Negating compareTo sorts in descending text order, so the latest timestamp comes
                // first.
                Collections.sort(fotoItems, (o1, o2) -> (o1.getZeitstempel().compareTo(o2.getZeitstempel()) * -1));
                cursor.close();
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }
        }

        return fotoItems;
    }

    /**
     * Loads every measure of one tree, with or without coordinates; the GUID passed in is reused
     * instead of being read from each row.
     */
    List<MassnahmenItem> queryMassnahmenXY(String guid_baum) {
        List<MassnahmenItem> list = new ArrayList<>();

        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT * FROM tbl_Massnahmen WHERE GUID_Baum = '" + guid_baum + "';";
                Cursor cursor = database.rawQuery(query, null);

                int indexAufnahmeBearbeiter = cursor.getColumnIndex(ResourceProvider.getString(R.string.aufnahme_bearbeiter));
                int indexAufnahmeDatum = cursor.getColumnIndex(ResourceProvider.getString(R.string.aufnahme_datum));
                int indexMassnahme = cursor.getColumnIndex(ResourceProvider.getString(R.string.massnahme));
                int indexKategorie = cursor.getColumnIndex(ResourceProvider.getString(R.string.kategorie));
                int indexDringlichkeit = cursor.getColumnIndex(ResourceProvider.getString(R.string.dringlichkeit));
                int indexVsRelevanz = cursor.getColumnIndex(ResourceProvider.getString(R.string.vs_relevanz));
                int indexAnzahl = cursor.getColumnIndex(ResourceProvider.getString(R.string.anzahl_massnahme));
                int indexHoehenklasse = cursor.getColumnIndex(ResourceProvider.getString(R.string.hoehenklasse));
                int indexMarkierung = cursor.getColumnIndex(ResourceProvider.getString(R.string.markierung));
                int indexArt_b = cursor.getColumnIndex(ResourceProvider.getString(R.string.art_botanisch_massnahme));
                int indexArt_d = cursor.getColumnIndex(ResourceProvider.getString(R.string.art_deutsch_massnahme));
                int indexX = cursor.getColumnIndex(ResourceProvider.getString(R.string.x));
                int indexY = cursor.getColumnIndex(ResourceProvider.getString(R.string.y));
                int indexKommentar = cursor.getColumnIndex(ResourceProvider.getString(R.string.kommentar));
                int indexFirma = cursor.getColumnIndex(ResourceProvider.getString(R.string.firma));
                int indexQualitaet = cursor.getColumnIndex(ResourceProvider.getString(R.string.qualitaet));

                if (cursor.moveToFirst()) {
                    do {
                        MassnahmenItem item = new MassnahmenItem(
                                guid_baum,
                                cursor.getString(indexAufnahmeBearbeiter),
                                cursor.getString(indexAufnahmeDatum),
                                cursor.getString(indexMassnahme),
                                cursor.getString(indexKategorie),
                                cursor.getString(indexDringlichkeit),
                                cursor.getString(indexVsRelevanz),
                                cursor.getInt(indexAnzahl),
                                cursor.getString(indexHoehenklasse),
                                cursor.getString(indexMarkierung),
                                cursor.getString(indexArt_b),
                                cursor.getString(indexArt_d),
                                cursor.getDouble(indexX),
                                cursor.getDouble(indexY),
                                cursor.getString(indexKommentar),
                                cursor.getString(indexFirma),
                                cursor.getString(indexQualitaet)
                        );
                        list.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }

        return list;
    }

    /**
     * Loads the archived or executed measures of a tree from execute_Massnahmen, including who
     * executed them, when, and with which status.
     */
    List<MassnahmeExecuteItem> queryDurchgefuehrteMassnahmen(String guid_baum) {
        List<MassnahmeExecuteItem> list = new ArrayList<>();

        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT * FROM execute_Massnahmen WHERE GUID_Baum = '" + guid_baum + "';";
                Cursor cursor = database.rawQuery(query, null);

                int indexGuid_Baum = cursor.getColumnIndex(ResourceProvider.getString(R.string.guid_baum));
                int indexAufnahmeBearbeiter = cursor.getColumnIndex(ResourceProvider.getString(R.string.aufnahme_bearbeiter));
                int indexAufnahmeDatum = cursor.getColumnIndex(ResourceProvider.getString(R.string.aufnahme_datum));
                int indexMassnahme = cursor.getColumnIndex(ResourceProvider.getString(R.string.massnahme));
                int indexKategorie = cursor.getColumnIndex(ResourceProvider.getString(R.string.kategorie));
                int indexDringlichkeit = cursor.getColumnIndex(ResourceProvider.getString(R.string.dringlichkeit));
                int indexVsRelevanz = cursor.getColumnIndex(ResourceProvider.getString(R.string.vs_relevanz));
                int indexAnzahl = cursor.getColumnIndex(ResourceProvider.getString(R.string.anzahl_massnahme));
                int indexHoehenklasse = cursor.getColumnIndex(ResourceProvider.getString(R.string.hoehenklasse));
                int indexMarkierung = cursor.getColumnIndex(ResourceProvider.getString(R.string.markierung));
                int indexArt_b = cursor.getColumnIndex(ResourceProvider.getString(R.string.art_botanisch_massnahme));
                int indexArt_d = cursor.getColumnIndex(ResourceProvider.getString(R.string.art_deutsch_massnahme));
                int indexX = cursor.getColumnIndex(ResourceProvider.getString(R.string.x));
                int indexY = cursor.getColumnIndex(ResourceProvider.getString(R.string.y));
                int indexKommentar = cursor.getColumnIndex(ResourceProvider.getString(R.string.kommentar));
                int indexFirma = cursor.getColumnIndex(ResourceProvider.getString(R.string.firma));
                int indexQualitaet = cursor.getColumnIndex(ResourceProvider.getString(R.string.qualitaet));
                int indexExecuteBearbeiter = cursor.getColumnIndex(ResourceProvider.getString(R.string.execute_bearbeiter));
                int indexExecuteDatum = cursor.getColumnIndex(ResourceProvider.getString(R.string.execute_datum));
                int indexExecuteStatus = cursor.getColumnIndex(ResourceProvider.getString(R.string.execute_status));

                if (cursor.moveToFirst()) {
                    do {
                        MassnahmeExecuteItem item = new MassnahmeExecuteItem(
                                cursor.getString(indexGuid_Baum),
                                cursor.getString(indexAufnahmeBearbeiter),
                                cursor.getString(indexAufnahmeDatum),
                                cursor.getString(indexMassnahme),
                                cursor.getString(indexKategorie),
                                cursor.getString(indexDringlichkeit),
                                cursor.getString(indexVsRelevanz),
                                cursor.getInt(indexAnzahl),
                                cursor.getString(indexHoehenklasse),
                                cursor.getString(indexMarkierung),
                                cursor.getString(indexArt_b),
                                cursor.getString(indexArt_d),
                                cursor.getDouble(indexX),
                                cursor.getDouble(indexY),
                                cursor.getString(indexKommentar),
                                cursor.getString(indexFirma),
                                cursor.getString(indexQualitaet),
                                cursor.getString(indexExecuteBearbeiter),
                                cursor.getString(indexExecuteDatum),
                                cursor.getString(indexExecuteStatus)
                        );
                        list.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }

        return list;
    }

    /**
     * Returns the tree's current control or an empty KVSItem when it has none; with several rows,
     * the last one read is kept.
     */
    public KVSItem queryKVS(String guid_baum) {
        KVSItem kvsItem = new KVSItem();

        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT * FROM tbl_Kontrollen WHERE GUID_Baum = '" + guid_baum + "';";
                Cursor cursor = database.rawQuery(query, null);

                int indexBearbeiter = cursor.getColumnIndex(CContext.getContext().getResources().getString(R.string.kontrolle_bearbeiter));
                int indexDatum = cursor.getColumnIndex(CContext.getContext().getResources().getString(R.string.kontrolle_datum));
                int indexBewertung = cursor.getColumnIndex(CContext.getContext().getResources().getString(R.string.kontrolle_bewertung));
                int indexKommentar = cursor.getColumnIndex(CContext.getContext().getResources().getString(R.string.kontrolle_kommentar));
                int indexNkontrolle_datum = cursor.getColumnIndex(CContext.getContext().getResources().getString(R.string.nkontrolle_datum));
                int indexNkontrolle_text = cursor.getColumnIndex(CContext.getContext().getResources().getString(R.string.nkontrolle_text));

                // Each row replaces kvsItem, so only the last row's values survive the loop.
                if (cursor.moveToFirst()) {
                    do {
                        kvsItem = new KVSItem(
                                cursor.getString(indexBearbeiter),
                                cursor.getString(indexDatum),
                                cursor.getString(indexBewertung),
                                cursor.getString(indexKommentar),
                                cursor.getString(indexNkontrolle_datum),
                                cursor.getString(indexNkontrolle_text)
                        );
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }

        return kvsItem;
    }

    /**
     * Groups all outline points by tree into point lists ordered by running number, relying on the
     * ORDER BY so each tree's rows arrive together.
     */
    public Map<String, List<Geometrie>> queryGeometrien() {
        Map<String, List<Geometrie>> map = new HashMap<>();

        synchronized (lock) {
            try {
                List<Geometrie> geoList = new ArrayList<>();
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT * FROM tbl_Geometrien ORDER BY GUID_Baum, Lfdnr ASC;";
                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        int indexGuidBaum = cursor.getColumnIndex(ResourceProvider.getString(R.string.guid_baum));
                        int indexLfdnr = cursor.getColumnIndex(ResourceProvider.getString(R.string.lfdnr));
                        int indexX = cursor.getColumnIndex(ResourceProvider.getString(R.string.x));
                        int indexY = cursor.getColumnIndex(ResourceProvider.getString(R.string.y));

                        String guid_baum = cursor.getString(indexGuidBaum);
                        int lfdnr = cursor.getInt(indexLfdnr);

                        Geometrie geo = new Geometrie(lfdnr, cursor.getDouble(indexX), cursor.getDouble(indexY));
                        // A running number of 0 on any row but the first starts a new list.
                        // Example: rows A0, A1, B0, B1 give A=[A0,A1] and B=[B0,B1]; a tree whose
                        // numbering does not start at 0 is appended to the previous tree's list.
                        if (cursor.isFirst() || lfdnr != 0) {
                            geoList.add(geo);
                        } else {
                            geoList.clear();
                            geoList.add(geo);
                        }
                        // The entry is replaced with a copy on every row, so after the last row of
                        // a tree its entry holds all of its points, and later clears do not affect
                        // it.
                        map.put(guid_baum, new ArrayList<>(geoList));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }

            return map;
        }
    }

    /**
     * Builds a two-level map from physiologie to sicherheitserwartung to interval; a repeated pair
     * keeps the interval of its last row.
     */
    public Map<String, Map<String, Integer>> queryKontrollintervalle() {
        Map<String, Map<String, Integer>> map = new HashMap<>();

        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT * FROM control_Kontrollintervall;";
                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        int indexPhysiologie = cursor.getColumnIndex(ResourceProvider.getString(R.string.physiologie));
                        int indexSicherheitserwartung = cursor.getColumnIndex(ResourceProvider.getString(R.string.sicherheitserwartung));
                        int indexIntervall = cursor.getColumnIndex(ResourceProvider.getString(R.string.intervall));

                        String physiologie = cursor.getString(indexPhysiologie);
                        String sicherheitserwartung = cursor.getString(indexSicherheitserwartung);
                        int intervall = cursor.getInt(indexIntervall);

                        Map<String, Integer> innerMap = new HashMap<>();
                        innerMap.put(sicherheitserwartung, intervall);

                        // Merging into the existing inner map collects every expectation level of
                        // one physiologie under the same key.
                        if (map.containsKey(physiologie)) {
                            map.get(physiologie).putAll(innerMap);
                        } else {
                            map.put(physiologie, innerMap);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }

        return map;
    }

    /**
     * Builds an OR chain from the current user's filter rows, for example tbl_Baum.Ort = 'A' OR
     * tbl_Baum.Typ = 'B'; with no rows, or on failure, it returns an empty string, which callers
     * treat as no filter.
     */
    public String getControlUserQuery() {
        StringBuilder builder = new StringBuilder();

        synchronized (lock) {
            // Opened outside the try block, so a failure to open propagates to the caller instead
            // of being logged.
            database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            try {
                String prefix = "";
                String suffix = "";

                String query = "SELECT Attributname, Wert FROM control_User_Filter" +
                        " WHERE Bearbeiter = '" + CProperties.BEARBEITER + "';";

                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        String attributname = cursor.getString(0);
                        String value = cursor.getString(1);

                        // yields " OR " between two filter conditions
                        builder.append(prefix);
                        builder.append(suffix);
                        builder.append(prefix);
                        // Attribute names are prefixed with tbl_Baum., so callers must use the
                        // result where tbl_Baum is in scope, as the joins in queryMassnahmenXY do.
                        builder.append("tbl_Baum.").append(attributname);
                        builder.append(" = ");
                        builder.append("'" + value + "'");

                        prefix = " ";
                        suffix = "OR";
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }
        }

        return builder.toString();
    }

    /**
     * Returns the values of one code column with nulls removed; the result is distinct by default,
     * or ordered by Id with duplicates kept when the column name contains "code_".
     */
    public List<String> queryCodes(TableParams params) {
        List<String> list = new ArrayList<>();

        synchronized (lock) {
            database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            try {
                StringBuilder builder = new StringBuilder();
                builder.append("SELECT DISTINCT ").append(params.ValueColumn());
                builder.append(" FROM ").append(params.CodeTableName()).append(";");
                String query = builder.toString();

                // The check is a plain substring test on the column name, and it replaces the
                // DISTINCT query entirely.
                if (params.ValueColumn().contains("code_")) {
                    builder = new StringBuilder();
                    builder.append("SELECT ").append(params.ValueColumn());
                    builder.append(" FROM ").append(params.CodeTableName()).append(" ORDER BY Id ASC").append(";");
                    query = builder.toString();
                }

                Cursor cursor = database.rawQuery(query, null);

                // moveToNext from the initial position also reads the first row, so no moveToFirst
                // is needed here.
                while (cursor.moveToNext()) {
                    String value = cursor.getString(cursor.getColumnIndex(params.ValueColumn()));
                    list.add(value);
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }

        // Removes every null entry after the lock is released, so blank code values never reach
        // the caller.
        list.removeAll(Collections.singleton(null));
        return list;
    }

    /**
     * Groups values by code in a TreeMap, so the codes come back sorted; rows with a null code are
     * skipped, while null values are kept.
     */
    public TreeMap<String, List<String>> queryCodes(CodeRelation relation) {
        TreeMap<String, List<String>> map = new TreeMap<>();

        synchronized (lock) {
            database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            try {
                StringBuilder builder = new StringBuilder();
                builder.append("SELECT DISTINCT ").append(relation.CodeColumn()).append(", ").append(relation.ValueColumn());
                builder.append(" FROM ").append(relation.CodeTableName()).append(";");
                String query = builder.toString();

                Cursor cursor = database.rawQuery(query, null);

                while (cursor.moveToNext()) {
                    int index_code = cursor.getColumnIndex(relation.CodeColumn());
                    int index_value = cursor.getColumnIndex(relation.ValueColumn());

                    String code = cursor.getString(index_code);
                    String value = cursor.getString(index_value);

                    List<String> valueList = new ArrayList<>();
                    valueList.add(value);

                    // An existing code gets the new value appended, so one code can map to several
                    // values.
                    if (code != null) {
                        if (map.containsKey(code)) {
                            map.get(code).addAll(valueList);
                            continue;
                        }
                        map.put(code, valueList);
                    }
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }

        return map;
    }

    /**
     * Like the distinct form of queryCodes, but limited to rows whose Gruppe equals group; nulls
     * are not removed here.
     */
    public List<String> queryCodesAlg(TableParams params, String group) {
        List<String> list = new ArrayList<>();

        synchronized (lock) {
            database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            try {
                StringBuilder builder = new StringBuilder();
                builder.append("SELECT DISTINCT ").append(params.ValueColumn());
                builder.append(" FROM ").append(params.CodeTableName());
                builder.append(" WHERE Gruppe = '").append(group).append("'").append(";");
                String query = builder.toString();

                Cursor cursor = database.rawQuery(query, null);

                while (cursor.moveToNext()) {
                    String value = cursor.getString(cursor.getColumnIndex(params.ValueColumn()));
                    list.add(value);
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }

        return list;
    }

    /**
     * Collects the GUID_Output of every log entry of one tree, uploaded or not, so deleteAddedBaum
     * can remove their statements.
     */
    private List<String> queryGUID_OutputsByGUID_Baum(String guid_baum) {
        List<String> list_GUIDS = new ArrayList<>();

        synchronized (lock) {
            database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            try {
                StringBuilder builder = new StringBuilder();
                builder.append("SELECT GUID_Output");
                builder.append(" FROM control_MobileOutputControl");
                builder.append(" WHERE ").append("GUID_Baum = '" + guid_baum + "'").append(";");
                String query = builder.toString();

                Cursor cursor = database.rawQuery(query, null);

                while (cursor.moveToNext()) {
                    String value = cursor.getString(0);
                    list_GUIDS.add(value);
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }

        return list_GUIDS;
    }

    /**
     * Lists each table named in _METADATA once, in the order SQLite returns them.
     */
    public List<Table> queryTablesFromMetadata() {
        List<Table> tables = new ArrayList<>();

        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT DISTINCT TABLE_NAME FROM _METADATA;";

                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        tables.add(new Table(cursor.getString(0)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }

        return tables;
    }

    /**
     * Lists the field names stored in _METADATA for one table; an unknown table gives an empty
     * list.
     */
    public List<Field> queryTableInfoFromMetadata(String tableName) {
        List<Field> fields = new ArrayList<>();

        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT FIELD_NAME FROM _METADATA WHERE TABLE_NAME" +
                        " = '" + tableName + "';";

                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        String fieldName = cursor.getString(0); //fieldname
                        // getType reports the SQLite storage class of this FIELD_NAME cell, that
                        // is of the stored name text, not the data type of the column it
                        // describes.
                        int type = cursor.getType(0); //type

                        fields.add(new Field(fieldName, type));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }

        return fields;
    }

    /**
     * Counts trees the current user created in the date range. Key "" holds the total, each
     * physiologie key holds the number of single trees with that value, and count_area and
     * count_trees_area hold the number of area records and their summed tree count.
     */
    public HashMap<String, Integer> queryCountTreesNewUser(String datumVon, String datumBis) {
        List<String> keyList = CodeTables.getInstance().getAllStringValues(FieldNames.physiologie);
        HashMap<String, Integer> map = new HashMap<>();

        synchronized (lock) {
            try {
                List<String> guidBaum = new ArrayList<>();

                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // Datum is compared as text and both bounds are inclusive, so datumVon and
                // datumBis must use the same format as the stored log dates.
                String query = "SELECT DISTINCT GUID_Baum, Baum_Kategorie, Baum_Anzahl" +
                        " FROM tbl_Baum WHERE GUID_Baum IN (SELECT GUID_Baum FROM control_MobileOutputControl" +
                        " WHERE (Type = 'Baum' AND Status = 'new') AND (Datum >= '" + datumVon + "'" + " AND " +
                        "Datum <= '" + datumBis + "') AND Bearbeiter = '" + CProperties.BEARBEITER + "');";
                Cursor cursor = database.rawQuery(query, null);

                int count = 0;
                if (cursor.moveToFirst()) {
                    do {
                        guidBaum.add(cursor.getString(0));
                        // Enum valueOf throws on an unknown category name, which ends the method
                        // in the catch block with whatever the map holds so far. Example: two
                        // single trees and one area of 12 give a total of 14.
                        if (CSelectedBaum.Category.valueOf(cursor.getString(1)) == CSelectedBaum.Category.Einzelbaum) {
                            count++;
                        } else {
                            count += cursor.getInt(2);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // The empty-string key is used for the total so it cannot clash with a physiologie
                // code.
                map.put("", count);

                String guids = CUtil.concatGUIDs(guidBaum);

                // count is reused here, so after the total is stored it only holds per-key
                // results.
                for (String key : keyList) {
                    Cursor cursor_count = database.rawQuery("SELECT count(*) FROM tbl_Baum" +
                            " WHERE Baum_Kategorie = 'Einzelbaum' AND " +
                            "Physiologie = '" + key + "' AND GUID_Baum IN (" + guids + ");", null);

                    if (cursor_count.moveToFirst()) {
                        do {
                            count = cursor_count.getInt(0);
                        } while (cursor_count.moveToNext());
                        map.put(key, count);
                    } else {
                        map.put(key, 0);
                    }
                    cursor_count.close();
                }

                // Each non-single row adds 1 to countArea and its Baum_Anzahl to countTreesInArea;
                // the area of 12 above gives 1 and 12.
                int countArea = 0;
                int countTreesInArea = 0;

                Cursor cursor_count_area = database.rawQuery("SELECT Baum_Anzahl FROM tbl_Baum" +
                        " WHERE Baum_Kategorie <> 'Einzelbaum'" + " AND GUID_Baum IN (" + guids + ");", null);

                if (cursor_count_area.moveToFirst()) {
                    do {
                        countArea++;
                        countTreesInArea += cursor_count_area.getInt(0);
                    } while (cursor_count_area.moveToNext());
                }
                cursor_count_area.close();

                map.put("count_area", countArea);
                map.put("count_trees_area", countTreesInArea);
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }

            return map;
        }
    }

    /**
     * Same statistics as queryCountTreesNewUser, but for trees the user felled in the range, read
     * from cut_Baum and matched against "cut" log entries.
     */
    public HashMap<String, Integer> queryCountTreesCutUser(String datumVon, String datumBis) {
        List<String> keyList = CodeTables.getInstance().getAllStringValues(FieldNames.physiologie);
        HashMap<String, Integer> map = new HashMap<>();

        synchronized (lock) {
            try {
                List<String> guidBaum = new ArrayList<>();

                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // Unlike the new-tree query there is no DISTINCT, so a tree stored twice in
                // cut_Baum would be counted twice.
                String query = "SELECT GUID_Baum, Baum_Kategorie, Baum_Anzahl" +
                        " FROM cut_Baum WHERE " + " GUID_Baum IN (SELECT GUID_Baum FROM control_MobileOutputControl" +
                        " WHERE (Type = 'Baum' AND Status = 'cut') AND (Datum >= '" + datumVon + "'" + " AND " +
                        "Datum <= '" + datumBis + "') AND Bearbeiter = '" + CProperties.BEARBEITER + "');";
                Cursor cursor = database.rawQuery(query, null);

                int count = 0;
                if (cursor.moveToFirst()) {
                    do {
                        guidBaum.add(cursor.getString(0));
                        if (CSelectedBaum.Category.valueOf(cursor.getString(1)) == CSelectedBaum.Category.Einzelbaum) {
                            count++;
                        } else {
                            count += cursor.getInt(2);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                map.put("", count);

                String guids = CUtil.concatGUIDs(guidBaum);

                for (String key : keyList) {
                    Cursor cursor_count = database.rawQuery("SELECT count(*) FROM cut_Baum" +
                            " WHERE Baum_Kategorie = 'Einzelbaum' AND " +
                            "Physiologie = '" + key + "' AND GUID_Baum IN (" + guids + ");", null);

                    if (cursor_count.moveToFirst()) {
                        do {
                            count = cursor_count.getInt(0);
                        } while (cursor_count.moveToNext());
                        map.put(key, count);
                    } else {
                        map.put(key, 0);
                    }
                    cursor_count.close();
                }

                int countArea = 0;
                int countTreesInArea = 0;

                Cursor cursor_count_area = database.rawQuery("SELECT Baum_Anzahl FROM cut_Baum" +
                        " WHERE Baum_Kategorie <> 'Einzelbaum'" + " AND GUID_Baum IN (" + guids + ");", null);

                if (cursor_count_area.moveToFirst()) {
                    do {
                        countArea++;
                        countTreesInArea += cursor_count_area.getInt(0);
                    } while (cursor_count_area.moveToNext());
                }
                cursor_count_area.close();

                map.put("count_area", countArea);
                map.put("count_trees_area", countTreesInArea);
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }

            return map;
        }
    }

    /**
     * Same statistics for trees the user controlled in the range, taken from log entries of type
     * Kontrolle; per-physiologie counts join the controls with tbl_Baum.
     */
    public HashMap<String, Integer> queryCountTreesControlledUser(String datumVon, String datumBis) {
        List<String> keyList = CodeTables.getInstance().getAllStringValues(FieldNames.physiologie);
        HashMap<String, Integer> map = new HashMap<>();

        synchronized (lock) {
            try {
                List<String> guidList = new ArrayList<>();

                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // The inner DISTINCT lets a tree controlled several times in the range count only
                // once in the total.
                String query = "SELECT DISTINCT GUID_Baum, Baum_Kategorie, Baum_Anzahl" +
                        " FROM tbl_Baum WHERE GUID_Baum IN (SELECT DISTINCT GUID_Baum FROM control_MobileOutputControl" +
                        " WHERE Type = 'Kontrolle' AND (Datum >= '" + datumVon + "'" + " AND " +
                        "Datum <= '" + datumBis + "') AND Bearbeiter = '" + CProperties.BEARBEITER + "');";
                Cursor cursor = database.rawQuery(query, null);

                int count = 0;
                if (cursor.moveToFirst()) {
                    do {
                        guidList.add(cursor.getString(0));
                        if (CSelectedBaum.Category.valueOf(cursor.getString(1)) == CSelectedBaum.Category.Einzelbaum) {
                            count++;
                        } else {
                            count += cursor.getInt(2);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                map.put("", count);

                String guids = CUtil.concatGUIDs(guidList);

                for (String key : keyList) {
                    // Counts joined control rows, so for single trees each physiologie count
                    // equals the number of matching trees that have a control row.
                    Cursor cursor_count = database.rawQuery("SELECT count(*) FROM tbl_Kontrollen INNER JOIN " +
                            "tbl_Baum ON tbl_Baum.Guid_Baum = tbl_Kontrollen.Guid_Baum" +
                            " WHERE tbl_Baum.Baum_Kategorie = 'Einzelbaum' AND " +
                            "tbl_Baum.Physiologie = '" + key + "' AND tbl_Kontrollen.GUID_Baum IN (" + guids + ");", null);

                    if (cursor_count.moveToFirst()) {
                        do {
                            count = cursor_count.getInt(0);
                        } while (cursor_count.moveToNext());
                        map.put(key, count);
                    } else {
                        map.put(key, 0);
                    }
                    cursor_count.close();
                }

                int countArea = 0;
                int countTreesInArea = 0;

                Cursor cursor_count_area = database.rawQuery("SELECT Baum_Anzahl FROM tbl_Baum" +
                        " WHERE Baum_Kategorie <> 'Einzelbaum'" + " AND GUID_Baum IN (" + guids + ");", null);

                if (cursor_count_area.moveToFirst()) {
                    do {
                        countArea++;
                        countTreesInArea += cursor_count_area.getInt(0);
                    } while (cursor_count_area.moveToNext());
                }
                cursor_count_area.close();

                map.put("count_area", countArea);
                map.put("count_trees_area", countTreesInArea);
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            } finally {
                closeDatabase();
            }

            return map;
        }
    }

    /**
     * Counts "execute" log entries of type Massnahme by the current user in the inclusive text
     * date range, which is one per executeMassnahme call.
     */
    public int queryCountMeasuresExecutedUser(String vondate, String bisdate) {
        synchronized (lock) {
            int count = 0;

            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                StringBuilder builder = new StringBuilder();
                builder.append("SELECT " + "count(*)");
                builder.append(" FROM control_MobileOutputControl");
                builder.append(" WHERE ").append("Type = 'Massnahme'");
                builder.append(" AND ");
                builder.append("(Datum >= '" + vondate + "'" + " AND Datum <= '" + bisdate + "')");
                builder.append(" AND ");
                builder.append("Bearbeiter = '" + CProperties.BEARBEITER + "'");
                builder.append(" AND ");
                builder.append("Status = 'execute'").append(";");

                String query = builder.toString();

                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        count = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }

            return count;
        }
    }

    /**
     * True when another tree already uses this Nummer; the tree itself is excluded by its GUID, so
     * re-saving a tree with an unchanged number is not a clash.
     */
    public boolean hasDoubleNummer(String guid_baum, long nummer) {
        synchronized (lock) {
            int count = 0;

            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                StringBuilder builder = new StringBuilder();
                builder.append("SELECT " + "count(*)");
                builder.append(" FROM tbl_Baum");
                builder.append(" WHERE ").append("Nummer = " + nummer);
                builder.append(" AND ");
                builder.append("GUID_Baum <> '" + guid_baum + "'").append(";");

                String query = builder.toString();

                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        count = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }

            return count > 0;
        }
    }

    /**
     * Builds the VALUES list for an insert in the field order of the Metadata table for tablename,
     * turning null or empty attributes into SQL null.
     */
    private String getValuesFromGraphic(Graphic g, String tablename) {
        StringBuilder builder = new StringBuilder();
        String pre = "";
        Object nummer = null;

        // The column list used with this value string must list Nummer directly before X in the
        // same way, or the values will not line up with the columns.
        Table table = Metadata.getInstance().getTable(tablename);
        for (Field f : table.getFields()) {
            Object value = g.getAttributes().get(f.getName());

            // "Nummer" is held back and written directly before "X"
            switch (f.getName()) {
                case "Nummer":
                    nummer = value;
                    break;
                // Emits Nummer and X together; pre is not updated here. Example: fields GUID_Baum,
                // Nummer, Art, X, Y give GUID, Art, Nummer, X, Y. X must not be the first field,
                // because pre would still be empty and the two values would run together.
                case "X":
                    builder.append(pre);
                    if (nummer != null && !nummer.toString().isEmpty()) {
                        builder.append(CUtil.getStringForDB(nummer));
                    } else {
                        builder.append("null");
                    }
                    builder.append(pre);
                    if (value != null && !value.toString().isEmpty()) {
                        builder.append(CUtil.getStringForDB(value));
                    } else {
                        builder.append("null");
                    }
                    break;
                // Only this branch sets the separator, so the first field written, whatever it is,
                // is the one that must not be preceded by a comma.
                default:
                    builder.append(pre);
                    if (value != null && !value.toString().isEmpty()) {
                        builder.append(CUtil.getStringForDB(value));
                    } else {
                        builder.append("null");
                    }
                    pre = ", ";
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Reads every named column of the current row into a map: integers as Integer, reals as
     * Double, everything else (text, NULL and blob) through getString.
     */
    private Map<String, Object> getAttributesFromCursor(Cursor baumCursor, List<String> fields) {
        Map<String, Object> map = new HashMap<>();

        try {
            for (String name : fields) {
                Object o = null;
                int index = baumCursor.getColumnIndex(name);
                int type = baumCursor.getType(index);

                // The type is taken per row, so a column that mixes storage classes yields
                // different Java types in different rows.
                switch (type) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        if (baumCursor.isNull(index)) {
                            o = null;
                        } else {
                            o = baumCursor.getInt(index);
                        }
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        o = baumCursor.getDouble(index);
                        break;
                    default:
                        o = baumCursor.getString(index);
                        break;
                }
                map.put(name, o);
            }
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }

        return map;
    }

    /**
     * Returns every log GUID regardless of upload state.
     */
    public List<String> queryGuidsFromMobileOutputControl() {
        List<String> list = new ArrayList<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT GUID_Output FROM control_MobileOutputControl";
                Cursor cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        list.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return list;
    }

    /**
     * Packs the whole change log for upload: control rows as ServiceItem table_id "5" and
     * statements as table_id "6", both selected by the GUIDs gathered first.
     */
    List<ServiceItem> getDataForUpload() {
        // The GUIDs are gathered before the lock is taken, because that query opens and closes the
        // shared handle itself.
        String guids = CUtil.concatGUIDs(getInstance().queryGuidsFromMobileOutputControl());
        List<ServiceItem> serviceItemList = new ArrayList<>();

        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

                String query = "SELECT * FROM control_MobileOutputControl WHERE GUID_Output IN (" + guids + ");";
                Cursor cursor = database.rawQuery(query, null);

                List list = new ArrayList<Control_MobileOutputControl>();
                if (cursor.moveToFirst()) {
                    do {
                        Control_MobileOutputControl control_mobileOutputControl = new Control_MobileOutputControl();
                        control_mobileOutputControl.id = cursor.getString(cursor.getColumnIndex("Id"));
                        control_mobileOutputControl.guid_output = cursor.getString(cursor.getColumnIndex("GUID_Output"));
                        control_mobileOutputControl.guid_baum = cursor.getString(cursor.getColumnIndex("GUID_Baum"));
                        control_mobileOutputControl.status = cursor.getString(cursor.getColumnIndex("Status"));
                        control_mobileOutputControl.datum = cursor.getString(cursor.getColumnIndex("Datum"));
                        control_mobileOutputControl.bearbeiter = cursor.getString(cursor.getColumnIndex("Bearbeiter"));
                        control_mobileOutputControl.type = cursor.getString(cursor.getColumnIndex("Type"));
                        control_mobileOutputControl.upload = cursor.getString(cursor.getColumnIndex("Upload"));
                        list.add(control_mobileOutputControl);
                    } while (cursor.moveToNext());
                }
                ServiceItem serviceItem_ControlMobileOutputControl_Statement = new ServiceItem<Control_MobileOutputControl>();
                // All values are read as strings, including Id and Upload, and rows already marked
                // as uploaded are included as well.
                serviceItem_ControlMobileOutputControl_Statement.table_id = "5";
                serviceItem_ControlMobileOutputControl_Statement.data = list;

                serviceItemList.add(serviceItem_ControlMobileOutputControl_Statement);
                cursor.close();

                // ORDER BY rowid returns the statements in the order they were logged, so
                // replaying them in list order repeats the original deletes and inserts in
                // sequence.
                query = "SELECT * FROM control_MobileOutput WHERE GUID_Output IN (" + guids + ") ORDER BY rowid" + ";";
                Cursor cursor_ = database.rawQuery(query, null);

                list = new ArrayList<Control_MobileOutput>();
                if (cursor_.moveToFirst()) {
                    do {
                        Control_MobileOutput control_mobileOutput = new Control_MobileOutput();
                        control_mobileOutput.id = cursor_.getString(cursor_.getColumnIndex("Id"));
                        control_mobileOutput.guid_output = cursor_.getString(cursor_.getColumnIndex("GUID_Output"));
                        control_mobileOutput.statement = cursor_.getString(cursor_.getColumnIndex("Statement"));
                        list.add(control_mobileOutput);
                    } while (cursor_.moveToNext());
                }
                ServiceItem serviceItem_ControlMobileOutput_Statement = new ServiceItem<Control_MobileOutput>();
                serviceItem_ControlMobileOutput_Statement.table_id = "6";
                serviceItem_ControlMobileOutput_Statement.data = list;

                serviceItemList.add(serviceItem_ControlMobileOutput_Statement);
                cursor_.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }

            return serviceItemList;
        }
    }

    /**
     * Marks every pending log row as uploaded, so saveDBTransactions no longer merges new changes
     * into them.
     */
    void setUploadStatus() {
        String query = "UPDATE control_MobileOutputControl SET Upload = 1 WHERE Upload = 0;";
        List<String> queries = Arrays.asList(query);
        executeNonQueryStatements(queries);
    }

    /**
     * Copies the database file to a timestamped file in the Storage folder of external storage and
     * remembers its relative path, so copyDBToInternalStorage can restore it later; when storage
     * is not mounted or not writable, nothing happens.
     */
    public void copyDBToExternalStorage() {
        try {
            File sd;
            File data;

            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                sd = new File(CUtil.getExternalStorageDirectory());
                if (sd.canWrite()) {
                    // The name pattern yyyyMMdd_HHmmss sorts by time, which deleteOldDBs relies on
                    // when it sorts by name.
                    String datenbankname = "/Storage/abk_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
                    data = CContext.getContext().getDatabasePath(dbName);
                    File currentDB = new File(sd, datenbankname);
                    File directory = new File(Environment.getExternalStorageDirectory() + "/Storage");

                    if (!directory.exists()) {
                        directory.mkdir();
                    }

                    // transferFrom copies the bytes as they are on disk, so the copy includes
                    // whatever the file holds at that moment.
                    FileChannel src = new FileInputStream(data).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                    CUtil.scanFile(currentDB.getPath());

                    // The stored path is relative to the storage root, and copyDBToInternalStorage
                    // resolves it against CUtil.getExternalStorageDirectory.
                    SharedPreferences sharedPreferences = CContext.getContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("externalDBPath", datenbankname);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Keeps only the ten newest files in the Storage folder, judged by name order.
     */
    private void deleteOldDBs() {
        try {
            File storageFolder = new File(CUtil.getExternalStorageDirectory(), "Storage");

            if (storageFolder != null && storageFolder.exists()) {
                File[] allfiles = storageFolder.listFiles();
                // Example: 13 files sorted by name delete the first three, which are the oldest
                // names under the timestamp pattern.
                if (allfiles != null && allfiles.length > 10) {
                    Arrays.sort(allfiles);

                    for (int i = 0; i < ((allfiles.length) - 10); i++) {
                        allfiles[i].delete();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Overwrites the app's database file with the copy whose path was last stored in UserSettings;
     * a missing preference or file leaves the database as it is.
     */
    public void copyDBToInternalStorage() {
        try {
            SharedPreferences sharedPreferences = CContext.getContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
            if (sharedPreferences.contains("externalDBPath")) {
                String externalPath = sharedPreferences.getString("externalDBPath", null);
                if (externalPath != null) {
                    File databaseFile = CContext.getContext().getDatabasePath(dbName);
                    File files = new File(CUtil.getExternalStorageDirectory(), externalPath);
                    if (files.exists()) {
                        InputStream myInput = new FileInputStream(files);
                        // The false flag truncates the database file, so it ends up byte-identical
                        // to the saved copy.
                        OutputStream myOutput = new FileOutputStream(databaseFile, false);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = myInput.read(buffer)) > 0) {
                            myOutput.write(buffer, 0, length);
                        }
                        myOutput.flush();
                        myInput.close();
                        myOutput.close();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Like copyDBToInternalStorage, but always restores from one fixed file name in the Storage
     * folder instead of the stored path.
     */
    public void copyDBToInternalStorageCustom() {
        try {
            File databaseFile = CContext.getContext().getDatabasePath(dbName);
            File files = new File(CUtil.getExternalStorageDirectory(), "Storage/abk_20191022_090801_demo_export");

            if (files.exists()) {
                InputStream myInput = new FileInputStream(files);
                OutputStream myOutput = new FileOutputStream(databaseFile, false);

                byte[] buffer = new byte[1024];
                int length;

                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
                myInput.close();
                myOutput.close();
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }
}
