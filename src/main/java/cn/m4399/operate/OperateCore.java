package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform session: the game's config, the signed-in user, the current activity and the
 * values the SDK's pages show.
 */
public class OperateCore {
    private static final String SDK_VERSION = "1.0.0";
    /**
     * The instance is created with the class, and every caller shares this one session.
     */
    private static final OperateCore INSTANCE = new OperateCore();

    boolean initialized;
    OperateConfig config;
    private UserInfo user = new UserInfo();
    private OpeResultListener resultListener;
    /**
     * A weak reference, so holding the activity here does not keep it alive after it goes away.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private final Publisher users = new Publisher();
    private final Publisher ping = new Publisher();
    private final Assistant assistant = new Assistant();
    private final CouponState couponState = new CouponState();
    final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
            // This runs for any activity of the application that resumes, since the callbacks are
            // registered on the Application.
            setActivity(a);
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            // The reference is cleared only when the destroyed activity is the current one; an
            // older one going away leaves it in place.
            if (activity.get() == a) {
                setActivity(null);
            }
        }
    };

    public static OperateCore get() {
        return INSTANCE;
    }

    public static String sdkVersion() {
        return SDK_VERSION;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public OperateConfig config() {
        return config;
    }

    public UserInfo user() {
        return user;
    }

    /**
     * Makes this the signed-in user and tells the user observers.
     */
    public void setUser(UserInfo user) {
        this.user = user;
        // Observers are told even when the same user is set again, because publish always marks a
        // change.
        users.publish(user);
    }

    public void addUserObserver(Observer observer) {
        users.addObserver(observer);
    }

    public void removeUserObserver(Observer observer) {
        users.deleteObserver(observer);
    }

    /**
     * Publishes the latest round trip to the servers in milliseconds, 0 when none came back.
     */
    public Publisher pingObservable() {
        return ping;
    }

    /**
     * The game's listener for the result of the SDK screen it opened last (bind phone).
     */
    public OpeResultListener resultListener() {
        return resultListener;
    }

    public void setResultListener(OpeResultListener listener) {
        resultListener = listener;
    }

    /**
     * The game's activity in front, or null.
     */
    public Activity getActivity() {
        return activity.get();
    }

    void setActivity(Activity a) {
        activity = new WeakReference<>(a);
    }

    /**
     * This installation's id, made once and kept.
     */
    public String udid() {
        // The id is made on the first call and stored; clearing the preferences makes a new one.
        String udid = Prefs.getString("udid", "");
        if (udid.isEmpty()) {
            udid = UUID.randomUUID().toString();
            Prefs.putString("udid", udid);
        }
        return udid;
    }

    /**
     * The device as the servers take it: installation id, model, system and SDK version.
     */
    public String device() {
        try {
            return new JSONObject().put("udid", udid()).put("model", Build.MODEL)
                    .put("system", Build.VERSION.RELEASE).put("sdk_version", SDK_VERSION).toString();
        } catch (JSONException e) {
            return udid();
        }
    }

    public Assistant assistant() {
        return assistant;
    }

    public CouponState couponState() {
        return couponState;
    }

    public static class Publisher extends Observable {
        /**
         * Observable only notifies after setChanged, so both steps are needed on each publish.
         */
        public void publish(Object value) {
            setChanged();
            notifyObservers(value);
        }
    }

    /**
     * The floating assistant over the game: hidden while an SDK page covers the game.
     */
    public static class Assistant {
        /**
         * The assistant starts visible until an SDK page hides it.
         */
        private boolean visible = true;

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    /**
     * Whether the player has coupons not yet seen in the user centre.
     */
    public static class CouponState {
        private boolean isNew;

        public boolean isNew() {
            return isNew;
        }

        public void setNew(boolean isNew) {
            this.isNew = isNew;
        }
    }
}
