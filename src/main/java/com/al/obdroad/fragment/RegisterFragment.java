/*
 * Collects a user name, password, four-digit PIN with confirmation and mobile number, checks them
 * locally, and passes them with the device ID to ObdManager for registration, with this fragment
 * as the listener. A register tap goes through a network check and then submitForm, which
 * validates before sending; the reset button clears text and errors. The loading flag and progress
 * bar are set before validation and cleared on validation failure, when offline, or when either
 * REST callback arrives. onSuccess and onFailure branch on the service identifier to restart the
 * login screen, store a register-access flag, or show an error dialog.
 */
package com.al.obdroad.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.al.ediag.R;
import com.al.obdroad.activity.LoginActivity;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.RegistrationResponse;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.model.WebResponse;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.util.AppUtils;
import com.google.gson.Gson;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class RegisterFragment extends Fragment implements RestResponseListener, View.OnClickListener {
    private EditText userNameField, passwordField, pin4Field, confirmPinField, mobileField;
    private MaterialProgressBar progressBar;
    /**
     * True while a registration attempt is pending; onClick ignores register taps while it is set,
     * so one tap cannot start a second request before a callback clears it.
     */
    private boolean loading;

    public RegisterFragment() {
    }


    /**
     * Looks up the form fields and progress bar in the inflated layout and routes both buttons to
     * this fragment's onClick, so it must run before any method that reads those fields.
     */
    private void bindViews(View view) {
        userNameField = view.findViewById(R.id.edt_user_name);
        passwordField = view.findViewById(R.id.edt_password);
        progressBar = view.findViewById(R.id.fm_loading_bar);

        pin4Field = view.findViewById(R.id.edt_4_pin);
        confirmPinField = view.findViewById(R.id.edt_confirm_4_pin);
        mobileField = view.findViewById(R.id.edt_mobile_no);

        Button registerButton = view.findViewById(R.id.bt_register);
        Button clearFieldsButton = view.findViewById(R.id.bt_reset_fields);
        registerButton.setOnClickListener(this);
        clearFieldsButton.setOnClickListener(this);
    }

    /**
     * Shows a one-button dialog with the given message; any exception while building or showing it
     * is printed and swallowed, so it does not propagate into the REST callback that asked for the
     * dialog.
     */
    private void showErrorDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the device ID through AppUtils and sends it with the form values through a new
     * ObdManager; the answer comes back later through onSuccess or onFailure on this fragment. The
     * confirmation PIN is not sent, since validateInputs has already required it to equal the PIN.
     */
    private void sendRegistration(String userName, String password, String pin, String mobile) {
        String imei = AppUtils.getDeviceId(getActivity());
        ObdManager obdManager = new ObdManager();
        obdManager.registerNewUser(imei, userName, password, pin, mobile, this);
    }

    /**
     * Checks the fields in screen order and stops at the first failure, setting the error on that
     * field and focusing it, so only one error shows at a time. Lengths are checked only as
     * minimums, so a five-character PIN or a twelve-character mobile number passes. Example: user
     * "ab", password "x", PIN "1234", confirmation "1243" passes the length checks and fails at
     * the equality check, which marks the confirmation field.
     */
    private boolean validateInputs(String userName, String password, String pin, String confirmPin, String mobile) {
        if (userName.length() < 2) {
            userNameField.setError("Enter valid user name");
            userNameField.requestFocus();
            return false;
        }

        if (password.length() < 1) {
            passwordField.setError("Enter password");
            passwordField.requestFocus();
            return false;
        }

        if (pin.length() < 4) {
            pin4Field.setError("Enter 4 digit pin");
            pin4Field.requestFocus();
            return false;
        }

        if (confirmPin.length() < 4) {
            confirmPinField.setError("Enter 4 digit confirm pin");
            confirmPinField.requestFocus();
            return false;
        }

        // Runs after both length checks, so a mismatch is reported only once both PINs have at
        // least four characters.
        if (!pin.equals(confirmPin)) {
            confirmPinField.setError("Pin and confirm pin should be same");
            confirmPinField.requestFocus();
            return false;
        }

        if (mobile.length() < 10) {
            mobileField.setError("Enter 10 digit mobile number");
            mobileField.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Clearing the flag here is what lets onClick accept the next register tap.
     */
    private void hideLoading() {
        loading = false;
        progressBar.setVisibility(View.GONE);
    }

    private void submitForm() {
        showLoading();
        // Only the user name is trimmed; the password, PINs and mobile number are taken as typed,
        // so surrounding spaces count toward their lengths and toward the PIN comparison.
        String userName = userNameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String pin = pin4Field.getText().toString();
        String confirmPin = confirmPinField.getText().toString();
        String mobile = mobileField.getText().toString();

        boolean validated = validateInputs(userName, password, pin, confirmPin, mobile);
        // No REST callback follows a failed validation, so the loading state has to be undone
        // here.
        if (!validated) {
            hideLoading();
            return;
        }
        sendRegistration(userName, password, pin, mobile);
    }

    /**
     * Resets every field's text and error marker but leaves the loading state alone, so it can run
     * while a request is pending.
     */
    private void clearFields() {
        userNameField.setText("");
        userNameField.setError(null);
        passwordField.setText("");
        passwordField.setError(null);
        pin4Field.setText("");
        pin4Field.setError(null);
        confirmPinField.setText("");
        confirmPinField.setError(null);
        mobileField.setText("");
        mobileField.setError(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching to the container, because the fragment manager adds the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        bindViews(rootView);
        return rootView;
    }

    private void showLoading() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(RestSingleResponseDto resultDto) {
        // Loading is cleared before branching, so the register button works again whatever the
        // outcome; an identifier not listed leaves the switch with no other effect.
        hideLoading();
        try {
            String jsonString;
            boolean status;
            int identifier = resultDto.getServiceIdentifier();
            switch (identifier) {
                // registration responses
                case 125:
                case 127:
                    jsonString = resultDto.getResponseJson().toString();
                    // Identifiers 125 and 127 are handled the same way; a status of "s" in either
                    // case counts as success.
                    RegistrationResponse response = new Gson().fromJson(jsonString, RegistrationResponse.class);
                    status = response.getStatus().equalsIgnoreCase("s");
                    // On success the hosting LoginActivity is finished and a new one started,
                    // returning the user to the login screen; the cast requires the host to be a
                    // LoginActivity, and any exception is caught by the outer handler.
                    if (status) {
                        ((LoginActivity) getActivity()).finish();
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    } else {
                        showErrorDialog(response.getMessage());
                    }
                    break;
                // register access check
                case 131:
                    // Unlike the registration branch, this one parses the raw content string; the
                    // parsed flag is stored under "is_register_access" before the host activity is
                    // closed, and a parse failure is caught locally so the activity stays open.
                    jsonString = resultDto.getContent();
                    Gson gson = new Gson();
                    try {
                        WebResponse webResponse = gson.fromJson(jsonString, WebResponse.class);
                        status = webResponse.isRegisterAccess();
                        SharedPrefs.putBoolean(getActivity(), "is_register_access", status);
                        getActivity().finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(RestSingleResponseDto resultDto) {
        try {
            String jsonString;
            WebResponse webResponse;
            // Loading is cleared inside the try, before the identifier is read.
            hideLoading();
            int identifier = resultDto.getServiceIdentifier();
            switch (identifier) {
                // register access check
                case 131:
                    // A failed access check stores false for register access and lets the
                    // LoginActivity continue its login.
                    SharedPrefs.putBoolean(getActivity(), "is_register_access", false);
                    ((LoginActivity) getActivity()).completeLogin();
                    break;
                // registration responses
                case 125:
                case 127:
                    // The error text shown is the message field of the failure content parsed as
                    // WebResponse.
                    jsonString = resultDto.getContent();
                    Gson gson = new Gson();
                    webResponse = gson.fromJson(jsonString, WebResponse.class);
                    String error = webResponse.getMessage();
                    showErrorDialog(error);
                    break;
            }
        } catch (Exception e) {
            // Any exception while handling the failure, such as unparseable content or a host that
            // is not a LoginActivity, ends in a long toast instead of a dialog.
            Toast.makeText(getActivity(), getString(R.string.unable_to_login), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.bt_register:
                // Taps while a request is pending are dropped.
                if (loading) return;
                // The bar is shown during the connectivity check; when offline it is hidden again
                // and the host activity's dialog reports that there is no internet.
                showLoading();
                boolean isOnline = AppUtils.isNetworkAvailable(getActivity());
                if (isOnline) {
                    submitForm();
                } else {
                    hideLoading();
                    ((LoginActivity) getActivity()).showErrorDialog("Alert", getResources().getString(R.string.no_internet));
                }
                break;
            case R.id.bt_reset_fields:
                clearFields();
                break;
        }
    }
}
