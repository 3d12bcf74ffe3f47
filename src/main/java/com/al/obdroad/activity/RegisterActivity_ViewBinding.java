/*
 * Finds RegisterActivity's two country spinners by id in the given view and writes each straight
 * into the activity's field; a missing view or a wrong type makes the lookup fail. unbind releases
 * nothing.
 */
package com.al.obdroad.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.al.ediag.R;
import com.jaredrummler.materialspinner.MaterialSpinner;

public class RegisterActivity_ViewBinding implements Unbinder {

    public RegisterActivity_ViewBinding(RegisterActivity target, View source) {
        target.spnDealerCountry = Utils.findRequiredViewAsType(source, R.id.spn_dealer_country, "field 'spnDealerCountry'",
                MaterialSpinner.class);
        target.spnMechCountry = Utils.findRequiredViewAsType(source, R.id.spn_mech_country, "field 'spnMechCountry'",
                MaterialSpinner.class);
    }

    @Override
    public void unbind() {

    }
}
