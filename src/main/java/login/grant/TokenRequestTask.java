/*
 * Fetches an access token once the grant check passes. It POSTs the prepared JSON body to
 * LoginApi.getApiUrl on a pool thread, and HttpUtils.readResponse feeds the reply to an inline
 * StatusCallback. A reply with code 100 stores result.access_token in the shared UserInfo. Every
 * outcome, including parse failures and network errors, ends with callback.onSuccess posted to the
 * UI thread, so the flow continues whether or not a token arrived.
 */
package login.grant;

import android.text.TextUtils;

import app.net.http.HttpUtils;
import app.util.Logger;
import app.util.StatusCallback;
import app.util.ThreadUtil;
import login.model.UserInfo;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class TokenRequestTask implements Runnable {
    public final JSONObject body;
    /**
     * The same object the caller holds, so the token reaches it through this field rather than as
     * a callback argument.
     */
    public final UserInfo user;
    public final LoginApi.GrantCallback callback;

    public TokenRequestTask(JSONObject body, UserInfo user, LoginApi.GrantCallback callback) {
        this.body = body;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void run() {

        String url = LoginApi.getApiUrl();
        StatusCallback responseCallback = new StatusCallback() {
            @Override
            public void onMessage(String responseString) {
                try {
                    Logger.logError("response", responseString);
                    // An empty body or a code other than 100 leaves accessToken unchanged; for
                    // example, {"code":101} skips the store.
                    if (!TextUtils.isEmpty(responseString)) {
                        JSONObject object = new JSONObject(responseString);
                        int code = object.optInt("code");
                        JSONObject json = object.optJSONObject("result");
                        // json is null when result is absent, so code 100 without result throws on
                        // the next line and is caught below.
                        if (code == 100) {
                            user.accessToken = json.optString("access_token");
                            Logger.logTrace("accessToken received");
                        }
                    }
                } catch (Exception e) {
                    Logger.logError("response", "errorMessage=" + e.getMessage());
                }
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //交给外层处理
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
            }

            @Override
            public void onResult(int errorCode, String errorMessage) {
                Logger.logError("response", "error-" + errorCode + ",errorMessage=" + errorMessage);
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
            }
        };

        HttpURLConnection conn = null;
        try {
            conn = HttpUtils.openConnection(url);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);


            // PrintWriter reports write errors through no exception, so a failed write shows up
            // only when the response is read.
            PrintWriter printWriter = new PrintWriter(conn.getOutputStream());
            printWriter.write(body.toString());
            printWriter.flush();
            // The flush above sends the body before the response is read; the writer is closed
            // only afterwards.
            HttpUtils.readResponse(conn, responseCallback);
            printWriter.close();
        } catch (Exception e) {
            // Any IOException, which includes the socket and SSL types listed, maps to -4001 with
            // a check-network message. Other exceptions map to -4000 with their own message.
            if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof TimeoutException
                    || e instanceof ProtocolException || e instanceof IOException || e instanceof EOFException || e instanceof SSLException
                    || e instanceof SSLHandshakeException) {
                responseCallback.onResult(-4001, "请检测网络");
            } else {
                responseCallback.onResult(-4000, e.getMessage());
            }
        } finally {
            // Runs on success and failure alike; conn is still null if openConnection threw.
            HttpUtils.closeConnection(conn);
        }
    }
}
