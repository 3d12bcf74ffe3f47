package com.al.obdroad.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.model.SettingsDto;

import java.util.ArrayList;

/**
 * adapter class implementation for settings recycler view
 */

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder> {

    private ArrayList<SettingsDto> items;

    /**
     * constructor
     * @param items  ArrayList object of SettingsDto
     */


    public SettingsAdapter(ArrayList<SettingsDto> items) {
        this.items = items;

    }

    /**
     *binds every items data to views
     * @param holder
     * @param i
     */
    @Override
    public void onBindViewHolder(SettingsViewHolder holder, int i) {

        // getDrawable must return a drawable resource id; an id that is not a drawable throws
        // here.
        holder.iconView.setImageResource(items.get(i).getDrawable());
        // The name is set after the icon, from the same entry.
        holder.nameView.setText(items.get(i).getName());
    }

    /**
     * gives no:of items
     * @return   total count
     */

    @Override
    public int getItemCount() {
        // The count follows the list passed in, so changes to that list need a notify call to
        // show.
        return items.size();
    }

    /**
     * creates view for every items
     * @param viewGroup
     * @param i
     * @return              view
     */
    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Inflated without attaching; the RecyclerView adds the view itself.
        View view = inflater.inflate(R.layout.item_settings, viewGroup, false);
        return new SettingsViewHolder(view);
    }

    /**
     * view holder for every views
     */

    protected static class SettingsViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameView;

        public SettingsViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.imv_setting);
            nameView = itemView.findViewById(R.id.tv_settings_name);
        }
    }
}
