package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;

/**
 * A slider captcha: the background with its gap, and the block that fills the gap.
 */
public class CaptchaImages {
    /**
     * Neither field is final, so either image can be replaced after construction.
     */
    public Bitmap backgroundImage;
    public Bitmap blockImage;

    public CaptchaImages(Bitmap backgroundImage, Bitmap blockImage) {
        this.backgroundImage = backgroundImage;
        this.blockImage = blockImage;
    }
}
