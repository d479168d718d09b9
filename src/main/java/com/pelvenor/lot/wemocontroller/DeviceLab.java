/*
 * Keeps a single process-wide list of known UPnP devices and mirrors it into an SQLite table keyed
 * by UDN string. The list is loaded from the table when the singleton is built, and each device's
 * icon is read from a file as it is added. addDevice merges new discoveries into the list and
 * inserts or updates the matching row. The two filter methods return shared lists that are cleared
 * and refilled on every call. getDevice searches memory while getDeviceFromDB reads the table, so
 * the two can differ.
 */
package com.pelvenor.lot.wemocontroller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvenor.lot.wemocontroller.database.DeviceBaseHelper;
import com.pelvenor.lot.wemocontroller.database.DeviceCursorWrapper;
import com.pelvenor.lot.wemocontroller.database.DeviceDBSchema;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.types.UDN;

public class DeviceLab {
    static final String TAG = "DeviceLab";

    /**
     * Cleared by destroy(), so the next get() builds a fresh instance and reloads every row from
     * the database.
     */
    private static DeviceLab sDeviceLab;

    private Context mContext;
    private SQLiteDatabase mDatabase;

    private List<UpnpDevice> mDevices = new ArrayList<>();
    /**
     * Reused buffers returned by the filter methods: a caller holding one sees its contents
     * replaced on the next call to the same method.
     */
    private List<UpnpDevice> mDevicesOnline = new ArrayList<>();
    private List<UpnpDevice> mDevicesInCurrentHome = new ArrayList<>();

    /**
     * The context is only used on the first call; later calls return the existing instance and
     * ignore the argument.
     */
    public static DeviceLab get(Context context) {
        if (sDeviceLab == null) {
            sDeviceLab = new DeviceLab(context);
        }
        return sDeviceLab;
    }

    private DeviceLab(Context context) {

        // Holds the application context rather than the caller's, since this singleton outlives
        // any single screen.
        mContext = context.getApplicationContext();
        mDatabase = new DeviceBaseHelper(mContext)
                .getWritableDatabase();

        // Null selection and arguments select every row of the device table.
        DeviceCursorWrapper cursor = queryDevices(null,null);

        try {
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
            // never runs and the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UpnpDevice device = cursor.getDevice();
                device.setIconBitmapFromFile(mContext);
                mDevices.add(device);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

    }

    /**
     * Maps a device to table columns; the UDN is stored as its identifier string, which is the
     * value the "udn = ?" lookups and updates match against.
     */
    private static ContentValues getContentValues(UpnpDevice device) {
        ContentValues values = new ContentValues();
        values.put(DeviceDBSchema.DeviceTable.Cols.UDN, device.getDevUDN().getIdentifierString());
        values.put(DeviceDBSchema.DeviceTable.Cols.NAME, device.getDevName());
        values.put(DeviceDBSchema.DeviceTable.Cols.SSID, device.getSSID());
        values.put(DeviceDBSchema.DeviceTable.Cols.TYPE, device.getType());
        values.put(DeviceDBSchema.DeviceTable.Cols.SERIAL, device.getSerial());
        values.put(DeviceDBSchema.DeviceTable.Cols.MODEL, device.getModel());
        values.put(DeviceDBSchema.DeviceTable.Cols.MANUFACTURER, device.getManufacturer());
        return values;
    }

    public void destroy() {
        sDeviceLab = null;
    }

    public void addDevice(UpnpDevice d) {
        // 일치하는 것을 찾으면 새로운 것으로 대체합니다.
        int position = mDevices.indexOf(d);
        Log.d(TAG, "trying to add device : " + d.toString());
        if (position != -1) {
            Log.d(TAG, "found match? " + d.toString());
            // The replaced device stays subscribed; its events must no longer reach the row that
            // showed it, which may show another device by now.
            mDevices.get(position).setUpnpDeviceListener(new UpnpDevice.UpnpDeviceListener() {
                @Override
                public void onUpnpDeviceStateChange() {
                }
            });
            // Removing and re-adding at the same index keeps the list order, so a refreshed device
            // stays in its position. This branch does not touch the database.
            mDevices.remove(position);
            mDevices.add(position, d);
            d.setIconBitmapFromFile(mContext);
        }
        else {
            Log.d(TAG, "Add new? " + d.toString());
            mDevices.add(d);
            d.setIconBitmapFromFile(mContext);
            // A device new to memory may already have a row from an earlier run: insert when no
            // row has its UDN, otherwise overwrite the row's columns.
            if(getDeviceFromDB(d.getDevUDN()) == null) {
                ContentValues values = getContentValues(d);
                mDatabase.insert(DeviceDBSchema.DeviceTable.NAME, null, values);
            }
            else {
                updateDeviceInDB(d);
            }
        }
    }

    public List<UpnpDevice> getDevices() {
        return mDevices;
    }

    /**
     * Keeps only discovered devices whose type is in the fixed list, compared case-insensitively;
     * for example type "Socket" passes, while an undiscovered socket or a discovered device of any
     * other type is left out.
     */
    public List<UpnpDevice> getDevicesOnline() {
        mDevicesOnline.clear();
        for (UpnpDevice d : mDevices) {
            if(d.isDiscovered()) {
                String type = d.getType();
                if (type.equalsIgnoreCase("dimmer") ||
                        type.equalsIgnoreCase("controllee") ||
                        type.equalsIgnoreCase("socket") ||
                        type.equalsIgnoreCase("insight") ||
                        type.equalsIgnoreCase("lightswitch") ||
                        type.equalsIgnoreCase("netcamsensor") ||
                        type.equalsIgnoreCase("sensor")) {
                    mDevicesOnline.add(d);
                }
            }
        }
        return mDevicesOnline;
    }

    /**
     * Same type filter as getDevicesOnline, but selects by SSID (case-insensitive) instead of
     * discovery state, so offline devices on that network are included.
     */
    public List<UpnpDevice> getDeviceOnAP(String SSID) {
        mDevicesInCurrentHome.clear();
        for (UpnpDevice d : mDevices) {
            if (d.getSSID().equalsIgnoreCase(SSID)) {
                String type = d.getType();
                if (type.equalsIgnoreCase("dimmer") ||
                        type.equalsIgnoreCase("controllee") ||
                        type.equalsIgnoreCase("socket") ||
                        type.equalsIgnoreCase("insight") ||
                        type.equalsIgnoreCase("lightswitch") ||
                        type.equalsIgnoreCase("netcamsensor") ||
                        type.equalsIgnoreCase("sensor")) {
                    mDevicesInCurrentHome.add(d);
                }
            }
        }
        return mDevicesInCurrentHome;
    }

    /**
     * Returns a device built from the first matching row, or null when no row has this UDN; the
     * finally block closes the cursor on both returns.
     */
    public UpnpDevice getDeviceFromDB(UDN udn) {
        DeviceCursorWrapper cursor = queryDevices(
                "udn = ?",
                new String[] {udn.getIdentifierString()}
        );
        try {
            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();
            return cursor.getDevice();
        } finally {
            cursor.close();
        }
    }

    /**
     * Linear scan of the in-memory list; returns the first device whose UDN equals the argument,
     * or null.
     */
    public UpnpDevice getDevice(UDN udn) {
        for (UpnpDevice device: mDevices) {
            if (device.getDevUDN().equals(udn)) {
                return device;
            }
        }
        return null;
    }

    public void updateDeviceInDB(UpnpDevice d) {
        String udnString = d.getDevUDN().getIdentifierString();
        ContentValues values = getContentValues(d);

        // Updates only rows matching the UDN; if none exists, zero rows change and nothing is
        // inserted.
        mDatabase.update(DeviceDBSchema.DeviceTable.NAME, values,
                "udn = ?",
                new String[] {udnString});
    }

    /**
     * The caller owns the returned wrapper and must close it, as the constructor and
     * getDeviceFromDB do in their finally blocks.
     */
    private DeviceCursorWrapper queryDevices(String whereClause, String[] whereArgs) {
        Cursor cursor = mDatabase.query(
                DeviceDBSchema.DeviceTable.NAME,
                null, // 모든 컬럼
                whereClause,
                whereArgs,
                null, // group by
                null, // having
                null // order by
        );
        return new DeviceCursorWrapper(cursor);
    }

}
