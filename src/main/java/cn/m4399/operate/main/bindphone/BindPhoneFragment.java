/*
 * Shows the phone-binding web page full screen and reports its outcome once, when the fragment is
 * destroyed. The page calls onResult through the script interface. That call stores the status and
 * message and closes the page. onDestroy then hands both to the session's result listener, which
 * BindPhoneHelper sets just before it starts this fragment. If the page never reports, the
 * cancelled defaults are sent.
 */
package cn.m4399.operate.main.bindphone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * 绑定手机
 */
public class BindPhoneFragment extends HtmlFullScreenFragment {
    static final int BIND_PHONE_REQUEST_CODE = 201;

    /**
     * 绑定成功
     */
    private final static int RESULT_BOUND = 2;
    /**
     * 取消绑定手机
     */
    private final static int RESULT_CANCELLED = -2;
    /**
     * Starts as cancelled, so closing the page without a script callback still produces a result.
     */
    private int resultCode = RESULT_CANCELLED;
    private String resultMessage = ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_bind_phone_cancel_bind"));

    @Override
    public void onDestroy() {
        OpeResultListener l = OperateCore.get().resultListener();
        // A cancelled status of -2 reaches the listener as 1. Every other status, bound or not,
        // passes through unchanged.
        if (resultCode == RESULT_CANCELLED) {
            l.onResult(1, resultMessage);
        } else if (resultCode == RESULT_BOUND) {
            l.onResult(RESULT_BOUND, resultMessage);
        } else {
            l.onResult(resultCode, resultMessage);
        }
        // Restores the configured orientation, undoing the portrait request made in onViewCreated;
        // the host is finishing here, which setOrientation skips.
        getActivity().setRequestedOrientation(OperateCore.get().config().getOrientation());
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered under the name bindPhoneCallback, which is the object the page uses to call
        // onResult.
        webView.addJsInterface(this, "bindPhoneCallback");
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    @JavascriptInterface
    public void onResult(int status, String message) {
        // Android runs script-interface calls off the main thread. This method only records the
        // values, and the listener is told later, in onDestroy.
        resultCode = status;
        resultMessage = message;
        close();
    }
}
