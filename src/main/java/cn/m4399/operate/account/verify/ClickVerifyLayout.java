/*
 * Builds the tap-to-select captcha from a ClickVerifyView, a loading placeholder, a hint bar, a
 * refresh button and a 3-second countdown. When four taps are complete, ClickVerifyView reports
 * them here and they are forwarded to ClickVerifyListener. Refresh taps are forwarded as
 * onRefresh(true). showCaptcha scales and rounds the image, shows the instruction text and clears
 * old marks. reset returns to the loading placeholder, and showFailed turns the hint bar into an
 * error banner.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceHelper;

import java.util.List;

public class ClickVerifyLayout extends RelativeLayout implements View.OnClickListener,
        ClickVerifyView.PointsListener {
    private static final String EMPTY_TEXT = "";
    private final View captchaLoading;
    private final LoadingView refreshView;
    private final ClickVerifyView captchaView;
    private final TextView countdownText;
    private final TextView hintText;
    private ClickVerifyListener listener;
    private final CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onFinish() {
            countdownText.setVisibility(View.GONE);
            refreshView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            countdownText.setText(String.valueOf((millisUntilFinished + 999) / 1000));
        }
    };

    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final View view = LayoutInflater.from(getContext()).inflate(
                ResourceHelper.layoutId("m4399_ope_verify_click_layout"), this);

        captchaLoading = view.findViewById(ResourceHelper.viewId("click_captcha_loading_view"));
        // These ids share names with the slide layout's refresh and countdown views, and onClick
        // matches on the refresh id.
        refreshView = view.findViewById(ResourceHelper.viewId("seek_captcha_refresh_progress"));
        captchaView = view.findViewById(ResourceHelper.viewId("click_captcha_view"));
        countdownText = view.findViewById(ResourceHelper.viewId("seek_captcha_refresh_countdown"));
        hintText = view.findViewById(ResourceHelper.viewId("click_captcha_bar"));

        captchaView.setListener(this);
        refreshView.setOnClickListener(this);
        // The layout starts in the loading state with an empty hint until showCaptcha is called.
        reset();
    }

    public void startCountdown() {
        countdownText.setVisibility(View.VISIBLE);
        refreshView.setVisibility(View.GONE);
        // Hides refresh and shows the countdown until onFinish swaps them back, or until
        // cancelCountdown does so immediately.
        countdownTimer.start();
    }

    public void cancelCountdown() {
        countdownTimer.cancel();
        countdownText.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        refreshView.startLoading();
    }

    public void hideLoading() {
        refreshView.stopLoading();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceHelper.viewId("seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(ClickVerifyListener listener) {
        this.listener = listener;
    }

    public void showCaptcha(Bitmap bitmap, String text) {
        captchaLoading.setVisibility(View.INVISIBLE);
        captchaView.setVisibility(View.VISIBLE);
        hintText.setText(text);
        // Restores the dark text color, because showFailed switched it to white.
        hintText.setTextColor(getResources().getColor(ResourceHelper.colorId("m4399_ope_color_333333")));
        hintText.setBackgroundResource(ResourceHelper.drawableId("m4399_ope_click_catpcha_text_bar_bg"));
        // The target is the view's laid-out height, which Android reports as 0 before the first
        // layout pass.
        bitmap = BitmapUtil.scaleToHeight(bitmap, captchaView.getHeight());
        bitmap = BitmapUtil.roundCorners(bitmap, ResourceHelper.dpToPx(5.0F));
        captchaView.setImageBitmap(bitmap);
        // Each new image starts with no marks, and labels restart from 1.
        captchaView.clearPoints();
    }

    public void reset() {
        captchaLoading.setVisibility(View.VISIBLE);
        captchaView.setVisibility(View.INVISIBLE);
        hintText.setText(EMPTY_TEXT);
        // reset does not change the text color, so a color set by showFailed remains until
        // showCaptcha.
        hintText.setBackgroundResource(ResourceHelper.drawableId("m4399_ope_click_catpcha_text_bar_bg"));
    }

    public void showFailed() {
        // Uses the resource-id overload of setText, so the localized failure string is shown.
        hintText.setText(ResourceHelper.stringId("m4399_ope_verify_failed"));
        hintText.setTextColor(Color.WHITE);
        hintText.setBackgroundResource(ResourceHelper.drawableId("m4399_ope_click_catpcha_text_bar_fail_bg"));
    }

    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> points) {
        if (listener != null) {
            // The points arrive already converted to the 544x306 reference.
            listener.onPointsSelected(points);
        }
    }

    public interface ClickVerifyListener {
        void onPointsSelected(List<Pair<Integer, Integer>> points);

        void onRefresh(boolean isUserAction);
    }
}
