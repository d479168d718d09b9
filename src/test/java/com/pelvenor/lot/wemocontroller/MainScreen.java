package com.pelvenor.lot.wemocontroller;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.wemo.StandInNetwork;
import standin.wemo.StandInWemo;

/**
 * The start (README): the launcher activity as Android starts it, on a home Wi-Fi beside three
 * stand-in devices; prints what its main screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreen {

    @Test
    public void start() throws Exception {
        StandInWemo lamp = new StandInWemo("controllee", "Kitchen lamp", "94103E000001", "221501K0100001", "HomeNet");
        lamp.basicEvent.setBinaryState(true);
        try (StandInNetwork network = new StandInNetwork(lamp,
                new StandInWemo("dimmer", "Hall dimmer", "94103E000002", "221501K0100002", "HomeNet"),
                new StandInWemo("sensor", "Porch sensor", "94103E000003", "221501K0100003", "HomeNet"))) {
            Host.startUpnpService();
            Host.connectWifi("HomeNet");
            ActivityController<WemoControllerActivity> app =
                    Robolectric.buildActivity(WemoControllerActivity.class).setup();
            RecyclerView grid = app.get().findViewById(R.id.fragment_wemo_controller_recycler_view);
            Host.waitFor("the devices", 30000, () -> Host.row(grid, "Kitchen lamp") != null
                    && Host.row(grid, "Hall dimmer") != null && Host.row(grid, "Porch sensor") != null);
            Host.waitFor("the lamp's state", 10000, () -> ((ToggleButton) Host.row(grid, "Kitchen lamp")
                    .findViewById(R.id.fragment_device_item_image_view)).isChecked());

            System.out.println("\n" + app.get().getTitle() + " - home tab");
            for (int i = 0; i < grid.getChildCount(); i++) {
                View row = grid.getChildAt(i);
                ToggleButton toggle = row.findViewById(R.id.fragment_device_item_image_view);
                System.out.printf("  %-14s %-12s %s%n", Host.text(row, R.id.device_friendly_name),
                        Host.text(row, R.id.device_description), toggle.isChecked() ? "ON" : "OFF");
            }
            System.out.println();
        }
    }
}
