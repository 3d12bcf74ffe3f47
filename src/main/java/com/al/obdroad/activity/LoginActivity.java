/*
 * Runs a login screen through a chain of asynchronous server calls, each answered in onSuccess or
 * onFailure and dispatched on an integer service identifier. onCreate sets up an empty tab pager,
 * closes the screen when there is no network, and asks for location, phone-state and storage
 * permissions before calling registerListener. The 142 reply stores four IVs in AppConfig and
 * fetches service data, and the 143 reply decrypts and saves a key. requestAccess then chooses
 * fingerprint access (140) on API 23 and above, or plain registration (126) below it. Fingerprint
 * verification (141) saves the session and employee id, and the register-access check (131) always
 * ends in completeLogin.
 */
package com.al.obdroad.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.al.ediag.R;
import com.al.obdroad.adapter.TabPagerAdapter;
import com.al.obdroad.common.AppConfig;
import com.al.obdroad.fragment.FaqFragment;
import com.al.obdroad.fragment.PinLoginFragment;
import com.al.obdroad.fragment.RegisterFragment;
import com.al.obdroad.interfaces.RoleManagement;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.AuthKeysResponse;
import com.al.obdroad.model.DanlawKeyResponse;
import com.al.obdroad.model.FingerGetAccessResponse;
import com.al.obdroad.model.FingerVerifyResponse;
import com.al.obdroad.model.HadPinResponse;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.model.WebResponse;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ApiClient;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.util.AppUtils;
import com.al.obdroad.util.FingerprintCallback;
import com.al.obdroad.util.FingerprintPrecheck;
import com.al.obdroad.util.FingerprintSupport;
import com.google.gson.Gson;

import security.crypto.aes.util.CryptoHelper;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.greenrobot.eventbus.EventBus;

/**
 * Login screen that steps the device through network and permission checks, server key exchange,
 * fingerprint or PIN login and register-access lookup, then hands off to DiagnosticsActivity.
 * Every server reply arrives in onSuccess or onFailure and is routed by its service identifier.
 */
public class LoginActivity extends RoleManagement implements RestResponseListener, View.OnClickListener, FingerprintCallback {
    /**
     * Tag for every Log call here; getCanonicalName gives the fully qualified class name.
     */
    private static final String logTag = LoginActivity.class.getCanonicalName();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * A fresh adapter replaces this one on every showFragments call, and setupViewPager must run
     * after each replacement so the pager and tabs show the new pages.
     */
    private TabPagerAdapter pagerAdapter;
    /**
     * Created lazily in showFragments and reused on later rebuilds, so the PIN page keeps one
     * instance while the adapter around it is replaced.
     */
    private PinLoginFragment loginFragment = null;
    private RegisterFragment registerFragment = null;
    /**
     * Unlike the login and register pages, a new FAQ fragment is made on every rebuild.
     */
    private FaqFragment faqFragment;
    private MaterialProgressBar progressBar;
    /**
     * Hidden when a registration reply (126) succeeds and shown when that call fails.
     */
    private TextView infoText;
    /**
     * Set while a fingerprint scan is running so startFingerprintLogin cannot start a second one. Every
     * terminal fingerprint callback clears it except onFailed, so a non-matching finger leaves the
     * scan open for another try.
     */
    private boolean fingerprintInProgress;
    public static boolean fingerprintEnabled;

    /**
     * Runs once, from initViews. finish() does not return from initViews, so checkPermissions
     * still runs in the same pass.
     */
    private void finishWithoutNetwork() {
        if (!AppUtils.isNetworkAvailable(LoginActivity.this)) {
            Toast.makeText(LoginActivity.this, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @TargetApi(23)
    private void checkPermissions() {
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int phonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is zero only when all
        // three are granted. For example, denied location with the other two granted gives -1,
        // which takes the request branch.
        int total = locationPermission + phonePermission + storagePermission;

        if (total != PackageManager.PERMISSION_GRANTED) {

            boolean isRationale_1 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            boolean isRationale_2 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
            boolean isRationale_3 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // If Android says any rationale should be shown, a snackbar that stays on screen waits
            // for ACCEPT before the system dialog appears. Otherwise the request is made straight
            // away.
            if (isRationale_1 || isRationale_2 || isRationale_3) {
                final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please accept all permission to proceed", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("ACCEPT", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] lPermission = new String[]
                                {
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                        // Request code 13 must match the check in onRequestPermissionsResult. The
                        // order location, phone, storage fixes the grantResults indices read
                        // there.
                        requestPermissions(lPermission, 13);
                    }
                });
                snackbar.show();
            } else {
                String[] lPermission = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                requestPermissions(lPermission, 13);
            }
        }
        else {
            // All three are already granted, so the flow continues at once without a results
            // callback.
            registerListener(LoginActivity.this);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        // The toolbar is hidden but still installed as the support action bar, which keeps
        // getSupportActionBar non-null for the last line.
        toolbar.setVisibility(View.GONE);
        TextView toolBarText = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        toolBarText.setText(getResources().getString(R.string.title_activity_login));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    private void startFingerprintLogin() {
        // Allows only one scan at a time; below API 23 this does nothing.
        if (FingerprintSupport.isMarshmallowOrLater() && !fingerprintInProgress) {
            new FingerprintPrecheck.Builder(this).build().authenticateIfAvailable(this);
            // Stays set until one of the terminal fingerprint callbacks below clears it.
            fingerprintInProgress = true;
            // Rebuilds the tabs as PIN login plus FAQ, with the fingerprint panel visible while
            // the scan runs.
            showFragments(true, true);
        }
    }

    /**
     * Reached from both outcomes of the register-access check (131), success or failure.
     */
    public void completeLogin() {
        EventBus.getDefault().unregister(this);
        AppUtils.updateLogoutTime(this, 15);
        prepareForDiagnostics();
        // The next screen is started before finish(), so LoginActivity leaves the back stack and
        // Back does not return to it.
        startActivity(new Intent(LoginActivity.this, DiagnosticsActivity.class));
        markLoggedIn();
        finish();
    }

    /**
     * The diagnostics screen comes next, so devices found by a scan are offered there.
     */
    private void prepareForDiagnostics() {
        setDiagnosticsActive(true);
    }

    /**
     * Fallback for devices below API 23 and for each fingerprint callback that gives up. Its reply
     * comes back under identifier 126.
     */
    public void openDiagnosticsRequest() {
        showProgress();
        new ObdManager().initialRegistration(AppUtils.getDeviceId(LoginActivity.this), this);
    }

    /**
     * Answered under identifier 140. It is also sent again from the confirm dialog and after a
     * rejected verification.
     */
    private void requestFingerprintAccess() {
        showProgress();
        new ObdManager().requestFingerprintAccess(AppUtils.getDeviceId(this), this);
    }

    /**
     * Sent only after a matched fingerprint; the answer arrives under identifier 141.
     */
    private void verifyFingerprint() {
        showProgress();
        new ObdManager().verifyFingerprint(AppUtils.getDeviceId(this), this);
    }

    @Override
    public void onNoPermission() {
        this.fingerprintInProgress = false;
        openDiagnosticsRequest();
    }

    @Override
    public void onHelp(int helpMsgId, CharSequence helpString) {

    }

    @Override
    public void onSucceeded() {
        this.fingerprintInProgress = false;
        verifyFingerprint();
    }

    @Override
    public void onFailed() {
        Toast toast = Toast.makeText(this, "Fingerprint not matched", Toast.LENGTH_SHORT);
        TextView tv = toast.getView().findViewById(android.R.id.message);
        tv.setTextColor(Color.RED);
        toast.show();
    }

    @Override
    public void onUnsupported() {
        this.fingerprintInProgress = false;
        openDiagnosticsRequest();
    }

    @Override
    public void onNoEnrolledFingerprints() {
        this.fingerprintInProgress = false;
        openDiagnosticsRequest();
    }

    @Override
    public void onNoHardware() {
        this.fingerprintInProgress = false;
        openDiagnosticsRequest();
    }

    @Override
    public void onError(int errMsgId, CharSequence errString) {
        this.fingerprintInProgress = false;
        openDiagnosticsRequest();
    }

    private void hideProgress() {
        // Called at the top of both onSuccess and onFailure, so every reply clears the spinner
        // before it is handled.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Views must be looked up before setupFragments uses viewPager and tabLayout, and before any
     * reply shows or hides progressBar.
     */
    private void initViews() {
        setupToolbar();
        viewPager = findViewById(R.id.viewpager);
        infoText = findViewById(R.id.tv_info);
        tabLayout = findViewById(R.id.tabs);
        progressBar = findViewById(R.id.fm_loading_bar);
        // Raises the bar above the pager so it draws on top of the pages.
        progressBar.bringToFront();
        setupFragments();
        finishWithoutNetwork();
        checkPermissions();
    }

    private void setupViewPager() {
        viewPager.setAdapter(pagerAdapter);
        // Drops the listener an earlier call added, so each selection is handled once.
        tabLayout.clearOnTabSelectedListeners();
        // setupWithViewPager builds the tabs from the adapter's page titles.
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
                // Keeps the pager on the tapped tab's page.
                viewPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    private void setupFragments() {
        // Starts with no pages until a reply chooses the PIN or register page.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        setupViewPager();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void requestAccess() {
        // Below API 23 fingerprint is skipped and plain registration is requested.
        if (!FingerprintSupport.isMarshmallowOrLater()) {
            openDiagnosticsRequest();
            return;
        } else
            requestFingerprintAccess();
    }

    @Override
    public void onSuccess(RestSingleResponseDto result) {
        // The spinner is hidden before parsing. A reply that throws is only printed by the outer
        // catch, and the screen stays as it is.
        hideProgress();
        try {
            int returnedTask = result.getServiceIdentifier();
            switch (returnedTask) {
                case 126:
                    Log.d(logTag, "IDENTIFIER_GET_HAD_PIN Response");
                    infoText.setVisibility(View.GONE);
                    Gson serObj = new Gson();
                    HadPinResponse getHadPinResponse = serObj.fromJson(result.getResponseJson().toString(), HadPinResponse.class);
                    // equalsIgnoreCase lets both "S" and "s" count as success.
                    if (getHadPinResponse.getStatus().equalsIgnoreCase("S")) {
                        // Both branches store service id and URL in AppConfig; only the page
                        // differs. Without a PIN the register tab is shown; with one, the login
                        // tab is shown without the fingerprint panel.
                        if (!getHadPinResponse.isHadPin()) {
                            AppConfig.serviceId = getHadPinResponse.getServiceId();
                            AppConfig.serviceUrl = getHadPinResponse.getServiceUrl();
                            showFragments(false, false);
                        } else {
                            AppConfig.serviceId = getHadPinResponse.getServiceId();
                            AppConfig.serviceUrl = getHadPinResponse.getServiceUrl();
                            showFragments(true, false);
                        }
                    } else {
                        try {
                            // Only a message containing this exact phrase offers the update link.
                            // A null message throws here, the inner catch prints it, and nothing
                            // is shown.
                            if (getHadPinResponse.getMessage().contains("Please update the latest version")) {
                                {
                                    final String updateUrl = getHadPinResponse.getUpdateUrl();
                                    showUpgradeDialog(getHadPinResponse.getMessage(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the update URL taken from the reply when the
                                            // dialog was built.
                                            AppUtils.openUrl(LoginActivity.this, updateUrl);
                                        }
                                    });
                                }
                            } else {
                                showMessage(getHadPinResponse.getMessage());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 140:
                    Log.d(logTag, "IDENTIFIER_FINGER_GET_ACCESS Response" + ": " + result.getResponseJson().toString() + "");
                    serObj = new Gson();
                    FingerGetAccessResponse fingerGetAccessResponse = serObj.fromJson(result.getResponseJson().toString(), FingerGetAccessResponse.class);
                    if (fingerGetAccessResponse.getStatus().equalsIgnoreCase("S")) {
                        // With a PIN, fingerprint login starts; without one, the register page is
                        // shown as in 126.
                        if (!fingerGetAccessResponse.isHadPin()) {
                            AppConfig.serviceId = fingerGetAccessResponse.getServiceId();
                            AppConfig.serviceUrl = fingerGetAccessResponse.getServiceUrl();
                            showFragments(false, false);
                        } else {
                            AppConfig.serviceId = fingerGetAccessResponse.getServiceId();
                            AppConfig.serviceUrl = fingerGetAccessResponse.getServiceUrl();
                            startFingerprintLogin();
                        }
                    } else {
                        try {
                            serObj = new Gson();
                            // The same JSON is read again as HadPinResponse, whose update URL and
                            // message feed the dialogs below.
                            HadPinResponse hadPinResponse = serObj.fromJson(result.getResponseJson().toString(), HadPinResponse.class);
                            if (fingerGetAccessResponse.getMessage().contains("Please update the latest version")) {
                                final String updateUrl = hadPinResponse.getUpdateUrl();
                                showUpgradeDialog(hadPinResponse.getMessage(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.openUrl(LoginActivity.this, updateUrl);
                                    }
                                });
                            } else {
                                // The server's message is shown; fingerprint access is
                                // requested again only when the user confirms it.
                                showConfirmDialog(hadPinResponse.getMessage(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestFingerprintAccess();
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                case 141:
                    Log.d(logTag, "IDENTIFIER_FINGER_VERIFY_ACCESS Response");
                    serObj = new Gson();
                    FingerVerifyResponse fingerVerifyResponse = serObj.fromJson(result.getResponseJson().toString(), FingerVerifyResponse.class);

                    // equalsIgnoreCase makes "s" and "S" equivalent here too.
                    if (fingerVerifyResponse.getStatus().equalsIgnoreCase("s")) {
                        String empId = fingerVerifyResponse.getEmpId(), sessionId = fingerVerifyResponse.getSessionId();
                        // A non-null, non-empty session id is required. Anything else shows an
                        // "Invalid login" toast and closes the screen.
                        if (sessionId != null && !sessionId.equals("")) {
                            // Session, employee id and role are all stored before the
                            // register-access call is sent.
                            ApiClient.saveSessionId(sessionId);
                            saveEmployeeId(empId);
                            setServiceEngineerRole();
                            requestRegisterAccess(empId);
                            // Leaves onSuccess directly, so the invalid-login toast below is
                            // skipped.
                            return;
                        }
                        Toast.makeText(LoginActivity.this, "Invalid login", Toast.LENGTH_SHORT).show();
                        finish();

                    }
                    else {
                        serObj = new Gson();
                        WebResponse verifyWebResponse = serObj.fromJson(result.getResponseJson().toString(), WebResponse.class);
                        showMessage(verifyWebResponse.getMessage());
                        // A rejected verification shows the server message and starts over from
                        // the fingerprint access call, whose reply is 140.
                        requestFingerprintAccess();

                    }
                    break;
                case 142: // auth keys
                    serObj = new Gson();
                    AuthKeysResponse authKeysResponse = serObj.fromJson(result.getResponseJson().toString(), AuthKeysResponse.class);
                    // The IVs live in AppConfig statics. Case 143 reads danlawIv and feedIv, so
                    // this reply must have arrived before the key reply is handled.
                    AppConfig.appIv = authKeysResponse.getAppIv();
                    AppConfig.userInfoIv = authKeysResponse.getUserInfoIv();
                    AppConfig.danlawIv = authKeysResponse.getDanlawIv();
                    AppConfig.feedIv = authKeysResponse.getFeedIv();
                    // The next request in the chain; progress is not shown for it.
                    new ObdManager().fetchServiceData(this);
                    break;
                case 143: // danlaw key
                    serObj = new Gson();
                    DanlawKeyResponse danlawKeyResponse = serObj.fromJson(result.getResponseJson().toString(), DanlawKeyResponse.class);
                    // The key is decrypted with the two IVs stored by case 142 and saved together
                    // with them.
                    AppUtils.saveDanlawKey(LoginActivity.this, new CryptoHelper().decrypt(danlawKeyResponse.getKey(), AppConfig.danlawIv, AppConfig.feedIv), AppConfig.danlawIv, AppConfig.feedIv);
                    // Continues to fingerprint access or plain registration, depending on API
                    // level.
                    requestAccess();
                    break;
                case 131: // register access check
                    Gson gson = new Gson();
                    // Unlike the other cases, this one parses getContent rather than
                    // getResponseJson.
                    WebResponse loginResponse = gson.fromJson(result.getContent(), WebResponse.class);
                    if (loginResponse.getStatus().equalsIgnoreCase("s")) {
                        // A non-success status writes false, so an earlier true value under
                        // "is_register_access" is overwritten.
                        SharedPrefs.putBoolean(LoginActivity.this, "is_register_access", loginResponse.isRegisterAccess());
                    } else {
                        SharedPrefs.putBoolean(LoginActivity.this, "is_register_access", false);
                    }
                    // Login completes whether or not register access was granted.
                    completeLogin();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFailure(RestSingleResponseDto result) {
        try {
            // Inside the try, so an exception here also shows the unable_to_login toast.
            hideProgress();
            int returnedTask = result.getServiceIdentifier();
            // Identifiers not listed get no handling beyond hiding the spinner.
            switch (returnedTask) {
                case 126:
                    // Shows the info text, which a later successful 126 reply hides again.
                    infoText.setVisibility(View.VISIBLE);
                    break;
                case 140:
                case 141:
                case 125:
                case 127:
                    // These failures carry a message in the body. An empty body makes Gson return
                    // null, the getMessage call throws, and the catch shows the unable_to_login
                    // toast instead.
                    Gson gson = new Gson();
                    WebResponse webResponse = gson.fromJson(result.getContent(), WebResponse.class);
                    showMessage(webResponse.getMessage());
                    break;
                case 131:
                    // A failed register check still logs the user in, with the flag stored as
                    // false.
                    SharedPrefs.putBoolean(LoginActivity.this, "is_register_access", false);
                    completeLogin();
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(LoginActivity.this, getString(R.string.unable_to_login), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

    }

    public void onBottomViewCreated(View view) {

    }

    private void showFragments(boolean hasPin, boolean showFingerprint) {
        // Each call drops the previous adapter. The first tab is login or register, and the second
        // is always FAQ.
        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        if (hasPin) {
            if (loginFragment == null) {
                loginFragment = new PinLoginFragment();
            }
            this.pagerAdapter.addFragment(this.loginFragment, getResources().getString(R.string.title_activity_login));
        } else {
            if (registerFragment == null) {
                registerFragment = new RegisterFragment();
            }
            this.pagerAdapter.addFragment(this.registerFragment, getResources().getString(R.string.bt_register));
        }
        this.faqFragment = new FaqFragment();
        this.pagerAdapter.addFragment(this.faqFragment, "FAQs");
        setupViewPager();
        // Requiring hasPin guarantees loginFragment was created above. The panel is turned on
        // after the pager has been reset.
        if (hasPin && showFingerprint) {
            loginFragment.setFingerprintPanelVisible(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before initViews looks up its views.
        inflateContent(R.layout.activity_login);
        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pushes the new configuration into the base context's resources before the restart.
        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        Intent refresh = getIntent();
        // NEW_TASK with CLEAR_TASK drops the current task. onCreate runs again and the whole flow
        // starts over: network check, permissions and key exchange.
        refresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(refresh);
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty grantResults, as when the request is interrupted, is ignored with no snackbar.
        if (requestCode != 13 || grantResults.length <= 0)
            return;
        // Indices follow the request order: 0 location, 1 phone, 2 storage.
        boolean storageGranted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
        boolean phoneGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
        boolean locationGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (storageGranted && phoneGranted && locationGranted){
            // Continues the same way as checkPermissions does when everything is already granted.
            registerListener(LoginActivity.this);
        }

        else {
            // Any denial shows this snackbar; tapping ACCEPT asks for all three again, repeating
            // until all are granted.
            final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please accept all permission to proceed", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("ACCEPT", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] lPermission = new String[]
                            {
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                    requestPermissions(lPermission, 13);
                }
            });
            snackbar.show();
        }
    }

    private void requestRegisterAccess(String empIdentifier) {
        showProgress();
        new ObdManager().registerAccess(empIdentifier, this);
    }

    private void saveEmployeeId(String empIdentifier){
        // Stored under "user_emp_id" for later screens to read.
        SharedPrefs.putString(LoginActivity.this, "user_emp_id", empIdentifier);
    }

    private void showMessage(String msg) {
        try {
            // A plain dialog whose OK button only cancels it; any exception while building or
            // showing it is printed and ignored.
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setMessage(msg);
            dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.cancel();
                }
            });
            dlgAlert.create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
