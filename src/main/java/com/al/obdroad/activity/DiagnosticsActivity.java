package com.al.obdroad.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.adapter.TabPagerAdapter;
import com.al.obdroad.command.PidDecoder;
import com.al.obdroad.common.AppConfig;
import com.al.obdroad.fragment.ActiveCodesFragment;
import com.al.obdroad.fragment.InactiveCodesFragment;
import com.al.obdroad.model.BluetoothDto;
import com.al.obdroad.model.TroubleCodes;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.util.TextToSpeechHelper;
import com.almetor.arcmenulibrary.ArcMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen after login: the active and the stored trouble codes on two tabs, and the role's
 * arc menu.
 */
public class DiagnosticsActivity extends BaseActivity {

    /**
     * The diagnostics screen shown last. DTCActivity speaks through its speechHelper, and the
     * Bluetooth callbacks hand trouble-code frames and found devices to it.
     */
    public static DiagnosticsActivity instance;
    /**
     * Null once this screen is destroyed.
     */
    public TextToSpeechHelper speechHelper;
    private ActiveCodesFragment activeCodesFragment;
    private InactiveCodesFragment inactiveCodesFragment;
    private AlertDialog deviceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_diagnostics);
        instance = this;
        speechHelper = new TextToSpeechHelper(this);
        initViews();
        LocalBroadcastManager.getInstance(this).registerReceiver(vinReceiver, new IntentFilter("event_live_diagno"));
        // first scan for the adapter; found devices come back through showDeviceList
        setDiagnosticsActive(true);
        startBluetoothScan();
    }

    /**
     * Identification frames come with the ECU (103, 104, 105) as an int "odo_unit"; live values on
     * the same action carry a String there.
     */
    private final BroadcastReceiver vinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("odo_unit", 0) != 0) {
                ((TextView) findViewById(R.id.tv_vin)).setText("VIN Number : " + ObdManager.decodeVin(intent.getStringExtra("odo_value")));
            }
        }
    };

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setVisibility(View.GONE);
        activeCodesFragment = new ActiveCodesFragment();
        inactiveCodesFragment = new InactiveCodesFragment();
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(activeCodesFragment, "Active");
        pagerAdapter.addFragment(inactiveCodesFragment, "Stored");
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupMenuForRole(findViewById(R.id.arcMenu));
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    protected void onDestroy() {
        if (speechHelper != null) {
            speechHelper.shutdown();
            speechHelper = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vinReceiver);
        super.onDestroy();
    }

    /**
     * Reply 58 of ECU 104: "18DAFA00" "58", the number of codes, then six hex digits per code
     * (code and status byte).
     */
    public void parseTroubleCodeFrame(String frame) {
        showCodes(PidDecoder.parseDtcListWithStatus(splitEntries(frame, 6), countEntries(frame), this));
    }

    /**
     * Reply 58 of ECU 103: "000007E8" "58", laid out as in parseTroubleCodeFrame.
     */
    public void parseCanTroubleCodeFrame(String frame) {
        showCodes(PidDecoder.parseDtcListWithStatus(splitEntries(frame, 6), countEntries(frame), this));
    }

    /**
     * OBD reply 43 of ECU 105: "18DAF100" "43", the number of codes, then four hex digits per
     * code.
     */
    public void parseObdTroubleCodeFrame(String frame) {
        showCodes(PidDecoder.parseDtcListRaw(splitEntries(frame, 4), countEntries(frame), this));
    }

    /**
     * The count byte follows the 4-byte CAN id and the reply byte.
     */
    private int countEntries(String frame) {
        return Integer.parseInt(frame.substring(10, 12), 16);
    }

    private List<String> splitEntries(String frame, int size) {
        List<String> entries = new ArrayList<>();
        for (int i = 12; i + size <= frame.length(); i += size) {
            entries.add(frame.substring(i, i + size));
        }
        return entries;
    }

    private void showCodes(ArrayList<TroubleCodes> troubleCodes) {
        final ArrayList<String> active = new ArrayList<>();
        final ArrayList<String> stored = new ArrayList<>();
        for (TroubleCodes code : troubleCodes) {
            if (code.isActiveCode()) {
                active.add(code.getErrorCode());
            } else {
                stored.add(code.getErrorCode());
            }
        }
        // Frames arrive on the Bluetooth thread; the lists can only be set once their views exist.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activeCodesFragment.getView() != null) {
                    activeCodesFragment.setCodes(active);
                }
                if (inactiveCodesFragment.getView() != null) {
                    inactiveCodesFragment.setCodes(stored);
                }
            }
        });
    }

    /**
     * Offers the devices found by the last scan; the chosen one is connected, its ECU link set up
     * and the trouble codes and the VIN read.
     */
    public void showDeviceList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                ArrayList<String> names = new ArrayList<>();
                final ArrayList<String> addresses = new ArrayList<>();
                for (BluetoothDto item : BaseActivity.bluetoothDevices) {
                    names.add(item.getBluetoothName() + "\n" + item.getBluetoothAddress());
                    addresses.add(item.getBluetoothAddress());
                }
                if (addresses.isEmpty()) {
                    return;
                }
                // Each scan callback brings a longer list, which replaces the dialog shown before.
                if (deviceDialog != null) {
                    deviceDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(DiagnosticsActivity.this);
                builder.setTitle(getResources().getString(R.string.choose_device));
                builder.setCancelable(false);
                builder.setSingleChoiceItems(new ArrayAdapter<>(DiagnosticsActivity.this, android.R.layout.select_dialog_singlechoice,
                        names.toArray(new String[names.size()])), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppConfig.deviceAddress = addresses.get(which);
                        connectToDevice();
                        connectEcu();
                    }
                });
                deviceDialog = builder.show();
            }
        });
    }

    private void connectEcu() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ECU 104 uses 29-bit CAN ids at 250 kbit/s, the others 11-bit ids at 500 kbit/s.
                if (getSelectedEcu() == 104) {
                    connectWithRetry("18DAFA00", "18DA00FA", 250000);
                } else {
                    connectWithRetry("000007E8", "000007E0", 500000);
                }
                // the last adapter command (the filter) succeeded: the link is set up
                if (getEcuStatus() == 0) {
                    readTroubleCodes();
                }
            }
        }).start();
    }

    /**
     * Reads the codes with their status (service 18, reply 58) and the VIN (1A 90 on ECU 104,
     * 09 02 on the others); the replies reach parseTroubleCodeFrame and vinReceiver.
     */
    private void readTroubleCodes() {
        String request = getSelectedEcu() == 104 ? "18DA00FA" : "000007E0";
        try {
            sendRequest(request + "1800FF00");
            Thread.sleep(500);
            dispatchFrames(1);
            sendRequest(request + (getSelectedEcu() == 104 ? "1A90" : "0902"));
            Thread.sleep(500);
            dispatchFrames(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reconnects: drops the link and scans again. Found devices come back through showDeviceList.
     */
    public void rescan() {
        disconnect();
        initConnection();
        startBluetoothScan();
    }
}
