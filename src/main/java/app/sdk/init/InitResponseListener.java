/*
 * Receives the HTTP outcome of an init request and routes it. A non-empty body goes to
 * InitApi.handleResponse; an empty body or unparseable JSON becomes error -1, and a transport
 * failure keeps its own code, each posted to the main thread through InitResultPoster.
 */
package app.sdk.init;

import android.text.TextUtils;

import org.json.JSONException;

import app.util.Logger;
import app.util.StatusCallback;
import app.util.ThreadUtil;

public class InitResponseListener implements StatusCallback {
    public final InitRequest request;

    public InitResponseListener(InitRequest request) {
        this.request = request;
    }

    @Override
    public void onMessage(String rsp) {
        try {
            // Null and empty bodies are both treated as a server fault.
            if (TextUtils.isEmpty(rsp)) {
                Logger.logError("Init", "服务端异常");
                ThreadUtil.runOnUiThread(new InitResultPoster(this, -1, "服务端异常"));
                return;
            }
            InitApi.handleResponse(rsp, request.callback);
        } catch (JSONException e) {
            Logger.logError("Init", e.getMessage());
            ThreadUtil.runOnUiThread(new InitResultPoster(this, -1, e.getMessage()));
        }
    }

    @Override
    public void onResult(int code, String msg) {
        Logger.logError("Init", msg);
        ThreadUtil.runOnUiThread(new InitResultPoster(this, code, msg));
    }
}
