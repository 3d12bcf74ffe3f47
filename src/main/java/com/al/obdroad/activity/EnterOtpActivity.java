/*
 * Collects a six-digit one-time code and verifies it with the server. The code can be typed and
 * confirmed with the proceed button, parsed from an SMS relayed as a local "SmsMessage" broadcast,
 * or delivered as an EventBus ValueHolder event. Each path fills the field and calls verifyOtp,
 * which posts JSON through ObdManager with this activity as the listener. onSuccess reads the
 * reply, stores the session id, sets a role from the role name and opens DiagnosticsActivity. The
 * resend button stays locked behind a two-minute countdown, restarted after each resend.
 */
package com.al.obdroad.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.al.ediag.R;
import com.al.obdroad.data.ValueHolder;
import com.al.obdroad.interfaces.RoleManagement;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.GetOtp;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.model.VerifyOtp;
import com.al.obdroad.model.VerifyOtpResponse;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ApiClient;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.util.AppUtils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EnterOtpActivity extends RoleManagement implements RestResponseListener, View.OnClickListener {

    /**
     * Static, so it is shared across instances, and each initViews replaces it with a dialog tied
     * to the newest activity.
     */
    private static ProgressDialog progressDialog;

    private EditText otpEditText;
    private TextView timerText;
    private Button resendButton;
    private CountDownTimer resendTimer;

    /**
     * Both come from the intent extras and feed the verify and resend requests.
     */
    private String mobileNumber;
    private String countryCode;

    /**
     * Active only between onResume and onPause, so an SMS broadcast that arrives while the screen
     * is paused is not handled.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            //extract our message from intent
            String message = intent.getStringExtra("get_msg");

            // Newlines are stripped so the phrase check and index search work on one line. The
            // body is then the text after the last colon, or the whole message if it has no colon.
            message = message.replace("\n", "");
            String body = message.substring(message.lastIndexOf(":") + 1, message.length());

            if (body.contains("Dear user, your OTP for e-Diagnostics")) {

                String otpPrefix = "Diagnostics";
                String otpSuffix = ". Th";
                int start = body.indexOf(otpPrefix);
                // The code is the text between start + 15 and the ". Th" marker. If ". Th" is
                // missing, end is -1 and substring throws StringIndexOutOfBoundsException.
                int end = body.indexOf(otpSuffix);

                // the OTP starts 15 characters after the beginning of the prefix
                String otp = body.substring(start + otpPrefix.length() + 4, end);

                // The field must be filled before verifying, because verifyOtp reads the OTP
                // back from this field.
                otpEditText.setText(otp);
                verifyOtp();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_enter_otp);
        initViews();
    }

    /**
     * Runs on the main thread so it can set the field. It is registered only between onStart and
     * onStop, and it uses the same fill-then-verify order as the SMS path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOtpReceived(ValueHolder holder) {

        otpEditText.setText(holder.getValue());
        verifyOtp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick from writing to the timer text after the activity is gone.
        if (resendTimer != null)
            resendTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerSmsReceiver();
    }

    private void registerSmsReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("SmsMessage"));
    }

    private void initViews() {
        setupToolbar();
        otpEditText = findViewById(R.id.edt_otp);
        resendButton = findViewById(R.id.bt_resend_otp);
        resendButton.setOnClickListener(this);

        timerText = findViewById(R.id.tv_bt_enable);

        if (otpEditText != null) {
            otpEditText.setText("");
        }
        progressDialog = new ProgressDialog(this);

        // The country code is read only when the mobile number extra is present. Otherwise both
        // stay null and are sent as null in the requests.
        Bundle bundle = getIntent().getExtras();
        if (bundle.getString("mobile_number") != null) {
            mobileNumber = bundle.getString("mobile_number");
            countryCode = bundle.getString("country_code");
        }

        final Button btProceed = findViewById(R.id.bt_proceed);
        btProceed.setOnClickListener(this);

        // Passing false locks resend and starts the first two-minute countdown as soon as the
        // screen opens.
        setResendEnabled(false);
    }

    /**
     * Only the false branch shows the timer text and starts a countdown. The true branch just
     * re-enables the button, and onFinish hides the text.
     */
    private void setResendEnabled(boolean action) {
        if (action) {
            resendButton.setEnabled(true);
            resendButton.setBackground(getResources().getDrawable(R.drawable.bt_blue_bg));
        } else {
            resendButton.setEnabled(false);
            resendButton.setBackground(getResources().getDrawable(R.drawable.bt_disable));

            timerText.setVisibility(View.VISIBLE);

            startResendTimer();
        }
    }

    private void startResendTimer() {
        // Runs for 120000 ms with a tick every 1000 ms. For example, with 95000 ms left the tick
        // passes 95 seconds, which formats as "01:35".
        resendTimer = new CountDownTimer(120000, 1000)
        {

            public void onTick(long millisUntilFinished) {
                String duration = formatCountdown((int) millisUntilFinished / 1000);
                timerText.setText(getResources().getString(R.string.resend_otp_will_enable) + " " + duration);
            }

            public void onFinish() {
                // Passing true here takes the enable branch, so finishing does not start another
                // countdown.
                setResendEnabled(true);
                timerText.setVisibility(View.GONE);
            }

        }.start();
    }

    /**
     * Only an OTP of exactly six characters is sent. Anything else shows a toast and sends no
     * request. The result arrives in onSuccess.
     */
    private void verifyOtp() {

        String otp = otpEditText.getText().toString();
        if (otp.length() != 6) {
            Toast.makeText(this, getResources().getString(R.string.invalid_otp), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress(getResources().getString(R.string.please_wait));

        VerifyOtp verifyOtp = new VerifyOtp();
        verifyOtp.setMobileNumber(mobileNumber);
        verifyOtp.setOtp(otp);

        Gson gson = new Gson();
        String json = gson.toJson(verifyOtp);

        // The reply arrives later through this listener's onSuccess or onFailure.
        ObdManager restManager = new ObdManager();
        restManager.verifyOtp(json, this);

    }

    private void resendOtp() {
        showProgress(getResources().getString(R.string.please_wait));

        GetOtp getOtp = new GetOtp();
        getOtp.setMobileNumber(mobileNumber);
        getOtp.setCountryCode(countryCode);
        // A resend sends the device id along with the number and country code, unlike the verify
        // request.
        getOtp.setDeviceId(AppUtils.getDeviceId(this));

        Gson gson = new Gson();
        String json = gson.toJson(getOtp);

        ObdManager restManager = new ObdManager();
        restManager.sendOtp(json, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_resend_otp:
                resendOtp();
                // Disabling after the request restarts the two-minute lock for the next resend.
                setResendEnabled(false);
                break;
            case R.id.bt_proceed:
                verifyOtp();
                break;
        }
    }

    @Override
    public void onSuccess(RestSingleResponseDto response) {

        // Identifier 134 is parsed as a VerifyOtpResponse, and 133 only hides the progress dialog.
        // Any other identifier leaves the dialog showing.
        switch (response.getServiceIdentifier()) {
            case 134:
                hideProgress();
                VerifyOtpResponse otpResponse = new Gson().fromJson(response.getResponseJson().toString(), VerifyOtpResponse.class);
                // Status is compared case-insensitively, so "s" also counts as success.
                if (otpResponse.getStatus().equalsIgnoreCase("S")) {

                    saveEmployeeId(otpResponse.getEmployeeId(), otpResponse.getUserName());

                    String sessionId = otpResponse.getSessionId();
                    // The employee id is already stored at this point. An empty or null session id
                    // ends the screen without storing a session.
                    if (sessionId == null || sessionId.equals("")) {
                        showErrorDialog("Alert", "Invalid login");
                        finish();
                        break;
                    }
                    ApiClient.saveSessionId(sessionId);

                    // Only these four role names go on to openDiagnostics. Any other role stops here
                    // with an error.
                    if (otpResponse.getRoleName().equalsIgnoreCase("RS Mechanic")) {
                        setFreeUserRole();
                    } else if (otpResponse.getRoleName().equalsIgnoreCase("Retailer") ||
                            otpResponse.getRoleName().equalsIgnoreCase("Reborer") ||
                            otpResponse.getRoleName().equalsIgnoreCase("Mechanic")) {
                        setTrainedUserRole();
                    } else {
                        showErrorDialog(getResources().getString(R.string.alert), getResources().getString(R.string.not_authorized_user));
                        // This break skips openDiagnostics, but the session id saved above stays
                        // stored.
                        break;
                    }
                    openDiagnostics();

                } else {
                    String errMsg = otpResponse.getMessage();
                    showErrorDialog(getResources().getString(R.string.alert), errMsg);
                }
                break;

            case 133:
                hideProgress();
        }
    }

    private void saveEmployeeId(String employeeId, String userName) {
        // Stores the employee id under "user_emp_id"; the user name is not stored.
        SharedPrefs.putString(this, "user_emp_id", employeeId);
    }

    private void openDiagnostics() {
        AppUtils.updateLogoutTime(this, 15);

        Intent scanIntent = new Intent();
        scanIntent.setClass(this, DiagnosticsActivity.class);
        startActivity(scanIntent);

        // The logged-in mark is set after the launch. finish then takes this screen off the back
        // stack, so Back does not return to code entry.
        markLoggedIn();
        finish();
    }

    @Override
    public void onFailure(RestSingleResponseDto response) {
        // Covers every request this screen sends, so a failed resend shows the same message as a
        // failed verify.
        hideProgress();
        showErrorDialog(getResources().getString(R.string.alert), getResources().getString(R.string.unable_to_request));
    }

    private void showProgress(String msg) {

        progressDialog.setMessage(msg);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // The user cannot close the dialog. Only hideProgress closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private String formatCountdown(int time) {

        TimeZone utcZone = TimeZone.getTimeZone("UTC");

        final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(utcZone);
        // The seconds become a time that many seconds after the epoch, formatted in UTC so no zone
        // offset shifts it. For example, 120 formats as "02:00".
        final Date date = new Date(time * 1000L);
        return sdf.format(date);
    }

    private void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void setupToolbar() {
        Toolbar mToolbar;
        TextView title;

        mToolbar = findViewById(R.id.toolBar);
        mToolbar.setVisibility(View.GONE);

        title = findViewById(R.id.toolbar_title);

        setSupportActionBar(mToolbar);

        title.setText(getResources().getString(R.string.title_activity_login));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This pairs with the unregister in onStop, so ValueHolder events reach onOtpReceived only
        // while the activity is started.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
