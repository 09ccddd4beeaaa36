/*
 * Runs the heartbeat clock: a one-second tick on the static handler counts elapsedSeconds up and
 * remainingTime down. It calls onBeat every interval seconds and calls handleTip for a config
 * whose triggerTime equals the remaining time. It stops when time runs out while statusCode is not
 * 200, or when the network is offline. setCountdown and setStatusCode set the state the tick
 * reads, start(interval) posts the first tick, and cancel removes the pending one. The listener
 * must be a ZenvaRioManager or the casts fail, and CountdownTimer posts to the same handler.
 */
package app.zenvario;

import android.os.Handler;

import app.zenvario.model.ZenvaRioConfig;
import app.config.SdkConfig;
import app.net.http.HttpUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 防沉迷管理器（单例）
 * 负责倒计时 + 定时上报（心跳）
 */
public class SdkManager {
    public static final Handler handler = new Handler();
    public TickListener listener;
    public boolean stopped = false;
    public int elapsedSeconds = 0;
    public int remainingTime = -1;
    public List<ZenvaRioConfig> pendingConfigs = new ArrayList<>();
    public boolean scheduled = false;
    public int statusCode;
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Stopping at a non-positive interval also keeps the modulo on the beat check from
            // dividing by zero.
            if (interval <= 0) {
                handler.removeCallbacks(tickRunnable);
                stopped = true;
                return;
            }

            elapsedSeconds++;
            remainingTime--;
            // With interval 60, beats fire at elapsed seconds 60, 120, 180 and so on.
            if (elapsedSeconds >= interval && elapsedSeconds % interval == 0 && listener != null) {
                Logger.logTrace("currentSecond = " + elapsedSeconds + ", interval= " + interval);
                ((ZenvaRioManager) listener).onBeat(elapsedSeconds);
            }

            // At most one config is handled per tick, the first in list order whose triggerTime
            // matches.
            for (int i = 0; i < pendingConfigs.size(); ++i) {
                ZenvaRioConfig config = pendingConfigs.get(i);
                if (config != null && config.triggerTime == remainingTime && listener != null) {
                    Logger.logTrace("倒计时 -->" + remainingTime);
                    ((ZenvaRioManager) listener).handleTip(config);
                    break;
                }
            }

            // With statusCode 200 the tick keeps running past zero and remainingTime goes
            // negative. Otherwise the last beat is sent and the chain ends.
            if (remainingTime <= 0 && listener != null && statusCode != 200) {
                Logger.logTrace("fcm", "remainingTime = " + remainingTime);
                stopped = true;
                scheduled = false;
                ((ZenvaRioManager) listener).onBeat(elapsedSeconds);
                handler.removeCallbacks(tickRunnable);
            }

            // When offline, postCheck runs and stopped ends the chain after this tick's log line.
            if (!HttpUtils.isNetworkOnline(SdkConfig.appContext)) {
                ((ZenvaRioManager) listener).postCheck();
                stopped = true;
            }

            Logger.logInfo("antisdk", "currentSecond = " + elapsedSeconds + ",remainingTime = " + remainingTime);
            if (!stopped) {
                handler.postDelayed(this, 1000L);
            }

        }
    };
    public int interval;

    private SdkManager() {
    }

    public static SdkManager getInstance() {
        return InstanceHolder.instance;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Configs are appended to the existing list, so repeated calls accumulate them.
     */
    public void setCountdown(int remainingTime, List<ZenvaRioConfig> configs) {
        this.remainingTime = remainingTime;
        if (configs != null) {
            this.pendingConfigs.addAll(configs);
        }

    }

    public void cancel() {
        handler.removeCallbacks(this.tickRunnable);
        this.scheduled = false;
    }

    public void start(int interval) {
        this.stopped = false;
        this.interval = interval;
        // scheduled keeps a second tick chain from starting. A call while one is scheduled only
        // changes the interval and clears stopped.
        if (!this.scheduled) {
            handler.post(this.tickRunnable);
            this.scheduled = true;
        }

    }

    public interface TickListener {
    }

    private static class InstanceHolder {
        static final SdkManager instance = new SdkManager();
    }
}
