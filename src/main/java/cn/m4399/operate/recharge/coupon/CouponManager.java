/*
 * Holds the coupons last loaded from the coupon endpoint for an order amount. filter and find read
 * that list, and load replaces it whole on a 200 answer, flagging the shared coupon state as new
 * when any loaded id was absent from the previous list.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Filter;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Result;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The signed-in player's coupons.
 */
public class CouponManager {
    private static final String URL = "https://m.sdk-api.example/openapiv2/pay-coupons.html";
    /**
     * Replaced, not merged, by each successful load; a failed load leaves the old list in place.
     */
    private List<Coupon> coupons = new ArrayList<>();

    /**
     * @return a new list of the coupons the filter accepts
     */
    public List<Coupon> filter(Filter<Coupon> filter) {
        List<Coupon> accepted = new ArrayList<>();
        for (Coupon coupon : coupons) {
            if (filter.accept(coupon)) {
                accepted.add(coupon);
            }
        }
        return accepted;
    }

    /**
     * @return the coupon with this id, or null
     */
    public Coupon find(final String id) {
        List<Coupon> found = filter(new Filter<Coupon>() {
            @Override
            public boolean accept(Coupon coupon) {
                return coupon.id.equals(id);
            }
        });
        // With duplicate ids the first in list order wins.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Loads the coupons for an order of this money. A coupon not loaded before makes the coupon
     * state new.
     */
    public void load(int money, final Callback<Void> callback) {
        HttpRequest.create().url(URL)
                .param("state", OperateCore.get().user().state)
                .param("money", String.valueOf(money))
                .execute(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        if (result.code() != 200) {
                            // A failed request reports the server's code and message with ok
                            // false.
                            callback.onResult(new Result<Void>(result.code(), false, result.message()));
                            return;
                        }
                        List<Coupon> loaded = new ArrayList<>();
                        JSONArray array = result.data().json().optJSONArray("coupons");
                        for (int i = 0; array != null && i < array.length(); i++) {
                            Coupon coupon = new Coupon(array.optJSONObject(i));
                            loaded.add(coupon);
                            // find still searches the previous list here, as coupons is replaced
                            // only after the loop; on the first load every coupon counts as new.
                            if (find(coupon.id) == null) {
                                OperateCore.get().couponState().setNew(true);
                            }
                        }
                        coupons = loaded;
                        callback.onResult(Result.SUCCESS);
                    }
                });
    }
}
