/*
 * Stand-in for UMeng's UMConfigure. The registry serves com.umeng.umsdk:common 9.8.9, but its classes
 * (class file version 51) carry no stack map frames, so no JVM verifier, and hence not the
 * Robolectric host, will load them. UMeng's statistics service cannot be had here: this keeps the
 * app key and channel the app starts it with, and sends nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static String appKey;
    private static String channel;

    public static void init(Context context, String appkey, String channelName, int deviceType, String pushSecret) {
        appKey = appkey;
        channel = channelName;
    }
}
