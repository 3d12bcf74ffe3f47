/*
 * Shows nine engine readings as a list that refreshes from ObdManager.liveDataList on each
 * "event_odo" local broadcast, and opens a gauge dialog for a row once that row has a value. A tap
 * stores the row in selectedIndex and a request code in pendingCommand, then asks LiveDataActivity
 * to start its scheduler. The static pollRunnable reads those two fields and either runs a command
 * set through the shared ObdManager or sends one fixed request through
 * BaseActivity.activeInstance, depending on LiveDataActivity.dawnlaw. Replies for the open dialog
 * arrive as "event_gauge" broadcasts. Receivers live from onResume to onPause, and closing the
 * dialog stops the scheduler, rebuilds the list and restarts health polling.
 */
package com.al.obdroad.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.AldaApplication;
import com.al.obdroad.activity.BaseActivity;
import com.al.obdroad.activity.LiveDataActivity;
import com.al.obdroad.adapter.OdometerAdapter;
import com.al.obdroad.common.DividerDecoration;
import com.al.obdroad.common.SpeedometerGauge;
import com.al.obdroad.listener.RecyclerItemClickListener;
import com.al.obdroad.model.LiveDataDto;
import com.al.obdroad.services.ObdManager;
import com.github.anastr.speedviewlib.SpeedView;
import com.github.anastr.speedviewlib.components.indicators.ImageIndicator;

import java.text.DecimalFormat;
import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * A simple {@link Fragment} subclass.
 */
public class OdometerFragment extends Fragment{

    private static final String TAG = OdometerFragment.class.getCanonicalName();

    private SpeedView speedView;
    /**
     * Static so the static showProgressBar and hideProgressBar can reach it; each initViews call
     * overwrites it with the bar from the newest inflated layout.
     */
    private static MaterialProgressBar progressBar;
    /**
     * Refilled by setupAdapter with one blank LiveDataDto per displayed row, so it holds 9 entries
     * after each rebuild.
     */
    private ArrayList<LiveDataDto> liveDataList = new ArrayList<>();
    private OdometerAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * These point into the gauge dialog opened last, are set by showGaugeDialog and are read by
     * gaugeReceiver. Before any dialog opens they are null, and gaugeReceiver's first access
     * throws, which its catch prints.
     */
    private TextView nameText, valueText, unitText;
    /**
     * Gauge inside the open dialog, moved by gaugeReceiver; speedView below is a separate gauge in
     * the fragment layout.
     */
    private SpeedView dialogGauge;

    /**
     * One ObdManager shared by all instances of this fragment, because pollRunnable is static and
     * has no fragment to hold one.
     */
    private static final ObdManager dataService = new ObdManager();
    /**
     * selectedIndex is the tapped row and pendingCommand its request code (4 to 12); -1 in both
     * means nothing is selected. They are static so pollRunnable can read them.
     */
    private static int selectedIndex = -1, pendingCommand = -1;

    /**
     * Public and static so code outside this fragment can run it. The two branches differ in
     * guarding: the socket branch checks both selection fields, while the other relies on
     * sendPidCommand ignoring unknown codes.
     */
    public static Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                if (!LiveDataActivity.dawnlaw) {
                    // The command set runs only when connectSocket reports success and a row is
                    // selected; otherwise this run does nothing.
                    if (dataService.connectSocket()) {
                        if (selectedIndex != -1 && pendingCommand != -1) {
                            dataService.runCommandSet(pendingCommand);
                        }
                    }
                } else {
                    if (LiveDataActivity.active) {
                        LiveDataActivity.active = false;
                    }
                    // No selection check is needed here: with pendingCommand at -1, sendPidCommand
                    // hits its default branch and sends nothing.
                    sendPidCommand(pendingCommand);
                }


            } catch (Exception ex) {
                // Any exception from connecting or sending is printed and swallowed, so run()
                // itself never throws.
                ex.printStackTrace();
            }
        }
    };

    /**
     * Bound to the main looper so showProgressBar can be called from any thread and still touch
     * the view on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public OdometerFragment() {
    }

    /**
     * Copies each entry's name and value from the shared ObdManager.liveDataList into new DTOs,
     * then hands the copies to the adapter.
     */
    private BroadcastReceiver odometerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (adapter != null) {
                    // With 9 rows in the adapter, a broadcast while the shared list holds 12
                    // entries is ignored; only a 9-entry list replaces the rows.
                    int currentItems = adapter.getItemCount();
                    if (ObdManager.liveDataList.size() != currentItems) return; // skip until the sizes match
                }

                // Local list that shadows the field of the same name; only this copy reaches the
                // adapter.
                ArrayList<LiveDataDto> liveDataList = new ArrayList<>();

                for (LiveDataDto dto : ObdManager.liveDataList) {
                    LiveDataDto temp = new LiveDataDto();
                    temp.setElementName(dto.getElementName());
                    temp.setElementValue(dto.getElementValue());

                    liveDataList.add(temp);
                }

                // The first accepted update also removes the loading bar shown by initViews.
                hideLoading();
                adapter.setReadings(liveDataList);
                adapter.notifyDataSetChanged();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };


    /**
     * Updates the open dialog when a broadcast carries its reading, using the extras "odo_desc",
     * "odo_value" and "odo_unit".
     */
    private BroadcastReceiver gaugeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String name = intent.getStringExtra("odo_desc");
                // Compared ignoring case because showGaugeDialog stores the name upper-cased, so
                // "Vehicle speed" matches "VEHICLE SPEED". Broadcasts for other readings are
                // dropped.
                if (!name.equalsIgnoreCase(nameText.getText().toString()))
                    return;

                String val = intent.getStringExtra("odo_value");
                String unit = intent.getStringExtra("odo_unit");

                // Two fixed decimals with optional integer digits: 3.5 shows as "3.50" and 0.5 as
                // ".50".
                DecimalFormat df = new DecimalFormat("##.00");

                // A null or non-numeric value throws here, and the catch leaves the dialog showing
                // its previous value.
                double dval = Double.parseDouble(val);
                valueText.setText(df.format(dval));
                unitText.setText(unit);

                // Zero or negative readings park the needle at 0, so -2 moves it to 0 and 85.3
                // moves it to 85.3, each over 1000 ms.
                if (dval <= 0) dialogGauge.speedTo(0f, 1000L);
                else dialogGauge.speedTo(Float.parseFloat(val), 1000L);

                hideLoading();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Builds the list, its tap handling and the loading bar; setupAdapter at the end needs
     * recyclerView assigned first, because it calls setAdapter on it.
     */
    private void initViews(View view) {
        int screenWidth = getDisplayWidth();
        recyclerView = view.findViewById(R.id.rv_odometer_type);
        // Brought to the front and shown so it stays visible above the list until the first
        // accepted broadcast hides it.
        progressBar = view.findViewById(R.id.fm_loading_bar);
        progressBar.bringToFront();
        showProgressBar();
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), getActivity().getResources().getDrawable(R.drawable.divider_live_data)));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        setupAdapter();

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        TextView textView = recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_odometer_value);
                        // A row still showing the "-" placeholder has no value yet, so tapping it
                        // opens nothing and leaves polling as it is.
                        if (textView.getText().toString().equals("-"))
                            return;

                        OdometerFragment.this.hideLoading();

                        ((LiveDataActivity)getActivity()).stopPolling();

                        selectedIndex = position;

                        // positions follow the list built in setupAdapter()
                        switch (position) {
                            // Arguments are name, gauge minimum, maximum, tick count, unit and the
                            // row's current text. Row 0, for example, opens a 0 to 220 kmph gauge
                            // with 12 ticks and queues code 5. Rows 0 to 8 map to codes 5, 12, 6,
                            // 4, 7, 8, 9, 10 and 11.
                            case 0:
                                showGaugeDialog("Vehicle speed", 0, 220, 12, "kmph", textView.getText().toString());
                                requestVehicleSpeed();
                                break;
                            case 1:
                                showGaugeDialog("Engine speed", 0, 10, 10, "rpm", textView.getText().toString());
                                requestEngineSpeed();
                                break;
                            case 2:
                                showGaugeDialog("Accelerator pedal position", 0, 100, 6, "%", textView.getText().toString());
                                requestAcceleratorPosition();
                                break;
                            case 3:
                                showGaugeDialog("Intake boost pressure", 0, 5, 5, "bar", textView.getText().toString());
                                requestBoostPressure();
                                break;
                            case 4:
                                showGaugeDialog("Atmospheric pressure", 0, 5, 5, "bar", textView.getText().toString());
                                requestAtmosphericPressure();
                                break;
                            case 5:
                                showGaugeDialog("Engine coolant temperature", 0, 120, 12, "celsius", textView.getText().toString());
                                requestCoolantTemperature();
                                break;
                            case 6:
                                showGaugeDialog("Engine oil temperature", 0, 160, 16, "celsius", textView.getText().toString());
                                requestOilTemperature();
                                break;
                            case 7:
                                showGaugeDialog("Intake boost temperature", 0, 160, 16, "celsius", textView.getText().toString());
                                requestBoostTemperature();
                                break;
                            case 8:
                                showGaugeDialog("Engine oil pressure", 0, 8, 8, "bar", textView.getText().toString());
                                requestOilPressure();
                                break;
                        }
                    }

                    @Override
                    public void onItemLongPress(View view, int position) {
                    }
                })
        );

        speedView = view.findViewById(R.id.speedometer);

        SpeedometerGauge gaugeEngineSpeed = view.findViewById(R.id.engine_speed);
        SpeedometerGauge gaugeAcceleratorPedalPosition = view.findViewById(R.id.accelerator_pedal_value);
        SpeedometerGauge gaugeBoostPressure = view.findViewById(R.id.boost_pressure);
        SpeedometerGauge gaugeAtmosphericPressure = view.findViewById(R.id.atmospheric_pressure);
        SpeedometerGauge gaugeCoolantTemperature = view.findViewById(R.id.coolant_temp);
        SpeedometerGauge gaugeOilTemperature = view.findViewById(R.id.oil_temp);
        SpeedometerGauge gaugeBoostLevelTemperature = view.findViewById(R.id.boost_temp);
        SpeedometerGauge gaugeOilPressure = view.findViewById(R.id.oil_pressure);
        SpeedometerGauge gaugeBatteryVoltage = view.findViewById(R.id.battery_voltage);

        // This gauge from the layout stays hidden; readings for a single row appear only in the
        // dialog gauge.
        speedView.setVisibility(View.GONE);
    }

    /**
     * Delegates to the static hideProgressBar, which touches the view directly and so must run on
     * the main thread.
     */
    private void hideLoading() {
        hideProgressBar();
    }

    private void showGaugeDialog(String name, int min, int max, int ticks, String unit, String desc) {
        // The "-" placeholder means no value, so no dialog opens.
        if (desc.equals("-")) return;

        // Keeps only digits, dots and minus signs: "85.30 kmph" becomes "85.30" and then 85.3.
        // Text that leaves nothing parsable throws NumberFormatException out of this method before
        // any dialog exists.
        float displayValue = Float.parseFloat(desc.replaceAll("[^0-9.-]",""));

        ((LiveDataActivity)getActivity()).setHealthPolling(false);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialouge_show_guage);

        // The shared fields are pointed at this dialog's views, so gaugeReceiver updates the
        // dialog opened last.
        nameText = dialog.findViewById(R.id.tv_odo_name);
        ImageView closeImage = dialog.findViewById(R.id.imv_odo_close);
        valueText = dialog.findViewById(R.id.tv_odo_value);
        // Starts with the unformatted float, such as "85.3"; the first matching broadcast replaces
        // it with two decimals.
        valueText.setText("" + displayValue);

        unitText = dialog.findViewById(R.id.tv_odo_unit);
        dialogGauge = dialog.findViewById(R.id.gauge_view);

        // Upper-cased, which is why gaugeReceiver compares names ignoring case.
        nameText.setText(name.toUpperCase());
        unitText.setText(unit);

        dialogGauge.setMaxSpeed(max);
        dialogGauge.setMinSpeed(min);
        // The needle starts at the value the list already showed, before any reply arrives.
        dialogGauge.setSpeedAt(displayValue);
        dialogGauge.setWithTremble(false);
        dialogGauge.setUnitUnderSpeedText(true);
        dialogGauge.setTickRotation(true);
        dialogGauge.setTickNumber(ticks);
        dialogGauge.setTextSize(18f);


        // Colors for the gauge's low, medium and high ranges.
        dialogGauge.setLowSpeedColor(ContextCompat.getColor(getActivity(), R.color.c_material_green_500));
        dialogGauge.setMediumSpeedColor(ContextCompat.getColor(getActivity(), R.color.c_material_amber_500));
        dialogGauge.setHighSpeedColor(ContextCompat.getColor(getActivity(), R.color.c_material_red_500));

        dialogGauge.setCenterCircleColor(ContextCompat.getColor(getActivity(), R.color.color_transparent));
        ImageIndicator needle = new ImageIndicator(AldaApplication.getInstance(), R.drawable.gauge_needle);

        dialogGauge.setIndicator(needle);

        // setting the closing event
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing here also runs the dismiss listener below, as does any other way of
                // closing the dialog.
                dialog.dismiss();
            }
        });


        // Order on close: stop the scheduler, reset the list, restart health polling.
        // selectedIndex and pendingCommand keep their values until the next tap or onPause.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.d(TAG, "Dialog dismissed....");
                LiveDataActivity.stopScheduler();
                // A new adapter with "-" in every row replaces the old one, so values reappear
                // only after the next size-matching "event_odo" broadcast.
                OdometerFragment.this.setupAdapter();
                ((LiveDataActivity)getActivity()).startHealthPolling();
            }
        });

        dialog.show();
    }

    /**
     * Width in pixels of the activity's default display, read through Display.getSize.
     */
    private int getDisplayWidth() {
        int width = 0;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;

        return width;
    }

    /**
     * Builds the nine placeholder rows in the order the tap switch expects, then installs a new
     * adapter. It is called from initViews and again each time the gauge dialog closes.
     */
    private void setupAdapter() {
        ArrayList<LiveDataDto> displayList = new ArrayList<>();

        LiveDataDto dto = new LiveDataDto();
        dto.setElementName("Vehicle speed");
        dto.setElementValue("-");
        displayList.add(dto);

        dto = new LiveDataDto();
        dto.setElementName("Engine speed");
        dto.setElementValue("-");
        displayList.add(dto);

        dto = new LiveDataDto();
        dto.setElementName("Accelerator pedal position");
        dto.setElementValue("-");
        displayList.add(dto);

        dto = new LiveDataDto();
        dto.setElementName("Intake boost pressure");
        dto.setElementValue("-");
        displayList.add(dto);

        dto = new LiveDataDto();
        dto.setElementName("Atmospheric pressure");
        dto.setElementValue("-");
        displayList.add(dto);

        dto = new LiveDataDto();
        dto.setElementName("Engine coolant temperature");
        dto.setElementValue("-");
        displayList.add(dto);

        dto = new LiveDataDto();
        dto.setElementName("Engine oil temperature");
        dto.setElementValue("-");
        displayList.add(dto);

        dto = new LiveDataDto();
        dto.setElementName("Intake boost temperature");
        dto.setElementValue("-");
        displayList.add(dto);

        dto = new LiveDataDto();
        dto.setElementName("Engine oil pressure");
        dto.setElementValue("-");
        displayList.add(dto);

        // Cleared first so repeated rebuilds keep 9 entries instead of growing by 9 on each call.
        liveDataList.clear();
        for (int i=0; i<displayList.size(); i++)
        {
            LiveDataDto item = new LiveDataDto();
            liveDataList.add(item);
        }
        // Every call creates a fresh adapter with 9 rows, which is the count odometerReceiver
        // checks incoming lists against.
        adapter = new OdometerAdapter(displayList);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Each request method stores the code sendPidCommand expects for one reading, then starts the
     * activity's scheduler, which is what pollRunnable relies on.
     */
    private void requestAcceleratorPosition() {
        pendingCommand = 6;
        LiveDataActivity.startScheduler();
    }

    private void requestAtmosphericPressure() {
        pendingCommand = 7;
        LiveDataActivity.startScheduler();
    }

    private void requestBoostPressure() {
        pendingCommand = 4;
        LiveDataActivity.startScheduler();
    }

    private void requestBoostTemperature() {
        pendingCommand = 10;
        LiveDataActivity.startScheduler();
    }

    private void requestCoolantTemperature() {
        pendingCommand = 8;
        LiveDataActivity.startScheduler();
    }

    private void requestEngineSpeed() {
        // Code 12 is the engine speed request, matching the case 12 string in sendPidCommand.
        pendingCommand = 12;
        LiveDataActivity.startScheduler();
    }

    private void requestOilPressure() {
        pendingCommand = 11;
        LiveDataActivity.startScheduler();
    }

    private void requestOilTemperature() {
        pendingCommand = 9;
        LiveDataActivity.startScheduler();
    }

    private void requestVehicleSpeed() {
        pendingCommand = 5;
        LiveDataActivity.startScheduler();
    }

    /**
     * Posts to the main handler so it works from background threads; the null check covers calls
     * made before any layout was inflated.
     */
    public static void showProgressBar()
    {
        Log.d(TAG, "showProgressBar");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Unlike showProgressBar it does not post, so callers must already be on the main thread.
     */
    public static void hideProgressBar()
    {
        Log.d(TAG, "hideProgressBar");
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    // pendingRequest is one of the codes set by the request* methods
    private static void sendPidCommand(int pendingRequest) {
        String command = null;
        switch (pendingRequest) {
            case 4:
                command = "18DA00FA21010F";
                BaseActivity.activeInstance.sendRequest(command);
                break;
            case 5:
                command = "18DA00FA210026";
                BaseActivity.activeInstance.sendRequest(command);
                break;
            case 6:
                command = "18DA00FA210009";
                BaseActivity.activeInstance.sendRequest(command);
                break;
            case 7:
                command = "18DA00FA21010B";
                BaseActivity.activeInstance.sendRequest(command);
                break;
            case 8:
                command = "18DA00FA210065";
                BaseActivity.activeInstance.sendRequest(command);
                break;
            case 9:
                command = "18DA00FA210069";
                BaseActivity.activeInstance.sendRequest(command);
                break;
            case 10:
                command = "18DA00FA210112";
                BaseActivity.activeInstance.sendRequest(command);
                break;
            case 11:
                command = "18DA00FA210068";
                BaseActivity.activeInstance.sendRequest(command);
                break;
            case 12:
                command = "18DA00FA21005E";
                BaseActivity.activeInstance.sendRequest(command);
                break;
            default: return;
        }

        // Reached only after one of the nine cases has sent its request.
        BaseActivity.activeInstance.dispatchFrames(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_odometer, container, false);
        // The views must exist before initViews looks them up, so it runs on the freshly inflated
        // layout.
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Clearing the selection stops pollRunnable from sending while paused. The unregistrations
     * pair with the registrations in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Hides the bar so it is not left showing while the fragment is paused.
        hideLoading();
        selectedIndex = -1;
        pendingCommand = -1;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(odometerReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gaugeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action strings must match those used by the broadcast senders, or neither receiver
        // ever fires.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(odometerReceiver, new IntentFilter("event_odo"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gaugeReceiver, new IntentFilter("event_gauge"));
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
