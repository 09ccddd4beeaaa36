/*
 * Runs on the UI thread and decides what the player sees after loginSwitch answers. The data is
 * parsed into a LoginSwitchInfo, with defaults when data is missing. On code 1000 the info is
 * stored on the controller. Status 1 clears teen mode and either starts login directly or shows
 * PolicyDialog. Any other status enables teen mode and shows the game-time dialog through
 * FcmManager. Any other code skips all of this: the info is not stored, and the code and message
 * go to LoginSwitchHandler.onResult.
 */
package com.m3839.union.fcm.internal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import app.util.Logger;
import app.fcm.DialogConfig;
import app.fcm2.FcmManager;
import app.net.http.HttpUtils;

public final class LoginSwitchResponseTask implements Runnable {
    public final JSONObject data;
    public final int code;
    public final LoginSwitchApi.SwitchCallback callback;
    public final String message;

    public LoginSwitchResponseTask(JSONObject data, int code,
                            LoginSwitchApi.SwitchCallback callback, String message) {
        this.data = data;
        this.code = code;
        this.callback = callback;
        this.message = message;
    }

    public void run() {
        LoginSwitchInfo info;
        if (data == null) {
            info = new LoginSwitchInfo();
        } else {
            int status = data.optInt("status");
            String content = data.optString("content");
            int validity = data.optInt("validity");
            String contentNet = data.optString("contentNet");
            info = new LoginSwitchInfo(status, content, contentNet, validity);
        }

        if (code == 1000) {
            if (null != callback) {
                // The callback must be a LoginSwitchHandler or this cast throws.
                FcmController fcm = ((LoginSwitchHandler) callback).controller;
                fcm.loginSwitchInfo = info;
                int status = info.status;
                String tips = info.contentNet;
                String content = info.getContent();
                // Only exactly 1 takes this path; every other status value, including 0, falls to
                // the minor branch.
                if (status == 1) {
                    if (fcm.loginSwitchInfo.getValidity()>0){
                        long firstTime = HttpUtils.getLoginTimestamp(fcm.activity);
                        // Validity is in days and is converted to seconds at 86400 per day. The
                        // check below multiplies by 1000, so the stored login timestamp is in
                        // seconds. For example, firstTime 1000 and validity 2 give expireTime
                        // 173800. The current time in milliseconds must then lie between 1,000,000
                        // and 173,800,000.
                        long saveTime = 24 * 60 * 60L * fcm.loginSwitchInfo.getValidity();
                        long expireTime = firstTime + saveTime;
                        long currentTime = System.currentTimeMillis();
                        // Only the first field of the saved state is used, as a preferences key.
                        // Splitting an empty string still yields one empty field, so the else at
                        // 445 runs only when the string holds nothing but separators.
                        String[] savedFields = HttpUtils.getSavedState(fcm.activity).split("\\|");
                        Logger.logInfo("m3839","info = "+savedFields+", expireTime = "+expireTime+",currentTime = "+currentTime+", firstTime = "+firstTime);
                        // firstTime > 0 requires a saved login to exist. The other two tests
                        // require the current time to lie strictly inside the validity window.
                        if (firstTime > 0 && expireTime * 1000 > currentTime && firstTime * 1000 < currentTime){
                            if (savedFields.length > 0){
                                String savedState = savedFields[0];
                                SharedPreferences preferences = fcm.activity.getSharedPreferences(HttpUtils.getPrefsName(), Context.MODE_PRIVATE);
                                int storedValue = preferences.getInt(savedState, 0);
                                // A stored value of 3 shows the policy dialog; any other value,
                                // including the default 0, skips straight to login.
                                if (storedValue !=3){
                                    fcm.startLogin();
                                }else {
                                    fcm.dialog = PolicyDialog.newInstance(content);
                                    fcm.dialog.show(fcm.activity.getFragmentManager(), "com.fcm.sdk:login。policy");
                                }
                            }else {
                                fcm.dialog = PolicyDialog.newInstance(content);
                                fcm.dialog.show(fcm.activity.getFragmentManager(), "com.fcm.sdk:login。policy");
                            }
                        }else {
                            // Outside the window, the saved login is cleared before the policy
                            // dialog is shown.
                            HttpUtils.clearLoginInfo(fcm.activity);// 已到期 清除保存登录信息
                            fcm.dialog = PolicyDialog.newInstance(content);
                            fcm.dialog.show(fcm.activity.getFragmentManager(), "com.fcm.sdk:login。policy");
                        }
                    }else {
                        // With a validity of 0 or less, saved logins are never consulted.
                        fcm.dialog = PolicyDialog.newInstance(content);
                        fcm.dialog.show(fcm.activity.getFragmentManager(), "com.fcm.sdk:login。policy");
                    }
                    // Set after whichever login path was taken, so teenMode is false for every
                    // status-1 outcome.
                    fcm.teenMode = false;
                } else { // 未成年
                    fcm.teenMode = true;
                    // The dialog is configured from initSDK's param, with contentNet used as the
                    // tips text.
                    DialogConfig.Builder builder = new DialogConfig.Builder();
                    builder.setOrientation(fcm.param.getOrientation());
                    builder.setPassword(fcm.param.getDefaultPassword());
                    builder.setContact(fcm.param.getContact());
                    builder.setTips(tips);
                    FcmManager.InstanceHolder.instance.requestHolidaysAndShow(fcm.activity, builder.build(), new DialogCallback(fcm));
                }
            }
        } else if (null != callback) {
            ((LoginSwitchHandler) callback).onResult(code, message);
        }
    }
}
