/*
 * Builds a GET request from a url, query parameters and headers, and runs it on the AsyncTask
 * thread pool. connect fills the shared status, body and response headers; run then posts to the
 * main thread, publishes the ping and calls the answer. execute turns the body into a JsonModel
 * result, and requestRaw hands back the bytes and headers. All builder calls must finish before
 * execute or requestRaw, because the worker thread reads the same fields.
 */
package cn.m4399.operate.support.network;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Instantiator;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GET request that runs off the main thread and answers on it. Each answer's round trip is
 * published as the current ping (0 when no answer came).
 */
public class HttpRequest {
    private final Uri.Builder query = new Uri.Builder();
    private final Map<String, String> headers = new HashMap<>();
    private String url;
    /**
     * HTTP status of the answer; it is 0 before any answer and after a failed connection.
     */
    private int status;
    private byte[] body = new byte[0];
    /**
     * Names are matched case-insensitively, so Content-Type and content-type find the same entry.
     */
    private final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public static HttpRequest create() {
        return new HttpRequest();
    }

    public HttpRequest url(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest params(Map<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            param(e.getKey(), e.getValue());
        }
        return this;
    }

    /**
     * A null value is sent as empty.
     */
    public HttpRequest param(String key, String value) {
        query.appendQueryParameter(key, value == null ? "" : value);
        return this;
    }

    public HttpRequest header(String key, String value) {
        // A null value drops the header, so it is not sent at all.
        if (value != null) {
            headers.put(key, value);
        }
        return this;
    }

    /**
     * Answers with the model made from the JSON answer; it is never null.
     */
    public <T extends JsonModel> void execute(final Class<T> type, final Callback<T> callback) {
        run(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                try {
                    // A body that is not UTF-8 JSON, an empty body included, becomes an empty
                    // object, so the model and the lookups below never see null.
                    json = new JSONObject(new String(body, "UTF-8"));
                } catch (JSONException | IOException e) {
                    json = new JSONObject();
                }
                T model = Instantiator.newInstance(type);
                boolean ok = model.isSuccess(status, json);
                JSONObject result = json.optJSONObject("result");
                model.parse(result == null ? json : result);
                // The code is the JSON "code" when present, else the HTTP status; the message is
                // "message", else "msg", else empty. Example: status 500 with a non-JSON body
                // gives code 500, ok as the model decides, and the stock network error text when
                // not ok.
                String message = json.optString("message", json.optString("msg"));
                callback.onResult(new Result<>(json.optInt("code", status), ok, failure(ok, message), model));
            }
        });
    }

    /**
     * Answers with the bytes and headers; success needs HTTP 200 and a body.
     */
    public void requestRaw(final Callback<RawResponse> callback) {
        run(new Runnable() {
            @Override
            public void run() {
                boolean ok = status == HttpURLConnection.HTTP_OK && body.length > 0;
                callback.onResult(new Result<>(status, ok, failure(ok, ""), new RawResponse(body, responseHeaders)));
            }
        });
    }

    private String failure(boolean ok, String message) {
        // A failure with no server message gets the stock network error text; a success keeps its
        // message, whether empty or not.
        return ok || !message.isEmpty() ? message
                : ResourceHelper.getString(ResourceHelper.stringId("m4399_network_error_normal"));
    }

    private void run(final Runnable answer) {
        // The handler is bound to the main looper, so answers land on the main thread whatever
        // thread called execute, and the ping is published before each answer runs.
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final long start = SystemClock.elapsedRealtime();
                connect();
                // Round trip in milliseconds, for example 120 for an answer after 120 ms; it is 0
                // when connect left the status at 0.
                final int ping = status > 0 ? (int) (SystemClock.elapsedRealtime() - start) : 0;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        OperateCore.get().pingObservable().publish(ping);
                        answer.run();
                    }
                });
            }
        });
    }

    private void connect() {
        String query = this.query.build().getEncodedQuery();
        // Example: a url ending in x?a=1 plus param b=2 gives x?a=1&b=2; with no params the url is
        // used unchanged.
        String target = query == null ? url : url + (url.contains("?") ? "&" : "?") + query;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                connection.setRequestProperty(e.getKey(), e.getValue());
            }
            status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                if (e.getKey() != null && !e.getValue().isEmpty()) {
                    // Only the first value of each header is kept; the entry with a null name,
                    // which is the status line, is skipped.
                    responseHeaders.put(e.getKey(), e.getValue().get(0));
                }
            }
            // Statuses of 400 and above are read from the error stream, which can be null when
            // there is no body.
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    out.write(chunk, 0, n);
                }
                in.close();
                body = out.toByteArray();
            }
        } catch (IOException e) {
            Logger.warn("Request %s failed: %s", url, e);
            // A failed connection reports status 0, which run turns into a ping of 0.
            status = 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
