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
 * adapter class implementation of live data recycler view
 */

public class LiveDataAdapter extends RecyclerView.Adapter<LiveDataAdapter.LiveDataViewHolder> {

    private ArrayList<LiveDataDto> items;

    /**
     * constructor
     * @param items      Object of LiveDataDto
     */

    public LiveDataAdapter(ArrayList<LiveDataDto> items) {
        // Kept by reference; changes to the caller's list show after the view is notified.
        this.items = items;

    }

    /**
     * binds every item to its views
     * @param holder
     * @param i
     */

    @Override
    public void onBindViewHolder(LiveDataViewHolder holder, int i) {
        // Row i shows the name and value of the i-th entry.
        holder.nameView.setText(items.get(i).getElementName());
        holder.valueView.setText(items.get(i).getElementValue());
    }

    /**
     * sets items dynamically
     * @param items        ArrayList of LiveDataDto
     */

    public void setItems(ArrayList<LiveDataDto> items){
        // Only swaps the list. The caller must notify the adapter, or the view keeps showing the
        // old rows.
        this.items = items;
    }

    /**
     * gives no:of items
     * @return             total number of items
     */

    @Override
    public int getItemCount() {
        // An empty list shows no rows; a null list throws here.
        return items.size();
    }

    /**
     * creates an inflater for each items
     * @param viewGroup
     * @param i
     * @return               view object
     */

    @Override
    public LiveDataViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.item_live_data, viewGroup, false);
        return new LiveDataViewHolder(view);
    }

    /**
     * creates view holder for each item
     */

    protected static class LiveDataViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView, valueView;

        public LiveDataViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_element_name);
            valueView = itemView.findViewById(R.id.tv_element_value);
        }
    }
}
