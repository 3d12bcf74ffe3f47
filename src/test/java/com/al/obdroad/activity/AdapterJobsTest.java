/*
 * Robolectric tests that connect the app to ObdAdapterStandIn over shadowed Bluetooth and check
 * the diagnostics, troubleshooting and live-data screens, as well as BleManager and BleGattManager
 * directly. setUp clears the static Bluetooth state and installs an adapter whose vehicle holds
 * three trouble codes. Tests then mutate the vehicle's code and value maps mid-run to make the
 * screens update. A screen test opens a screen that scans, then picks the adapter from the chooser
 * with chooseAdapter, and reads what is shown with shown(). Lower-level tests open a GATT link
 * themselves, fail writes or feed notification frames built by busFrame to the app's GATT
 * callback. BleManager.instance and BleGattManager's static state are shared across screens, so
 * they are reset before every test.
 */
package com.al.obdroad.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.al.ediag.R;
import app.ble.BleGattManager;
import app.ble.BleManager;
import app.ble.BleScanner;
import com.al.obdroad.ble.ObdAdapterStandIn;
import com.al.obdroad.fragment.ActiveCodesFragment;
import com.al.obdroad.common.AppConfig;
import com.al.obdroad.database.MasterDataDao;
import com.al.obdroad.model.MasterDataDetails;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ObdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.al.obdroad.Waits.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The diagnostics jobs over the BLE adapter stand-in: scan, chooser, connect (ECU 104, or 103 when
 * 104 does not answer), the trouble codes and the VIN, pull to refresh, and a failed connect.
 * The app's threads sleep for real, so the main looper is idled in step with real time.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterJobsTest {

    /**
     * The Robolectric application, used for services, prefs and started intents.
     */
    private Application app;
    /**
     * Its vehicle's troubleCodes and values maps are read by the adapter as the app polls, so
     * changing them during a test changes what the screens show.
     */
    private ObdAdapterStandIn adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Statics from the previous test must be cleared before the adapter is installed, or an
        // old manager and link would be reused.
        resetBluetooth();
        adapter = ObdAdapterStandIn.install(app);
        // The codes and their status bytes are replaced so every test starts from the same three.
        // 0087 and B123 end up active (B123 shown as P3123) and 0234 inactive, as the first test
        // asserts.
        adapter.vehicle.troubleCodes.clear();
        adapter.vehicle.troubleCodes.put("0087", 0xE0);
        adapter.vehicle.troubleCodes.put("B123", 0x48);
        adapter.vehicle.troubleCodes.put("0234", 0x08);
    }

    @Test
    public void diagnosticsShowsCodesAndVinAndRefreshReadsAgain() throws Exception {
        DiagnosticsActivity activity = openDiagnostics();
        chooseAdapter();
        // Scan, connect and the code read run on real threads, hence up to 20 seconds.
        assertTrue(await(20, () -> shown(activity, R.id.rv_active_codes).contains("P0087")));
        assertEquals("P0087 P3123 ", shown(activity, R.id.rv_active_codes));
        assertEquals("P0234 ", shown(activity, R.id.rv_inactive_codes));
        assertTrue(await(3, () -> shown(activity, R.id.tv_vin).equals("VIN Number : MA1TA2WB3C4D56789 ")));

        // With the codes cleared, the refresh scans again, so the chooser must be answered a
        // second time.
        adapter.vehicle.troubleCodes.clear();
        ((ActiveCodesFragment) activity.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        chooseAdapter();
        // Both empty-state views are shown once the new read returns no codes.
        assertTrue(await(20, () -> activity.findViewById(R.id.tv_diag_empty_info_err).getVisibility() == View.VISIBLE));
        assertEquals("", shown(activity, R.id.rv_active_codes));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_inactive_empty_info_in_err).getVisibility());
    }

    @Test
    public void tappingAnActiveCodeOpensItsTroubleshooting() throws Exception {
        DiagnosticsActivity activity = openDiagnostics();
        chooseAdapter();
        assertTrue(await(20, () -> shown(activity, R.id.rv_active_codes).contains("P0087")));
        ViewGroup list = activity.findViewById(R.id.rv_active_codes);
        // Child 1 is the second active code, P3123. The activity is started through the app
        // context, so the intent is read from the application's shadow.
        tap(list, list.getChildAt(1));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DTCActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("P3123", started.getStringExtra("tcode"));

        // a troubleshooting step with a live command shows the value read from the adapter
        SharedPrefs.putString(app, "user_role", "al_trained_user");
        // Step 0 is the header. Step 1 carries a live command whose value the screen reads from
        // the adapter and shows in the step's content.
        new MasterDataDao(app).saveMasterData(Arrays.asList(step("0", "Injector circuit", null), step("1", "Crank the engine", "0321005E")));
        // The save can finish off the calling thread, so the test waits until step 1 reads back.
        assertTrue(await(5, () -> new MasterDataDao(app).getMasterDataByStep("P3123", "1").size() == 1));
        // The captured intent is reused so the screen gets the tcode extra the list set.
        ActivityController<DTCActivity> dtc = Robolectric.buildActivity(DTCActivity.class, started).setup();
        assertTrue(await(10, () -> shown(dtc.get(), R.id.content_lay).contains("Engine Speed : 850.0 rpm")));
        assertEquals("Crank the engine Engine Speed : 850.0 rpm ", shown(dtc.get(), R.id.content_lay));
        // Pausing the screen at the end of the test.
        dtc.pause();
    }

    /**
     * The checking field is set to the step number, and options "0" are given to every row.
     */
    private static MasterDataDetails step(String step, String text, String liveCommand) {
        MasterDataDetails details = new MasterDataDetails();
        details.setErrorCode("P3123");
        details.setFlowStepNo(step);
        details.setChecking(step);
        details.setScreenContentText(text);
        details.setLiveCmd(liveCommand);
        details.setOptions("0");
        return details;
    }

    @Test
    public void liveDataTabsShowTheVehicleAndTheGauge() throws Exception {
        ActivityController<LiveDataActivity> controller = Robolectric.buildActivity(LiveDataActivity.class,
                new Intent(app, LiveDataActivity.class)).setup();
        LiveDataActivity activity = controller.get();
        // The refresh button starts a scan, so the chooser follows.
        activity.findViewById(R.id.imv_refresh).performClick();
        chooseAdapter();
        assertTrue(await(20, () -> shown(activity, R.id.rv_odometer_type).contains("kmph")));
        assertEquals("Vehicle speed 60.0 kmph Engine Speed 850.0 rpm Accelerator pedal position 25.0 % "
                + "Intake boost pressure 1.25 bar Atmospheric pressure 1.01 bar Engine coolant temperature 89.86 celsius "
                + "Engine oil temperature 95.46 celsius ", shown(activity, R.id.rv_odometer_type));
        // The tab strip's first child holds one view per tab, so tab i is its child i.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        assertTrue(await(10, () -> shown(activity, R.id.rv_sensors_type).contains("mV")));
        assertEquals("Accelerator pedal 1 raw value 700.0mV Accelerator pedal 2 raw value 350.0mV Raw voltage of Rail pressure 2100.0mV "
                + "Boost pressure sensor raw voltage 1800.0mV Boost temperature sensor raw voltage 2500.0mV "
                + "Atmospheric pressure raw voltage 4000.0mV Metering unit sensor output raw voltage 1500.0mV ", shown(activity, R.id.rv_sensors_type));
        tabs.getChildAt(2).performClick();
        assertTrue(await(10, () -> shown(activity, R.id.rv_pref_type).contains("hpa")));
        assertEquals("Main injection qty 18mg/st EGR position - demand 37.5% EGR position - actual 25.0% "
                + "EGR Proportional valve duty cycle 45.0% Rail pressure - actual 350000.0hpa Rail pressure - set point 360000.0hpa "
                + "Metering unit set volume flow 2000.0mm3/sec ", shown(activity, R.id.rv_pref_type));
        tabs.getChildAt(3).performClick();
        assertTrue(await(10, () -> shown(activity, R.id.rv_status).contains("COENG")));
        assertEquals("Engine operation status - Cranking/Start/After run COENG_RUNNING Synchronization status EPM_FULL_SYNC "
                + "Clutch status OFF Brake status ON Brake status main ON Brake status redundant ON Ignition status - On/Off ON ",
                shown(activity, R.id.rv_status));

        // back on Health after the other tabs, the rows keep their order, and a row's gauge shows
        // its own quantity and follows the adapter's value
        adapter.vehicle.values.put("005E", 1500.0);
        tabs.getChildAt(0).performClick();
        assertTrue(await(10, () -> shown(activity, R.id.rv_odometer_type).contains("1500.0 rpm")));
        assertEquals("Vehicle speed 60.0 kmph Engine Speed 1500.0 rpm Accelerator pedal position 25.0 % "
                + "Intake boost pressure 1.25 bar Atmospheric pressure 1.01 bar Engine coolant temperature 89.86 celsius "
                + "Engine oil temperature 95.46 celsius ", shown(activity, R.id.rv_odometer_type));
        ViewGroup rows = activity.findViewById(R.id.rv_odometer_type);
        // Row 3 is "Intake boost pressure", whose gauge dialog opens on tap.
        tap(rows, rows.getChildAt(3));
        Dialog gauge = ShadowDialog.getLatestDialog();
        assertEquals("INTAKE BOOST PRESSURE", ((TextView) gauge.findViewById(R.id.tv_odo_name)).getText().toString());
        adapter.vehicle.values.put("010F", 1.8);
        // The gauge shows the new value to two decimals, and the list row follows after the dialog
        // is dismissed.
        assertTrue(await(10, () -> ((TextView) gauge.findViewById(R.id.tv_odo_value)).getText().toString().equals("1.80")));
        gauge.dismiss();
        assertTrue(await(10, () -> shown(activity, R.id.rv_odometer_type).contains("1.80 bar")));
        assertEquals("Vehicle speed 60.0 kmph Engine Speed 1500.0 rpm Accelerator pedal position 25.0 % "
                + "Intake boost pressure 1.80 bar Atmospheric pressure 1.01 bar Engine coolant temperature 89.86 celsius "
                + "Engine oil temperature 95.46 celsius ", shown(activity, R.id.rv_odometer_type));

        // paused and resumed under a covering window, every tab still follows the vehicle
        controller.pause().resume();
        adapter.vehicle.values.put("00A4", 20.0);
        adapter.vehicle.values.put("001E", 1.0);
        adapter.vehicle.values.put("0007", 800.0);
        adapter.vehicle.values.put("0026", 70.0);
        tabs.getChildAt(2).performClick();
        assertTrue(await(10, () -> shown(activity, R.id.rv_pref_type).contains("Main injection qty 20mg/st")));
        tabs.getChildAt(3).performClick();
        assertTrue(await(10, () -> shown(activity, R.id.rv_status).contains("Clutch status ON")));
        tabs.getChildAt(1).performClick();
        assertTrue(await(10, () -> shown(activity, R.id.rv_sensors_type).contains("Accelerator pedal 1 raw value 800.0mV")));
        tabs.getChildAt(0).performClick();
        assertTrue(await(10, () -> shown(activity, R.id.rv_odometer_type).contains("Vehicle speed 70.0 kmph")));

        // a value the vehicle refuses (a negative response) is left out of the batch, and the
        // others are still given to the screen
        List<Integer> batches = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                batches.add(ObdManager.liveDataList.size());
            }
        }, new IntentFilter("event_odo"));
        // Removing 0068 makes the vehicle refuse it. A batch of 8 means that value was dropped and
        // the rest still delivered.
        adapter.vehicle.values.remove("0068");
        assertTrue(await(10, () -> batches.contains(8)));
        controller.pause();
    }

    @Test
    public void ecu104SilentFallsBackTo103() throws Exception {
        // The vehicle answers only as ECU 103, so the app must try 104 first and give up on it,
        // hence the longer 40-second wait.
        adapter.vehicle.ecu = 103;
        DiagnosticsActivity activity = openDiagnostics();
        chooseAdapter();
        assertTrue(await(40, () -> shown(activity, R.id.rv_active_codes).contains("P0087")));
        // The ECU that answered is stored in prefs as selected_ecu.
        assertEquals(103, SharedPrefs.getInt(app, "selected_ecu", 0));
        assertEquals("P0234 ", shown(activity, R.id.rv_inactive_codes));
        assertTrue(await(3, () -> shown(activity, R.id.tv_vin).contains("MA1TA2WB3C4D56789")));
    }

    @Test
    public void connectThatFailsShowsUnableToRequest() throws Exception {
        // An unreachable adapter makes the connect fail, which surfaces as the unable_to_request
        // toast.
        adapter.reachable = false;
        openDiagnostics();
        chooseAdapter();
        assertTrue(await(20, () -> app.getString(R.string.unable_to_request).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void connectStopsTheScanAndAScannerBuiltWithBluetoothOffScansOnceItIsOn() throws Exception {
        BluetoothAdapter bluetooth = bluetooth();
        openDiagnostics(); // scans for the adapter
        // Opening diagnostics registers exactly one scan callback, and connect must remove it.
        assertEquals(1, shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().size());
        BleManager.instance.connect(adapter.address);
        assertTrue(shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Bluetooth off when the scanner is built, then turned on in the phone's settings
        shadowOf(bluetooth).setBleScanAlwaysAvailable(false);
        shadowOf(bluetooth).setEnabled(false);
        // The scanner is built while Bluetooth is off and only scans after it is turned on. One
        // callback afterwards shows it picked up the adapter's scanner once enabled.
        BleScanner scanner = new BleScanner(bluetooth);
        shadowOf(bluetooth).setEnabled(true);
        scanner.scanDevice(true);
        assertEquals(1, shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void aSendEndsWhenTheLinkDrops() throws Exception {
        openDiagnostics();
        BleManager.instance.connect(adapter.address);
        // Waits until BleGattManager reports connection state 4 before touching the link.
        assertTrue(await(5, () -> BleGattManager.connectionState == 4));
        BluetoothGatt gatt = shadowOf(bluetooth().getRemoteDevice(adapter.address)).getBluetoothGatts().get(0);
        // the link is going: writes fail, then it is reported down while a long payload is sent
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        // The thread is a daemon so a hung send cannot keep the JVM alive. The 30-byte payload
        // makes it a long send, with the disconnect arriving while it runs.
        Thread send = new Thread(() -> BleManager.instance.sendData(new byte[30]));
        send.setDaemon(true);
        send.start();
        shadowOf(gatt).notifyDisconnection(adapter.address);
        // The send must end within three seconds of the disconnect.
        send.join(3000);
        assertFalse(send.isAlive());
    }

    @Test
    public void loggingTurnedOnAfterStartLogsTheLink() throws Exception {
        openDiagnostics();
        // Logging is switched on after openDiagnostics has created the manager, so the test checks
        // that a later change is still honoured.
        BleManager.instance.loggingEnabled = true;
        BleManager.instance.connect(adapter.address);
        assertTrue(BleManager.instance.session.requestSeed(1, 1, 1, 5000));
        // The first file in the log directory is read, and on failure the assertion message shows
        // the whole log.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "Acme").listFiles();
        assertNotNull(logs);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains(" Tx: 02 10 03 01 01 01 ") && log.contains(" Rx: 02 10 05 00 "));
    }

    @Test
    public void aDeviceWithoutTheAdapterServiceLeavesTheSessionUnanswered() {
        // The device offers only a standard Bluetooth service and none of the adapter's, so the
        // session has nowhere to write.
        connectTo("00:1B:DC:0F:04:18", new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertFalse(BleManager.instance.session.requestSeed(1, 1, 1, 500));
        // The session reports -1 as its error code when no answer came.
        assertEquals(-1, BleManager.instance.session.getErrorCode());
    }

    @Test
    public void aWholeRecordBetweenThePartsOfALongOneComesFirstAndTheLongOneAfter() throws Exception {
        BluetoothGattService service = new BluetoothGattService(ObdAdapterStandIn.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // A notify characteristic carries data to the app and a write characteristic carries data
        // from it, both in the adapter's service.
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(data);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGatt gatt = connectTo("00:1B:DC:0F:04:19", service);
        // record(9) is 19 bytes and record(40) is 50. The long one is split 30 + 20 across
        // segments 1 and 2 of tag 7, and the short one arrives whole (segment 0, tag 5) between
        // them.
        byte[] single = record(9), multi = record(40);
        byte[][] frames = {busFrame(7, 1, Arrays.copyOfRange(multi, 0, 30)), busFrame(5, 0, single),
                busFrame(7, 2, Arrays.copyOfRange(multi, 30, 50)), busFrame(7, 0xFF, new byte[0])};
        for (byte[] frame : frames) {
            data.setValue(frame);
            // Each frame is delivered straight to the app's own GATT callback, as if the adapter
            // had notified it.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        }
        // Exactly two chunks are expected, each tagged with the tag of its send.
        assertTrue(await(3, () -> BleGattManager.rxChunks.size() == 2));
        assertArrayEquals(tagged(single, 5), BleGattManager.rxChunks.get(0));
        assertArrayEquals(tagged(multi, 7), BleGattManager.rxChunks.get(1));
    }

    /** status(4) time(4) length(2) and a message of the length given */
    private static byte[] record(int length) {
        // Ten header bytes come first, with byte 9 holding the length. The message bytes are
        // (length + i), truncated to a byte: record(9) gives record[9] = 9 and record[10] = 19.
        byte[] record = new byte[10 + length];
        record[9] = (byte) length;
        for (int i = 10; i < record.length; i++) {
            record[i] = (byte) (length + i);
        }
        return record;
    }

    /** A record followed by the tag of its send, as the app's parser passes it on. */
    private static byte[] tagged(byte[] record, int tag) {
        byte[] chunk = Arrays.copyOf(record, record.length + 1);
        // The tag is appended as one extra last byte.
        chunk[record.length] = (byte) tag;
        return chunk;
    }

    /** 02 50 LEN 01 TAG SEGMENT RECORD.. CS */
    private static byte[] busFrame(int tag, int segment, byte[] part) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length byte counts 01, tag, segment and the part, hence 3 + part.length.
        out.write(new byte[]{2, 0x50, (byte) (3 + part.length), 1, (byte) tag, (byte) segment}, 0, 6);
        out.write(part, 0, part.length);
        // The checksum is the sum of the signed bytes, and write(int) keeps only its low 8 bits.
        // For an empty part with tag 7 and segment 0xFF: 2 + 80 + 3 + 1 + 7 + (-1) = 92 = 0x5C.
        int sum = 0;
        for (byte b : out.toByteArray()) {
            sum += b;
        }
        out.write(sum);
        return out.toByteArray();
    }

    /** A device in reach that offers the service given, connected through BleManager with the app's own GATT callback. */
    private BluetoothGatt connectTo(String address, BluetoothGattService service) {
        BluetoothDevice device = bluetooth().getRemoteDevice(address);
        // The interceptor adds the service when the GATT object is created, so service discovery
        // finds it.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        openDiagnostics();
        BleManager.instance.connect(address);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Reporting the connection drives the app's callback into service discovery and its setup
        // for this device.
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    private BluetoothAdapter bluetooth() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A new app process: no Bluetooth manager or link left from the test before. */
    static void resetBluetooth() {
        // Clears the manager, the link state and the flag that are kept in statics across screens.
        BleManager.instance = null;
        BleGattManager.connectionState = 3;
        AppConfig.dtcScreenActive = false;
    }

    private DiagnosticsActivity openDiagnostics() {
        // as LoginActivity opens it after a login
        return Robolectric.buildActivity(DiagnosticsActivity.class, new Intent(app, DiagnosticsActivity.class)).setup().get();
    }

    /** Waits for the chooser after a scan and picks the adapter. */
    static void chooseAdapter() throws InterruptedException {
        // The previous dialog is kept so a chooser already on screen is not mistaken for the new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(await(10, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 0 must be the adapter: its text starts with the device name followed by a newline.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("DL-OBD 0417\n"));
        shadowOf(list).performItemClick(0);
    }

    /** The texts shown under a view, each followed by a space. */
    static String shown(android.app.Activity activity, int id) {
        // Returns an empty string when nothing is shown.
        StringBuilder out = new StringBuilder();
        collect(activity.findViewById(id), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Only a TextView's own visibility is checked. A hidden ViewGroup's children are still
        // visited, and empty texts are skipped.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void tap(ViewGroup list, View child) {
        // The down and up events are sent 50 ms apart at the child's centre, in the list's
        // coordinates. The idle then runs the click work they post.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
