/*
 * Covers what happens to an order after its screen closes: the local order database, delivery of
 * an order paid later through polling, and how the manager's order history and delivery tracker
 * follow sign-in, sign-out and user switches. The tests reach private fields (controller, config,
 * uid, running) by reflection and count the requests the server object has recorded for each
 * endpoint. reset() removes the controller from the core's user observers and clears its config,
 * so the singleton manager does not react to the next test's sign-ins.
 */
package cn.m4399.operate.recharge.order.history;

import static cn.m4399.operate.ResourceHelper.viewId;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.OperateBackend;
import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    final OperateBackend backend = OperateBackend.install();
    final RechargeManager manager = RechargeManager.getInstance();
    final List<String> delivered = new ArrayList<>();
    final StandInServer server = StandInServer.get();
    ActivityController<Activity> game;

    @Before
    public void startGame() throws Exception {
        // history.poll_seconds is 30, matching the 30-second looper advances below. The platform
        // config supplies the game name.
        backend.payConfig = new JSONObject("{'channels':[{'id':'wx'}],'history':{'poll_seconds':30}}");
        backend.platformConfig = new JSONObject("{'game':{'name':'Game'}}");
        game = Robolectric.buildActivity(Activity.class).setup();
        OperateCenter.init(game.get(), new OperateConfig("game-key", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    }

    @After
    public void reset() {
        manager.cancelRecharge();
        OperateCore.get().setUser(new UserInfo());
        Object controller = ReflectionHelpers.getField(manager, "controller");
        OperateCore.get().removeUserObserver((Observer) controller);
        ReflectionHelpers.setField(controller, "config", null);
        manager.setDeliveringListener(null);
    }

    static void signIn(JSONObject answer) {
        UserInfo user = new UserInfo();
        user.parse(answer);
        OperateCore.get().setUser(user);
    }

    @Test
    public void aPaidOrderIsDeliveredOnceWithANotification() throws Exception {
        signIn(backend.addUser("u1"));
        // The listener receives mark, commodity, money and pass-through. The controller test shows
        // a tracker exists only once a delivering listener is set, so it is set before
        // refreshConfig.
        manager.setDeliveringListener((mark, commodity, money, pass) -> delivered.add(mark + " " + commodity + " " + money + " " + pass));
        manager.refreshConfig();
        Await.until(() -> manager.getDeliveryTracker() != null);
        final List<String> results = new ArrayList<>();
        manager.startRecharge(game.get(), new Order(6, "late1", "gem+gold").passThrough("p1"), (ok, code, msg) -> results.add(code + " " + msg));
        Await.until(() -> shadowOf(game.get()).peekNextStartedActivity() != null);
        ActivityController<RechargeActivity> screen = Robolectric.buildActivity(RechargeActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup();
        screen.get().findViewById(viewId("m4399_pay_confirm")).performClick();
        Await.until(() -> !results.isEmpty());
        screen.destroy();
        game.pause().resume();
        // The unpaid order ends with code 3, and its history row holds the same result code, so it
        // can still be polled later.
        assertEquals("[3 支付未完成] 3", results + " " + manager.getOrderHistory().db.queryByMark("late1")[0].resultCode);

        // Paying after the screen has closed leaves polling as the only way the order gets
        // delivered. Advancing 30 seconds lets a poll run.
        backend.paidMarks.add("late1");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Await.until(() -> !delivered.isEmpty());
        // A second 30-second advance must add no pay-orderState.html request, so a delivered order
        // is not polled again.
        int asked = server.requestsTo("pay-orderState.html").size();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(asked, server.requestsTo("pay-orderState.html").size());
        assertEquals(List.of("late1 gem+gold 6 p1"), delivered);
        OrderDbModel row = manager.getOrderHistory().db.queryByMark("late1")[0];
        // The same row is updated in place: resultCode goes from 3 to 0, and deliverState is 1.
        assertEquals("0 1", row.resultCode + " " + row.deliverState);
        List<Notification> posted = shadowOf((NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        // Exactly one notification is posted. Its text lists the commodity with "+" shown as "和":
        // "gem+gold" becomes "gem和gold".
        assertEquals("充值成功 已到账：gem和gold", posted.get(0).extras.getString(Notification.EXTRA_TITLE) + " "
                + posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Fills every column, so that toBindArgs can be compared field by field after a round trip;
     * only payId, mark, status and createAt vary between rows.
     */
    static OrderDbModel row(String payId, String mark, int status, long createAt) {
        OrderDbModel model = new OrderDbModel();
        model.userId = "uid";
        model.userName = "name";
        model.serverId = "s1";
        model.gameName = "Game";
        model.gameUnion = "union";
        model.money = 6;
        model.commodity = "gem";
        model.mark = mark;
        model.passThrough = "pass";
        model.supportExcess = true;
        model.channelId = "wx";
        model.payable = 5;
        model.payId = payId;
        model.couponId = "c1";
        model.couponName = "coupon";
        model.couponAmount = 1;
        model.createAt = String.valueOf(createAt);
        model.resultCode = status;
        return model;
    }

    /**
     * Joins the payIds with spaces in the order the query returned them, so assertions check both
     * membership and order. An empty array gives "".
     */
    static String ids(OrderDbModel[] models) {
        StringBuilder ids = new StringBuilder();
        for (OrderDbModel model : models) {
            ids.append(model.payId).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void theOrderDbQueriesUpdatesAndCleansUp() {
        PayConfig.HistoryConfig config = new PayConfig.HistoryConfig();
        OrderDb db = new OrderHistory("db-1", config).db;
        long now = System.currentTimeMillis();
        OrderDbModel paid = row("p0", "m0", 0, now - 3);
        db.insert(paid);
        db.insert(row("p1", "m1", 1, now - 2));
        db.insert(row("p2", "m2", 2, now - 1));
        db.insert(row("p3", "m3", 3, now));
        // A second insert with payId p3: the first row is kept, since queryByMark("again") finds
        // nothing and p3 still shows as pending with status 3.
        db.insert(row("p3", "again", 0, now));
        // Created 1 second beyond the retention window: it is still listed now, and gone once the
        // database is opened again.
        db.insert(row("old", "m4", 0, now - config.retentionMillis - 1000));
        // queryAll lists the newest createAt first.
        assertEquals("p3 p2 p1 p0 old", ids(db.queryAll()));
        assertEquals("p3 p2", ids(db.queryPending()));
        // Here queryUndelivered returns the rows with status 2 and 0, not p1 (status 1) or p3
        // (status 3).
        assertEquals("p2 p0 old", ids(db.queryUndelivered()));
        assertEquals("p1", ids(db.queryByStatus(1)));
        assertEquals("p3", ids(db.queryByMark("m3")));
        assertEquals("", ids(db.queryByMark("again")));
        assertArrayEquals(paid.toBindArgs(), db.queryByMark("m0")[0].toBindArgs());

        // The update and the delete are checked after reopening, which shows they were stored.
        db.updateStatus("p3", 0, 1);
        db.deleteByPayId("p1");
        // A new OrderHistory with the same id reads the same data without the row past retention;
        // a different id starts with no rows.
        db = new OrderHistory("db-1", config).db;
        assertEquals("p3 p2 p0", ids(db.queryAll()));
        assertEquals("0 1", db.queryByMark("m3")[0].resultCode + " " + db.queryByMark("m3")[0].deliverState);
        assertEquals("", ids(new OrderHistory("db-2", config).db.queryAll()));
    }

    @Test
    public void theControllerFollowsLoginLogoutAndSwitch() throws Exception {
        signIn(backend.addUser("a"));
        manager.refreshConfig();
        Await.until(() -> manager.getOrderHistory() != null);
        // After sign-in and config load an order history exists, but there is no delivery tracker
        // while no delivering listener is set.
        assertNull(manager.getDeliveryTracker());
        manager.setDeliveringListener((mark, commodity, money, pass) -> delivered.add(mark));
        // Setting the listener alone does not create the tracker; the next user change does.
        assertNull(manager.getDeliveryTracker());

        // Switching to b rebuilds the history for b and starts a tracker that is running, whose
        // pay-balance.html requests carry state-b.
        signIn(backend.addUser("b"));
        assertEquals("b", ReflectionHelpers.getField(manager.getOrderHistory(), "uid"));
        DeliveryTracker second = manager.getDeliveryTracker();
        assertTrue(ReflectionHelpers.<Boolean>getField(second, "running"));
        Await.until(() -> server.requestsTo("pay-balance.html").stream().anyMatch(r -> "state-b".equals(r.param("state"))));

        // Signing out drops the history and the tracker and stops the tracker that was running.
        OperateCore.get().setUser(new UserInfo());
        assertNull(manager.getOrderHistory());
        assertNull(manager.getDeliveryTracker());
        assertFalse(ReflectionHelpers.<Boolean>getField(second, "running"));

        // Signing a in again creates both for a.
        signIn(backend.users.get("a"));
        assertEquals("a", ReflectionHelpers.getField(manager.getOrderHistory(), "uid"));
        assertNotNull(manager.getDeliveryTracker());
    }
}
