/*
 * Stand-in for JPush's JPushInterface (cn.jiguang.sdk:jpush), which no registry serves. There is no
 * push service here: init and the alias are kept on the device (in SharedPreferences), where the
 * real SDK would register them with its server; notificationOpened is what the SDK does when the
 * user taps one of its notifications.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    private static final String PREFS = "jpush_stand_in";

    /**
     * Does nothing in this stub, while the real SDK switches its debug logging with this flag.
     */
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        prefs(context).edit().putBoolean("initialized", true).apply();
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString("alias", alias).apply();
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove("alias").apply();
    }

    /** The user tapped a notification: the app's receiver is told, by the broadcast the SDK sends it. */
    public static void notificationOpened(Context context, NotificationMessage message) {
        context.sendBroadcast(new Intent(JPushMessageReceiver.ACTION)
                .addCategory(context.getPackageName())
                .setPackage(context.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_OPENED, message));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
