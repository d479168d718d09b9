package com.pelvenor.lot.wemocontroller;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import org.jupnp.model.types.UDN;

import standin.wemo.StandInNetwork;
import standin.wemo.StandInWemo;

/** The app started on a home Wi-Fi beside a stand-in switch (on), dimmer and motion sensor. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStandIns {

    protected final StandInWemo lamp = new StandInWemo("controllee", "Kitchen lamp", "94103E000001", "221501K0100001", "HomeNet");
    protected final StandInWemo dimmer = new StandInWemo("dimmer", "Hall dimmer", "94103E000002", "221501K0100002", "HomeNet");
    protected final StandInWemo sensor = new StandInWemo("sensor", "Porch sensor", "94103E000003", "221501K0100003", "HomeNet");
    protected StandInNetwork network;
    protected ServiceController<ControllerUpnpService> service;
    protected ActivityController<WemoControllerActivity> app;
    protected RecyclerView grid;

    @Before
    public void startApp() throws Exception {
        Host.newProcess();
        lamp.basicEvent.setBinaryState(true);
        network = new StandInNetwork(standIns());
        service = Host.startUpnpService();
        Host.connectWifi(phoneSsid());
        app = Robolectric.buildActivity(WemoControllerActivity.class).setup();
        grid = app.get().findViewById(R.id.fragment_wemo_controller_recycler_view);
    }

    protected String phoneSsid() {
        return "HomeNet";
    }

    protected StandInWemo[] standIns() {
        return new StandInWemo[]{lamp, dimmer, sensor};
    }

    /**
     * The stand-ins go first, so that none is found again after the app's onPause clears them;
     * the app's UPnP service always stops, or the next test's would not get its event callbacks.
     */
    @After
    public void stop() {
        try {
            network.close();
            // what the app hears of their leaving it handles while it is still on screen
            Host.settle(500);
            app.pause().stop().destroy();
        } finally {
            service.destroy();
        }
    }

    /** Waits until the three stand-ins are listed with their host, their descriptions read. */
    protected void waitForAll() {
        Host.waitFor("the stand-ins listed", 20000, () -> listed("Kitchen lamp") && listed("Hall dimmer") && listed("Porch sensor"));
    }

    private boolean listed(String name) {
        View row = Host.row(grid, name);
        return row != null && Host.text(row, R.id.device_description).startsWith("10.10.0.1");
    }

    /** A device stored by an earlier session and not online now, on the dashboard tab. */
    protected void showStoredDeviceOnDashboard(String name) {
        DeviceLab.get(app.get()).addDevice(new UpnpDevice(new UDN("Socket-1_0-OLD"),
                name, "HomeNet", "socket", "OLD", "model", "maker"));
        ((BottomNavigationView) app.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
    }

    protected static ToggleButton toggle(View row) {
        return row.findViewById(R.id.fragment_device_item_image_view);
    }
}
