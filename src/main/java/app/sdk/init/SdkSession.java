/*
 * Process-wide SDK state for one game activity: the activity, the UI callback, the init flag and
 * the game config. init stores the activity and callback, then starts the network init; the init
 * result classes later set initialized and config. dispatchError and dispatchResult deliver to
 * uiCallback on the main thread, calling directly when already there and posting otherwise. login
 * and logout use the stored activity and callback, so init must run first.
 */
package app.sdk.init;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicBoolean;

import sdk.callback.InitUiCallback;
import sdk.login.AppState;
import app.config.SdkConfig;
import app.util.ThreadUtil;
import login.model.UserInfo;

public class SdkSession {

    /**
     * The instance is created the first time INSTANCE is read, and JVM class initialisation makes
     * that happen once.
     */
    public static class SingletonHolder {
        public static final SdkSession INSTANCE = new SdkSession();
    }

    public Activity activity;
    /**
     * Set to true only by a 1000 init reply, and back to false on maintenance or any init error.
     */
    public AtomicBoolean initialized = new AtomicBoolean(false);
    public GameConfig config;

    public InitUiCallback uiCallback;

    private SdkSession() {
        this.config = new GameConfig();
    }

    /**
     * Starts the SDK init for the game's activity; its outcome reaches uiCallback.
     */
    public void init(Activity activity, InitUiCallback uiCallback) {
        this.activity = activity;
        this.uiCallback = uiCallback;
        InitApi.init(SdkConfig.gameId, new InitCallbackImpl(this, activity, uiCallback));
    }

    public boolean isReady() {
        // Ready means init succeeded and init was called with a non-null callback.
        return initialized.get() && uiCallback != null;
    }

    public void dispatchError(final int code, final String message) {
        if (ThreadUtil.isMainThread()) {
            // A null callback drops the error.
            if (uiCallback != null) {
                uiCallback.onError(code, message);
            }
        } else {
            // 切换到主线程
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // uiCallback is read when the posted task runs, so a callback replaced in
                    // between receives the message.
                    if (uiCallback != null) {
                        uiCallback.onError(code, message);
                    }
                }
            });
        }
    }

    public void dispatchResult(final UserInfo userInfo) {
        if (ThreadUtil.isMainThread()) {
            if (uiCallback != null) {
                uiCallback.onUserInfo(userInfo);
            }
        } else {
            // 切换到主线程
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same main-thread rule as dispatchError; a null userInfo is passed through as
                    // is.
                    if (uiCallback != null) {
                        uiCallback.onUserInfo(userInfo);
                    }
                }
            });
        }
    }

    public void login() {
        AppState.Holder.instance.loginFromGame(activity, uiCallback);
    }

    /**
     * Clears the saved login and starts a fresh one.
     */
    public void logout() {
        AppState.Holder.instance.clearSession(activity);
        login();
    }
}
