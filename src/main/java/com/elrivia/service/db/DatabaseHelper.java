/*
 * Keeps two local SQLite tables in prescription.db, one of medicines with their composition and
 * one of lab-test names. onCreate builds both tables the first time the database is opened. The
 * insert methods add one row per call and do not check for duplicates, so the same name inserted
 * twice gives two rows. The read methods return every row in insertion order.
 */
package com.elrivia.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrivia.service.modal.perscreption.Medicine;

import java.util.ArrayList;

/** Local lists of medicine names (brand and composition) and lab-test names for suggestions. */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "prescription.db";
    /**
     * Raising this number makes onUpgrade run on the next open, and onUpgrade drops both tables
     * together with all their rows.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_MEDICINE = "medicine";
    private static final String COL_MEDICINE_NAME = "name";
    private static final String COL_MEDICINE_COMPOSITION = "composition";

    private static final String TABLE_LAB = "lab_test";
    private static final String COL_LAB_NAME = "name";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT _id records insertion order, and both queries sort by it. Because name
        // is NOT NULL, a row with a null name is rejected.
        db.execSQL("CREATE TABLE " + TABLE_MEDICINE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_MEDICINE_NAME + " TEXT NOT NULL, " + COL_MEDICINE_COMPOSITION + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_LAB + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_LAB_NAME + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDICINE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAB);
        onCreate(db);
    }

    public void insertDataMEDICINE(String name, String composition) {
        ContentValues values = new ContentValues();
        values.put(COL_MEDICINE_NAME, name);
        values.put(COL_MEDICINE_COMPOSITION, composition);
        // A row that fails, such as one with a null name, makes insert return -1 instead of
        // throwing.
        getWritableDatabase().insert(TABLE_MEDICINE, null, values);
    }

    public ArrayList<Medicine> getAllDataMedicine() {
        ArrayList<Medicine> list = new ArrayList<>();
        // The try-with-resources closes the cursor even if reading a row throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE_MEDICINE,
                new String[]{COL_MEDICINE_NAME, COL_MEDICINE_COMPOSITION}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                Medicine medicine = new Medicine();
                // Column indexes follow the projection: 0 is the name and 1 the composition, and
                // the composition may be null.
                medicine.MEDICINE_C_NAME = cursor.getString(0);
                medicine.MEDICINE_C_COM = cursor.getString(1);
                list.add(medicine);
            }
        }
        return list;
    }

    public void insertDataLAB(String name) {
        ContentValues values = new ContentValues();
        values.put(COL_LAB_NAME, name);
        getWritableDatabase().insert(TABLE_LAB, null, values);
    }

    public ArrayList<String> getAllDataLab() {
        ArrayList<String> list = new ArrayList<>();
        // Only the name column is read, in _id order, just like the medicine list.
        try (Cursor cursor = getReadableDatabase().query(TABLE_LAB,
                new String[]{COL_LAB_NAME}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }
}
