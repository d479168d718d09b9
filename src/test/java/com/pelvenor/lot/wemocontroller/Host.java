package com.pelvenor.lot.wemocontroller;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvenor.lot.wemocontroller.setuphelper.PollAPService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.security.Security;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: Android creating ControllerUpnpService for the app's
 * bindService, and the phone's Wi-Fi.
 */
public class Host {

    /** A new process: the app's singletons start again, as on a device after the app is killed. */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(UpnpServiceProvider.class, "sUpnpServiceProvider", null);
        ReflectionHelpers.setStaticField(DeviceLab.class, "sDeviceLab", null);
        ReflectionHelpers.setStaticField(PollAPService.class, "mContext", null);
    }

    /** Android's security providers have Crypto's PBE cipher; a plain JVM needs BouncyCastle for it. */
    public static void installBouncyCastle() {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static ServiceController<ControllerUpnpService> startUpnpService() {
        installBouncyCastle();
        ServiceController<ControllerUpnpService> service =
                Robolectric.buildService(ControllerUpnpService.class).create();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, ControllerUpnpService.class),
                service.get().onBind(new Intent(app, ControllerUpnpService.class)));
        return service;
    }

    /** Connects the phone to a Wi-Fi network whose extra info is the quoted SSID, as Android gives it. */
    public static void connectWifi(String ssid) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"" + ssid + "\"");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for what arrives meanwhile. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", millis + 1000, () -> System.currentTimeMillis() > end);
    }

    /** Fails if a receiver of that class, or of a class nested in it, is still registered. */
    public static void assertNoReceiverOf(Class<?> owner) {
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver.getClass().getName().startsWith(owner.getName())) {
                throw new AssertionError("still registered: " + receiver.broadcastReceiver);
            }
        }
    }

    /** The grid's row showing a device of that name, laid out as on a phone's screen; null if none. */
    public static View row(RecyclerView grid, String name) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (name.equals(text(row, R.id.device_friendly_name))) {
                return row;
            }
        }
        return null;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
