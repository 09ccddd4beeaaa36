package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ContextChecker {
    /**
     * A context is valid when it exists and, for an activity, is neither finishing nor destroyed.
     */
    public static boolean isValid(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // A finishing or destroyed activity cannot host new windows, so both states count as
            // invalid.
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ContextHolder.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null; that is treated as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * An account can be switched when a user is signed in and the network is up.
     */
    public static boolean canSwitchAccount() {
        return OperateCore.get().user().isValid() && isNetworkAvailable();
    }
}
