/*
 * Opens a SQLite database by the given name and version, with no cursor factory. When the file is
 * first created, it builds the single table of stored devices: an autoincrementing integer id, a
 * text name and a text address, with the names taken from DataCol.
 */
package com.jallera.bluechen.rhino_app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database and creates the table of stored devices.
 */
public class SqliteHelper extends SQLiteOpenHelper {

    public SqliteHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DataCol.DEVICE_TABLE_NAME + " ("
                + DataCol.DEVICE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DataCol.DEVICE_NAME + " TEXT, "
                + DataCol.DEVICE_ADDR + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
