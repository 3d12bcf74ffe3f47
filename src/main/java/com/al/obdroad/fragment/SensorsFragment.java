/*
 * Shows a list of sensor rows, first filled with placeholder rows from ObdManager and then
 * refreshed whenever a local "event_sensors" broadcast arrives while the fragment is resumed. The
 * receiver copies values from one of ObdManager's static lists, chosen by the stored Bluetooth
 * device type read in onCreateView, into new row objects and gives them to the adapter. The
 * adapter and progress bar are static, so the static showProgress and hideProgress work without a
 * fragment reference and act on whichever view was bound last.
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

public class SensorsFragment extends Fragment {
    private RecyclerView sensorList;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Static; each bindViews replaces it with a new adapter for the newest view.
     */
    private static LiveDataAdapter adapter;
    private static MaterialProgressBar progressBar;

    /**
     * True when the stored device type equals the default value; decides which static ObdManager
     * list the receiver reads.
     */
    private boolean dawnlawDevice;

    private ArrayList<CommandDetails> commandDetails = new ArrayList<>();

    public SensorsFragment() {
    }

    private void bindViews(View view) {
        sensorList = view.findViewById(R.id.rv_sensors_type);
        progressBar = view.findViewById(R.id.fm_loading_bar);
        // Raised above the list so the bar stays visible over the rows.
        progressBar.bringToFront();
        sensorList.addItemDecoration(new DividerDecoration(getActivity(),
                getActivity().getResources().getDrawable(R.drawable.divider_live_data)));
        sensorList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());

        sensorList.setLayoutManager(layoutManager);
        sensorList.setItemAnimator(new DefaultItemAnimator());

        ObdManager manager = new ObdManager();
        ArrayList<LiveDataDto> placeholderRows = manager.buildSensorLiveDataList();
        // The placeholder rows fix the adapter's row count, which the receiver later requires each
        // incoming batch to match.
        adapter = new LiveDataAdapter(placeholderRows);
        sensorList.setAdapter(adapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sensor, container, false);
        bindViews(rootView);
        readDeviceType();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Register and unregister of the same receiver object are paired across onResume and
        // onPause, so updates reach this fragment only while it is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("event_sensors"));
    }

    private void readDeviceType() {
        // Falls back to the default type when nothing is stored, so a fresh install takes the
        // liveDataList branch of the receiver.
        String deviceType = SharedPrefs.getString(AldaApplication.getInstance(), "bluetooth_device_type", "Dawnlaw");
        dawnlawDevice = deviceType.equals("Dawnlaw");
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent i) {
            try {
                if (!dawnlawDevice) {
                    if (adapter == null) return;
                    int resultCount = ObdManager.commandDetails.size();
                    int adapterSize = adapter.getItemCount();
                    // A batch whose size differs from the adapter's row count is skipped, so
                    // values are never shifted onto the wrong rows.
                    if (resultCount != adapterSize) {
                        return;
                    }
                    ArrayList<LiveDataDto> liveDataList = new ArrayList<>();
                    // Formats with exactly two decimals: "3.14159" becomes "3.14", "12" becomes
                    // "12.00", and since no integer digit is required, "0.5" becomes ".50".
                    DecimalFormat df = new DecimalFormat("##.00");
                    for (CommandDetails cmd : ObdManager.commandDetails) {
                        LiveDataDto liveDataDto = new LiveDataDto();
                        liveDataDto.setElementName(cmd.getDesc());
                        // A result that is not numeric, such as an adapter's error text, is
                        // shown as received, so the other rows still update.
                        String convertedResult;
                        try {
                            convertedResult = df.format(Double.parseDouble(cmd.getResult()));
                        } catch (NumberFormatException e) {
                            convertedResult = cmd.getResult();
                        }
                        // Example: result "42" with unit "km/h" is shown as "42.00 km/h".
                        String resultWithDisUnit = convertedResult + " " + cmd.getDisUnit();
                        liveDataDto.setElementValue(resultWithDisUnit);
                        liveDataList.add(liveDataDto);
                    }
                    progressBar.setVisibility(View.GONE);
                    adapter.setItems(liveDataList);
                    // A range change over the full size is enough, because the size check above
                    // guarantees the row count is unchanged.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                } else {
                    // Same size guard as the other branch, measured against
                    // ObdManager.liveDataList.
                    if (adapter != null && ObdManager.liveDataList.size() != adapter.getItemCount()) {
                        return;
                    }
                    ArrayList<LiveDataDto> temp = new ArrayList<>();
                    for (LiveDataDto liveDataDto : ObdManager.liveDataList) {
                        // Rows are copied field by field so the adapter holds its own objects
                        // rather than those in the shared static list.
                        LiveDataDto clone = new LiveDataDto();
                        clone.setElementName(liveDataDto.getElementName());
                        clone.setElementValue(liveDataDto.getElementValue());
                        temp.add(clone);
                    }
                    hideProgress();
                    adapter.setItems(temp);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Bound to the main looper so showProgress can be called from any thread and still change the
     * view on the UI thread.
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Changes the view directly, so callers must already be on the main thread, as the receiver is
     * when LocalBroadcastManager delivers to it.
     */
    public static void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    public static void showProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }
        });
    }
}
