/*
 * Receives the HTTP result of a GrantTask request and routes it. A non-empty body goes to
 * LoginApi.handleGrantResponse with the task's game id, user and callback. An empty body, a JSON
 * error or a transport error becomes an onFailure posted to the UI thread through
 * NotifyGrantError.
 */
package login.grant;

import android.text.TextUtils;

import app.util.Logger;
import app.util.StatusCallback;
import app.util.ThreadUtil;

import org.json.JSONException;

public class GrantResponseCallback implements StatusCallback {

    /**
     * NotifyGrantError also reaches the callback through this task.
     */
    public final GrantTask task;

    public GrantResponseCallback(GrantTask task) {
        this.task = task;
    }

    @Override
    public void onMessage(final String responseString) {
        try {
            if (TextUtils.isEmpty(responseString)) {
                Logger.logError("Login", "服务端异常");
                ThreadUtil.runOnUiThread(new NotifyGrantError(this, -1, "服务端异常"));
            } else {
                LoginApi.handleGrantResponse(responseString, task.gameId, task.user, task.callback);
            }
        } catch (JSONException e) {
            String errorMessage = e.getMessage();
            Logger.logError("Login", errorMessage);
            ThreadUtil.runOnUiThread(new NotifyGrantError(this, -1, errorMessage));
        }
    }

    @Override
    public void onResult(final int errorCode, final String errorMessage) {
        Logger.logError("Login", errorMessage);
        ThreadUtil.runOnUiThread(new NotifyGrantError(this, errorCode, errorMessage));
    }

}
