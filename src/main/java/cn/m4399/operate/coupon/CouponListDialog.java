/*
 * Opens the coupon list page in an HTML dialog, adding the signed-in user's encoded state and then
 * the extra query to the list url, with the coupon-list title and general layout.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.extension.index.UrlHelper;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * The player's coupons page, for the signed-in player.
 */
public class CouponListDialog extends HtmlDialog {
    /**
     * @param extra more query for the page, or ""
     */
    public CouponListDialog(Activity activity, String listUrl, String extra) {
        // Uri.encode escapes the state so characters such as & or = cannot break the query; the
        // extra part is appended as given.
        super(activity, UrlHelper.appendQuery(UrlHelper.appendQuery(listUrl,
                "state=" + Uri.encode(OperateCore.get().user().state)), extra), 0,
                new DialogParams().setContentLayout(ResourceHelper.layoutId("m4399_ope_uc_general_html"))
                        .setTitleRes(ResourceHelper.stringId("m4399_ope_coupon_list_title")));
    }
}
