package app.config.api;

import java.util.HashMap;
import java.util.Map;

import app.config.SdkConfig;

public class ApiUrls {
    public static final String BASE_URL = "https://api.gamebox.example/sdk/";
    public static final String TEST_BASE_URL = "https://t.api.gamebox.example/sdk/";

    /**
     * Chooses the test hosts for every URL the SDK builds.
     */
    public static boolean testMode;

    /**
     * The mode is read on each call, so switching testMode affects only URLs built afterwards.
     * path should not start with '/', because both bases end in one.
     */
    public static String buildUrl(String path) {
        return (testMode ? TEST_BASE_URL : BASE_URL) + path;
    }

    /**
     * Fields sent with every request as headers.
     */
    public static Map<String, String> buildCommonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("sdkVersion", SdkConfig.getSdkVersion());
        // packageName is left out until SdkConfig.init has run.
        if (SdkConfig.appContext != null) {
            params.put("packageName", SdkConfig.appContext.getPackageName());
        }
        return params;
    }
}
