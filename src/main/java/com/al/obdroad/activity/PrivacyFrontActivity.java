/*
 * Shows the privacy policy in a full-screen WebView with an accept button. On a first run it asks
 * for a language before loading the page. Accepting checks for Bluetooth LE support, then routes
 * to the login screen, or to diagnostics when the saved login is still inside its logout time.
 * Shared preferences hold all state between runs: the language index, the first-run flag, the
 * login flag and the logout time.
 */
package com.al.obdroad.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.al.ediag.R;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.util.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This activity is used for showing the privacy policy screen.
 */
public class PrivacyFrontActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Assigned in setupViews before the language dialog can open, because that dialog's handler
     * relabels the button and loads the page.
     */
    private WebView webView;
    private Button acceptButton;

    /**
     * Not cancelable, so the dialog closes only through its single button, whose listener decides
     * what happens next.
     */
    private void showMessageDialog(String message, String buttonText, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(buttonText, listener)
                .setCancelable(false)
                .create()
                .show();
    }

    private boolean isLoggedIn() {
        return SharedPrefs.getBoolean(this, "is_logged_in", false);
    }

    /**
     * The stored index preselects an entry and is 0 when none is stored. Picking saves the index
     * and maps it to a code: 0 en, 1 ta, 2 hi, 3 te, 4 ml, 5 kn, and any other index keeps en. It
     * then makes that the default locale and pushes it into the base resources. Only after that
     * are the accept label and the privacy URL read, so picking 2 loads the hi resource's
     * R.string.privacy_url.
     */
    private void showLanguageDialog() {
        int selected = SharedPrefs.getInt(this, "language_selection", 0);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.language_selection)
                .setSingleChoiceItems(R.array.select_language, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPrefs.putInt(PrivacyFrontActivity.this, "language_selection", which);
                        String languageCode = "en";
                        switch (which) {
                            case 0:
                                languageCode = "en";
                                break;
                            case 1:
                                languageCode = "ta";
                                break;
                            case 2:
                                languageCode = "hi";
                                break;
                            case 3:
                                languageCode = "te";
                                break;
                            case 4:
                                languageCode = "ml";
                                break;
                            case 5:
                                languageCode = "kn";
                                break;
                        }
                        Locale locale = new Locale(languageCode);
                        Locale.setDefault(locale);
                        Configuration config = getBaseContext().getResources().getConfiguration();
                        config.setLocale(locale);
                        // Called directly, not by the system, to write the changed configuration
                        // into the base context's resources that the getString calls below read.
                        onConfigurationChanged(config);
                        dialog.cancel();
                        acceptButton.setText(getResources().getString(R.string.accept));
                        webView.loadUrl(getString(R.string.privacy_url));
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Without Bluetooth LE the only choice is Exit, which finishes this activity without opening
     * login or diagnostics.
     */
    private void proceedAfterAccept() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showMessageDialog(getResources().getString(R.string.ble_not_supported),
                    getResources().getString(R.string.exit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return;
        }
        if (isLoggedIn()) openDiagnosticsOrLogin();
        else openLoginActivity();
    }

    private void openLoginActivity() {
        startActivity(new Intent(this, LoginEdiagnosActivity.class));
        finish();
    }

    /**
     * The logout time is kept as text in yyyy/MM/dd HH:mm:ss with English digits. If none is
     * stored, AppUtils.updateLogoutTime is asked to write one, and it is read back.
     */
    private void openDiagnosticsOrLogin() {
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            Date currentDate = new Date();
            String hourTime = SharedPrefs.getString(this, "logout_time", "");
            if (hourTime.equals("")) {
                AppUtils.updateLogoutTime(this, 15);
                hourTime = SharedPrefs.getString(this, "logout_time", "");
            }
            Date previousDate = dateFormat.parse(hourTime);
            // A negative compareTo means the logout time is before now. For example, a stored time
            // one minute in the past clears the login state and opens login, while a time equal to
            // or after now opens diagnostics.
            if (previousDate.compareTo(currentDate) < 0) {
                clearLoginState();
                openLoginActivity();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivity(new Intent(this, DiagnosticsActivity.class));
        finish();
    }

    /**
     * Resets the three values that mark a signed-in user, so isLoggedIn returns false afterwards.
     */
    private void clearLoginState() {
        SharedPrefs.putBoolean(this, "is_logged_in", false);
        SharedPrefs.putString(this, "user_emp_id", "");
        SharedPrefs.putBoolean(this, "is_register_access", false);
    }

    private void setupViews() {
        acceptButton = findViewById(R.id.bt_accept);
        webView = findViewById(R.id.wv_privacy_policy);
        // Applied before any loadUrl call. JavaScript is on, while content access and file access,
        // including access from file URLs, are off.
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        acceptButton.setOnClickListener(this);
        // The flag stays false until accept is first tapped, so the language dialog returns on
        // every launch until then.
        boolean firstTime = SharedPrefs.getBoolean(this, "is_not_first_time",false);
        if (!firstTime) showLanguageDialog();
        else {
            acceptButton.setText(getResources().getString(R.string.accept));
            webView.loadUrl(getString(R.string.privacy_url));
        }
    }

    /**
     * Yes sends a home intent without finishing this activity; No only closes the dialog.
     */
    private void showExitDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.want_exit));
        builder.setMessage(getResources().getString(R.string.yes_to_exit))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    private void setupFullScreen() {
        // requestWindowFeature must run before setContentView, which is why onCreate calls this
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        // Back never closes this screen directly.
        showExitDialog();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.bt_accept) {
            // Set before routing, so the language dialog is skipped on the next launch even if the
            // Bluetooth check then exits.
            SharedPrefs.putBoolean(this, "is_not_first_time", true);
            proceedAfterAccept();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getBaseContext().getResources().updateConfiguration(newConfig,
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFullScreen();
        setContentView(R.layout.activity_privacy_front);
        setupViews();
    }
}
