/*
 * Holds the process-wide login session in public fields reached through getInstance: the current
 * user, the host activity, the caller's result listener and the login, tip and progress dialogs.
 * One path is login, which rebuilds an account from saved preferences, rechecks it and reports to
 * an InitUiCallback. The other is checkAndLogin, which loginFromGame wraps: it checks network,
 * click rate and SDK readiness, then opens an authorize fragment or a web dialog. loginWithAccount
 * takes an account's id, nick, channel and token, grants it, persists it and reports through the
 * stored listener. Both grant paths go through LoginApi.requestGrant and restart ZenvaRioManager
 * on success, while a refusal carrying error info clears the session and shows the banned tip.
 */
package sdk.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.zenvario.ZenvaRioManager;
import app.zenvario.TipDialog;
import app.config.SdkConfig;
import app.net.http.HttpUtils;
import app.sdk.init.SdkSession;
import app.util.Logger;
import app.util.ThreadUtil;

import com.m3839.union.fcm.internal.AuthCallback;

import java.lang.ref.WeakReference;

import login.grant.LoginApi;
import login.model.ErrorInfo;
import login.model.UserInfo;

import org.json.JSONException;

import sdk.callback.InitUiCallback;
import sdk.login.listener.LoginResultListener;
import sdk.login.ui.AuthorizeFragment;
import sdk.login.ui.LoginTipDialogFragment;
import sdk.login.ui.LoginWebDialogFragment;

public class AppState {
    public UserInfo userInfo;
    public Activity activity;
    public LoginResultListener loginCallback;
    public LoginTipDialogFragment tipDialog;
    public LoginWebDialogFragment webDialog;

    /**
     * Id of the last user for whom ZenvaRioManager was started. Null or empty means there was no
     * earlier user, so the next start skips the stop; reset clears it.
     */
    public String lastUserId = null;

    /**
     * Dialogs are held weakly so this singleton does not keep a dismissed dialog reachable, and
     * get() may return null at any time.
     */
    public WeakReference<DialogFragment> progressDialogRef;
    public WeakReference<DialogFragment> loginDialogRef;

    private AppState() {
    }

    /**
     * Does nothing when no dialog was registered through setLoginDialog or it is no longer
     * reachable.
     */
    public void dismissLoginDialog() {
        if (null != loginDialogRef && null != loginDialogRef.get()) {
            loginDialogRef.get().dismiss();
        }
    }

    /**
     * The duplicate guard checks loginDialogRef, which setLoginDialog sets, not webDialog. A new
     * web dialog is shown whenever no login dialog is registered or it was collected. synchronized
     * makes concurrent callers test and show one at a time.
     */
    public synchronized void showLoginWeb(Activity activity) {
        if (null != loginDialogRef && null != loginDialogRef.get()) {
            return;//避免重复添加fragment
        }
        webDialog = new LoginWebDialogFragment();
        FragmentManager fm = activity.getFragmentManager();
        webDialog.show(fm, "com.hykb.sdk:login.web");
    }

    /**
     * 用本地保存的账号信息重新校验登录状态，结果通过 callback 返回
     */
    public void login(final Activity activity, final InitUiCallback callback) {
        this.activity = activity;
        // Reads the saved nick from the SDK's private preferences; an absent key gives "".
        String nick = activity.getApplicationContext().getSharedPreferences(HttpUtils.getPrefsName(), Context.MODE_PRIVATE)
                .getString("nick", "");
        String accessToken = activity.getApplicationContext().getSharedPreferences(HttpUtils.getPrefsName(), Context.MODE_PRIVATE)
                .getString("accessToken", "");

        // The saved state must split on "|" into at least three parts, used as user id, channel
        // and token; e.g. "u1|c|t" with nick "n" gives UserInfo("u1", "n", "c", "t"). With fewer
        // parts userInfo keeps whatever value it held before.
        String state = HttpUtils.getSavedState(activity.getApplicationContext());
        String tokens[] = state.split("\\|");
        if (null != tokens && tokens.length >= 3) {
            userInfo = new UserInfo(tokens[0], nick, tokens[1], tokens[2]);
        }
        // With no user, null is reported so the caller knows a fresh login must start, and no
        // grant request is made.
        if (null == userInfo) {
            callback.onUserInfo(null);
            return;
        }
        try {
            LoginApi.requestGrant(SdkConfig.gameId, userInfo, new LoginApi.GrantCallback() {
                @Override
                public void onSuccess() {
                    callback.onUserInfo(userInfo);
                    Logger.logTrace("Login", userInfo.toString());

                    // Stops only when a different, non-empty previous user exists; e.g. lastUserId
                    // "a" and a new user "b" stops and then starts, while "a" again only calls
                    // start.
                    if (!TextUtils.isEmpty(lastUserId) && !TextUtils.equals(lastUserId, userInfo.userId)) {
                        ZenvaRioManager.getInstance().stop();
                    }
                    ZenvaRioManager.getInstance().start(activity, userInfo);

                    lastUserId = userInfo.userId;

                    // Dismissals are posted to the UI thread through ThreadUtil, whichever thread
                    // delivers this callback.
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != tipDialog) {
                                tipDialog.dismissAllowingStateLoss();

                            }

                            if (null != getProgressDialog()) {
                                getProgressDialog().dismiss();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    // A plain failure drops the user and reports null, the same result as having
                    // no saved account.
                    userInfo = null;

                    callback.onUserInfo(null);
                    Logger.logError("Login", errorMessage);
                }

                @Override
                public void onFailureInfo(int statusCode, ErrorInfo info) {
                    // On a refusal with error info the stored login is wiped and the banned tip is
                    // shown; callback is not invoked on this path.
                    clearSession(activity);
                    showBannedTip(activity, info);
                }
            });
        } catch (JSONException e) {
            // A JSONException while building the request is handled like a failed grant.
            e.printStackTrace();
            userInfo = null;
            callback.onUserInfo(null);
        }
    }

    /**
     * A banned tip already attached under the same tag is updated instead of a second one being
     * stacked, and tipDialog ends up pointing at the fragment on screen either way.
     */
    public void showBannedTip(Activity activity, ErrorInfo info) {
        tipDialog = (LoginTipDialogFragment) activity.getFragmentManager().findFragmentByTag("com.hykb.sdk:tip.banned");

        if (null != tipDialog) {
            tipDialog.setTip(info);
        } else {
            LoginTipDialogFragment tipDialog = new LoginTipDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("tip", info);
            tipDialog.setArguments(bundle);
            this.tipDialog = tipDialog;

            tipDialog.show(activity.getFragmentManager(), "com.hykb.sdk:tip.banned");
        }
    }

    /**
     * The first failing check ends the call. A null activity with a listener reports -1000, being
     * offline shows the network tip and reports 1009, a fast repeat click returns with no report,
     * and an unready session reports -2.
     */
    public void checkAndLogin(Activity activity, LoginResultListener listener) {
        if (null == activity && null != listener) {
            Logger.logTrace("activity == null");

            listener.onLoginResult(false, -1000, null);

            return;
        }
        if (!HttpUtils.isNetworkOnline(activity)) {
            TipDialog tipDialog = TipDialog.newInstance();
            tipDialog.show(activity.getFragmentManager(), "com.hykb.sdk:anti.tip");

            listener.onLoginResult(false, 1009, null);
            return;
        }

        if (HttpUtils.isFastClick()) {
            Logger.logTrace("isFastDoubleClick == true");
            return;
        }
        // These are stored only after the early checks, so a rejected call leaves the previous
        // listener in place; notifyResult from here on reaches this listener.
        this.activity = activity;
        loginCallback = listener;

        SdkSession session = SdkSession.SingletonHolder.INSTANCE;
        boolean isInitOk = session.isReady();
        if (!isInitOk) {
            Logger.logTrace("isInitOk == false");

            notifyResult(false, -2);
            return ;
        }

        // 满足版本要求时走授权登录，否则打开网页登录
        if (HttpUtils.isAppVersionAtLeast(activity, 237L)) {
            FragmentManager fm = activity.getFragmentManager();
            AuthorizeFragment authorizeFragment = (AuthorizeFragment) fm.findFragmentByTag("com.hykb.sdk:login");

            // The fragment is added by tag without a container, and commitAllowingStateLoss lets
            // the commit go through after the activity saved its state. When one is already
            // attached, startAuthorize reruns it rather than adding a duplicate.
            if (null == authorizeFragment) {
                authorizeFragment = new AuthorizeFragment();

                fm.beginTransaction().add(authorizeFragment, "com.hykb.sdk:login").commitAllowingStateLoss();

            } else {
                authorizeFragment.startAuthorize();
            }
        } else {
            showLoginWeb(activity);
        }
    }

    /**
     * The grant success paths dismiss this dialog on the UI thread if it is still reachable.
     */
    public void setProgressDialog(DialogFragment progressDialog) {
        progressDialogRef = new WeakReference<>(progressDialog);
    }

    /**
     * The activity must already be set by login or checkAndLogin, because the success path uses it
     * for preferences and ZenvaRioManager. The user is stored before the request so that
     * notifyResult can pass it on success.
     */
    public void loginWithAccount(final String userId, final String nick, String channel, String token) {
        userInfo = new UserInfo(userId, nick, channel, token);

        Logger.logInfo("Login", userInfo.toString());

        try {
            LoginApi.requestGrant(SdkConfig.gameId, userInfo, new LoginApi.GrantCallback() {
                @Override
                public void onSuccess() {
                    // Old stored login data is cleared before the new nick, token, state and
                    // timestamp are written.
                    HttpUtils.clearLoginInfo(activity.getApplicationContext());
                    HttpUtils.saveNick(activity.getApplicationContext(), nick);

                    HttpUtils.saveAccessToken(activity.getApplicationContext(), userInfo.accessToken);
                    HttpUtils.saveState(activity.getApplicationContext(), HttpUtils.encodeUserInfo(userInfo));
                    // The timestamp is saved in whole seconds; e.g. 5,250 ms gives 5.
                    HttpUtils.saveTimestamp(activity.getApplicationContext(), System.currentTimeMillis() / 1000);

                    // The listener is notified before ZenvaRioManager is restarted. stopBeat runs
                    // on every success, and stop runs only on a change of user.
                    notifyResult(true, 100);
                    if (!TextUtils.isEmpty(lastUserId) && !TextUtils.equals(lastUserId, userInfo.userId))
                        ZenvaRioManager.getInstance().stop();
                    ZenvaRioManager.getInstance().stopBeat();
                    Logger.logTrace("lastUserId = " + lastUserId + ", current userid = " + userInfo.userId);

                    ZenvaRioManager.getInstance().start(activity, userInfo);
                    lastUserId = userInfo.userId;

                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != tipDialog) {
                                tipDialog.dismissAllowingStateLoss();
                            }
                            if (null != getProgressDialog()) {
                                getProgressDialog().dismiss();
                            }
                            // This path also closes the registered login dialog, which login does
                            // not do.
                            dismissLoginDialog();
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    // userInfo is cleared first, so the listener receives null together with code
                    // 2001.
                    userInfo = null;
                    notifyResult(false, 2001);
                    Logger.logError("Login", errorMessage);
                }

                @Override
                public void onFailureInfo(int statusCode, ErrorInfo info) {
                    // Handled as in login, and no notifyResult call is made here.
                    clearSession(activity);
                    showBannedTip(activity, info);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            userInfo = null;
            notifyResult(false, 2001);
        }
    }

    /**
     * Passes the current userInfo field, which is why failure paths clear it first; does nothing
     * when no listener is stored.
     */
    public void notifyResult(boolean success, int userCode) {
        if (null != loginCallback) {
            loginCallback.onLoginResult(success, userCode, userInfo);
        }
    }

    public DialogFragment getProgressDialog() {
        if (null != progressDialogRef && null != progressDialogRef.get()) {
            return progressDialogRef.get();
        }
        return null;
    }

    /**
     * ZenvaRioManager is stopped only while a user is held, but the stored login info is cleared
     * in every case.
     */
    public void clearSession(Activity activity) {
        if (userInfo != null) {
            ZenvaRioManager.getInstance().stop();
            userInfo = null;
        }
        HttpUtils.clearLoginInfo(activity);
    }

    /**
     * Holder is initialised on first access, and JVM class initialisation creates that single
     * instance exactly once across threads.
     */
    public static AppState getInstance() {
        return Holder.instance;
    }

    public void setLoginDialog(DialogFragment loginDialog) {
        loginDialogRef = new WeakReference<>(loginDialog);
    }

    /**
     * Forgets the user and lastUserId, so the next successful login starts ZenvaRioManager without
     * stopping a previous user. Stored preferences are not touched.
     */
    public void reset() {
        userInfo = null;
        lastUserId = null;
    }

    public void loginFromGame(final Activity activity, final InitUiCallback callback) {
        // This replaces loginCallback with the wrapper below; on success it also closes any banned
        // tip and the policy dialog.
        checkAndLogin(activity, new LoginResultListener() {
            @Override
            public void onLoginResult(boolean success, int code, UserInfo userInfo) {
                // callback must be an AuthCallback or the cast throws. Success is passed on as 100
                // with "Login Success"; any other outcome passes the listener's code through, e.g.
                // 1009 when offline.
                if (null != callback)
                    ((AuthCallback)callback).controller.finish(success ? 100 : code, success ? "Login Success" : "login failed");

                if (success) {
                    if (null != tipDialog) {
                        tipDialog.dismissAllowingStateLoss();
                    }
                    if (null != callback && null != ((AuthCallback) callback).controller.dialog) {
                        ((AuthCallback) callback).controller.dialog.dismissAllowingStateLoss();
                    }
                }
            }
        });
    }

    public static class Holder {
        public static final AppState instance = new AppState();
    }
}
