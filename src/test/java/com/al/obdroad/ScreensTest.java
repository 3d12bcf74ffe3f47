/*
 * Runs several screens under Robolectric with native graphics: the settings language picker and
 * its restart, ZoomActivity showing a bitmap from a file path or an extra, ActuatorActivity's
 * diagrams and placeholder toasts, TroubleCodeActivity's list built from extras, and
 * BluetoothActivity listing bonded devices. Shared helpers tap RecyclerView rows with real touch
 * events, read the bitmap a ZoomImageView holds, and seed bonded devices before building the
 * picker. The picker tests read the chosen address back through RestResponseHandler.getAuthToken
 * and then expect ObdManager.connectSocket to succeed or fail according to that device's socket,
 * so setUp resets that shared value before each test.
 */
package com.al.obdroad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.activity.ActuatorActivity;
import com.al.obdroad.activity.BluetoothActivity;
import com.al.obdroad.activity.DTCActivity;
import com.al.obdroad.activity.SettingsActivity;
import com.al.obdroad.activity.TroubleCodeActivity;
import com.al.obdroad.activity.ZoomActivity;
import com.al.obdroad.common.ZoomImageView;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.services.RestResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings language, zoom, actuator, trouble-code list and the classic Bluetooth picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Resets the static value the Bluetooth tests read back, so one test's chosen device does
        // not carry into the next.
        RestResponseHandler.setAuthToken("");
    }

    /** Taps a list row the way a finger does: down and up over the row. */
    static void tapRow(RecyclerView list, int position) {
        // Idling first lets pending layout place the rows; findViewByPosition returns null for a
        // row not yet laid out.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        // The row's centre in the list's own coordinates, since getLeft and getTop are relative to
        // the parent list.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, well under the long-press timeout and with no
        // movement, so the list sees a tap rather than a scroll or long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap shown(Activity zoom) {
        // The test expects ZoomActivity to set a ZoomImageView as the single child of the content
        // frame.
        View content = ((ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof ZoomImageView);
        BitmapDrawable drawable = (BitmapDrawable) ((ZoomImageView) content).getDrawable();
        // A missing drawable returns null so callers can assert that nothing was decoded.
        return drawable == null ? null : drawable.getBitmap();
    }

    private Activity zoom(Intent intent) {
        return Robolectric.buildActivity(ZoomActivity.class, intent).setup().get();
    }

    @Test
    public void languageChoiceIsStoredAndSettingsRestartsInIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup().get();
        // Row 0 of the settings list opens the language dialog.
        tapRow((RecyclerView) settings.findViewById(R.id.rv_settings), 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Six language choices, with Hindi at position 2.
        assertEquals(6, dialog.getListView().getCount());
        assertEquals("Hindi", dialog.getListView().getItemAtPosition(2));
        shadowOf(dialog).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        // The stored preference is the position clicked, 2.
        assertEquals(2, SharedPrefs.getInt(app, "language_selection", 0));
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task so only the relaunched settings screen remains.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Building a new screen from the restart intent shows the stored choice applied: its
        // locale language is hi.
        Activity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals("hi", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    // Native decodeFile needs java.io opened to Robolectric, so this one decodes the legacy way.
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void zoomShowsTheStepImageFromItsFilePath() throws IOException {
        File file = new File(app.getFilesDir(), "step_image");
        // A 40 by 20 image with unequal sides, so swapped width and height would fail the checks
        // below.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", file);
        Bitmap bitmap = shown(zoom(new Intent(app, ZoomActivity.class).putExtra("imgPath", file.getPath())));
        assertEquals(40, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
    }

    @Test
    public void zoomOfNothingDecodableShowsAnEmptyView() {
        // A non-image string in img_bitmap leaves the view without a drawable; with no extras at
        // all, no content view is added.
        assertNull(shown(zoom(new Intent(app, ZoomActivity.class).putExtra("img_bitmap", "not an image"))));
        Activity blank = zoom(new Intent(app, ZoomActivity.class));
        assertEquals(0, ((ViewGroup) blank.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void actuatorOpensDiagramsZoomedAndAnnouncesTheRest() {
        ActuatorActivity actuator = Robolectric.buildActivity(ActuatorActivity.class,
                new Intent(app, ActuatorActivity.class)).setup().get();
        // Parallel arrays: each view id is paired with the drawable its click should open zoomed.
        int[] ids = {R.id.imv_injector, R.id.imv_metering_unit};
        int[] drawables = {R.drawable.injector_flow, R.drawable.metering_unit_flow};
        for (int i = 0; i < ids.length; i++) {
            actuator.findViewById(ids[i]).performClick();
            // The intent the click started is passed to zoom, so ZoomActivity receives exactly
            // those extras.
            Intent intent = shadowOf(actuator).getNextStartedActivity();
            assertEquals(ZoomActivity.class.getName(), intent.getComponent().getClassName());
            // Decoding the same resource gives the reference size; only dimensions are compared,
            // not pixels.
            Bitmap expected = BitmapFactory.decodeResource(actuator.getResources(), drawables[i]);
            Bitmap bitmap = shown(zoom(intent));
            assertEquals(expected.getWidth(), bitmap.getWidth());
            assertEquals(expected.getHeight(), bitmap.getHeight());
        }
        for (int id : new int[]{R.id.imv_ecu, R.id.imv_egr_valve}) {
            // Resets toasts so the latest one is this click's.
            ShadowToast.reset();
            actuator.findViewById(id).performClick();
            assertEquals("Will be implemented soon", ShadowToast.getTextOfLatestToast());
            // Null means the click started no activity.
            assertNull(shadowOf(actuator).getNextStartedActivity());
        }
    }

    @Test
    public void troubleCodeListFromItsExtrasOpensTroubleshooting() {
        Intent intent = new Intent(app, TroubleCodeActivity.class)
                .putExtra("trouble_code_header", "Stored codes")
                .putStringArrayListExtra("message_trouble_code", new ArrayList<>(Arrays.asList("P0087", "P0251")));
        TroubleCodeActivity screen = Robolectric.buildActivity(TroubleCodeActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_trouble_code);
        assertEquals("Stored codes", ((TextView) screen.findViewById(R.id.tv_diagno_error_info)).getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        // The empty-state text is hidden once there are codes to show.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_diag_empty_info).getVisibility());

        // Tapping row 1 opens DTCActivity with that row's code in tcode.
        tapRow(list, 1);
        Intent dtc = shadowOf(screen).getNextStartedActivity();
        assertEquals(DTCActivity.class.getName(), dtc.getComponent().getClassName());
        assertEquals("P0251", dtc.getStringExtra("tcode"));

        // Without extras the list is empty and the empty-state text shows.
        TroubleCodeActivity empty = Robolectric.buildActivity(TroubleCodeActivity.class,
                new Intent(app, TroubleCodeActivity.class)).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_diag_empty_info).getVisibility());
    }

    private BluetoothDevice bond(String address, String name) {
        // The shadow creates a device for the address; its name is set on the shadow.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private RecyclerView picker(BluetoothDevice... devices) {
        // A LinkedHashSet keeps the argument order, which the tests expect to match the row order.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
        BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class,
                new Intent(app, BluetoothActivity.class)).setup().get();
        // Idling lets the list lay out its rows before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) screen.findViewById(R.id.rv_bluetooth_list);
    }

    private static void choose(RecyclerView list, int position) {
        // Clicks the row's radio button itself, not the row.
        list.getLayoutManager().findViewByPosition(position).findViewById(R.id.rd_bluetooth).performClick();
    }

    @Test
    public void bluetoothPickerStoresTheChosenDeviceAndOpensItsSocket() {
        RecyclerView list = picker(bond("00:11:22:33:44:55", "OBD-A"), bond("66:77:88:99:AA:BB", "OBD-B"));
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("OBD-A", ((TextView) first.findViewById(R.id.tv_bluetooth_name)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) first.findViewById(R.id.tv_bt_address)).getText().toString());

        choose(list, 0);
        // The chosen address is what getAuthToken returns afterwards.
        assertEquals("00:11:22:33:44:55", RestResponseHandler.getAuthToken());
        // With the default shadow socket for the chosen device, connecting succeeds.
        assertTrue(new ObdManager().connectSocket());

        choose(list, 1);
        assertEquals("66:77:88:99:AA:BB", RestResponseHandler.getAuthToken());
        // Choosing row 1 unchecks row 0: only one device is checked at a time.
        assertFalse(((RadioButton) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.rd_bluetooth)).isChecked());

        // A new visit marks the stored device and still lets the first row be chosen.
        list = picker(bond("00:11:22:33:44:55", "OBD-A"), bond("66:77:88:99:AA:BB", "OBD-B"));
        // On a fresh screen the stored device, row 1, is checked on arrival.
        assertTrue(((RadioButton) list.getLayoutManager().findViewByPosition(1).findViewById(R.id.rd_bluetooth)).isChecked());
        choose(list, 0);
        assertEquals("00:11:22:33:44:55", RestResponseHandler.getAuthToken());
    }

    @Test
    public void aSocketThatCannotConnectLeavesThePickerRunning() throws IOException {
        BluetoothDevice device = bond("00:11:22:33:44:55", "OBD-A");
        // The shared shadow socket refuses to connect once closed.
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
        // The picker is built with the device whose shared socket was just closed.
        RecyclerView list = picker(device);
        choose(list, 0);
        // The address is stored even though its socket will not connect.
        assertEquals("00:11:22:33:44:55", RestResponseHandler.getAuthToken());
        // The retry on channel 2 fails too while the adapter is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter disabled as well, connectSocket returns false.
        assertFalse(new ObdManager().connectSocket());
    }
}
