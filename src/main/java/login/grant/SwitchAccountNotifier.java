/*
 * Carries code 2002 and its ErrorInfo to the grant callback's onFailureInfo. LoginApi runs it on
 * the UI thread, and a null callback skips the call.
 */
package login.grant;

import login.model.ErrorInfo;

public class SwitchAccountNotifier implements Runnable {
    public final LoginApi.GrantCallback callback;
    public final int code;
    public final ErrorInfo info;

    public SwitchAccountNotifier(LoginApi.GrantCallback callback, int code, ErrorInfo info) {
        this.callback = callback;
        this.code = code;
        this.info = info;
    }

    @Override
    public void run() {
        if (callback != null) callback.onFailureInfo(code, info);
    }
}
