/*
 * Lists the Bluetooth devices the phone is already paired with. It does not scan for new ones.
 * Each bonded device becomes a `BluetoothDto` carrying its name and address, plus a selected flag.
 * The list is handed to `BluetoothDeviceAdapter` in a recycler view, with a divider, an animator
 * and an empty-state text view. If the phone reports no Bluetooth adapter, a toast is shown and no
 * adapter is attached.
 */
package com.al.obdroad.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.Toast;

import com.al.ediag.R;
import com.al.obdroad.adapter.BluetoothDeviceAdapter;
import com.al.obdroad.common.DividerDecoration;
import com.al.obdroad.common.RecyclerViewEmptySupport;
import com.al.obdroad.model.BluetoothDto;
import com.al.obdroad.services.RestResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothActivity extends BaseActivity {

    /**
     * Sets up the toolbar and its title.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        TextView tvToolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        tvToolbarTitle.setText(getResources().getString(R.string.title_activity_bluetooth));
        // Unlike the actuator screen, this screen shows the up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sets up the list of paired bluetooth devices.
     */
    private void initViews() {
        setupToolbar();

        // get recycler view
        RecyclerViewEmptySupport rvBluetoothDeviceList = findViewById(R.id.rv_bluetooth_list);
        // The empty-state text view is passed to the list below through `setEmptyView`.
        TextView emptyView = findViewById(R.id.tv_bluetooth_empty_info);

        // set divider line between list
        rvBluetoothDeviceList.addItemDecoration(new DividerDecoration(this, getResources().getDrawable(R.drawable.divider)));

        // make recycler view optimized by setting fixed size
        rvBluetoothDeviceList.setHasFixedSize(true);

        // set layout manager for recycler view
        rvBluetoothDeviceList.setLayoutManager(new LinearLayoutManager(this));

        // set empty view
        rvBluetoothDeviceList.setEmptyView(emptyView);

        // set default animator
        rvBluetoothDeviceList.setItemAnimator(new DefaultItemAnimator());

        // set adapter
        ArrayList<BluetoothDto> bluetoothList = new ArrayList<>();
        // `getDefaultAdapter` returns null on hardware without Bluetooth, which leads to the toast
        // branch.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter!=null) {
            // Returns only devices already bonded with the phone. No discovery is started here.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // With zero bonded devices, no adapter is set on the list.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    BluetoothDto deviceDto = new BluetoothDto();
                    deviceDto.setBluetoothAddress(device.getAddress());
                    deviceDto.setBluetoothName(device.getName());
                    // A device is marked selected only when its address string exactly equals the
                    // value returned by `RestResponseHandler.getAuthToken()`. All other devices
                    // are unselected.
                    if (RestResponseHandler.getAuthToken().equals(device.getAddress())) {
                        deviceDto.setSelected(true);
                    } else {
                        deviceDto.setSelected(false);
                    }
                    bluetoothList.add(deviceDto);
                }
                // The adapter is built once from the finished list, so it reflects the bonded
                // devices as they were when the screen was created.
                BluetoothDeviceAdapter bluetoothDeviceAdapter = new BluetoothDeviceAdapter(bluetoothList);
                rvBluetoothDeviceList.setAdapter(bluetoothDeviceAdapter);
            }
        }else {
            Toast.makeText(BluetoothActivity.this, "Unable to get bluetooth devices",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_bluetooth);
        initViews();
    }

}
