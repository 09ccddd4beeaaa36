/*
 * Holds the static helpers the SDK's pages and requests call: resource ids looked up by name at
 * run time, the saved login kept in one private preferences file, device and app checks, small UI
 * setup, HTML tag reading, and blocking form POSTs that report every outcome through a
 * StatusCallback. The only mutable state is lastClickTime, shared by every caller of isFastClick,
 * so a tap on one SDK control debounces taps on all the others. postForm does its network work on
 * the calling thread and calls the callback on that same thread.
 */
package app.net.http;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import app.util.StatusCallback;
import app.util.ThreadUtil;
import login.model.UserInfo;

/**
 * Static helpers of the SDK: HTTP, resources by name, the saved login, and small UI tasks.
 */
public class HttpUtils {
    /**
     * Package whose installed version isAppVersionAtLeast compares.
     */
    public static final String GAME_BOX_PACKAGE = "com.xmcy.hykb";
    public static final int TIMEOUT_MILLIS = 15000;
    /**
     * Debounce window of isFastClick, in milliseconds.
     */
    public static final long FAST_CLICK_MILLIS = 500;

    /**
     * Time of the last accepted tap; 0 lets the next tap through.
     */
    public static long lastClickTime;

    // ---------------------------------------------------------------- resources

    public static int getIdResId(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, so callers receive 0 here rather than an
        // exception.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getDrawableResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getLayoutResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28 px.
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    // ---------------------------------------------------------------- saved login

    public static String getPrefsName() {
        // One file name shared by every saved-login helper below.
        return "hykb_union_fcm";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    /**
     * "userId|loginType|token", the form AppState.login splits.
     */
    public static String encodeUserInfo(UserInfo user) {
        // For userId 42, loginType 1 and token abc this gives "42|1|abc"; a null field is written
        // as the text "null".
        return user.userId + "|" + user.loginType + "|" + user.token;
    }

    public static void saveState(Context context, String state) {
        // commit writes synchronously, so a read right after, or a process kill as in exitApp,
        // still finds the value.
        prefs(context).edit().putString("state", state).commit();
    }

    /**
     * Never null: "" when no login is saved.
     */
    public static String getSavedState(Context context) {
        return prefs(context).getString("state", "");
    }

    public static void saveNick(Context context, String nick) {
        prefs(context).edit().putString("nick", nick).commit();
    }

    public static void saveAccessToken(Context context, String accessToken) {
        prefs(context).edit().putString("accessToken", accessToken).commit();
    }

    /**
     * Time of the login, in seconds.
     */
    public static void saveTimestamp(Context context, long seconds) {
        prefs(context).edit().putLong("timestamp", seconds).commit();
    }

    /**
     * 0 means no login time is saved, which is also the state after clearLoginInfo.
     */
    public static long getLoginTimestamp(Context context) {
        return prefs(context).getLong("timestamp", 0);
    }

    public static void clearLoginInfo(Context context) {
        // Removes the four login keys in one commit and leaves any other key in the file as it is.
        prefs(context).edit().remove("state").remove("nick").remove("accessToken").remove("timestamp").commit();
    }

    // ---------------------------------------------------------------- device and app state

    /**
     * The game is set up for the SDK when its manifest declares the SDK's pages.
     */
    public static boolean checkEnvironment(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            // Throws NameNotFoundException when the password page is not declared in the app's
            // manifest; only that failure is turned into false.
            activity.getPackageManager().getActivityInfo(new ComponentName(activity, HykbPasswordActivity.class), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both leave info null, which counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInBackground(Context context) {
        // the app is in the background when none of its processes is in the foreground
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean background = false;
        // From API 21 on the running-process list decides; on API 20 and below the top task is
        // read instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // A foreground process lists every package sharing it, so each name is checked and one
            // match anywhere clears the flag.
            background = true;
            for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String pkg : info.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            background = false;
                        }
                    }
                }
            }
        } else if (!activityManager.getRunningTasks(1).get(0).topActivity
                .getPackageName().equals(context.getPackageName())) {
            // On API 20 and below the app counts as in the background when the top activity of the
            // most recent task belongs to another package.
            background = true;
        }
        return background;
    }

    /**
     * Whether the game-box app is installed with at least this version code.
     */
    public static boolean isAppVersionAtLeast(Context context, long versionCode) {
        try {
            // getLongVersionCode joins versionCodeMajor and versionCode; an app that is not
            // installed counts as too old.
            return context.getPackageManager().getPackageInfo(GAME_BOX_PACKAGE, 0).getLongVersionCode() >= versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True for a tap within FAST_CLICK_MILLIS of the last accepted one, which is then ignored.
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < FAST_CLICK_MILLIS) {
            return true;
        }
        // Only accepted taps move the window: taps at 0, 300 and 600 ms pass the first, ignore 300
        // and pass 600, since 600 − 0 ≥ 500.
        lastClickTime = now;
        return false;
    }

    /**
     * Finishes the activity and ends the app's process.
     */
    public static void exitApp(Activity activity) {
        if (activity != null) {
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity.
            activity.finishAffinity();
        }
        // Ends the process at once, so runnables still queued on any handler never run.
        Process.killProcess(Process.myPid());
    }

    // ---------------------------------------------------------------- UI

    public static void showToastOnUiThread(final Context context, final String text) {
        // Lets worker threads such as postForm's callers show a toast, since it is built and shown
        // on the main thread.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url) && Uri.parse(url).getHost() != null;
    }

    public static void openUrlInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an activity has no task to launch into, so the browser is given a
        // new one.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // With no app able to view the URL, the player sees a toast instead of the call
            // throwing.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToastOnUiThread(context, "未找到浏览器");
        }
    }

    public static void configureWebSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // Cache off, so each load fetches the page again from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * No long-press selection, cut/copy/paste menu or insertion handle.
     */
    public static void disableTextSelection(EditText editText) {
        // onCreateActionMode returning false cancels the mode, so neither the selection menu nor
        // the insertion menu is ever shown.
        ActionMode.Callback refuse = new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        editText.setLongClickable(false);
        editText.setTextIsSelectable(false);
        editText.setCustomSelectionActionModeCallback(refuse);
        editText.setCustomInsertionActionModeCallback(refuse);
    }

    // ---------------------------------------------------------------- HTML

    /**
     * Reads an attribute of the tag Html.fromHtml is parsing, from its XML reader's current element.
     */
    public static String getTagAttribute(XMLReader reader, String name) {
        try {
            // Reads private fields of the reader by name, first the current element and then its
            // attributes; any reader class without them throws, which is caught and gives null.
            Field elementField = reader.getClass().getDeclaredField("theNewElement");
            elementField.setAccessible(true);
            Object element = elementField.get(reader);
            Field attsField = element.getClass().getDeclaredField("theAtts");
            attsField.setAccessible(true);
            // getValue returns null when the tag has no attribute of that name.
            return ((Attributes) attsField.get(element)).getValue(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T getLastSpan(Spanned text, Class<T> kind) {
        T[] spans = text.getSpans(0, text.length(), kind);
        // Takes the last span that getSpans returns for the whole text, or null when none of that
        // kind exists.
        return spans.length == 0 ? null : spans[spans.length - 1];
    }

    // ---------------------------------------------------------------- HTTP

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Digests the UTF-8 bytes and prints each byte as two lowercase hex digits, negative
            // bytes included, so the result is always 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * "k1=v1&k2=v2" with URL-encoded values, or "" for no entries.
     */
    public static String mapToQueryString(Map<?, ?> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        // Pairs follow the map's iteration order, so a HashMap gives no fixed order.
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // A null value is sent empty, so {a=null} gives "a="; encoding turns spaces into '+',
            // so {name="a b"} gives "name=a+b".
            String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
            query.append(URLEncoder.encode(String.valueOf(entry.getKey()), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Caches are off so each request reaches the server.
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * HTTP 200 hands the body to onMessage; any other status goes to onResult.
     */
    public static void readResponse(HttpURLConnection connection, StatusCallback callback) throws IOException {
        // getResponseCode sends the request if needed and blocks until the status line arrives.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            // Any status but 200, other 2xx codes included, goes to onResult with the status and
            // its reason phrase; the body is not read.
            callback.onResult(status, connection.getResponseMessage());
            return;
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The whole body is gathered before decoding, so a UTF-8 character split across two reads
        // still decodes whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        callback.onMessage(body.toString("UTF-8"));
    }

    public static void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            // Accepts null so a finally block can call it when openConnection failed before
            // assigning.
            connection.disconnect();
        }
    }

    /**
     * Posts the params form-encoded with the headers, on the calling thread. Failures reach
     * onResult: -4001 when the network fails, -4000 otherwise.
     */
    public static void postForm(String url, Map<String, Object> params, Map<String, String> headers, StatusCallback callback) {
        // Starts null so the finally block still works when openConnection throws.
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Headers are set after Content-Type, so a header of that name replaces it; a null map
            // throws here and is reported as -4000.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Opening the output stream connects, so a connect failure or timeout throws here as
            // an IOException.
            OutputStream out = connection.getOutputStream();
            out.write(mapToQueryString(params).getBytes(StandardCharsets.UTF_8));
            out.close();
            readResponse(connection, callback);
        } catch (IOException e) {
            // MalformedURLException is also an IOException, so a bad URL reports -4001 as well.
            callback.onResult(-4001, "请检测网络");
        } catch (Exception e) {
            // Runtime failures, including one thrown from onMessage, arrive here; onMessage may
            // then be followed by this onResult, and the message may be null.
            callback.onResult(-4000, e.getMessage());
        } finally {
            // Runs on every path, after the callback has already been called.
            closeConnection(connection);
        }
    }
}
