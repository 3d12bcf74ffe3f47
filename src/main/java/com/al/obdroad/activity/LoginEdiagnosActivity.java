/*
 * Runs the login screen. It loads the country list, lets the user pick a country code and a
 * language, and on Get OTP runs a chain of server calls before it opens the OTP screen. Server
 * replies come back through onSuccess or onFailure and are routed by service identifier. Reply 142
 * stores keys in AppConfig, and reply 143 encrypts a received key with them and sets canProceed,
 * without which Get OTP stops. The fresh FCM token arrives as an EventBus event, so the screen
 * subscribes in onStart and unsubscribes in onStop. One progress dialog is shared by the
 * country-list load and the login chain.
 */
package com.al.obdroad.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.al.ediag.R;
import com.al.obdroad.common.AppConfig;
import com.al.obdroad.data.ValueHolder;
import com.al.obdroad.interfaces.RoleManagement;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.AuthKeysResponse;
import com.al.obdroad.model.CountryCodeRes;
import com.al.obdroad.model.DanlawKeyResponse;
import com.al.obdroad.model.GetOtp;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.model.WebResponse;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.util.AppUtils;
import com.al.obdroad.util.KeyboardUtils;
import security.crypto.aes.util.CryptoHelper;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Login screen that collects a mobile number and country code and requests an OTP. The Get OTP
 * path runs in order: permission check, then proceedWithLogin (needs canProceed), then a fresh FCM
 * token, then FCM registration (139), then the OTP request (133), then EnterOtpActivity.
 */
public class LoginEdiagnosActivity extends RoleManagement implements RestResponseListener, View.OnClickListener {

    /**
     * Anchor view for the no-internet snackbar.
     */
    private ConstraintLayout rootLayout;

    private EditText mobileInput;

    private ProgressDialog progressDialog;

    /**
     * Country code sent with the OTP request and passed to the OTP screen. It starts as "91",
     * which matches the entry the country-list handler puts first, and changes only when the user
     * picks a spinner item.
     */
    private String countryCode = "91";

    /**
     * Set to true only after a 143 key reply has been encrypted and saved; nothing in this class
     * sets it back to false. Until it is set, proceedWithLogin refuses to go on.
     */
    private boolean canProceed;

    /**
     * Static, so every instance shares it. refreshFcmToken writes it, and the FCM registration and
     * the OTP request read it later in the chain. It is emptied when the number is rejected.
     */
    public static String mobileNumber;

    /**
     * Assigned by the generated view binding, so it stays null until ButterKnife.bind runs.
     */
    MaterialSpinner spnSlctCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_login_diagnos);

        // Must run before initViews, which sets a listener on spnSlctCountry, a field that only
        // the binding assigns.
        ButterKnife.bind(this);

        initViews();
    }

    private void initViews() {
        hideToolbar();
        rootLayout = findViewById(R.id.cons_login_ediagnos);
        mobileInput = findViewById(R.id.edt_login_mobile);
        Button getOtpButton = findViewById(R.id.bt_get_otp);
        // Created before loadCountryList, which shows it through showProgress.
        progressDialog = new ProgressDialog(this);

        // Get OTP button
        getOtpButton.setOnClickListener(this);

        showLanguageOnFirstRun();

        // Listener for country code
        spnSlctCountry.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<CountryCodeRes.CountryList>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, CountryCodeRes.CountryList item) {
                // The item's own code replaces the default; picking an entry with code "44" makes
                // the OTP request send "44".
                countryCode = item.getCountryCode();
            }
        });

        registerListener(this);
        startSmsRetriever();

        // Shows the Loading dialog, which the country-list reply or onFailure later closes; with
        // no network it shows the retry snackbar instead.
        loadCountryList();
    }

    private void showLanguageOnFirstRun () {
        // showLanguageDialog sets this key to true once a language is picked, so the dialog appears only
        // until the first choice.
        if(!SharedPrefs.getBoolean(this, "is_not_first_time", false))
            showLanguageDialog();
    }

    /**
     * Starts the Play services SMS Retriever for this app. Neither listener does anything, so the
     * screen goes on the same way whatever the outcome.
     */
    private void startSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    // Shows the no internet snackbar with a retry action
    private void showNoInternetSnackbar() {
        String message = getResources().getString(R.string.no_internet);
        // LENGTH_INDEFINITE keeps the message up until it is dismissed or the retry action is
        // tapped. Retry calls loadCountryList again, which shows a fresh snackbar if the network
        // is still down.
        Snackbar snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(getResources().getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCountryList();
            }
        });

        //Setting action color
        snackbar.setActionTextColor(Color.RED);

        //Setting text color to yellow
        View mView = snackbar.getView();
        TextView mTextView = mView.findViewById(R.id.snackbar_text);
        mTextView.setTextColor(Color.YELLOW);

        snackbar.show();
    }

    // Fills in the phone number from the returned credential
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 101 is handled. Its result is expected to carry a Credential under the
        // Play services extra key, and the credential id goes into the number field. A result
        // other than RESULT_OK leaves the field as it was.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                    mobileInput.setText(credential.getId());
                }
                break;
        }
    }

    // Validates the phone number and refreshes the FCM token
    private void refreshFcmToken() {
        // The raw field text is stored in the static field before validation, so the later FCM
        // registration and OTP request use exactly this value.
        mobileNumber = mobileInput.getText().toString();

        // Validate phone number length
        if (mobileNumber.length() < 7) {
            mobileNumber = "";
            Toast.makeText(this, getResources().getString(R.string.error_mobile_no), Toast.LENGTH_LONG).show();
        } else {
            // The dialog is not cancelable, so it stays until a reply handler calls hideProgress
            // or the activity finishes.
            showProgress(getResources().getString(R.string.please_wait));
            // Refresh FCM token from firebase
            Thread thread = new Thread(new Runnable() {
                // deleteInstanceId and getToken are blocking Firebase calls, so they run off the
                // main thread. Deleting first makes getToken produce a new token instead of the
                // cached one. The return value of getToken is not used; the chain continues only
                // when onReceivedFcmToken gets a ValueHolder event.
                public void run() {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    } catch (Exception e) {
                        // A failed delete is only logged, and getToken still runs.
                        e.printStackTrace();
                    }
                    FirebaseInstanceId.getInstance().getToken();
                }
            });

            thread.start();
        }
    }

    // Called when a new FCM token is received; registers it with the server
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivedFcmToken(ValueHolder holder) {
        // Runs on the main thread because of the Subscribe mode, and only while the screen is
        // registered between onStart and onStop, so a token that arrives while the screen is
        // stopped is not handled here. The registration reply comes back as 139.
        ObdManager obdManager = new ObdManager();
        obdManager.registerFcm(holder.getValue(), mobileNumber, AppUtils.getDeviceId(this), this);
    }

    // Loads the country list if the network is available
    private boolean loadCountryList() {
        // Returns whether the request was sent. The progress dialog is shown after the request
        // starts; the 138 reply or onFailure dismisses it.
        if(AppUtils.isNetworkAvailable(this)) {
            fetchCountryList();
            showProgress("Loading");
            return true;
        } else {
            showNoInternetSnackbar();
            return false;
        }
    }

    // Method in which the required data is sent to server to implement OTP generation
    private void requestOtp(String mobileNumber) {
        // Builds the payload from the given number, the currently selected countryCode, and the
        // device model and id, then sends it as JSON. The reply comes back as 133.
        GetOtp otp = new GetOtp();
        otp.setMobileNumber(mobileNumber);
        otp.setCountryCode(countryCode);
        otp.setDeviceModel(ObdManager.getDeviceModelName());
        otp.setDeviceId(AppUtils.getDeviceId(this));
        String jsonReq = new Gson().toJson(otp);

        ObdManager obdManager = new ObdManager();
        obdManager.sendOtp(jsonReq, this);
    }

    private void fetchCountryList() {
        ObdManager obdManager = new ObdManager();
        obdManager.fetchCountryList(this);
    }

    // Shows the progress dialog with the given message
    private void showProgress(String msg) {
        // One dialog serves both the country-list load and the login chain, so a hideProgress in
        // any reply handler closes it, whichever request opened it.
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    // Method to dismiss the progress dialog or loader progress
    private void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    // Called when the request fails
    @Override
    public void onFailure(RestSingleResponseDto restResponseDto) {
        // Any failed request, whether the country list or a step of the login chain, closes the
        // dialog and shows the same generic unable-to-login alert.
        hideProgress();

        showErrorDialog(getResources().getString(R.string.alert),
                getResources().getString(R.string.unable_to_login));
    }

    // Called with the server response
    @Override
    public void onSuccess(RestSingleResponseDto restResponseDto) {
        Gson gson;
        // Routes on the service identifier carried by the reply. Identifiers not listed here only
        // close the progress dialog.
        switch (restResponseDto.getServiceIdentifier()) {
            // Auth keys
            case 142:
                AuthKeysResponse keysResponse = new Gson().fromJson(restResponseDto.getResponseJson().toString(), AuthKeysResponse.class);
                // These static AppConfig values are shared across the app. Case 143 reads
                // secretKey and initVector from them, so it encrypts with whatever the latest 142
                // reply stored.
                AppConfig.clientId = keysResponse.getClientId();
                AppConfig.clientSecret = keysResponse.getClientSecret();
                AppConfig.secretKey = keysResponse.getSecretKey();
                AppConfig.initVector = keysResponse.getInitVector();

                ObdManager obdManager = new ObdManager();
                // Its reply is delivered to this activity's onSuccess, since this activity is
                // passed as the listener.
                obdManager.fetchServiceData(this);
                break;

            // OTP generation
            case 133:
                WebResponse otpResponse = new Gson().fromJson(restResponseDto.getResponseJson().toString(), WebResponse.class);
                // Status "S" (any case) means success, and openOtpScreen finishes this screen.
                if (otpResponse.getStatus().equalsIgnoreCase("S")) {
                    openOtpScreen();
                } else {
                    // On any other status the dialog closes. A message containing the new-version
                    // text gets an upgrade dialog whose button opens the link sent with the reply;
                    // any other message gets a plain alert.
                    hideProgress();
                    if (otpResponse.getMessage().contains("There is a newer version available for download")) {
                        // Copied into a final local so the click listener can read it.
                        final String link = otpResponse.getLink();
                        showUpgradeDialog(otpResponse.getMessage(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.openUrl(LoginEdiagnosActivity.this, link);
                                    }
                                });
                    } else
                        showErrorDialog(getResources().getString(R.string.alert), otpResponse.getMessage());
                }
                break;

            // FCM registration
            case 139:
                gson = new Gson();
                try {
                    WebResponse webResponse = gson.fromJson(restResponseDto.getResponseJson().toString(), WebResponse.class);
                    // Success continues the chain with the number that refreshFcmToken saved. Any
                    // other status just closes the dialog and shows no message.
                    if (webResponse.getStatus().equalsIgnoreCase("S")) {
                        requestOtp(mobileNumber);
                    } else {
                        hideProgress();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that can't be read is a failed request.
                    onFailure(restResponseDto);
                }
                break;

            // External auth key
            case 143:
                try {
                    DanlawKeyResponse danlawKeyResponse = new Gson().fromJson(restResponseDto.getResponseJson().toString(), DanlawKeyResponse.class);

                    // Encrypts the received key with the secret key and IV that reply 142 stored,
                    // then saves the encrypted value with the same key and IV. If any step throws,
                    // the error is only logged and canProceed stays as it was, so Get OTP keeps
                    // showing Unable to proceed.
                    String cryUrk = new CryptoHelper().encrypt(danlawKeyResponse.getUrk(), AppConfig.secretKey, AppConfig.initVector);
                    AppUtils.saveUrk(this, cryUrk, AppConfig.secretKey, AppConfig.initVector);

                    canProceed = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            // Country code list
            case 138:
                // Closes the Loading dialog from loadCountryList before the reply is parsed.
                hideProgress();
                Gson codeGson = new Gson();

                try {
                    CountryCodeRes res = codeGson.fromJson(restResponseDto.getResponseJson().toString(), CountryCodeRes.class);
                    if (res.getStatus().equalsIgnoreCase("S")) {
                        List<CountryCodeRes.CountryList> tCountry = res.getCountryList();
                        // Removes only the first entry whose code is "91", then puts a fixed India
                        // entry at index 0. For example, [1 US, 91 India, 44 UK] becomes [91
                        // India, 1 US, 44 UK], and a list without "91" simply gains the entry at
                        // the front.
                        Iterator<CountryCodeRes.CountryList> iter = tCountry.iterator();
                        while (iter.hasNext()) {
                            if (iter.next().getCountryCode().equalsIgnoreCase("91")) {
                                iter.remove();
                                break;
                            }
                        }

                        CountryCodeRes.CountryList countryList = new CountryCodeRes.CountryList();
                        countryList.setCountryCode("91");
                        countryList.setCountryName("India");

                        tCountry.add(0, countryList);
                        // The spinner's first item now matches the "91" default held in
                        // countryCode.
                        spnSlctCountry.setItems(tCountry);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached when the reply does not parse as a country list or anything above
                    // throws. The reply is read again as a plain WebResponse. Status "E" shows an
                    // upgrade dialog with the returned link when the message contains the update
                    // text, and otherwise shows the message as an alert; other statuses show
                    // nothing.
                    final WebResponse countRes = codeGson.fromJson(restResponseDto.getResponseJson().toString(), WebResponse.class);
                    if (countRes.getStatus().equalsIgnoreCase("E")) {
                        if (countRes.getMessage().contains("Please update the latest version")) {
                            final String link = countRes.getLink();
                            showUpgradeDialog(countRes.getMessage(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppUtils.openUrl(LoginEdiagnosActivity.this, link);
                                        }
                                    });
                        } else {
                            showErrorDialog(getResources().getString(R.string.alert), countRes.getMessage());
                        }
                    }
                }
                break;

            default:
                hideProgress();
                break;
        }
    }

    // Onclick listener for getOTP button and also for permissions
    @Override
    public void onClick(View view) {
        // Runtime permissions exist only from API 23 (M). On older versions they are granted at
        // install, so the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            proceedWithLogin();
        }
    }

    // Permission are handled here
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when all three
        // are granted. For example, granted, denied, granted gives 0 + -1 + 0 = -1, which leads to
        // a request.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                + ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // If any of the three needs a rationale, a snackbar explains and its ACCEPT action
            // asks again; otherwise the system dialog is requested at once. Request code 13 must
            // match the one checked in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please accept all permission to proceed", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("ACCEPT", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13);
                    }
                });
                snackbar.show();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13);
            }
        } else {
            proceedWithLogin();
        }
    }

    // Result of the permission request
    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results come back in the order they were requested: index 0 is location, 1 is phone
        // state and 2 is storage. An empty result array does nothing.
        if (requestCode == 13) {
            if (grantResults.length > 0) {
                boolean storageGranted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                boolean phoneGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean locationGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                // All three must be granted. Any refusal shows the snackbar again, and its ACCEPT
                // action re-requests all three.
                if (storageGranted && phoneGranted && locationGranted) {
                    proceedWithLogin();
                } else {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please accept all permission to proceed", Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("ACCEPT", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13);
                        }
                    });
                    snackbar.show();
                }
            }
        }
    }


    // Proceeds with the login once permissions are granted
    private void proceedWithLogin() {
        // canProceed comes only from a successful 143 key reply; without it nothing is sent. The
        // network is checked again here because every call in the chain that follows needs it.
        if (canProceed) {
            KeyboardUtils.hideKeyboard(this);

            boolean canListen = AppUtils.isNetworkAvailable(this);
            if (canListen) {
                refreshFcmToken();
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Unable to proceed", Toast.LENGTH_SHORT).show();
        }
    }

    // Language selection dialog
    private void showLanguageDialog() {
        // The stored index preselects the radio item, and it is 0 when nothing has been saved yet.
        int selectedItem = SharedPrefs.getInt(this, "language_selection", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.language_selection)
                .setSingleChoiceItems(R.array.select_language, selectedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selection) {
                                SharedPrefs.putInt(LoginEdiagnosActivity.this, "language_selection", selection);

                                // Indexes 1 to 5 map to ta, hi, te, ml and kn; 0 or any other
                                // index keeps en. For example, picking index 2 stores 2 and sets
                                // the locale to hi.
                                String lang = "en";
                                switch (selection) {
                                    case 0:
                                        // default
                                        break;

                                    case 1:
                                        lang = "ta";
                                        break;

                                    case 2:
                                        lang = "hi";
                                        break;

                                    case 3:
                                        lang = "te";
                                        break;

                                    case 4:
                                        lang = "ml";
                                        break;

                                    case 5:
                                        lang = "kn";
                                        break;
                                }
                                // Once language selection return do not show dialog again
                                SharedPrefs.putBoolean(LoginEdiagnosActivity.this, "is_not_first_time", true);

                                // Sets the process default locale and the base resources'
                                // configuration, then calls onConfigurationChanged, which restarts
                                // the screen so its views reload their strings in the new
                                // language.
                                Locale locale = new Locale(lang);
                                Locale.setDefault(locale);
                                Configuration config = getBaseContext().getResources().getConfiguration();
                                config.setLocale(locale);
                                onConfigurationChanged(config);
                            }
                        }
                );

        builder.create();
        builder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Every call here, whether from the language dialog or from a configuration change the
        // system delivers, pushes the configuration into the base resources and restarts the
        // screen. NEW_TASK with CLEAR_TASK drops the current task, and the same intent relaunches
        // the screen as a fresh task.
        Resources resources = getBaseContext().getResources();

        resources.updateConfiguration(newConfig, resources.getDisplayMetrics());

        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();

        startActivity(intent);
    }

    // Hide the toolbar
    private void hideToolbar() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setVisibility(View.GONE);
    }

    // Save the number and go to the OTP screen
    private void openOtpScreen() {
        // Reads the field again rather than the static mobileNumber. The number is saved in prefs
        // and passed with countryCode to EnterOtpActivity, and finish removes this screen from the
        // back stack.
        String mobile = mobileInput.getText().toString();
        SharedPrefs.putString(this, "user_mobile_num", mobile);
        Intent intent = new Intent();
        intent.setClass(this, EnterOtpActivity.class);
        intent.putExtra("mobile_number", mobile);
        intent.putExtra("country_code", countryCode);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop. EventBus throws if the same subscriber is registered
        // twice without unregistering in between.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onViewClicked() {
        // The generated binding calls this on clicks on the country spinner, so opening the
        // spinner also closes the soft keyboard.
        KeyboardUtils.hideKeyboard(this);
    }
}
