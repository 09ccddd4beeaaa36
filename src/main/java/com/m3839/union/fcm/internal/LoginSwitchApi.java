/*
 * Starts the loginSwitch request on ThreadPool and parses its reply. handleResponse reads the
 * code, msg and data of the JSON envelope and posts them to LoginSwitchResponseTask on the UI
 * thread.
 */
package com.m3839.union.fcm.internal;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ThreadPool;
import app.util.ThreadUtil;
import app.config.api.ApiUrls;

public class LoginSwitchApi {

    public static final String loginSwitchUrl = ApiUrls.buildUrl("game/init/loginSwitch");

    public static void requestLoginSwitch(String gameId, SwitchCallback callback) {
        // The network call runs off the calling thread; the response comes back through
        // ThreadUtil.runOnUiThread.
        ThreadPool.execute(new LoginSwitchRequest(gameId, callback));
    }

    public static void handleResponse(String response, SwitchCallback callback) throws JSONException {
        // Malformed JSON throws JSONException to the caller; SwitchRequestCallback reports it with
        // code -1.
        JSONObject jsonObject = new JSONObject(response);
        // optInt gives 0 for a missing code, and a missing data object becomes null, which
        // LoginSwitchResponseTask replaces with a default LoginSwitchInfo.
        int code = jsonObject.optInt("code");
        String message = jsonObject.optString("msg");
        JSONObject data = jsonObject.optJSONObject("data");
        ThreadUtil.runOnUiThread(new LoginSwitchResponseTask(data, code, callback, message));
    }

    /**
     * LoginSwitchResponseTask casts this callback to LoginSwitchHandler, so callers must pass that
     * type.
     */
    public interface SwitchCallback { }
}
