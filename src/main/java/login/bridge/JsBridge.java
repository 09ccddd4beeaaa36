/*
 * Exposes callbacks that a web login or real-name page in a WebView calls from JavaScript, and
 * turns them into SDK state changes and dialog dismissals. Login results go from onLoginCallback
 * into handleLoginResult. That method either stores the parsed account in the AppState singleton
 * or reports the failure code. Real-name results go from onRealNameCallback into
 * handleRealNameResult. Dialog work is posted through ThreadUtil.runOnUiThread because methods
 * marked @JavascriptInterface are invoked on a WebView background thread, not the UI thread.
 */
package login.bridge;

import android.app.DialogFragment;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.zenvario.ZenvaRioManager;
import app.zenvario.SdkManager;
import app.net.http.HttpUtils;
import app.util.Logger;
import app.util.ThreadUtil;
import sdk.login.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    /**
     * Used only to open the browser.
     */
    public Context context;

    public JsBridge(Context context) {
        this.context = context;
    }

    /**
     * Hands the page-supplied url to the browser helper unchanged, after logging it.
     */
    @JavascriptInterface
    public void onJumpToWeb(String url) {
        Logger.logError("H5", "onJumpToWeb= " + url);
        HttpUtils.openUrlInBrowser(context, url);

    }

    /**
     * Takes no input from the page and opens a fixed download page in the browser.
     */
    @JavascriptInterface
    public void onJumpToDownloadApp() {
        Logger.logError("H5", "onJumpToDownloadApp= ");
        HttpUtils.openUrlInBrowser(context, "https://m.3839.com/qd-pay.html");

    }

    /**
     * Not annotated, so the page cannot call it directly; onRealNameCallback forwards here. It
     * closes the main dialog, the auth dialogs and a visible base dialog, then calls onBeat with
     * SdkManager's elapsedSeconds.
     */
    public void handleRealNameResult(int code, String msg) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZenvaRioManager.SingletonHolder.instance.dismissMainDialog();
                ZenvaRioManager.SingletonHolder.instance.dismissAuthDialogs();
                DialogFragment baseDialog = ZenvaRioManager.SingletonHolder.instance.baseDialog;
                // dismissAllowingStateLoss avoids the exception that a plain dismiss throws after
                // the activity state is saved. The checks skip a base dialog that is absent or
                // already hidden.
                if (baseDialog != null && baseDialog.isVisible()) {
                    ZenvaRioManager.SingletonHolder.instance.baseDialog.dismissAllowingStateLoss();
                }
                ZenvaRioManager.SingletonHolder.instance.onBeat(SdkManager.getInstance().elapsedSeconds);
            }
        });
    }

    /**
     * Code 100 is the only success path: it reads userId, nick, token and loginType, resets state,
     * then logs in. Any other code is reported through notifyResult(false, code).
     */
    public void handleLoginResult(String resultJson, int code, final String msg) {
        if (code == 100) {
            // With code 100 and an empty payload, nothing happens and no result is reported.
            if (!TextUtils.isEmpty(resultJson)) {
                // getString throws if any of the four keys is missing, so a partial payload skips
                // both reset and login and reports no result.
                try {
                    JSONObject jsonObject = new JSONObject(resultJson);
                    String userId = jsonObject.getString("userId");
                    String userName = jsonObject.getString("nick");
                    String token = jsonObject.getString("token");
                    String type = jsonObject.getString("loginType");
                    // The previous session state is reset before the new account is applied.
                    AppState.Holder.instance.reset();
                    AppState.Holder.instance.loginWithAccount(userId, userName, type, token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            //这里都是错误，回调一下平台方
            AppState.Holder.instance.notifyResult(false, code);
        }
    }

    @JavascriptInterface
    public void onLoginClose() {
        Log.e("H5", "onLoginClose");
        //清除下数据
        AppState.Holder.instance.reset();
        // The page closes as Back closes it, on the UI thread.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState.Holder.instance.dismissLoginDialog();
                AppState.Holder.instance.notifyResult(false, 2003);
            }
        });
    }

    @JavascriptInterface
    public void onLoginCallback(String data, int code, String msg) {
        Logger.logError("H5", "code= " + code + "json=" + data + "====msg==" + msg);
        // Runs on the calling JavaScript thread, not the UI thread.
        handleLoginResult(data, code, msg);
    }


    /**
     * Closes only the auth dialogs and then calls onBeat. handleRealNameResult also closes the
     * main and base dialogs.
     */
    @JavascriptInterface
    public void onRealNameClose(int code, String msg) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZenvaRioManager.SingletonHolder.instance.dismissAuthDialogs();
                ZenvaRioManager.SingletonHolder.instance.onBeat(SdkManager.getInstance().elapsedSeconds);
            }
        });
    }

    @JavascriptInterface
    public void onRealNameCallback(int code, String msg) {
        Logger.logError("H5", "onRealNameCallback= " + code + "===msg=" + msg);
        // The dialog work inside is moved to the UI thread.
        handleRealNameResult(code, msg);
    }


}
