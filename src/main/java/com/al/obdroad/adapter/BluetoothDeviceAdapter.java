package com.al.obdroad.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.model.BluetoothDto;
import com.al.obdroad.services.RestResponseHandler;

import java.util.ArrayList;

/**
 * adapter class implementation for devices recycler view
 */

public class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.BluetoothViewHolder> {

    /**
     * Static, but each new adapter starts with no selection until a flagged device is bound.
     */
    private ArrayList<BluetoothDto> devices;
    private static RadioButton selectedButton;
    private static int selectedPosition;

    /**
     * constructor
     * @param devices    list of available devices
     */

    public BluetoothDeviceAdapter(ArrayList<BluetoothDto> devices) {
        // The list is kept by reference, so selection flags set here are written into the caller's
        // list.
        this.devices = devices;
        selectedButton = null;
        selectedPosition = -1;
    }

    /**
     * binds every item to its views
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(BluetoothViewHolder holder, final int position) {

        holder.nameView.setText(devices.get(position).getBluetoothName());
        holder.addressView.setText(devices.get(position).getBluetoothAddress());

        // The selection comes from each device's own flag, so a rebound row shows the right state
        // even after its holder is recycled.
        boolean isSelected = devices.get(position).isSelected();
        holder.radioButton.setChecked(isSelected);
        // Stores the position bound now, so the click listener reads this row's index and not one
        // captured by a recycled holder.
        holder.radioButton.setTag(position);

        if (isSelected) {
            selectedButton = holder.radioButton;
            selectedPosition = position;
        }

        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RadioButton radioButton = (RadioButton) view;
                int index = (Integer) radioButton.getTag();
                // A click on the row that is already selected changes nothing.
                if (index == selectedPosition) {
                    return;
                }
                if (radioButton.isChecked()) {
                    // Unchecks the previous button and clears its device flag, so only one device
                    // is ever flagged as selected.
                    if (selectedButton != null) {
                        selectedButton.setChecked(false);
                        devices.get(selectedPosition).setSelected(false);
                    }
                    selectedButton = radioButton;
                    selectedPosition = index;
                } else {
                    selectedButton = null;
                }
                // The clicked device's address is passed as the auth token whether the button
                // ended checked or unchecked.
                RestResponseHandler.setAuthToken(devices.get(index).getBluetoothAddress());
                devices.get(index).setSelected(radioButton.isChecked());

            }
        });
    }

    /**
     * gives count of available devices
     * @return        no:of devices
     */

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * creates view for every device
     * @param viewGroup
     * @param viewType
     * @return             view for each device
     */

    @Override
    public BluetoothViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.item_bluetooth, viewGroup, false);
        return new BluetoothViewHolder(view);
    }

    /**
     * view holder class for caching view and its components
     */

    protected static class BluetoothViewHolder extends RecyclerView.ViewHolder {

        /**
         * Cached once per holder, so binding does no view lookups.
         */
        private TextView nameView, addressView;
        private RadioButton radioButton;

        public BluetoothViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_bluetooth_name);
            radioButton = view.findViewById(R.id.rd_bluetooth);
            addressView = view.findViewById(R.id.tv_bt_address);
        }
    }

}
