/*
 * Shows one device's stored details and lets the user rename it and, for dimmers, set a brightness
 * from 0 to 100. newInstance puts the device UDN into the fragment arguments, and onCreate turns
 * it back into a UDN and fetches the device from DeviceLab into mDevice. onCreateView then reads
 * mDevice to fill the detail views. Edits reach the device only when the keyboard's Done action
 * fires in a field. onStart asks UpnpServiceProvider to bind serviceConnection and onStop to
 * unbind it; the connection callbacks keep the binder in mUpnpService.
 */
package com.pelvenor.lot.wemocontroller;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.types.UDN;

public class WemoDeviceDetailFragment extends Fragment {

    private static final String TAG = "WemoDeviceDetail";
    private static final String ARG_DEVICE_UDN = "udn";
    /**
     * Resolved once in onCreate; onCreateView dereferences it without a null check, so the UDN
     * passed to newInstance must match a device DeviceLab holds.
     */
    private UpnpDevice mDevice;
    private ImageView mIconImageView;
    private EditText mNameField;
    private TextView mDeviceDimTextView;
    private EditText mDeviceDimEditText;
    private TextView mTypeTextView;
    private TextView mSerialTextView;
    private TextView mModelTextView;
    private TextView mSSIDTextView;
    private TextView mManufacturerTextView;
    /**
     * Holds the binder only between onServiceConnected and onServiceDisconnected, and is null
     * before and after.
     */
    private AndroidUpnpService mUpnpService;
    private AdView mAdView;

    /**
     * The UDN is stored as a Serializable under ARG_DEVICE_UDN, and onCreate reads it back with
     * the same key and casts it to String.
     */
    public static WemoDeviceDetailFragment newInstance(String udn) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_DEVICE_UDN, udn);
        WemoDeviceDetailFragment fragment = new WemoDeviceDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The same instance has to be handed to both bind and unbind, which is why it is a field
     * rather than being created in onStart.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mUpnpService = (AndroidUpnpService) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mUpnpService = null;
            Log.d(TAG, "upnpservice disconnected");

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not recreated on a configuration change, so onCreate and the
        // device lookup do not rerun on rotation, while onCreateView does.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // The host must be an AppCompatActivity with a support action bar, or the cast or the
        // setDisplayHomeAsUpEnabled call fails.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        String udnstring = (String) getArguments().getSerializable(ARG_DEVICE_UDN);
        UDN udn = new UDN(udnstring);
        mDevice = DeviceLab.get(getActivity()).getDevice(udn);

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(getActivity().getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflating with a null root means the layout_* attributes of the layout's root element
        // have no parent to apply to.
        View v = inflater.inflate(R.layout.fragment_device_detail, null);

        mIconImageView = v.findViewById(R.id.device_icon_imageView);
        // Wrapping the bitmap with the fragment's resources lets the drawable scale for the screen
        // density.
        Drawable drawable = new BitmapDrawable(getResources(),mDevice.getIconBitmap());
        mIconImageView.setImageDrawable(drawable);

        mNameField = v.findViewById(R.id.device_friendly_name);
        mNameField.setText(mDevice.getDevName());

        mNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action saves the name and closes the keyboard; other actions
                // return false so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mDevice.setFriendlyName(mNameField.getText().toString());
                    // hide the keyboard
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // A device that is not discovered is shown with a read-only name, so the rename listener
        // above cannot be reached for it.
        if(!mDevice.isDiscovered()) {
            mNameField.setEnabled(false);
            mNameField.setClickable(false);
            mNameField.setFocusable(false);
        }

        mDeviceDimTextView = v.findViewById(R.id.device_dim_level_textview);
        mDeviceDimEditText = v.findViewById(R.id.device_dim_level_editbox);
        mDeviceDimEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });
        mDeviceDimEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    String dimText = mDeviceDimEditText.getText().toString();
                    // an emptied field has no brightness to apply
                    if (!dimText.isEmpty()) {
                        // The filter at the end of this method only lets in text that parses to
                        // 0–100, so a non-empty field always parses here without overflow.
                        mDevice.setBrightness(Integer.parseInt(dimText));
                    }
                    // hide the keyboard
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        // Each insertion is checked against the text it would produce; for example, typing 0 after
        // "10" gives "100" and is kept, while typing 5 gives "105" and is refused.
        mDeviceDimEditText.setFilters(new InputFilter[]{ new InputFilterMinMax(0, 100)});

        // The match ignores case, so "Dimmer" also counts. Other types hide the brightness row
        // with INVISIBLE, which keeps its space in the layout, unlike GONE.
        if (mDevice.getType().equalsIgnoreCase("dimmer")) {

            mDeviceDimTextView.setEnabled(true);
            mDeviceDimEditText.setEnabled(true);
            mDeviceDimEditText.setText(String.valueOf(mDevice.getBrightness()));
        }
        else {

            mDeviceDimTextView.setEnabled(false);
            mDeviceDimTextView.setVisibility(View.INVISIBLE);
            mDeviceDimEditText.setEnabled(false);
            mDeviceDimEditText.setVisibility(View.INVISIBLE);
        }

        mTypeTextView = v.findViewById(R.id.device_type_textview);
        mTypeTextView.setText(mDevice.getType());

        mSerialTextView = v.findViewById(R.id.device_serial_textview);
        mSerialTextView.setText(mDevice.getSerial());
        mModelTextView = v.findViewById(R.id.device_model_textview);
        mModelTextView.setText(mDevice.getModel());
        mSSIDTextView = v.findViewById(R.id.device_ssid_textview);
        mSSIDTextView.setText(mDevice.getSSID());

        mManufacturerTextView = v.findViewById(R.id.device_manufacturer_detail_textView);
        mManufacturerTextView.setText(mDevice.getManufacturer());

        // A new ad request is made each time the view is created, including after rotation.
        mAdView = v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The subtitle is set from getDevName once per view creation.
        updateSubtitle();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound in onStart and unbound in onStop, so the connection is held only while the
        // fragment is visible.
        UpnpServiceProvider.get(getActivity()).bindService(serviceConnection);
    }

    @Override
    public void onStop() {
        super.onStop();
        UpnpServiceProvider.get(getActivity()).unbindService(serviceConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            // The home button finishes the hosting activity rather than navigating to a parent
            // screen; every other item goes to the superclass.
            case android.R.id.home:
                getActivity().finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void updateSubtitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setSubtitle(mDevice.getDevName());
    }

    /**
     * Accepts an edit only if the whole resulting text is an integer between min and max
     * inclusive.
     */
    private class InputFilterMinMax implements InputFilter {
        private int min, max;
        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Rebuilds the field as it would read after the edit: the kept text before dstart,
                // then the new source, then the kept text from dend on. For example, inserting "7"
                // at position 1 of "10" gives "170".
                int input = Integer.parseInt(dest.subSequence(0,dstart).toString() + source + dest.subSequence(dend,dest.length()));
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            // Returning "" drops the inserted text but still applies a deletion, since the deleted
            // range is replaced with nothing, so the field can become empty.
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // The bounds may come in either order: (0, 100, 50) and (100, 0, 50) both give true.
            return b > a ? c>=a && c<=b : c>=b && c<=a;
        }
    }

}
