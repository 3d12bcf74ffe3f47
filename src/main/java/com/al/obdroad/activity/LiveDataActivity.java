/*
 * Shows live vehicle data on four pager pages (Health, Sensor, Perf, Status) and keeps one
 * background thread polling ObdManager every 2 s for the page on screen. In dawnlaw mode each page
 * uses its own request method; otherwise it calls runCommandSet with a page-specific number. The
 * static fields valuesThread, scheduler, healthPolling, progressDialog and dawnlaw are shared by
 * the UI thread and the worker threads. onCreate opens the socket, builds the pages and starts
 * health polling. Each tab change stops the old thread and the scheduler before starting the next
 * one, and onPause stops both. The refresh button and the device-picker dialog reconnect the
 * device and restart polling for the current page.
 */
package com.al.obdroad.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.al.ediag.R;
import com.al.obdroad.adapter.TabPagerAdapter;
import com.al.obdroad.common.AppConfig;
import com.al.obdroad.fragment.OdometerFragment;
import com.al.obdroad.fragment.PreferenceFragment;
import com.al.obdroad.fragment.SensorsFragment;
import com.al.obdroad.fragment.StatusFragment;
import com.al.obdroad.interfaces.Loggable;
import com.al.obdroad.model.BluetoothDto;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ObdManager;
import com.almetor.arcmenulibrary.ArcMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LiveDataActivity extends BehaviourManagment implements Loggable, View.OnClickListener {

    private static final String TAG = LiveDataActivity.class.getCanonicalName();
    /**
     * Only one polling thread is tracked. stopPolling() must run before a new one is assigned,
     * or the old thread can no longer be interrupted and stops only when the pager leaves its
     * page.
     */
    private static Thread valuesThread;
    /**
     * Set in initViews, so static callers can reach the current activity without keeping it alive.
     */
    public static WeakReference<LiveDataActivity> instance;
    public static boolean active = false;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private ImageView refreshImage;
    /**
     * Holds the single-thread pool created by startScheduler(). It is null while no pool runs,
     * which lets stopScheduler() be called twice without harm.
     */
    private static ScheduledExecutorService scheduler;

    /**
     * Static, so every polling thread and every instance of the activity share this one manager.
     */
    private static final ObdManager obdService = new ObdManager();
    /**
     * Recomputed on each onCreate. Polling threads read it on every loop turn to pick dawnlaw
     * requests or runCommandSet.
     */
    public static boolean dawnlaw;
    /**
     * Only the health thread reads this, and only in dawnlaw mode, as a second way to stop its
     * loop.
     */
    private static boolean healthPolling = false;
    /**
     * Replaced by a new dialog tied to this activity on each initViews(); showProgress() and
     * onReconnected() share it.
     */
    private static ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_live_data);
        // Must run before setupFragments(), because setupTabs() uses the viewPager and tabLayout
        // found in initViews().
        initViews();
        updateDawnlawFlag();
        // dawnlaw is true only when getDeviceType() equals "Dawnlaw". Otherwise the Bluetooth
        // socket is opened before the pages are built.
        if (!dawnlaw) {
            openBluetoothSocket();
        }
        setupFragments();
        // Runs last because page 0 shows first and the health thread reads
        // viewPager.getCurrentItem().
        startHealthPolling();
    }

    private void updateDawnlawFlag() {
        // If getDeviceType() returns null, equals() throws NullPointerException and onCreate
        // fails.
        dawnlaw = getDeviceType().equals("Dawnlaw");
    }

    private void openBluetoothSocket() {
        ObdManager.openBluetoothSocket();
    }

    private void hideToolbar() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setVisibility(View.GONE);
    }

    private void connectDevice() {
        startConnectTask();
    }

    private void setupFragments() {
        // The order of addFragment calls fixes the positions 0 to 3. The polling switches and the
        // getCurrentItem() checks in each thread rely on them, so reordering the calls would poll
        // the wrong page.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        OdometerFragment odometerFragment = new OdometerFragment();
        SensorsFragment sensorsFragment = new SensorsFragment();
        PreferenceFragment preferenceFragment = new PreferenceFragment();
        StatusFragment statusFragment = new StatusFragment();
        pagerAdapter.addFragment(odometerFragment, "Health");
        pagerAdapter.addFragment(sensorsFragment, "Sensor");
        pagerAdapter.addFragment(preferenceFragment, "Perf");
        pagerAdapter.addFragment(statusFragment, "Status");
        setupTabs();
    }

    private void setupTabs() {
        // The adapter is set first so setupWithViewPager can build one tab per adapter page.
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only a selected tab acts: it moves the pager to that position and restarts
                // polling for that item, which onPageSelected stops first.
                viewPager.setCurrentItem(tab.getPosition());
                onPageSelected(tab.getPosition());
            }
        });
    }

    private void initViews() {
        hideToolbar();
        // The weak reference is created before anything else can call back into the activity
        // statically.
        instance = new WeakReference<>(this);
        progressDialog = new ProgressDialog(this);
        active = true;
        viewPager = findViewById(R.id.viewpager);
        refreshImage = findViewById(R.id.imv_refresh);
        refreshImage.setOnClickListener(this);
        tabLayout = findViewById(R.id.tabs);
        setupMenuForRole(findViewById(R.id.arcMenu));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "on pause called...");
        // Interrupting the thread stops non-dawnlaw loops. Clearing healthPolling also ends the
        // dawnlaw health loop if it is between checks.
        stopPolling();
        setHealthPolling(false);
        LiveDataActivity.stopScheduler();
        // The socket is disconnected only in non-dawnlaw mode, matching onCreate, which opens it
        // only then.
        if(!dawnlaw)
        ObdManager.disconnect();
    }

    public static void startScheduler() {
        try {
            // A new pool replaces the field on each call, so stopScheduler() should run first or
            // the previous pool keeps running with no reference. pollRunnable first runs after
            // 2000 ms, then every 2000 ms. If one run throws, later runs are suppressed.
            scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleAtFixedRate(OdometerFragment.pollRunnable, 2000L, 2000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopScheduler() {
        try {
            if (scheduler != null) {
                // shutdownNow() interrupts a running pollRunnable and cancels future runs.
                scheduler.shutdownNow();
                scheduler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgress(String msg) {
        // Posted to the UI thread because callers may be worker threads. The dialog is static and
        // shared; onReconnected() dismisses it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.setMessage(msg);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike onPageSelected(), this shows no page progress and does not stop the current thread
     * first. Positions outside 0 to 3 start nothing.
     */
    private void startPollingForPage(int position) {
        switch (position) {
            case 0:
                startHealthPolling();
                break;
            case 1:
                startSensorPolling();
                break;
            case 2:
                startPerfPolling();
                break;
            case 3:
                startStatusPolling();
                break;
        }
    }

    private void onPageSelected(int position) {
        Log.d(TAG, "TAB selected position : " + position);
        // Both the thread and the scheduler stop before any new poller starts, so only one thread
        // is tracked. The health case shows its progress inside startHealthPolling().
        stopPolling();
        stopScheduler();
        switch (position) {
            case 0:
                startHealthPolling();
                break;
            case 1:
                SensorsFragment.showProgress();
                startSensorPolling();
                break;
            case 2:
                PreferenceFragment.showProgressBar();
                startPerfPolling();
                break;
            case 3:
                StatusFragment.showProgress();
                startStatusPolling();
                break;
        }
    }

    private void startSensorPolling() {
        Log.i(TAG, "Get sensor values...");
        // The loop ends when the thread is interrupted or the pager leaves position 1. viewPager
        // is read from this worker thread on each turn.
        valuesThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The connection is checked once, after this 2 s delay; if neither dawnlaw nor
                    // connectSocket() holds then, the thread ends without polling and never
                    // re-checks.
                    Thread.sleep(2000);
                    if (dawnlaw || obdService.connectSocket()) {
                        while (!isInterrupted() && viewPager.getCurrentItem() == 1) {
                            if (!dawnlaw) {
                                // The non-dawnlaw sensor page uses command set 2; the Perf page
                                // uses 3 and the Status page uses 13.
                                obdService.runCommandSet(2);
                            } else {
                                obdService.requestSensorSet();
                            }
                            Thread.sleep(2000);
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        valuesThread.start();
    }

    private void startStatusPolling() {
        Log.i(TAG, "Get Status values...");
        // Same pattern as sensor polling, bound to position 3, with the same one-time connection
        // check after 2 s.
        valuesThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    if (dawnlaw || obdService.connectSocket()) {
                        while (!isInterrupted() && viewPager.getCurrentItem() == 3) {
                            if (!dawnlaw) {
                                obdService.runCommandSet(13);
                            } else {
                                obdService.requestStatusSet();
                            }
                            Thread.sleep(2000);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        valuesThread.start();
    }

    private void startPerfPolling() {
        Log.i(TAG, "Get pref values...");
        // Same pattern, bound to position 2 (the "Perf" page), using command set 3 or
        // requestInjectionSet().
        valuesThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    if (dawnlaw || obdService.connectSocket()) {
                        while (!isInterrupted() && viewPager.getCurrentItem() == 2) {
                            if (!dawnlaw) {
                                obdService.runCommandSet(3);
                            } else {
                                obdService.requestInjectionSet();
                            }
                            Thread.sleep(2000);
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        valuesThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "on destroy called...");
    }


    /**
     * Connects on a new thread, then starts polling for the given page from that thread. The
     * current polling thread is not stopped here. Example: getSelectedEcu() == 104 gives rxId
     * 18DAFA00, txId 18DA00FA and 250000; any other value gives 000007E8, 000007E0 and 500000.
     */
    private void connectAndPoll(int page){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String rxId;
                String txId;
                int baudrate;
                // ECU 104 uses 29-bit CAN ids at 250 kbit/s, the rest 11-bit ids at 500 kbit/s
                if(getSelectedEcu()==104){
                    rxId = "18DAFA00";
                    txId = "18DA00FA";
                    baudrate = 250000;
                }else {
                    rxId = "000007E8";
                    txId = "000007E0";
                    baudrate = 500000;
                }
                BaseActivity.activeInstance.connectWithRetry(rxId, txId, baudrate);

                // startPollingForPage runs after connectWithRetry returns, so polling starts only
                // once that call completes.
                startPollingForPage(page);
            }
        }).start();

    }

    public boolean isHealthPolling() {
        return healthPolling;
    }

    public void updateDeviceList() {
        Log.d(TAG, "Bluetooth device found callDawnlawBluetoothPop");
        // nameList and addresses are filled in the same loop, so index i in the dialog matches
        // addresses.get(i). The dialog appears only when BaseActivity.bluetoothDevices has at
        // least one entry.
        ArrayList<String> nameList = new ArrayList<>();
        final ArrayList<String> addresses = new ArrayList<>();
        if (BaseActivity.bluetoothDevices.size() > 0) {
            for (BluetoothDto item : BaseActivity.bluetoothDevices) {
                nameList.add(item.getBluetoothName() + "\n" + item.getBluetoothAddress());
                addresses.add(item.getBluetoothAddress());
            }
        }
        if (addresses.size() > 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice,
                    nameList.toArray(new String[nameList.size()]));
            // Not cancelable, so the dialog closes only when a device is picked.
            builder.setCancelable(false);

            // -1 leaves no item preselected.
            builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        ((AlertDialog) dialog).getListView().getAdapter().getItem(position).toString().split("\n");
                        // The address is taken by position from the parallel list, not parsed from
                        // the displayed text.
                        AppConfig.deviceAddress = addresses.get(position);
                        SharedPrefs.putString(LiveDataActivity.this, "connected_blu_addr", AppConfig.deviceAddress);
                        // Order: connect to the picked device, store ECU 104, then connect and
                        // poll on the page now shown. Any exception in these steps is shown as an
                        // error dialog.
                        connectToDevice();
                        saveSelectedEcu(104);
                        connectAndPoll(viewPager.getCurrentItem());
                        Log.d(TAG, "Get selected tab : " + viewPager.getCurrentItem());
                    } catch (Exception e) {
                        showErrorDialog("Alert", " err 2 : " + e.getMessage());
                    }
                }
            });
            builder.setTitle(getResources().getString(R.string.choose_device));
            builder.show();
        }
    }

    public void startHealthPolling() {
        Log.i(TAG, "Get all health values...");
        // The progress bar and healthPolling are set on the calling thread before the worker
        // starts, so the dawnlaw loop sees true on its first check.
        OdometerFragment.showProgressBar();
        setHealthPolling(true);
        valuesThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    if (dawnlaw || obdService.connectSocket()) {
                        while (!isInterrupted()) {
                            Log.i(TAG, "Get all health values not Interrupted...");
                            // The loop leaves as soon as the pager is off page 0, even if it is
                            // not interrupted.
                            if (viewPager.getCurrentItem() != 0)
                                break;
                            if (dawnlaw) {
                                // In dawnlaw mode the loop stops once setHealthPolling(false)
                                // clears healthPolling, as onPause does. Otherwise it only sleeps
                                // every 2 s and requests nothing.
                                if (!isHealthPolling())
                                    break;
                                obdService.requestEngineData();
                            }
                            Thread.sleep(2000);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        valuesThread.start();
    }

    public void onReconnected() {
        // Posted to the UI thread, so worker threads may call this. The null check covers a call
        // before initViews() has created the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void reconnect() {
        Log.d(TAG, "On refresh called...");
        // First hides the progress bar of the page on screen, so only the reconnect dialog is
        // visible. Positions outside 0 to 3 hide nothing.
        switch (viewPager.getCurrentItem()) {
            case 0:
                OdometerFragment.hideProgressBar();
                break;
            case 1:
                SensorsFragment.hideProgress();
                break;
            case 2:
                PreferenceFragment.hideProgressBar();
                break;
            case 3:
                StatusFragment.hideProgress();
                break;
        }
        showProgress("Reconnecting device...");
        stopPolling();
        stopScheduler();
        // Polling is not restarted here. The shared dialog stays up until onReconnected()
        // dismisses it.
        BaseActivity.setDiagnosticsActive(false);
        connectDevice();
    }

    public void stopPolling() {
        Log.i(TAG, "Stop reterive values...");
        // Only the tracked thread is interrupted. After it is cleared, a second call does nothing.
        if (valuesThread != null) {
            valuesThread.interrupt();
            valuesThread = null;
        }
    }

    public void setHealthPolling(boolean value) {
        // Writes the static field, so the value is shared by every instance and read by the health
        // worker thread.
        LiveDataActivity.healthPolling = value;
    }

    @Override
    public void onClick(View v) {
        // Only the refresh image is handled; clicks from other views do nothing.
        switch (v.getId()) {
            case R.id.imv_refresh:
                reconnect();
                break;
        }
    }
}
