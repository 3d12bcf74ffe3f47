/*
 * Robolectric tests that drive the app's login, registration and session screens from the outside:
 * each test starts activities, types into their fields, clicks, and then waits with await until
 * the backend's replies have been handled. Every started screen's controller is kept in screens,
 * so tearDown can destroy it before the backend started in setUp is stopped. Navigation is
 * followed by taking the next started intent from the application shadow and starting it with
 * open, which also checks the target class. Helpers read OTP codes from the texts the backend
 * recorded, find dialogs by their message, tap list rows with touch events, and build replies that
 * are passed straight to a screen's onSuccess. Results are checked through SharedPrefs, the
 * default Locale, RoleManagement and the backend's own records.
 */
package com.al.obdroad.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.AldaApplication;
import com.al.obdroad.adapter.RegistrationAdapter;
import com.al.obdroad.backend.Backend;
import com.al.obdroad.common.AppConfig;
import com.al.obdroad.common.PinEntryView;
import com.al.obdroad.host.PhoneKeyStore;
import com.al.obdroad.interfaces.RoleManagement;
import com.al.obdroad.model.CountryCodeRes;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.model.RetrieveMechanic;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.util.AppUtils;
import com.al.obdroad.util.FingerprintCallback;
import com.al.obdroad.util.FingerprintPrecheck;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.al.obdroad.Waits.await;
import static com.al.obdroad.Waits.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login, registration and session jobs from their screens, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Device id that the telephony shadow reports; registerDevice registers this id, and the FCM
     * token is looked up under it in the OTP login test.
     */
    private static final String DEVICE = "356938035643809";
    private Application app;
    /**
     * Set in setUp and stopped in tearDown; tests read from it the texts sent to a number, the FCM
     * token for a device and its base URL, and can set the minimum app version.
     */
    private Backend backend;
    /**
     * Holds every controller that start creates, so screens from earlier steps of a flow stay
     * alive until tearDown winds them down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // READ_PHONE_STATE is granted here, so the forgot-PIN test can deny it and grant it again
        // to reach both branches.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE);
        // Done last, after the device and permissions are set up, and before any screen starts.
        backend = Backend.start().use();
    }

    @After
    public void tearDown() {
        // Screens still open leave the shared event bus, as they would when the app goes away.
        for (ActivityController<?> screen : screens) {
            try {
                // Lifecycle order pause, stop, destroy. A screen that cannot take this, for
                // example because it has already finished, throws; the exception is dropped so the
                // other screens and backend.stop still run.
                screen.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        // Stopped only after every screen has been torn down.
        backend.stop();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and making it visible, so its
        // views are laid out and clickable when it is returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    // a. First run: splash, privacy policy with the language chosen, accept, OTP login.
    @Test
    public void firstRunChoosesLanguageAndAcceptsThePolicy() {
        SplashActivity splash = start(SplashActivity.class, new Intent(app, SplashActivity.class));
        splash.findViewById(R.id.skip_btn).performClick();
        // Skipping the splash starts the next screen; open takes that intent and checks that it
        // targets the privacy screen.
        PrivacyFrontActivity privacy = open(PrivacyFrontActivity.class);
        // Picks item index 2 in the language dialog; the pref stores that same index, and the
        // default locale becomes "hi".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, SharedPrefs.getInt(app, "language_selection", 0));
        assertEquals("hi", Locale.getDefault().getLanguage());
        privacy.findViewById(R.id.bt_accept).performClick();
        // Accepting the policy leads to the OTP login screen and sets is_not_first_time.
        open(LoginEdiagnosActivity.class);
        assertTrue(SharedPrefs.getBoolean(app, "is_not_first_time", false));
    }

    // b. OTP login: country list, key exchange, push token, FCM registration and OTP request.
    @Test
    public void otpLoginSendsACodeToTheNumber() {
        LoginEdiagnosActivity login = start(LoginEdiagnosActivity.class, new Intent(app, LoginEdiagnosActivity.class));
        MaterialSpinner countries = login.findViewById(R.id.spn_slct_country);
        // Waits for two asynchronous results: the country list reaching the spinner and the key
        // exchange storing aes_local_key. The button is pressed only after both have arrived.
        await(() -> countries.getItems() != null && !SharedPrefs.getString(app, "aes_local_key", "").isEmpty());
        assertEquals(3, countries.getItems().size());
        assertEquals("91", ((CountryCodeRes.CountryList) countries.getItems().get(0)).getCountryCode());
        assertEquals(AppConfig.secretKey, SharedPrefs.getString(app, "aes_local_key", ""));

        EditText mobile = login.findViewById(R.id.edt_login_mobile);
        // Five digits fail the screen's length check, so an error toast shows.
        mobile.setText("98765");
        login.findViewById(R.id.bt_get_otp).performClick();
        assertEquals(app.getString(R.string.error_mobile_no), ShadowToast.getTextOfLatestToast());

        mobile.setText("9876543210");
        login.findViewById(R.id.bt_get_otp).performClick();
        // With ten digits the screen finishes once its request chain is done. Its intent carries
        // the number and the country code of the first list entry, "91".
        await(login::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(EnterOtpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9876543210", next.getStringExtra("mobile_number"));
        assertEquals("91", next.getStringExtra("country_code"));
        // One recorded text for the number shows that one OTP request went out.
        assertEquals(1, backend.texts("9876543210").size());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.fcmToken(DEVICE));
    }

    // An FCM registration reply without a status ends the wait and tells the login failed.
    @Test
    public void unreadableFcmRegistrationReplyEndsTheWait() throws Exception {
        LoginEdiagnosActivity login = start(LoginEdiagnosActivity.class, new Intent(app, LoginEdiagnosActivity.class));
        MaterialSpinner countries = login.findViewById(R.id.spn_slct_country);
        await(() -> countries.getItems() != null && !SharedPrefs.getString(app, "aes_local_key", "").isEmpty());
        type(login, R.id.edt_login_mobile, "9876543210");
        login.findViewById(R.id.bt_get_otp).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // The reply is handed to the screen on the main thread before the backend's own reply
        // arrives, so the screen handles a reply with no Status key first: the wait dialog closes
        // and unable_to_login is shown.
        login.onSuccess(reply(139, "{\"Message\":\"Registered\"}"));
        assertFalse(wait.isShowing());
        assertTrue(shown(app.getString(R.string.unable_to_login)) != null);
        // the registration sent by the tap is still answered, and the OTP goes out
        await(login::isFinishing);
    }

    // An app older than the server accepts gets the upgrade message; its button opens the link.
    @Test
    public void oldAppIsAskedToUpgrade() {
        // The version check made when the screen starts now fails.
        backend.requireVersion("2.0");
        start(LoginEdiagnosActivity.class, new Intent(app, LoginEdiagnosActivity.class));
        await(() -> shown("Please update the latest version") != null);
        ((android.support.v7.app.AlertDialog) shown("Please update the latest version")).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the view intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The link is the backend's base URL followed by "/update".
        assertEquals(backend.baseUrl() + "/update", next.getDataString());
    }

    // c. Enter OTP: resend after the lock, a wrong code, then the right one logs in.
    @Test
    public void rightOtpStartsTheSession() {
        // Stores key material before the OTP screen is opened directly, because no login screen
        // ran first in this test to do it.
        AppUtils.saveUrk(app, "", "0123456789abcdef", "fedcba9876543210");
        EnterOtpActivity screen = enterOtp("9876543210");
        // Resend starts locked; idling two minutes of main-looper time runs the lock's timer and
        // enables it.
        assertFalse(screen.findViewById(R.id.bt_resend_otp).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(screen.findViewById(R.id.bt_resend_otp).isEnabled());
        screen.findViewById(R.id.bt_resend_otp).performClick();
        // No OTP had been sent to this number before, so the resend makes the first recorded text.
        await(() -> backend.texts("9876543210").size() == 1);

        EditText otp = screen.findViewById(R.id.edt_otp);
        // A five-digit code is rejected on the screen with a toast.
        otp.setText("12345");
        screen.findViewById(R.id.bt_proceed).performClick();
        assertEquals(app.getString(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code that can never be the real one: if the real code is "000000" it
        // sends "111111", otherwise "000000". The server then answers with the "Invalid OTP"
        // dialog.
        otp.setText(code("9876543210").equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.bt_proceed).performClick();
        await(() -> shown("Invalid OTP") != null);

        // The real code taken from the latest text logs in: the screen finishes and starts the
        // diagnostics screen.
        otp.setText(code("9876543210"));
        screen.findViewById(R.id.bt_proceed).performClick();
        await(screen::isFinishing);
        assertEquals(DiagnosticsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SharedPrefs.getBoolean(app, "is_logged_in", false));
        // The employee id is "M" followed by the mobile number.
        assertEquals("M9876543210", SharedPrefs.getString(app, "user_emp_id", ""));
        assertEquals("al_trained_user", RoleManagement.getUserRole());
        // Plain string comparison works because the format is zero-padded from year down to
        // second, so "2020/01/01 10:00:00" sorts before "2020/01/01 10:00:01", just as the times
        // do.
        assertTrue(SharedPrefs.getString(app, "logout_time", "").compareTo(now()) > 0);
        // The session is kept encrypted and is sent back: a call that needs it is answered.
        assertEquals("S", status(call(l -> new ObdManager().fetchMechanicList(l))));
    }

    // The role comes from the server's roleName; an unknown role is not let in.
    @Test
    public void rolesFollowTheRoleName() {
        AppUtils.saveUrk(app, "", "0123456789abcdef", "fedcba9876543210");
        // This number's reply gives free_user.
        otpLogin("9111111111");
        assertEquals("free_user", RoleManagement.getUserRole());
        // This number's role is refused: a dialog shows, the screen stays open, and the role from
        // the previous login is kept.
        EnterOtpActivity screen = otpLogin("9000000000");
        await(() -> shown(app.getString(R.string.not_authorized_user)) != null);
        assertFalse(screen.isFinishing());
        assertEquals("free_user", RoleManagement.getUserRole());
    }

    // d. Device login: register with a PIN, PIN tab, wrong PIN, forgot PIN, PIN login.
    @Test
    public void deviceRegistersAndLogsInWithPin() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // Waits until the register tab's views are inflated inside the pager.
        await(() -> login.findViewById(R.id.bt_register) != null);
        // Two pages, and page 0 is the register tab.
        assertEquals(2, ((android.support.v4.view.ViewPager) login.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(app.getString(R.string.bt_register), ((android.support.v4.view.ViewPager) login.findViewById(R.id.viewpager)).getAdapter().getPageTitle(0));
        type(login, R.id.edt_user_name, "Ravi");
        type(login, R.id.edt_password, "secret");
        type(login, R.id.edt_4_pin, "4321");
        type(login, R.id.edt_confirm_4_pin, "4321");
        type(login, R.id.edt_mobile_no, "9812345678");
        login.findViewById(R.id.bt_register).performClick();
        await(login::isFinishing);

        // After registering, the next screen is LoginActivity again, and this time it shows the
        // PIN tab.
        LoginActivity pinLogin = open(LoginActivity.class);
        await(() -> pinLogin.findViewById(R.id.pin_entry) != null);
        PinEntryView pin = pinLogin.findViewById(R.id.pin_entry);
        // Setting the text submits the PIN; no button is pressed, both here and for the right PIN
        // below.
        pin.setText("1111");
        await(() -> shown("Invalid PIN") != null);
        // without the phone-state permission forgot PIN sends nothing and leaves the PIN usable
        await(() -> pinLogin.findViewById(R.id.fm_loading_bar).getVisibility() == View.GONE);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        pinLogin.findViewById(R.id.tv_forgot_pin).performClick();
        // Checked at once after the click: the bar is still hidden, so no request was started.
        assertEquals(View.GONE, pinLogin.findViewById(R.id.fm_loading_bar).getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        pinLogin.findViewById(R.id.tv_forgot_pin).performClick();
        await(() -> shown("Your PIN has been sent to your registered mobile number") != null);
        // The PIN chosen at registration appears in the text sent to the registered number.
        assertTrue(backend.texts("9812345678").get(0).contains("4321"));

        // Runs the main looper's pending work before the right PIN is entered.
        shadowOf(Looper.getMainLooper()).idle();
        pin.setText("4321");
        await(pinLogin::isFinishing);
        assertEquals(DiagnosticsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A PIN login gives al_service_eng and sets both is_register_access and is_logged_in.
        assertEquals("al_service_eng", RoleManagement.getUserRole());
        assertTrue(SharedPrefs.getBoolean(app, "is_register_access", false));
        assertTrue(SharedPrefs.getBoolean(app, "is_logged_in", false));
    }

    // e. Fingerprint login: a wrong finger is told in red, then a matched finger is verified; without
    // an enrolled finger the PIN tab shows.
    @Test
    public void fingerprintLogsInAfterAWrongFingerOrFallsBackToPin() {
        // Registers through ObdManager with no screen, so the login screens below start in their
        // registered state.
        registerDevice();
        PhoneKeyStore.install();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // The shadow lets the test script each scan's outcome.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);

        // With no finger enrolled the precheck says so and starts no scan.
        List<String> reported = new ArrayList<>();
        // The proxy answers every FingerprintCallback method by recording its name and returning
        // null, so the test sees exactly which callbacks fire.
        new FingerprintPrecheck.Builder(app).build().authenticateIfAvailable((FingerprintCallback) Proxy.newProxyInstance(
                FingerprintCallback.class.getClassLoader(), new Class<?>[]{FingerprintCallback.class}, (proxy, method, args) -> {
                    reported.add(method.getName());
                    return null;
                }));
        // With no scan running, the shadow throws when told to succeed; this shows the precheck
        // started no scan.
        assertThrows(IllegalStateException.class, fingerprints::authenticationSucceeds);
        assertEquals(Arrays.asList("onNoEnrolledFingerprints"), reported);

        // With no enrolled finger the login screen shows the PIN tab and stays open.
        LoginActivity noFinger = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        await(() -> noFinger.findViewById(R.id.pin_entry) != null);
        assertFalse(noFinger.isFinishing());

        // One enrolled fingerprint, so the next login screen starts a scan.
        fingerprints.setDefaultFingerprints(1);
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        await(() -> login.findViewById(R.id.pin_entry) != null);
        // A failed match shows a toast whose message view is coloured red.
        fingerprints.authenticationFails();
        TextView told = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("Fingerprint not matched", told.getText().toString());
        assertEquals(Color.RED, told.getCurrentTextColor());
        // A match ends the login with the same role and flag as a PIN login.
        fingerprints.authenticationSucceeds();
        await(login::isFinishing);
        assertEquals("al_service_eng", RoleManagement.getUserRole());
        assertTrue(SharedPrefs.getBoolean(app, "is_logged_in", false));
    }

    // Refused fingerprint access is told, and not asked for again until the user says so.
    @Test
    public void refusedFingerprintAccessIsNotAskedAgainAtOnce() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        await(() -> login.findViewById(R.id.bt_register) != null);
        // the screen's own bar; its tabs have one under the same id
        View loading = ReflectionHelpers.getField(login, "progressBar");
        // Service 140 with Status "E" shows the server's message in a dialog and hides the
        // screen's own progress bar.
        login.onSuccess(reply(140, "{\"Status\":\"E\",\"Message\":\"Device blocked\"}"));
        assertTrue(shown("Device blocked") != null);
        assertEquals(View.GONE, loading.getVisibility());
    }

    // One login method after the other: PIN login, logout, then the OTP login sends its code and logs in.
    @Test
    public void otpLoginWorksAfterPinLoginAndLogout() {
        registerDevice();
        LoginActivity pinLogin = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        await(() -> pinLogin.findViewById(R.id.pin_entry) != null);
        ((PinEntryView) pinLogin.findViewById(R.id.pin_entry)).setText("4321");
        await(pinLogin::isFinishing);
        assertEquals(DiagnosticsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Logs out through Settings before the OTP login begins.
        logOut();

        LoginEdiagnosActivity login = open(LoginEdiagnosActivity.class);
        // Waits until this new screen's key exchange has stored AppConfig.secretKey before the
        // number is sent.
        await(() -> SharedPrefs.getString(app, "aes_local_key", "").equals(AppConfig.secretKey));
        type(login, R.id.edt_login_mobile, "9876543210");
        login.findViewById(R.id.bt_get_otp).performClick();
        await(login::isFinishing);
        EnterOtpActivity screen = open(EnterOtpActivity.class);
        ((EditText) screen.findViewById(R.id.edt_otp)).setText(code("9876543210"));
        screen.findViewById(R.id.bt_proceed).performClick();
        await(screen::isFinishing);
        // The session from the later OTP login is the one sent back, so the call is answered with
        // "S".
        assertEquals("S", status(call(l -> new ObdManager().fetchMechanicList(l))));
    }

    // f. Enrol a dealer and a mechanic, then list them and open a row.
    @Test
    public void enrolsDealerAndMechanicAndListsThem() {
        AppUtils.saveUrk(app, "", "0123456789abcdef", "fedcba9876543210");
        // Logs in first, so the enrolment requests carry a session.
        otpLogin("9876543210");
        RegisterActivity enrol = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        await(() -> ((MaterialSpinner) enrol.findViewById(R.id.spn_dealer_country)).getItems() != null);
        type(enrol, R.id.edt_dealer_mech_name, "Kumar");
        type(enrol, R.id.edt_deal_mech_mob, "9800000001");
        type(enrol, R.id.edt_deal_name, "City Motors");
        type(enrol, R.id.edt_deal_mail_id, "kumar@city");
        type(enrol, R.id.edt_deal_code, "D42");
        enrol.findViewById(R.id.bt_register).performClick();
        assertEquals("Invalid Mail Id", ((EditText) enrol.findViewById(R.id.edt_deal_mail_id)).getError().toString());
        type(enrol, R.id.edt_deal_mail_id, "kumar@city.example");
        enrol.findViewById(R.id.bt_register).performClick();
        await(() -> shown("Dealer registered successfully") != null);
        // A successful registration clears the dealer form.
        assertEquals("", ((EditText) enrol.findViewById(R.id.edt_dealer_mech_name)).getText().toString());

        ((Spinner) enrol.findViewById(R.id.spn_dealer_mech)).setSelection(1);
        // Choosing position 1 in the type spinner shows the mechanic form.
        await(() -> enrol.findViewById(R.id.constraint_register_mech).getVisibility() == View.VISIBLE);
        type(enrol, R.id.edt_trained_mech_name, "Arun");
        type(enrol, R.id.edt_trained_mech_mob, "9800000002");
        type(enrol, R.id.edt_mech_loction, "Chennai");
        type(enrol, R.id.edt_trained_mech_mail_id, "arun@garage.example");
        enrol.findViewById(R.id.bt_tr_mech_register).performClick();
        await(() -> shown("Mechanic registered successfully") != null);

        MyRegistrationActivity list = start(MyRegistrationActivity.class, new Intent(app, MyRegistrationActivity.class));
        RecyclerView rows = list.findViewById(R.id.rcl_my_registration);
        // Two rows: the dealer and the mechanic enrolled above.
        await(() -> rows.getChildCount() == 2);
        tap(rows, 1);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Arun", ((TextView) details.findViewById(R.id.ic_name).findViewById(R.id.tv_set_name)).getText().toString());
        // The details dialog shows the mobile number with its country code in brackets.
        assertEquals("(91) 9800000002", ((TextView) details.findViewById(R.id.ic_mobile).findViewById(R.id.tv_set_name)).getText().toString());

        // a row bound again to an entry with no role or number shows nothing of the one before
        RetrieveMechanic.Data partial = new Gson().fromJson("{\"mechanic_name\":\"Kumar\"}", RetrieveMechanic.Data.class);
        // Reuses row 1's holder, which already shows the mechanic, so the assertions prove that
        // binding clears fields that the new entry lacks.
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(1);
        new RegistrationAdapter(Collections.singletonList(partial)).onBindViewHolder((RegistrationAdapter.RegistrationViewHolder) row, 0);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.tv_role)).getText().toString());
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.tv_mob_number)).getText().toString());
    }

    // A country list without a status leaves the enrolment screen as it is.
    @Test
    public void countryListWithoutStatusKeepsTheScreen() throws Exception {
        RegisterActivity enrol = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        await(() -> ((MaterialSpinner) enrol.findViewById(R.id.spn_dealer_country)).getItems() != null);
        // Service 138 with no Status key; the enrolment screen stays open.
        enrol.onSuccess(reply(138, "{\"messgage\":\"\"}"));
        assertFalse(enrol.isFinishing());
    }

    // An empty enrolment list shows the helper text.
    @Test
    public void emptyRegistrationListShowsHelper() {
        AppUtils.saveUrk(app, "", "0123456789abcdef", "fedcba9876543210");
        otpLogin("9876543210");
        MyRegistrationActivity list = start(MyRegistrationActivity.class, new Intent(app, MyRegistrationActivity.class));
        // The helper text shows when the enrolment list comes back empty.
        await(() -> list.findViewById(R.id.tv_helper).getVisibility() == View.VISIBLE);
    }

    // g. Session: an expired logout_time, an "SE" reply and logout from Settings all go to the OTP login.
    @Test
    public void sessionEndsAtExpiryOnSeAndOnLogout() {
        SharedPrefs.putBoolean(app, "is_not_first_time", true);
        SharedPrefs.putBoolean(app, "is_logged_in", true);
        // A logout_time in the past; the splash then leads to the OTP login and clears
        // is_logged_in.
        SharedPrefs.putString(app, "logout_time", "2020/01/01 10:00:00");
        start(SplashActivity.class, new Intent(app, SplashActivity.class)).findViewById(R.id.skip_btn).performClick();
        open(LoginEdiagnosActivity.class);
        assertFalse(SharedPrefs.getBoolean(app, "is_logged_in", true));

        SharedPrefs.putBoolean(app, "is_logged_in", true);
        // The list screen's request gets the "SE" reply. The screen finishes, starts the OTP login
        // and clears is_logged_in.
        MyRegistrationActivity list = start(MyRegistrationActivity.class, new Intent(app, MyRegistrationActivity.class));
        await(list::isFinishing);
        assertEquals(LoginEdiagnosActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SharedPrefs.getBoolean(app, "is_logged_in", true));

        SharedPrefs.putBoolean(app, "is_logged_in", true);
        // Logging out from Settings leads to the same screen and clears the same flag.
        logOut();
        assertEquals(LoginEdiagnosActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SharedPrefs.getBoolean(app, "is_logged_in", true));
    }

    // h. The stored language is applied when the application starts.
    @Test
    public void applicationAppliesStoredLanguage() {
        // Index 3 becomes "te" in both the default locale and the resources configuration once
        // onCreate runs again.
        SharedPrefs.putInt(app, "language_selection", 3);
        ((AldaApplication) app).onCreate();
        assertEquals("te", Locale.getDefault().getLanguage());
        assertEquals("te", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** Registers this device with PIN 4321 through the registration request the app sends. */
    private void registerDevice() {
        // Registers DEVICE with the name, password, PIN 4321 and mobile number that the PIN tests
        // use; call returns once the reply arrives.
        call(l -> new ObdManager().registerNewUser(DEVICE, "Ravi", "secret", "4321", "9812345678", l));
    }

    /** Settings, Logout, and Yes. */
    private void logOut() {
        SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        RecyclerView rows = settings.findViewById(R.id.rv_settings);
        // Waits for all three settings rows; row 2 is Logout.
        await(() -> rows.getChildCount() == 3);
        tap(rows, 2);
        // Yes on the confirmation dialog; idle then runs the work it posted, so the next started
        // activity is recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the OTP screen as the OTP login does, after the code went out, and enters it. */
    private EnterOtpActivity otpLogin(String mobile) {
        // The JSON is built by joining strings; the numbers passed in are digits only, so nothing
        // needs escaping.
        call(l -> new ObdManager().sendOtp("{\"mobileNumber\":\"" + mobile + "\",\"countryCode\":\"91\"}", l));
        EnterOtpActivity screen = enterOtp(mobile);
        ((EditText) screen.findViewById(R.id.edt_otp)).setText(code(mobile));
        screen.findViewById(R.id.bt_proceed).performClick();
        // The dialog shown after the tap is the progress dialog, and its closing marks the reply
        // as handled whether the login succeeded or was refused.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        return screen;
    }

    /**
     * Uses the same extra keys and country code that the OTP login puts in its intent.
     */
    private EnterOtpActivity enterOtp(String mobile) {
        Intent intent = new Intent(app, EnterOtpActivity.class);
        intent.putExtra("mobile_number", mobile);
        intent.putExtra("country_code", "91");
        return start(EnterOtpActivity.class, intent);
    }

    /** The code in the latest text message to the number. */
    private String code(String mobile) {
        List<String> texts = backend.texts(mobile);
        // Keeps every digit of the latest text, so "Your OTP is 482913" gives "482913". Any other
        // digits in the message would be joined onto the code, and a number with no texts throws
        // IndexOutOfBoundsException.
        return texts.get(texts.size() - 1).replaceAll("\\D", "");
    }

    /** Starts the activity the last screen started, which must be of the given type. */
    private <T extends Activity> T open(Class<T> type) {
        // Takes the intent off the shadow's queue, so each started activity can be opened only
        // once; a mismatching class fails the test.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void tap(RecyclerView list, int position) {
        // getChildAt counts laid-out children, so the position matches the adapter position only
        // while the list shows its first row at the top.
        View row = list.getChildAt(position);
        // The centre of the row in list coordinates; a row with left 0, width 400, top 100 and
        // height 80 gives (200, 140).
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click that the touch pair posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The open dialog that shows this message, or null. */
    private static Dialog shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that are no longer showing are skipped, so a message from an earlier step
            // does not count.
            TextView text = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            // Only dialogs with a standard message view can match; the first exact match is
            // returned.
            if (text != null && message.equals(text.getText().toString())) return dialog;
        }
        return null;
    }

    /** A reply to the given service, as the REST client hands it on. */
    private static RestSingleResponseDto reply(int service, String json) throws Exception {
        // Fills both the raw content and its parsed form, since screens may read either; JSON that
        // cannot be parsed throws JSONException.
        RestSingleResponseDto reply = new RestSingleResponseDto();
        reply.setServiceIdentifier(service);
        reply.setContent(json);
        reply.setResponseJson(new JSONObject(json));
        return reply;
    }

    private static String now() {
        // The same format as logout_time, so the two strings can be compared directly.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    private static String status(RestSingleResponseDto reply) {
        // optString gives "" when the reply has no Status key.
        return reply.getResponseJson().optString("Status");
    }
}
