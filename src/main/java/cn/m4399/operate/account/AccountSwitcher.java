package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.SdkManager;
import cn.m4399.operate.UserInfo;

public class AccountSwitcher {
    /**
     * Signs a player in through the current login provider, from any thread; the callback and the
     * user observers get the new user.
     *
     * @param source where the sign-in was asked for, e.g. 22 for the user centre
     */
    public static void switchAccount(final Activity activity, final int source, final Callback<UserInfo> callback) {
        // An activity that fails ContextChecker's check gets no sign-in, and then the callback is
        // never called.
        if (ContextChecker.isValid(activity)) {
            // The login dialog must be shown on the UI thread. runOnUiThread runs at once when
            // already on it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SdkManager.getInstance().getLoginProvider().login(activity, source, callback);
                }
            });
        }
    }
}
