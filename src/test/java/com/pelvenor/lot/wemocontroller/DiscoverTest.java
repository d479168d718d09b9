/*
 * Robolectric tests of finding devices over UPnP and keeping them: the home grid lists the three
 * StandInWemo devices with their state and icon, IconDownloader drops withdrawn requests, the
 * dashboard shows a stored device that is not online, DeviceLab reads devices back from its
 * database, and refresh and a Wi-Fi change start a new search. Discovery runs in the app's
 * ControllerUpnpService, bound through Host, so tests reach its registry through the
 * AndroidUpnpService binder from onBind, and wait on the main looper for results.
 */
package com.pelvenor.lot.wemocontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;


public class DiscoverTest extends WithStandIns {

    @Test
    public void homeListsStandInsWithNameHostStateAndIcon() {
        waitForAll();
        Host.waitFor("the lamp on", 10000, () -> toggle(Host.row(grid, "Kitchen lamp")).isChecked());
        assertFalse(toggle(Host.row(grid, "Porch sensor")).isChecked());
        // The app saves each device's icon in its files directory as "ICON_", then the UDN's
        // identifier string, then ".png".
        File icon = new File(app.get().getFilesDir(), "ICON_" + lamp.udn.getIdentifierString() + ".png");
        Host.waitFor("the lamp's icon", 10000, icon::exists);

        // a null URL withdraws the target's pending request: only the next target's icon comes
        List<String> delivered = new ArrayList<>();
        // Deliveries go through a Handler on the main looper, so the listener runs while
        // Host.waitFor idles it; before queueing, the test waits until the downloader's thread has
        // set its private mRequestHandler, read by reflection.
        IconDownloader<String> downloader = new IconDownloader<>(new Handler(Looper.getMainLooper()));
        downloader.setIconDownloaderListener((target, bitmap) -> delivered.add(target));
        downloader.start();
        Host.waitFor("the downloader's looper", 5000, () -> ReflectionHelpers.getField(downloader, "mRequestHandler") != null);
        DeviceLab lab = DeviceLab.get(app.get());
        downloader.queueIcon("lamp", lab.getDevice(lamp.udn).getIconURL());
        downloader.queueIcon("lamp", null);
        downloader.queueIcon("dimmer", lab.getDevice(dimmer.udn).getIconURL());
        Host.waitFor("the dimmer's icon", 10000, () -> delivered.contains("dimmer"));
        downloader.quit();
        // A single delivery, for "dimmer", shows that the withdrawn lamp request never produced a
        // bitmap.
        assertEquals(Collections.singletonList("dimmer"), delivered);
    }

    @Test
    public void dashboardListsStoredDeviceNotOnline() {
        showStoredDeviceOnDashboard("Garage lamp");
        View row = Host.row(grid, "Garage lamp");
        // A stored device not found on the network reads "not found yet..." and its toggle stays
        // unchecked after a click.
        assertEquals("not found yet...", Host.text(row, R.id.device_description));
        toggle(row).performClick();
        assertFalse(toggle(row).isChecked());
    }

    @Test
    public void foundDevicesAreBackFromTheDatabase() {
        waitForAll();
        // After destroy() the next DeviceLab.get reads back what discovery stored in the database.
        DeviceLab.get(app.get()).destroy();
        List<UpnpDevice> stored = DeviceLab.get(app.get()).getDevices();
        // indexOf is given a UpnpDevice holding only the dimmer's UDN, with every other field
        // null.
        UpnpDevice back = stored.get(stored.indexOf(new UpnpDevice(dimmer.udn, null, null, null, null, null, null)));
        assertEquals("Hall dimmer", back.getDevName());
        assertEquals("dimmer", back.getType());
        assertEquals("HomeNet", back.getSSID());
        assertEquals("221501K0100002", back.getSerial());
        // Read back from the database, a device is not marked discovered.
        assertFalse(back.isDiscovered());
        // The SSID lookup is given "homenet" in lower case while the devices were stored with
        // "HomeNet", and all three match.
        assertEquals(3, DeviceLab.get(app.get()).getDeviceOnAP("homenet").size());
    }

    @Test
    public void refreshFindsThemAgain() {
        waitForAll();
        AndroidUpnpService binder = (AndroidUpnpService) service.get().onBind(null);
        Host.waitFor("the registry filled", 20000, () -> binder.get().getRegistry().getRemoteDevices().size() == 3);
        shadowOf(app.get()).clickMenuItem(R.id.menu_item_refresh);
        assertEquals("Refresh", ShadowToast.getTextOfLatestToast());
        // Refresh empties the registry at once and shows the "Refresh" toast before the search
        // fills it again.
        assertEquals(0, binder.get().getRegistry().getRemoteDevices().size());
        Host.waitFor("the registry to fill again", 20000, () -> binder.get().getRegistry().getRemoteDevices().size() == 3);
        waitForAll();
    }

    @Test
    public void wifiChangeClearsTheListAndSearchesAgain() throws Exception {
        waitForAll();
        // The test joins the SSDP multicast group on port 1900 itself to see the app's search;
        // with setSoTimeout, receive throws after 10 s instead of blocking forever if nothing
        // arrives.
        try (MulticastSocket ssdp = new MulticastSocket(1900)) {
            ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
            ssdp.setSoTimeout(10000);
            Host.connectWifi("OtherNet");
            app.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Connecting to OtherNet and broadcasting CONNECTIVITY_ACTION makes the app empty its
            // grid before searching.
            Host.waitFor("the list cleared", 5000, () -> grid.getAdapter().getItemCount() == 0);
            byte[] buffer = new byte[2048];
            String message;
            // Other SSDP messages can arrive first, so packets are read until one starts with
            // "M-SEARCH".
            do {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
            } while (!message.startsWith("M-SEARCH"));
        }
    }
}
