package cn.m4399.operate.support.app;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResourceHelper;

/**
 * The title, back and close buttons of an SDK screen, found inside the given view.
 */
public class NavigationBar {
    private final TextView title;
    private final View back;
    private final View close;

    public NavigationBar(View bar) {
        // A null bar leaves all three views null, and then every setter does nothing.
        title = bar == null ? null : bar.findViewById(ResourceHelper.viewId("m4399_navigation_bar_title"));
        back = bar == null ? null : bar.findViewById(ResourceHelper.viewId("m4399_navigation_bar_back"));
        close = bar == null ? null : bar.findViewById(ResourceHelper.viewId("m4399_navigation_bar_close"));
    }

    public NavigationBar setTitle(CharSequence text) {
        if (title != null) {
            title.setText(text);
        }
        return this;
    }

    public NavigationBar setTitleRes(int textRes) {
        if (title != null) {
            // textRes is a string resource id.
            title.setText(textRes);
        }
        return this;
    }

    public NavigationBar setOnBackClickListener(View.OnClickListener listener) {
        if (back != null) {
            back.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * Shows the close button, which closes while back walks the page history.
     */
    public NavigationBar setOnCloseClickListener(View.OnClickListener listener) {
        if (close != null) {
            // Close appears only once a listener is given. Otherwise it keeps the layout's
            // visibility.
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * A bar for screens without one: it has no views, so its setters change nothing.
     */
    public static class SimpleNavigationBar extends NavigationBar {
        public SimpleNavigationBar(Context context) {
            // A new View has no id and no children, so all three lookups find nothing.
            super(new View(context));
        }
    }
}
