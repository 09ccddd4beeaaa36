/*
 * Shows the recharge screens in the configured orientation and cancels the pending recharge when
 * the activity finishes or is destroyed. cancelRecharge acts only while a payment is in progress
 * and then clears that state, so the pair of calls reports at most once.
 */
package cn.m4399.operate.recharge;

import android.annotation.SuppressLint;
import android.os.Bundle;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.support.app.AbsActivity;

public class RechargeActivity extends AbsActivity {
    /**
     * 当支付的界面消失时，终止支付流程
     */
    @Override
    public void finish() {
        super.finish();
        RechargeManager.getInstance().cancelRecharge();
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(OperateCore.get().config().getOrientation());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RechargeManager.getInstance().cancelRecharge();
    }
}
