/*
 * Runs a heartbeat loop for the signed-in user and turns each server reply into dialogs, floating
 * tips and countdowns. start stores the activity and the user fields, sends a heartbeat with
 * duration 0 on the UI thread and registers activity lifecycle callbacks that pause ticking in the
 * background. sendHeartbeat hands a GET request to ThreadPool. handleResponse parses a reply into
 * beatState, saves the level under the uid and then, by reply code, restarts SdkManager's
 * schedule, starts CountdownTimer or shows tips. One instance lives in SingletonHolder; the auth
 * and tip dialogs register weak references to themselves in it, and stop cancels the schedule and
 * closes the float window, main and auth dialogs.
 */
package app.zenvario;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.zenvario.model.DetailBean;
import app.zenvario.model.FcmConfig;
import app.zenvario.model.ZenvaRioConfig;
import app.config.SdkConfig;
import app.config.api.ApiUrls;
import login.model.UserInfo;
import app.net.http.HttpUtils;
import app.ui.dialog.BaseDialogFragment;
import app.ui.window.FloatWindow;
import app.ui.window.OnViewClick;
import app.ui.window.TimeoutRunnable;
import app.util.Logger;
import app.util.ThreadPool;
import app.util.ThreadUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ZenvaRioManager implements SdkManager.TickListener, CountdownTimer.CountdownListener {
    public Activity activity;
    public String uid;
    public String nick;
    public String gameId;
    public String platform;
    /**
     * Holds the last parsed reply: token, level, interval, remaining seconds and tip lists.
     * sendHeartbeat takes its token from here, not from the UserInfo passed to start.
     */
    public FcmConfig beatState = new FcmConfig();
    public FloatWindow floatWindow;
    /**
     * Set by onActivityStopped when HttpUtils reports the app in the background; onActivityStarted
     * resumes ticking only while this is true.
     */
    public boolean inBackground;
    /**
     * These weak references are filled by the dialogs' own onCreate through the setters, so the
     * manager does not keep destroyed fragments alive.
     */
    public WeakReference<DialogFragment> mainDialogRef;
    public WeakReference<DialogFragment> authDialogRef;
    public WeakReference<DialogFragment> tipDialogRef;
    /**
     * These strong references are assigned by the manager or ShowTipTask when they create or show
     * a dialog, and they can point at different fragments than the weak references above.
     */
    public ZenvaRioDialog mainDialog;
    public AuthWebDialog authDialog;
    public TipDialog tipDialog;
    public BaseDialogFragment baseDialog;
    /**
     * Counts heartbeats resent by ShowTipTask, which resends only while this is below 2;
     * handleResponse resets it to 0 for every parsed reply.
     */
    public int retryCount = 0;
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            // Keeps activity pointing at the most recently resumed activity, so later dialogs and
            // float tips attach to the screen in front.
            if (SingletonHolder.instance.activity.equals(activity)) {
                return;
            }
            SingletonHolder.instance.activity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only undoes a pause set by onActivityStopped; posting tickRunnable restarts the
            // heartbeat at once instead of waiting for the next tick.
            if (ZenvaRioManager.this.inBackground) {
                SdkManager sdkManager = SdkManager.getInstance();
                sdkManager.stopped = false;
                // The flag must be cleared before the tick is posted; otherwise the posted tick
                // would run while the schedule is still marked stopped.
                SdkManager.handler.post(sdkManager.tickRunnable);
                ZenvaRioManager.this.inBackground = false;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // A stop only counts when HttpUtils reports the whole app as background, so switching
            // between the app's own activities does not pause ticking.
            boolean background = HttpUtils.isAppInBackground(activity);
            if (background) {
                ZenvaRioManager.this.inBackground = true;
                SdkManager.getInstance().stopped = true;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    };

    public ZenvaRioManager() {
        // The first access to SingletonHolder.instance therefore also routes SdkManager's tick
        // callbacks to this manager.
        SdkManager.getInstance().listener = this;
    }

    public static class SingletonHolder {
        /**
         * The JVM initializes this field once, when the holder class is first used.
         */
        public static final ZenvaRioManager instance = new ZenvaRioManager();
    }

    public static ZenvaRioManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * When onlineToday is true the session is reset and a fresh heartbeat with duration 0 is sent;
     * otherwise only a visible main dialog is refreshed with remainingSeconds.
     */
    public void updateOnlineState(boolean onlineToday, int remainingSeconds) {
        if (onlineToday) {
            beatState.clearSession();
            sendHeartbeat(gameId, uid, 0L);
        } else if (mainDialog != null && mainDialog.isVisible()) {
            mainDialog.remainingSeconds = remainingSeconds;
            mainDialog.setupListeners();
            mainDialog.refreshLayout();
        }
    }

    public void showTips(final List<ZenvaRioConfig> tips) {
        Logger.logTrace("sdk", "beans.size = " + tips.size());
        // Only lists of one or two tips are handled; any other size, empty included, is logged and
        // ignored, and a null list throws on size(). With one tip, type 1 opens or updates the
        // main dialog, type 2 shows a float tip and closes the main dialog, and any other type
        // does nothing. With two tips, both go to the main dialog as soon as either one is type 1.
        if (tips.size() == 1) {
            final ZenvaRioConfig tip = tips.get(0);
            ThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                    if (tip != null && tip.type == 1) {
                        ZenvaRioManager.showOrUpdateMainDialog(ZenvaRioManager.this, tips);
                    } else if (tip != null && tip.type == 2) {
                        ZenvaRioManager.this.showFloatTip(tip.content, tip.detail);
                        // getMainDialog reads the weak reference that setMainDialog fills, not the
                        // mainDialog field.
                        if (ZenvaRioManager.this.getMainDialog() != null) {
                            ZenvaRioManager.this.getMainDialog().dismiss();
                        }
                    }
                }
            });
        } else if (tips.size() == 2) {
            ZenvaRioConfig bean1 = tips.get(0);
            ZenvaRioConfig bean2 = tips.get(1);
            if (bean1.type == 1 || bean2.type == 1) {
                ThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        ZenvaRioManager.showOrUpdateMainDialog(ZenvaRioManager.this, tips);
                    }
                });
            }
        }
    }

    public static void showOrUpdateMainDialog(ZenvaRioManager manager, List<ZenvaRioConfig> beans) {
        // Any float tip is closed first, so it does not stay on top of the main dialog.
        if (manager.floatWindow != null) {
            manager.floatWindow.dismiss();
        }
        // isDestroyed exists only from API 17, so older devices check only isFinishing; either way
        // nothing is shown without a live activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (manager.activity == null || manager.activity.isFinishing() || manager.activity.isDestroyed()) {
                return;
            }
        } else if (manager.activity == null || manager.activity.isFinishing()) {
            return;
        }
        // A new dialog is built only when none is visible; a visible one is refilled in place, so
        // repeated replies do not stack dialogs.
        if (manager.mainDialog == null || !manager.mainDialog.isVisible()) {
            if (manager.getMainDialog() != null) {
                manager.getMainDialog().dismiss();
            }

            ZenvaRioDialog dialog = new ZenvaRioDialog();
            Bundle args = new Bundle();
            // The raw cast requires beans to be an actual ArrayList; any other List implementation
            // throws ClassCastException here.
            args.putParcelableArrayList("config", (ArrayList) beans);
            args.putString("nick", manager.nick);
            args.putString("uid", manager.uid);
            args.putString("platform", manager.platform);
            dialog.setArguments(args);
            manager.mainDialog = dialog;
            if (!dialog.isVisible()) {
                manager.mainDialog.show(manager.activity.getFragmentManager(), "com.hykb.sdk:anti");
            }
        } else {
            ZenvaRioDialog dialog = manager.mainDialog;
            // The visible dialog gets the new configs and user fields, then pickConfigs,
            // setupListeners and refreshLayout run in that order to redraw it.
            dialog.configs.clear();
            dialog.configs.addAll(beans);
            dialog.nickname = manager.nick;
            dialog.uid = manager.uid;
            dialog.platform = manager.platform;
            dialog.pickConfigs();
            dialog.setupListeners();
            dialog.refreshLayout();
        }
    }

    public void dismissMainDialog() {
        // Only a visible dialog is dismissed and forgotten; one that is created but not yet
        // visible stays in the field.
        if (this.mainDialog != null && this.mainDialog.isVisible()) {
            this.mainDialog.dismissAllowingStateLoss();
            this.mainDialog = null;
        }
    }

    /**
     * accountOnlineTime is sent to the server as the duration the account has been online.
     */
    public void onBeat(int accountOnlineTime) {
        Logger.logInfo("fcm", "onBeat");
        sendHeartbeat(this.gameId, this.uid, accountOnlineTime);
    }

    public void showAuthDialog(Activity activity) {
        // Each call replaces the strong reference; an earlier auth dialog that is still showing is
        // not dismissed here.
        this.authDialog = new AuthWebDialog();
        this.authDialog.show(activity.getFragmentManager(), "com.hykb.sdk:auth.web");
    }

    public void start(Activity activity, UserInfo userInfo) {
        Logger.logTrace("fcm", "checkFcm");
        // The fields are set before the runnable is posted, because it reads gameId and uid when
        // it later runs on the UI thread.
        this.activity = activity;
        this.gameId = SdkConfig.gameId;
        this.uid = userInfo.userId;
        this.nick = userInfo.nick;
        this.platform = userInfo.loginType;
        final String token = userInfo.token;
        ThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                ZenvaRioManager.this.sendHeartbeat(ZenvaRioManager.this.gameId, ZenvaRioManager.this.uid, 0L);
                if (ZenvaRioManager.this.activity != null) {
                    ZenvaRioManager.this.activity.getApplication().registerActivityLifecycleCallbacks(ZenvaRioManager.this.lifecycleCallbacks);
                }
            }
        });
    }

    public void setMainDialog(DialogFragment mainDialog) {
        this.mainDialogRef = new WeakReference<>(mainDialog);
    }

    public DialogFragment getMainDialog() {
        // Returns null both when no dialog has registered and when the registered fragment has
        // been collected.
        if (this.mainDialogRef != null && this.mainDialogRef.get() != null) {
            return this.mainDialogRef.get();
        }
        return null;
    }

    public void setTipDialog(DialogFragment tipDialog) {
        this.tipDialogRef = new WeakReference<>(tipDialog);
    }

    public void handleResponse(String response) {
        try {
            // Any exception here, such as a JSONException for malformed text or a missing
            // activity, leaves through sneakyThrow unwrapped. A missing code reads as 0 through
            // optInt and falls into the default branch after beatState and the level have already
            // been updated.
            JSONObject root = new JSONObject(response);
            int code = root.optInt("code");
            String message = root.optString("message");
            JSONObject result = root.optJSONObject("result");
            this.beatState.parseResult(result);
            SharedPreferences.Editor editor = this.activity.getSharedPreferences(HttpUtils.getPrefsName(), Context.MODE_PRIVATE).edit();
            // The level is keyed by uid, so each user keeps their own last level; commit writes
            // synchronously before the reply is acted on.
            editor.putInt(this.uid, this.beatState.getLevel());
            editor.commit();
            this.retryCount = 0;
            SdkManager.getInstance().setStatusCode(code);
            switch (code) {
                // On 200 the countdown is stopped, the main dialog closed, the countdown rearmed
                // with the remaining seconds and the tips sorted by rank, ticking restarted at the
                // reply's interval, and any auth dialog closed.
                case 200:
                    clearState();
                    SdkManager.getInstance().setCountdown(this.beatState.remainingSeconds, sortedBeans());
                    SdkManager.getInstance().start(this.beatState.interval);
                    if (getMainDialog() != null) {
                        getMainDialog().dismiss();
                    }
                    dismissAuthDialogs();
                    return;
                case 201:
                    int remainingSeconds = this.beatState.remainingSeconds;
                    // A non-positive remainingSeconds would give the scheduler nothing to count
                    // down, so 5 seconds is used instead.
                    if (remainingSeconds <= 0) {
                        remainingSeconds = 5;
                    }
                    clearState();
                    SdkManager.getInstance().setCountdown(remainingSeconds, sortedBeans());
                    SdkManager.getInstance().start(this.beatState.interval);
                    // Unlike 200, the active tips are shown after the schedule restarts.
                    showTips(this.beatState.activeTips);
                    return;
                case 202:
                    clearState();
                    SdkManager.getInstance().setCountdown(this.beatState.remainingSeconds, sortedBeans());
                    SdkManager.getInstance().start(this.beatState.interval);
                    // With no active and no blocked tips only pendingTip is shown, and a null
                    // pendingTip gives a one-item list that showTips ignores. With active tips
                    // those are shown; with only blocked tips the main and auth dialogs are
                    // closed.
                    if (this.beatState.activeTips.size() == 0 && this.beatState.getBlockedTips().size() == 0) {
                        List<ZenvaRioConfig> tips = new ArrayList<>();
                        tips.add(this.beatState.pendingTip);
                        showTips(tips);
                        return;
                    } else if (this.beatState.activeTips.size() != 0) {
                        showTips(this.beatState.activeTips);
                        return;
                    } else {
                        if (getMainDialog() != null) {
                            getMainDialog().dismiss();
                        }
                        dismissAuthDialogs();
                        return;
                    }
                case 203:
                    // On 203 ticking is cancelled, and when the first active tip has a positive
                    // beforeStart an idle CountdownTimer is started with it. Example: beforeStart
                    // 30 on a timer that is not running posts tickRunnable once and marks it
                    // running, while a running timer just gets 30 as its remaining seconds.
                    showTips(this.beatState.activeTips);
                    SdkManager.getInstance().cancel();
                    if (this.beatState.activeTips.size() > 0) {
                        ZenvaRioConfig tip = this.beatState.activeTips.get(0);
                        int seconds = tip.beforeStart;
                        CountdownTimer scheduler = CountdownTimer.InstanceHolder.instance;
                        scheduler.remainingSeconds = seconds;
                        scheduler.listener = this;
                        if (!scheduler.running && seconds > 0) {
                            SdkManager.handler.post(scheduler.tickRunnable);
                            scheduler.running = true;
                            scheduler.finished = false;
                        }
                    }
                    // After this, background and foreground changes no longer pause or resume
                    // ticking.
                    unregisterCallbacks();
                    return;
                case 100:
                    // On 100 everything is torn down as in stop, except that beatState's session
                    // is not cleared.
                    SdkManager.getInstance().cancel();
                    clearState();
                    unregisterCallbacks();
                    closeDialogs();
                    dismissAuthDialogs();
                    return;
                default:
                    switch (code) {
                        // Codes 401 to 403 are only logged with the server message; other codes
                        // are ignored, though beatState, the saved level and the status code were
                        // already updated above.
                        case 401:
                        case 402:
                        case 403:
                            Logger.logError("fcm", message);
                            return;
                        default:
                            return;
                    }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public void stop() {
        Logger.logTrace("stopFcm");
        if (this.beatState != null) {
            this.beatState.clearSession();
        }
        // Cancelling ticks before closing the dialogs keeps new heartbeats from being sent during
        // teardown.
        SdkManager.getInstance().cancel();
        unregisterCallbacks();
        closeDialogs();
        dismissAuthDialogs();
    }

    public void stopBeat() {
        // Clears only session data; SdkManager scheduling, callbacks and dialogs are left
        // untouched.
        if (this.beatState != null) {
            this.beatState.clearSession();
        }
    }

    public final void unregisterCallbacks() {
        if (this.activity != null) {
            this.activity.getApplication().unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
        }
    }

    public final void closeDialogs() {
        if (this.floatWindow != null) {
            this.floatWindow.dismiss();
        }
        // Without an activity the main dialog is left alone, but the float window is still
        // dismissed.
        if (this.activity == null) {
            return;
        }
        if (getMainDialog() != null) {
            getMainDialog().dismiss();
        }
    }

    public void setAuthDialog(DialogFragment authDialog) {
        this.authDialogRef = new WeakReference<>(authDialog);
    }

    public void dismissAuthDialogs() {
        // Both the strong field set by showAuthDialog and the fragment that registered itself are
        // dismissed, since they may be different instances.
        if (this.authDialog != null && this.authDialog.isVisible()) {
            this.authDialog.dismissAllowingStateLoss();
        }
        if (this.authDialogRef != null && this.authDialogRef.get() != null) {
            this.authDialogRef.get().dismiss();
        }
    }

    public void clearState() {
        // The countdown is stopped first, so it cannot fire while the main dialog is being closed.
        CountdownTimer.InstanceHolder.instance.stop();
        dismissMainDialog();
    }

    public final List<ZenvaRioConfig> sortedBeans() {
        // Sorts beatState.tips in place by descending rank, so the stored list is reordered too;
        // for example ranks 1, 5, 3 become 5, 3, 1. A null list yields a new empty list.
        List<ZenvaRioConfig> beans = this.beatState.tips;
        if (beans == null) {
            return new ArrayList<>();
        }
        Collections.sort(beans, new Comparator<ZenvaRioConfig>() {
            public int compare(ZenvaRioConfig o1, ZenvaRioConfig o2) {
                return o2.rank - o1.rank;
            }
        });
        return beans;
    }

    public final void sendHeartbeat(final String gameId, final String uid, final long accountOnlineTime) {
        try {
            String token = this.beatState.token;
            // duration carries the online time given by the caller, and ptid takes one of two
            // fixed values chosen by testMode.
            Map<String, Object> params = new HashMap<>();
            params.put("gid", gameId);
            params.put("uid", uid);
            params.put("token", token);
            params.put("duration", accountOnlineTime);
            if (ApiUrls.testMode) {
                params.put("ptid", "20");
            } else {
                params.put("ptid", "1020");
            }
            String url = ApiUrls.testMode ? "https://apps.gamecenter.example/sdk/heartbeat_test"
                    : "https://apps.gamecenter.example/sdk/heartbeat";
            // The request runs on ThreadPool, so this returns before any reply arrives; exceptions
            // while building it are printed, not thrown.
            ThreadPool.execute(new HttpGetTask(url, params));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleTip(ZenvaRioConfig tipBean) {
        // Type 2 goes straight to the float window; any other type goes through showTips as a
        // one-item list, which acts only on type 1.
        if (tipBean.type == 2) {
            showFloatTip(tipBean.content, tipBean.detail);
            return;
        }
        List<ZenvaRioConfig> tips = new ArrayList<>();
        tips.add(tipBean);
        showTips(tips);
    }

    public void showFloatTip(String text, final DetailBean detail) {
        // An existing window is reused: its texts are replaced and it is shown again, skipping the
        // layout setup below.
        if (this.floatWindow != null) {
            this.floatWindow.setText(HttpUtils.getIdResId(this.activity, "tv_tip"), Html.fromHtml(text));
            this.floatWindow.setText(HttpUtils.getIdResId(this.activity, "tv_detail"), detail != null ? detail.title : "");
            this.floatWindow.show();
            return;
        }
        FloatWindow window = new FloatWindow(this.activity);
        // Auto-dismiss duration in milliseconds.
        window.duration = 3000;
        // restart the auto-dismiss timer when the window is already showing
        if (window.showing && window.duration != 0) {
            FloatWindow.handler.removeCallbacksAndMessages(window);
            window.postDelayed(new TimeoutRunnable(window, window.dismissListener), window.duration);
        }
        int layoutId = this.activity.getResources().getIdentifier("hykb_anti_float_pop", "layout", this.activity.getPackageName());
        window.contentView = LayoutInflater.from(window.context).inflate(layoutId, new FrameLayout(window.context), false);
        ViewGroup.LayoutParams layoutParams = window.contentView.getLayoutParams();
        if (layoutParams != null) {
            WindowManager.LayoutParams windowParams = window.layoutParams;
            // The layout's size is copied only while the window still wraps content on both axes,
            // so sizes set elsewhere take priority.
            if (windowParams.width == ViewGroup.LayoutParams.WRAP_CONTENT && windowParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                windowParams.width = layoutParams.width;
                if (window.showing) {
                    window.update();
                }
                window.layoutParams.height = layoutParams.height;
                if (window.showing) {
                    window.update();
                }
            }
        }
        // Gravity is taken from the layout params only when none is set yet; the TOP|START call
        // below then replaces it.
        if (window.layoutParams.gravity == 0) {
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                window.setGravity(((FrameLayout.LayoutParams) layoutParams).gravity);
            } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                window.setGravity(((LinearLayout.LayoutParams) layoutParams).gravity);
            } else {
                window.setGravity(Gravity.CENTER);
            }
        }
        if (window.showing) {
            window.update();
        }
        window.setGravity(Gravity.TOP | Gravity.START);
        // 8dp offset from the top
        window.layoutParams.y = (int) (this.activity.getResources().getDisplayMetrics().density * 8.0F + 0.5F);
        if (window.showing) {
            window.update();
        }
        window.setText(HttpUtils.getIdResId(this.activity, "tv_tip"), Html.fromHtml(text));
        window.setText(HttpUtils.getIdResId(this.activity, "tv_detail"), detail != null ? detail.title : "");
        window.setOnClick(HttpUtils.getIdResId(this.activity, "iv_close"), new OnViewClick() {
            public void onViewClick(FloatWindow window, View view) {
                // Clearing the field makes the next tip build a new window instead of reusing the
                // closed one.
                window.dismiss();
                ZenvaRioManager.this.floatWindow = null;
            }
        });
        window.setOnClick(HttpUtils.getIdResId(this.activity, "tv_detail"), new OnViewClick() {
            public void onViewClick(FloatWindow window, View view) {
                // The detail URL opens in an outside viewer only when detail and its url are
                // present; otherwise the click does nothing.
                if (!(detail == null || TextUtils.isEmpty(detail.url))) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(detail.url));
                    ZenvaRioManager.this.activity.startActivity(intent);
                }
            }
        });
        window.show();
        // Stored only after show, so later tips reuse this window through the branch at the top.
        this.floatWindow = window;
    }

    public void postCheck() {
        // ShowTipTask runs on the UI thread and, by SdkConfig.displayMode, either shows the tip
        // dialog or restarts ticking with status 200.
        ThreadUtil.runOnUiThread(new ShowTipTask(this));
    }
}
