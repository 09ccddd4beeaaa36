/*
 * Counts a number of seconds down once per second on the static SdkManager.handler and reports
 * each remaining value to the listener through updateOnlineState. When the count reaches zero it
 * reports once more and stops. tickRunnable reposts itself every 1000 ms until finished is set,
 * either at zero or by stop(). While listener is null the count does not move, yet the tick keeps
 * reposting. The private constructor leaves InstanceHolder.instance as the only instance.
 */
package app.zenvario;

import app.util.Logger;

/**
 * One-second countdown on SdkManager.handler; the listener must be an ZenvaRioManager or the
 * casts fail.
 */
public class CountdownTimer {
    public CountdownListener listener;
    public boolean finished = false;
    public int remainingSeconds = -1;
    public boolean running = false;
    public final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.logTrace("antisdk", "beforeStart = " + remainingSeconds + ",listener = " + listener);
            // A tick reports the current value before decrementing. A start of 3 reports 3, then
            // 2, then 1, and the third tick also drops to 0, sends the final report and ends the
            // countdown.
            if (remainingSeconds > 0 && listener != null) {
                ((ZenvaRioManager) listener).updateOnlineState(remainingSeconds == 3600, remainingSeconds);
                --remainingSeconds;
            }

            if (remainingSeconds <= 0 && listener != null) {
                Logger.logTrace("antisdk", "beforeStart = 0 倒计时结束，进入可玩阶段，重新请求心跳接口");
                ((ZenvaRioManager) listener).updateOnlineState(true, remainingSeconds);
                SdkManager.handler.removeCallbacks(tickRunnable);
                running = false;
                finished = true;
            }

            // Both ways of ending set finished first, so the runnable does not post itself again.
            if (!finished) {
                SdkManager.handler.postDelayed(tickRunnable, 1000L);
            }

        }
    };

    private CountdownTimer() {
    }

    static class InstanceHolder {
        static final CountdownTimer instance = new CountdownTimer();
    }

    public void stop() {
        SdkManager.handler.removeCallbacks(this.tickRunnable);
        this.running = false;
        this.finished = true;
    }

    public interface CountdownListener {
    }
}
