/*
 * Sends one blocking GET request and hands the outcome to the ZenvaRioManager singleton. The URL
 * is built from the base URL and the query map, and the common parameters from ApiUrls are sent as
 * request headers. A non-empty body goes to handleResponse. An empty body, an exception inside the
 * handler, an onResult report, or an exception while connecting all lead to postCheck instead. As
 * a Runnable, it does its network I/O on whatever thread runs it.
 */
package app.zenvario;

import android.text.TextUtils;

import app.config.api.ApiUrls;
import app.net.http.HttpUtils;
import app.util.Logger;
import app.util.StatusCallback;

import java.net.HttpURLConnection;
import java.util.Map;

public class HttpGetTask implements Runnable {
    public final String url;
    public final Map queryParams;

    public HttpGetTask(String url, Map queryParams) {
        this.url = url;
        this.queryParams = queryParams;
    }

    @Override
    public void run() {
        Map<String, String> params = ApiUrls.buildCommonParams();
        // Both callback paths end in the manager, so every completed request either processes a
        // response or triggers postCheck.
        StatusCallback callback = new StatusCallback() {
            @Override
            public void onMessage(String message) {
                try {
                    Logger.logTrace("response", message);
                    if (TextUtils.isEmpty(message)) {
                        ZenvaRioManager.SingletonHolder.instance.postCheck();
                    } else {
                        ZenvaRioManager.SingletonHolder.instance.handleResponse(message);
                    }
                } catch (Exception ex) {
                    // handleResponse throwing is treated like an empty reply, so a bad body still
                    // leads to postCheck.
                    ZenvaRioManager.SingletonHolder.instance.postCheck();
                    Logger.logTrace("response", "errorMessage=" + ex.getMessage());
                }
            }

            @Override
            public void onResult(int status, String message) {
                ZenvaRioManager.SingletonHolder.instance.postCheck();
                Logger.logTrace("response", "error-" + status + ",errorMessage=" + message);
            }
        };
        HttpURLConnection conn = null;
        try {
            String query = HttpUtils.mapToQueryString(this.queryParams);
            // The "?" separator is added only when the query string built from the map is
            // non-empty.
            String requestUrl = query == "" ? this.url : this.url + "?" + query;
            conn = HttpUtils.openConnection(requestUrl);
            // The common parameters go into request headers, not into the query string.
            if (!params.isEmpty()) {
                for (String key : params.keySet()) {
                    conn.setRequestProperty(key, params.get(key));
                }
            }

            conn.setRequestMethod("GET");
            conn.connect();
            HttpUtils.readResponse(conn, callback);
        } catch (Exception ex) {
            // Exceptions thrown by openConnection, connect or readResponse reach the callback as
            // status -4000 with the exception message.
            callback.onResult(-4000, ex.getMessage());
        } finally {
            // Runs even when openConnection threw, so conn can still be null here.
            HttpUtils.closeConnection(conn);
        }
    }
}
