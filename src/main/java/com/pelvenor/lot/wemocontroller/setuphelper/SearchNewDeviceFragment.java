/*
 * Shows a single-choice dialog of SSIDs passed in through newInstance and reports the choice to
 * the target fragment through onActivityResult. SETUP sends RESULT_OK with the chosen SSID in
 * EXTRA_NEW_DEVICE_SSID, and CANCEL sends RESULT_CANCELED with a null extra. An empty array gives
 * an OK-only dialog that sends no result.
 */
package com.pelvenor.lot.wemocontroller.setuphelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

/**
 * Search available Device
 */

public class SearchNewDeviceFragment extends DialogFragment {

    private static final String ARG_DEVICES = "devices";
    private static final String TAG = "SearchNewDeviceFragment";

    /**
     * Key of the chosen SSID in the Intent that sendResult passes to the target fragment.
     */
    public static final String EXTRA_NEW_DEVICE_SSID =
            "com.pelvenor.lot.wemocontroller.new_device_ssid";

    // Create a new instance via the factory method
    public static SearchNewDeviceFragment newInstance(String[] deviceList) {
        Bundle args = new Bundle();
        // Stored in the arguments, so onCreateDialog reads the list back from getArguments.
        args.putSerializable(ARG_DEVICES, deviceList);

        SearchNewDeviceFragment fragment = new SearchNewDeviceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Left empty, so nothing is added to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] devices = (String[]) getArguments().getSerializable(ARG_DEVICES);
        // A one-element array, so the click listener can change it while the variable stays final.
        // It starts at 0, matching the preselected item: with {"A","B"}, tapping the second item
        // sets 1, and SETUP then sends "B".
        final int[] selection = new int[1];

        /* Return the AlertDialog with specified title and text*/
        return (devices.length > 0) ?
                new AlertDialog.Builder(getActivity())
                .setTitle("Choose one to configure")
                .setSingleChoiceItems(devices, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Picked : " + which);
                        selection[0] = which;
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendResult(Activity.RESULT_CANCELED, null);
                    }
                })
                .setPositiveButton("SETUP", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(Activity.RESULT_OK, devices[selection[0]]);
                    }
                })
                .create()
                : new AlertDialog.Builder(getActivity())
                .setTitle("No new device Found")
                .setPositiveButton("OK", null)
                .create();
    }

    /**
     * Passes straight to DialogFragment.show.
     */
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }

    /**
     * With no target fragment the result is dropped. Otherwise the request code given with
     * setTargetFragment is returned together with the Intent.
     */
    private void sendResult(int resultCode, String ssid) {
        if (getTargetFragment() == null) {
            return;
        }

        Intent i = new Intent();
        i.putExtra(EXTRA_NEW_DEVICE_SSID, ssid);

        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
    }
}
