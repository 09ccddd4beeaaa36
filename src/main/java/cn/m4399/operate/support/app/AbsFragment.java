package cn.m4399.operate.support.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.Instantiator;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;

/**
 *  所有Fragment的基类
 */
public abstract class AbsFragment extends Fragment {

    public static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    /**
     * Create a base instance of fragment
     *
     * @param clazz Which response class.
     * @param args  The arguments be transferred to the fragment created
     */
    public static AbsFragment newInstance(Class<? extends AbsFragment> clazz, Bundle args) {
        AbsFragment fragment = Instantiator.newInstance(clazz);
        if (null != fragment) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    protected View rootView;

    /**
     * Set screen look, PORTRAIT or LANDSCAPE currently set to fixed orientation.
     *
     * @param orientation {@link android.content.pm.ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE} or {@link android.content.pm.ActivityInfo#SCREEN_ORIENTATION_PORTRAIT}
     */
    public void setOrientation(int orientation) {
        Activity activity = getActivity();
        if (ContextChecker.isValid(activity)) {
            activity.setRequestedOrientation(orientation);
        }
    }

    protected String getDefaultTitle() {
        return "";
    }

    /**
     * An int resource id under the title key takes priority over a string under the same key; an
     * empty string falls through to getDefaultTitle().
     */
    protected final String resolveTitle() {
        String title;
        Bundle args = getArguments();
        if (args != null) {
            int id = args.getInt(KEY_FRAGMENT_TITLE, 0);
            if (0 != id) {
                return getString(id);
            }

            title = args.getString(KEY_FRAGMENT_TITLE, "");
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }
        return getDefaultTitle();
    }

    /**
     * Routed through the activity so visible fragments can still intercept the back press.
     */
    protected void goBack() {
        Activity activity = getActivity();

        if (activity != null) {
            activity.onBackPressed();
        }
    }

    protected final void setupNavigationBar() {
        String title = resolveTitle();

        new NavigationBar(rootView)
                .setTitle(title)
                .setOnBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On invalid state the activity is finished and the super view, possibly null, is
        // returned; rootView stays unset, so the find and set helpers must not be used.
        if (!isStateValid()) {
            Toast.makeText(
                    getActivity(),
                    ResourceHelper.stringId("m4399_error_broken_state"),
                    Toast.LENGTH_SHORT
            ).show();
            finishActivity();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // Inflated without a parent, so the root layout params of the file are not applied by the
        // container.
        rootView = inflater.inflate(getLayoutId(), null, false);
        // Clickable so touches do not fall through to fragments stacked below by pushFragment.
        rootView.setClickable(true);

        initViews();

        return rootView;
    }

    protected boolean isStateValid() {
        return true;
    }

    protected final <T extends View> T findView(int resId) {
        // The return type ensured the final cast.
        return rootView.findViewById(resId);
    }

    /**
     * Null activity or fragment is only logged; the activity is cast to AbsActivity, so hosting in
     * another activity type throws.
     */
    protected final void showFragment(Fragment fragment, boolean addToBackStack) {
        // Show fragment when activity alive
        AbsActivity activity = (AbsActivity) getActivity();

        if (activity != null && fragment != null) {
            activity.replaceFragment(fragment, addToBackStack);
        } else {
            Logger.warn("WARNING: Activity or fragment is null? ");
        }
    }

    /**
     * Layout of the fragment's root view.
     */
    protected abstract int getLayoutId();

    /**
     * Do init view operations or set listeners over the views.
     */
    protected abstract void initViews();

    /**
     * Finish the host activity
     */
    protected final void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    protected final void setViewVisible(int id, boolean show) {
        View v = findView(id);
        if (null != v) {
            v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 设置文本内容
     *
     * @param id          TextView
     * @param text        文本内容
     */
    protected final void setViewText(int id, CharSequence text) {
        TextView view = rootView.findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * 设置文本内容
     *
     * @param id      TextView
     * @param textRes 文本内容id
     */
    protected final void setViewTextRes(int id, int textRes) {
        TextView view = rootView.findViewById(id);
        if (view != null) {
            view.setText(textRes);
        }
    }

    protected final void setViewClickListener(int id, View.OnClickListener l) {
        View v = rootView.findViewById(id);
        if (null != v) {
            // When the view to set event be found.
            // Set user defined listener
            v.setClickable(true);
            v.setFocusable(true);
            v.setOnClickListener(l);
        }
    }

    protected final void setViewShown(int id, boolean show) {
        View view = findView(id);
        if (null != view) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called when the back key is pressed while this fragment is visible.
     *
     * @return True to intercept.
     */
    public boolean interceptBackPress() {
        return false;
    }

    /**
     * Exit operations.
     */
    public void onExit() {
    }
}
