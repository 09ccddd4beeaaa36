/*
 * Callback contract reporting login success, an error code and user info.
 */
package sdk.login.listener;

import login.model.UserInfo;

/**
 * <p>描述：登录结果的监听器</p>
 */

public interface LoginResultListener {

    void onLoginResult(boolean isSuccessful, int errorCode, UserInfo userInfo);
}
