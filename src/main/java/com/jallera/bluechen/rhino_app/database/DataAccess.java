/*
 * Keeps a single shared instance that stores, lists and deletes rows of device id, name and
 * address in the device table through a SqliteHelper. getsqlhelper must run first with a Context,
 * because every other method dereferences mSQLHelper. Each operation opens the database, does its
 * work and closes it again, reusing the one mDB field, so the connection is never left open
 * between calls.
 */
package com.jallera.bluechen.rhino_app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jallera.bluechen.rhino_app.object.Device;
import com.jallera.bluechen.rhino_app.util.MLog;

import java.util.ArrayList;
import java.util.List;

public class DataAccess {

    private final String TAG = "DataAccess";
    private static final DataAccess instance = new DataAccess();
    private SqliteHelper mSQLHelper;
    private SQLiteDatabase mDB;

    private DataAccess(){}

    public static DataAccess getInstance(){return instance;}

    /**
     * Opens the writable database once and closes it straight away, so the helper opens the
     * database file before any data call needs it.
     */
    public void getsqlhelper(Context context) {
        mSQLHelper = new SqliteHelper(context, DataCol.DEVICE_TABLE_NAME, DataCol.DEVICE_VERSION);
        mDB = mSQLHelper.getWritableDatabase();
        mDB.close();
    }

    public void addData(String deviceName, String deviceAddr) {
        MLog.d(TAG,"addData ----------");
        mDB = mSQLHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DataCol.DEVICE_NAME, deviceName);
        cv.put(DataCol.DEVICE_ADDR, deviceAddr);
        mDB.insert(DataCol.DEVICE_TABLE_NAME, null, cv);
        mDB.close();
    }

    public List<Device> queryData() {
        MLog.i(TAG,"queryData ----------");
        List<Device> deviceList = new ArrayList<>();
        mDB = mSQLHelper.getReadableDatabase();

        try {
            String[] columns = {DataCol.DEVICE_ID, DataCol.DEVICE_NAME, DataCol.DEVICE_ADDR};
            Cursor c = mDB.query(DataCol.DEVICE_TABLE_NAME, columns, null, null, null, null, null);

            if (c.getCount() > 0) {
                c.moveToFirst();
                // Reads the columns by position in the order of the columns array, so 0 is id, 1
                // is name and 2 is address; reordering that array changes what each Device field
                // receives.
                for (int i = 0; i < c.getCount(); i++) {
                    deviceList.add(new Device(c.getInt(0), c.getString(1), c.getString(2)));
                    c.moveToNext();
                }
            }
            c.close();
        } finally {
            if (mDB != null) {
                mDB.close();
            }
        }
        return deviceList;
    }

    public boolean deleteData(int id){
        MLog.d(TAG,"deleteData ----------");
        mDB = mSQLHelper.getWritableDatabase();
        // The where clause is built from the int, so id 5 gives "id=5"; the method returns true
        // only if at least one row was removed, and false when no row has that id.
        int result = mDB.delete(DataCol.DEVICE_TABLE_NAME, "id=" + id, null);
        mDB.close();
        return (result > 0);
    }

}
