/*
 * Keeps a SQLite log of detected packages in one table, shared by the whole process through
 * getInstance. Scans add rows with checkVList and then insertVList. getVList reads every row, and
 * renewalVList drops the rows whose package is gone, deleting each by id. Every access method is
 * synchronized on the one instance, so calls from the scan thread and the UI thread do not
 * interleave.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Detection log (SQLite): one row per detected package. Rows come back as Maps keyed by the column names.
 */
public class DBManager extends SQLiteOpenHelper {
    public static final String TABLE = "vlist";
    public static final String COL_ID = "id";
    public static final String COL_LABEL = "label";
    public static final String COL_PACKAGE = "pkg";
    public static final String COL_VIRUS = "virus";
    public static final String COL_STATUS = "status";

    /**
     * The single instance: created on the first getInstance call and kept for the life of the
     * process.
     */
    private static DBManager instance;

    private DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static synchronized DBManager getInstance(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (instance == null) {
            // The application context is stored instead of the caller's; the name and version of
            // later calls are ignored.
            instance = new DBManager(context.getApplicationContext(), name, factory, version);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is autoincremented, so ordering by it gives insertion order.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_LABEL + " TEXT, "
                + COL_PACKAGE + " TEXT, " + COL_VIRUS + " TEXT, " + COL_STATUS + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized ArrayList getVList() {
        ArrayList list = new ArrayList();
        // Rows come back ordered by id, and getString returns every column as text, id included.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, COL_ID);
        try {
            while (c.moveToNext()) {
                Map row = new HashMap();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                list.add(row);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Deletes the rows of packages that are no longer installed and returns the rest of the list. */
    public synchronized ArrayList renewalVList(PackageManager pm, ArrayList list) {
        // The input list is left unchanged; a new list of the kept rows is returned.
        ArrayList kept = new ArrayList();
        for (Object o : list) {
            Map row = (Map) o;
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and that exception is the only signal used.
                pm.getPackageInfo((String) row.get(COL_PACKAGE), 0);
                kept.add(row);
            } catch (PackageManager.NameNotFoundException e) {
                // The id is the String that getVList put in. Example: with rows id 1 (installed)
                // and id 2 (removed), row 2 is deleted and only row 1 is returned.
                deleteVList((String) row.get(COL_ID));
            }
        }
        return kept;
    }

    public synchronized void deleteVList(String id) {
        getWritableDatabase().delete(TABLE, COL_ID + " = ?", new String[] { id });
    }

    public synchronized boolean checkVList(String pkg) {
        Cursor c = getReadableDatabase().query(TABLE, new String[] { COL_ID }, COL_PACKAGE + " = ?", new String[] { pkg }, null, null, null);
        try {
            // True when at least one row has this package.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public synchronized void insertVList(String label, String pkg, String virusName, String status) {
        ContentValues values = new ContentValues();
        values.put(COL_LABEL, label);
        values.put(COL_PACKAGE, pkg);
        values.put(COL_VIRUS, virusName);
        values.put(COL_STATUS, status);
        // No duplicate check happens here; ScanActivity checks with checkVList before it calls
        // this.
        getWritableDatabase().insert(TABLE, null, values);
    }

    /** Closes the connection; the next call opens it again. */
    public synchronized void closeDatabase() {
        close();
    }
}
