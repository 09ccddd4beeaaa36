package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a page of the game-box app: the router action with the page and its target as extras.
 */
public class GameBoxRouter {
    public static final String ACTION = "com.m4399.gamecenter.action.ROUTER";
    /**
     * There is one intent per router. Every builder call adds extras to it, and a later call with
     * the same key overwrites the earlier value.
     */
    private final Intent intent = new Intent(ACTION);

    /**
     * Whether an installed app answers the action.
     */
    public static boolean isSupported(String action) {
        // An empty query result means no installed activity resolves the action.
        return !ContextHolder.getContext().getPackageManager()
                .queryIntentActivities(new Intent(action), 0).isEmpty();
    }

    private GameBoxRouter page(String page) {
        intent.putExtra("page", page);
        return this;
    }

    public GameBoxRouter dynamic() {
        return page("dynamic");
    }

    public GameBoxRouter website() {
        return page("website");
    }

    public GameBoxRouter strategy() {
        return page("strategy");
    }

    public GameBoxRouter circle() {
        return page("circle");
    }

    public GameBoxRouter qa() {
        return page("qa");
    }

    /**
     * This sets "id", and so does withTarget; whichever runs last wins.
     */
    public GameBoxRouter gameDetail(int gameId) {
        intent.putExtra("id", gameId);
        return page("gameDetail");
    }

    public GameBoxRouter gift(String action) {
        intent.putExtra("action", action);
        return page("gift");
    }

    public GameBoxRouter tool(String action) {
        intent.putExtra("action", action);
        return page("tool");
    }

    /**
     * @param id     the item, e.g. a thread in a forum
     * @param target where it is, e.g. the forum
     * @param extra  the source or the item's own action
     */
    public GameBoxRouter withTarget(int id, String target, String extra) {
        intent.putExtra("id", id).putExtra("target", target).putExtra("extra", extra);
        return this;
    }

    public GameBoxRouter title(CharSequence title) {
        intent.putExtra("title", title);
        return this;
    }

    public void navigate(Activity activity) {
        // This does nothing for a null, finishing or destroyed activity.
        if (ContextChecker.isValid(activity)) {
            UiHelper.startActivity(activity, intent);
        }
    }
}
