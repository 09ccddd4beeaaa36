package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.m4399.operate.AppConfig;
import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.Instantiator;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The base class for activities using FragmentTransaction.
 */
public abstract class AbsActivity extends FragmentActivity {

    /**
     * Creates a builder that starts an activity with a built intent.
     *
     * @param from           The caller.
     * @param activityToOpen Which activity would be started.
     * @return {@link ActivityBuilder}
     */
    public static ActivityBuilder createBuilder(Activity from, Class<? extends AbsActivity> activityToOpen) {
        // The builder only collects extras; nothing is started until start() is called.
        return new ActivityBuilder(from, activityToOpen);
    }

    /**
     * These keys are the contract between ActivityBuilder and readIntentExtras; renaming one side
     * without the other makes the activity fall back to defaults or finish with an error.
     */
    public static final String KEY_ACTIVITY_LAYOUT = "AbsActivity.KEY_ACTIVITY_LAYOUT";
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    public static final String KEY_PASSTHROUGH_ARGS = "AbsActivity.KEY_PASSTHROUGH_ARGS";

    private int themeId;
    private int layoutId;
    private String entryFragment;
    private Bundle passthroughArgs;

    /**
     * When can't be startup normally to prompt user.
     */
    protected void finishWithError() {
        if (OperateCore.get().isInitialized()) {
            UiHelper.toast(ResourceHelper.stringId("m4399_error_broken_state"));
        }
        super.finish();
    }

    /**
     * Notifies at most one AbsFragment before finishing: the first visible one, or the only
     * fragment present even if it is not visible.
     */
    @Override
    public void finish() {
        // Inspect fragments exiting and call back it's exit operations
        // getFragments() is null until a fragment has been active.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments == null ? Collections.<Fragment>emptyList() : fragments) {
            // With a single fragment its visibility is ignored, so onExit still runs when finish()
            // is called before the fragment is shown.
            if (!(fragment instanceof AbsFragment) || (!fragment.isVisible() && fragments.size() > 1)) {
                continue;
            }

            ((AbsFragment) fragment).onExit();
            break;
        }

        super.finish();

        // The pop animations are applied after super.finish() so they replace the default closing
        // transition.
        AppConfig.TransitionConfig animations = AppConfig.getTransition();
        if (null != animations) {
            overridePendingTransition(animations.popEnterAnim, animations.popExitAnim);
        }
    }

    @Override
    public void onBackPressed() {
        // getFragments() is null until a fragment has been active.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments == null ? Collections.<Fragment>emptyList() : fragments) {
            if (!(fragment instanceof AbsFragment) || !fragment.isVisible()) {
                continue;
            }

            if (((AbsFragment) fragment).interceptBackPress()) {
                // Has been consumed by delegation class.
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session or an entry fragment name the activity cannot build its content, so it
        // closes with an error prompt.
        if (!readIntentExtras()) {
            finishWithError();
            return;
        }

        Logger.debug("%s, %s", entryFragment, String.valueOf(passthroughArgs));
        // Read fragment to startup from intent.
        Fragment fragment = Instantiator.newInstance(entryFragment, Fragment.class);
        if (fragment == null) {
            finishWithError();
            return;
        }
        // passthroughArgs may be null when the intent carried no bundle; the fragment then gets
        // null arguments.
        fragment.setArguments(passthroughArgs);

        // Set theme first! It need to read theme to initialize window from layout xml file
        // before setContentView(...), and use getTheme() method to get.
        if (0 != themeId) {
            setTheme(themeId);
        }

        // Adjust the window when full screen is configured.
        if (AppConfig.getTransition().fullScreen) {
            WindowHelper.applyFullScreen(this);
        }

        // Set layout declared in the intent.
        setContentView(layoutId);

        // Hold all the built fragments to the container of current activity layout.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Do not show transition animation on the first fragment.
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.replace(ResourceHelper.viewId("m4399_fragment_container"), fragment);
        transaction.commit();
    }

    private boolean readIntentExtras() {
        // A missing session is treated like a broken intent, so the activity never starts without
        // one.
        if (!OperateCore.get().isInitialized()) {
            return false;
        }

        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        // Intent extras
        layoutId = intent.getIntExtra(
                KEY_ACTIVITY_LAYOUT,
                ResourceHelper.layoutId("m4399_ope_support_activity"));
        themeId = intent.getIntExtra(KEY_ACTIVITY_THEME, AppConfig.getDefaultTheme());
        entryFragment = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
        passthroughArgs = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);

        // Only the entry fragment name is required; layout, theme and arguments all have
        // fallbacks.
        return !TextUtils.isEmpty(entryFragment);
    }

    /**
     * Called from the fragment created by this activity to replace
     * another fragment.
     *
     * @param fragment       The new fragment.
     * @param addToBackStack Whether add replaced fragment to stack.
     */
    public final void replaceFragment(Fragment fragment, boolean addToBackStack) {
        AppConfig.TransitionConfig transitions = AppConfig.getTransition();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(transitions.enterAnim, transitions.exitAnim, transitions.popEnterAnim, transitions.popExitAnim);
        // Pushes this transaction to the back stack
        if (addToBackStack) {
            // Name can be null.
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.replace(ResourceHelper.viewId("m4399_fragment_container"), fragment);
        transaction.commit();
    }

    /**
     * Adds on top of the current fragment instead of replacing it and always records a back stack
     * entry, so Back removes only the new fragment.
     */
    public final void pushFragment(Fragment fragment) {
        AppConfig.TransitionConfig transitions = AppConfig.getTransition();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(transitions.enterAnim, transitions.exitAnim, transitions.popEnterAnim, transitions.popExitAnim);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.add(ResourceHelper.viewId("m4399_fragment_container"), fragment);
        transaction.commit();
    }

    /**
     * A builder that helps to start an fragment-based activity.
     */
    public static final class ActivityBuilder {

        private final Activity activity;
        private final Intent intent;
        private Bundle arguments;

        /**
         * A fresh empty Bundle is created so the put methods can be chained without setArguments.
         */
        ActivityBuilder(Activity activity, Class<? extends AbsActivity> activityToOpen) {
            this.activity = activity;
            this.arguments = new Bundle();
            this.intent = new Intent(activity, activityToOpen);
        }

        /**
         * The activity layout to set content view
         */
        public ActivityBuilder setLayout(int id) {
            intent.putExtra(KEY_ACTIVITY_LAYOUT, id);
            return this;
        }

        /**
         * The theme to perform content view
         */
        public ActivityBuilder setTheme(int id) {
            intent.putExtra(KEY_ACTIVITY_THEME, id);
            return this;
        }

        /**
         * The fragment to perform content view
         */
        public ActivityBuilder setEntryFragment(Class<? extends AbsFragment> fragment) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, fragment.getName());
            return this;
        }

        /**
         * Insert a string value into the mapping of this Bundle, replacing
         * any existing value for the given key.
         *
         * @param key   Key
         * @param value String
         * @return chaining
         */
        public ActivityBuilder putString(String key, String value) {
            arguments.putString(key, value);
            return this;
        }

        /**
         * Insert a integer value into the mapping of this Bundle, replacing
         * any existing value for the given key.
         *
         * @param key   Key
         * @param value Integer
         * @return chaining
         */
        public ActivityBuilder putInt(String key, Integer value) {
            arguments.putInt(key, value);
            return this;
        }

        /**
         * Insert a boolean value into the mapping of the underlying Bundle,
         * replacing any existing value for the given key.
         *
         * @param key   Key
         * @param value Boolean
         * @return Chaining
         */
        public ActivityBuilder putBoolean(String key, Boolean value) {
            arguments.putBoolean(key, value);
            return this;
        }

        /**
         * Inserts a Serializable value into the mapping of this Bundle, replacing
         * any existing value for the given key.
         *
         * @param key   Key
         * @param value Serializable object
         * @return Chaining
         */
        public ActivityBuilder putSerializable(String key, Serializable value) {
            arguments.putSerializable(key, value);
            return this;
        }

        /**
         * Set customized arguments
         *
         * @param args Replaces the arguments collected so far
         */
        public ActivityBuilder setArguments(Bundle args) {
            // Discards every value added by earlier put calls; later put calls write into the
            // given bundle.
            arguments = args;
            return this;
        }

        /**
         * Start an activity with a built intent.
         */
        public void start() {
            if (!ContextChecker.isValid(activity)) {
                return;
            }

            // Arguments are attached here, not in the put methods, so setArguments and put calls
            // made later than other setters still take effect.
            intent.putExtra(KEY_PASSTHROUGH_ARGS, arguments);
            // Do start the fragment-based activity
            UiHelper.startActivity(activity, intent);
        }
    }
}
