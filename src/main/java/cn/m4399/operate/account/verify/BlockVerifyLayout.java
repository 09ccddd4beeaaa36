/*
 * Builds the slide captcha from a BlockSeekBar and a BlockContainer. Seek bar units are passed
 * straight to the container as drag positions. On release, the block's offset is rescaled to a
 * 544-wide reference and reported through VerifyListener.onSeekChanged. A refresh button and a
 * 3-second countdown gate retries. animateBack returns the thumb and block to the start and then
 * requests a non-user refresh. showCaptcha and resetVerify switch between the image and the
 * loading placeholder, enabling and disabling touch accordingly.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceHelper;

public class BlockVerifyLayout extends RelativeLayout implements View.OnClickListener,
        BlockSeekBar.SeekListener {
    private final View loadingView;
    private final LoadingView refreshView;
    private final TextView countdownText;
    private final BlockSeekBar seekBar;
    private final BlockContainer container;
    private final int initialProgress;
    private VerifyListener listener;
    /**
     * Counts 3 seconds in 1-second ticks. When it finishes, the countdown text is swapped back for
     * the refresh button.
     */
    private final CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onFinish() {
            countdownText.setVisibility(View.GONE);
            refreshView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Rounds the seconds up, so a tick handled a few ms late still shows 3, 2, 1.
            countdownText.setText(String.valueOf((millisUntilFinished + 999) / 1000));
        }
    };

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflate BlockLayout.
        final View view = LayoutInflater.from(getContext()).inflate(
                ResourceHelper.layoutId("m4399_ope_verify_block_layout"), this);

        seekBar = view.findViewById(ResourceHelper.viewId("seek_captcha_bar"));
        container = view.findViewById(ResourceHelper.viewId("seek_captcha_view"));
        loadingView = view.findViewById(ResourceHelper.viewId("seek_captcha_loading_view"));
        refreshView = view.findViewById(ResourceHelper.viewId("seek_captcha_refresh_progress"));
        countdownText = view.findViewById(ResourceHelper.viewId("seek_captcha_refresh_countdown"));
        // Tapping refresh reports onRefresh(true) as a user action.
        refreshView.setOnClickListener(this);

        // The block cannot be dragged left of a twelfth of the container width.
        int progressOffset = container.getBlockWidth() / 12;
        // For example, with blockWidth 300: progressOffset 25, initialProgress 5 and a seek range
        // of 275 units. The container then maps units 25 to 275 onto offsets 0 to 250.
        container.setStartOffset(progressOffset);
        // The thumb starts 20 units left of that point.
        initialProgress = progressOffset - 20;
        // With this maximum, one seek unit corresponds to one container pixel along the drag path.
        seekBar.setMax(container.getBlockWidth() - progressOffset);
        // The start point lies below startOffset, so the first drag reports clamp the block to
        // offset 0.
        seekBar.setProgress(initialProgress);
        seekBar.setListener(this);
    }

    public void startCountdown() {
        countdownText.setVisibility(View.VISIBLE);
        refreshView.setVisibility(View.GONE);
        // Calling start again restarts the full 3 seconds.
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
        // Only the refresh view is registered with this listener, so this id check is the only
        // branch.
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

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(int progress) {
        // Passed through unchanged. Clamping and shifting happen in BlockContainer.
        container.setDragOffset(progress);
    }

    @Override
    public void onSeekStart() {
        // DO NOTHING...
    }

    @Override
    public void onSeekEnd() {
        // Scale the offset to a 544-unit wide reference.
        int progress = container.getOffset() * 544 / container.getBlockWidth();
        // For example, an offset of 125 in a 300 px container gives 125*544/300 = 226. Multiplying
        // before dividing keeps integer precision.
        if (listener != null) {
            listener.onSeekChanged(progress);
        }
    }

    public void animateBack(boolean animated) {
        if (!animated) {
            // The flag only affects the seek bar.
            seekBar.jumpToProgress(initialProgress);
        } else {
            // Move back to the start point with animation.
            seekBar.animateProgress(initialProgress);
        }
        // The block always animates back over 300 ms. A non-user refresh is requested only when
        // that animation ends or is cancelled.
        container.animateBack(new BlockContainer.AnimationEndListener() {
            @Override
            public void onBackAnimationEnd() {
                if (listener != null) {
                    listener.onRefresh(false);
                }
            }
        });
    }

    public void showCaptcha(CaptchaImages captcha) {
        loadingView.setVisibility(View.INVISIBLE);
        container.setVisibility(View.VISIBLE);

        // Scale the images to this view's height and round the background's corners.
        captcha.backgroundImage = BitmapUtil.scaleToHeight(captcha.backgroundImage,
                container.getBlockHeight());
        captcha.backgroundImage = BitmapUtil.roundCorners(captcha.backgroundImage,
                ResourceHelper.dpToPx(6.0F));
        captcha.blockImage = BitmapUtil.scaleToHeight(captcha.blockImage,
                container.getBlockHeight());

        // setBlocks recycles the previous captcha's bitmaps and zeroes the block offset.
        container.setBlocks(captcha);
        // Puts the thumb at the start point matching the block's offset of 0, then re-enables
        // dragging.
        seekBar.setProgress(initialProgress);
        seekBar.setTouchable(true);
    }

    public void resetVerify() {
        loadingView.setVisibility(View.VISIBLE);
        container.setVisibility(View.INVISIBLE);
        // Parks the thumb at 0 with no animation and blocks touches until the next showCaptcha.
        seekBar.jumpToProgress(0);
        seekBar.setTouchable(false);
    }

    public interface VerifyListener {
        void onSeekChanged(int progress);

        void onRefresh(boolean isUserAction);
    }
}
