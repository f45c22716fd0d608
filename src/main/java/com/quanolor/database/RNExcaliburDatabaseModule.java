/*
 * Lets JavaScript run raw SQL against one private SQLite file, either as a statement whose success
 * resolves true or as a query whose rows resolve as an array of string maps. Every call is queued
 * on one background thread, so statements run one at a time in submission order and the lazily
 * opened db field is touched only from that thread. Before each use, getDb checks two preference
 * flags and runs init when either is unset. Any exception from opening, setup or the statement
 * rejects the caller's promise.
 */
package com.quanolor.database;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("unused")
public class RNExcaliburDatabaseModule extends ReactContextBaseJavaModule
{
    private static final boolean D = false;
    public static final String TAG = "EX:DatabaseModule";

    private static final String DB_NAME = "excalibur.db";

    private static final String PREF_INITIALIZED = "initialized";
    /**
     * Setting just this key to false is enough to make getDb rerun init; since every CREATE there
     * uses IF NOT EXISTS, a rerun adds only what is missing and leaves existing tables and rows in
     * place.
     */
    private static final String PREF_CELLS = "cells";

    private final ReactApplicationContext reactContext;
    private SharedPreferences modulePreferences;
    private SQLiteDatabase db = null;
    /**
     * One worker thread serialises all query calls, so two calls never use the connection or run
     * init at the same time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public RNExcaliburDatabaseModule(ReactApplicationContext reactContext)
    {
        super(reactContext);
        this.reactContext = reactContext;
        modulePreferences = reactContext.getSharedPreferences("excalibur-database-preferences", Activity.MODE_PRIVATE);
    }

    /**
     * Opens the database on the first call and reuses it afterwards, while the flags are read on
     * every call; the open must come first because init writes through db. Example: initialized
     * true but cells false still takes the init branch.
     */
    private SQLiteDatabase getDb() {
        if (db == null) {
            db = this.reactContext.openOrCreateDatabase(DB_NAME, Activity.MODE_PRIVATE, null);
        }
        boolean init = modulePreferences.getBoolean(PREF_INITIALIZED, false);
        boolean cells = modulePreferences.getBoolean(PREF_CELLS, false);
        if (!init || !cells) {
            init();
        }
        return db;
    }

    /**
     * Expects db to be open already, which getDb ensures. If any statement throws, the flags are
     * not written, so the next getDb retries the whole setup, and the exception reaches query's
     * catch as a rejection.
     */
    private void init() {
        // Log table
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS exc_logs (" +
                "ID UNSIGNED BIG INT PRIMARY KEY, " +
                "LOG TEXT, " +
                "DATA TEXT, " +
                "TIME UNSIGNED BIG INT" +
                ");"
        );
        // Session table
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS sessions (" +
                "ID VARCHAR(255) PRIMARY KEY, " +
                "SESSION_ID UNSIGNED BIG INT, " +
                "COMPANY_ID UNSIGNED BIG INT, " +
                "COMPANY_NAME VARCHAR(255), " +
                "STATUS VARCHAR(50), " +
                "TYPE VARCHAR(50), " +
                "LATITUDE DECIMAL(12,9), " +
                "LONGITUDE DECIMAL(12,9), " +
                "RADIUS INT(11), " +
                "LOGIN VARCHAR(255), " +
                "CLIENT VARCHAR(255), " +
                "CLIENT_ID UNSIGNED BIG INT, " +
                "START UNSIGNED BIG INT, " +
                "END UNSIGNED BIG INT" +
                ");"
        );
        // Help table
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS helps (" +
                "ID INTEGER PRIMARY KEY, " +
                "ACTION VARCHAR(64), " +
                "STATUS VARCHAR(64), " +
                "ERROR VARCHAR(64), " +
                "TEXT TEXT, " +
                "LANG VARCHAR(16)" +
                ");"
        );

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS cells (" +
            "CID INTEGER NOT NULL, " +
            "LAC INTEGER NOT NULL, " +
            "MNC INTEGER NOT NULL, " +
            "MCC INTEGER NOT NULL, " +
            "LATITUDE REAL, " +
            "LONGITUDE REAL, " +
            "PRIMARY KEY (CID, LAC, MNC, MCC)" +
            ");"
        );

        db.execSQL("CREATE INDEX IF NOT EXISTS sessions_company_id_idx ON sessions (COMPANY_ID);");
        db.execSQL("CREATE INDEX IF NOT EXISTS sessions_start_idx ON sessions (START);");
        db.execSQL("CREATE INDEX IF NOT EXISTS sessions_start_end_idx ON sessions (START, END);");

        // Allows at most one help text per action, status, error and language; SQLite does not
        // treat rows with NULL in these columns as duplicates of each other.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS helps_action_status_error_lang_unq ON helps (ACTION, STATUS, ERROR, LANG);");

        // apply updates the in-memory preferences at once, so the next getDb sees both flags true,
        // while the disk write happens asynchronously.
        modulePreferences.edit().putBoolean(PREF_INITIALIZED, true).putBoolean(PREF_CELLS, true).apply();
    }

    @Override
    public String getName() { return "RNExcaliburDatabase"; }

    /**
     * The sql string runs exactly as given, with no bound arguments; isExec picks execSQL for
     * statements that return no rows and rawQuery for those that do.
     */
    @ReactMethod
    public void query(final String sql, final boolean isExec, final Promise promise) {
        executor.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    if (!isExec) {
                        Cursor cur = getDb().rawQuery(sql, null);
                        WritableArray rows = new WritableNativeArray();
                        int cols = cur.getColumnCount();
                        if (cur.moveToFirst()) {
                            do {
                                WritableMap map = new WritableNativeMap();
                                for (int i = 0; i < cols; i++) {
                                    // Every value is read as a string, so an INTEGER 42 comes back
                                    // as "42" and SQL NULL as null; when two result columns share
                                    // a name, the later column's value replaces the earlier one in
                                    // the map.
                                    map.putString(cur.getColumnName(i), cur.getString(i));
                                }
                                rows.pushMap(map);
                            } while (cur.moveToNext());
                        }

                        cur.close();

                        promise.resolve(rows);
                    } else {
                        // Success resolves true, not a count of affected rows.
                        getDb().execSQL(sql);
                        promise.resolve(true);
                    }
                } catch (Exception e) {
                    // A failing statement, such as invalid SQL or a missing table, rejects.
                    promise.reject(e);
                }
            }
        });
    }


}
