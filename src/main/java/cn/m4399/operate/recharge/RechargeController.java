/*
 * Keeps recharge state tied to the logged-in user: pay config, order history, delivery tracker,
 * and the balance and coupon managers. refreshConfig loads the config from the server. Only after
 * that does it register as a user observer and bind any valid user. update then binds, unbinds or
 * switches as the session's UserInfo changes. Binding builds an OrderHistory from the config's
 * history settings and, if a delivering listener was set, starts a DeliveryTracker; unbinding
 * drops both.
 */
package cn.m4399.operate.recharge;

import android.text.TextUtils;

import cn.m4399.operate.Callback;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.Result;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.recharge.coupon.CouponManager;
import cn.m4399.operate.recharge.order.history.DeliveryTracker;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

class RechargeController implements Observer {
    private static final String CONF_URL = "https://m.sdk-api.example/openapiv2/conf.html";
    /**
     * 配置信息
     */
    PayConfig config;
    /**
     * 支付逻辑管理
     */
    private final BalanceManager balanceManager = new BalanceManager();
    /**
     * 充值成功的订单信息
     */
    OrderHistory orderHistory;
    /**
     * 圈币券管理
     */
    private final CouponManager couponManager = new CouponManager();
    /**
     * 充值历史，保存最新一次支付的信息
     */
    DeliveryTracker deliveryTracker;
    /**
     * Null while no user is bound. update compares it with the incoming uid to tell login, logout
     * and a user switch apart.
     */
    private String userId;
    /**
     * 充值相关操作的监听器
     */
    private SingleGame.OnDeliveringGoodsListener deliveryListener;

    public RechargeController() {
    }

    /**
     * Needs config to be loaded, since the history is built from config.historyConfig. Without a
     * delivering listener, no tracker is started.
     */
    private void bindUser(String uid) {
            /* bind user, use and fatch history */
        userId = uid;
        orderHistory = new OrderHistory(userId, config.historyConfig);

        if (deliveryListener != null) {
            deliveryTracker = new DeliveryTracker(deliveryListener);
            deliveryTracker.start();
        }
    }

    /**
     * Stops the tracker before dropping it. Config and the balance and coupon managers are kept.
     */
    private void unbindUser() {
        userId = null;
        orderHistory = null;
        if (deliveryTracker != null) {
            deliveryTracker.stop();
            deliveryTracker = null;
        }
    }

    /**
     * 获取配置信息
     */
    void refreshConfig() {
        fetchConfig(new Callback<PayConfig>() {
            @Override
            public void onResult(Result<PayConfig> data) {
                if (data.isSuccess()) {
                    config = data.data();
                    // Registration happens only after a successful load, so user changes before
                    // then are not observed. A failed load leaves config unchanged and binds
                    // nobody.
                    OperateCore.get().addUserObserver(RechargeController.this);

                    // Validate user states
                    UserInfo user = OperateCore.get().user();
                    if (user.isValid()) {
                        // The uid is what is stored in userId and compared against later.
                        bindUser(user.uid);
                    }
                }
            }
        });
    }

    BalanceManager getBalanceManager() {
        return balanceManager;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Notifications whose argument is not a UserInfo are ignored.
        if (!(o instanceof UserInfo)) {
            return;
        }

        UserInfo user = (UserInfo) o;

        // 用户登录
        if (userId == null && !TextUtils.isEmpty(user.uid)) {
            bindUser(user.uid);
            return;
        }
        // 用户登出
        if (TextUtils.isEmpty(user.uid)) {
            unbindUser();
            return;
        }
        // 切换用户
        if (!TextUtils.equals(user.uid, userId)) {
            switchUser(user.uid);
        }
    }

    /**
     * 定义调用充值配置接口
     *
     * @param callback 请求结果回调
     */
    void fetchConfig(Callback<PayConfig> callback) {
        // Only the device id and func=pay are sent; no user state is included.
        Map<String, String> params = new HashMap<>();
        params.put("device", OperateCore.get().device());
        params.put("func", "pay");

        HttpRequest
                .create()
                .url(CONF_URL)
                .params(params)
                .execute(PayConfig.class, callback);
    }

    /**
     * 判断支付配置是否有效
     */
    boolean isConfigValid() {
        // RechargeManager uses this to decide whether startRecharge must fetch the config first.
        return config != null && !config.isInvalid();
    }

    /**
     * 设置充值相关的回调监听
     *
     * @param listener 监听器
     */
    void setDeliveryListener(SingleGame.OnDeliveringGoodsListener listener) {
        // The listener is stored even when no bind follows, so later binds and switches pick it
        // up.
        deliveryListener = listener;
        //Sync user state and user info
        UserInfo user = OperateCore.get().user();
        // Binds only if no user is bound yet; otherwise the new listener is used from the next
        // bind or switch. Before the config is loaded, refreshConfig binds.
        if (config != null && TextUtils.isEmpty(userId) && user.isValid()) {
            bindUser(user.uid);
        }
    }

    /**
     * Unlike bindUser, this stops a running tracker before starting a new one. It also refreshes
     * the balance for the new user.
     */
    private void switchUser(String uid) {
        userId = uid;
        orderHistory = new OrderHistory(userId, config.historyConfig);
        if (deliveryListener != null) {
            if (deliveryTracker != null) {
                deliveryTracker.stop();
            }
            deliveryTracker = new DeliveryTracker(deliveryListener);
            deliveryTracker.start();
        }
        balanceManager.refresh();
    }

    /**
     * 获取圈币券管理
     *
     * @return 圈币券管理类
     */
    CouponManager getCouponManager() {
        return couponManager;
    }
}
