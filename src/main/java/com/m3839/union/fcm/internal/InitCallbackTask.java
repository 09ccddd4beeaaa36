package com.m3839.union.fcm.internal;

/**
 * Hands a failed login-switch request to its handler on the main thread.
 */
public class InitCallbackTask implements Runnable {
    public final SwitchRequestCallback listener;
    public final int code;
    public final String message;

    public InitCallbackTask(SwitchRequestCallback listener, int code, String message) {
        this.listener = listener;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        // A callback cleared before this runs drops the failure; the cast needs the request's
        // callback to be a LoginSwitchHandler.
        if (listener.request.callback != null) {
            ((LoginSwitchHandler) listener.request.callback).onResult(code, message);
        }
    }
}
