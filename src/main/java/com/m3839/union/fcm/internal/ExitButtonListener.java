/*
 * Click handler for ConfigErrorDialog's button: it dismisses the dialog, then exits the app
 * through HttpUtils using the dialog's activity.
 */
package com.m3839.union.fcm.internal;

import android.view.View;

import app.net.http.HttpUtils;

public class ExitButtonListener implements View.OnClickListener {

    public final ConfigErrorDialog dialog;

    public ExitButtonListener(ConfigErrorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismissAllowingStateLoss();
        HttpUtils.exitApp(dialog.getActivity());
    }
}
