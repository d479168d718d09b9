package com.pelvenor.lot.wemocontroller.setuphelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvenor.lot.wemocontroller.Host;
import com.pelvenor.lot.wemocontroller.R;
import com.pelvenor.lot.wemocontroller.WithStandIns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.wemo.StandInWemo;

public class DeviceSetupTest extends WithStandIns {

    private final StandInWemo mini = new StandInWemo("controllee", "Wemo Mini", "94103E0A1B2C", "221517K0101A2B", "WeMo.Mini.1A2");
    private ActivityController<DeviceSetupActivity> setup;
    private ListView list;

    @Override
    protected String phoneSsid() {
        return "WeMo.Mini.1A2";
    }

    @Override
    protected StandInWemo[] standIns() {
        mini.addAccessPoint("HomeNet", 6, 90, "WPA2PSK/AES", "secret-pass");
        mini.addAccessPoint("Neighbour", 11, 30, "WPA2PSK/TKIPAES", "their-pass");
        mini.addAccessPoint("Cafe", 1, 10, "OPEN/NONE", "");
        return new StandInWemo[]{mini};
    }

    /** The setup screen that the main screen opens once it finds the device on its setup network. */
    private void openSetup() {
        Intent[] started = new Intent[1];
        Host.waitFor("the setup screen", 20000, () -> {
            Intent intent = shadowOf(app.get()).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(DeviceSetupActivity.class.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        setup = Robolectric.buildActivity(DeviceSetupActivity.class, started[0]).setup();
        list = setup.get().findViewById(android.R.id.list);
        Host.waitFor("the access points", 20000, () -> list.getAdapter().getCount() == 3);
    }

    private int level(int position) {
        ImageView icon = list.getAdapter().getView(position, null, list).findViewById(R.id.wifi_image);
        return icon.getDrawable().getLevel();
    }

    /** Taps the first access point: its password dialog. */
    private AlertDialog passwordDialog() {
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private AlertDialog enterPassword(String password) {
        AlertDialog dialog = passwordDialog();
        EditText field = dialog.findViewById(R.id.wifi_password);
        field.setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void listsTheDeviceAccessPointsWithTheirSignalAndRefreshes() {
        openSetup();
        assertEquals("HomeNet", list.getAdapter().getItem(0).toString());
        assertEquals("Neighbour", list.getAdapter().getItem(1).toString());
        assertEquals("Cafe", list.getAdapter().getItem(2).toString());
        assertEquals(3, level(0));
        assertEquals(1, level(1));
        assertEquals(0, level(2));

        mini.addAccessPoint("Attic", 3, 100, "WPA2PSK/AES", "attic-pass");
        DeviceSetupFragment fragment = (DeviceSetupFragment) setup.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(fragment.getSwipeRefreshLayout(), "mListener").onRefresh();
        Host.waitFor("the new access point", 20000, () -> list.getAdapter().getCount() == 4);
        assertEquals("Attic", list.getAdapter().getItem(3).toString());
        assertEquals(4, level(3));
    }

    @Test
    public void rightPasswordConnectsTheDeviceAndClosesSetup() {
        openSetup();
        AlertDialog dialog = passwordDialog();
        EditText field = dialog.findViewById(R.id.wifi_password);
        CheckBox show = dialog.findViewById(R.id.showpassword_checkBox);
        show.performClick();
        assertTrue(field.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        show.performClick();
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        dialog.dismiss();

        enterPassword("secret-pass");
        Host.waitFor("setup closed", 20000, () -> mini.wifiSetup.closed && setup.get().isFinishing());
        assertEquals("1", mini.wifiSetup.joined);
    }

    @Test
    public void wrongPasswordSaysInvalidKey() {
        openSetup();
        AlertDialog passwordDialog = enterPassword("not-the-pass");
        Host.waitFor("the invalid key dialog", 20000, () -> ShadowDialog.getLatestDialog() != passwordDialog
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Invalid key", title.getText().toString());
        assertEquals("2", mini.wifiSetup.joined);
        assertFalse(mini.wifiSetup.closed);
    }
}
