/*
 * Stand-in for JPush's JPushMessageReceiver (cn.jiguang.sdk:jpush), which no registry serves. The SDK
 * sends the app's receiver a broadcast with the action below; this one passes an opened notification
 * on to onNotifyMessageOpened, as the SDK's receiver does.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_OPENED = "cn.jpush.android.NOTIFICATION_OPENED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object message = intent.getSerializableExtra(EXTRA_OPENED);
        if (message instanceof NotificationMessage) {
            onNotifyMessageOpened(context, (NotificationMessage) message);
        }
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
