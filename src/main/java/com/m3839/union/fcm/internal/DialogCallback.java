/*
 * Receives results from the minor-mode game-time dialog. Code 1000 is turned into finish(2005,
 * "Exit Game"), and any other code is forwarded to the listener when one is set.
 */
package com.m3839.union.fcm.internal;

import com.m3839.union.fcm.UnionFcmListener;

import app.fcm.GameTimeCallback;

public class DialogCallback implements GameTimeCallback {

    public final FcmController controller;

    public DialogCallback(FcmController controller) {
        this.controller = controller;
    }

    @Override
    public void onResult(int code, String result) {
        if (code == 1000) { // 退出游戏
            controller.finish(2005, "Exit Game");
        } else  {
            UnionFcmListener listener = controller.listener;
            if (listener != null) {
                listener.onFcm(code, result);
            }
        }
    }
}
