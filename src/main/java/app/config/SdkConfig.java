package app.config;

import android.content.Context;

/**
 * Runtime settings of the SDK, filled in by init and by the server's answers.
 */
public class SdkConfig {
    public static final String SDK_VERSION = "1.0.0";

    public static Context appContext;
    /**
     * The game id: sent as gameId, gid or app_id.
     */
    public static String gameId;
    /**
     * The screen orientation the game asked for (an ActivityInfo.SCREEN_ORIENTATION_* value).
     */
    public static int orientation;
    /**
     * From the grant answer; 1 shows the blocking tip when a heartbeat fails.
     */
    public static int displayMode;
    /**
     * Texts of the blocking tip dialog, replaced by the init answer's close texts.
     */
    public static String networkErrorMessage = "网络连接异常，请检查网络后重试";
    public static String warmTip;
    public static int loadCount;

    /**
     * Keeps the application context, not the activity, so this static field does not hold a
     * finished activity alive.
     */
    public static void init(Context context, String gameId, int orientation) {
        appContext = context.getApplicationContext();
        SdkConfig.gameId = gameId;
        SdkConfig.orientation = orientation;
    }

    /**
     * Sent as the sdkVersion header on every request.
     */
    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
