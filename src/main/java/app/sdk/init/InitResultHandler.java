/*
 * Runs on the main thread to act on an init reply's code. It first fills a fresh GameConfig from
 * data: name, icon, validity and the optional close texts for 1000, and the maintenance content
 * for 1102. It then acts on the same code: 1000 stores the config, marks the session initialised
 * and either starts login or clears the saved login and reports a null user; 1102 marks the
 * session uninitialised and shows a maintenance dialog; any other code goes to
 * InitCallbackImpl.onError. The callback must be an InitCallbackImpl.
 */
package app.sdk.init;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

import app.config.SdkConfig;
import app.net.http.HttpUtils;
import sdk.ui.maintenance.MaintenanceDialogFragment;
import sdk.login.AppState;
import app.util.Logger;

public class InitResultHandler implements Runnable {
    public final JSONObject data;
    public final int code;
    public final InitApi.InitCallback callback;
    public final String message;

    public InitResultHandler(JSONObject data, int code, InitApi.InitCallback callback, String message) {
        this.data = data;
        this.code = code;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        JSONObject data = this.data;
        int code = this.code;

        GameConfig config = new GameConfig();
        // data is read only for codes 1000 and 1102 and must be non-null for them; other codes
        // leave the config empty.
        switch (code) {
            case 1000:
                config.gameName = data.optString("gameName");
                config.gameIcon = data.optString("gameIcon");
                config.validity = data.optInt("validity");
                JSONObject obj = data.optJSONObject("close");
                if (obj != null) {
                    // The close texts go to static SdkConfig fields rather than into the
                    // GameConfig.
                    SdkConfig.networkErrorMessage = obj.optString("content");
                    SdkConfig.warmTip = obj.optString("tips");
                }
                break;

            case 1102:
                data.optString("maintenanceStartTime");
                data.optString("maintenanceEndTime");
                config.maintenanceContent = data.optString("maintenanceContent");
                break;
        }

        switch (this.code) {
            case 1000:
                if (callback != null) {
                    InitCallbackImpl impl = (InitCallbackImpl) callback;
                    // The session config is replaced only on success; on 1102 and on errors the
                    // earlier config stays.
                    impl.session.config = config;
                    impl.session.initialized.set(true);

                    SharedPreferences prefs = impl.activity.getSharedPreferences(HttpUtils.getPrefsName(), Context.MODE_PRIVATE);
                    // A stored from_paid flag skips the validity check and goes straight to login,
                    // using the UI callback held by this callback rather than the session's.
                    boolean fromPaid = prefs.getBoolean("from_paid", false);
                    Logger.logTrace("fromPaid = " + fromPaid);

                    if (fromPaid) {
                        AppState.Holder.instance.login(impl.session.activity, impl.uiCallback);
                    } else {
                        // Login is kept only when a first-use timestamp is stored and now lies
                        // strictly between it and its expiry; a validity of 0 or less always
                        // clears.
                        boolean possible = false;
                        if (impl.session.config.validity > 0) {
                            SharedPreferences prefs2 = impl.session.activity.getSharedPreferences(HttpUtils.getPrefsName(), Context.MODE_PRIVATE);
                            // The stored timestamp is in seconds and is turned into milliseconds;
                            // a missing value stays 0, which fails the check below.
                            long firstTime = prefs2.getLong("timestamp", 0) * 1000;
                            // Example: a timestamp of 1,000,000 s with validity 7 gives
                            // 1,000,000,000 + 7 × 86,400,000 = 1,604,800,000 ms. The long literals
                            // make the product long, so large validity values cannot overflow int.
                            long expireTime = firstTime + impl.session.config.validity * 86400L * 1000L;
                            long currentTime = System.currentTimeMillis();
                            Logger.logTrace("expireTime = " + expireTime + ", currentTime = " + currentTime + ", firstTime = " + firstTime);
                            if (firstTime > 0 && expireTime > currentTime && firstTime < currentTime) {
                                possible = true;
                            }
                        }
                        if (possible) {
                            AppState.Holder.instance.login(impl.session.activity, impl.session.uiCallback);
                        } else {
                            // Outside the window the saved login is cleared and onUserInfo
                            // receives null.
                            HttpUtils.clearLoginInfo(impl.session.activity.getApplication());
                            impl.session.dispatchResult(null);
                        }
                    }
                }
                break;

            case 1102:
                if (callback != null) {
                    InitCallbackImpl impl = (InitCallbackImpl) callback;
                    impl.session.initialized.set(false);
                    // Without an activity the uninitialised state is set with no dialog shown.
                    if (impl.session.activity != null) {
                        String content = config.maintenanceContent;
                        MaintenanceDialogFragment dialog = new MaintenanceDialogFragment();

                        Bundle bdl = new Bundle();
                        // The maintenance dialog receives the content under this argument key.
                        bdl.putString("maintenance_content", content);
                        dialog.setArguments(bdl);
                        dialog.show(impl.session.activity.getFragmentManager(), "com.hykb.sdk:initial.maintenance");
                    }
                }
                break;

            default:
                // Any code besides 1000 and 1102, including a missing code read as 0, is passed on
                // as an error with the reply's msg.
                if (callback != null) {
                    ((InitCallbackImpl) callback).onError(code, message);
                }
                break;
        }
    }
}
