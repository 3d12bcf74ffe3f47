/*
 * Shows the active trouble codes in a vertical list that can be pulled to refresh. The host
 * activity pushes codes in through setCodes, which swaps the list, toggles the empty message and
 * tells the adapter to redraw. A tap opens DTCActivity only when the host DiagnosticsActivity
 * reports the right selected ECU, and a swipe asks the host to rescan. Both paths cast
 * getActivity() to DiagnosticsActivity, so the fragment must be hosted there. A pull-to-refresh
 * hint appears 5000 ms after the views are built.
 */
package com.al.obdroad.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.al.ediag.R;
import com.al.obdroad.activity.BaseActivity;
import com.al.obdroad.activity.DTCActivity;
import com.al.obdroad.activity.DiagnosticsActivity;
import com.al.obdroad.adapter.TroubleCodeAdapter;
import com.al.obdroad.common.RecyclerViewEmptySupport;
import com.al.obdroad.listener.RecyclerItemClickListener;

import java.util.ArrayList;

public class ActiveCodesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerViewEmptySupport codeList;
    private TroubleCodeAdapter adapter;
    private TextView emptyInfoText, pullRefreshHint;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Starts empty so the adapter built in initViews has a list to hold. setCodes replaces the
     * reference, and item taps index into whichever list is current.
     */
    private ArrayList<String> codes = new ArrayList<>();

    /**
     * The adapter is created last and stored in a field. setCodes only notifies it once this
     * method has run from onCreateView.
     */
    private void initViews(View view) {
        codeList = view.findViewById(R.id.rv_active_codes);
        emptyInfoText = view.findViewById(R.id.tv_diag_empty_info_err);
        pullRefreshHint = view.findViewById(R.id.tv_pull_refresh);
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(this);
        showPullRefreshHintDelayed();
        codeList.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        codeList.setLayoutManager(manager);
        codeList.setItemAnimator(new DefaultItemAnimator());
        emptyInfoText.setVisibility(View.GONE);
        codeList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), codeList, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // getActivity() is null while the fragment is detached, so a tap arriving then
                // does nothing instead of failing on the cast and the getSelectedEcu call.
                if (getActivity() != null) {
                    // DTC details are only opened for the ECU type 104
                    if (((DiagnosticsActivity)getActivity()).getSelectedEcu() == 104) {
                        openDtcDetail(codes.get(position));
                    } else {
                        Toast.makeText(getActivity(), "Trouble Shooting will coming soon", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        }));
        adapter = new TroubleCodeAdapter(codes);
        codeList.setAdapter(adapter);
    }

    private void openDtcDetail(String code) {
        Intent intent = new Intent(getActivity(), DTCActivity.class);
        intent.putExtra("tcode", code);
        startActivity(intent);
    }

    private void showPullRefreshHintDelayed() {
        // A Handler built with no argument binds to the calling thread's looper, here the main
        // thread during onCreateView, so the hint is shown on the UI thread 5000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pullRefreshHint.setVisibility(View.VISIBLE);
            }
        }, 5000);
    }

    /**
     * Must run after onCreateView, because emptyInfoText is used without a null check. For
     * example, a list of size 0 makes the message VISIBLE and size 3 makes it GONE. The same list
     * is handed to the adapter, so tap positions index what the adapter was given.
     */
    public void setCodes(ArrayList<String> codes) {
        if (codes.size() > 0) {
            emptyInfoText.setVisibility(View.GONE);
        } else {
            emptyInfoText.setVisibility(View.VISIBLE);
        }
        this.codes = codes;
        if (adapter != null) {
            adapter.setCodes(this.codes);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_active, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onRefresh() {
        // The spinner is cleared as soon as rescan() returns, so it stays visible only while that
        // call runs on this thread. The diagnostics flag is set before the rescan is requested.
        swipeRefresh.setRefreshing(true);
        BaseActivity.setDiagnosticsActive(true);
        Toast.makeText(getActivity(), getResources().getString(R.string.reconnecting), Toast.LENGTH_LONG).show();
        ((DiagnosticsActivity) getActivity()).rescan();
        swipeRefresh.setRefreshing(false);
    }
}
