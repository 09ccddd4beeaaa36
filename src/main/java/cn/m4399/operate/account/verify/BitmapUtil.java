/*
 * Bitmap helpers for the captcha images: scale to a target height, or copy into a same-size bitmap
 * with rounded corners.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

class BitmapUtil {
    /**
     * Keeps the aspect ratio; a height of 0 or less (before layout) leaves the bitmap as it is.
     */
    static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        if (height <= 0) {
            return bitmap;
        }
        // Integer maths: a 300×100 bitmap at height 50 gives width 150; Math.max keeps a very thin
        // result at least 1 pixel wide.
        int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    static Bitmap roundCorners(Bitmap bitmap, float radius) {
        // ARGB_8888 keeps an alpha channel, so the cut-off corners stay transparent.
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints the source pixels only where the rounded rectangle is drawn.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return rounded;
    }
}
