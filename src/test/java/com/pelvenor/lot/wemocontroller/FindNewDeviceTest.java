/*
 * Robolectric tests of the find-new-device flow, run with no StandInWemo devices. scanFinds plants
 * Wi-Fi scan results in the shadow WifiManager; the menu item, or a FindNewDialog built directly,
 * then shows an AlertDialog chooser of the access points it accepts as new devices. Choosing one
 * shows a progress dialog while the phone joins it, and the progress closes once a
 * CONNECTIVITY_ACTION broadcast finds the chosen network connected. Afterwards no receiver of
 * FindNewDialog may stay registered.
 */
package com.pelvenor.lot.wemocontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvenor.lot.wemocontroller.setuphelper.FindNewDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.List;

import standin.wemo.StandInWemo;

public class FindNewDeviceTest extends WithStandIns {

    @Override
    protected StandInWemo[] standIns() {
        // An empty array overrides WithStandIns' three devices, so no device answers on the
        // network in these tests.
        return new StandInWemo[0];
    }

    private WifiManager wifi() {
        return (WifiManager) app.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The next Wi-Fi scan finds these access points. */
    private void scanFinds(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Each result gets its own BSSID, ending in its index from 0, and all share the same
            // WPA2 capabilities, -50 dBm level and 2412 MHz frequency.
            results.add(ShadowScanResult.newInstance(ssid, "94:10:3e:00:00:0" + results.size(), "[WPA2-PSK-CCMP]", -50, 2412));
        }
        shadowOf(wifi()).setScanResults(results);
    }

    /** Find new device from the menu, with a scan that finds these access points. */
    private AlertDialog findNewDevice(String... ssids) {
        scanFinds(ssids);
        shadowOf(app.get()).clickMenuItem(R.id.menu_item_find_new);
        // The chooser appears only after the scan results have been read, so the test waits for it
        // on the main looper.
        Host.waitFor("the chooser", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void chooserListsWemoAccessPointsAndSetupJoinsOne() {
        // A configuration already saved for WeMo.Switch.2B7 lets the test check that setup enables
        // that saved network's id.
        WifiConfiguration known = new WifiConfiguration();
        known.SSID = "\"WeMo.Switch.2B7\"";
        int networkId = wifi().addNetwork(known);

        AlertDialog chooser = findNewDevice("HomeNet", "Wemo.Mini.1A2", "wemo.other", "WeMo.Switch.2B7");
        ListView list = chooser.getListView();
        // Only two of the four SSIDs are listed, in scan order: HomeNet and wemo.other are left
        // out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Wemo.Mini.1A2", list.getAdapter().getItem(0));
        assertEquals("WeMo.Switch.2B7", list.getAdapter().getItem(1));
        // The click on position 1 chooses WeMo.Switch.2B7 before the positive button is pressed.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the progress", 5000, () -> ShadowDialog.getLatestDialog() != chooser);
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());

        // Setup enables the saved network's id and opens the system Wi-Fi picker with
        // ACTION_PICK_WIFI_NETWORK.
        assertEquals(networkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(app.get()).getNextStartedActivity().getAction());

        Host.connectWifi("WeMo.Switch.2B7");
        // This broadcast carries no EXTRA_EXTRA_INFO; Host.connectWifi has made WeMo.Switch.2B7
        // the active network, with its quoted SSID as extra info.
        app.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor("the progress closed", 5000, () -> !connecting.isShowing());
    }

    @Test
    public void dialogFormWaitsForTheChosenAccessPoint() {
        scanFinds("HomeNet", "Wemo.Mini.1A2");
        new FindNewDialog(app.get());
        Host.waitFor("the chooser", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // a later scan, as the system makes now and then, leaves the chooser as it is
        app.get().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(chooser, ShadowDialog.getLatestDialog());
        // The later scan broadcast neither replaces the chooser nor changes its single entry,
        // Wemo.Mini.1A2.
        assertEquals(1, chooser.getListView().getAdapter().getCount());

        // No item is clicked before the positive button; the later connection to Wemo.Mini.1A2 is
        // what closes the progress.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertFalse(chooser.isShowing());
        assertTrue(connecting.isShowing());

        Host.connectWifi("Wemo.Mini.1A2");
        // This broadcast carries the quoted SSID as EXTRA_EXTRA_INFO, as Android gives it.
        app.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_EXTRA_INFO, "\"Wemo.Mini.1A2\""));
        Host.waitFor("the progress closed", 5000, () -> !connecting.isShowing());
        Host.assertNoReceiverOf(FindNewDialog.class);
    }

    @Test
    public void noWemoAccessPointSaysSo() {
        AlertDialog dialog = findNewDevice("HomeNet", "Neighbour");
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        // A scan with no SSID the chooser accepts gives a dialog titled "No new device Found".
        assertEquals("No new device Found", title.getText().toString());
    }
}
