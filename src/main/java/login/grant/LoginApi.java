/*
 * Runs the two-step grant flow: requestGrant queues a GrantTask on the thread pool, and
 * handleGrantResponse parses its reply. On code 1000 it stores fcm in SdkConfig.displayMode and
 * queues a TokenRequestTask. For 2002 and 2003 it builds an ErrorInfo dialog description and posts
 * it to the UI thread. Any other code goes straight to onFailure.
 */
package login.grant;

import app.config.SdkConfig;
import app.config.api.ApiUrls;
import app.util.ThreadPool;
import app.util.ThreadUtil;
import login.model.ErrorInfo;
import login.model.UserInfo;
import sdk.login.ui.LoginTipDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginApi {

    /**
     * Built once when the class loads; GrantTask posts to it.
     */
    public static final String GRANT_PATH = ApiUrls.buildUrl("user/grant");

    /**
     * onFailureInfo carries a dialog description for codes 2002 and 2003; onFailure carries a
     * plain message for all other failures.
     */
    public interface GrantCallback {
        void onSuccess();

        void onFailureInfo(int code, ErrorInfo info);

        void onFailure(int code, String msg);
    }


    /**
     * appKey is used as the game id. The call returns at once, and the outcome arrives later
     * through callback.
     */
    public static void requestGrant(String appKey, UserInfo user, GrantCallback callback) throws JSONException {
        ThreadPool.execute(new GrantTask(appKey, user, callback));

    }

    /**
     * testMode is read on every call, so a change takes effect for the next token request.
     */
    public static String getApiUrl() {
        return ApiUrls.testMode ?
                "http://t.newsapp.5054399.com/kuaibao/android/devsdk.php" :
                "https://api.3839app.com/kuaibao/android/devsdk.php";
    }

    public static void handleGrantResponse(final String responseString, final String appKey, final UserInfo user, final GrantCallback callback) throws JSONException {
        JSONObject object = new JSONObject(responseString);
        // A missing code reads as 0 and falls to the default branch, with msg read as an empty
        // string if absent.
        int code = object.optInt("code");
        String msg = object.optString("msg");
        JSONObject data = object.optJSONObject("data");

        switch (code) {
            //前置条件通过
            case 1000:
                SdkConfig.displayMode = data.optInt("fcm");
                // TokenRequestTask posts this object as JSON text, carrying the user's id, login
                // type and login token.
                JSONObject object2 = new JSONObject();
                object2.put("c", "authgame");
                object2.put("a", "getAccessToken");
                object2.put("v", "1546");
                object2.put("app_id", appKey);
                object2.put("uid", user.userId);
                object2.put("type", user.loginType);
                object2.put("user_token", user.token);
                ThreadPool.execute(new TokenRequestTask(object2, user, callback));
                break;
            case 2002:
                final ErrorInfo info = new ErrorInfo();
                // The 2002 dialog text comes from data.content, while 2003 below uses the
                // top-level msg.
                info.message = data.optString("content");
                info.negativeText = "退出游戏";
                info.negativeAction = LoginTipDialogFragment.ACTION_REDPACKET_CLOSE_GAME;
                info.positiveText = "切换账号";
                info.positiveAction = LoginTipDialogFragment.ACTION_DUPLICATE_EXIT_LOGIN;
                ThreadUtil.runOnUiThread(new SwitchAccountNotifier(callback, code, info));
                break;
            case 2003:

                final ErrorInfo info2 = new ErrorInfo();
                info2.message = msg;
                info2.negativeText = "退出游戏";
                info2.negativeAction = LoginTipDialogFragment.ACTION_REDPACKET_CLOSE_GAME;
                info2.positiveText = "重新登录";
                info2.positiveAction = LoginTipDialogFragment.ACTION_DUPLICATE_EXIT_LOGIN;
                ThreadUtil.runOnUiThread(new ForceLogoutNotifier(callback, code, info2));
                break;
            default:
                // With a null callback the failure is dropped.
                if (callback != null) callback.onFailure(code, msg);
                break;

        }
    }
}
