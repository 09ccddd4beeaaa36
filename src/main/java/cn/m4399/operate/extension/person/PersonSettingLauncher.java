/*
 * Builds the settings page address from the signed-in user's state and opens it in a full-screen
 * web fragment hosted by OperateActivity.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UrlHelper;

/**
 * Opens the player's settings page.
 */
public class PersonSettingLauncher {
    private static final String SETTING_URL = "https://m.sdk-api.example/openapiv2/user-setting.html";

    public static void open(Activity activity) {
        // SETTING_URL has no query or fragment, so appendQuery adds "?state=..."; Uri.encode keeps
        // characters such as & or # in the state from splitting the query.
        HtmlFullScreenFragment.builder()
                .url(UrlHelper.appendQuery(SETTING_URL, "state=" + Uri.encode(OperateCore.get().user().state)))
                .title(ResourceHelper.stringId("m4399_ope_person_setting_title"))
                .start(activity, OperateActivity.class);
    }
}
