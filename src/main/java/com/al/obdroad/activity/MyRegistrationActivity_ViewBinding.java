/*
 * Assigns the tvHelper field of MyRegistrationActivity from the tv_helper view when
 * ButterKnife.bind runs. The required lookup fails if the view is missing, and unbind releases
 * nothing.
 */
package com.al.obdroad.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.al.ediag.R;

public class MyRegistrationActivity_ViewBinding implements Unbinder {

    public MyRegistrationActivity_ViewBinding(MyRegistrationActivity target, View source) {
        target.tvHelper = Utils.findRequiredViewAsType(source, R.id.tv_helper, "field 'tvHelper'", TextView.class);
    }

    @Override
    public void unbind() {

    }
}
