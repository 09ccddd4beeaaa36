/*
 * An ImageView that shows loading by starting a progress animation on itself and stops by clearing
 * its animation.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.m4399.operate.support.component.progress.ProgressAnimator;

/**
 * The captcha's refresh button, which spins while a captcha loads.
 */
public class LoadingView extends ImageView {
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        ProgressAnimator.start(this);
    }

    public void stopLoading() {
        clearAnimation();
    }
}
