package cn.m4399.operate.extension.index;

import android.text.TextUtils;

public class UrlHelper {
    /**
     * Adds "key=value" to a url's query, before any "#fragment"; an empty query changes nothing.
     */
    public static String appendQuery(String url, String query) {
        if (TextUtils.isEmpty(query)) {
            return url;
        }
        int hash = url.indexOf('#');
        // For example, "p?a=1#top" with "b=2" gives "p?a=1&b=2#top". The query is appended as
        // given, without encoding.
        String base = hash < 0 ? url : url.substring(0, hash);
        return base + (base.contains("?") ? "&" : "?") + query + (hash < 0 ? "" : url.substring(hash));
    }
}
