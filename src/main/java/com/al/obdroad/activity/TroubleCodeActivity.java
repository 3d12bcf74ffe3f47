/*
 * Lists the trouble codes passed in the starting intent under an optional header text, and opens
 * DTCActivity for the tapped code, passed as the "tcode" extra. initViews reads the intent extras
 * and builds the adapter from the resulting list, and tv_diag_empty_info is registered as the
 * list's empty view.
 */
package com.al.obdroad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.adapter.TroubleCodeAdapter;
import com.al.obdroad.common.DividerDecoration;
import com.al.obdroad.common.RecyclerViewEmptySupport;
import com.al.obdroad.listener.RecyclerItemClickListener;

import java.util.ArrayList;

public class TroubleCodeActivity extends BaseActivity {

    private RecyclerViewEmptySupport codeList;
    private TroubleCodeAdapter adapter;
    /**
     * Starts as an empty list, so the adapter and click handler still have a list when the intent
     * carries no codes.
     */
    private ArrayList<String> codes = new ArrayList<>();
    private TextView headerView;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        TextView textView = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        textView.setText(getResources().getString(R.string.title_activity_troublecode));
        // getSupportActionBar works here because setSupportActionBar ran just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViews() {
        setupToolbar();
        codeList = findViewById(R.id.rv_trouble_code);
        TextView tvDiagnoInfo = findViewById(R.id.tv_diag_empty_info);
        codeList.addItemDecoration(new DividerDecoration(this, getResources().getDrawable(R.drawable.divider)));
        codeList.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        codeList.setLayoutManager(manager);
        codeList.setItemAnimator(new DefaultItemAnimator());
        codeList.setEmptyView(tvDiagnoInfo);

        codeList.addOnItemTouchListener(new RecyclerItemClickListener(this, codeList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Reads the codes field at tap time, so it sees the list from the intent that
                // replaces the initial one below; positions index the same list the adapter shows.
                openTroubleShooting(codes.get(position));
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        }));

        headerView = findViewById(R.id.tv_diagno_error_info);
        if (getIntent().hasExtra("trouble_code_header")) {
            String messageHeader = getIntent().getStringExtra("trouble_code_header");
            headerView.setText(messageHeader);
        }
        if (getIntent().hasExtra("message_trouble_code")) {
            // Replaces the field before the adapter is built, so the adapter and click handler
            // share this list.
            codes = getIntent().getStringArrayListExtra("message_trouble_code");
        }
        adapter = new TroubleCodeAdapter(codes);
        codeList.setAdapter(adapter);
    }

    private void openTroubleShooting(String tcode) {
        Intent activityIntent = new Intent(TroubleCodeActivity.this, DTCActivity.class);
        activityIntent.putExtra("tcode", tcode);
        startActivity(activityIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_trouble_code);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
