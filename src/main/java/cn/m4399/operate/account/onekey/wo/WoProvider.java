/*
 * Runs the one-key sign-in. login shows a consent dialog whose confirm button sends the device,
 * game key and source to the login endpoint, and the parsed UserInfo reaches the caller's
 * callback. The agreement and privacy links open their pages through a view intent. The dialog's
 * confirmed flag joins the two ways out: a dismiss before confirming reports a cancellation, while
 * after confirming only the HTTP answer reaches the callback.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.Callback;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.Result;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * The operator one-key login: the player agrees in the privacy dialog, then the platform signs in
 * the account of the phone's number.
 */
public class WoProvider {
    private static final String LOGIN_URL = "https://m.sdk-api.example/openapiv2/oauth-quickLogin.html";
    private static final String PRIVACY_URL = "https://m.sdk-api.example/openapiv2/oauth-operatorPrivacy.html";
    private static final String AGREEMENT_URL = "https://m.sdk-api.example/openapiv2/oauth-agreement.html";
    /**
     * One UI config per provider; its layout id is looked up by name on each call.
     */
    private final UiConfig uiConfig = new UiConfig();

    public UiConfig getUiConfig() {
        return uiConfig;
    }

    /**
     * A successful sign-in becomes the session's user before the callback gets it; a dismissed
     * dialog answers a failure.
     */
    public void login(Activity activity, int source, Callback<UserInfo> callback) {
        new AuthDialog(activity, source, callback).show();
    }

    public static class UiConfig {
        public int getAuthDialogLayout() {
            // Gives 0 when the app has no layout of that name.
            return ResourceHelper.layoutId("ct_account_auth_dialog");
        }
    }

    private static class AuthDialog extends PrivacyAuthDialog implements DialogInterface.OnDismissListener {
        private final Activity activity;
        private final int source;
        private final Callback<UserInfo> callback;
        private boolean confirmed;

        AuthDialog(Activity activity, int source, Callback<UserInfo> callback) {
            super(activity);
            this.activity = activity;
            this.source = source;
            this.callback = callback;
            // The dialog listens to its own dismissal to catch a close without confirming.
            setOnDismissListener(this);
        }

        @Override
        void onConfirmClick() {
            // Set before the request, so any dismissal after confirming reports no cancellation.
            confirmed = true;
            HttpRequest.create().url(LOGIN_URL)
                    .param("device", OperateCore.get().device())
                    .param("game_key", OperateCore.get().config().getGameKey())
                    .param("source", String.valueOf(source))
                    .execute(UserInfo.class, new Callback<UserInfo>() {
                        @Override
                        public void onResult(Result<UserInfo> result) {
                            if (result.isSuccess()) {
                                // The session user is set before the callback runs, so the
                                // callback already sees it; a failed answer leaves the previous
                                // user in place.
                                OperateCore.get().setUser(result.data());
                            }
                            callback.onResult(result);
                        }
                    });
        }

        @Override
        void onAgreementClick() {
            // UiHelper logs rather than throws when no activity can view the page.
            UiHelper.startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(AGREEMENT_URL)));
        }

        @Override
        void onPrivacyClick() {
            UiHelper.startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)));
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!confirmed) {
                // Code 1, with the cancellation text looked up by name and read from resources.
                callback.onResult(new Result<UserInfo>(1, false, ResourceHelper.stringId("m4399_ope_login_cancelled")));
            }
        }
    }
}
