/*
 * Starts the game init request on a worker pool and turns its JSON reply into a main-thread
 * result. init queues an InitRequest; once the HTTP reply arrives, handleResponse reads code, msg
 * and data and hands them to an InitResultHandler on the UI thread.
 */
package app.sdk.init;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.api.ApiUrls;
import app.util.ThreadPool;
import app.util.ThreadUtil;

public class InitApi {

    /**
     * Built once when the class loads, as a static final field.
     */
    public static final String initPath = ApiUrls.buildUrl("game/init");

    public static void init(final String gameId, final InitCallback callback) {
        ThreadPool.execute(new InitRequest(gameId, callback));
    }

    public static void handleResponse(String rsp, InitCallback callback) throws JSONException {
        // A reply that is not a JSON object throws JSONException, which InitResponseListener turns
        // into a -1 error.
        JSONObject obj = new JSONObject(rsp);
        // A missing code reads as 0, which the result handler treats as a failure.
        int code = obj.optInt("code");
        String msg = obj.optString("msg");
        JSONObject data = obj.optJSONObject("data");
        ThreadUtil.runOnUiThread(new InitResultHandler(data, code, callback, msg));
    }

    /**
     * Marker type with no methods; the result classes cast it to InitCallbackImpl, so the callback
     * passed to init must be one.
     */
    public interface InitCallback {

    }

}
