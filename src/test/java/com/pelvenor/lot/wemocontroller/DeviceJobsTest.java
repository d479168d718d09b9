/*
 * Robolectric tests of what a user does with a listed device: switching it, seeing changes made at
 * the device itself, opening its details with a long press, renaming it and setting a dimmer's
 * level. Each test starts from WithStandIns' setup, with the app running beside the StandInWemo
 * devices lamp, dimmer and sensor, and most first wait until all three rows are listed. Actions go
 * through the grid's row views and their toggle, and results are checked both on the StandInWemo's
 * basicEvent state and on the row, after Host.waitFor has run the main looper until the app's
 * asynchronous UPnP callbacks arrive.
 */
package com.pelvenor.lot.wemocontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;


public class DeviceJobsTest extends WithStandIns {

    /**
     * Long-clicks the named row's toggle, checks that the app asked Android to start
     * WemoDeviceDetailActivity, and builds that activity from the recorded intent so its extras
     * reach the detail screen; Robolectric only records the start, so setup() is what runs the
     * activity up to resumed.
     */
    private ActivityController<WemoDeviceDetailActivity> details(String name) {
        toggle(Host.row(grid, name)).performLongClick();
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(WemoDeviceDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WemoDeviceDetailActivity.class, intent).setup();
    }

    @Test
    public void toggleSwitchesTheDeviceAndShowsItsConfirmedState() {
        waitForAll();
        // The lamp is switched on in setup, so its toggle shows checked only once the state read
        // from the device has reached the list.
        Host.waitFor("the lamp shown on", 10000, () -> toggle(Host.row(grid, "Kitchen lamp")).isChecked());

        toggle(Host.row(grid, "Kitchen lamp")).performClick();
        // Both conditions must hold: the device's binary state has changed and the toggle shows
        // it, so the toggle follows the state the device confirms.
        Host.waitFor("the lamp off", 10000, () -> lamp.basicEvent.getBinaryState().equals("0")
                && !toggle(Host.row(grid, "Kitchen lamp")).isChecked());
        toggle(Host.row(grid, "Kitchen lamp")).performClick();
        Host.waitFor("the lamp on again", 10000, () -> lamp.basicEvent.getBinaryState().equals("1")
                && toggle(Host.row(grid, "Kitchen lamp")).isChecked());

        // Checked at once with no wait: a click on the sensor's toggle leaves it unchecked and the
        // sensor still reports "0".
        toggle(Host.row(grid, "Porch sensor")).performClick();
        assertFalse(toggle(Host.row(grid, "Porch sensor")).isChecked());
        assertEquals("0", sensor.basicEvent.getBinaryState());
    }

    @Test
    public void changesAtTheDeviceReachTheList() {
        waitForAll();
        Host.waitFor("the lamp shown on", 10000, () -> toggle(Host.row(grid, "Kitchen lamp")).isChecked());
        // A state change made at the StandInWemo reaches the app as a UPnP event, and the row must
        // follow with no click.
        lamp.basicEvent.setBinaryState(false);
        Host.waitFor("the lamp's toggle off", 10000, () -> !toggle(Host.row(grid, "Kitchen lamp")).isChecked());

        sensor.basicEvent.setBinaryState(true);
        Host.waitFor("motion shown", 10000, () -> Host.text(Host.row(grid, "Porch sensor"), R.id.device_description).equals("Motion detected!"));
        TextView description = Host.row(grid, "Porch sensor").findViewById(R.id.device_description);
        assertEquals(Color.RED, description.getCurrentTextColor());
        sensor.basicEvent.setBinaryState(false);
        Host.waitFor("motion cleared", 10000, () -> Host.text(Host.row(grid, "Porch sensor"), R.id.device_description).equals("10.10.0.1"));
        assertFalse(Color.RED == description.getCurrentTextColor());

        dimmer.basicEvent.setBrightness(40);
        Host.waitFor("the dimmer's level", 10000, () -> Host.text(Host.row(grid, "Hall dimmer"), R.id.device_description).equals("10.10.0.1 : 40%"));
    }

    @Test
    public void longPressShowsDetailsAndUpClosesThem() {
        waitForAll();
        // a long press held on a device that is off opens its details and leaves it off
        ToggleButton dimmerToggle = toggle(Host.row(grid, "Hall dimmer"));
        // Touches are dispatched by hand, not with performLongClick, so that the ACTION_UP after
        // the long press is also delivered; idling the looper for getLongPressTimeout() plus 100
        // ms fires the long press first. The dimmer starts off, so its staying unchecked shows
        // that the release did not count as a click.
        long down = SystemClock.uptimeMillis();
        dimmerToggle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        dimmerToggle.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WemoDeviceDetailActivity.class.getName(), shadowOf(app.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dimmerToggle.isChecked());

        // The detail screen shows the icon bitmap kept in DeviceLab's record, so the test waits
        // until the lamp's record holds one before opening details.
        Host.waitFor("the icon kept", 10000, () -> DeviceLab.get(app.get()).getDevice(lamp.udn).getIconBitmap() != null);
        ActivityController<WemoDeviceDetailActivity> details = details("Kitchen lamp");
        View v = details.get().findViewById(R.id.fragment_container);

        assertNotNull(((BitmapDrawable) ((ImageView) v.findViewById(R.id.device_icon_imageView)).getDrawable()).getBitmap());
        assertEquals("Kitchen lamp", Host.text(v, R.id.device_friendly_name));
        assertEquals("socket", Host.text(v, R.id.device_type_textview));
        assertEquals("221501K0100001", Host.text(v, R.id.device_serial_textview));
        assertEquals("Stand-in Wemo controllee", Host.text(v, R.id.device_model_textview));
        assertEquals("HomeNet", Host.text(v, R.id.device_ssid_textview));
        assertEquals("Belkin International Inc.", Host.text(v, R.id.device_manufacturer_detail_textView));
        assertEquals("Kitchen lamp", details.get().getSupportActionBar().getSubtitle());
        // The brightness field is invisible for a socket, while for the dimmer it is visible, as
        // doneOnTheBrightnessDimsTheDimmer checks.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.device_dim_level_editbox).getVisibility());

        // The action bar's home item finishes the detail activity.
        shadowOf(details.get()).clickMenuItem(android.R.id.home);
        assertTrue(details.get().isFinishing());
    }

    @Test
    public void aDeviceNotOnlineCantBeRenamed() {
        showStoredDeviceOnDashboard("Garage lamp");
        // Garage lamp exists only in DeviceLab and is not online, so its name shows but its name
        // field is disabled.
        EditText name = details("Garage lamp").get().findViewById(R.id.device_friendly_name);
        assertEquals("Garage lamp", name.getText().toString());
        assertFalse(name.isEnabled());
    }

    @Test
    public void doneOnTheNameRenamesTheDevice() {
        waitForAll();
        EditText name = details("Kitchen lamp").get().findViewById(R.id.device_friendly_name);
        name.setText("Desk lamp");
        // Done on the name field sends the new name to the device; the list shows it only once a
        // refresh has found the device again, hence the longer 20-second wait.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.waitFor("the stand-in renamed", 10000, () -> lamp.getName().equals("Desk lamp"));

        shadowOf(app.get()).clickMenuItem(R.id.menu_item_refresh);
        Host.waitFor("the new name listed", 20000, () -> Host.row(grid, "Desk lamp") != null);
    }

    @Test
    public void doneOnTheBrightnessDimsTheDimmer() {
        waitForAll();
        EditText level = details("Hall dimmer").get().findViewById(R.id.device_dim_level_editbox);
        assertEquals(View.VISIBLE, level.getVisibility());
        level.setText("75");
        level.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.waitFor("the dimmer at 75", 10000, () -> dimmer.basicEvent.getBrightness().equals("75"));

        // The field takes no third digit, so appending 5 leaves "75".
        level.append("5");
        assertEquals("75", level.getText().toString());
        // Done on an empty field sends no new level: the dimmer stays at 75, the level the row
        // reports.
        level.setText("");
        level.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.waitFor("the list told", 10000, () -> Host.text(Host.row(grid, "Hall dimmer"), R.id.device_description).equals("10.10.0.1 : 75%"));
        assertEquals("75", dimmer.basicEvent.getBrightness());
    }
}
