/*
 * Stand-in for the platform side's servers (the SDK's config, the operator one-key sign-in, order
 * submission, balance, coupons, payment and order state, phone binding, messages and the pay
 * captcha). It answers each request from its parameters and from the state a run registers here:
 * users, the configs, coupons, paid marks, the latest message, or a whole answer for an endpoint.
 * Payment stands in for the channels: an order is unpaid unless the run put its mark in paidMarks.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class OperateBackend {
    private static OperateBackend instance;

    /** Users by uid: uid, state, token, access_token, nick, name, avatar; optional balance, white (1), phone_bound (1), captcha (1: orders wait for a passed pay captcha). */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** The uid of the account that the phone's number signs in to. */
    public volatile String phoneUser;
    /** The "result" of conf.html for func=pay and func=init; null answers 404. */
    public volatile JSONObject payConfig, platformConfig;
    /** Coupons by uid. */
    public final Map<String, JSONArray> coupons = new ConcurrentHashMap<>();
    /** Marks of orders the player has paid. */
    public final Set<String> paidMarks = ConcurrentHashMap.newKeySet();
    /** Payments by pay id: mark, uid, status. */
    public final Map<String, JSONObject> payments = new ConcurrentHashMap<>();
    public volatile String latestMessageId = "";
    /** A whole answer an endpoint (by path suffix) gives instead of its own. */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Captcha codes by cookie. */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();

    /** Routes the platform's endpoints to this stand-in once per JVM; later calls give the same one. */
    public static synchronized OperateBackend install() {
        if (instance == null) {
            instance = new OperateBackend();
            instance.route("conf.html", instance::conf);
            instance.route("oauth-quickLogin.html", r -> signedIn(instance.phoneUser == null ? null : instance.users.get(instance.phoneUser)));
            instance.route("pay-virtualRecharge.html", instance::whiteList);
            instance.route("pay-submit.html", r -> instance.user(r) == null ? fail(607, "login expired")
                    : instance.user(r).optInt("captcha") == 1 ? fail(701, "captcha required") : ok(new JSONObject()));
            instance.route("pay-balance.html", r -> instance.withUser(r, u -> new JSONObject().put("balance", u.optDouble("balance", 0))));
            instance.route("pay-coupons.html", r -> instance.withUser(r, u -> new JSONObject().put("coupons", instance.coupons.getOrDefault(u.getString("uid"), new JSONArray()))));
            instance.route("pay-billing.html", instance::billing);
            instance.route("pay-orderState.html", instance::orderState);
            instance.route("oauth-geturl.html", instance::bindUrl);
            instance.route("oauth-userInfoCheck.html", r -> instance.user(r) == null ? fail(606, "login expired")
                    : ok(new JSONObject().put("bind_phone", instance.user(r).optInt("phone_bound") == 1 ? "1" : "0")));
            instance.route("message-latest.html", r -> instance.withUser(r, u -> new JSONObject().put("id", instance.latestMessageId)));
            instance.route("sdk_pay_notify.php", instance::captcha);
        }
        return instance;
    }

    /** Registers a user whose state and tokens are made from the uid. */
    public JSONObject addUser(String uid) {
        try {
            JSONObject user = new JSONObject().put("uid", uid).put("state", "state-" + uid).put("token", "token-" + uid)
                    .put("access_token", "access-" + uid).put("nick", "nick-" + uid).put("name", "name-" + uid)
                    .put("avatar", "https://avatar.example/" + uid + ".png");
            users.put(uid, user);
            return user;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Answer {
        Object answer(JSONObject user) throws Exception;
    }

    private void route(String suffix, StandInServer.Endpoint endpoint) {
        StandInServer.get().route("/" + suffix, r -> answers.containsKey(suffix) ? answers.get(suffix) : endpoint.answer(r));
    }

    private JSONObject user(StandInServer.Request r) {
        for (JSONObject user : users.values()) {
            if (!r.param("state").isEmpty() && r.param("state").equals(user.optString("state"))) {
                return user;
            }
        }
        return null;
    }

    private Object withUser(StandInServer.Request r, Answer answer) throws Exception {
        JSONObject user = user(r);
        return user == null ? fail(607, "login expired") : ok(answer.answer(user));
    }

    private static String ok(Object result) throws JSONException {
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result).toString();
    }

    private static String fail(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).toString();
    }

    private static Object signedIn(JSONObject user) throws JSONException {
        return user == null ? fail(500, "no account for this number") : ok(user);
    }

    private Object conf(StandInServer.Request r) throws JSONException {
        JSONObject config = "pay".equals(r.param("func")) ? payConfig : "init".equals(r.param("func")) ? platformConfig : null;
        return config == null ? null : ok(config);
    }

    private Object whiteList(StandInServer.Request r) throws Exception {
        return withUser(r, u -> new JSONObject().put("is_white", u.optInt("white")));
    }

    private Object billing(StandInServer.Request r) throws Exception {
        return withUser(r, u -> {
            String payId = "pay" + sequence.incrementAndGet();
            int status = paidMarks.contains(r.param("mark")) ? 0 : 3;
            payments.put(payId, new JSONObject().put("mark", r.param("mark")).put("uid", u.getString("uid")).put("status", status));
            return new JSONObject().put("pay_id", payId).put("status", status);
        });
    }

    private Object orderState(StandInServer.Request r) throws Exception {
        return withUser(r, u -> {
            JSONObject states = new JSONObject();
            for (String payId : r.param("pay_ids").split(",")) {
                JSONObject payment = payments.get(payId);
                if (payment != null && payment.getString("uid").equals(u.getString("uid"))) {
                    states.put(payId, paidMarks.contains(payment.getString("mark")) ? 0 : payment.getInt("status"));
                }
            }
            return states;
        });
    }

    private Object bindUrl(StandInServer.Request r) throws Exception {
        JSONObject user = user(r);
        if (user != null && user.optInt("phone_bound") == 1) {
            return fail(201, "phone already bound");
        }
        return withUser(r, u -> new JSONObject().put("url", "https://m.sdk-api.example/bind-phone.html?type=" + r.param("type")
                + "&uid=" + u.getString("uid")));
    }

    /** ac=captcha: an image and its cookie; ac=checkcap: the typed code against the cookie's, which lets the uid's orders through. */
    private Object captcha(StandInServer.Request r) throws Exception {
        if ("captcha".equals(r.param("ac"))) {
            String cookie = "captcha" + sequence.incrementAndGet();
            String code = Integer.toString(1000 + (int) (Math.random() * 9000));
            captchas.put(cookie, code);
            // The header carries the bare cookie id with no name=value pair, and the check
            // compares the whole Cookie header against it.
            r.replyHeaders.put("Set-Cookie", cookie);
            // Unlike a real captcha, the image shows no digits, only a line of pixels. A run reads
            // the code from captchas by cookie instead.
            BufferedImage image = new BufferedImage(96, 40, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, x % 40, code.hashCode() + x);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        }
        String code = captchas.get(String.valueOf(r.header("Cookie")));
        if (code != null && code.equals(r.param("captcha"))) {
            if (users.containsKey(r.param("uid"))) {
                users.get(r.param("uid")).put("captcha", 0);
            }
            return new JSONObject().put("stat", "success").toString();
        }
        return new JSONObject().put("stat", "error").put("msg", "wrong captcha").toString();
    }
}
