package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Order;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.Result;
import cn.m4399.operate.recharge.order.post.AddictionTips;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Submits the order to the platform, which checks it before payment.
 */
class OrderSubmitter {
    private static final String URL = "https://m.sdk-api.example/openapiv2/pay-submit.html";
    /**
     * The platform takes the order only after the player passes the pay captcha.
     */
    static final int CAPTCHA_REQUIRED = 701;

    /**
     * The callback gets code 0 when the platform accepts the order, else the platform's code and
     * message (607 and 608: the login expired). A captcha asked for is shown over the current
     * activity and a passed one submits again (a cancelled one ends with 1); a refusal that
     * carries a minor's spending limits shows them to the player.
     */
    void submit(final Order order, final Callback<Void> callback) {
        HttpRequest.create().url(URL)
                .param("state", OperateCore.get().user().state)
                .param("device", OperateCore.get().device())
                .param("game_key", OperateCore.get().config().getGameKey())
                .param("money", String.valueOf(order.money()))
                .param("mark", order.mark())
                .param("commodity", order.commodity())
                .param("server_id", order.serverId())
                .param("pass_through", order.passThrough())
                .param("channel", RechargeManager.getInstance().getOrder().channel())
                .execute(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        Activity activity = OperateCore.get().getActivity();
                        // Without a valid activity the captcha can't be shown. A 701 then falls
                        // through and reaches the callback as a refusal with code 701.
                        if (result.code() == CAPTCHA_REQUIRED && ContextChecker.isValid(activity)) {
                            new OrderCaptcha(activity) {
                                @Override
                                protected void onCaptchaResult(int code) {
                                    if (code == 0) {
                                        // This sends the same order again, which may ask for
                                        // another captcha. Every round reports to the same
                                        // callback.
                                        submit(order, callback);
                                    } else {
                                        callback.onResult(new Result<Void>(1, false,
                                                ResourceHelper.stringId("m4399_pay_status_cancelled_details")));
                                    }
                                }
                            }.show();
                            // The captcha's result decides what the callback gets, so the callback
                            // runs once per chain of submits.
                            return;
                        }
                        boolean ok = result.code() == 200;
                        if (!ok) {
                            // AddictionTips shows nothing unless the answer holds tips, so any
                            // refusal can go through it.
                            AddictionTips.show(activity, result.data().json());
                        }
                        // The platform's 200 becomes 0 for the caller. Any other code is passed
                        // through unchanged.
                        callback.onResult(new Result<Void>(ok ? 0 : result.code(), ok, result.message()));
                    }
                });
    }
}
