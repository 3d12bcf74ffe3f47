/*
 * Support form that collects name, email, contact number, issue and description, and sends them as
 * an HTML email. A submit tap checks the network, trims and validates the fields, builds the body
 * with device details, and calls ObdManager.sendEmail with this activity as the listener. The
 * onSuccess and onFailure callbacks clear the form and hide the loading bar. The fields are filled
 * by ButterKnife.bind in onCreate, and clicks arrive through onViewClicked.
 */
package com.al.obdroad.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.al.ediag.R;
import com.al.obdroad.AldaApplication;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.util.AppUtils;

import org.apache.commons.lang3.StringUtils;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class SupportActivity extends BaseActivity implements RestResponseListener{

    /**
     * Package-private so SupportActivity_ViewBinding can assign them; all of them are null until
     * ButterKnife.bind runs in onCreate.
     */
    EditText edtName;
    EditText edtEmail;
    EditText edtContactNo;
    EditText edtIssues;
    EditText edtIssueDescrip;
    MaterialProgressBar fmLoadingBar;

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setVisibility(View.GONE);
        // Uses fmLoadingBar, so it works only after bind has filled the fields.
        fmLoadingBar.bringToFront();
    }

    private void hideLoadingBar() {
        fmLoadingBar.setVisibility(View.GONE);
    }

    private void clearFields() {
        edtName.setText("");
        edtEmail.setText("");
        edtContactNo.setText("");
        edtIssues.setText("");
        edtIssueDescrip.setText("");
    }

    /**
     * All fields are trimmed before validation. The send happens only when every check passes, and
     * the loading bar then stays shown until onSuccess or onFailure hides it.
     */
    private void sendIssue() {
        String name = edtName.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String contactNo = edtContactNo.getText().toString().trim();
        String issue = edtIssues.getText().toString().trim();
        String description = edtIssueDescrip.getText().toString().trim();
        boolean isValid = validateInputs(name, email, contactNo, issue, description);
        if (isValid) {
            // The body is HTML, built from paragraphs and labels in this order: contact number,
            // issue and remarks, device details, signature.
            String issuesList = "<p><label>Issue : " + issue + "</label><br /></p>"
                                + "<p><label>Remarks : " + description + "</label><br /></p>";
            // Read from application-wide prefs; it is empty when no number is stored, which leaves
            // both the signature and the subject without a number.
            String userMobile = SharedPrefs.getString(AldaApplication.getInstance(), "user_mobile_num", "");
            String userTitle = "<p><label> Thanks & Regards</label></p>" +
                    "<label>" + name
                    + " -  " + userMobile + "</label>"
                    + "<br><label> Sent from E-diagnostics App</label>";
            String userContact = "<p><label>Contact Number : " + contactNo + "</label></p>";
            String deviceInfo = "<p><label><b><u>Device Details :</u></b></label></p>" +
                    "<p><label> Brand : " + Build.BRAND + "</label></p>" +
                    "<p><label> Model : " + Build.MODEL + "</label></p>" +
                    "<p><label> Device version : " + Build.VERSION.RELEASE + "</label></p>" +
                    "<p><label> APP Version_Name : V17.11.2019</label></p>" +
                    "<p><label> IMEI No : " + AppUtils.getDeviceId(this) + "</label></p>";
            String messageBody = userContact
                    + issuesList
                    + deviceInfo
                    + userTitle;
            String messageTitle = "Issue - E-diagnostics Android - " + userMobile;

            ObdManager obdManager = new ObdManager();
            // This activity is passed as the listener, so the result comes back through onSuccess
            // or onFailure.
            obdManager.sendEmail(messageBody, email, "mobility@diagnostics.example", messageTitle, this);
            // Shown after the send call, and stays visible until one of the callbacks hides it.
            showLoadingBar();
        }
    }

    private void initViews() {
        setupViews();
    }

    private void showLoadingBar() {
        fmLoadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Checks run in field order and stop at the first failure, whose message is the only one
     * shown. Minimum trimmed lengths are: name 3, contact number 8, issue 5, description 15; the
     * email must pass AppUtils.isValidEmail. Example: name "abc" passes, but a 7-digit contact
     * number then gives "Enter a valid contact number".
     */
    private boolean validateInputs(String name, String email, String contactNo, String issue, String description) {
        String message = "";
        if (StringUtils.isEmpty(name) || name.length() < 3) {
            message = "Enter a valid name";
        } else if (StringUtils.isEmpty(email) || !AppUtils.isValidEmail(email)) {
            message = "Enter a valid e-mail address";
        } else if (StringUtils.isEmpty(contactNo) || contactNo.length() < 8) {
            message = "Enter a valid contact number";
        }else if (StringUtils.isEmpty(issue) || issue.length() < 5) {
            message = "Enter a valid issue";
        } else if (StringUtils.isEmpty(description) || description.length() < 15) {
            message = "Enter a valid issue description";
        } else {
            return true;
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public void onSuccess(RestSingleResponseDto responseDto) {
        // Both outcomes clear the form and hide the loading bar the same way.
        clearFields();
        hideLoadingBar();
    }

    @Override
    public void onFailure(RestSingleResponseDto responseDto) {
        clearFields();
        hideLoadingBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_support);
        // Must run after inflateContent, so the views exist, and before initViews, which uses
        // fmLoadingBar.
        ButterKnife.bind(this);
        initViews();
    }

    /**
     * Called for bt_submit and reset_fields. Only submit needs a network; reset clears the fields
     * even when offline.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.bt_submit:
                if (!AppUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                    return;
                }
                sendIssue();
                break;
            case R.id.reset_fields:
                clearFields();
                break;
        }
    }
}
