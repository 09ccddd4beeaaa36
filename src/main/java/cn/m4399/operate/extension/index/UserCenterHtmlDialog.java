package cn.m4399.operate.extension.index;

import android.app.Activity;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A page the user centre opens, under a navigation bar with its title.
 */
class UserCenterHtmlDialog extends HtmlDialog {
    /**
     * Starts from default DialogParams and sets only the user-centre layout and the title.
     */
    UserCenterHtmlDialog(Activity activity, String title, String url) {
        this(activity, new DialogParams(), title, url);
    }

    /**
     * The layout and title given here override whatever params already holds for them.
     */
    UserCenterHtmlDialog(Activity activity, DialogParams params, String title, String url) {
        super(activity, url, 0, params.setContentLayout(ResourceHelper.layoutId("m4399_ope_uc_general_html"))
                .setTitle(title));
    }
}
