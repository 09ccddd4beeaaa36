/*
 * Colours a text range like ForegroundColorSpan but also turns underline off, so links under it
 * draw coloured without an underline.
 */
package sdk.ui.maintenance;

import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

public class NoUnderlineColorSpan extends ForegroundColorSpan {
    public NoUnderlineColorSpan(MaintenanceDialogFragment fragment, int color) {
        super(color);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false); // 去除下划线
    }
}
