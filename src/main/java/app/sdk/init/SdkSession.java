package app.sdk.init;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicBoolean;

import app.sdk.init.ui.InitUiCallback;
import app.state.AppState;
import app.util.ThreadUtil;
import com.m3839.union.fcm.internal.UnionInitCallback;
import login.model.UserInfo;

public class SdkSession {

    public static class SingletonHolder {
        public static final SdkSession INSTANCE = new SdkSession();
    }

    public Activity activity;
    public AtomicBoolean initialized = new AtomicBoolean(false);
    public GameConfig config;

    public InitUiCallback uiCallback;

    private SdkSession() {
        this.config = new GameConfig();
    }

    public boolean isReady() {
        // Ready needs both a finished init and a UI callback to report to.
        return initialized.get() && uiCallback != null;
    }

    /**
     * Always delivers on the main thread, posting there when called from another thread.
     */
    public void dispatchError(final int code, final String message) {
        if (ThreadUtil.isMainThread()) {
            if (uiCallback != null) {
                ((UnionInitCallback) uiCallback).onError(code, message);
            }
        } else {
            // 切换到主线程
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // uiCallback is read when the post runs, so a callback cleared meanwhile is
                    // skipped.
                    if (uiCallback != null) {
                        ((UnionInitCallback) uiCallback).onError(code, message);
                    }
                }
            });
        }
    }

    public void dispatchResult(final UserInfo userInfo) {
        if (ThreadUtil.isMainThread()) {
            if (uiCallback != null) {
                ((UnionInitCallback) uiCallback).onResult(userInfo);
            }
        } else {
            // 切换到主线程
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (uiCallback != null) {
                        ((UnionInitCallback) uiCallback).onResult(userInfo);
                    }
                }
            });
        }
    }

    public void showPaymentDialog() {
        AppState.Holder.INSTANCE.showPaymentDialog(activity, uiCallback);
    }
}
