package com.al.obdroad.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.model.RetrieveMechanic;

import java.util.List;

/**
 * adapter class implementation of my registrations
 */
public class  RegistrationAdapter extends RecyclerView.Adapter<RegistrationAdapter.RegistrationViewHolder> {

    /**
     * Entries may be null, and so may each field of an entry.
     */
    private List<RetrieveMechanic.Data> registrations;

    /**
     * constructor
     * @param registrations   List of RetrieveMechanic
     */
    public RegistrationAdapter(List<RetrieveMechanic.Data> registrations){
        this.registrations = registrations;
    }
    @Override
    public void onBindViewHolder(RegistrationViewHolder holder, int i) {
        RetrieveMechanic.Data item = registrations.get(i);

        // A null entry shows an empty row.
        if (item != null){
            // A null field empties its view, so a recycled row shows nothing of the entry bound
            // before.
            if (item.getMechanicName() != null) {
                holder.nameView.setText(item.getMechanicName());
            } else {
                holder.nameView.setText("");
            }
            if (item.getRole() != null) {
                holder.roleView.setText(item.getRole());
            } else {
                holder.roleView.setText("");
            }
            if (item.getMechanicMobileNumber() != null) {
                // Shown as "(<country code>) <mobile number>". Only the number is checked for
                // null.
                holder.mobileView.setText("("+item.getCountryCode()+") "+ item.getMechanicMobileNumber());
            } else {
                holder.mobileView.setText("");
            }

        } else {
            holder.nameView.setText("");
            holder.roleView.setText("");
            holder.mobileView.setText("");
        }
    }
    /**
     * counts no:of items
     * @return   total items count
     */
    @Override
    public int getItemCount() {
        // The count includes null entries, which bind to empty rows.
        return registrations.size();
    }
    @Override
    public RegistrationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without attaching; the RecyclerView adds the view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_my_registration, viewGroup, false);
        return new RegistrationViewHolder(view);
    }
    /**
     * class for caching each items view
     */
     public static class RegistrationViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView, roleView, mobileView;

        public RegistrationViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_mech_name);
            roleView = view.findViewById(R.id.tv_role);
            mobileView = view.findViewById(R.id.tv_mob_number);
        }
    }
}
