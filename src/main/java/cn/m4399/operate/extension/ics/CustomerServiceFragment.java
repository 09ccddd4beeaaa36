package cn.m4399.operate.extension.ics;

import android.net.Uri;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.extension.index.UrlHelper;

/**
 * The customer-service page on the older platform API, which knows the player by the session
 * state and device in the query, as that API's calls do.
 */
public class CustomerServiceFragment extends CustomerServiceFragment54 {
    @Override
    protected String pageUrl() {
        // Both values are URL-encoded, then joined with "&" into one query on the parent's url.
        return UrlHelper.appendQuery(super.pageUrl(), "state=" + Uri.encode(OperateCore.get().user().state)
                + "&device=" + Uri.encode(OperateCore.get().device()));
    }
}
