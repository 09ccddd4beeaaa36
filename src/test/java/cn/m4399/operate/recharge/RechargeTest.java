/*
 * Drives RechargeManager against OperateBackend under Robolectric. Each test signs in user u1,
 * starts recharges and records every listener call in results as an "ok code msg" string, so each
 * assertion compares the full ordered list and catches missing or duplicate endings. The screen
 * helper starts a recharge and waits until it either ends or launches the channel activity, whose
 * intent some tests build into a RechargeActivity. The manager is a shared singleton, so reset()
 * cancels any open recharge and clears the cached config, the white list, the user and the backend
 * answers before the next test.
 */
package cn.m4399.operate.recharge;

import static cn.m4399.operate.ResourceHelper.viewId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Order;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.OperateBackend;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * Channels in the pay config: alipay up to 20, wx up to 1000 and the default, card from 10 to
     * 100. An order of 50 therefore fits wx and card but not alipay, and 5000 fits none.
     * org.json's parser accepts the single-quoted keys and strings.
     */
    static final String CONFIG = "{'virtual_recharge':1,'default_channel':'wx','channels':[{'id':'alipay','max_money':20},"
            + "{'id':'wx','max_money':1000},{'id':'card','min_money':10,'max_money':100}]}";
    final OperateBackend backend = OperateBackend.install();
    final RechargeManager manager = RechargeManager.getInstance();
    final List<String> results = new ArrayList<>();
    /**
     * Flattening each ending into one string lets a whole run be checked with one list equality.
     */
    final OperateCenter.OnRechargeFinishedListener listener = (ok, code, msg) -> results.add(ok + " " + code + " " + msg);
    Activity game;

    @Before
    public void startGameAndSignIn() throws Exception {
        // Every test starts from the three-channel config; a test that needs another config nulls
        // controller.config and replaces this one.
        backend.payConfig = new JSONObject(CONFIG);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.init(game, new OperateConfig("game-key", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        signIn(backend.addUser("u1"));
    }

    @After
    public void reset() {
        // Nulling controller.config makes the next recharge fetch the config again, as the
        // empty-channel case in the validator test relies on.
        manager.cancelRecharge();
        manager.controller.config = null;
        WhiteListChecker.whiteListedUsers.clear();
        OperateCore.get().setUser(new UserInfo());
        backend.answers.clear();
        backend.coupons.clear();
    }

    /**
     * Builds the signed-in user from a backend login answer, so a test can sign a user in again
     * after editing that user's JSON.
     */
    static void signIn(JSONObject answer) {
        UserInfo user = new UserInfo();
        user.parse(answer);
        OperateCore.get().setUser(user);
    }

    /** Starts a recharge; the channel screen's intent, or null when the recharge ended before it. */
    Intent screen(Order order) throws Exception {
        // Counting from the current size lets the wait tell a new ending from the ones recorded
        // earlier.
        int before = results.size();
        manager.startRecharge(game, order, listener);
        // peek leaves the intent queued for the following get. get returns null when the recharge
        // ended before any screen, and callers assert that null.
        Await.until(() -> results.size() > before || shadowOf(game).peekNextStartedActivity() != null);
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void aPaidOrderEndsInSuccess() throws Exception {
        Intent intent = screen(new Order(6, "paid1", "gem"));
        // The order is marked paid before confirm is pressed, so it ends with success rather than
        // the unfinished code 3 that DeliveryTest sees for an unpaid order.
        backend.paidMarks.add("paid1");
        ActivityController<RechargeActivity> screen = Robolectric.buildActivity(RechargeActivity.class, intent).setup();
        // The screen takes the orientation that was passed to OperateConfig at init.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.get().getRequestedOrientation());
        screen.get().findViewById(viewId("m4399_pay_confirm")).performClick();
        Await.until(() -> !results.isEmpty());
        screen.destroy();
        assertEquals(List.of("true 0 支付成功"), results);
        // The channel used is stored as the latest channel; theChannelAndCouponAreChosen shows
        // that a stored latest channel is then preferred.
        assertEquals("alipay", LatestChannelPref.getLatestChannel(""));
    }

    @Test
    public void theValidatorEndsEachBadOrderOnce() throws Exception {
        // Each call below adds at most one entry, in call order, and the final list shows which
        // check fires for each one. This mark is 34 characters long and is rejected as too long.
        screen(new Order(6, "m234567890123456789012345678901234", "gem"));
        // A call with a null listener adds nothing to results; the next entry belongs to the a#b
        // order.
        manager.startRecharge(game, new Order(6, "nolistener", "gem"), null);
        screen(new Order(6, "a#b", "gem"));
        // 50001 is one above the 50000 upper bound named in the message.
        screen(new Order(50001, "m", "gem"));
        // The commodity here is 33 characters long and is rejected as too long.
        screen(new Order(6, "m", "123456789012345678901234567890123"));
        Activity finished = Robolectric.buildActivity(Activity.class).setup().get();
        finished.finish();
        // The activity has already finished, so the call is refused with code 5.
        manager.startRecharge(finished, new Order(6, "m", "gem"), listener);
        OperateCore.get().setUser(new UserInfo());
        screen(new Order(6, "m", "gem"));
        signIn(backend.users.get("u1"));
        // The core's private initialized flag is cleared by reflection to reach the
        // not-initialized answer, then restored so that later calls get past it.
        ReflectionHelpers.setField(OperateCore.get(), "initialized", false);
        screen(new Order(6, "m", "gem"));
        ReflectionHelpers.setField(OperateCore.get(), "initialized", true);
        // A second start while the first is still open is refused at once. cancelRecharge then
        // ends the first order as cancelled with code 1, giving the two entries in that order.
        manager.startRecharge(game, new Order(6, "first", "gem"), listener);
        manager.startRecharge(game, new Order(6, "second", "gem"), listener);
        // The wait lets the first order's screen open before it is cancelled.
        Await.until(() -> shadowOf(game).getNextStartedActivity() != null);
        manager.cancelRecharge();
        // With the cached config dropped, the next recharge fetches a config with no channels and
        // ends with the config-failure message.
        manager.controller.config = null;
        backend.payConfig = new JSONObject("{'channels':[]}");
        screen(new Order(6, "m", "gem"));
        assertEquals(List.of("false 5 订单号过长", "false 5 订单号含有非法字符：#", "false 5 充值金额须在1到50000元之间",
                "false 5 商品名称过长",
                "false 5 Activity invalid, ignore recharge call this time", "false 7 请先登录", "false 5 平台尚未初始化",
                "false 5 正在支付中，请勿重复调用", "false 1 已取消支付", "false 5 支付配置获取失败"), results);
    }

    /**
     * expire_time is an absolute time in epoch milliseconds, so a negative expireIn gives a coupon
     * that has already expired. The optional channels list ties a coupon to those channel ids.
     */
    static JSONObject coupon(String id, int amount, int threshold, long expireIn, String... channels) throws Exception {
        return new JSONObject().put("id", id).put("amount", amount).put("threshold", threshold)
                .put("expire_time", System.currentTimeMillis() + expireIn).put("channels", new JSONArray(channels));
    }

    @Test
    public void theChannelAndCouponAreChosen() throws Exception {
        // For the 50 order on wx: over needs a threshold of 100, expired is past its time and card
        // is tied to the card channel. That leaves three coupons worth 5. The expected pick, best,
        // differs from ratio only by its threshold of 6 instead of 10, and from later only by
        // expiring sooner.
        backend.coupons.put("u1", new JSONArray().put(coupon("ratio", 5, 10, 200000)).put(coupon("later", 5, 6, 300000))
                .put(coupon("best", 5, 6, 200000)).put(coupon("over", 8, 100, 200000)).put(coupon("expired", 9, 10, -1000))
                .put(coupon("card", 9, 10, 200000, "card")));
        // wx is the config's default channel; 50 is over alipay's limit of 20.
        screen(new Order(50, "c1", "gem"));
        assertEquals("wx best", manager.getOrder().channel() + " " + manager.getOrder().coupon());
        manager.cancelRecharge();
        // With card stored as the latest channel it is chosen over the wx default, and its
        // card-only coupon worth 9 now applies.
        LatestChannelPref.saveLatestChannel("card");
        screen(new Order(50, "c2", "gem"));
        assertEquals("card card", manager.getOrder().channel() + " " + manager.getOrder().coupon());
        manager.cancelRecharge();
        // Only the backend's copy of u1 changes and u1 is not signed in again, yet the next
        // recharge on card carries no coupon.
        backend.users.get("u1").put("white", 1);
        screen(new Order(50, "c3", "gem"));
        assertEquals("card ", manager.getOrder().channel() + " " + manager.getOrder().coupon());
        manager.cancelRecharge();
        // u2 has the same coupons but is not marked white, so it gets the card coupon; switching
        // back to u1 brings the empty coupon back, so the white status follows the user.
        backend.coupons.put("u2", backend.coupons.get("u1"));
        signIn(backend.addUser("u2"));
        screen(new Order(50, "c3b", "gem"));
        assertEquals("card card", manager.getOrder().channel() + " " + manager.getOrder().coupon());
        manager.cancelRecharge();
        signIn(backend.users.get("u1"));
        screen(new Order(50, "c3c", "gem"));
        assertEquals("card ", manager.getOrder().channel() + " " + manager.getOrder().coupon());
        manager.cancelRecharge();
        results.clear();
        // 5000 is above every channel's max_money, so the recharge ends before any screen opens
        // and screen returns null.
        assertNull(screen(new Order(5000, "c4", "gem")));
        assertEquals(List.of("false 5 没有可用的支付方式"), results);
    }

    @Test
    public void leavingTheScreenOrABrokenStateEndsTheRechargeOnce() throws Exception {
        ActivityController<RechargeActivity> screen = Robolectric.buildActivity(RechargeActivity.class,
                screen(new Order(6, "back1", "gem"))).setup();
        // Pressing back cancels the recharge; destroying the screen afterwards must not add a
        // second ending.
        screen.get().onBackPressed();
        screen.destroy();
        Intent intent = screen(new Order(6, "broken1", "gem"));
        // Signing out while the screen intent is still pending makes the screen, once created, end
        // the recharge with code 5 for a broken state; destroying it adds nothing more.
        OperateCore.get().setUser(new UserInfo());
        Robolectric.buildActivity(RechargeActivity.class, intent).setup().destroy();
        assertEquals(List.of("false 1 已取消支付", "false 5 状态异常，请重新进入"), results);
    }

    @Test
    public void theSubmissionAnswerDecides() throws Exception {
        // ghost was never added to the backend. Its recharge ends with 607 before any screen
        // opens, and the SDK marks the user invalid.
        signIn(new JSONObject("{'uid':'ghost','state':'unknown'}"));
        assertNull(screen(new Order(6, "s1", "gem")));
        assertFalse(OperateCore.get().user().isValid());
        signIn(backend.users.get("u1"));
        // The overridden pay-submit.html answer reaches the listener with the server's own code
        // and message, while the user stays valid.
        backend.answers.put("pay-submit.html", "{'code':500,'message':'busy'}");
        screen(new Order(6, "s2", "gem"));
        assertTrue(OperateCore.get().user().isValid());
        // Code 612 also shows a tips dialog built from data: its message comes from tips, and its
        // negative button opens detail_url in a new activity and closes the dialog.
        backend.answers.put("pay-submit.html", "{'code':612,'message':'limit','transparency':'0.3','data':{'tips':'minor tips',"
                + "'one_limit_money':'50','button_num':2,'button1_content':'ok','button2_content':'rules','is_show_detail':1,"
                + "'detail_url':'https://rules.example/minor'}}");
        screen(new Order(6, "s3", "gem"));
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals("minor tips", ((TextView) tips.findViewById(viewId("m4399_component_tv_message"))).getText().toString());
        tips.findViewById(viewId("m4399_id_tv_negative")).performClick();
        assertEquals("https://rules.example/minor", shadowOf(game).getNextStartedActivity().getDataString());
        assertFalse(tips.isShowing());
        backend.answers.clear();
        // A failing coupon query ends the recharge with code 5 and the coupon answer's message,
        // not the server's code 500.
        backend.answers.put("pay-coupons.html", "{'code':500,'message':'coupons down'}");
        screen(new Order(6, "s4", "gem"));
        assertEquals(List.of("false 607 login expired", "false 500 busy", "false 612 limit", "false 5 coupons down"), results);
    }

    @Test
    public void aCaptchaAskedForMustBePassed() throws Exception {
        // With captcha set on the user, the recharge shows an OrderCaptcha dialog first. The wait
        // also requires the dialog's private cookie field to be set, because the right answer is
        // looked up by that cookie further down.
        backend.users.get("u1").put("captcha", 1);
        manager.startRecharge(game, new Order(6, "cap1", "gem"), listener);
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof OrderCaptcha
                && ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "cookie") != null);
        Dialog captcha = ShadowDialog.getLatestDialog();
        TextView code = captcha.findViewById(viewId("m4399_pay_captcha_edt"));
        TextView message = captcha.findViewById(viewId("m4399_pay_captcha_message"));
        assertNotNull(((ImageView) captcha.findViewById(viewId("m4399_pay_captcha_iv"))).getDrawable());
        // Three characters are rejected locally with the message asking for at least four.
        code.setText("123");
        captcha.findViewById(viewId("m4399_id_tv_positive")).performClick();
        assertEquals("请输入至少4位验证码", message.getText().toString());
        // After a wrong four-digit code the dialog's cookie changes; waiting for that change makes
        // the message check run after the server has answered.
        String first = ReflectionHelpers.getField(captcha, "cookie");
        code.setText("0000");
        captcha.findViewById(viewId("m4399_id_tv_positive")).performClick();
        Await.until(() -> !first.equals(ReflectionHelpers.getField(captcha, "cookie")));
        assertEquals("wrong captcha", message.getText().toString());
        // The backend's captchas map gives the right code for the current cookie.
        code.setText(backend.captchas.get(ReflectionHelpers.<String>getField(captcha, "cookie")));
        captcha.findViewById(viewId("m4399_id_tv_positive")).performClick();
        // A correct code closes the dialog and opens the channel screen.
        Await.until(() -> shadowOf(game).getNextStartedActivity() != null);
        assertFalse(captcha.isShowing());
        manager.cancelRecharge();

        // The second recharge is cancelled from the captcha's negative button, which adds the
        // second cancelled entry after the one from cancelRecharge above.
        backend.users.get("u1").put("captcha", 1);
        manager.startRecharge(game, new Order(6, "cap2", "gem"), listener);
        Await.until(() -> ShadowDialog.getLatestDialog() != captcha && ShadowDialog.getLatestDialog() instanceof OrderCaptcha);
        ShadowDialog.getLatestDialog().findViewById(viewId("m4399_id_tv_negative")).performClick();
        Await.until(() -> results.size() == 2);
        assertEquals(List.of("false 1 已取消支付", "false 1 已取消支付"), results);
    }
}
