package com.pelvenor.lot.wemocontroller;

import android.view.View;

import org.junit.Test;

/**
 * The start (README): the launcher activity as Android starts it, on a home Wi-Fi beside three
 * stand-in devices; prints what its main screen lists.
 */
public class MainScreen extends WithStandIns {

    @Test
    public void start() {
        waitForAll();
        Host.waitFor("the lamp's state", 10000, () -> toggle(Host.row(grid, "Kitchen lamp")).isChecked());

        System.out.println("\n" + app.get().getTitle() + " - home tab");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            System.out.printf("  %-14s %-12s %s%n", Host.text(row, R.id.device_friendly_name),
                    Host.text(row, R.id.device_description), toggle(row).isChecked() ? "ON" : "OFF");
        }
        System.out.println();
    }
}
