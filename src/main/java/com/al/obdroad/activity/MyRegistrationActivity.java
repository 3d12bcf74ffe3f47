/*
 * Lists the mechanics the server returns for this user. On creation it requests the list and shows
 * a loading bar, and on a reply it fills a RecyclerView from the data. Tapping a row opens a
 * dialog with that mechanic's details. The list kept in mechanics is the same one given to the
 * adapter, so a tapped position indexes both. A session-expired status logs the user out.
 */
package com.al.obdroad.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.al.ediag.R;
import com.al.obdroad.adapter.RegistrationAdapter;
import com.al.obdroad.common.DividerDecoration;
import com.al.obdroad.listener.RecyclerItemClickListener;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.model.RetrieveMechanic;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.services.RestResponseHandler;
import com.google.gson.Gson;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MyRegistrationActivity extends BaseActivity implements RestResponseListener {

    private RecyclerView recyclerView;

    private Dialog detailsDialog;

    /**
     * Set only by a successful reply; the click listener reads it by row position.
     */
    private List<RetrieveMechanic.Data> mechanics;

    private MaterialProgressBar loadingBar;

    /**
     * Assigned by the generated binding. It is shown only when the server returns an empty list.
     */
    TextView tvHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_my_registration);
        // Binding runs before initViews starts the request, so tvHelper is set before the reply
        // handler uses it.
        ButterKnife.bind(this);
        initViews();
    }

    private void initViews() {
        hideToolbar();

        recyclerView = findViewById(R.id.rcl_my_registration);
        loadingBar = findViewById(R.id.fm_loading_bar);
        // Raises the bar above its sibling views so the list does not cover it.
        loadingBar.bringToFront();

        DividerDecoration divider = new DividerDecoration(this, getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(divider);

        // Lets the list skip re-measuring its own size when the adapter contents change.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Show mechanic details on item click
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showMechanicDetails(mechanics.get(position));
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        }));

        fetchMechanics();

        showLoadingBar();
    }

    // Showing all details about the mechanics after clicking on items
    private void showMechanicDetails(RetrieveMechanic.Data data) {
        // The dialog takes 90% of the screen width and 70% of its height; a 1080 x 1920 px screen
        // gives 972 x 1344.
        int width = (int)(getResources().getDisplayMetrics().widthPixels*0.90);
        int height = (int)(getResources().getDisplayMetrics().heightPixels*0.70);

        detailsDialog = new Dialog(this);
        detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailsDialog.setContentView(R.layout.mechanic_details);

        // Each detail row reuses one included layout, so every row has the same tv_name label view
        // and tv_set_name value view, found inside that row's own container.
        ConstraintLayout name = detailsDialog.findViewById(R.id.ic_name);
            TextView name_left = name.findViewById(R.id.tv_name);
            TextView name_right = name.findViewById(R.id.tv_set_name);
        name_left.setText("Name:");
        name_right.setText(data.getMechanicName());

        ConstraintLayout mobile = detailsDialog.findViewById(R.id.ic_mobile);
            TextView mobile_left = mobile.findViewById(R.id.tv_name);
            TextView mobile_right = mobile.findViewById(R.id.tv_set_name);
        mobile_left.setText("Mobile:");
        // Shown as, for example, "(91) 1234567".
        mobile_right.setText("(" + data.getCountryCode() + ") " + data.getMechanicMobileNumber());

        ConstraintLayout role = detailsDialog.findViewById(R.id.ic_role);
            TextView role_left = role.findViewById(R.id.tv_name);
            TextView role_right = role.findViewById(R.id.tv_set_name);
        role_left.setText("Role:");
        role_right.setText(data.getRole());

        ConstraintLayout email = detailsDialog.findViewById(R.id.ic_email);
            TextView email_left = email.findViewById(R.id.tv_name);
            TextView email_right = email.findViewById(R.id.tv_set_name);
        email_left.setText("Email:");
        email_right.setText(data.getEmailId());

        ConstraintLayout dealerName = detailsDialog.findViewById(R.id.ic_dealer_name);
            TextView dealerName_left = dealerName.findViewById(R.id.tv_name);
            TextView dealerName_right = dealerName.findViewById(R.id.tv_set_name);
        dealerName_left.setText("Dealer Name:");
        // Dealer name and code are set only when present, so a null leaves the layout's default
        // text in place.
        if (data.getDealerName() != null)
        dealerName_right.setText(data.getDealerName());

        ConstraintLayout dealerCode = detailsDialog.findViewById(R.id.ic_dealer_code);
            TextView dealerCode_left = dealerCode.findViewById(R.id.tv_name);
            TextView dealerCode_right = dealerCode.findViewById(R.id.tv_set_name);
        dealerCode_left.setText("Dealer Code:");
        if (data.getDealerCode() != null)
        dealerCode_right.setText(data.getDealerCode());

        detailsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLUE));
        detailsDialog.getWindow().setLayout(width, height);

        detailsDialog.show();
    }

    // Hide the toolbar
    private void hideToolbar() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setVisibility(View.GONE);
    }

    // Sending request to backend for getting Mechanic details
    private void fetchMechanics() {
        ObdManager obdManager = new ObdManager();
        obdManager.fetchMechanicList(this);
    }

    // Show loading bar
    private void showLoadingBar() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    // Hide loading bar
    private void hideLoadingBar() {
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(RestSingleResponseDto restSingleResponseDto) {
        // The bar is hidden on every reply, even when parsing then fails.
        hideLoadingBar();

        Gson gson = new Gson();
        try {
            RetrieveMechanic retrieveMechanic = gson.fromJson(restSingleResponseDto.getResponseJson().toString(), RetrieveMechanic.class);
            // Status matching ignores case. "S" fills the list, "SE" shows a toast and logs out,
            // and any other status shows the server's message. A parse error or a missing field is
            // only logged, which leaves the list empty.
            if (retrieveMechanic.getStatus().equalsIgnoreCase("S")){
                mechanics = retrieveMechanic.getData();

                // An empty list still gets an adapter, so the helper text appears above an empty
                // list.
                if (mechanics.size() <= 0)
                    tvHelper.setVisibility(View.VISIBLE);

                RegistrationAdapter registrationAdapter = new RegistrationAdapter(mechanics);
                recyclerView.setAdapter(registrationAdapter);
            } else if (retrieveMechanic.getStatus().equalsIgnoreCase("SE")) {
                Toast.makeText(this, "Session Expired", Toast.LENGTH_LONG).show();
                RestResponseHandler.logout(this, this);
            }
            else
                showErrorDialog("Alert", retrieveMechanic.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(RestSingleResponseDto restSingleResponseDto) {
        // A failed request only hides the bar; no message is shown.
        hideLoadingBar();
    }
}
