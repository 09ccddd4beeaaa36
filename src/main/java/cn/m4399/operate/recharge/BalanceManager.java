/*
 * Keeps the player's platform-currency balance in memory. query posts the user state and device to
 * the balance endpoint and overwrites the cached value on a 200 answer; refresh runs the same
 * query and only logs what comes back.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Result;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * The signed-in player's balance of platform currency, as last fetched.
 */
class BalanceManager {
    private static final String URL = "https://m.sdk-api.example/openapiv2/pay-balance.html";
    /**
     * 0.0 until the first successful query.
     */
    private double balance;

    double balance() {
        return balance;
    }

    void refresh() {
        query(new Callback<Double>() {
            @Override
            public void onResult(Result<Double> result) {
                Logger.debug("Balance refreshed: %s, %s", result, result.data());
            }
        });
    }

    /**
     * Fetches the balance; the callback gets the last known balance whether or not this worked.
     */
    void query(final Callback<Double> callback) {
        HttpRequest.create().url(URL)
                .param("state", OperateCore.get().user().state)
                .param("device", OperateCore.get().device())
                .execute(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        boolean ok = result.code() == 200;
                        if (ok) {
                            // A 200 answer without a balance field keeps the previous value, since
                            // the default passed is the current balance.
                            balance = result.data().json().optDouble("balance", balance);
                        }
                        // On failure the caller still gets the cached balance, with ok false and
                        // the server's code and message.
                        callback.onResult(new Result<>(result.code(), ok, result.message(), balance));
                    }
                });
    }
}
