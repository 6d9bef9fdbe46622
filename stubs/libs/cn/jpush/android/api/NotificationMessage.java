/*
 * Stand-in for JPush's NotificationMessage (cn.jiguang.sdk:jpush), which no registry serves: the
 * notification a receiver is told about.
 */
package cn.jpush.android.api;

import java.io.Serializable;

public class NotificationMessage implements Serializable {
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;

    public NotificationMessage(String title, String content, String extras) {
        notificationTitle = title;
        notificationContent = content;
        notificationExtras = extras;
    }
}
