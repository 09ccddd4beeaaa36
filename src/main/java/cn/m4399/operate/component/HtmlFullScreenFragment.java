/*
 * Shows a web page in an SDK activity: initViews finds the web view and either hides or sets up
 * the navigation bar, then onViewCreated loads pageUrl with the fragment itself as the page
 * callback. Subclasses change the page by overriding pageUrl. Builder starts a host activity with
 * this class or a subclass as entry fragment, passing the url, mode and title as arguments. A load
 * error only shows a network toast.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.WebViewCallback;

/**
 * A web page filling an SDK screen. Arguments: the page's url, and the navigation mode (2: the
 * page has its own navigation, so no bar is shown).
 */
public class HtmlFullScreenFragment extends AbsFragment implements WebViewCallback {
    public static final String KEY_URL = "HtmlFullScreenFragment.KEY_URL";
    public static final String KEY_MODE = "HtmlFullScreenFragment.KEY_MODE";

    protected AlWebView webView;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper.layoutId("m4399_ope_html_fragment");
    }

    @Override
    protected void initViews() {
        webView = findView(ResourceHelper.viewId("m4399_webview_parent"));
        // Mode 2 hides the bar; 0, the Builder's default, and every other value get the standard
        // bar.
        if (getArguments().getInt(KEY_MODE) == 2) {
            setViewShown(ResourceHelper.viewId("m4399_navigation_bar"), false);
        } else {
            setupNavigationBar();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted, so that subclasses add their page bridges in onViewCreated before the page loads.
        view.post(new Runnable() {
            @Override
            public void run() {
                // pageUrl is read only at load time, so an override may build on the arguments.
                webView.load(pageUrl(), HtmlFullScreenFragment.this);
            }
        });
    }

    protected String pageUrl() {
        // Null when no url was put in the arguments.
        return getArguments().getString(KEY_URL);
    }

    /**
     * Closes the screen; pages call it from their own thread.
     */
    public void close() {
        Activity activity = getActivity();
        // A detached fragment has no activity, and then nothing happens.
        if (activity != null) {
            // runOnUiThread runs at once on the main thread and posts from any other.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishActivity();
                }
            });
        }
    }

    @Override
    public void showLoadError(String failingUrl, String errorCode) {
        // The failing url and error code are not shown to the player.
        UiHelper.toast(ResourceHelper.stringId("m4399_network_error_normal"));
    }

    public static class Builder {
        /**
         * Defaults to this class; set a subclass to change the page or its bridges.
         */
        private Class<? extends HtmlFullScreenFragment> fragment = HtmlFullScreenFragment.class;
        private String url;
        private int mode;
        /**
         * A string resource id, 0 when not set.
         */
        private int title;

        public Builder fragment(Class<? extends HtmlFullScreenFragment> fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder mode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder title(int titleRes) {
            this.title = titleRes;
            return this;
        }

        public void start(Activity activity, Class<? extends AbsActivity> host) {
            // Every value goes into the fragment's arguments under the keys the fragment reads
            // back.
            AbsActivity.createBuilder(activity, host)
                    .setEntryFragment(fragment)
                    .putString(KEY_URL, url)
                    .putInt(KEY_MODE, mode)
                    .putInt(AbsFragment.KEY_FRAGMENT_TITLE, title)
                    .start();
        }
    }
}
