package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Result;
import cn.m4399.operate.UserInfo;

public class AccountHelper {
    private static final int SOURCE_RECHARGE = 1;

    /**
     * The platform said the login expired: the user is signed out and asked to sign in again.
     */
    public static void relogin(Activity activity) {
        // The expired session is replaced by an empty user before the sign-in opens.
        OperateCore.get().setUser(new UserInfo());
        AccountSwitcher.switchAccount(activity, SOURCE_RECHARGE, new Callback<UserInfo>() {
            @Override
            public void onResult(Result<UserInfo> result) {
                Logger.info("Sign-in again: %s", result);
            }
        });
    }
}
