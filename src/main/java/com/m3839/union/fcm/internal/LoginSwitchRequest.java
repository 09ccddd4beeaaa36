/*
 * Runnable executed on ThreadPool that signs the game ID with a timestamp and posts a form to the
 * loginSwitch URL. SwitchRequestCallback keeps this request so it can reach the original callback.
 */
package com.m3839.union.fcm.internal;

import java.util.HashMap;
import java.util.Map;

import app.util.Signer;
import app.config.api.ApiUrls;
import app.net.http.HttpUtils;

public final class LoginSwitchRequest implements Runnable {
    public final String gameId;
    public final LoginSwitchApi.SwitchCallback callback;

    public LoginSwitchRequest(String gameId, LoginSwitchApi.SwitchCallback callback) {
        this.gameId = gameId;
        this.callback = callback;
    }

    public void run() {
        // The same millisecond value goes into both the signature and the time parameter. Reading
        // the clock twice could make them differ.
        final long time = System.currentTimeMillis();
        String sign = Signer.sign(gameId, "0", "game/init/loginSwitch", String.valueOf(time));
        Map<String, Object> params = new HashMap<>();
        params.put("gameId", gameId);
        params.put("time", time);
        params.put("sign", sign);

        HttpUtils.postForm(LoginSwitchApi.loginSwitchUrl, params, ApiUrls.buildCommonParams(), new SwitchRequestCallback(this));
    }
}
