/*
 * Polls on the main looper. Each run first hands over orders already paid but not delivered, then,
 * if pending orders remain, sends their pay ids in one request, writes changed statuses to the
 * order table and delivers again. run reschedules itself after the configured poll interval
 * whether or not the request succeeded, until stop clears running and removes queued runs; start
 * begins it.
 */
package cn.m4399.operate.recharge.order.history;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Result;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * For games without a server: hands each paid order's goods to the game once, asking the platform
 * now and then how the pending orders stand, and tells the player in a notification.
 */
public class DeliveryTracker implements Runnable {
    private static final String STATE_URL = "https://m.sdk-api.example/openapiv2/pay-orderState.html";
    private final SingleGame.OnDeliveringGoodsListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checked by run and by the request callback, so an answer arriving after stop neither updates
     * the table nor reposts.
     */
    private boolean running;

    public DeliveryTracker(SingleGame.OnDeliveringGoodsListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        handler.post(this);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        final OrderHistory history = RechargeManager.getInstance().getOrderHistory();
        // Without an order history no further run is posted; polling resumes only through start.
        if (!running || history == null) {
            return;
        }
        // Delivering first catches orders marked paid in an earlier round.
        deliver(history.db);
        final OrderDbModel[] pending = history.db.queryPending();
        // With nothing pending the next run is still posted, so orders recorded later are picked
        // up.
        if (pending.length == 0) {
            handler.postDelayed(this, pollMillis());
            return;
        }
        List<String> payIds = new ArrayList<>();
        for (OrderDbModel model : pending) {
            // Pay ids go out comma-joined, e.g. "p1,p2".
            payIds.add(model.payId);
        }
        HttpRequest.create().url(STATE_URL)
                .param("state", OperateCore.get().user().state)
                .param("pay_ids", TextUtils.join(",", payIds))
                .execute(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        if (!running) {
                            return;
                        }
                        if (result.code() == 200) {
                            update(history.db, pending, result.data().json());
                            // A second delivery hands over orders the update just marked paid, in
                            // the same round.
                            deliver(history.db);
                        }
                        handler.postDelayed(DeliveryTracker.this, pollMillis());
                    }
                });
    }

    private int pollMillis() {
        return RechargeManager.getInstance().getConfig().historyConfig.pollMillis;
    }

    /**
     * Takes the statuses the platform gives by pay id; an order that failed is told to the player.
     */
    private void update(OrderDb db, OrderDbModel[] pending, JSONObject states) {
        for (OrderDbModel model : pending) {
            // A pay id missing from the answer keeps its current status and counts as unchanged.
            int status = states.optInt(model.payId, model.resultCode);
            if (status != model.resultCode) {
                db.updateStatus(model.payId, status, model.deliverState);
                model.resultCode = status;
                if (status == 1) {
                    OrderNotifier.sendNotification(model);
                }
            }
        }
    }

    private void deliver(OrderDb db) {
        for (OrderDbModel model : db.queryUndelivered()) {
            // Only status 0 with delivery state 0; the state is set to 1 right after the listener,
            // so the same order is not handed over in a later run.
            if (model.resultCode == 0 && model.deliverState == 0) {
                listener.onDeliveringGoods(model.mark, model.commodity, model.money, model.passThrough);
                db.updateStatus(model.payId, model.resultCode, 1);
                OrderNotifier.sendNotification(model);
            }
        }
    }
}
