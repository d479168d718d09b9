/*
 * Robolectric tests of setting up a new device. The phone starts on the device's own network,
 * WeMo.Mini.1A2, where the StandInWemo mini reports three access points it can join. The main
 * screen finds mini and starts DeviceSetupActivity for its UDN; openSetup builds that activity
 * from the recorded intent and waits until its list shows the three access points. Tapping one
 * opens a password dialog, and the outcome is read from mini.wifiSetup, whose joined holds the
 * value the device reports and whose closed tells whether setup was closed on it. After a wrong
 * key, the app rejoins the device's open network once the phone falls back to home.
 */
package com.pelvenor.lot.wemocontroller.setuphelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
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

import org.fourthline.cling.android.AndroidUpnpService;

import standin.wemo.StandInNetwork;
import standin.wemo.StandInWemo;

public class DeviceSetupTest extends WithStandIns {

    /**
     * Its third and fourth arguments are the same two strings that CryptoTest passes to Crypto.
     */
    private final StandInWemo mini = new StandInWemo("controllee", "Wemo Mini", "94103E0A1B2C", "221517K0101A2B", "WeMo.Mini.1A2");
    private ActivityController<DeviceSetupActivity> setup;
    private ListView list;

    @Override
    protected String phoneSsid() {
        return "WeMo.Mini.1A2";
    }

    @Override
    protected StandInWemo[] standIns() {
        // The third values, 90, 30 and 10, come back as the signal icon levels the list shows for
        // each access point.
        mini.addAccessPoint("HomeNet", 6, 90, "WPA2PSK/AES", "secret-pass");
        mini.addAccessPoint("Neighbour", 11, 30, "WPA2PSK/TKIPAES", "their-pass");
        mini.addAccessPoint("Cafe", 1, 10, "OPEN/NONE", "");
        return new StandInWemo[]{mini};
    }

    /** The setup screen that the main screen opens once it finds the device on its setup network. */
    private void openSetup() {
        // A one-element array carries the matching intent out of the lambda, which can't assign a
        // local; other started intents are taken and skipped, and only a DeviceSetupActivity
        // intent whose EXTRA_DEVICE_ID is mini's UDN ends the wait.
        Intent[] started = new Intent[1];
        Host.waitFor("the setup screen", 20000, () -> {
            Intent intent = shadowOf(app.get()).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(DeviceSetupActivity.class.getName())
                    && mini.udn.getIdentifierString().equals(intent.getStringExtra(DeviceSetupFragment.EXTRA_DEVICE_ID))) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        setup = Robolectric.buildActivity(DeviceSetupActivity.class, started[0]).setup();
        list = setup.get().findViewById(android.R.id.list);
        // The list fills only once the device has answered, so a second wait follows the
        // activity's setup.
        Host.waitFor("the access points", 20000, () -> list.getAdapter().getCount() == 3);
    }

    /** A swipe down on the setup screen's list. */
    private static void refresh(DeviceSetupActivity activity) {
        DeviceSetupFragment fragment = (DeviceSetupFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // The listener is read by reflection from SwipeRefreshLayout's private mListener and
        // called directly, as a finished swipe would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(fragment.getSwipeRefreshLayout(), "mListener").onRefresh();
    }

    private int level(int position) {
        // getView with a null convertView builds a fresh row, so the icon's level is the one the
        // adapter sets for that position.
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
        // a swipe before its device is found has nothing to ask
        ActivityController<DeviceSetupActivity> early = Robolectric.buildActivity(DeviceSetupActivity.class,
                DeviceSetupActivity.newInstance(app.get(), "Socket-1_0-NOTFOUNDYET")).setup();
        // This activity is for a UDN that is never found, so refresh has no device to ask and the
        // list stays empty; it is then torn down so it doesn't linger into the rest of the test.
        refresh(early.get());
        assertEquals(0, ((ListView) early.get().findViewById(android.R.id.list)).getAdapter().getCount());
        early.pause().stop().destroy();

        openSetup();
        assertEquals("HomeNet", list.getAdapter().getItem(0).toString());
        assertEquals("Neighbour", list.getAdapter().getItem(1).toString());
        assertEquals("Cafe", list.getAdapter().getItem(2).toString());
        // The list keeps the device's order, and each signal value maps to a level: 90 gives 3, 30
        // gives 1, 10 gives 0, and the later 100 gives 4.
        assertEquals(3, level(0));
        assertEquals(1, level(1));
        assertEquals(0, level(2));

        mini.addAccessPoint("Attic", 3, 100, "WPA2PSK/AES", "attic-pass");
        // A refresh asks the device again and picks up the access point added since, listed last.
        refresh(setup.get());
        Host.waitFor("the new access point", 20000, () -> list.getAdapter().getCount() == 4);
        assertEquals("Attic", list.getAdapter().getItem(3).toString());
        assertEquals(4, level(3));
    }

    @Test
    public void rightPasswordConnectsTheDeviceAndClosesSetup() throws Exception {
        openSetup();
        // another device found on the network meanwhile is not the one set up
        StandInWemo plug = new StandInWemo("controllee", "Other plug", "94103E0D4E5F", "221517K0104D5E", "WeMo.Plug.4D5");
        // try-with-resources closes the second network even when an assertion fails, before the
        // setup activity is torn down.
        try (StandInNetwork later = new StandInNetwork(plug)) {
            AndroidUpnpService binder = (AndroidUpnpService) service.get().onBind(null);
            Host.waitFor("the other device found", 20000, () -> binder.get().getRegistry().getRemoteDevice(plug.udn, true) != null);
            Host.settle(500);

            AlertDialog dialog = passwordDialog();
            EditText field = dialog.findViewById(R.id.wifi_password);
            CheckBox show = dialog.findViewById(R.id.showpassword_checkBox);
            // The show-password box switches the field to plain text, and the second click hides
            // it again.
            show.performClick();
            assertTrue(field.getTransformationMethod() instanceof HideReturnsTransformationMethod);
            show.performClick();
            assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
            dialog.dismiss();

            enterPassword("secret-pass");
            // Setup finishes only after mini's wifiSetup records closed, and for the right
            // password joined reads "1".
            Host.waitFor("setup closed", 20000, () -> mini.wifiSetup.closed && setup.get().isFinishing());
            assertEquals("1", mini.wifiSetup.joined);
        }
        setup.pause().stop().destroy();
        Host.assertNoReceiverOf(DeviceSetupFragment.class);
    }

    @Test
    public void wrongPasswordSaysInvalidKey() {
        openSetup();
        AlertDialog passwordDialog = enterPassword("not-the-pass");
        // The invalid-key dialog is a new AlertDialog, so the wait ends only once the latest
        // dialog is no longer the password dialog.
        Host.waitFor("the invalid key dialog", 20000, () -> ShadowDialog.getLatestDialog() != passwordDialog
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Invalid key", title.getText().toString());
        // For the wrong password joined reads "2" and closed stays false, so the device keeps its
        // own network up.
        assertEquals("2", mini.wifiSetup.joined);
        assertFalse(mini.wifiSetup.closed);

        // the phone falls back to its home network: the screen rejoins the device's open access point
        Host.connectWifi("HomeNet");
        // CONNECTIVITY_ACTION is sent twice, without and then with the quoted "HomeNet" as
        // EXTRA_EXTRA_INFO, before the looper runs the receivers.
        app.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_EXTRA_INFO, "\"HomeNet\""));
        shadowOf(Looper.getMainLooper()).idle();
        WifiManager wifi = (WifiManager) app.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration rejoined = wifi.getConfiguredNetworks().stream()
                .filter(config -> config.SSID.equals("\"WeMo.Mini.1A2\"")).findFirst().get();
        // The rejoined configuration allows KeyMgmt.NONE, matching the device's open network, and
        // it is the network enabled last.
        assertTrue(rejoined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(rejoined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }
}
