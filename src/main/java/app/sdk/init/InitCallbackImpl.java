/*
 * Carries the session, activity and UI callback for one init attempt, and reports failures.
 * onError marks the session uninitialised, forwards the code and message to the UI callback, logs
 * them, and for any code but 1007 shows a tip dialog unless isFastClick reports a rapid repeat.
 */
package app.sdk.init;

import android.app.Activity;

import app.zenvario.TipDialog;
import app.net.http.HttpUtils;
import sdk.callback.InitUiCallback;
import app.util.Logger;

public class InitCallbackImpl implements InitApi.InitCallback {
    public final SdkSession session;
    public final Activity activity;
    public final InitUiCallback uiCallback;

    public InitCallbackImpl(SdkSession session, Activity activity, InitUiCallback uiCallback) {
        this.session = session;
        this.activity = activity;
        this.uiCallback = uiCallback;
    }

    public void onError(int code, String msg) {
        session.initialized.set(false);
        session.dispatchError(code, msg);
        Logger.logTrace("code = " + code + ", msg = " + msg);
        // Code 1007 still reaches the UI callback but shows no dialog.
        if (code != 1007) {
            if (!HttpUtils.isFastClick()) {
                // The dialog is attached to the session's activity, not the one stored here, so
                // session.activity must already be set.
                TipDialog.newInstance().show(session.activity.getFragmentManager(), "com.hykb.sdk:anti.tip");
            }
        }
    }
}
