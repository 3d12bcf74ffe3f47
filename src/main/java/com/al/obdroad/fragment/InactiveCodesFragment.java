/*
 * Lists the inactive trouble codes with row dividers, in the same pattern as ActiveCodesFragment.
 * setCodes replaces the list, toggles the empty message and refreshes the adapter once it exists.
 * Unlike the active list, every tap opens DTCActivity whatever ECU is selected, and no delayed
 * hint is shown. A swipe asks the host DiagnosticsActivity to rescan and shows a reconnecting
 * toast.
 */
package com.al.obdroad.fragment;

import android.content.Intent;
import android.os.Bundle;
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
import com.al.obdroad.common.DividerDecoration;
import com.al.obdroad.common.RecyclerViewEmptySupport;
import com.al.obdroad.listener.RecyclerItemClickListener;

import java.util.ArrayList;

public class InactiveCodesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private TextView emptyInfoText;
    private SwipeRefreshLayout swipeRefresh;
    private TroubleCodeAdapter adapter;
    /**
     * Starts empty so the adapter has a list before any codes arrive. It is replaced by setCodes
     * and read by item taps.
     */
    private ArrayList<String> codes = new ArrayList<>();

    /**
     * codeList stays local because later updates go through the adapter field, and taps read the
     * codes field directly.
     */
    private void initViews(View view) {
        RecyclerViewEmptySupport codeList = view.findViewById(R.id.rv_inactive_codes);
        emptyInfoText = view.findViewById(R.id.tv_inactive_empty_info_in_err);
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(this);
        codeList.addItemDecoration(new DividerDecoration(getActivity(), getActivity().getResources().getDrawable(R.drawable.divider)));
        codeList.setHasFixedSize(true);
        codeList.setLayoutManager(new LinearLayoutManager(getActivity()));
        codeList.setItemAnimator(new DefaultItemAnimator());
        emptyInfoText.setVisibility(View.GONE);
        codeList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), codeList, new RecyclerItemClickListener.OnItemClickListener() {

            // Every tap opens the detail screen, with position indexing the codes list last passed
            // to setCodes.
            @Override
            public void onItemClick(View view, int position) {
                openDtcDetail(codes.get(position));
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        }));
        adapter = new TroubleCodeAdapter(codes);
        codeList.setAdapter(adapter);
    }

    /**
     * Uses the extra key "tcode", the same key ActiveCodesFragment passes to DTCActivity.
     */
    private void openDtcDetail(String code) {
        Intent intent = new Intent(getActivity(), DTCActivity.class);
        intent.putExtra("tcode", code);
        startActivity(intent);
    }

    /**
     * Must be called after onCreateView, because emptyInfoText is dereferenced unconditionally.
     * Before initViews runs, only the field is replaced, and the adapter is later built from it.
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
        View view = inflater.inflate(R.layout.fragment_inactive, container, false);
        initViews(view);
        return view;
    }

    /**
     * Here rescan() is requested before the toast is shown. The spinner is switched off right
     * after, so it lasts only while rescan() runs on this thread.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        BaseActivity.setDiagnosticsActive(true);
        ((DiagnosticsActivity) getActivity()).rescan();
        Toast.makeText(getActivity(), getResources().getString(R.string.reconnecting), Toast.LENGTH_LONG).show();
        swipeRefresh.setRefreshing(false);
    }
}
