package com.m3839.union.fcm.internal;

import android.app.Activity;
import android.app.DialogFragment;

import com.m3839.union.fcm.UnionFcmListener;
import com.m3839.union.fcm.UnionFcmParam;
import com.m3839.union.fcm.UnionFcmUser;

import app.config.api.ApiUrls;
import app.fcm2.FcmManager;
import app.fcm2.ScheduleTimer;
import app.sdk.init.SdkSession;
import app.zenvario.ZenvaRioManager;
import login.model.UserInfo;
import sdk.login.AppState;

/**
 * State of one SDK start: the game's activity, settings and listener, the login-switch answer,
 * and the policy dialog on screen.
 */
public class FcmController {

    /**
     * The instance is created on the first use of Holder.
     */
    public static class Holder {
        public static final FcmController INSTANCE = new FcmController();
    }

    public Activity activity;
    public UnionFcmParam param;
    public UnionFcmListener listener;
    public boolean teenMode;
    public PolicyDialog dialog;
    public LoginSwitchInfo loginSwitchInfo;

    public void setDebug(boolean debug) {
        // Sets a static flag in ApiUrls, so it applies to the whole process.
        ApiUrls.testMode = debug;
    }

    /**
     * Reports a result to the game.
     */
    public void finish(int code, String message) {
        // Results before a listener is set, or after release, are dropped.
        if (listener != null) {
            listener.onFcm(code, message);
        }
    }

    public void onEnvironmentInvalid() {
        // Needs an activity for its fragment manager; without one nothing is shown.
        if (activity != null) {
            new ConfigErrorDialog().show(activity.getFragmentManager(), "com.fcm.sdk:config.error");
        }
    }

    /**
     * Initialises the session; its answer goes on to the saved-login check or a new login.
     */
    public void startLogin() {
        // Uses the saved activity, so activity must be set before this is called.
        SdkSession.SingletonHolder.INSTANCE.init(activity, new AuthCallback(this));
    }

    public UnionFcmUser getUser() {
        UserInfo user = AppState.Holder.instance.userInfo;
        // Null when no one is logged in.
        return user == null ? null : new UnionFcmUser(user.userId, user.nick, user.accessToken);
    }

    /**
     * Takes down dialogs, timers, the heartbeat and the session, so a later start begins clean.
     */
    public void release() {
        // dismissAllowingStateLoss lets release run even after the activity has saved its state.
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
        FcmManager.InstanceHolder.instance.stopFcm();
        FcmManager.InstanceHolder.instance.unregisterCallbacks();
        ScheduleTimer.getInstance().stop();
        ZenvaRioManager.SingletonHolder.instance.stop();
        AppState state = AppState.Holder.instance;
        // The login dialog is held through a reference that may already be cleared.
        DialogFragment loginDialog = state.loginDialogRef == null ? null : state.loginDialogRef.get();
        if (loginDialog != null && loginDialog.isAdded()) {
            loginDialog.dismissAllowingStateLoss();
        }
        state.loginDialogRef = null;
        state.reset();
        SdkSession session = SdkSession.SingletonHolder.INSTANCE;
        // Clearing the initialized flag lets a later start initialise the session anew.
        session.initialized.set(false);
        session.uiCallback = null;
        session.activity = null;
        dialog = null;
        loginSwitchInfo = null;
        teenMode = false;
        // Activity, param and listener go last; after this finish reports nothing.
        activity = null;
        param = null;
        listener = null;
    }
}
