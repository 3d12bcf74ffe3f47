/*
 * Serves as the shared base screen: it builds the toolbar and a role-dependent floating menu,
 * connects to an OBD adapter through BleManager, and turns received CAN frames into values that
 * other screens receive by local broadcast. A connection is brought up by connectWithRetry, which
 * runs setupAdapter, sendHandshake, checkEcuResponding, initEcu and sendRequestPair in that order,
 * retries with fixed ids, and falls back from ECU 104 to 103. dispatchFrames reads the frames for
 * a tag and hex-encodes them with bytesToHex. For tags up to 1 it routes the first frame through
 * routeBluetoothFrame; for other tags it hands the whole batch to a parser that builds a
 * LiveDataDto list. Each list is passed on by storing it in ObdManager.liveDataList just before
 * sending an intent with no extras. Static fields such as activeInstance, bluetoothDevices,
 * progressDialog, diagnosticsActive and retryCount are shared by every subclass instance.
 */
package com.al.obdroad.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.ble.BleListener;
import app.ble.BleManager;
import app.ble.DeviceSession;

import app.security.root.RootDetector;

import com.al.ediag.R;
import com.al.obdroad.AldaApplication;
import com.al.obdroad.command.PidDecoder;
import com.al.obdroad.common.AppConfig;
import com.al.obdroad.interfaces.RoleManagement;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.BluetoothDto;
import com.al.obdroad.model.LiveDataDto;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.services.RestResponseHandler;
import com.al.obdroad.util.AppUtils;
import com.almetor.arcmenulibrary.ArcMenu;
import com.almetor.arcmenulibrary.widget.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Abstract, so each screen extends it and inherits the connection, parsing and menu code. Because
 * initConnection passes this object to BleManager.getInstance, it also receives scan results and
 * connection-state changes as the BleListener.
 */
public abstract class BaseActivity extends AppCompatActivity implements BleListener {
    /**
     * Set in onCreate to the most recently created screen and not cleared by this class, so it can
     * still refer to a screen that has since been destroyed.
     */
    public static BaseActivity activeInstance;
    /**
     * Index i holds the uppercase digit for nibble value i, so bytesToHex always produces
     * uppercase text. The parsers rely on that when they match frames against their uppercase
     * header literals.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Filled by onDevicesFound and replaced by a new empty list in startBluetoothScan. Because it
     * is static, a scan started from any screen resets the list that every screen reads.
     */
    public static ArrayList<BluetoothDto> bluetoothDevices = new ArrayList<BluetoothDto>();
    /**
     * Static but recreated in every onCreate, so showProgress and dismissProgress act on the
     * dialog of the screen created last, whichever screen calls them.
     */
    private static ProgressDialog progressDialog;
    /**
     * Chooses which screen onDevicesFound notifies: true, the default, targets DiagnosticsActivity
     * and false targets LiveDataActivity.
     */
    private static boolean diagnosticsActive = true;
    /**
     * Counts failed attempts across the recursive calls of connectWithRetry. It is static so the
     * count survives each recursion, and it is reset to 0 whenever an attempt sequence succeeds or
     * gives up.
     */
    private static int retryCount = 0;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private FrameLayout contentFrame;
    /**
     * Null until initConnection runs and null again after disconnect. dispatchFrames reads it
     * without a check, so that method must only be called while a connection object exists.
     */
    private BleManager obdConnection;
    /**
     * Written on the UI thread by onConnectionStateChanged: true on state 2 and false on state 3.
     */
    private boolean connected;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * connectWithRetry sends this both when the steps succeed and after all retries have failed,
     * so a receiver learns that the attempt ended, not that it succeeded.
     */
    private void broadcastConnected() {
        Intent intent = new Intent("connected_with_dawnlaw");
        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Sent after the user picks a paired device in showPairedDevices, once the chosen address has
     * been stored.
     */
    private void broadcastGetTroubleCodes() {
        Intent intent = new Intent("get_trouble_codes");
        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Posts the dismissal to the UI thread so that callers on any thread can use it. A null
     * dialog, as before any onCreate has run, is skipped.
     */
    private void dismissProgress() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system Bluetooth settings screen. If no activity handles that action,
     * startActivity throws ActivityNotFoundException, which the catch swallows.
     */
    private void openBluetoothSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each open method starts one screen with an explicit intent and no extras. The menu click
     * listeners below call them according to the id of the button that was tapped.
     */
    private void openContactUs() {
        Intent mainTabIntent = new Intent();
        mainTabIntent.setClass(this, ContactUsActivity.class);
        startActivity(mainTabIntent);
    }

    private void openDiagnostics() {
        Intent mainTabIntent = new Intent();
        mainTabIntent.setClass(this, DiagnosticsActivity.class);
        startActivity(mainTabIntent);
    }

    private void openErrorDict() {
        Intent mainTabIntent = new Intent();
        mainTabIntent.setClass(this, ErrorDictActivity.class);
        startActivity(mainTabIntent);
    }

    private void openLiveData() {
        Intent mainTabIntent = new Intent();
        mainTabIntent.setClass(this, LiveDataActivity.class);
        startActivity(mainTabIntent);
    }

    private void openRegister() {
        Intent mainTabIntent = new Intent();
        mainTabIntent.setClass(this, RegisterActivity.class);
        startActivity(mainTabIntent);
    }

    private void openSettings() {
        Intent mainTabIntent = new Intent();
        mainTabIntent.setClass(this, SettingsActivity.class);
        startActivity(mainTabIntent);
    }

    /**
     * Resets the login keys: is_logged_in becomes false, user_emp_id becomes an empty string and
     * is_register_access becomes false. setupServiceEngMenu reads is_register_access to decide
     * whether it shows the enroll button.
     */
    private void clearLoginState() {
        SharedPrefs.putBoolean(this, "is_logged_in", false);
        SharedPrefs.putString(this, "user_emp_id", "");
        SharedPrefs.putBoolean(this, "is_register_access", false);
    }

    private static void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * Puts the whole hex frame under odo_value and an int ECU code under odo_unit.
     * broadcastDiagnoValueWithDesc puts a String under the same odo_unit key on the same action,
     * so a receiver must read the type that matches the sender.
     */
    private void broadcastDiagnoValue(String value, int ecu) {
        Intent intent = new Intent("event_live_diagno");
        intent.putExtra("odo_value", value);
        intent.putExtra("odo_unit", ecu);

        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * handleLiveDiagnoFrame uses this for every decoded value. Status values are sent with an
     * empty unit string.
     */
    private void broadcastDiagnoValueWithDesc(String desc, String value, String unit) {
        Intent intent = new Intent("event_live_diagno");
        intent.putExtra("odo_value", value);
        intent.putExtra("odo_desc", desc);
        intent.putExtra("odo_unit", unit);

        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Builds five buttons. A button's position in drawables and titles becomes its id, and the
     * switch in the click listener maps that id back to a screen, so all three must change
     * together when a button is added or moved.
     */
    private void setupDealerMenu(ArcMenu menu) {

        // Read from a boolean resource, so the value follows the device configuration; it selects
        // a tooltip text size of 14 on tablets and 12 otherwise.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);


        String settingsTitle = getResources().getString(R.string.title_activity_settings);
        String diagnosticsTitle = getResources().getString(R.string.diagnostics);

        String liveDataTitle = getResources().getString(R.string.live_data);
        String dictionaryTitle = getResources().getString(R.string.dictionary);

        String contactUsTitle = getResources().getString(R.string.title_activity_contact_us);

        int[] drawables = {R.drawable.settings_n, R.drawable.live_data_n,R.drawable.digno_n, R.drawable.dictionary_n, R.drawable.phone_n};
        String[] titles = {settingsTitle, liveDataTitle,diagnosticsTitle, dictionaryTitle, contactUsTitle};

        menu.showTooltip(true);
        menu.setToolTipBackColor(getResources().getColor(R.color.c_material_blue_500));
        menu.setToolTipCorner(6f);
        menu.setIcon(getResources().getDrawable(R.drawable.ic_more_verti_white_36dp),
                getResources().getDrawable(R.drawable.ic_clear_white_36dp));
        menu.setToolTipPadding(2f);
        menu.setToolTipTextSize((isTablet)?14:12);
        menu.setToolTipTextColor(getResources().getColor(R.color.white));
        menu.setAnimation(300, 300, ArcMenu.ANIM_SPIN_SLIDE, ArcMenu.ANIM_SPIN_SLIDE,
                ArcMenu.INTERPOLATOR_ACCELERATE_DECELERATE, ArcMenu.INTERPOLATOR_ACCELERATE_DECELERATE);

        for (int i = 0, drawablesLength = drawables.length; i < drawablesLength; i++) {
            int drawable = drawables[i];
            FloatingActionButton fab = new FloatingActionButton(this);
            fab.setId(i);
            fab.setSize(FloatingActionButton.SIZE_MINI);
            fab.setIcon(drawable);
            fab.setBackgroundColor(getResources().getColor(R.color.c_material_blue_500));

            menu.setChildSize(fab.getIntrinsicHeight());
            // A separate listener object is created for each button, but each one switches on
            // v.getId(). Any of them would therefore open the right screen for the button it is
            // attached to.
            menu.addItem(fab, titles[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case 0:
                            openSettings();
                            break;
                        case 1:
                            openLiveData();
                            break;
                        case 2:
                            openDiagnostics();
                            break;
                        case 3:
                            openErrorDict();
                            break;
                        case 4:
                            openContactUs();
                            break;
                    }
                }
            });
        }
    }

    private void broadcastGauge(String desc, String value, String unit) {
        Intent intent = new Intent("event_gauge");
        intent.putExtra("odo_desc", desc);
        intent.putExtra("odo_value", value);
        intent.putExtra("odo_unit", unit);

        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * The list is not put in the intent. It is stored in the static ObdManager.liveDataList before
     * the broadcast, so receivers read it from there, and the next call to broadcastOdo,
     * broadcastPref, broadcastSensors or broadcastStatus overwrites it.
     */
    private void broadcastOdo(ArrayList<LiveDataDto> elements) {
        Intent intent = new Intent("event_odo");
        ObdManager.liveDataList = elements;

        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Runs only when no auth token is stored or autolog is true. ensureBluetoothEnabled passes
     * true, so on that path the chooser appears whatever the token, provided at least one device
     * is bonded.
     */
    private void showPairedDevices(boolean autolog) {

        if (RestResponseHandler.getAuthToken().equals("") || autolog) {
            ArrayList<String> deviceLabels = new ArrayList<String>();
            final ArrayList<String> addresses = new ArrayList<String>();

            // getDefaultAdapter returns null on a device without Bluetooth and this method does
            // not check for that, so callers must check first, as ensureBluetoothEnabled does.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    // Labels and addresses are added in the same order, so a list position in the
                    // dialog indexes the matching address in addresses.
                    deviceLabels.add(device.getName() + "\n" + device.getAddress());
                    addresses.add(device.getAddress());
                }
            }

            String[] deviceLabelArray = deviceLabels.toArray(new String[deviceLabels.size()]);
            if (addresses.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setSingleChoiceItems(
                        new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice, deviceLabelArray), -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // pos indexes addresses. The chosen address is stored through
                                // setAuthToken before the trouble-code request is broadcast, so
                                // receivers of that broadcast can read it.
                                int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                RestResponseHandler.setAuthToken(addresses.get(pos));
                                broadcastGetTroubleCodes();
                            }
                        });
                builder.setTitle(getResources().getString(R.string.choose_device));
                builder.setCancelable(true);
                builder.show();

            } else {
                // Reached when the bonded set is empty, so there is nothing to choose from.
                showErrorDialog("Alert", "No Bluetooth device paired, Please pair with Bluetooth device.");
            }
        }
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first, so the output is twice as
     * long as the input. For example, {0x1A, (byte) 0xFF} gives "1AFF", and an empty array gives
     * an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so v >>> 4 and v & 0x0F each
            // stay in 0 to 15 and index HEX_DIGITS safely; the byte -1 becomes 255, giving "F" and
            // "F".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Without register access this builds the same five buttons as the dealer menu. With
     * is_register_access true, an enroll button is added at position 4, which moves contact us to
     * position 5.
     */
    private void setupServiceEngMenu(ArcMenu menu) {
        boolean hasRegisterAccess = SharedPrefs.getBoolean(this, "is_register_access", false);

        String settingsTitle = getResources().getString(R.string.title_activity_settings);
        String diagnosticsTitle = getResources().getString(R.string.diagnostics);
        String liveDataTitle = getResources().getString(R.string.live_data);
        String dictionaryTitle = getResources().getString(R.string.dictionary);
        String enrollTitle = getResources().getString(R.string.enroll);
        String contactUsTitle = getResources().getString(R.string.title_activity_contact_us);

        int[] drawables;
        String[] titles;

        if (hasRegisterAccess) {
            drawables = new int[]{R.drawable.settings_n, R.drawable.live_data_n,R.drawable.digno_n, R.drawable.dictionary_n,R.drawable.register_n, R.drawable.phone_n};
            titles = new String[]{settingsTitle, liveDataTitle,diagnosticsTitle, dictionaryTitle,enrollTitle, contactUsTitle};
        } else {
            drawables = new int[]{R.drawable.settings_n, R.drawable.live_data_n,R.drawable.digno_n, R.drawable.dictionary_n, R.drawable.phone_n};
            titles = new String[]{settingsTitle, liveDataTitle,diagnosticsTitle, dictionaryTitle, contactUsTitle};
        }

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        menu.showTooltip(true);
        menu.setToolTipBackColor(getResources().getColor(R.color.c_material_blue_500));
        menu.setToolTipCorner(6f);
        menu.setIcon(getResources().getDrawable(R.drawable.ic_more_verti_white_36dp),
                getResources().getDrawable(R.drawable.ic_clear_white_36dp));
        menu.setToolTipPadding(5f);
        menu.setToolTipTextSize((isTablet)?14:12);
        menu.setToolTipTextColor(getResources().getColor(R.color.white));
        menu.setAnimation(300, 300, ArcMenu.ANIM_SPIN_SLIDE, ArcMenu.ANIM_SPIN_SLIDE,
                ArcMenu.INTERPOLATOR_ACCELERATE_DECELERATE, ArcMenu.INTERPOLATOR_ACCELERATE_DECELERATE);

        for (int i = 0, drawablesLength = drawables.length; i < drawablesLength; i++) {
            int drawable = drawables[i];
            FloatingActionButton fab = new FloatingActionButton(this);
            fab.setId(i);
            fab.setSize(FloatingActionButton.SIZE_MINI);
            fab.setIcon(drawable);
            fab.setBackgroundColor(getResources().getColor(R.color.c_material_blue_500));

            menu.setChildSize(fab.getIntrinsicHeight());


            // The check is repeated for each button only to pick the listener whose case numbers
            // match the array layout chosen above.
            if (hasRegisterAccess) {
                menu.addItem(fab, titles[i], new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case 0:
                                openSettings();
                                break;
                            case 1:
                                openLiveData();
                                break;
                            case 2:
                                openDiagnostics();
                                break;
                            case 3:
                                openErrorDict();
                                break;
                            case 4:
                                openRegister();
                                break;
                            case 5:
                                openContactUs();
                                break;
                        }
                    }
                });
            } else {
                menu.addItem(fab, titles[i], new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case 0:
                                openSettings();
                                break;
                            case 1:
                                openLiveData();
                                break;
                            case 2:
                                openDiagnostics();
                                break;
                            case 3:
                                openErrorDict();
                                break;
                            case 4:
                                openContactUs();
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Uses the same hand-off through ObdManager.liveDataList as broadcastOdo, under the event_pref
     * action; parseInjectionData feeds it.
     */
    private void broadcastPref(ArrayList<LiveDataDto> elements) {
        Intent intent = new Intent("event_pref");
        ObdManager.liveDataList = elements;

        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Static so that any screen can choose, before a scan, which screen onDevicesFound will
     * update.
     */
    public static void setDiagnosticsActive(boolean active) {
        BaseActivity.diagnosticsActive = active;
    }

    /**
     * Whitespace is removed first, so "1A FF" and "1AFF" both give {0x1A, (byte) 0xFF}. An
     * odd-length string makes charAt(i + 1) run past the end and throw
     * StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String hexString) {
        hexString = hexString.replaceAll("\\s+", "");
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Convert each character into a nibble value (0–15)
            int high = Character.digit(hexString.charAt(i), 16);
            int low = Character.digit(hexString.charAt(i + 1), 16);
            // (high << 4) + low lies in 0 to 255 for valid digits, and the cast to byte stores
            // values above 127 as negatives; "FF" becomes -1.
            bytes[i / 2] = (byte) ((high << 4) + low);
        }
        return bytes;
    }


    /**
     * Four buttons with no live-data or enroll entry, so here id 1 opens diagnostics instead of
     * live data. The text size is fixed at 12 and the button colour is blue_700, unlike the other
     * role menus.
     */
    private void setupTrainedUserMenu(ArcMenu menu) {
        int[] drawables = {R.drawable.settings_n, R.drawable.digno_n, R.drawable.dictionary_n, R.drawable.phone_n};

        String settingsTitle = getResources().getString(R.string.title_activity_settings);
        String diagnosticsTitle = getResources().getString(R.string.diagnostics);
        String dictionaryTitle = getResources().getString(R.string.dictionary);
        String contactUsTitle = getResources().getString(R.string.title_activity_contact_us);

        String[] titles = {settingsTitle, diagnosticsTitle, dictionaryTitle, contactUsTitle};


        menu.showTooltip(true);
        menu.setToolTipBackColor(getResources().getColor(R.color.c_material_blue_500));
        menu.setToolTipCorner(6f);
        menu.setIcon(getResources().getDrawable(R.drawable.ic_more_verti_white_36dp),
                getResources().getDrawable(R.drawable.ic_clear_white_36dp));
        menu.setToolTipPadding(2f);
        menu.setToolTipTextSize(12);
        menu.setToolTipTextColor(Color.WHITE);
        menu.setAnimation(300, 300, ArcMenu.ANIM_SPIN_SLIDE, ArcMenu.ANIM_SPIN_SLIDE,
                ArcMenu.INTERPOLATOR_ACCELERATE_DECELERATE, ArcMenu.INTERPOLATOR_ACCELERATE_DECELERATE);

        for (int i = 0, drawablesLength = drawables.length; i < drawablesLength; i++) {
            int drawable = drawables[i];
            FloatingActionButton fab = new FloatingActionButton(this);
            fab.setId(i);
            fab.setSize(FloatingActionButton.SIZE_MINI);
            fab.setIcon(drawable);
            fab.setBackgroundColor(getResources().getColor(R.color.c_material_blue_700));

            menu.setChildSize(fab.getIntrinsicHeight());
            menu.addItem(fab, titles[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case 0:
                            openSettings();
                            break;
                        case 1:
                            openDiagnostics();
                            break;
                        case 2:
                            openErrorDict();
                            break;
                        case 3:
                            openContactUs();
                            break;
                    }
                }
            });
        }
    }

    private void broadcastSensors(ArrayList<LiveDataDto> elements) {
        Intent intent = new Intent("event_sensors");
        ObdManager.liveDataList = elements;

        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Runs three session commands off the UI thread with two-second pauses, then rebuilds the
     * connection on the UI thread in onPostExecute. startConnectTask runs it on the shared thread
     * pool, so it does not wait behind tasks on the default serial executor.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            // disconnect sets obdConnection to null before initConnection fetches the BleManager
            // instance again. startBluetoothScan needs that new reference, because it does nothing
            // while the field is null.
            disconnect();
            initConnection();
            startBluetoothScan();
            // The live-data screen may never have been opened, or may be gone.
            if (LiveDataActivity.instance != null && LiveDataActivity.instance.get() != null) {
                LiveDataActivity.instance.get().onReconnected();
            }
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // An exception in any step skips the remaining steps and pauses. onPostExecute still
            // runs afterwards, because doInBackground returns normally.
            try {
                startDiagnosticSession();
                Thread.sleep(2000);
                keepAlive();
                Thread.sleep(2000);
                stopDataStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Extracts and broadcasts gauge values from a live data frame.
     */
    private void handleLiveDataFrame(String data) {
        // The value starts 14 hex digits after the header: 10 for the header itself plus the 4
        // digits that the contains checks below use to pick a label. For example, a frame starting
        // "18DAFA00610065" followed by "0A1B" gives startIndex 14 and meaningfulData "0A1B".
        try {
            String headerPrefix = "18DAFA0061";
            // A frame shorter than startIndex + 4 makes substring throw, which the catch below
            // turns into a dropped frame with no broadcast.
            int startIndex = data.indexOf(headerPrefix) + 14;
            String meaningfulData = data.substring(startIndex, startIndex + 4);

            if (data.contains("18DAFA00610065")) {
                broadcastGauge("Engine coolant temperature", PidDecoder.decodeTemperature(meaningfulData), "celsius");
            } else if (data.contains("18DAFA00610068")) {
                // The text from decodeInteger is parsed and divided by 1000, so a result of "2500"
                // becomes 2.5 and is sent as the string "2.5".
                double pressure = Double.parseDouble(PidDecoder.decodeInteger(meaningfulData)) / 1000;
                broadcastGauge("Engine oil pressure", pressure + "", "bar");
            } else if (data.contains("18DAFA00610026")) {
                broadcastGauge("Vehicle speed", PidDecoder.decodeDivide100(meaningfulData), "kmph");
            } else if (data.contains("18DAFA0061005E")) {
                broadcastGauge("Engine Speed", PidDecoder.decodeDivide2(meaningfulData), "rpm");
            } else if (data.contains("18DAFA00610009")) {
                broadcastGauge("Accelerator pedal position", PidDecoder.decodePercent(meaningfulData), "%");
            } else if (data.contains("18DAFA0061010F")) {
                double pressure = Double.parseDouble(PidDecoder.decodeInteger(meaningfulData)) / 1000;
                broadcastGauge("Intake boost pressure", pressure + "", "bar");
            } else if (data.contains("18DAFA0061010B")) {
                double pressure = Double.parseDouble(PidDecoder.decodeInteger(meaningfulData)) / 1000;
                broadcastGauge("Atmospheric pressure", pressure + "", "bar");
            } else if (data.contains("18DAFA00610069")) {
                broadcastGauge("Engine oil temperature", PidDecoder.decodeTemperature(meaningfulData), "celsius");
            } else if (data.contains("18DAFA00610112")) {
                broadcastGauge("Intake boost temperature", PidDecoder.decodeTemperature(meaningfulData), "celsius");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds three buttons: settings, diagnostics and contact us, with ids 0 to 2 matching the
     * cases of the listener.
     */
    private void setupFreeUserMenu(ArcMenu menu) {
        int[] drawables = {R.drawable.settings_n, R.drawable.digno_n, R.drawable.phone_n};

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        String settingsTitle = getResources().getString(R.string.title_activity_settings);
        String diagnosticsTitle = getResources().getString(R.string.diagnostics);
        String contactUsTitle = getResources().getString(R.string.title_activity_contact_us);

        String[] titles = {settingsTitle, diagnosticsTitle, contactUsTitle};


        menu.showTooltip(true);
        menu.setToolTipBackColor(getResources().getColor(R.color.c_material_blue_500));
        menu.setToolTipCorner(6f);
        menu.setIcon(getResources().getDrawable(R.drawable.ic_more_verti_white_36dp),
                getResources().getDrawable(R.drawable.ic_clear_white_36dp));
        menu.setToolTipPadding(2f);
        menu.setToolTipTextSize((isTablet)?14:12);
        menu.setToolTipTextColor(getResources().getColor(R.color.white));
        menu.setAnimation(300, 300, ArcMenu.ANIM_SPIN_SLIDE, ArcMenu.ANIM_SPIN_SLIDE,
                ArcMenu.INTERPOLATOR_ACCELERATE_DECELERATE, ArcMenu.INTERPOLATOR_ACCELERATE_DECELERATE);

        for (int i = 0, drawablesLength = drawables.length; i < drawablesLength; i++) {
            int drawable = drawables[i];
            FloatingActionButton fab = new FloatingActionButton(this);
            fab.setId(i);
            fab.setSize(FloatingActionButton.SIZE_MINI);
            fab.setIcon(drawable);
            fab.setBackgroundColor(getResources().getColor(R.color.c_material_blue_500));

            menu.setChildSize(fab.getIntrinsicHeight());
            menu.addItem(fab, titles[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case 0:
                            openSettings();
                            break;
                        case 1:
                            openDiagnostics();
                            break;
                        case 2:
                            openContactUs();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Decodes a live data frame and broadcasts it to the live diagnosis screen.
     */
    private void handleLiveDiagnoFrame(String data) {
        // Uses the same 14-digit offset as handleLiveDataFrame. It covers the gauge values plus
        // the injection, voltage, current and status values, so one screen can show all of them,
        // and the first matching prefix in the chain wins.
        try {
            String headerPrefix = "18DAFA0061";
            int startIndex = data.indexOf(headerPrefix) + 14;
            String meaningfulData = data.substring(startIndex, startIndex + 4);

            if (data.contains("18DAFA00610065")) {
                broadcastDiagnoValueWithDesc("Engine coolant temperature", PidDecoder.decodeTemperature(meaningfulData), "celsius");
            } else if (data.contains("18DAFA00610068")) {
                double pressure = Double.parseDouble(PidDecoder.decodeInteger(meaningfulData)) / 1000;
                broadcastDiagnoValueWithDesc("Engine oil pressure", pressure + "", "bar");
            } else if (data.contains("18DAFA00610026")) {
                broadcastDiagnoValueWithDesc("Vehicle speed", PidDecoder.decodeDivide100(meaningfulData), "kmph");
            } else if (data.contains("18DAFA0061005E")) {
                broadcastDiagnoValueWithDesc("Engine Speed", PidDecoder.decodeDivide2(meaningfulData), "rpm");
            } else if (data.contains("18DAFA00610009")) {
                broadcastDiagnoValueWithDesc("Accelerator pedal position", PidDecoder.decodePercent(meaningfulData), "%");
            } else if (data.contains("18DAFA0061010F")) {
                double pressure = Double.parseDouble(PidDecoder.decodeInteger(meaningfulData)) / 1000;
                broadcastDiagnoValueWithDesc("Intake boost pressure", pressure + "", "bar");
            } else if (data.contains("18DAFA0061010B")) {
                double pressure = Double.parseDouble(PidDecoder.decodeInteger(meaningfulData)) / 1000;
                broadcastDiagnoValueWithDesc("Atmospheric pressure", pressure + "", "bar");
            } else if (data.contains("18DAFA00610069")) {
                broadcastDiagnoValueWithDesc("Engine oil temperature", PidDecoder.decodeTemperature(meaningfulData), "celsius");
            } else if (data.contains("18DAFA00610112")) {
                broadcastDiagnoValueWithDesc("Intake boost temperature", PidDecoder.decodeTemperature(meaningfulData), "celsius");
            } else if (data.contains("18DAFA006100A4")) {
                broadcastDiagnoValueWithDesc("Main injection qty", PidDecoder.decodeInteger(meaningfulData), "mg/st");
            } else if (data.contains("18DAFA00610190")) {
                broadcastDiagnoValueWithDesc("EGR position - demand", PidDecoder.decodePercent(meaningfulData), "%");
            } else if (data.contains("18DAFA0061011C")) {
                broadcastDiagnoValueWithDesc("EGR position - actual", PidDecoder.decodePercent(meaningfulData), "%");
            } else if (data.contains("18DAFA0061011D")) {
                broadcastDiagnoValueWithDesc("EGR Proportional valve duty cycle", PidDecoder.decodeDutyCycle(meaningfulData), "%");
            } else if (data.contains("18DAFA00610085")) {
                broadcastDiagnoValueWithDesc("Rail pressure - actual", PidDecoder.decodeRailPressure(meaningfulData), "hpa");
            } else if (data.contains("18DAFA00610086")) {
                broadcastDiagnoValueWithDesc("Rail pressure - set point", PidDecoder.decodeRailPressure(meaningfulData), "hpa");
            } else if (data.contains("18DAFA0061007C")) {
                broadcastDiagnoValueWithDesc("Metering unit set volume flow", PidDecoder.decodeVolumeFlow(meaningfulData), "mm3/sec");
            } else if (data.contains("18DAFA00610094")) {
                broadcastDiagnoValueWithDesc("Injection qty - current", PidDecoder.decodeInjectionQty(meaningfulData), "mg/st");
            } else if (data.contains("18DAFA0061005D")) {
                // Status values are decoded from their first byte only; the min keeps the slice at
                // two digits, so "0A1B" becomes "0A".
                broadcastDiagnoValueWithDesc("Engine operation status - Cranking/Start/After run",
                        PidDecoder.decodeEngineStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))), "");
            } else if (data.contains("18DAFA00610061")) {
                broadcastDiagnoValueWithDesc("Synchronization status",
                        PidDecoder.decodeSyncStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))), "");
            } else if (data.contains("18DAFA0061001E")) {
                broadcastDiagnoValueWithDesc("Clutch status",
                        PidDecoder.decodeSwitchStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))), "");
            } else if (data.contains("18DAFA00610012")) {
                broadcastDiagnoValueWithDesc("Brake status",
                        PidDecoder.decodeSwitchStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))), "");
            } else if (data.contains("18DAFA0061000F")) {
                broadcastDiagnoValueWithDesc("Brake status main",
                        PidDecoder.decodeSwitchStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))), "");
            } else if (data.contains("18DAFA00610011")) {
                broadcastDiagnoValueWithDesc("Brake status redundant",
                        PidDecoder.decodeSwitchStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))), "");
            } else if (data.contains("18DAFA00610002")) {
                broadcastDiagnoValueWithDesc("Ignition status - On/Off",
                        PidDecoder.decodeSwitchStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))), "");
            } else if (data.contains("18DAFA00610007")) {
                broadcastDiagnoValueWithDesc("Accelerator pedal 1 raw value", PidDecoder.decodeVoltage(meaningfulData), "mV");
            } else if (data.contains("18DAFA00610008")) {
                broadcastDiagnoValueWithDesc("Accelerator pedal 2 raw value", PidDecoder.decodeVoltage(meaningfulData), "mV");
            } else if (data.contains("18DAFA00610083")) {
                broadcastDiagnoValueWithDesc("Raw voltage of Rail pressure", PidDecoder.decodeVoltage(meaningfulData), "mV");
            } else if (data.contains("18DAFA0061010D")) {
                broadcastDiagnoValueWithDesc("Boost pressure sensor raw voltage", PidDecoder.decodeVoltage(meaningfulData), "mV");
            } else if (data.contains("18DAFA00610110")) {
                broadcastDiagnoValueWithDesc("Boost temperature sensor raw voltage", PidDecoder.decodeVoltage(meaningfulData), "mV");
            } else if (data.contains("18DAFA00610109")) {
                broadcastDiagnoValueWithDesc("Atmospheric pressure raw voltage", PidDecoder.decodeVoltage(meaningfulData), "mV");
            } else if (data.contains("18DAFA00610078")) {
                broadcastDiagnoValueWithDesc("Metering unit sensor output raw voltage", PidDecoder.decodeVoltage(meaningfulData), "mV");
            } else if (data.contains("18DAFA00610063")) {
                broadcastDiagnoValueWithDesc("Engine coolant temperature raw voltage", PidDecoder.decodeVoltage(meaningfulData), "mV");
            } else if (data.contains("18DAFA00610067")) {
                broadcastDiagnoValueWithDesc("Oil pressure sensor raw voltage", PidDecoder.decodeVoltage(meaningfulData), "mV");
            } else if (data.contains("18DAFA00610074")) {
                broadcastDiagnoValueWithDesc("Fuel temperature sensor raw voltage", PidDecoder.decodeVoltage(meaningfulData), "mV");
            } else if (data.contains("18DAFA00610191")) {
                broadcastDiagnoValueWithDesc("EGR position sensor raw voltage", PidDecoder.decodeVoltage(meaningfulData), "mV");
            } else if (data.contains("18DAFA00610077")) {
                broadcastDiagnoValueWithDesc("Metering unit set point current", PidDecoder.decodeInteger(meaningfulData), "mA");
            } else if (data.contains("18DAFA00610079")) {
                broadcastDiagnoValueWithDesc("Metering unit filtered actual current", PidDecoder.decodeInteger(meaningfulData), "mA");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void broadcastStatus(ArrayList<LiveDataDto> elements) {
        Intent intent = new Intent("event_status");
        ObdManager.liveDataList = elements;

        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Routes a single received frame to the handler for its header.
     */
    private void routeBluetoothFrame(String data) {
        // While AppConfig.dtcScreenActive is true, every frame goes to handleLiveDiagnoFrame
        // whatever its header, so the prefixes below are checked only when that flag is false.
        if (AppConfig.dtcScreenActive) {
            handleLiveDiagnoFrame(data);
        } else if (data.startsWith("18DAFA0058")) {
            // These trouble-code branches expect DiagnosticsActivity.instance to be set. The frame
            // is uppercased and trimmed before it is parsed.
            DiagnosticsActivity.instance.parseTroubleCodeFrame(data.toUpperCase().trim());
        } else if (data.startsWith("000007E858")) {
            DiagnosticsActivity.instance.parseCanTroubleCodeFrame(data.toUpperCase().trim());
        } else if (data.startsWith("18DAF10043")) {
            DiagnosticsActivity.instance.parseObdTroubleCodeFrame(data.toUpperCase().trim());
        } else if (data.startsWith("18DAFA0061")) {
            handleLiveDataFrame(data.toUpperCase().trim());
        } else if (data.startsWith("18DAFA005A90")) {
            // The int sent with each frame depends on the prefix: 104, 103 or 105, the same codes
            // that getSelectedEcu and sendRequest compare against.
            broadcastDiagnoValue(data, 104);
        } else if (data.startsWith("000007E84902")) {
            broadcastDiagnoValue(data, 103);
        } else if (data.startsWith("18DAF1000649")) {
            broadcastDiagnoValue(data, 105);
        }
    }

    /**
     * Only the first frame of the batch is parsed. An empty list makes get(0) throw, and the catch
     * absorbs that.
     */
    private void handleSingleFrame(ArrayList<String> data) {
        try {
            DiagnosticsActivity.instance.parseObdTroubleCodeFrame(data.get(0).toUpperCase().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread. progressDialog must have been created by an onCreate; otherwise the
     * NullPointerException is caught and nothing is shown.
     */
    private void showProgress(final String message) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        progressDialog.setMessage(message);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one LiveDataDto for each recognised frame, in arrival order, and broadcasts the whole
     * list once as event_odo, even when it is empty. An exception in any frame aborts the batch
     * without a broadcast.
     */
    private void parseMainLiveData(ArrayList<String> data) {
        try {
            ArrayList<LiveDataDto> elements = new ArrayList<LiveDataDto>();
            // "##.00" always prints two decimals and drops a zero integer part, so 2.5 prints as
            // "2.50" and 0.75 as ".75".
            DecimalFormat format = new DecimalFormat("##.00");
            for (String frame : data) {
                // indexOf returns -1 when the header is missing, which makes startIndex 13, so the
                // check against 14 below detects that case.
                int startIndex = frame.indexOf("18DAFA0061") + 14;
                // a frame without the header or too short for its value, such as a negative
                // response, is skipped
                if (startIndex < 14 || frame.length() < startIndex + 4) continue;
                String meaningfulData = frame.substring(startIndex, startIndex + 4);
                LiveDataDto dto = new LiveDataDto();
                if (frame.contains("18DAFA00610026")) {
                    String value = PidDecoder.decodeDivide100(meaningfulData);
                    dto.setElementName("Vehicle speed");
                    dto.setElementValue(value + " kmph");
                } else if (frame.contains("18DAFA0061005E")) {
                    String value = PidDecoder.decodeDivide2(meaningfulData);
                    dto.setElementName("Engine Speed");
                    dto.setElementValue(value + " rpm");
                } else if (frame.contains("18DAFA00610009")) {
                    String value = PidDecoder.decodePercent(meaningfulData);
                    dto.setElementName("Accelerator pedal position");
                    dto.setElementValue(value + " %");
                } else if (frame.contains("18DAFA0061010F")) {
                    double pressure = Double.parseDouble(PidDecoder.decodeInteger(meaningfulData)) / 1000;
                    dto.setElementName("Intake boost pressure");
                    // The double is turned into a string and parsed back before formatting, which
                    // gives the same number; 1.013 prints as "1.01".
                    dto.setElementValue(format.format(Double.parseDouble("" + pressure)) + " bar");
                } else if (frame.contains("18DAFA0061010B")) {
                    double pressure = Double.parseDouble(PidDecoder.decodeInteger(meaningfulData)) / 1000;
                    dto.setElementName("Atmospheric pressure");
                    dto.setElementValue(format.format(Double.parseDouble("" + pressure)) + " bar");
                } else if (frame.contains("18DAFA00610065")) {
                    String value = PidDecoder.decodeTemperature(meaningfulData);
                    dto.setElementName("Engine coolant temperature");
                    dto.setElementValue(format.format(Double.parseDouble("" + value)) + " celsius");
                } else if (frame.contains("18DAFA00610069")) {
                    String value = PidDecoder.decodeTemperature(meaningfulData);
                    dto.setElementName("Engine oil temperature");
                    // Unlike coolant and boost temperature, oil temperature is appended exactly as
                    // decodeTemperature returned it, without the two-decimal format.
                    dto.setElementValue(value + " celsius");
                } else if (frame.contains("18DAFA00610112")) {
                    String value = PidDecoder.decodeTemperature(meaningfulData);
                    dto.setElementName("Intake boost temperature");
                    dto.setElementValue(format.format(Double.parseDouble("" + value)) + " celsius");
                } else if (frame.contains("18DAFA00610068")) {
                    double pressure = Double.parseDouble(PidDecoder.decodeInteger(meaningfulData)) / 1000;
                    dto.setElementName("Engine oil pressure");
                    dto.setElementValue(format.format(Double.parseDouble("" + pressure)) + " bar");
                } else {
                    // Frames with an unlisted identifier add nothing, so the list can be shorter
                    // than the batch.
                    continue;
                }
                elements.add(dto);
            }
            broadcastOdo(elements);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same loop as parseMainLiveData for injection, EGR, rail pressure and metering
     * values. Units are appended without a space, and the list is sent as event_pref.
     */
    private void parseInjectionData(ArrayList<String> data) {
        try {
            ArrayList<LiveDataDto> elements = new ArrayList<LiveDataDto>();
            for (String frame : data) {
                int startIndex = frame.indexOf("18DAFA0061") + 14;
                // a frame without the header or too short for its value, such as a negative
                // response, is skipped
                if (startIndex < 14 || frame.length() < startIndex + 4) continue;
                String meaningfulData = frame.substring(startIndex, startIndex + 4);
                LiveDataDto dto = new LiveDataDto();
                if (frame.contains("18DAFA006100A4")) {
                    dto.setElementName("Main injection qty");
                    dto.setElementValue(PidDecoder.decodeInteger(meaningfulData) + "mg/st");
                } else if (frame.contains("18DAFA00610190")) {
                    dto.setElementName("EGR position - demand");
                    dto.setElementValue(PidDecoder.decodePercent(meaningfulData) + "%");
                } else if (frame.contains("18DAFA0061011C")) {
                    dto.setElementName("EGR position - actual");
                    dto.setElementValue(PidDecoder.decodePercent(meaningfulData) + "%");
                } else if (frame.contains("18DAFA0061011D")) {
                    dto.setElementName("EGR Proportional valve duty cycle");
                    dto.setElementValue(PidDecoder.decodeDutyCycle(meaningfulData) + "%");
                } else if (frame.contains("18DAFA00610085")) {
                    dto.setElementName("Rail pressure - actual");
                    dto.setElementValue(PidDecoder.decodeRailPressure(meaningfulData) + "hpa");
                } else if (frame.contains("18DAFA00610086")) {
                    dto.setElementName("Rail pressure - set point");
                    dto.setElementValue(PidDecoder.decodeRailPressure(meaningfulData) + "hpa");
                } else if (frame.contains("18DAFA0061007C")) {
                    dto.setElementName("Metering unit set volume flow");
                    dto.setElementValue(PidDecoder.decodeVolumeFlow(meaningfulData) + "mm3/sec");
                } else if (frame.contains("18DAFA00610094")) {
                    dto.setElementName("Injection qty - current");
                    dto.setElementValue(PidDecoder.decodeInjectionQty(meaningfulData) + "mg/st");
                } else {
                    continue;
                }
                elements.add(dto);
            }
            broadcastPref(elements);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same loop for raw sensor voltages and two metering currents, and sends the list as
     * event_sensors.
     */
    private void parseSensorVoltageData(ArrayList<String> data) {
        try {
            ArrayList<LiveDataDto> elements = new ArrayList<LiveDataDto>();
            for (String frame : data) {
                int startIndex = frame.indexOf("18DAFA0061") + 14;
                // a frame without the header or too short for its value, such as a negative
                // response, is skipped
                if (startIndex < 14 || frame.length() < startIndex + 4) continue;
                String meaningfulData = frame.substring(startIndex, startIndex + 4);
                LiveDataDto dto = new LiveDataDto();
                if (frame.contains("18DAFA00610007")) {
                    dto.setElementName("Accelerator pedal 1 raw value");
                    dto.setElementValue(PidDecoder.decodeVoltage(meaningfulData) + "mV");
                } else if (frame.contains("18DAFA00610008")) {
                    dto.setElementName("Accelerator pedal 2 raw value");
                    dto.setElementValue(PidDecoder.decodeVoltage(meaningfulData) + "mV");
                } else if (frame.contains("18DAFA00610083")) {
                    dto.setElementName("Raw voltage of Rail pressure");
                    dto.setElementValue(PidDecoder.decodeVoltage(meaningfulData) + "mV");
                } else if (frame.contains("18DAFA0061010D")) {
                    dto.setElementName("Boost pressure sensor raw voltage");
                    dto.setElementValue(PidDecoder.decodeVoltage(meaningfulData) + "mV");
                } else if (frame.contains("18DAFA00610110")) {
                    dto.setElementName("Boost temperature sensor raw voltage");
                    dto.setElementValue(PidDecoder.decodeVoltage(meaningfulData) + "mV");
                } else if (frame.contains("18DAFA00610109")) {
                    dto.setElementName("Atmospheric pressure raw voltage");
                    dto.setElementValue(PidDecoder.decodeVoltage(meaningfulData) + "mV");
                } else if (frame.contains("18DAFA00610078")) {
                    dto.setElementName("Metering unit sensor output raw voltage");
                    dto.setElementValue(PidDecoder.decodeVoltage(meaningfulData) + "mV");
                } else if (frame.contains("18DAFA00610063")) {
                    dto.setElementName("Engine coolant temperature raw voltage");
                    dto.setElementValue(PidDecoder.decodeVoltage(meaningfulData) + "mV");
                } else if (frame.contains("18DAFA00610067")) {
                    dto.setElementName("Oil pressure sensor raw voltage");
                    dto.setElementValue(PidDecoder.decodeVoltage(meaningfulData) + "mV");
                } else if (frame.contains("18DAFA00610074")) {
                    dto.setElementName("Fuel temperature sensor raw voltage");
                    dto.setElementValue(PidDecoder.decodeVoltage(meaningfulData) + "mV");
                } else if (frame.contains("18DAFA00610191")) {
                    dto.setElementName("EGR position sensor raw voltage");
                    dto.setElementValue(PidDecoder.decodeVoltage(meaningfulData) + "mV");
                } else if (frame.contains("18DAFA00610077")) {
                    dto.setElementName("Metering unit set point current");
                    dto.setElementValue(PidDecoder.decodeInteger(meaningfulData) + "mA");
                } else if (frame.contains("18DAFA00610079")) {
                    dto.setElementName("Metering unit filtered actual current");
                    dto.setElementValue(PidDecoder.decodeInteger(meaningfulData) + "mA");
                } else {
                    continue;
                }
                elements.add(dto);
            }
            broadcastSensors(elements);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs only two hex digits after the offset, so its length check uses startIndex + 2 instead
     * of + 4; the results are sent as event_status.
     */
    private void parseStatusData(ArrayList<String> data) {
        try {
            ArrayList<LiveDataDto> elements = new ArrayList<LiveDataDto>();
            for (String frame : data) {
                int startIndex = frame.indexOf("18DAFA0061") + 14;
                // As in the other parsers, a missing header makes startIndex 13 and fails the
                // first test, so that frame is skipped.
                if (startIndex < 14 || frame.length() < startIndex + 2) continue;
                // status values use a single byte
                String meaningfulData = frame.substring(startIndex, startIndex + 2);
                LiveDataDto dto = new LiveDataDto();
                if (frame.contains("18DAFA0061005D")) {
                    dto.setElementName("Engine operation status - Cranking/Start/After run");
                    dto.setElementValue(PidDecoder.decodeEngineStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))));
                } else if (frame.contains("18DAFA00610061")) {
                    dto.setElementName("Synchronization status");
                    dto.setElementValue(PidDecoder.decodeSyncStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))));
                } else if (frame.contains("18DAFA0061001E")) {
                    dto.setElementName("Clutch status");
                    dto.setElementValue(PidDecoder.decodeSwitchStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))));
                } else if (frame.contains("18DAFA00610012")) {
                    dto.setElementName("Brake status");
                    dto.setElementValue(PidDecoder.decodeSwitchStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))));
                } else if (frame.contains("18DAFA0061000F")) {
                    dto.setElementName("Brake status main");
                    dto.setElementValue(PidDecoder.decodeSwitchStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))));
                } else if (frame.contains("18DAFA00610011")) {
                    dto.setElementName("Brake status redundant");
                    dto.setElementValue(PidDecoder.decodeSwitchStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))));
                } else if (frame.contains("18DAFA00610002")) {
                    dto.setElementName("Ignition status - On/Off");
                    dto.setElementValue(PidDecoder.decodeSwitchStatus(meaningfulData.substring(0, Math.min(meaningfulData.length(), 2))));
                } else {
                    continue;
                }
                elements.add(dto);
            }
            broadcastStatus(elements);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReady() {
        try {
            int count = bluetoothDevices.size();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Must only be called after initConnection. For tag 0 or 1, only the first frame is routed and
     * the loop stops. For any other tag, every frame is collected and the batch goes to that tag's
     * parser: 2 single frame, 7 status, 8 injection, 9 main live data, 13 sensor voltages. A tag
     * without a parser, or a null or empty read, does nothing.
     */
    public void dispatchFrames(int tag) {
        // Poll for received messages
        DeviceSession.CanFrame[] receivedMessages = obdConnection.session.readAllMessages(tag);
        if(receivedMessages!=null && receivedMessages.length>0) {
            String hex = "";
            ArrayList<String> data = new ArrayList<String>();
            for (DeviceSession.CanFrame msg : receivedMessages) {
                hex = bytesToHex(msg.data);
                if(tag<=1) {
                    routeBluetoothFrame(hex);
                    break;
                }else{
                    data.add(hex);
                }
            }

            if(tag==2){
                handleSingleFrame(data);
            }else if (tag == 13) {
                parseSensorVoltageData(data);
            } else if (tag == 7) {
                parseStatusData(data);
            } else if (tag == 8) {
                parseInjectionData(data);
            } else if (tag == 9) {
                parseMainLiveData(data);
            }
        }
    }

    /**
     * The work is posted with runOnUiThread, so the toast and the field update happen on the UI
     * thread whatever thread calls back. Only type 0 is handled; within it, state 1 and any
     * unlisted state change nothing.
     */
    @Override
    public void onConnectionStateChanged(final int type, final int state) {
        runOnUiThread(new Runnable() {
            public void run() {
                switch (type) {
                    case 0:
                        switch (state) {
                            case 1:
                                break;
                            case 3:
                                connected = false;
                                showToast("Device disconnected");
                                break;
                            case 2:
                                connected = true;
                                showToast("Device connected");
                                break;


                        }
                        break;
                }
            }
        });


    }

    /**
     * Protected so that subclasses can override it. The title is set to an empty string, so the
     * bar shows no text even though title display is enabled.
     */
    protected void setupActionBar(ActionBar actionBar, Toolbar toolbar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setTitle("");
    }

    /**
     * Each call creates a new ObdManager and passes the listener to fetchEntries; nothing is kept
     * in this class.
     */
    public void registerListener(RestResponseListener listener) {
        new ObdManager().fetchEntries(listener);
    }


    /**
     * Compares the stored role with four fixed strings. A role that matches none of them leaves
     * the menu without items.
     */
    public void setupMenuForRole(ArcMenu menu) {
        if (RoleManagement.getUserRole().equals("free_user")) {
            setupFreeUserMenu(menu);
        } else if (RoleManagement.getUserRole().equals("al_trained_user")) {
            setupTrainedUserMenu(menu);
        } else if (RoleManagement.getUserRole().equals("al_dealer")) {
            setupDealerMenu(menu);
        } else if (RoleManagement.getUserRole().equals("al_service_eng")) {
            setupServiceEngMenu(menu);
        }
    }

    /**
     * Cancel has a null listener, so it only closes the dialog. setCancelable(false) stops the
     * back key and outside taps from closing it, which leaves the two buttons as the only way out.
     */
    public void showConfirmDialog(String content, DialogInterface.OnClickListener listener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(content)
                .setPositiveButton(getResources().getString(R.string.okay), listener)
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .setCancelable(false)
                .create().show();
    }

    /**
     * Blocks its calling thread: each passed step is followed by a 1.5 s sleep, so a full success
     * takes at least 7.5 s. rxId, txId and baudRate are used only by this first attempt.
     */
    public void connectWithRetry(String rxId, String txId, int baudRate) {
        boolean stepsOk = true;
        // Every retry calls this again, so the message is reset on each attempt while the same
        // static dialog stays shown.
        showProgress("Loading");

        try {
            // each step runs only after the previous ones succeeded
            if (!setupAdapter()) {
                stepsOk = false;
            } else {
                Thread.sleep(1500);
            }
            // Each later step runs only while stepsOk is still true. Once one step fails, the
            // remaining steps are skipped without sleeping, so a failed attempt returns quickly.
            if (stepsOk && sendHandshake()) {
                Thread.sleep(1500);
            } else {
                stepsOk = false;
            }
            if (stepsOk && checkEcuResponding()) {
                Thread.sleep(1500);
            } else {
                stepsOk = false;
            }
            if (stepsOk && initEcu(baudRate)) {
                Thread.sleep(1500);
            } else {
                stepsOk = false;
            }
            if (stepsOk && sendRequestPair(rxId, txId)) {
                Thread.sleep(1500);
            } else {
                stepsOk = false;
            }

            if (!stepsOk) {
                // Example with ECU 104 selected and every attempt failing: retryCount goes 0 to 1
                // to 2 over two retries at 250000. The else branch then switches to 103, resets
                // the count and makes three more attempts at 500000 before giving up, six attempts
                // in all.
                if (retryCount < 2) {
                    retryCount++;
                    // Retries ignore the rxId, txId and baudRate arguments and use fixed values for the
                    // stored ECU. ECU 104 gets one request/response pair at 250000, and every
                    // other ECU gets another pair at 500000.
                    int code = getSelectedEcu();
                    if(code==104){
                        connectWithRetry("18DAFA00", "18DA00FA", 250000);
                    }else{
                        connectWithRetry("000007E8", "000007E0", 500000);
                    }
                } else {
                    // Only ECU 104 gets a second round. Saving 103 to preferences means this call
                    // and later calls of getSelectedEcu, sendRequest and sendRequestPair treat the
                    // device as the other ECU.
                    if (getSelectedEcu() == 104) {
                        // switch to ECU 103 when ECU 104 does not respond
                        saveSelectedEcu(103);
                        resetRetryCount();
                        connectWithRetry("000007E8", "000007E0", 500000);
                        return;
                    }

                    // Reached when the retries run out while any ECU other than 104 is selected.
                    // The counter is cleared for the next call, the dialog closes, and
                    // broadcastConnected still fires before the failure toast.
                    resetRetryCount();
                    dismissProgress();
                    broadcastConnected();
                    showToast(getResources().getString(R.string.unable_to_request));
                }
            } else {
                // Success clears the counter so that the next connectWithRetry starts with a full
                // set of retries.
                resetRetryCount();
                broadcastConnected();
                dismissProgress();

            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the list without a duplicate check, so an address reported twice appears twice
     * until startBluetoothScan replaces the list. Afterwards it tells the screen chosen by
     * diagnosticsActive to refresh.
     */
    @Override
    public void onDevicesFound(ArrayList<BleListener.DeviceInfo> devices) {
        for (BleListener.DeviceInfo dev : devices) {
            BluetoothDto dto = new BluetoothDto();
            dto.setBluetoothAddress(dev.address);
            dto.setBluetoothName(dev.name);
            bluetoothDevices.add(dto);
        }
        if (diagnosticsActive) {
            if (DiagnosticsActivity.instance != null) {
                DiagnosticsActivity.instance.showDeviceList();
            }
        } else if (LiveDataActivity.instance != null) {
            LiveDataActivity.instance.get().updateDeviceList();
        }


    }

    @Override
    public void onBluetoothEnabled(boolean enabled) {

    }

    @Override
    public void onDataReceived(byte[] data) {

    }

    /**
     * Sends toSend as one request frame with a 2000 ms timeout and returns the session's result,
     * or false when there is no connection. The CAN id depends on the stored ECU: 104 and 105
     * share one id, and any other value, including 103, uses the other.
     */
    public boolean sendRequest(String toSend) {
        if (obdConnection != null) {
            DeviceSession.CanFrame message = new DeviceSession.CanFrame();
            message.flags = 0;
            message.type = DeviceSession.messageType.request;
            switch(getSelectedEcu()) {
                case 104:
                case 105:
                    message.canId = 536871168;
                    break;
                default:
                    message.canId = 536870976;
                    break;
            }
            message.data = hexToBytes(toSend);
            DeviceSession.CanFrame[] messages = { message };
            return obdConnection.session.sendFrames(messages, 2000);
        }

        return false;
    }

    /**
     * Installs a flow-control filter from a mask, a pattern and a flow-control frame, all on one
     * CAN id chosen by the stored ECU. connectWithRetry counts this as its last step.
     */
    public boolean sendRequestPair(String rxId, String txId) {
        DeviceSession.CanFrame mask = new DeviceSession.CanFrame();
        DeviceSession.CanFrame pattern = new DeviceSession.CanFrame();
        DeviceSession.CanFrame flowControl = new DeviceSession.CanFrame();
        int type = DeviceSession.messageType.request;
        flowControl.type = type;
        pattern.type = type;
        mask.type = type;
        flowControl.flags = 0;
        pattern.flags = 0;
        mask.flags = 0;
        long canId;
        if (getSelectedEcu() == 104) {
            canId = 536871168L;
        } else {
            canId = 536870912L;
        }
        flowControl.canId = canId;
        pattern.canId = canId;
        mask.canId = canId;
        // Four bytes of 0xFF, the same length as an eight-digit rxId string such as "18DAFA00",
        // which hexToBytes turns into 4 bytes.
        mask.data = new byte[4];
        // The byte -1 is 0xFF, so every bit of the four mask bytes is set.
        Arrays.fill(mask.data, (byte) -1);
        pattern.data = hexToBytes(rxId);
        flowControl.data = hexToBytes(txId);
        // Uses filter id 1 with a 5000 ms timeout and returns the session's result unchanged. It
        // reaches the session through the static BleManager.instance instead of obdConnection.
        return BleManager.instance.session.startMsgFilter(1, DeviceSession.filterType.flowControl, mask, pattern, flowControl, 5000);
    }

    /**
     * Posted to the UI thread so that connectWithRetry and other callers off that thread can use
     * it; the toast uses LENGTH_LONG.
     */
    public void showToast(final String toastMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(BaseActivity.this, toastMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showMessageDialog(String content, DialogInterface.OnClickListener listener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(content)
                .setPositiveButton(getResources().getString(R.string.okay), listener)
                .setCancelable(false)
                .create().show();
    }

    /**
     * showErrorDialog below builds the same dialog. OK cancels it, and any exception from building
     * or showing the dialog is only printed.
     */
    public void showAlertDialog(String title, String message) {
        try {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);


            alertDialogBuilder.setTitle(title);


            alertDialogBuilder
                    .setMessage(message)

                    .setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });


            AlertDialog alertDialog = alertDialogBuilder.create();


            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataSent(byte[] tx) {

    }

    /**
     * Resets the session's config table before setting parameter 1 to baudRate, so no earlier
     * parameter carries over. Returns the result of apply, or false when there is no connection or
     * an exception occurs.
     */
    public boolean initEcu(int baudRate) {
        try {
            if (obdConnection != null) {
                obdConnection.session.configTable.reset();

                obdConnection.session.configTable.setParameter(1, baudRate);

                // If apply reports failure, connectWithRetry skips sendRequestPair and counts the
                // attempt as failed.
                return obdConnection.session.configTable.apply(6, 2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void showUpgradeDialog(String content, DialogInterface.OnClickListener listener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(content)
                .setPositiveButton("Upgrade", listener)
                .setCancelable(false)
                .create().show();
    }

    public void showErrorDialog(String title, String message) {
        try {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);


            alertDialogBuilder.setTitle(title);


            alertDialogBuilder
                    .setMessage(message)

                    .setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });


            AlertDialog alertDialog = alertDialogBuilder.create();


            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored under selected_ecu, which getSelectedEcu reads with 104 as the default.
     */
    protected void saveSelectedEcu(int selectedEcu) {
        SharedPrefs.putInt(this, "selected_ecu", selectedEcu);
    }

    /**
     * Adds the layout to the frame found in activity_base. It does nothing before onCreate has set
     * contentFrame, and inflation errors are swallowed. Final, so every screen inflates its
     * content the same way.
     */
    protected final void inflateContent(int layoutId) {
        try {
            if (contentFrame != null) {
                View contentView = getLayoutInflater().inflate(layoutId, null);
                contentFrame.addView(contentView);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * On a device without an adapter it does nothing. With Bluetooth off it shows a toast and
     * opens the system settings. With Bluetooth on it shows the paired-device chooser, skipping
     * the token check.
     */
    public void ensureBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                showPairedDevices(true);
            } else {
                Toast.makeText(this, "Bluetooth is turned off. Please connect..", Toast.LENGTH_SHORT).show();
                openBluetoothSettings();
            }
        }
    }

    /**
     * Requests all three permissions if any one of them is missing. Both branches make the same
     * request with code 13, which onRequestPermissionsResult checks.
     */
    public void requestRequiredPermissions() {
        int access_location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int read_state = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int write_storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (access_location != PackageManager.PERMISSION_GRANTED || read_state != PackageManager.PERMISSION_GRANTED
                || write_storage != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 13);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 13);
            }
        }
    }

    /**
     * Runs ConnectTask on the thread pool. Exceptions from starting the task are only printed.
     */
    public void startConnectTask() {
        try {
            new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when AppConfig.deviceAddress is null or empty. An exception, including one
     * from a null obdConnection, shows an alert and also returns false.
     */
    public boolean connectToDevice() {
        try {
            if (AppConfig.deviceAddress != null) {
                if (!AppConfig.deviceAddress.equals("")) {
                    return obdConnection.connect(AppConfig.deviceAddress);
                }
            }
        } catch (Exception e) {
            showErrorDialog("Alert", "Connection error : " + e.getMessage());
        }

        return false;
    }

    /**
     * Sets obdConnection to null after disconnecting, so later calls through the field see no
     * connection until initConnection runs again; onDestroy and ConnectTask both call this.
     */
    public void disconnect() {
        if (obdConnection != null) {
            obdConnection.disconnect();
            obdConnection = null;
        }
    }

    /**
     * Returns 104 when no ECU has been saved yet. connectWithRetry, sendRequest and
     * sendRequestPair all branch on this value.
     */
    public int getSelectedEcu() {
        return SharedPrefs.getInt(this, "selected_ecu", 104);
    }

    /**
     * Returns -2 when there is no connection; otherwise returns the session's error code.
     */
    public int getEcuStatus() {
        if (obdConnection != null) {
            return obdConnection.session.getErrorCode();
        } else {
            return -2;
        } // error
    }

    /**
     * Does nothing when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Every new screen overwrites this, so it points at whichever BaseActivity was created
        // last, not necessarily the visible one.
        activeInstance = this;

        // retrieve views
        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        contentFrame = findViewById(R.id.base_FlContent);
        // Replaces the shared static dialog with one owned by this screen.
        progressDialog = new ProgressDialog(this);

        setupActionBar(actionBar, toolbar);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Get Remote Config instance.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);

        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // On a rooted device, initConnection is skipped and the only action left in the dialog is
        // finish(). showMessageDialog makes the dialog non-cancelable, so it cannot be dismissed
        // any other way.
        if (RootDetector.isRooted()) {
            showMessageDialog("This device is rooted. You can't use this app.", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            initConnection();
        }

    }

    /**
     * Releases the adapter connection when the screen is destroyed, which also sets obdConnection
     * to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 13:
                // Only the first result, for ACCESS_FINE_LOCATION, is checked. An empty array,
                // which Android returns for a cancelled request, also shows the message.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showMessageDialog("You need to enable permission", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                }
        }
    }

    /**
     * Fetches the shared BleManager with the application context and this screen as listener. If
     * Bluetooth is off, the manager handles that first, and then the scan period is set to 2000
     * ms.
     */
    public void initConnection() {
        obdConnection = BleManager.getInstance(AldaApplication.getInstance(), this);
        if (obdConnection != null) {
            if (obdConnection.isEnabled() == false) {
                obdConnection.handleAdapterOff();
            }
            obdConnection.setScanPeriod(2000L);
        }
    }

    /**
     * Starts a session with a 2000 ms timeout. The call's result is not returned, and the method
     * returns true even without a connection.
     */
    public boolean keepAlive() {
        if (obdConnection != null) {
            obdConnection.session.startSession(2000);
        }
        return true;
    }

    /**
     * Third step of connectWithRetry. Returns the result of setChannelMode, or false when there is
     * no connection or an exception occurs.
     */
    public boolean checkEcuResponding() {
        try {
            if (obdConnection != null) {
                // Set mode for the connection
                return obdConnection.session.setChannelMode(DeviceSession.messageType.request, 0, 3000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Calls setTiming and ignores its result, so this returns true whether or not the call
     * succeeds or a connection exists.
     */
    public boolean stopDataStream() {
        try {
            if (obdConnection != null) {
                obdConnection.session.setTiming(6, 2000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * First step of connectWithRetry. Returns the result of requestSeed, or false when there is no
     * connection or an exception occurs; a false result makes connectWithRetry skip the other
     * steps.
     */
    public boolean setupAdapter() {
        try {
            if (obdConnection != null) {
                return obdConnection.session.requestSeed(1, 1, 1, 2000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Disconnects first, then starts scanning only if BLE is available. Otherwise it shows an
     * error and leaves the old device list in place.
     */
    public void startBluetoothScan() {
        if(obdConnection!=null) {
            obdConnection.disconnect();
            // Start the advertisement scanner
            if (!obdConnection.isBluetoothAvailable()) {
                showErrorDialog(getResources().getString(R.string.alert), getResources().getString(R.string.bluetooth_le_not_supported));
            } else {
                // A fresh list, so onDevicesFound for this scan starts from zero devices.
                bluetoothDevices = new ArrayList();
                obdConnection.setScanning(true);
            }
        }
    }

    /**
     * Sets only is_logged_in, whereas clearLoginState resets three keys.
     */
    public void markLoggedIn() {
        SharedPrefs.putBoolean(this, "is_logged_in", true);
    }

    public void logout() {
        clearLoginState();
    }

    /**
     * ConnectTask calls this first. It goes through the static BleManager.instance with a 5000 ms
     * timeout and returns the session's result.
     */
    public boolean startDiagnosticSession() {
        return BleManager.instance.session.configureMode(DeviceSession.messageType.request, 1, 5000);
    }

    /**
     * Second step of connectWithRetry: unlocks the device with this phone's id from
     * AppUtils.getDeviceId, waiting up to 3000 ms.
     */
    public boolean sendHandshake() {
        String deviceId = AppUtils.getDeviceId(this);
        return BleManager.instance.session.unlockDevice(deviceId, 3000);
    }


}
