/*
 * Binds the country spinner of LoginEdiagnosActivity. It finds the required view, casts it into
 * spnSlctCountry and routes its clicks to onViewClicked. The lookup fails if the layout lacks the
 * view, and unbind releases nothing.
 */
package com.al.obdroad.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.al.ediag.R;
import com.jaredrummler.materialspinner.MaterialSpinner;

public class LoginEdiagnosActivity_ViewBinding implements Unbinder {

    public LoginEdiagnosActivity_ViewBinding(final LoginEdiagnosActivity target, View source) {

        View view;

        view = Utils.findRequiredView(source, R.id.spn_slct_country, "field 'spnSlctCountry' and method 'onViewClicked'");
        target.spnSlctCountry = Utils.castView(view, R.id.spn_slct_country, "field 'spnSlctCountry'", MaterialSpinner.class);

        // The debouncing listener drops further clicks until the next main-thread frame, so rapid
        // taps call onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked();
            }
        });
    }

    @Override
    public void unbind() {

    }
}
