/*
 * Robolectric tests that drive the settings sync, the step-by-step troubleshooting screen, the
 * error dictionary, the contact screen and the support form against a local Backend started for
 * each test. Most tests first call login(), which takes an OTP from the texts the backend records
 * and stores the returned session id. sync() then waits until the master data, the command list
 * and two images are in the app's database and files. The troubleshooting tests open the home
 * screen first so that its TextToSpeech instance exists and reports ready. Every wait goes through
 * Waits.await, which idles the main looper while real time passes, because requests finish on real
 * threads.
 */
package com.al.obdroad;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.activity.ContactUsActivity;
import com.al.obdroad.activity.DTCActivity;
import com.al.obdroad.activity.DiagnosticsActivity;
import com.al.obdroad.activity.ErrorDictActivity;
import com.al.obdroad.activity.LoginEdiagnosActivity;
import com.al.obdroad.activity.SettingsActivity;
import com.al.obdroad.activity.SupportActivity;
import com.al.obdroad.activity.ZoomActivity;
import com.al.obdroad.backend.Backend;
import com.al.obdroad.database.MasterDataDao;
import com.al.obdroad.model.MasterDataDetails;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ApiClient;
import com.al.obdroad.services.FileSyncHandler;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.services.RestResponseHandler;
import com.al.obdroad.util.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.al.obdroad.Waits.await;
import static com.al.obdroad.Waits.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings sync, guided troubleshooting, the dictionary and contact us, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TroubleshootingTest {

    /**
     * The Robolectric application, used for prefs, the files dir, the database and permission
     * grants.
     */
    private Application app;
    private Backend backend;

    /**
     * Sets the BLE feature flag before any screen is built. A new backend for each test means the
     * texts and mails recorded by one test are never seen by the next.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        backend = Backend.start().use();
    }

    /**
     * Stops the backend started in setUp so its threads don't outlive the test.
     */
    @After
    public void tearDown() {
        backend.stop();
    }

    /** The session an OTP login leaves, as the app stores it. */
    private void login() {
        AppUtils.saveUrk(app, "", "0123456789abcdef", "fedcba9876543210");
        // The shared number fragment means the verify body names the same number the OTP was sent
        // to, so the backend can match them.
        String number = "\"mobileNumber\":\"9876543210\",\"countryCode\":\"91\"";
        call(l -> new ObdManager().sendOtp("{" + number + "}", l));
        // The backend keeps the texts sent to each number. The first six-digit run in the first
        // text is taken as the OTP, and find() fails the login if there is none.
        Matcher otp = Pattern.compile("\\d{6}").matcher(backend.texts("9876543210").get(0));
        assertTrue(otp.find());
        // The body becomes {...,"countryCode":"91","otp":"<six digits>"}. call() blocks until
        // success or failure, so reply is set either way.
        RestSingleResponseDto reply = call(l -> new ObdManager().verifyOtp("{" + number + ",\"otp\":\"" + otp.group() + "\"}", l));
        // optString returns an empty string when the reply has no sessionId, so a failed verify
        // leaves an empty session rather than throwing here.
        ApiClient.saveSessionId(reply.getResponseJson().optString("sessionId"));
    }

    /**
     * Each row becomes its first column, plus a space and the second column when the query returns
     * more than one column. Further columns are dropped, so a row ("03210007", "12") reads
     * "03210007 12". Try-with-resources closes both the cursor and the database.
     */
    private List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = new MasterDataDao(app).getReadableDatabase(); Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0) + (cursor.getColumnCount() > 1 ? " " + cursor.getString(1) : ""));
        }
        return rows;
    }

    /**
     * count(*) always yields exactly one row, so get(0) is safe. The table name is concatenated as
     * given and is only ever passed fixed names here.
     */
    private int rows(String table) {
        return Integer.parseInt(query("select count(*) from " + table).get(0));
    }

    /**
     * The counts 17 and 3 are what the backend serves, as the tests below assert. File.length() is
     * 0 for a missing file, so one check covers both absence and an empty write.
     */
    private boolean synced() {
        return rows("master_data") == 17 && rows("command_details") == 3
                && new File(app.getFilesDir(), "P0087_0.png").length() > 0
                && new File(app.getFilesDir(), "P0087_2.png").length() > 0;
    }

    /** Master data, images and the live-data list, fetched and stored as Sync does. */
    private void sync() {
        // A session is needed first, because without one the file list is refused, as
        // syncNeedsANetworkAndASession shows.
        login();
        // Runs with no activity attached, so no dialog or progress bar is involved. Completion is
        // detected only by polling synced() for up to five seconds.
        new RestResponseHandler().attachActivity(null);
        await(this::synced);
    }

    private SettingsActivity settings() {
        // The storage permission is granted before the activity is built, so setup() already finds
        // it held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    private static void tapSync(SettingsActivity settings) {
        // Row 1 of the settings list is the one that asks to sync, as the want_sync dialog in the
        // next test shows.
        ScreensTest.tapRow((RecyclerView) settings.findViewById(R.id.rv_settings), 1);
    }

    @Test
    public void syncStoresMasterDataImagesAndLiveDataWhileTheBarFollows() {
        // Logged in before the screen is built, so the file list request carries a session.
        login();
        SettingsActivity settings = settings();
        View bar = settings.findViewById(R.id.number_progress_bar);
        List<String> seen = new ArrayList<>();
        // For each sync_status broadcast, records the percent extra (0 if absent) together with
        // the bar's state at that moment. The bar's progress field is read by reflection because
        // it has no public getter in use here.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getIntExtra("extras_sync_percent", 0) + " " + (bar.getVisibility() == View.VISIBLE
                        ? ReflectionHelpers.getField(bar, "progress") + "%" : "hidden"));
            }
        }, new IntentFilter("sync_status"));

        tapSync(settings);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.want_sync), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, which includes the sync_background toast
        // checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.sync_background), ShadowToast.getTextOfLatestToast());
        // Both conditions are needed: the data can be stored before the second broadcast is
        // delivered, or the other way round.
        await(() -> synced() && seen.size() == 2);

        // The bar shows 50% after the first half and is already hidden when 100 is broadcast.
        assertEquals(Arrays.asList("50 50%", "100 hidden"), seen);
        assertEquals("Fuel rail pressure too low", new MasterDataDao(app).getMasterDetails("P0087").getErrorDescription());
        // The order by keeps the list stable, since the insert order is not asserted.
        assertEquals(Arrays.asList("03210007 12", "03210085 20", "03210094 22"),
                query("select command, formula_id from command_details order by command"));
    }

    @Test
    public void aFailedImageIsCountedAndReportedSoTheBarStillCloses() throws Exception {
        // No login here: the file handler is fed a list directly, so no session is involved.
        View bar = settings().findViewById(R.id.number_progress_bar);
        List<Integer> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getIntExtra("extras_sync_percent", 0));
            }
        }, new IntentFilter("sync_status"));

        // The file list names one image the server has and one it no longer has.
        RestSingleResponseDto files = new RestSingleResponseDto();
        // baseURL points at the backend, so P0087_0.png is served and gone.png is not.
        files.setResponseJson(new JSONObject("{\"baseURL\":\"" + backend.baseUrl() + "\",\"obdImages\":{\"data\":["
                + "{\"name\":\"P0087_0.png\",\"url\":\"P0087_0.png\"},{\"name\":\"gone.png\",\"url\":\"gone.png\"}]}}"));
        new FileSyncHandler().onSuccess(files);
        // One broadcast comes per file, success or failure, so two broadcasts mean both files are
        // done.
        await(() -> seen.size() == 2);

        // A -1 percent is how the failed file shows up. The bar still ends GONE, and the served
        // image is still written.
        assertTrue(seen.contains(-1));
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(new File(app.getFilesDir(), "P0087_0.png").length() > 0);
    }

    @Test
    public void syncNeedsANetworkAndASession() {
        SettingsActivity settings = settings();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the sync row refuses at once. The original NetworkInfo is kept so
        // it can be restored below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapSync(settings);
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // No confirm dialog may be shown while offline.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without a session the master data comes, the files are refused and the user is sent to log in.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        tapSync(settings);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The session dialog is an android.support.v7 AlertDialog, unlike the framework one used
        // for the confirm, so the instanceof check tells the two apart. The master rows still
        // arrive without a session.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && rows("master_data") == 17);
        Dialog expired = ShadowDialog.getLatestDialog();
        assertEquals("Session Expired", ((TextView) expired.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) expired).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handler finish the screen and start the login activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertEquals(LoginEdiagnosActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The command list never arrives when the files are refused.
        assertEquals(0, rows("command_details"));
    }

    /** The home screen, whose speech helper DTCActivity reads aloud with; its engine reports ready. */
    private TextToSpeech home() {
        // DiagnosticsActivity creates the TextToSpeech that DTCActivity later speaks through, so
        // it must be built first.
        Robolectric.buildActivity(DiagnosticsActivity.class, new Intent(app, DiagnosticsActivity.class)).setup();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calling the listener with SUCCESS is what marks the engine ready. Without this, nothing
        // would be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /**
     * The code is passed in the "tcode" extra. A lower-case code is accepted, since "p0087" shows
     * as "P0087" below.
     */
    private DTCActivity troubleshoot(String code) {
        return Robolectric.buildActivity(DTCActivity.class, new Intent(app, DTCActivity.class).putExtra("tcode", code))
                .setup().get();
    }

    /** The step number and the texts of the current step's rows. */
    private static String step(DTCActivity dtc) {
        // Builds a string like "STEP 1 | Is the fuel tank filled?". Rows are scanned one level
        // deep, and non-text children such as images are skipped.
        StringBuilder text = new StringBuilder(((TextView) dtc.findViewById(R.id.current_step)).getText());
        ViewGroup content = dtc.findViewById(R.id.content_lay);
        for (int i = 0; i < content.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) content.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView) text.append(" | ").append(((TextView) row.getChildAt(j)).getText());
            }
        }
        return text.toString();
    }

    private static String zoomed(DTCActivity dtc, View image) {
        // Clicking starts ZoomActivity. Only the file name of the imgPath extra is returned, so
        // tests don't depend on the files dir path.
        image.performClick();
        Intent zoom = shadowOf(dtc).getNextStartedActivity();
        assertEquals(ZoomActivity.class.getName(), zoom.getComponent().getClassName());
        return new File(zoom.getStringExtra("imgPath")).getName();
    }

    private static int icon(DTCActivity dtc) {
        // Returns the resource id the error icon's drawable was loaded from, so err_main and
        // err_warning can be told apart.
        return shadowOf(((ImageView) dtc.findViewById(R.id.imv_err)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void troubleshootingWalksTheStepsAndReadsThemAloud() {
        sync();
        // A trained user sees the yes/no answers, while a free user does not (see the free-user
        // test).
        SharedPrefs.putString(app, "user_role", "al_trained_user");
        TextToSpeech tts = home();
        DTCActivity dtc = troubleshoot("p0087");
        View yes = dtc.findViewById(R.id.yesimg), no = dtc.findViewById(R.id.noimg), back = dtc.findViewById(R.id.backimg);

        assertEquals("P0087", ((TextView) dtc.findViewById(R.id.tv_err_code)).getText().toString());
        assertEquals(R.drawable.err_main, icon(dtc));
        assertEquals("Fuel rail pressure too low", ((TextView) dtc.findViewById(R.id.description)).getText().toString());
        assertEquals("P0087_0.png", zoomed(dtc, dtc.findViewById(R.id.header_img)));
        assertEquals("STEP 1 | Is the fuel tank filled?", step(dtc));
        assertEquals("Is the fuel tank filled?", shadowOf(tts).getLastSpokenText());
        // The start step hides the back button with INVISIBLE rather than GONE, so the layout
        // keeps its space.
        assertEquals(View.INVISIBLE, back.getVisibility());

        yes.performClick();
        assertEquals("STEP 2 | Is the fuel filter clean?", step(dtc));
        assertEquals("Is the fuel filter clean?", shadowOf(tts).getLastSpokenText());
        assertEquals(View.GONE, dtc.findViewById(R.id.component_lay).getVisibility());
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) dtc.findViewById(R.id.content_lay)).getChildAt(0)).getChildAt(1);
        // A non-null decoded bitmap of width 32 shows the synced image file was loaded into the
        // row.
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("P0087_2.png", zoomed(dtc, image));

        // Muted, the terminal step is shown without its answer buttons and not read.
        dtc.findViewById(R.id.imv_volume).performClick();
        // Muting stops any speech in progress. The spoken-list size is saved so the next step can
        // be checked for silence.
        assertTrue(shadowOf(tts).isStopped());
        int spoken = shadowOf(tts).getSpokenTextList().size();
        no.performClick();
        assertEquals("STEP 3 | Replace the fuel filter.", step(dtc));
        // The terminal step keeps the answer buttons INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, yes.getVisibility());
        assertEquals(View.INVISIBLE, no.getVisibility());
        assertEquals(spoken, shadowOf(tts).getSpokenTextList().size());

        back.performClick();
        assertEquals("STEP 2 | Is the fuel filter clean?", step(dtc));
        assertEquals(View.VISIBLE, yes.getVisibility());
        // Unmuting reads the current step again, which is why step 2's text is the last one
        // spoken.
        dtc.findViewById(R.id.imv_volume).performClick();
        assertEquals("Is the fuel filter clean?", shadowOf(tts).getLastSpokenText());
        back.performClick();
        assertEquals("STEP 1 | Is the fuel tank filled?", step(dtc));
        assertEquals(View.INVISIBLE, back.getVisibility());
        // The component layout is shown only on the start step and hidden from step 2 on.
        assertEquals(View.VISIBLE, dtc.findViewById(R.id.component_lay).getVisibility());
    }

    @Test
    public void anAnswerThatLeadsToNoStepLeavesTheStartScreen() {
        SharedPrefs.putString(app, "user_role", "al_trained_user");
        home();
        // Two rows are built: step 0 is the header and step 1 the start screen. Its yes and no
        // results name checkings ("coils", "injectors") that no saved row has.
        MasterDataDetails header = new MasterDataDetails(), start = new MasterDataDetails();
        for (MasterDataDetails row : Arrays.asList(header, start)) {
            row.setErrorCode("P0300");
            row.setOptions("Yes/No");
        }
        header.setFlowStepNo("0");
        header.setChecking("misfire");
        header.setScreenContentText("Random misfire detected");
        start.setFlowStepNo("1");
        start.setChecking("plugs");
        start.setScreenContentText("Are the spark plugs dry?");
        start.setResultYes("coils");
        start.setResultNo("injectors");
        new MasterDataDao(app).saveMasterData(Arrays.asList(header, start));
        // The save may finish off the calling thread, so the test polls until step 1 can be read
        // back.
        await(() -> new MasterDataDao(app).getMasterDataByStep("P0300", "1").size() == 1);

        ActivityController<DTCActivity> screen = Robolectric.buildActivity(DTCActivity.class,
                new Intent(app, DTCActivity.class).putExtra("tcode", "P0300")).setup();
        DTCActivity dtc = screen.get();
        // Both answers lead nowhere, so the screen must stay on step 1 with back still hidden.
        dtc.findViewById(R.id.yesimg).performClick();
        dtc.findViewById(R.id.noimg).performClick();
        assertEquals("STEP 1 | Are the spark plugs dry?", step(dtc));
        assertEquals(View.INVISIBLE, dtc.findViewById(R.id.backimg).getVisibility());
        screen.pause();
    }

    @Test
    public void freeUserGetsNoAnswersAndAnUnknownCodeIsNotFound() {
        // No user_role is set, so this runs as a free user.
        sync();
        home();
        DTCActivity dtc = troubleshoot("P0201");
        // This code gets the warning icon rather than err_main.
        assertEquals(R.drawable.err_warning, icon(dtc));
        // The start screen's last row is held back from free users.
        assertEquals("STEP 1 | Is the injector 1 connector seated?", step(dtc));
        // For free users the answers are GONE, not INVISIBLE as on a trained user's terminal step.
        assertEquals(View.GONE, dtc.findViewById(R.id.yesimg).getVisibility());
        assertEquals(View.GONE, dtc.findViewById(R.id.noimg).getVisibility());

        // A code with no stored rows shows error_not_found and finishes the screen.
        DTCActivity unknown = troubleshoot("P0999");
        assertEquals(app.getString(R.string.error_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void dictionarySuggestsStoredCodesAndOpensTheChosenOne() throws Exception {
        sync();
        ErrorDictActivity dict = Robolectric.buildActivity(ErrorDictActivity.class,
                new Intent(app, ErrorDictActivity.class)).setup().get();
        // The platform's searchable configuration for the screen, which Robolectric's SearchManager leaves out.
        SearchableInfo searchable = ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, app),
                ClassParameter.from(org.xmlpull.v1.XmlPullParser.class, app.getResources().getXml(R.xml.searchable)),
                ClassParameter.from(ComponentName.class, dict.getComponentName()));
        SearchView search = dict.findViewById(R.id.sv_error_code);
        search.setSearchableInfo(searchable);

        // The query is lower case and not submitted. The suggestions come from stored codes, which
        // is why sync() runs first.
        search.setQuery("p0", false);
        // Exactly three stored codes start with P0 after sync. Suggestions load off the main
        // thread, hence the wait.
        await(() -> search.getSuggestionsAdapter().getCount() == 3);
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        // Column 1 of the suggestion cursor holds the code text.
        suggestions.moveToPosition(1);
        assertEquals("P0562", suggestions.getString(1));
        AutoCompleteTextView text = search.findViewById(R.id.search_src_text);
        // The listener is called directly with position 1, the same row read from the cursor
        // above, because a touch on the popup is not simulated.
        text.getOnItemClickListener().onItemClick(null, null, 1, 1);

        Intent dtc = shadowOf(dict).getNextStartedActivity();
        assertEquals(DTCActivity.class.getName(), dtc.getComponent().getClassName());
        assertEquals("P0562", dtc.getStringExtra("tcode"));
    }

    @Test
    public void contactUsCallsOnceAllowedAndOpensTheQueryForm() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class,
                new Intent(app, ContactUsActivity.class)).setup().get();
        contact.findViewById(R.id.imv_call).performClick();
        // The first tap requests CALL_PHONE instead of dialling.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(contact).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action.
        // Reading it here also clears it before the call intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(contact).getNextStartedActivity().getAction());

        // The permission is granted before the callback so any check inside
        // onRequestPermissionsResult sees it held.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        contact.onRequestPermissionsResult(10, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:18005550100", call.getDataString());

        contact.findViewById(R.id.tv_send_query).performClick();
        assertEquals(SupportActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportFormRefusesBadFieldsAndMailsTheQuery() {
        // The stored mobile number ends up in the mail subject checked below, not the number typed
        // into the form.
        SharedPrefs.putString(app, "user_mobile_num", "9876543210");
        SupportActivity form = Robolectric.buildActivity(SupportActivity.class, new Intent(app, SupportActivity.class)).setup().get();
        int[] fields = {R.id.name, R.id.email, R.id.contact_no, R.id.issue_et, R.id.description_et};
        // The arrays are aligned by index: field i, an accepted value, a refused value, and the
        // toast the refused value must produce.
        String[] good = {"Ravi Kumar", "ravi@garage.example", "98765 43210", "No start", "Engine does not crank when cold"};
        String[] bad = {" Al ", "ravi@garage", "1234567", "Fuel", "Does not crank"};
        String[] messages = {"Enter a valid name", "Enter a valid e-mail address", "Enter a valid contact number",
                "Enter a valid issue", "Enter a valid issue description"};
        View submit = form.findViewById(R.id.bt_submit);
        // All fields start valid, so each submit below has exactly one bad field and its toast
        // must name that field.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(good[i]);
        }
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(bad[i]);
            // Idling lets the toast posted by the click be shown before it is read.
            submit.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            ((EditText) form.findViewById(fields[i])).setText(good[i]);
        }

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Even with every field valid, the form refuses to send while offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        submit.performClick();
        // The loading bar is shown while the request is in flight and hidden when it returns, so
        // its going GONE marks completion.
        assertEquals(View.VISIBLE, form.findViewById(R.id.fm_loading_bar).getVisibility());
        await(() -> form.findViewById(R.id.fm_loading_bar).getVisibility() == View.GONE);
        // Only one mail is expected, so the offline submit sent nothing.
        assertEquals(1, backend.mails().size());
        Map<String, String> mail = backend.mails().get(0);
        assertEquals("ravi@garage.example", mail.get("from"));
        assertEquals("mobility@diagnostics.example", mail.get("to"));
        assertEquals("Issue - E-diagnostics Android - 9876543210", mail.get("subject"));
        // The typed contact number, issue and remarks go into the HTML body in that order.
        assertTrue(mail.get("body").startsWith("<p><label>Contact Number : 98765 43210</label></p>"
                + "<p><label>Issue : No start</label><br /></p><p><label>Remarks : Engine does not crank when cold"));
        // After a successful send the form is cleared.
        assertEquals("", ((EditText) form.findViewById(R.id.name)).getText().toString());
    }
}
