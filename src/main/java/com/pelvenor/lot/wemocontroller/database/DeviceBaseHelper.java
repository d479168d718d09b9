/*
 * Creates the SQLite file that stores known devices, with one Devices table whose table and column
 * names come from DeviceDBSchema.
 */
package com.pelvenor.lot.wemocontroller.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceBaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper runs onCreate only when the database file does not exist yet; an existing
     * file with this version number keeps whatever table it already has.
     */
    private static final int VERSION = 1;
    private static final String DATABASE_NAME = "deviceBase.db";

    public DeviceBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on the UDN column allows one row per device, so inserting a second
        // row with the same UDN violates the constraint. The other columns declare no type, which
        // SQLite permits.
        db.execSQL("create table " + DeviceDBSchema.DeviceTable.NAME + "( " +
                "_id integer primary key autoincrement, " +
                DeviceDBSchema.DeviceTable.Cols.UDN + " UNIQUE, " +
                DeviceDBSchema.DeviceTable.Cols.NAME + ", " +
                DeviceDBSchema.DeviceTable.Cols.SSID + ", " +
                DeviceDBSchema.DeviceTable.Cols.TYPE + ", " +
                DeviceDBSchema.DeviceTable.Cols.SERIAL + ", " +
                DeviceDBSchema.DeviceTable.Cols.MODEL + ", " +
                DeviceDBSchema.DeviceTable.Cols.MANUFACTURER +
                ")"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
