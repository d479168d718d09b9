/*
 * Turns the cursor's current row of the Devices table into an UpnpDevice, looking up each column
 * by its DeviceDBSchema name rather than by its position.
 */
package com.pelvenor.lot.wemocontroller.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.pelvenor.lot.wemocontroller.UpnpDevice;

import org.jupnp.model.types.UDN;

public class DeviceCursorWrapper extends CursorWrapper {
    public DeviceCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * The caller must first move the cursor onto a row. Each call builds a new UpnpDevice from
     * that row.
     */
    public UpnpDevice getDevice() {
        String udnString = getString(getColumnIndex(DeviceDBSchema.DeviceTable.Cols.UDN));
        String nameString = getString(getColumnIndex(DeviceDBSchema.DeviceTable.Cols.NAME));
        String ssidString = getString(getColumnIndex(DeviceDBSchema.DeviceTable.Cols.SSID));

        UDN udn = new UDN(udnString);
        String typeString = getString(getColumnIndex(DeviceDBSchema.DeviceTable.Cols.TYPE));
        String serialString = getString(getColumnIndex(DeviceDBSchema.DeviceTable.Cols.SERIAL));
        String modelString = getString(getColumnIndex(DeviceDBSchema.DeviceTable.Cols.MODEL));
        String manufacturerString = getString(getColumnIndex(DeviceDBSchema.DeviceTable.Cols.MANUFACTURER));

        // All the fields after the UDN are Strings, so this argument order must match the
        // constructor's parameter order, or values land in the wrong fields without any error.
        return new UpnpDevice(udn, nameString, ssidString, typeString, serialString, modelString, manufacturerString);
    }
}
