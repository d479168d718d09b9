/*
 * Stand-in for Cling's Android module (served by no registry): sends java.util.logging records
 * to android.util.Log.
 */
package org.fourthline.cling.android;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Logs each record's formatted message under its logger name, or "jupnp", at a priority mapped
 * from its level.
 */
public class FixedAndroidLogHandler extends Handler {

    private final SimpleFormatter formatter = new SimpleFormatter();

    @Override
    public void publish(LogRecord record) {
        int level = record.getLevel().intValue();
        int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                : level >= Level.WARNING.intValue() ? Log.WARN
                : level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
        String tag = record.getLoggerName() == null ? "jupnp" : record.getLoggerName();
        Log.println(priority, tag, formatter.formatMessage(record));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
