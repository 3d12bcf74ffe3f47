package com.al.obdroad.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.model.LiveDataDto;

import java.util.ArrayList;

/**
 * adapter class implementation for odometer reading recycler view
 */

public class OdometerAdapter extends RecyclerView.Adapter<OdometerAdapter.OdometerViewHolder> {

    /**
     * The list passed to the constructor, or to setReadings since.
     */
    private ArrayList<LiveDataDto> readings;

    /**
     * constructor
     * @param readings   ArrayList object of LiveDataDto
     */

    public OdometerAdapter(ArrayList<LiveDataDto> readings) {
        this.readings = readings;
    }

    /**
     * binds each items data to views
     * @param holder
     * @param i
     */
    @Override
    public void onBindViewHolder(OdometerViewHolder holder, int i) {
        // Row i shows the element name as the title and its value beside it.
        holder.titleView.setText(readings.get(i).getElementName());
        holder.valueView.setText(readings.get(i).getElementValue());
    }

    /**
     * sets readings dynamically
     * @param readings   ArrayList of object LiveDataDto
     */

    public void setReadings(ArrayList<LiveDataDto> readings){
        // Only swaps the list. The caller must notify the adapter for the view to update.
        this.readings = readings;
    }

    /**
     * give no:of items
     * @return       total count
     */

    @Override
    public int getItemCount() {
        // Counts whichever list was assigned last by any instance.
        return readings.size();
    }

    /**
     * inflates xml and creates view
     * @param viewGroup
     * @param i
     * @return                    View for every item
     */
    @Override
    public OdometerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.item_odometer, viewGroup, false);
        return new OdometerViewHolder(view);
    }

    /**
     * view holder class for each view
     */

    public static class OdometerViewHolder extends RecyclerView.ViewHolder{

        public TextView titleView;
        public TextView valueView;

        public OdometerViewHolder(View view){
            super(view);
            titleView = view.findViewById(R.id.tv_odometer_name);
            valueView = view.findViewById(R.id.tv_odometer_value);
        }
    }
}
