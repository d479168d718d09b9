/*
 * Names the Devices table and its columns in one place for DeviceBaseHelper's create statement and
 * DeviceCursorWrapper's reads, so changing a name here changes both.
 */
package com.pelvenor.lot.wemocontroller.database;

public class DeviceDBSchema {
    public static final class DeviceTable {
        /**
         * This is the table name and is separate from Cols.NAME, which is the device-name column.
         */
        public static final String NAME = "Devices";

        public static final class Cols {
            public static final String UDN = "udn";
            public static final String NAME = "name";
            public static final String SSID = "ssid";
            public static final String TYPE = "type";
            public static final String SERIAL = "serial";
            public static final String MODEL = "model";
            public static final String MANUFACTURER = "manufacturer";
        }
    }
}
