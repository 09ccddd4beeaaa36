/*
 * Stand-in for the anti-addiction SDK's servers: login switch, game init, user grant, the access
 * token service, the heartbeat and the holiday lists. It answers from each request and from the
 * games, users and answers a run registers here; signed requests are checked against their sign.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FcmBackend {

    /** A game known to the server. Status 1 is the login path, any other status teen mode. */
    public static final class Game {
        public int status = 1;
        public String content = "根据国家防沉迷规定，游戏用户需进行实名认证";
        public String contentNet = "";
        public int validity = 7;
        public String name = "Example Game";
        public String icon = "https://img.gamebox.example/icon.png";
        public String closeContent = "服务暂时不可用";
        public String closeTips = "";
        /** Non-null puts the game into maintenance: init answers 1102 with this content. */
        public String maintenanceContent;
    }

    /** A player account. grantCode: 1000 normal, 2002 banned, 2003 logged in elsewhere. */
    public static final class User {
        public final String uid;
        public final String type;
        public final String token;
        public int grantCode = 1000;
        public String banText = "账号已被封禁";
        public int displayMode = 1;

        public User(String uid, String type, String token) {
            this.uid = uid;
            this.type = type;
            this.token = token;
        }
    }

    public static final Map<String, Game> games = new ConcurrentHashMap<>();
    public static final Map<String, User> users = new ConcurrentHashMap<>();
    public static final List<String> holidays = new CopyOnWriteArrayList<>();
    public static final List<String> workdays = new CopyOnWriteArrayList<>();
    /** Answers each heartbeat; a run sets it to decide the answers. Null: 404. */
    public static volatile StandInServer.Endpoint heartbeat;

    /**
     * Registers the endpoints on the stand-in server and clears what earlier runs registered and
     * the requests received so far.
     */
    public static StandInServer install() {
        StandInServer.get().requests.clear();
        games.clear();
        users.clear();
        holidays.clear();
        workdays.clear();
        heartbeat = null;
        return StandInServer.get()
                .route("/game/init/loginSwitch", FcmBackend::loginSwitch)
                .route("/game/init", FcmBackend::init)
                .route("/user/grant", FcmBackend::grant)
                .route("/kuaibao/android/devsdk.php", FcmBackend::accessToken)
                .route("/game/holidays", r -> answer(1000, "ok", new JSONObject()
                        .put("holidays", new JSONArray(holidays)).put("workdays", new JSONArray(workdays))))
                .route("/sdk/heartbeat", r -> heartbeat == null ? null : heartbeat.answer(r))
                .route("/sdk/heartbeat_test", r -> heartbeat == null ? null : heartbeat.answer(r));
    }

    private static Object loginSwitch(StandInServer.Request r) throws Exception {
        Game game = signedGame(r, "0", "game/init/loginSwitch");
        if (game == null) {
            return answer(1001, "游戏不存在或签名错误", null);
        }
        return answer(1000, "ok", new JSONObject().put("status", game.status).put("content", game.content)
                .put("contentNet", game.contentNet).put("validity", game.validity));
    }

    private static Object init(StandInServer.Request r) throws Exception {
        Game game = signedGame(r, "0", "game/init");
        if (game == null) {
            return answer(1001, "游戏不存在或签名错误", null);
        }
        if (game.maintenanceContent != null) {
            return answer(1102, "维护中", new JSONObject().put("maintenanceStartTime", "")
                    .put("maintenanceEndTime", "").put("maintenanceContent", game.maintenanceContent));
        }
        return answer(1000, "ok", new JSONObject().put("gameName", game.name).put("gameIcon", game.icon)
                .put("validity", game.validity).put("close", new JSONObject()
                        .put("content", game.closeContent).put("tips", game.closeTips)));
    }

    /** The grant carries no uid: the user is the one whose uid makes the request's sign. */
    private static Object grant(StandInServer.Request r) throws Exception {
        for (User user : users.values()) {
            if (signedGame(r, user.uid, "user/grant") != null) {
                switch (user.grantCode) {
                    case 1000:
                        return answer(1000, "ok", new JSONObject().put("fcm", user.displayMode));
                    case 2002:
                        return answer(2002, "账号封禁", new JSONObject().put("content", user.banText));
                    default:
                        return answer(user.grantCode, "账号已在其他设备登录", null);
                }
            }
        }
        return answer(1004, "用户不存在", null);
    }

    private static Object accessToken(StandInServer.Request r) throws Exception {
        JSONObject body = new JSONObject(r.body);
        User user = users.get(body.optString("uid"));
        if (user == null || !user.token.equals(body.optString("user_token"))) {
            return new JSONObject().put("code", 101).put("msg", "token invalid").toString();
        }
        return new JSONObject().put("code", 100).put("result", new JSONObject()
                .put("access_token", md5(body.optString("app_id") + ":" + user.uid + ":" + user.token))).toString();
    }

    private static Game signedGame(StandInServer.Request r, String uid, String path) {
        String gameId = r.param("gameId");
        Game game = games.get(gameId);
        String sign = md5(gameId + "|" + uid + "|" + path + "|" + r.param("time"));
        return game != null && sign.equals(r.param("sign")) ? game : null;
    }

    public static String answer(int code, String msg, JSONObject data) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("msg", msg);
        if (data != null) {
            json.put("data", data);
        }
        return json.toString();
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
