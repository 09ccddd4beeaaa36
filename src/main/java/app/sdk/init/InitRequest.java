/*
 * Runnable run on the worker pool that sends the init form post for one game id. It signs the game
 * id with the request path and the current time, posts gameId, time and sign with the common
 * parameters, and passes the reply to an InitResponseListener that holds this request for its
 * callback.
 */
package app.sdk.init;

import java.util.HashMap;
import java.util.Map;

import app.config.api.ApiUrls;
import app.net.http.HttpUtils;
import app.util.Signer;

public class InitRequest implements Runnable {
    public final String gameId;
    public final InitApi.InitCallback callback;

    public InitRequest(String gameId, InitApi.InitCallback callback) {
        this.gameId = gameId;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The same millisecond value goes into both the signature and the time field.
        long ts = System.currentTimeMillis();
        String sign = Signer.sign(gameId, "0", "game/init", String.valueOf(ts));
        Map<String, Object> params = new HashMap<>();
        params.put("gameId", gameId);
        params.put("time", ts);
        params.put("sign", sign);
        HttpUtils.postForm(InitApi.initPath, params, ApiUrls.buildCommonParams(), new InitResponseListener(this));
    }
}
