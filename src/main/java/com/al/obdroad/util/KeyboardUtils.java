/*
 * Hides the soft keyboard for an activity's window.
 */
package com.al.obdroad.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils
{
    public static void hideKeyboard(Activity activity)
    {
        View view = activity.getCurrentFocus();
        if (view == null)
        {
            // With nothing focused, a fresh view stands in so getWindowToken has an object to be
            // called on.
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
