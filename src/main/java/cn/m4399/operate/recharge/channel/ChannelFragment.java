/*
 * Builds the payment screen from the RechargeManager's current order, config and coupons, then
 * drives payment. initViews fills the order texts and balance, adds one radio button for each
 * configured channel the order supports, and ties channel changes to the order's channel and
 * coupon. payable and showPayable read that shared order and coupon state to show the amount due.
 * Confirm calls pay, which posts the order and the payable amount to billing, writes the answer
 * into the manager's status, notifies the game and closes the activity.
 */
package cn.m4399.operate.recharge.channel;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.Result;
import cn.m4399.operate.recharge.LatestChannelPref;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.network.HttpRequest;

import org.json.JSONObject;

/**
 * The payment screen: the order, the player's balance, the channels that serve the order (the
 * chosen one checked), the coupon for the channel and the amount to pay. Paying goes to the
 * channel's billing; its answer ends the recharge.
 */
public class ChannelFragment extends AbsFragment {
    private static final String BILLING_URL = "https://m.sdk-api.example/openapiv2/pay-billing.html";
    private final RechargeManager manager = RechargeManager.getInstance();

    @Override
    protected int getLayoutId() {
        return ResourceHelper.layoutId("m4399_pay_channel_fragment");
    }

    @Override
    protected String getDefaultTitle() {
        return getString(ResourceHelper.stringId("m4399_pay_channel_title"));
    }

    @Override
    protected boolean isStateValid() {
        return !manager.checkBrokenState(getActivity());
    }

    @Override
    protected void initViews() {
        setupNavigationBar();
        final RechargeOrder order = manager.getOrder();
        setViewText(ResourceHelper.viewId("m4399_pay_commodity"), order.order.commodity());
        setViewText(ResourceHelper.viewId("m4399_pay_tips"), manager.getStatus().tips);
        setViewText(ResourceHelper.viewId("m4399_pay_balance"), ResourceHelper.format(
                ResourceHelper.stringId("m4399_pay_balance_format"), manager.getBalance()));

        RadioGroup group = findView(ResourceHelper.viewId("m4399_pay_channels"));
        for (PayChannel channel : manager.getConfig().channels()) {
            if (order.supportsChannel(channel.id)) {
                RadioButton button = new RadioButton(getActivity());
                // A generated id gives each dynamic button a distinct id, so the checked-change
                // listener can find it and read its channel tag.
                button.setId(View.generateViewId());
                button.setText(channel.name);
                button.setTag(channel.id);
                group.addView(button);
                // Checking happens before the listener below is set, so the preselected channel
                // shows as checked without re-picking its coupon.
                button.setChecked(channel.id.equals(order.channel()));
            }
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The tag holds the channel id set in the loop above.
                String channel = (String) group.findViewById(checkedId).getTag();
                order.setChannel(channel);
                // Switching channel replaces the coupon with the manager's pick for the new
                // channel, then refreshes the coupon and payable texts.
                order.setCoupon(manager.pickCoupon(channel));
                showPayable();
            }
        });
        // Shows the coupon and amount for the initial channel, since no check change fires for it.
        showPayable();
        setViewClickListener(ResourceHelper.viewId("m4399_pay_confirm"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request, so repeated taps cannot send the billing twice.
                v.setEnabled(false);
                pay();
            }
        });
    }

    private int payable() {
        Coupon coupon = manager.getCouponManager().find(manager.getOrder().coupon());
        // Clamped at zero: money 30 with a coupon of 50 gives max(0, -20) = 0; no coupon, or an id
        // not found, takes off 0.
        return Math.max(0, manager.getOrder().order.money() - (coupon == null ? 0 : coupon.amount));
    }

    private void showPayable() {
        Coupon coupon = manager.getCouponManager().find(manager.getOrder().coupon());
        setViewText(ResourceHelper.viewId("m4399_pay_coupon"), coupon == null
                ? getString(ResourceHelper.stringId("m4399_pay_coupon_none")) : coupon.name);
        setViewText(ResourceHelper.viewId("m4399_pay_payable"), ResourceHelper.format(
                ResourceHelper.stringId("m4399_pay_payable_format"), payable()));
    }

    /**
     * A paid answer (status 0) saves the channel and records the order; any other status is a
     * failed payment. Either way the game is told and the screen closes.
     */
    private void pay() {
        final RechargeOrder order = manager.getOrder();
        // Computed once, so the value posted to billing is the same one stored with the payment.
        final int payable = payable();
        HttpRequest.create().url(BILLING_URL)
                .param("state", OperateCore.get().user().state)
                .param("mark", order.order.mark())
                .param("channel", order.channel())
                .param("money", String.valueOf(order.order.money()))
                .param("payable", String.valueOf(payable))
                .param("coupon", order.coupon())
                .execute(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        if (result.code() != 200) {
                            // A non-200 answer goes to the manager's failure path with the billing
                            // error text and skips the status update.
                            manager.failWithCode(getActivity(), ResourceHelper.stringId("m4399_pay_error_billing"));
                            return;
                        }
                        JSONObject json = result.data().json();
                        order.setPayment(json.optString("pay_id"), payable, json.optInt("status"));
                        RechargeStatus status = manager.getStatus();
                        // The platform's status becomes the recharge code; 0 counts as paid.
                        status.code = json.optInt("status");
                        if (status.isSuccess()) {
                            status.withMessageRes(ResourceHelper.stringId("m4399_pay_status_success_details"));
                            LatestChannelPref.saveLatestChannel(order.channel());
                            // Only a paid order saves its channel as the latest one and is
                            // recorded.
                            order.recorder().record(order.recordId(), order.recordChannel(), order.recordAmount());
                        } else {
                            status.withMessageRes(ResourceHelper.stringId("m4399_pay_status_failed_details"));
                        }
                        // The game hears the result in both branches before the activity closes.
                        manager.notifyResult();
                        finishActivity();
                    }
                });
    }
}
