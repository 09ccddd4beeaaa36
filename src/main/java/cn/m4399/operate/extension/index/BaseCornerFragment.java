package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.os.Bundle;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * A web page shown over the game in a translucent SDK screen. Every way out (close, Back, the
 * screen finishing) goes through dismiss().
 */
public abstract class BaseCornerFragment extends HtmlFullScreenFragment {
    private boolean dismissed;

    /**
     * @param args more arguments for the fragment, or null
     */
    public static void launch(Activity activity, Class<? extends BaseCornerFragment> fragment, int mode,
                              int theme, Bundle args, String url) {
        AbsActivity.createBuilder(activity, OperateActivity.class)
                .setTheme(theme)
                .setEntryFragment(fragment)
                .setArguments(args == null ? new Bundle() : args)
                .putInt(KEY_MODE, mode)
                .putString(KEY_URL, url)
                .start();
    }

    public void dismiss() {
        // The flag makes repeated dismiss calls finish the activity only once.
        if (!dismissed) {
            dismissed = true;
            finishActivity();
        }
    }

    /**
     * The screen is finishing (close, Back or dismiss): dismiss() only has its clean-up left to do.
     */
    @Override
    public void onExit() {
        // The flag is set first, so dismiss() doesn't finish an activity that is already
        // finishing. Overrides of dismiss() still run.
        dismissed = true;
        dismiss();
    }
}
