/*
 * Receives the HTTP outcome of the loginSwitch request. A body is handed to
 * LoginSwitchApi.handleResponse. An empty body, a JSON parse failure or a transport result is
 * posted to the UI thread as an InitCallbackTask carrying a code and text.
 */
package com.m3839.union.fcm.internal;

import android.text.TextUtils;

import org.json.JSONException;

import app.util.Logger;
import app.util.StatusCallback;
import app.util.ThreadUtil;

public class SwitchRequestCallback implements StatusCallback {

    public final LoginSwitchRequest request;

    public SwitchRequestCallback(LoginSwitchRequest request) {
        this.request = request;
    }

    @Override
    public void onMessage(String message) {
        // Every response body is logged in full at error level.
        Logger.logError("Init","game/init/loginSwitch = "+message);
        try {
            // An empty body is treated as a server error and reported with code -1 on the thread
            // used by ThreadUtil.runOnUiThread.
            if (TextUtils.isEmpty(message)) {
                String error = "服务端异常";
                Logger.logError("Init",error);
                ThreadUtil.runOnUiThread(new InitCallbackTask(this, -1, error));
                return;
            }
            // A JSONException from parsing lands in the catch below and is reported with code -1
            // and the exception message.
            LoginSwitchApi.handleResponse(message, request.callback);
        } catch (JSONException e) {
            String result = e.getMessage();
            Logger.logError("Init",result);
            ThreadUtil.runOnUiThread(new InitCallbackTask(this, -1, result));
        }
    }

    @Override
    public void onResult(int callbackCode, String result) {
        Logger.logError("Init",result);
        // The transport code passes through unchanged, and the same task type is used as for parse
        // errors.
        ThreadUtil.runOnUiThread(new InitCallbackTask(this, callbackCode, result));
    }
}
