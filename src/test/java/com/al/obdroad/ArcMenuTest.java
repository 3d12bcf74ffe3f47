/*
 * Drives the settings screen under Robolectric once per role and register-access flag, checking
 * which arc-menu items appear, their labels in order, and which activity each item starts. check
 * writes the role and flag to SharedPrefs, builds a fresh SettingsActivity, expands the menu and
 * reads the row labels, then clicks each item by id and records the started activity. It compares
 * both the started class names and the labels against the expected screens, turning classes into
 * titles through titles. All five cases run in sequence inside the one test method.
 */
package com.al.obdroad;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.activity.ContactUsActivity;
import com.al.obdroad.activity.DiagnosticsActivity;
import com.al.obdroad.activity.ErrorDictActivity;
import com.al.obdroad.activity.LiveDataActivity;
import com.al.obdroad.activity.RegisterActivity;
import com.al.obdroad.activity.SettingsActivity;
import com.al.obdroad.prefs.SharedPrefs;
import com.almetor.arcmenulibrary.ArcMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each role's arc menu on the settings screen: its items, in order, and the screen each opens. */
@RunWith(RobolectricTestRunner.class)
public class ArcMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The screens argument lists the expected items in menu order, and its length is the expected
     * item count, so one list drives both the label check and the click check.
     */
    private void check(String role, boolean registerAccess, Class<?>... screens) {
        // Both preferences are written before the activity is built so that the screen built next
        // already sees the role and access flag.
        SharedPrefs.putString(app, "user_role", role);
        SharedPrefs.putBoolean(app, "is_register_access", registerAccess);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup().get();
        ArcMenu menu = (ArcMenu) settings.findViewById(R.id.arcMenu);
        // The main button is the menu's last child, so the item rows sit at indices 0 through
        // count minus 2.
        View mainButton = menu.getChildAt(menu.getChildCount() - 1);

        mainButton.performClick();
        // Runs whatever the click posted to the main looper before the expanded state is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isExpanded());
        // Rows are stacked above the main button, the first item added nearest to it.
        List<String> labels = new ArrayList<>();
        // Walking down from count minus 2 yields labels nearest-first, which is item order; with
        // three items at 0 to 2 and the main button at 3, the loop reads 2, 1, 0.
        for (int i = menu.getChildCount() - 2; i >= 0; i--) {
            ViewGroup row = (ViewGroup) menu.getChildAt(i);
            assertEquals(View.VISIBLE, row.getVisibility());
            labels.add(((TextView) row.getChildAt(0)).getText().toString());
        }
        // The role is the assertion message so a failure names the case that broke.
        assertEquals(role, screens.length, labels.size());

        List<String> opened = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < screens.length; i++) {
            // Each item click collapses the menu, as asserted below, so the menu is reopened for
            // every item after the first, which is still open from the expansion above.
            if (!menu.isExpanded()) {
                mainButton.performClick();
            }
            // The test expects item views to carry ids equal to their position, 0 to n minus 1 in
            // menu order.
            menu.findViewById(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(!menu.isExpanded());
            // getNextStartedActivity removes the oldest recorded start, so each pass reads the
            // intent its own click produced.
            opened.add(shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
            expected.add(screens[i].getName());
        }
        assertEquals(role, expected, opened);
        assertEquals(role, titles(screens), labels);
    }

    /**
     * Finds each screen's index in order and takes the string resource at the same index in names;
     * DiagnosticsActivity is index 2, so R.string.diagnostics. A class not in order gives -1 and
     * an index exception.
     */
    private List<String> titles(Class<?>... screens) {
        List<Class<?>> order = Arrays.asList(SettingsActivity.class, LiveDataActivity.class, DiagnosticsActivity.class,
                ErrorDictActivity.class, RegisterActivity.class, ContactUsActivity.class);
        int[] names = {R.string.title_activity_settings, R.string.live_data, R.string.diagnostics,
                R.string.dictionary, R.string.enroll, R.string.title_activity_contact_us};
        List<String> titles = new ArrayList<>();
        for (Class<?> screen : screens) {
            titles.add(app.getString(names[order.indexOf(screen)]));
        }
        return titles;
    }

    @Test
    public void eachRoleGetsItsItemsAndEachItemOpensItsScreen() {
        // Declares Bluetooth LE as supported before any activity is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        check("free_user", false, SettingsActivity.class, DiagnosticsActivity.class, ContactUsActivity.class);
        check("al_trained_user", false, SettingsActivity.class, DiagnosticsActivity.class, ErrorDictActivity.class,
                ContactUsActivity.class);
        check("al_dealer", false, SettingsActivity.class, LiveDataActivity.class, DiagnosticsActivity.class,
                ErrorDictActivity.class, ContactUsActivity.class);
        // A service engineer without register access expects the same five items as a dealer.
        check("al_service_eng", false, SettingsActivity.class, LiveDataActivity.class, DiagnosticsActivity.class,
                ErrorDictActivity.class, ContactUsActivity.class);
        // With register access set, RegisterActivity joins between the error dictionary and
        // contact screens.
        check("al_service_eng", true, SettingsActivity.class, LiveDataActivity.class, DiagnosticsActivity.class,
                ErrorDictActivity.class, RegisterActivity.class, ContactUsActivity.class);
    }
}
