package app.util;

import app.net.http.HttpUtils;

/**
 * Request signature: the MD5 of the signed fields joined with '|', in the order given.
 */
public class Signer {
    /**
     * The fields are hashed in this order, so reordering the arguments gives a different
     * signature.
     */
    public static String sign(String gameId, String uid, String path, String time) {
        return HttpUtils.md5(gameId + "|" + uid + "|" + path + "|" + time);
    }
}
