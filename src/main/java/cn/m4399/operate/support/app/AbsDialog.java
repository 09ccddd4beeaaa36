/*
 * Base dialog whose theme, content layout, cancelability, width, window animation, title and
 * button settings come from a DialogParams filled through chained setters. The constructor passes
 * the theme to Dialog and turns the width resource into pixels once. onCreate applies full-screen
 * window flags when the transition config asks for them, sets the content layout and
 * cancelability, then calls the subclass hooks initViews and initContent in that order. The pixel
 * width is pushed into the window on each focus change and whenever a subclass calls applyWidth.
 * show picks a window animation first and swallows any failure. The view helpers look a view up by
 * id and skip it when the layout has none.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.AppConfig;
import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;

/**
 *  创建自定义的Dialog
 */
public abstract class AbsDialog extends Dialog {
    /**
     * Holds the settings a dialog reads while it builds itself. Resource-id fields left at 0 mean
     * "not set": ActionDialog and HtmlDialog only use titleRes, positiveRes and negativeRes when
     * they are above 0, and show only applies animationRes when it is non-zero.
     */
    public static class DialogParams {
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        CharSequence positiveText, negativeText, title;
        int contentLayout;
        int themeRes, animationRes;
        int positiveRes, negativeRes, titleRes;
        int width;
        /**
         * Dialogs start non-cancelable; onCreate hands this value to Dialog.setCancelable.
         */
        boolean cancelable = false;

        /**
         * Defaults are the base dialog theme and the normal width resource; every other field
         * starts at zero or null.
         */
        public DialogParams() {
            this.themeRes = ResourceHelper.styleId("m4399.Theme.Dialog.Base");
            this.width = ResourceHelper.dimenId("m4399_dialog_width_normal");
        }

        /**
         * 设置dialog是否可以取消
         *
         * @param cancelable false: 不能dismiss   true: 可以dismiss
         */
        public DialogParams setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * 设置主题
         *
         * @param themeRes 自定义style的id
         */
        public DialogParams setTheme(int themeRes) {
            this.themeRes = themeRes;
            return this;
        }

        /**
         * 设置标题
         *
         * @param titleRes 字符串资源id
         */
        public DialogParams setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        /**
         * 设置自定义动画
         *
         * @param animationRes 动画id
         */
        public DialogParams setAnimation(int animationRes) {
            this.animationRes = animationRes;
            return this;
        }

        /**
         * 设置宽度
         *
         * @param widthRes 宽度dimens资源id
         */
        public DialogParams setWidth(int widthRes) {
            // Stores a dimen resource id, not pixels. A non-positive value such as MATCH_PARENT is
            // never converted, so applyWidth leaves the window width alone; show instead picks the
            // configured dialog animation when the value is MATCH_PARENT and no animation is set.
            this.width = widthRes;
            return this;
        }

        /**
         * 设置标题
         *
         * @param title 字符串
         */
        public DialogParams setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * 设置positive事件
         *
         * @param positiveRes     字符串资源id
         * @param positiveListener 点击positive事件的点击监听器
         * @see android.content.DialogInterface#BUTTON_POSITIVE
         */
        public DialogParams setPositiveButton(int positiveRes, DialogInterface.OnClickListener positiveListener) {
            // The text and resource variants share one listener field. ActionDialog shows the text
            // when it is non-empty and falls back to the resource only otherwise.
            this.positiveRes = positiveRes;
            this.positiveListener = positiveListener;
            return this;
        }

        /**
         * 设置positive事件
         *
         * @param positiveText     字符串
         * @param positiveListener 点击positive事件的点击监听器
         * @see android.content.DialogInterface#BUTTON_POSITIVE
         */
        public DialogParams setPositiveButton(CharSequence positiveText, DialogInterface.OnClickListener positiveListener) {
            this.positiveText = positiveText;
            this.positiveListener = positiveListener;
            return this;
        }

        /**
         * 设置主内容布局
         *
         * @param contentLayout 布局id
         */
        public DialogParams setContentLayout(int contentLayout) {
            this.contentLayout = contentLayout;
            return this;
        }

        /**
         * 设置negative事件
         *
         * @param negativeText     字符串描述
         * @param negativeListener 点击negative事件的点击监听器
         * @see android.content.DialogInterface#BUTTON_NEGATIVE
         */
        public DialogParams setNegativeButton(CharSequence negativeText, DialogInterface.OnClickListener negativeListener) {
            this.negativeText = negativeText;
            this.negativeListener = negativeListener;
            return this;
        }

        /**
         * 设置negative事件
         *
         * @param negativeRes     字符串资源id
         * @param negativeListener 点击negative事件的点击监听器
         * @see android.content.DialogInterface#BUTTON_NEGATIVE
         */
        public DialogParams setNegativeButton(int negativeRes, DialogInterface.OnClickListener negativeListener) {
            this.negativeRes = negativeRes;
            this.negativeListener = negativeListener;
            return this;
        }
    }

    protected DialogParams params;
    /**
     * Pixel width resolved once from params.width in the constructor. It stays 0 when that width
     * is not positive.
     */
    private int windowWidth;

    public AbsDialog(Context ctx, DialogParams params) {
        // The theme can only go through the super constructor, so params.themeRes is read before
        // the context check and params must not be null.
        super(ctx, params.themeRes);

        // When the context is not valid, the constructor logs and returns early, leaving params
        // and windowWidth unset.
        if (!ContextChecker.isValid(ctx)) {
            Logger.error("Activity used to create dialog is invalid");
            return;
        }

        this.params = params;

        // getDimensionPixelOffset turns the dimen into whole pixels; for example, a 300dp dimen on
        // a screen of density 2.0 gives 600.
        if (params.width > 0) {
            this.windowWidth = getContext().getResources().getDimensionPixelOffset(this.params.width);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply window flags when full screen is configured.
        if (AppConfig.getTransition().fullScreen) {
            WindowHelper.applyWindowFlags(this);
        }

        // The content layout has to be in place before the hooks run, because they find every view
        // by id inside it.
        setContentView(params.contentLayout);
        setCancelable(params.cancelable);

        // initViews runs before initContent. ActionDialog builds the title and buttons in the
        // first hook, and ConfirmDialog inflates its message in the second.
        initViews();
        initContent();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Pushes the pixel width into the window attributes again on every focus change, on top of
        // the calls made while the views are built. It does nothing when the width is not
        // positive.
        applyWidth();
    }

    /**
     * Do init view operations or set listeners over the views.
     */
    protected abstract void initViews();

    /**
     * Second build hook, called after initViews, for filling the dialog body.
     */
    protected abstract void initContent();

    /**
     * Both title overrides are final and write into the layout's title TextView rather than the
     * window title. They do nothing when the layout has no such view.
     */
    @Override
    public final void setTitle(int resId) {
        setTextResource(ResourceHelper.viewId("m4399_id_tv_dialog_title"), resId);
    }

    @Override
    public final void setTitle(CharSequence text) {
        setTextString(ResourceHelper.viewId("m4399_id_tv_dialog_title"), text);
    }

    /**
     * 设置dialog文本内容
     *
     * @param id  TextView
     * @param res 文本内容id
     */
    protected final void setTextResource(int id, int res) {
        final TextView v = findViewById(id);
        if (v != null) {
            v.setText(res);
        }
    }

    /**
     * 设置dialog文本内容
     *
     * @param id      TextView
     * @param content 文本内容
     */
    protected final void setTextString(int id, CharSequence content) {
        final TextView v = findViewById(id);
        if (v != null) {
            v.setText(content);
        }
    }

    /**
     * 设置view的显示隐藏, 隐藏的View仍占据原有的位置
     *
     * @param id   View id
     * @param show hide
     * @see View#VISIBLE
     * @see View#INVISIBLE
     */
    protected final void setViewVisible(int id, boolean show) {
        final View v = findViewById(id);
        if (v != null) {
            v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 设置view的显示隐藏, 区别于{@link #setViewVisible(int, boolean)},
     * 隐藏的View不占据原有的位置
     *
     * @param id   View id
     * @param show hide
     * @see View#VISIBLE
     * @see View#GONE
     */
    protected final void setViewShown(int id, boolean show) {
        final View v = findViewById(id);
        if (v != null) {
            v.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 膨胀stub组件
     *
     * @param stubId 组件的资源id
     */
    protected final void inflateStub(int stubId) {
        // Once inflated, a ViewStub leaves the hierarchy, so a later call with the same id finds
        // nothing and does nothing.
        ViewStub stub = findViewById(stubId);
        if (stub != null) {
            stub.inflate();
        }
    }

    /**
     * 设置View的监听器
     *
     * @param id         设置监听器的view的id
     * @param clickEvent View.OnClickListener
     */
    protected void setClickListener(int id, View.OnClickListener clickEvent) {
        final View v = findViewById(id);
        if (v != null) {
            v.setOnClickListener(clickEvent);
        }
    }

    @Override
    public void show() {
        // Any Throwable thrown while setting the animation or showing is printed and swallowed, so
        // the caller gets no sign that the dialog did not appear.
        try {
            Window thisWindow = getWindow();
            if (null != thisWindow) {
                // An explicit animationRes wins. Without one, only a MATCH_PARENT width takes the
                // configured dialog animation; otherwise the theme's animation stays in place.
                if (0 != params.animationRes) {
                    thisWindow.setWindowAnimations(params.animationRes);
                } else if (ViewGroup.LayoutParams.MATCH_PARENT == params.width) {
                    thisWindow.setWindowAnimations(AppConfig.getTransition().dialogAnimation);
                }
            }
            super.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the width is changed; the height keeps whatever the theme and layout give it.
     */
    protected final void applyWidth() {
        if (params.width > 0) {
            Window thisWindow = getWindow();
            if (null != thisWindow) {
                // This local shadows the params field and holds the window's layout attributes.
                WindowManager.LayoutParams params = thisWindow.getAttributes();
                params.width = windowWidth;
                thisWindow.setAttributes(params);
            }
        }
    }
}
