/*
 * Starts the phone-binding flow and asks whether the current user has a bound phone. Both go
 * through HTTP calls that carry the session's state token. bindPhone shows a progress dialog and
 * asks the server for a bind page URL. It then either opens that URL in BindPhoneFragment, with
 * the listener parked as the session's result listener, or answers the listener directly.
 * queryBindState answers its listener from the response code alone. Listener codes are 2 for
 * bound, 0 for not bound, 3 for errors, and 6 for server code 606.
 */
package cn.m4399.operate.main.bindphone;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.Result;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 绑定手机
 */
public class BindPhoneHelper {
    /**
     * Sent as the type parameter of the bind URL request.
     */
    private static final String BIND_PHONE_TYPE = "SAFE_BIND_PHONE";//安全类型绑定手机
    /**
     * 绑定手机 api
     */
    private static final String BIND_URL_API = "https://m.sdk-api.example/openapiv2/oauth-geturl.html";
    /**
     * 查询用户绑定信息
     */
    private static final String USER_INFO_CHECK_URL = "https://m.sdk-api.example/openapiv2/oauth-userInfoCheck.html";

    /**
     * 底层通过 webview 展示一个绑定手机页面
     *
     * @param activity 上下文
     * @param listener 结果回调
     */
    public static void bindPhone(final Activity activity, final OpeResultListener listener) {
        // An invalid activity returns without ever calling the listener.
        if (!ContextChecker.isValid(activity)) {
            return;
        }

        // Dismissed first in the callback, whatever the response code.
        final ProgressDialog dialog = new ProgressDialog(activity, ResourceHelper.stringId("m4399_ope_loading"));
        dialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("device", OperateCore.get().device());
        params.put("state", OperateCore.get().user().state);
        params.put("type", BIND_PHONE_TYPE);

        HttpRequest.create().url(BIND_URL_API)
                .params(params)
                .execute(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> response) {
                        dialog.dismiss();

                        // 200 opens the bind page at the returned "url". The callback passed in is
                        // answered later by BindPhoneFragment, as the session's result listener.
                        if (response.code() == 200) {
                            OperateCore.get().setResultListener(listener);
                            // If the JSON has no url field, optString yields an empty string. The
                            // mode and the OperateActivity host are passed to the builder as they
                            // are.
                            HtmlFullScreenFragment.builder().fragment(BindPhoneFragment.class)
                                    .url(response.data().json().optString("url"))
                                    .mode(2)
                                    .start(activity, OperateActivity.class);
                        } else if (response.code() == 201) {
                            // 201 skips the page and gives the listener 2, the same code
                            // BindPhoneFragment forwards when the page reports a bind.
                            listener.onResult(2,
                                    ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_bind_phone_has_bound")));
                        } else {
                            // Every other code, including request failures, becomes 3 with a
                            // generic network error message.
                            listener.onResult(3,
                                    ResourceHelper.getString(ResourceHelper.stringId("m4399_network_error_normal")));
                        }
                    }
                });
    }

    /**
     * 查询用户绑定手机信息
     *
     * @param listener 查询结果回调
     */
    public static void queryBindState(final OpeResultListener listener) {
        // No dialog or activity is involved, so the listener is the only output.
        Map<String, String> params = new HashMap<>();
        params.put("state", OperateCore.get().user().state);

        HttpRequest.create().url(USER_INFO_CHECK_URL)
                .params(params)
                .execute(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> response) {
                        if (response.code() == 200) {
                            // Only the exact string "1" counts as bound. A missing field reads as
                            // an empty string and gives 0.
                            boolean isBindMobile = "1".equals(
                                    response.data().json().optString("bind_phone"));
                            listener.onResult(isBindMobile ? 2 : 0, response.message());
                        } else if (response.code() == 606) {
                            listener.onResult(6, response.message());
                        } else {
                            listener.onResult(3, response.message());
                        }
                    }
                });
    }
}
