/*
 * Posts a status-bar notification telling the user how an order ended. sendNotification takes the
 * current activity from OperateCore and goes on only while that activity is valid. It builds the
 * notification and posts it through the system NotificationManager, logging rather than throwing
 * on failure. buildNotification picks success or failure texts from the order's resultCode. Below
 * API 26 it uses the compat builder with a ticker, default sound and vibration, and auto-cancel.
 * From API 26 it first registers a low-importance channel whose id is the package name. A static
 * counter numbers each built notification.
 */
package cn.m4399.operate.recharge.order.history;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.Logger;

/**
 * Display the payment transaction information to the users by status bar.
 */
class OrderNotifier {
    /**
     * Incremented on each build, so the first notification gets 1; it lives for the process and
     * restarts at 0 after that.
     */
    private static int notificationId;

    static void sendNotification(OrderDbModel order) {
        // Check activity validity, in case it has been finished before time.
        Activity activity = OperateCore.get().getActivity();
        if (ContextChecker.isValid(activity)) {
            Notification notification = new OrderNotifier().buildNotification(activity, order);
            if (null != notification) {
                try {
                    NotificationManager mNm =
                            (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (null != mNm) {
                        // The notification number doubles as its id, so each new notification gets
                        // a fresh id and does not replace the previous one.
                        mNm.notify(notification.number, notification);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Logger.warn("Notify delivering goods failed: Activity not valid");
        }
    }

    private String buildTicker(boolean success) {
        // The game name from the SDK config fills the format argument of the chosen ticker string.
        return ResourceHelper.format((success ? ResourceHelper.stringId("m4399_pay_ntf_ticker_text_success")
                : ResourceHelper.stringId("m4399_pay_ntf_ticker_text_failed")),
                OperateCore.get().config().game.name);
    }

    Notification buildNotification(Context context, OrderDbModel order) {
        // Only resultCode 0 counts as success; any other code uses the failure texts.
        boolean success = (order.resultCode == 0);
        // Build notification based on package and api level
        // Before API 26, build notification by Builder
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName());
            builder.setTicker(buildTicker(success));
            builder.setSmallIcon(ResourceHelper.drawableId("m4399_pay_small_ftnn_logo"));
            // getAppIcon yields 0 when the package lookup fails.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getAppIcon(context)));
            builder.setContentTitle(buildTitle(success));
            builder.setContentText(buildContent(order.commodity, success));
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setNumber(++notificationId);
            return builder.build();
        } else {
            NotificationManager mNm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // In Android O, the channel id is required, and fill with context package name.
            String pkgName = context.getPackageName();
            // Every order shares one channel, keyed by the package name, and the channel takes the
            // current ticker text as its name.
            NotificationChannel channel =
                    new NotificationChannel(pkgName, buildTicker(success), NotificationManager.IMPORTANCE_LOW);
            mNm.createNotificationChannel(channel);

            return new Notification.Builder(context, pkgName).setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(ResourceHelper.drawableId("m4399_pay_small_ftnn_logo"))
                    .setContentTitle(buildTitle(success))
                    .setContentText(buildContent(order.commodity, success))
                    .setWhen(System.currentTimeMillis())
                    .setNumber(++notificationId)
                    .build();
        }
    }

    private int getAppIcon(Context context) {
        try {
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            return applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 0 is returned when the package info cannot be found.
        return 0;
    }

    private String buildTitle(boolean success) {
        return ResourceHelper.getString((success ? ResourceHelper.stringId("m4399_pay_ntf_content_title_success") :
                ResourceHelper.stringId("m4399_pay_ntf_content_title_failed")));
    }

    private String buildContent(String commodity, boolean success) {
        return ResourceHelper.format((success ? ResourceHelper.stringId("m4399_pay_ntf_content_success_text") :
                ResourceHelper.stringId("m4399_pay_ntf_content_failed_text")),
                commodity.replace("+", ResourceHelper.getString(ResourceHelper.stringId("m4399_pay_ntf_content_and"))));
    }
}
