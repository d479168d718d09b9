/*
 * Checks under Robolectric that PollAPService schedules a repeating alarm aimed at itself and can
 * cancel it, and that each alarm-driven run scans Wi-Fi and logs only the Wemo access point. Both
 * tests read the shadow of the same Application's alarm manager. The second test feeds fake scan
 * results, then twice fires the next scheduled alarm, builds the service from the intent that
 * firing started, runs it, and drains the main looper.
 */
package com.pelvenor.lot.wemocontroller.setuphelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pelvenor.lot.wemocontroller.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PollAPServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void alarmIsSetForTheServiceAndCancelled() {
        PollAPService.setServiceAlarm(app, true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // A repeating interval of 6000 ms, so one poll every six seconds.
        assertEquals(6000, alarm.getIntervalMs());
        assertEquals(PollAPService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        PollAPService.setServiceAlarm(app, false);
        // Cancelling must remove the alarm outright, so nothing is left to peek at.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void eachPollScansAndLogsTheWemoAccessPointsOnce() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // One ordinary network and one whose SSID starts with "Wemo."; only the second may show up
        // in the log.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2412),
                ShadowScanResult.newInstance("Wemo.Mini.1A2", "94:10:3e:00:00:01", "[ESS]", -50, 2437)));
        PollAPService.setServiceAlarm(app, true);
        // the alarm starts the service after the app's process is gone
        Host.newProcess();
        for (int poll = 0; poll < 2; poll++) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            // The started service is taken from the intent the fired alarm sent, and handleIntent
            // runs its work on this thread.
            Robolectric.buildIntentService(PollAPService.class, shadowOf(app).getNextStartedService())
                    .create().handleIntent();
            // Runs anything the poll posted to the main looper before the next poll or the log
            // check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two polls must give exactly two "Found" lines, each naming the Wemo network, so it is
        // logged once per poll and HomeNet never.
        assertEquals(2, ShadowLog.getLogsForTag("PollAPService").stream()
                .filter(log -> log.msg.startsWith("Found ")).peek(log -> assertEquals("Found Wemo.Mini.1A2", log.msg)).count());
    }
}
