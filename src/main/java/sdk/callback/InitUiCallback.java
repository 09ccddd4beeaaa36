package sdk.callback;

import login.model.UserInfo;

/**
 * Where the session reports the init and login outcome: a user (null when a login must start) or
 * an error code.
 */
public interface InitUiCallback {
    void onUserInfo(UserInfo userInfo);

    void onError(int code, String message);
}
