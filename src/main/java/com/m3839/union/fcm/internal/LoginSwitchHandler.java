package com.m3839.union.fcm.internal;

/**
 * Receives a login-switch request that failed: a server code other than 1000, or -1 and the
 * HTTP codes from the transport. The game gets the code and message.
 */
public class LoginSwitchHandler implements LoginSwitchApi.SwitchCallback {
    public final FcmController controller;

    public LoginSwitchHandler(FcmController controller) {
        this.controller = controller;
    }

    public void onResult(int code, String message) {
        // Only forwards to the game; the controller's state and dialogs stay as they are.
        controller.finish(code, message);
    }
}
