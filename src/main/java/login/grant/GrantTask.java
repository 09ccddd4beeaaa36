/*
 * Posts the grant form on a pool thread. It signs game id, user id, path and the current
 * millisecond time, sends gameId, time and sign plus ApiUrls common params, and hands the reply to
 * a GrantResponseCallback that wraps this task.
 */
package login.grant;

import app.config.api.ApiUrls;
import app.net.http.HttpUtils;
import app.util.Signer;
import login.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class GrantTask implements Runnable {
    public final String gameId;
    public final UserInfo user;
    public final LoginApi.GrantCallback callback;

    public GrantTask(String gameId, UserInfo user, LoginApi.GrantCallback callback) {
        this.gameId = gameId;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Read once so that the signed timestamp and the posted time field are the same value.
        long timestamp = System.currentTimeMillis();
        String sign = Signer.sign(gameId, user.userId, "user/grant", String.valueOf(timestamp));

        Map<String, Object> parms = new HashMap<>();
        //添加post体参数
        parms.put("gameId", gameId);
        parms.put("time", timestamp);
        parms.put("sign", sign);

        HttpUtils.postForm(LoginApi.GRANT_PATH, parms, ApiUrls.buildCommonParams(), new GrantResponseCallback(this));
    }


}
