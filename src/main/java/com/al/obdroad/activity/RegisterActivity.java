/*
 * Collects mechanic details under one of two user types, validates them field by field and sends
 * them as Gson-serialized MechanicRegister JSON. Sending goes ahead only when READ_PHONE_STATE is
 * granted. The country spinners are filled from a server list requested during setup. Every server
 * reply hides the shared progress dialog before branching on its service identifier: 135 for
 * registration, 138 for the country list. An SE status in either branch shows a toast and logs out
 * through RestResponseHandler.
 */
package com.al.obdroad.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.al.ediag.R;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.CountryCodeRes;
import com.al.obdroad.model.MechanicRegister;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.model.WebResponse;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.services.RestResponseHandler;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.util.AppUtils;
import com.google.gson.Gson;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.Iterator;
import java.util.List;

/**
 * Shows two registration forms, Dealer and Mechanic, switched by a spinner. Both send through
 * ObdManager.registerMechanic, and replies arrive in onSuccess or onFailure.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener,
        RestResponseListener, AdapterView.OnItemSelectedListener {
    /**
     * Static and recreated on every onCreate. Any server reply dismisses it through hideProgress.
     */
    private static ProgressDialog progressDialog;
    /**
     * The list last given to both country spinners, with India first; set only by a country-list
     * reply with status S.
     */
    private List<CountryCodeRes.CountryList> countryList;

    private EditText dealerMechName, trainedMechName, dealerMechMobile, trainedMechMobile, dealerCode,
            trainedMechMail, dealerMailId, dealerName, garageName, mechLocation;
    private Button registerButton, mechRegisterButton;
    /**
     * Sent with each form; both start at 91 and change only when a country is picked in the
     * matching spinner.
     */
    private String dealerCountryCode = "91", mechCountryCode = "91";

    /**
     * Package-private because RegisterActivity_ViewBinding writes them directly during
     * ButterKnife.bind.
     */
    MaterialSpinner spnDealerCountry;
    MaterialSpinner spnMechCountry;

    /**
     * Which of these is visible tells onSuccess which form to clear after a successful
     * registration.
     */
    private ConstraintLayout dealerLayout, mechLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_register);
        // The binding must fill both country spinners before initViews attaches their
        // listeners.
        ButterKnife.bind(this);
        hideToolbar();
        initViews();
    }

    private void clearDealerForm() {
        dealerMechName.setText("");
        dealerMechMobile.setText("");
        dealerName.setText("");
        dealerMailId.setText("");
        dealerCode.setText("");
    }

    private void clearMechanicForm() {
        trainedMechName.setText("");
        trainedMechMobile.setText("");
        garageName.setText("");
        mechLocation.setText("");
        trainedMechMail.setText("");
    }

    private void hideToolbar() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setVisibility(View.GONE);
    }

    private void fetchCountryList() {
        ObdManager obdManager = new ObdManager();
        // The reply comes back in onSuccess with service id 138.
        obdManager.fetchCountryList(this);
    }

    private void hideProgress() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    private void initViews() {
        Spinner spinner = findViewById(R.id.spn_dealer_mech);
        spinner.setOnItemSelectedListener(this);

        // Must exist before either register button is tapped, since showProgress uses it without a
        // null check.
        progressDialog = new ProgressDialog(this);
        dealerLayout = findViewById(R.id.constraint_register_dealer);
        mechLayout = findViewById(R.id.constraint_register_mech);
        trainedMechName = findViewById(R.id.edt_trained_mech_name);
        trainedMechMobile = findViewById(R.id.edt_trained_mech_mob);
        garageName = findViewById(R.id.edt_garage_name);
        mechLocation = findViewById(R.id.edt_mech_loction);
        trainedMechMail = findViewById(R.id.edt_trained_mech_mail_id);
        mechRegisterButton = findViewById(R.id.bt_tr_mech_register);

        dealerMechName = findViewById(R.id.edt_dealer_mech_name);
        dealerMechMobile = findViewById(R.id.edt_deal_mech_mob);
        dealerName = findViewById(R.id.edt_deal_name);
        dealerMailId = findViewById(R.id.edt_deal_mail_id);
        dealerCode = findViewById(R.id.edt_deal_code);
        registerButton = findViewById(R.id.bt_register);

        mechRegisterButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        // Sent before the spinner listeners below are attached; until a country is picked, both
        // codes stay at 91.
        fetchCountryList();

        spnDealerCountry.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<CountryCodeRes.CountryList>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, CountryCodeRes.CountryList country) {
                dealerCountryCode = country.getCountryCode();
            }
        });

        spnMechCountry.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<CountryCodeRes.CountryList>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, CountryCodeRes.CountryList country) {
                mechCountryCode = country.getCountryCode();
            }
        });
    }

    /**
     * Checks run in order, and the first failure focuses its field, shows the error and returns,
     * so each tap shows at most one error. The trimmed mobile number needs at least 7 characters:
     * empty gives Enter Mobile Number, and 12345 gives Invalid Mobile Number. The dealer name
     * needs at least 2 characters, the mail must pass AppUtils.isValidEmail, and the dealer code
     * must not be empty.
     */
    private void registerDealer() {
        String mechName = dealerMechName.getText().toString().trim();
        String mobNo = dealerMechMobile.getText().toString().trim();
        String dealName = dealerName.getText().toString().trim();
        String mailid = dealerMailId.getText().toString().trim();
        String dealerCodeText = dealerCode.getText().toString().trim();

        if (mechName.length() < 1) {
            dealerMechName.requestFocus();
            dealerMechName.setError("Enter Mechanic Name");
            return;
        }

        if (mobNo.length() == 0) {
            dealerMechMobile.requestFocus();
            dealerMechMobile.setError("Enter Mobile Number");
            return;
        }
        if (mobNo.length() < 7) {
            dealerMechMobile.requestFocus();
            dealerMechMobile.setError("Invalid Mobile Number");
            return;
        }

        if (dealName.length() == 0) {
            dealerName.requestFocus();
            dealerName.setError("Enter Dealer Name");
            return;
        }
        if (dealName.length() <= 1) {
            dealerName.requestFocus();
            dealerName.setError("Invalid Dealer Name");
            return;
        }


        if (mailid.length() == 0) {
            dealerMailId.requestFocus();
            dealerMailId.setError("Enter Mail Id");
            return;
        }
        if (!AppUtils.isValidEmail(mailid)) {
            dealerMailId.requestFocus();
            dealerMailId.setError("Invalid Mail Id");
            return;
        }

        if (dealerCodeText.length() < 1) {
            dealerCode.requestFocus();
            dealerCode.setError("Invalid Dealer Code");
            return;
        }

        // Without READ_PHONE_STATE, only requestRequiredPermissions runs and nothing is sent; the
        // filled form stays as it is for another tap.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestRequiredPermissions();
        } else {
            showProgress("Please wait");
            // The stored employee id is sent as empId, or an empty value when none is stored.
            String empId = SharedPrefs.getString(this, "user_emp_id", "");
            MechanicRegister mechanicRegister = new MechanicRegister();
            mechanicRegister.setName(mechName);
            mechanicRegister.setUserType("Dealer");
            mechanicRegister.setMobileNo(mobNo);
            mechanicRegister.setDealerName(dealName);
            mechanicRegister.setCountryCode(dealerCountryCode);
            mechanicRegister.setMailId(mailid);
            mechanicRegister.setDeviceId(AppUtils.getDeviceId(this));
            mechanicRegister.setDealerCode(dealerCodeText);
            mechanicRegister.setEmpId(empId);
            Gson gson = new Gson();
            String json = gson.toJson(mechanicRegister);
            ObdManager obdManager = new ObdManager();
            obdManager.registerMechanic(json, this);
        }
    }

    /**
     * Uses the same ordered first-failure checks as registerDealer. The location needs at least 2
     * characters, and the garage name is read and sent without any check, so it may be empty.
     */
    private void registerMechanic() {
        String trMechName = trainedMechName.getText().toString().trim();
        String trMobile = trainedMechMobile.getText().toString().trim();
        String trGarage = garageName.getText().toString().trim();
        String trLocat = mechLocation.getText().toString().trim();
        String trMailId = trainedMechMail.getText().toString().trim();

        if (trMechName.length() < 1) {
            trainedMechName.requestFocus();
            trainedMechName.setError("Enter Mechanic Name");
            return;
        }

        if (trMobile.length() == 0) {
            trainedMechMobile.requestFocus();
            trainedMechMobile.setError("Enter Mobile Number");
            return;
        }
        if (trMobile.length() < 7) {
            trainedMechMobile.requestFocus();
            trainedMechMobile.setError("Invalid Mobile Number");
            return;
        }

        if (trLocat.length() == 0) {
            mechLocation.requestFocus();
            mechLocation.setError("Enter Location");
            return;
        }
        if (trLocat.length() < 2) {
            mechLocation.requestFocus();
            mechLocation.setError("Invalid Location");
            return;
        }
        if (trMailId.length() == 0) {
            trainedMechMail.requestFocus();
            trainedMechMail.setError("Enter Mail Id");
            return;
        }
        if (!AppUtils.isValidEmail(trMailId)) {
            trainedMechMail.requestFocus();
            trainedMechMail.setError("Invalid Mail Id");
            return;
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestRequiredPermissions();
        } else {
            showProgress("Please wait");
            String uniqId = SharedPrefs.getString(this, "user_emp_id", "");
            // Carries location and garage name, with no dealer name or code, and user type
            // Mechanic.
            MechanicRegister mechanicRegister = new MechanicRegister();
            mechanicRegister.setName(trMechName);
            mechanicRegister.setMobileNo(trMobile);
            mechanicRegister.setLocation(trLocat);
            mechanicRegister.setGarageName(trGarage);
            mechanicRegister.setDeviceId(AppUtils.getDeviceId(this));
            mechanicRegister.setCountryCode(mechCountryCode);
            mechanicRegister.setUserType("Mechanic");
            mechanicRegister.setMailId(trMailId);
            mechanicRegister.setEmpId(uniqId);
            Gson gson = new Gson();
            String json = gson.toJson(mechanicRegister);
            ObdManager obdManager = new ObdManager();
            obdManager.registerMechanic(json, this);
        }
    }

    /**
     * Not cancelable, so the spinner stays until onSuccess or onFailure calls hideProgress.
     */
    private void showProgress(String message) {
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onSuccess(RestSingleResponseDto restSingleResponseDto) {
        WebResponse webResponse;
        hideProgress();
        Gson gson = new Gson();
        // Identifiers other than 135 and 138 do nothing beyond hiding the progress dialog.
        switch (restSingleResponseDto.getServiceIdentifier()) {
            case 135: // mechanic registration
                try {
                    webResponse = gson.fromJson(restSingleResponseDto.getResponseJson().toString(), WebResponse.class);
                    // On S the visible form is cleared. S and every status other than SE then
                    // reach the alert with the server message. SE instead shows a toast, logs out
                    // and returns without the alert. A null status throws and is only logged.
                    if (webResponse.getStatus().equalsIgnoreCase("S")) {
                        if (dealerLayout.getVisibility() == View.VISIBLE) {
                            clearDealerForm();
                        } else {
                            clearMechanicForm();
                        }
                    } else if (webResponse.getStatus().equalsIgnoreCase("SE")) {
                        Toast.makeText(this, "Session Expired", Toast.LENGTH_LONG).show();
                        RestResponseHandler.logout(this, this);
                        return;
                    }
                    showErrorDialog("Alert", webResponse.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 138: // country list
                try {
                    CountryCodeRes countryCodeRes = gson.fromJson(restSingleResponseDto.getResponseJson().toString(), CountryCodeRes.class);
                    // Any other status leaves the spinners and countryList unchanged.
                    if (countryCodeRes.getStatus().equalsIgnoreCase("S")) {
                        List<CountryCodeRes.CountryList> countries = countryCodeRes.getCountryList();
                        // India is moved to the top of the list
                        for (Iterator<CountryCodeRes.CountryList> iterator = countries.iterator(); iterator.hasNext(); ) {
                            CountryCodeRes.CountryList cl = iterator.next();
                            if (cl.getCountryCode().equalsIgnoreCase("91")) {
                                iterator.remove();
                                break;
                            }
                        }
                        // Only the first entry with code 91 is removed, then a new India entry
                        // goes in at index 0, so India is first even if the server omitted it. For
                        // example, codes [1, 91, 44] become [91, 1, 44].
                        CountryCodeRes.CountryList india = new CountryCodeRes.CountryList();
                        india.setCountryCode("91");
                        india.setCountryName("India");
                        countries.add(0, india);
                        countryList = countries;
                        // Both spinners get the same list object, so they offer the same choices
                        // in the same order.
                        spnDealerCountry.setItems(countryList);
                        spnMechCountry.setItems(countryList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the country-list reply does not parse as expected, the same JSON is read
                    // again as a WebResponse to detect an expired session. A reply that fails
                    // that too, or has no status, is only logged.
                    try {
                        webResponse = gson.fromJson(restSingleResponseDto.getResponseJson().toString(), WebResponse.class);
                        if ("SE".equalsIgnoreCase(webResponse.getStatus())) {
                            Toast.makeText(this, "Session Expired", Toast.LENGTH_LONG).show();
                            RestResponseHandler.logout(this, this);
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }

    }

    @Override
    public void onFailure(RestSingleResponseDto restSingleResponseDto) {
        WebResponse webResponse;
        hideProgress();
        Gson gson = new Gson();
        try {
            webResponse = gson.fromJson(restSingleResponseDto.getResponseJson().toString(), WebResponse.class);
            showErrorDialog("Alert", webResponse.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_register:
                registerDealer();
                break;
            case R.id.bt_tr_mech_register:
                registerMechanic();
                break;

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 shows the dealer form and any other position shows the mechanic form. Exactly
        // one is visible, which onSuccess relies on to pick the form to clear.
        if (i == 0) {
            dealerLayout.setVisibility(View.VISIBLE);
            mechLayout.setVisibility(View.GONE);
        } else {
            dealerLayout.setVisibility(View.GONE);
            mechLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
