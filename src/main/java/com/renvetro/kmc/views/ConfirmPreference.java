/*
 * Preference that shows a confirmation dialog and passes the user's answer to an optional
 * OnConfirmListener.
 */
package com.renvetro.kmc.views;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class ConfirmPreference extends DialogPreference {
    private OnConfirmListener _listener = null;

    public ConfirmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The listener hears the result before DialogPreference's own close handling runs;
        // positiveResult is true only for the positive button.
        if (_listener != null) {
            _listener.onConfirm(positiveResult);
        }

        super.onDialogClosed(positiveResult);
    }

    public void setOnConfirmListener(OnConfirmListener l) {
        _listener = l;
    }

    /**
     * Both overloads forward to setDialogMessage, one with a string resource id and one with text.
     */
    public void setMessage(int resid) {
        setDialogMessage(resid);
    }

    public void setMessage(String message) {
        setDialogMessage(message);
    }

    public static interface OnConfirmListener {
        public void onConfirm(boolean positiveSelected);
    }
}
