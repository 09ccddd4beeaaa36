/*
 * Clickable span for an ajump link: a tap calls the handler's clearState hook and logs the stored
 * URL. It keeps both the JumpLink and the CustomTagHandler that built it.
 */
package app.text.html;

import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

public class CustomUrlSpan extends ClickableSpan {
    public final CustomTagHandler.JumpLink info;
    public final CustomTagHandler handler;

    public CustomUrlSpan(CustomTagHandler handler, CustomTagHandler.JumpLink info) {
        super();
        this.handler = handler;
        this.info = info;
    }

    @Override
    public void onClick(View widget) {
        CustomTagHandler.clearState(handler);
        Log.i("HtmlTagHandler", "click custom url =" + info.url);
    }
}
