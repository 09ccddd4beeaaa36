package com.m3839.union.fcm.internal;

import android.view.View;

/**
 * The policy dialog's "去认证" button: starts the login. The dialog stays until the login succeeds.
 */
public class KnowClickListener implements View.OnClickListener {
    public final PolicyDialog dialog;

    public KnowClickListener(PolicyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Each tap starts another login; the dialog is not dismissed here.
        FcmController.Holder.INSTANCE.startLogin();
    }
}
