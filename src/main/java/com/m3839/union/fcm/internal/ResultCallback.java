/*
 * Handles login results for the shared controller. Success dismisses any policy dialog and reports
 * the status to the listener. Status 2003 re-shows the policy dialog unless one is already added,
 * and other failures are reported as "login failed".
 */
package com.m3839.union.fcm.internal;

import sdk.login.listener.LoginResultListener;
import login.model.UserInfo;

public class ResultCallback implements LoginResultListener {

    public final FcmController controller;

    public ResultCallback(FcmController controller) {
        this.controller = controller;
    }

    @Override
    public void onLoginResult(boolean isLogin, int status, UserInfo userInfo) {
        if (isLogin) {
            if (controller.dialog != null){
                controller.dialog.dismissAllowingStateLoss();
            }
            // The listener is called without a null check, so initSDK must have received a
            // non-null listener.
            controller.listener.onFcm(status, "login success");
        } else {
            if (2003 == status) {
                if (controller.dialog != null && controller.dialog.isAdded()){ // 已存在ui则不再添加
                    return;
                }
                // Uses content stored by LoginSwitchResponseTask, so a successful login-switch
                // response must already have arrived.
                controller.dialog = PolicyDialog.newInstance(controller.loginSwitchInfo.content);
                controller.dialog.show(controller.activity.getFragmentManager(), "com.fcm.sdk:login。policy");
            } else {
                controller.listener.onFcm(status, "login failed");
            }
        }
    }
}
