/*
 * Static entry points that configure and query the shared FcmController singleton. initSDK stores
 * the activity, param and listener on it, then takes one of three paths. It reports an invalid
 * environment, finishes with 10001 for an empty game ID, or persists settings and starts the
 * asynchronous login-switch request. The handler for that request drives the rest of the flow. The
 * other methods read or release controller state, so they reflect whatever the latest initSDK and
 * its responses left there.
 */
package com.m3839.union.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.config.SdkConfig;
import app.net.http.HttpUtils;

import com.m3839.union.fcm.internal.FcmController;
import com.m3839.union.fcm.internal.LoginSwitchApi;
import com.m3839.union.fcm.internal.LoginSwitchHandler;

import java.lang.reflect.InvocationTargetException;

public class UnionFcmSDK {

    /**
     * 开启debug模式
     */
    public static void setDebug(boolean debug){
        FcmController.Holder.INSTANCE.setDebug(debug);
    }

    /**
     * init sdk - fcm
     * @param activity 游戏Activity
     * @param param   配置参数 为null时使用默认配置
     * @param listener 回调监听器
     */
    public static void initSDK(Activity activity, UnionFcmParam param, final UnionFcmListener listener){
        // A null param becomes the default built config, so controller.param is non-null from here
        // on.
        param = param == null ? new UnionFcmParam.Builder().build() : param;
        FcmController controller = FcmController.Holder.INSTANCE;
        // The fields are assigned before any check, so onEnvironmentInvalid and finish can already
        // reach the listener.
        controller.activity = activity;
        controller.param = param;
        controller.listener = listener;
        if (!HttpUtils.checkEnvironment(activity)) {
            controller.onEnvironmentInvalid();
        } else if (controller.param != null && TextUtils.isEmpty(controller.param.getGameId())) {
            controller.finish(10001, "Game ID must be not empty");
        } else {
            // Each of the three editors commits synchronously on the calling thread before
            // SdkConfig.init runs.
            SharedPreferences.Editor editor = controller.activity.getSharedPreferences(HttpUtils.getPrefsName(), Context.MODE_PRIVATE).edit();
            editor.putBoolean("from_fcm", true);
            editor.commit();
            SharedPreferences.Editor gameIdEditor = controller.activity.getSharedPreferences(HttpUtils.getPrefsName(), Context.MODE_PRIVATE).edit();
            gameIdEditor.putString("gameId", controller.param.getGameId());
            gameIdEditor.commit();
            SharedPreferences.Editor orientationEditor = controller.activity.getSharedPreferences(HttpUtils.getPrefsName(), Context.MODE_PRIVATE).edit();
            orientationEditor.putInt("orientation", controller.param.getOrientation());
            orientationEditor.commit();
            SdkConfig.init(controller.activity, controller.param.getGameId(), controller.param.getOrientation());
            try {
                // The pay module is looked up by reflection. When the class is absent, or
                // doInitForFcm itself throws, the catch below swallows the failure and init
                // continues.
                Class.forName("com.m3839.sdk.pay.HykbPlatform")
                        .getMethod("doInitForFcm", Activity.class, String.class, int.class)
                        .invoke(null, controller.activity, controller.param.getGameId(), controller.param.getOrientation());
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // 支付模块为可选，调用失败时忽略
            }
            // This call returns at once. The result reaches LoginSwitchHandler later on the UI
            // thread, so no login decision exists when initSDK returns.
            LoginSwitchApi.requestLoginSwitch(controller.param.getGameId(), new LoginSwitchHandler(controller));
        }
    }

    /**
     * 用户信息
     */
    public static UnionFcmUser getUser(){
        return FcmController.Holder.INSTANCE.getUser();
    }

    /**
     * 是否处于未成年模式 true 未成年模式 false 成年模式
     */
    public static boolean isTeenMode(){
        // Holds the value last written by LoginSwitchResponseTask for a successful response.
        return FcmController.Holder.INSTANCE.teenMode;
    }

    /**
     * 销毁sdk
     */
    public static void releaseSDK(){
        FcmController.Holder.INSTANCE.release();
    }

}
