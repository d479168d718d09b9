package com.pelvenor.lot.wemocontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.types.UDN;

import standin.wemo.StandInNetwork;
import standin.wemo.StandInWemo;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    private final StandInWemo lamp = new StandInWemo("controllee", "Kitchen lamp", "94103E000001", "221501K0100001", "HomeNet");
    private final StandInWemo dimmer = new StandInWemo("dimmer", "Hall dimmer", "94103E000002", "221501K0100002", "HomeNet");
    private final StandInWemo sensor = new StandInWemo("sensor", "Porch sensor", "94103E000003", "221501K0100003", "HomeNet");
    private StandInNetwork network;
    private ServiceController<ControllerUpnpService> service;
    private ActivityController<WemoControllerActivity> app;
    private RecyclerView grid;

    @Before
    public void startApp() throws Exception {
        Host.newProcess();
        lamp.basicEvent.setBinaryState(true);
        network = new StandInNetwork(lamp, dimmer, sensor);
        service = Host.startUpnpService();
        Host.connectWifi("HomeNet");
        app = Robolectric.buildActivity(WemoControllerActivity.class).setup();
        grid = app.get().findViewById(R.id.fragment_wemo_controller_recycler_view);
    }

    @After
    public void stop() {
        app.pause().stop().destroy();
        service.destroy();
        network.close();
    }

    private void waitForAll() {
        Host.waitFor("the stand-ins listed", 20000, () -> Host.row(grid, "Kitchen lamp") != null
                && Host.row(grid, "Hall dimmer") != null && Host.row(grid, "Porch sensor") != null);
    }

    private static ToggleButton toggle(View row) {
        return row.findViewById(R.id.fragment_device_item_image_view);
    }

    @Test
    public void homeListsStandInsWithNameHostStateAndIcon() {
        waitForAll();
        Host.waitFor("the lamp on, at its host", 10000, () -> {
            View row = Host.row(grid, "Kitchen lamp");
            return toggle(row).isChecked() && Host.text(row, R.id.device_description).equals("10.10.0.1");
        });
        assertFalse(toggle(Host.row(grid, "Porch sensor")).isChecked());
        File icon = new File(app.get().getFilesDir(), "ICON_" + lamp.udn.getIdentifierString() + ".png");
        Host.waitFor("the lamp's icon", 10000, icon::exists);
    }

    @Test
    public void dashboardListsStoredDeviceNotOnline() {
        app.pause().stop().destroy();
        DeviceLab.get(RuntimeEnvironment.getApplication()).addDevice(new UpnpDevice(new UDN("Socket-1_0-OLD"),
                "Garage lamp", "HomeNet", "socket", "OLD", "model", "maker"));
        app = Robolectric.buildActivity(WemoControllerActivity.class).setup();
        grid = app.get().findViewById(R.id.fragment_wemo_controller_recycler_view);
        assertNull(Host.row(grid, "Garage lamp"));

        ((BottomNavigationView) app.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        View row = Host.row(grid, "Garage lamp");
        assertEquals("not found yet...", Host.text(row, R.id.device_description));
        toggle(row).performClick();
        assertFalse(toggle(row).isChecked());
    }

    @Test
    public void foundDevicesAreBackFromTheDatabase() {
        waitForAll();
        DeviceLab.get(app.get()).destroy();
        List<UpnpDevice> stored = DeviceLab.get(app.get()).getDevices();
        UpnpDevice back = stored.get(stored.indexOf(new UpnpDevice(dimmer.udn, null, null, null, null, null, null)));
        assertEquals("Hall dimmer", back.getDevName());
        assertEquals("dimmer", back.getType());
        assertEquals("HomeNet", back.getSSID());
        assertEquals("221501K0100002", back.getSerial());
        assertFalse(back.isDiscovered());
        assertEquals(3, DeviceLab.get(app.get()).getDeviceOnAP("homenet").size());
    }

    @Test
    public void refreshFindsThemAgain() {
        waitForAll();
        AndroidUpnpService binder = (AndroidUpnpService) service.get().onBind(null);
        Host.waitFor("the registry filled", 20000, () -> binder.get().getRegistry().getRemoteDevices().size() == 3);
        shadowOf(app.get()).clickMenuItem(R.id.menu_item_refresh);
        assertEquals("Refresh", ShadowToast.getTextOfLatestToast());
        assertEquals(0, binder.get().getRegistry().getRemoteDevices().size());
        Host.waitFor("the registry to fill again", 20000, () -> binder.get().getRegistry().getRemoteDevices().size() == 3);
        waitForAll();
    }

    @Test
    public void wifiChangeClearsTheListAndSearchesAgain() throws Exception {
        waitForAll();
        try (MulticastSocket ssdp = new MulticastSocket(1900)) {
            ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
            ssdp.setSoTimeout(10000);
            Host.connectWifi("OtherNet");
            app.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.waitFor("the list cleared", 5000, () -> grid.getAdapter().getItemCount() == 0);
            byte[] buffer = new byte[2048];
            String message;
            do {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
            } while (!message.startsWith("M-SEARCH"));
        }
    }
}
