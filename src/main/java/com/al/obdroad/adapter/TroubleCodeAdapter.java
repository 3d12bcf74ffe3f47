package com.al.obdroad.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.al.ediag.R;
import com.al.obdroad.AldaApplication;
import com.al.obdroad.database.MasterDataDao;
import com.al.obdroad.interfaces.RoleManagement;
import com.al.obdroad.model.MasterDataDetails;

import java.util.ArrayList;

/**
 * adapter class implementation for trouble code recycler view
 */

public class TroubleCodeAdapter extends RecyclerView.Adapter<TroubleCodeAdapter.TroubleCodeViewHolder> {

    private ArrayList<String> codes;
    private MasterDataDao repository;
    private boolean freeUser = false;

    /**
     * constructor
     * @param codes  ArrayList object of Strings
     */

    public TroubleCodeAdapter(ArrayList<String> codes){
        // One DAO per adapter, built on the application context so it does not hold an activity.
        repository = new MasterDataDao(AldaApplication.getInstance());
        this.codes = codes;

        // The role is read once, when the adapter is built. Later role changes need a new adapter.
        if (RoleManagement.getUserRole().equals("free_user")) {
            freeUser = true;
        }
    }

    /**
     * binds every item data to views
     * @param holder
     * @param i
     */
    @Override
    public void onBindViewHolder(TroubleCodeViewHolder holder, int i) {
        holder.codeView.setText(codes.get(i));
        // Looked up on every bind, on the thread that binds. The result is used without a null
        // check.
        MasterDataDetails details = repository.getMasterDetails(codes.get(i));
        holder.descriptionView.setText(details.getErrorDescription());

        // Free users never see the severity icon.
        if (freeUser) {
            holder.indicatorView.setVisibility(View.GONE);
        } else if (details.getReaction() != null) {
            // "yes", in any case, shows the main error icon. Any other value shows the warning
            // icon.
            boolean isSerious = details.getReaction().equalsIgnoreCase("yes");
            holder.indicatorView.setImageResource(isSerious? R.drawable.err_main : R.drawable.err_warning);
        } else {
            // No reaction shows no icon, not the one of the code bound before.
            holder.indicatorView.setImageDrawable(null);
        }
    }

    /**
     * sets trouble codes dynamically
     * @param codes   ArrayList of Strings
     */

    public void setCodes(ArrayList<String> codes){
        // Only swaps the list. The caller must notify the adapter for the view to update.
        this.codes = codes;
    }

    /**
     * gives no:of items
     * @return      total count of items
     */

    @Override
    public int getItemCount() {
        return codes.size();
    }

    /**
     * creates view for each item
     * @param viewGroup
     * @param i
     * @return               view of each item
     */
    @Override
    public TroubleCodeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.item_trouble_code, viewGroup, false);
        return new TroubleCodeViewHolder(view);
    }

    /**
     * view holder class for every items
     */

    public static class TroubleCodeViewHolder extends RecyclerView.ViewHolder{

        public TextView codeView;
        public TextView descriptionView;
        private ImageView indicatorView;

        public TroubleCodeViewHolder(View view){
            super(view);
            codeView = view.findViewById(R.id.tv_error_code);
            descriptionView = view.findViewById(R.id.tv_error_description);
            indicatorView = view.findViewById(R.id.imv_error_indicator);
        }
    }
}
