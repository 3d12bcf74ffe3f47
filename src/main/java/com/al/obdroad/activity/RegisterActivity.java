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
     * Static and recreated on every onCreate. Any server reply dismisses it through openContactUs.
     */
    private static ProgressDialog progressDialog6;
    private List<CountryCodeRes.CountryList> countryList;

    private EditText dealerMechName, trainedMechName, dealerMechMobile, trainedMechMobile, dealerCode,
            trainedMechMail, dealerMailId, dealerName, garageName, mechLocation;
    private Button registerButton, mechRegisterButton;
    /**
     * "91" is used until the user picks a country. It matches the India entry that the
     * country-list handler puts at the top.
     */
    private String dealerCountryCode = "91", mechCountryCode = "91";

    /**
     * Package-private because RegisterActivity_ViewBinding assigns these fields directly.
     */
    MaterialSpinner spnDealerCountry;
    MaterialSpinner spnMechCountry;

    private ConstraintLayout dealerLayout, mechLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_register);
        // The binding must fill both country spinners before openDiagnostics attaches their
        // listeners.
        ButterKnife.bind(this);
        dismissProgress();
        openDiagnostics();
    }

    /**
     * Clears the dealer form after a successful registration.
     */
    private void broadcastConnected() {
        dealerMechName.setText("");
        dealerMechMobile.setText("");
        dealerName.setText("");
        dealerMailId.setText("");
        dealerCode.setText("");
    }

    /**
     * Clears the mechanic form after a successful registration.
     */
    private void broadcastGetTroubleCodes() {
        trainedMechName.setText("");
        trainedMechMobile.setText("");
        garageName.setText("");
        mechLocation.setText("");
        trainedMechMail.setText("");
    }

    private void dismissProgress() {
        Toolbar mtoolbar = (Toolbar) findViewById(R.id.toolBar);
        mtoolbar.setVisibility(View.GONE);
    }

    private void openBluetoothSettings() {
        ObdManager obdManager = new ObdManager();
        // The reply comes back in onSuccess with service id 138.
        obdManager.fetchCountryList(this);
    }

    private void openContactUs() {
        if (progressDialog6 != null) progressDialog6.dismiss();
    }

    private void openDiagnostics() {
        Spinner spinner = (Spinner) findViewById(R.id.spn_dealer_mech);
        spinner.setOnItemSelectedListener(this);

        // The dialog is created before any request is sent, so a reply always finds a dialog to
        // dismiss.
        progressDialog6 = new ProgressDialog(this);
        dealerLayout = (ConstraintLayout) findViewById(R.id.constraint_register_dealer);
        mechLayout = (ConstraintLayout) findViewById(R.id.constraint_register_mech);
        trainedMechName = (EditText) findViewById(R.id.edt_trained_mech_name);
        trainedMechMobile = (EditText) findViewById(R.id.edt_trained_mech_mob);
        garageName = (EditText) findViewById(R.id.edt_garage_name);
        mechLocation = (EditText) findViewById(R.id.edt_mech_loction);
        trainedMechMail = (EditText) findViewById(R.id.edt_trained_mech_mail_id);
        mechRegisterButton = (Button) findViewById(R.id.bt_tr_mech_register);

        dealerMechName = (EditText) findViewById(R.id.edt_dealer_mech_name);
        dealerMechMobile = (EditText) findViewById(R.id.edt_deal_mech_mob);
        dealerName = (EditText) findViewById(R.id.edt_deal_name);
        dealerMailId = (EditText) findViewById(R.id.edt_deal_mail_id);
        dealerCode = (EditText) findViewById(R.id.edt_deal_code);
        registerButton = (Button) findViewById(R.id.bt_register);

        mechRegisterButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        openBluetoothSettings();

        spnDealerCountry.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<CountryCodeRes.CountryList>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, CountryCodeRes.CountryList cuntry) {
                dealerCountryCode = cuntry.getCountryCode();
            }
        });

        spnMechCountry.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<CountryCodeRes.CountryList>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, CountryCodeRes.CountryList cuntry) {
                mechCountryCode = cuntry.getCountryCode();
            }
        });
    }

    /**
     * Validates the dealer form in field order. The first failing field gets focus and an error,
     * and nothing is sent. Name and dealer code must be non-empty, mobile at least 7 characters,
     * dealer name at least 2, and the mail valid.
     */
    private void openErrorDict() {
        String mechName = dealerMechName.getText().toString().trim();
        String mobNo = dealerMechMobile.getText().toString().trim();
        String dealName = dealerName.getText().toString().trim();
        String mailid = dealerMailId.getText().toString().trim();
        String dealerCode1 = dealerCode.getText().toString().trim();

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
        // Length counts trimmed characters, not digits: "123456" fails and "1234567" passes.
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
        // A one-character name such as "A" is rejected; "AB" passes.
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

        if (dealerCode1.length() < 1) {
            dealerCode.requestFocus();
            dealerCode.setError("Invalid Dealer Code");
            return;
        }

        // The request is built only when READ_PHONE_STATE is granted. Otherwise permissions are
        // requested and nothing is sent, so the user must press Register again.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestRequiredPermissions();
        } else {
            handleLiveDataFrame("Please wait");
            // This is an empty string when no employee id is stored.
            String empId = SharedPrefs.getString(this, "user_emp_id", "");
            MechanicRegister mechanicRegister = new MechanicRegister();
            mechanicRegister.setName(mechName);
            mechanicRegister.setUserType("Dealer");
            mechanicRegister.setMobileNo(mobNo);
            mechanicRegister.setDealerName(dealName);
            mechanicRegister.setCountryCode(dealerCountryCode);
            mechanicRegister.setMailId(mailid);
            mechanicRegister.setDeviceId(AppUtils.getDeviceId(this));
            mechanicRegister.setDealerCode(dealerCode1);
            mechanicRegister.setEmpId(empId);
            Gson gson = new Gson();
            String json = gson.toJson(mechanicRegister);
            ObdManager obdManager = new ObdManager();
            obdManager.registerMechanic(json, this);
        }
    }

    /**
     * Validates the mechanic form. The garage name is not checked and may be sent empty. The
     * location needs at least 2 characters.
     */
    private void openLiveData() {
        String trMechName = trainedMechName.getText().toString().trim();
        String trMcode = trainedMechMobile.getText().toString().trim();
        String trGarage = garageName.getText().toString().trim();
        String trLocat = mechLocation.getText().toString().trim();
        String trMailId = trainedMechMail.getText().toString().trim();

        if (trMechName.length() < 1) {
            trainedMechName.requestFocus();
            trainedMechName.setError("Enter Mechanic Name");
            return;
        }

        if (trMcode.length() == 0) {
            trainedMechMobile.requestFocus();
            trainedMechMobile.setError("Enter Mobile Number");
            return;
        }
        if (trMcode.length() < 7) {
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
            handleLiveDataFrame("Please wait");
            String uniqId = SharedPrefs.getString(this, "user_emp_id", "");
            MechanicRegister mechanicRegister = new MechanicRegister();
            mechanicRegister.setName(trMechName);
            mechanicRegister.setMobileNo(trMcode);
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
     * Not cancelable, so only a server reply dismisses it.
     */
    private void handleLiveDataFrame(String message) {
        progressDialog6.setMessage(message);
        progressDialog6.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog6.setIndeterminate(true);
        progressDialog6.setCancelable(false);
        progressDialog6.show();
    }

    @Override
    public void onSuccess(RestSingleResponseDto restSingleResponseDto) {
        WebResponse webResponse;
        // The progress dialog is dismissed first, whatever the service id.
        openContactUs();
        Gson gson = new Gson();
        switch (restSingleResponseDto.getServiceIdentifier()) {
            case 135: // mechanic registration
                try {
                    webResponse = gson.fromJson(restSingleResponseDto.getResponseJson().toString(), WebResponse.class);
                    // Status is compared case-insensitively. On "S", only the form that is visible
                    // at that moment is cleared.
                    if (webResponse.getStatus().equalsIgnoreCase("S")) {
                        if (dealerLayout.getVisibility() == View.VISIBLE) {
                            broadcastConnected();
                        } else {
                            broadcastGetTroubleCodes();
                        }
                    } else if (webResponse.getStatus().equalsIgnoreCase("SE")) {
                        Toast.makeText(this, "Session Expired", Toast.LENGTH_LONG).show();
                        RestResponseHandler.logout(this, this);
                        return;
                    }
                    // Reached for "S" and for every status other than "SE".
                    showErrorDialog("Alert", webResponse.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 138: // country list
                try {
                    CountryCodeRes countryCodeRes = gson.fromJson(restSingleResponseDto.getResponseJson().toString(), CountryCodeRes.class);
                    if (countryCodeRes.getStatus().equalsIgnoreCase("S")) {
                        List<CountryCodeRes.CountryList> countryLists1 = countryCodeRes.getCountryList();
                        // India is moved to the top of the list
                        for (Iterator<CountryCodeRes.CountryList> iterator = countryLists1.iterator(); iterator.hasNext(); ) {
                            CountryCodeRes.CountryList cl = iterator.next();
                            if (cl.getCountryCode().equalsIgnoreCase("91")) {
                                iterator.remove();
                                break;
                            }
                        }
                        CountryCodeRes.CountryList countryList1 = new CountryCodeRes.CountryList();
                        countryList1.setCountryCode("91");
                        countryList1.setCountryName("India");
                        countryLists1.add(0, countryList1);
                        // The same list instance backs both spinners.
                        countryList = countryLists1;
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
        // On failure the server's message is shown. A reply that cannot be parsed is only logged.
        openContactUs();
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
                openErrorDict();
                break;
            case R.id.bt_tr_mech_register:
                openLiveData();
                break;

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 shows the dealer form; any other position shows the mechanic form.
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
