/*
 * Full-screen launch screen that shows the app version and, after eight seconds or on a skip tap,
 * routes to the next screen. navigateNext checks in this order: Bluetooth LE support (an exit
 * dialog if absent), first run (privacy screen), the stored login flag (login screen), and finally
 * goToDiagnostics. goToDiagnostics clears login state and opens login when the stored logout time
 * is empty or already past. Each route starts one activity and finishes this one, and onDestroy
 * cancels the pending timer.
 */
package com.al.obdroad.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.util.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SplashActivity extends AppCompatActivity implements RestResponseListener {

    /**
     * Created during field initialization on the main thread, so posted runnables run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept so the same runnable can be cancelled by the skip button and in onDestroy.
     */
    private Runnable skipRunnable;

    private void showDialog(String message,
                            String positiveLabel,
                            DialogInterface.OnClickListener positiveOnClickListener
    ) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(positiveLabel, positiveOnClickListener)
                .setCancelable(false)
                .create();
        alertDialog.show();
    }

    private boolean isLoggedIn() {
        return SharedPrefs.getBoolean(SplashActivity.this,
                "is_logged_in", false);
    }

    private void navigateNext() {
        // Without BLE the only way forward is the exit button, which finishes the activity; the
        // dialog can't be dismissed any other way.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showDialog(
                    getResources().getString(R.string.ble_not_supported),
                    getResources().getString(R.string.exit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
            return;
        }
        // A false or missing "is_not_first_time" means first launch, which goes to the privacy
        // screen before login is even checked.
        if (!SharedPrefs.getBoolean(this, "is_not_first_time", false)) {
            goToPrivacy();
            return;
        }
        if (!isLoggedIn()) {
            goToLogin();
            return;
        }
        goToDiagnostics();
    }

    private void goToLogin() {
        Intent activityIntent = new Intent(SplashActivity.this, LoginEdiagnosActivity.class);
        startActivity(activityIntent);
        finish();
    }

    private void goToDiagnostics() {
        try {
            // The stored logout_time must use this exact pattern, since parse below reads it with
            // this format.
            DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            Date currentDate = new Date();

            String lastLogoutTime = SharedPrefs.getString(this, "logout_time", "");
            // An empty value, including the default when nothing is stored, counts as expired:
            // login state is cleared and the login screen opens.
            if (lastLogoutTime.equals("")) {
                clearLoginState();
                goToLogin();
                return;
            }
            Date currentTime = format.parse(lastLogoutTime);
            // A stored time before now gives a negative compareTo, which ends the session; a time
            // still ahead of now, or equal to it, lets the user go on to diagnostics. Example: a
            // value one hour past opens login, and one hour ahead opens diagnostics.
            if (currentTime.compareTo(currentDate) < 0) {
                clearLoginState();
                goToLogin();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent activityIntent = new Intent(SplashActivity.this, DiagnosticsActivity.class);
        startActivity(activityIntent);
        finish();
    }

    private void goToPrivacy() {
        Intent activityIntent = new Intent(SplashActivity.this, PrivacyFrontActivity.class);
        startActivity(activityIntent);
        finish();
    }

    private void clearLoginState() {
        // Resets all three login keys, so later launches also treat the user as logged out.
        SharedPrefs.putBoolean(SplashActivity.this, "is_logged_in", false);
        SharedPrefs.putString(SplashActivity.this, "user_emp_id", "");
        SharedPrefs.putBoolean(SplashActivity.this, "is_register_access", false);
    }

    @Override
    public void onSuccess(RestSingleResponseDto responseDto) {

    }

    @Override
    public void onFailure(RestSingleResponseDto responseDto) {

    }

    private void setupViews() {
        Button skipBtn = findViewById(R.id.skip_btn);
        TextView textView = findViewById(R.id.tv_version);
        textView.setText(AppUtils.getVersion());
        skipBtn.bringToFront();
        // The runnable is stored in the field while it is posted, so the field holds the exact
        // instance that removeCallbacks must match.
        handler.postDelayed(skipRunnable = new Runnable() {
            @Override
            public void run() {
                navigateNext();
            }
        }, 8000L);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the timed run first, so navigateNext isn't called a second time when the
                // eight seconds pass.
                handler.removeCallbacks(skipRunnable);
                navigateNext();
            }
        });
    }

    private void setupWindow() {
        // requestWindowFeature must come before setContentView, which is why onCreate runs
        // setupWindow first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_splash);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before its time opens no next screen.
        handler.removeCallbacks(skipRunnable);
    }
}
