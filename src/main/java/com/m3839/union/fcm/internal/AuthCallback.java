/*
 * Handles the login SDK's initial user-info and error callbacks for the shared controller. A
 * missing user starts login through ResultCallback. A present user finishes with code 100 and
 * closes any policy dialog. Errors are mapped to exit, re-login or a pass-through to the
 * integrator's listener.
 */
package com.m3839.union.fcm.internal;

import com.m3839.union.fcm.UnionFcmListener;

import sdk.callback.InitUiCallback;
import sdk.login.AppState;
import login.model.UserInfo;

public class AuthCallback implements InitUiCallback {

    public final FcmController controller;

    public AuthCallback(FcmController controller) {
        this.controller = controller;
    }

    @Override
    public void onUserInfo(UserInfo userInfo) {
        if (userInfo == null) { // 无用户信息时发起登录
            AppState.Holder.instance.checkAndLogin(controller.activity, new ResultCallback(controller));
        }
        // 登录成功
        else {
            // finish runs before the dialog is dismissed. The dialog is dismissed only if one was
            // created earlier.
            controller.finish(100, "Login Success");
            // 关闭协议确认弹窗
            if (controller.dialog != null){
                controller.dialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * 错误处理
     *
     * @param code 1102、2005 退出游戏
     *             2006 重新登录
     *             其他 回调给接入方
     */
    @Override
    public void onError(int code, String message) {
        // Both 1102 and 2005 are reported to finish as 2005.
        if (1102 == code || 2005 == code) {
            // 退出游戏
            controller.finish(2005, "Exit Game");
        } else if (2006 == code) {
            // 重新登录
            AppState.Holder.instance.checkAndLogin(controller.activity, new ResultCallback(controller));
        } else { // 其他错误回调给接入方
            // When no listener was given, these other errors are dropped silently.
            UnionFcmListener listener = controller.listener;
            if (listener != null) {
                listener.onFcm(code, message);
            }
        }
    }
}
