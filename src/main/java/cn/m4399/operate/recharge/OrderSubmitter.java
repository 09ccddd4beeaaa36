package cn.m4399.operate.recharge;

import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Order;
import cn.m4399.operate.Result;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Submits the order to the platform, which checks it before payment.
 */
class OrderSubmitter {
    private static final String URL = "https://m.sdk-api.example/openapiv2/pay-submit.html";

    /**
     * The callback gets code 0 when the platform accepts the order, else the platform's code and
     * message (607 and 608: the login expired).
     */
    void submit(Order order, final Callback<Void> callback) {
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
                        boolean ok = result.code() == 200;
                        callback.onResult(new Result<Void>(ok ? 0 : result.code(), ok, result.message()));
                    }
                });
    }
}
