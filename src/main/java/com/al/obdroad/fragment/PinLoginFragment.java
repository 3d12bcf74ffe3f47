/*
 * Runs the PIN login screen. When the PinEntryView reports a PIN, pinEnteredListener checks the
 * network and sends a 4-character PIN with the device id through ObdManager. Replies come back to
 * onSuccess or onFailure, keyed by a service identifier. A successful PIN reply saves the JWT and
 * employee id, sets the host LoginActivity's role and then asks for register access, whose reply
 * stores is_register_access and completes login. The loading flag is set by showLoading and
 * cleared by hideLoading at the start of each callback, and it blocks repeat requests. A
 * fingerprint panel can replace the PIN panel and be cancelled back to it.
 */
package com.al.obdroad.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.al.ediag.R;
import com.al.obdroad.activity.LoginActivity;
import com.al.obdroad.common.AppConfig;
import com.al.obdroad.common.PinEntryView;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.HadPinResponse;
import com.al.obdroad.model.PinAuthResponse;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.model.WebResponse;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ApiClient;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.util.AppUtils;
import com.al.obdroad.util.FingerprintAuthenticator;
import com.google.gson.Gson;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class PinLoginFragment extends Fragment implements RestResponseListener, View.OnClickListener {

    private static final String TAG = PinLoginFragment.class.getCanonicalName();
    /**
     * True while a request is pending. onPinEntered and the forgot-PIN click return early while it
     * is set.
     */
    private boolean loading;
    private MaterialProgressBar progressBar;
    private PinEntryView pinEntry;
    private ConstraintLayout pinContainer;
    private ConstraintLayout fingerprintContainer;

    private void initViews(View view) {
        pinEntry = view.findViewById(R.id.pin_entry);
        TextView tvForgotPin = view.findViewById(R.id.tv_forgot_pin);
        progressBar = view.findViewById(R.id.fm_loading_bar);
        pinContainer = view.findViewById(R.id.cont_pin);
        fingerprintContainer = view.findViewById(R.id.const_finger_print);
        TextView tvFingerprintCancel = view.findViewById(R.id.tv_fingerprint_cancel);
        // Raised above its siblings so the bar draws over whichever panel is visible.
        progressBar.bringToFront();
        pinEntry.setOnPinEnteredListener(pinEnteredListener);
        tvForgotPin.setOnClickListener(this);
        // Cancelling switches back to the PIN panel and sets LoginActivity.fingerprintEnabled. It
        // also cancels the static signal held by FingerprintAuthenticator when that signal is set.
        tvFingerprintCancel.setOnClickListener((View v) -> {
            setFingerprintPanelVisible(false);
            LoginActivity.fingerprintEnabled = true;
            CancellationSignal cancellationSignal = FingerprintAuthenticator.cancellationSignal;
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        initViews(view);
        return view;
    }

    /**
     * Called from onSuccess after hideLoading ran, so loading is shown again until this request's
     * reply arrives through the same callbacks.
     */
    private void checkRegisterAccess(String empId) {
        showLoading();
        ObdManager obdManager = new ObdManager();
        obdManager.registerAccess(empId, this);
    }

    /**
     * Only the employee id is stored, under the "user_emp_id" preference key.
     */
    private void saveEmployeeId(String empId, String registeredPn) {
        SharedPrefs.putString(getActivity(), "user_emp_id", empId);
    }

    /**
     * Does not show loading itself; onClick has already called showLoading before reaching here.
     */
    private void requestPinReset() {
        String uniqueDeviceId = AppUtils.getDeviceId(getActivity());
        ObdManager obdManager = new ObdManager();
        obdManager.forgetPin(uniqueDeviceId, this);
    }

    private void authenticatePin(String pin) {
        String deviceId = AppUtils.getDeviceId(getActivity());
        ObdManager obdManager = new ObdManager();
        obdManager.pinAuthenticate(deviceId, pin, this);
    }

    private void hideLoading() {
        loading = false;
        Log.d(TAG, "Hide loading bar....");
        progressBar.setVisibility(View.GONE);
    }

    /**
     * hideLoading runs before dispatch. Any exception, such as a reply with no status field, is
     * caught and only printed, which leaves the bar hidden and no dialog shown.
     */
    @Override
    public void onSuccess(RestSingleResponseDto dto) {
        hideLoading();
        try {
            switch (dto.getServiceIdentifier()) {
                // pin authentication responses
                case 125:
                case 127: {
                    // Status "s" is compared case-insensitively, so "S" also counts as success.
                    final PinAuthResponse response = new Gson().fromJson(dto.getResponseJson().toString(), PinAuthResponse.class);
                    if (response.getStatus().equalsIgnoreCase("s")) {
                        final String empId = response.getEmpId();
                        final String registeredPn = response.getRegisteredPn();
                        final String jwt = response.getJwt();
                        // A null or empty JWT counts as a failed login even when status is "s": a
                        // toast is shown and the host activity is finished.
                        if (jwt != null && !jwt.equals("")) {
                            // The session id and employee id are saved before checkRegisterAccess
                            // starts the follow-up request.
                            ApiClient.saveSessionId(jwt);
                            saveEmployeeId(empId, registeredPn);
                            ((LoginActivity) getActivity()).setServiceEngineerRole();
                            checkRegisterAccess(empId);
                        } else {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Invalid login", Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            }
                        }
                        break;
                    } else {
                        // The update path is chosen by a substring of the server message. It
                        // clears the PIN, opens the URL from the response and skips registration.
                        if (response.getMessage().contains("Please update the latest version")) {
                            pinEntry.clear();
                            String updateUrl = response.getUpdateUrl();
                            AppUtils.openUrl(getActivity(), updateUrl);
                            break;
                        } else {
                            pinEntry.clear();
                            showAlert(response.getMessage());
                        }
                    }
                    // Reached only when status isn't "s" and the message isn't the update prompt.
                    // After the alert, an initial registration is sent for this device id with
                    // loading shown again.
                    showLoading();
                    ObdManager obdManager = new ObdManager();
                    obdManager.initialRegistration(AppUtils.getDeviceId(getActivity()), this);
                    break;
                }
                case 131: {
                    // This reply is parsed from getContent rather than getResponseJson. Any status
                    // other than "s" stores false, and login completes in both cases.
                    final WebResponse response = new Gson().fromJson(dto.getContent(), WebResponse.class);
                    if (response.getStatus().equalsIgnoreCase("s")) {
                        boolean registered = response.isRegisterAccess();
                        SharedPrefs.putBoolean(getActivity(), "is_register_access", registered);
                    } else {
                        SharedPrefs.putBoolean(getActivity(), "is_register_access", false);
                    }
                    ((LoginActivity) getActivity()).completeLogin();
                    break;
                }
                case 128: {
                    final WebResponse webResponse = new Gson().fromJson(dto.getContent(), WebResponse.class);
                    showAlert(webResponse.getMessage());
                    break;
                }
                case 126: {
                    // The access token and expiry are written to static AppConfig fields only when
                    // status equals "S", ignoring case. Otherwise the earlier values are kept.
                    final HadPinResponse response = new Gson().fromJson(dto.getResponseJson().toString(), HadPinResponse.class);
                    if (response.getStatus().equalsIgnoreCase("S")) {
                        AppConfig.accessToken = response.getAccessToken();
                        AppConfig.accessExpiry = response.getAccessExpiry();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception while building or showing the dialog is caught and printed, so a callback that
     * shows an alert does not throw.
     */
    private void showAlert(String message) {
        try {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setMessage(message);
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoading() {
        loading = true;
        Log.d(TAG, "Show loading bar....");
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Exactly one of the two panels is visible after each call. The containers are bound in
     * initViews, so this must run after onCreateView.
     */
    public void setFingerprintPanelVisible(boolean visible) {
        if (visible) {
            fingerprintContainer.setVisibility(View.VISIBLE);
            pinContainer.setVisibility(View.GONE);
        } else {
            pinContainer.setVisibility(View.VISIBLE);
            fingerprintContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A failed register-access check still completes login, with is_register_access stored as
     * false. Identifiers not listed only clear loading. A parse failure shows the unable_to_login
     * toast.
     */
    @Override
    public void onFailure(RestSingleResponseDto dto) {
        try {
            hideLoading();
            switch (dto.getServiceIdentifier()) {
                case 125:
                case 127: {
                    final WebResponse webResponse = new Gson().fromJson(dto.getContent(), WebResponse.class);
                    showAlert(webResponse.getMessage());
                    pinEntry.clear();
                    break;
                }
                case 128: {
                    final WebResponse webResponse = new Gson().fromJson(dto.getContent(), WebResponse.class);
                    showAlert(webResponse.getMessage());
                    break;
                }
                case 131: {
                    SharedPrefs.putBoolean(getActivity(), "is_register_access", false);
                    ((LoginActivity) getActivity()).completeLogin();
                    break;
                }
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.unable_to_login), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * The forgot-PIN path shares the loading guard with PIN entry. Without a network connection,
     * loading is cleared at once so a later tap can retry.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forgot_pin:
                if (loading) {
                    return;
                }
                showLoading();
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    proceedAfterPermission();
                } else {
                    hideLoading();
                    ((LoginActivity) getActivity()).showErrorDialog("Alert", getResources().getString(R.string.no_internet));
                }
                break;
        }
    }

    private void proceedAfterPermission() {
        // Before Marshmallow, permissions come with install. From Marshmallow on, READ_PHONE_STATE
        // must be granted at runtime. Without it, no request is sent and the loading state is
        // cleared, so later taps aren't blocked.
        if (!ObdManager.isMarshmallowOrLater() || AppUtils.hasPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
            requestPinReset();
        } else {
            hideLoading();
        }
    }

    /**
     * Runs each time the PinEntryView reports a PIN. Loading is set before the network check and
     * cleared again if the check fails.
     */
    private PinEntryView.PinEnteredListener pinEnteredListener = new PinEntryView.PinEnteredListener() {
        @Override
        public void onPinEntered(String pin) {
            if (loading) {
                return;
            }
            showLoading();
            if (AppUtils.isNetworkAvailable(getActivity())) {
                ((LoginActivity) getActivity()).hideKeyboard();
                verifyPin(pin);
            } else {
                hideLoading();
                ((LoginActivity) getActivity()).showErrorDialog("Alert", getResources().getString(R.string.no_internet));
            }
        }
    };

    /**
     * showLoading runs again even though the listener already set it, which has no further effect.
     * "1234" goes on to authenticatePin, while "123" clears loading and shows a toast. Length
     * counts characters, not digits.
     */
    private void verifyPin(String pin) {
        showLoading();
        if (pin.length() == 4) {
            authenticatePin(pin);
        } else {
            hideLoading();
            Toast.makeText(getActivity(), "Enter 4 digit pin", Toast.LENGTH_LONG).show();
        }
    }
}
