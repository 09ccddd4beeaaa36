package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import cn.m4399.operate.support.network.HttpRequest;

/**
 * The game's entry to the platform side.
 */
public class OperateCenter {
    private static final String CONF_URL = "https://m.sdk-api.example/openapiv2/conf.html";

    /**
     * Starts the platform side: keeps the application context and the game's config, follows the
     * activity in front, initialises the session and then loads the platform's config for the
     * game.
     *
     * @param context the game's activity (or any context of the game)
     */
    public static void init(Context context, final OperateConfig config) {
        final OperateCore core = OperateCore.get();
        // The application context is kept rather than the activity, so the holder does not pin the
        // game's screens.
        ContextHolder.context = context.getApplicationContext();
        core.config = config;
        ((Application) ContextHolder.context).registerActivityLifecycleCallbacks(core.tracker);
        // The tracker only sees later resumes, so an activity passed here is recorded directly.
        if (context instanceof Activity) {
            core.setActivity((Activity) context);
            // The SDK's windows copy the game's full-screen flag.
            AppConfig.getTransition().fullScreen = (((Activity) context).getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        }
        // This flag is set before the config request. Platform settings keep their defaults until
        // that answer arrives.
        core.initialized = true;
        Logger.info("Platform session initialised for game %s", config.getGameKey());

        HttpRequest.create().url(CONF_URL)
                .param("device", core.device())
                .param("func", "init")
                .param("game_key", config.getGameKey())
                .execute(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        // On any other code the config keeps its current values.
                        if (result.code() == 200) {
                            config.parse(result.data().json());
                        }
                    }
                });
    }

    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean success, int resultCode, String msg);
    }
}
