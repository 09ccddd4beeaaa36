package cn.m4399.operate;

/**
 * The look of the SDK's screens: their theme and transitions.
 */
public class AppConfig {
    /**
     * There is one shared instance, so changes to its fields, such as fullScreen set at init,
     * reach every caller.
     */
    private static final TransitionConfig transition = new TransitionConfig();

    public static int getDefaultTheme() {
        return ResourceHelper.styleId("m4399.Operate.Theme.Activity");
    }

    public static TransitionConfig getTransition() {
        return transition;
    }

    public static class TransitionConfig {
        public int enterAnim = android.R.anim.fade_in;
        public int exitAnim = android.R.anim.fade_out;
        public int popEnterAnim = android.R.anim.fade_in;
        public int popExitAnim = android.R.anim.fade_out;
        public int dialogAnimation = android.R.style.Animation_Dialog;
        /**
         * Whether the game runs full screen; the SDK's windows then keep the system bars hidden.
         */
        public boolean fullScreen;
    }
}
