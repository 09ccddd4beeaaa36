/*
 * Checks that a recharge started while the backend has no pay config ends with one listener call:
 * success false, code 404 and the SDK's normal network-error string. The answer arrives
 * asynchronously, so the test polls for it and idles the main looper each round so that callbacks
 * posted there reach the listener.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.ResourceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.OperateBackend;

@RunWith(RobolectricTestRunner.class)
public class RechargeConfigFailureTest {
    @Test
    public void aPayConfigThatCannotBeFetchedFailsTheRecharge() throws Exception {
        // In this test, a null payConfig on the backend is what makes the config fetch fail.
        OperateBackend.install().payConfig = null;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.init(game, new OperateConfig("game-key", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));

        final List<List<Object>> answers = new ArrayList<>();
        RechargeManager.getInstance().startRecharge(game, new Order(6, "mark-1", "gem"),
                (success, code, msg) -> answers.add(Arrays.asList(success, code, msg)));
        // Stops as soon as the first answer arrives, or after at most 500 × 10 ms, about 5
        // seconds.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        String networkError = ResourceHelper.getString(ResourceHelper.stringId("m4399_network_error_normal"));
        // Comparing the whole list requires exactly one answer, holding false, 404 and the
        // localized message.
        assertEquals(Arrays.asList(Arrays.<Object>asList(false, 404, networkError)), answers);
    }
}
