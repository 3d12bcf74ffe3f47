/*
 * Shows live readings as a list, starting with the rows from
 * ObdManager.buildInjectionLiveDataList, and refreshes it on each "event_pref" local broadcast
 * while resumed. The device type saved under "bluetooth_device_type" picks the source of each
 * refresh: for "Dawnlaw" it copies name and value pairs from ObdManager.liveDataList, and for any
 * other type it builds rows from ObdManager.commandDetails with numeric results formatted to two
 * decimals plus their unit. Either way a broadcast is ignored when the source size differs from
 * the adapter's row count. The progress bar and adapter are static, so the static show and hide
 * methods reach the views created last.
 */
package com.al.obdroad.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.al.ediag.R;
import com.al.obdroad.AldaApplication;
import com.al.obdroad.adapter.LiveDataAdapter;
import com.al.obdroad.common.DividerDecoration;
import com.al.obdroad.model.CommandDetails;
import com.al.obdroad.model.LiveDataDto;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ObdManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * A simple {@link Fragment} subclass.
 */
public class PreferenceFragment extends Fragment {

    private RecyclerView recyclerView;
    private static MaterialProgressBar progressBar;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Static and replaced on each initViews call, so all instances share the adapter created last.
     */
    private static LiveDataAdapter adapter;
    /**
     * Set once per view creation by loadDeviceType; later changes to the preference are seen only
     * after the view is recreated.
     */
    private boolean dawnlawDevice;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.rv_pref_type);
        progressBar = view.findViewById(R.id.fm_loading_bar);
        progressBar.bringToFront();

        recyclerView.addItemDecoration(new DividerDecoration(getActivity(),
                getActivity().getResources().getDrawable(R.drawable.divider_live_data)));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The row count of this initial list is the size later broadcasts must match before any
        // update is applied.
        adapter = new LiveDataAdapter(new ObdManager().buildInjectionLiveDataList());
        recyclerView.setAdapter(adapter);
    }

    private BroadcastReceiver prefReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                if (!dawnlawDevice) {
                    // Without an adapter this branch ignores the broadcast entirely.
                    if (adapter != null) {
                        int currentItems = adapter.getItemCount();
                        if (ObdManager.commandDetails.size() != currentItems) return; // skip until the sizes match

                        ArrayList<LiveDataDto> liveDataList = new ArrayList<>();
                        DecimalFormat df = new DecimalFormat("##.00");

                        for (CommandDetails detail : ObdManager.commandDetails) {
                            LiveDataDto temp = new LiveDataDto();
                            temp.setElementName(detail.getDesc());
                            // A result of "3.5" with unit "bar" shows as "3.50 bar". A non-numeric
                            // result is shown as received, so the other rows still update.
                            String result;
                            try {
                                result = df.format(Double.parseDouble(detail.getResult()));
                            } catch (NumberFormatException e) {
                                result = detail.getResult();
                            }
                            // A missing unit still leaves a trailing space and the text "null"
                            // after the value.
                            temp.setElementValue(result + " " + detail.getDisUnit());

                            liveDataList.add(temp);
                        }

                        hideProgressBar();
                        adapter.setItems(liveDataList);
                        // The size check guarantees an unchanged row count, so a range change over
                        // all rows is enough here.
                        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    }
                } else {
                    if (adapter != null) {
                        int currentItems = adapter.getItemCount();
                        // Here a null adapter only skips the size check; the later setItems call
                        // then throws and the outer catch prints it.
                        if (ObdManager.liveDataList.size() != currentItems) return; // skip until the sizes match
                    }

                    ArrayList<LiveDataDto> liveDataList = new ArrayList<>();

                    for (LiveDataDto dto : ObdManager.liveDataList) {
                        LiveDataDto temp = new LiveDataDto();
                        temp.setElementName(dto.getElementName());
                        temp.setElementValue(dto.getElementValue());

                        liveDataList.add(temp);
                    }

                    hideProgressBar();
                    adapter.setItems(liveDataList);
                    adapter.notifyDataSetChanged();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private void loadDeviceType() {
        // A missing preference counts as "Dawnlaw". The comparison is exact and case-sensitive, so
        // "dawnlaw" selects the other branch.
        String type = SharedPrefs.getString(AldaApplication.getInstance(), "bluetooth_device_type", "Dawnlaw");
        dawnlawDevice = type.equals("Dawnlaw");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pref, container, false);
        initViews(view);
        // Runs before onResume registers prefReceiver, so the first broadcast already sees the
        // device type.
        loadDeviceType();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(prefReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(prefReceiver, new IntentFilter("event_pref"));
    }

    /**
     * Posts through the main-looper handler so callers on any thread can show the bar.
     */
    public static void showProgressBar() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Touches the view directly, so it must be called on the main thread, as prefReceiver does.
     */
    public static void hideProgressBar() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }
}
