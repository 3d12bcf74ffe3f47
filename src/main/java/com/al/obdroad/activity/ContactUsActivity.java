/*
 * Contact screen with two actions: a call icon that places a phone call and a "send query" text
 * that opens `SupportActivity`. On Marshmallow or later, the call goes through a runtime check of
 * `CALL_PHONE` first. If the permission is missing, it is requested with code 10, and
 * `onRequestPermissionsResult` places the call once the user grants it. The toolbar is hidden and
 * the arc menu is set up through `setupMenuForRole`.
 */
package com.al.obdroad.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.services.ObdManager;
import com.almetor.arcmenulibrary.ArcMenu;

public class ContactUsActivity extends BaseActivity {

    private View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runtime permissions exist only from Marshmallow on. On older versions, the manifest
            // permission is granted at install time, so the call is placed directly.
            if (ObdManager.isMarshmallowOrLater()) {
                callWithPermission();
            } else {
                placeCall();
            }

        }
    };

    private View.OnClickListener queryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openSupport();
        }
    };

    /**
     * Requests the call permission when it is missing, otherwise places the call.
     */
    private void callWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission before, so an explanation dialog is
            // shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                showConfirmDialog(getResources().getString(R.string.access_call), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 10 must match the case in `onRequestPermissionsResult`, or
                        // the granted result would never place the call.
                        ActivityCompat.requestPermissions(ContactUsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 10);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 10);
            }
        } else {
            placeCall();
        }
    }


    /**
     * Hides the toolbar.
     */
    private void hideToolbar() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setVisibility(View.GONE);
    }

    private void placeCall() {

        try {

            // `ACTION_CALL` dials without user confirmation, which is why `CALL_PHONE` is
            // required.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:18005550100"));
            startActivity(intent);

        } catch (Exception e) {
            // Any failure to start the call, such as a missing permission or no app to handle it,
            // is only logged, and the screen stays open.
            e.printStackTrace();
        }

    }

    private void openSupport() {
        Intent intent = new Intent();
        intent.setClass(ContactUsActivity.this, SupportActivity.class);
        startActivity(intent);
    }

    private void initViews() {
        // The toolbar is hidden instead of given a title, so this screen shows no title bar.
        hideToolbar();
        ImageView imgCall = findViewById(R.id.imv_call);
        TextView tvSendQuery = findViewById(R.id.tv_send_query);

        tvSendQuery.setOnClickListener(queryClickListener);
        imgCall.setOnClickListener(callClickListener);

        ArcMenu roleMenu = findViewById(R.id.arcMenu);
        // The arc menu is looked up here and passed to `setupMenuForRole` from the base class.
        setupMenuForRole(roleMenu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_contact_us);
        initViews();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 10: {
                // `grantResults` can be empty when the request is cancelled, so its length is
                // checked first. A denial leaves the screen unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    placeCall();
                }
                return;
            }

        }
    }
}
