/*
 * Stand-in for UMeng share's PlatformConfig (com.umeng.umsdk:share-core), which no registry serves:
 * it keeps the WeChat app id and secret that the share and callback screens use.
 */
package com.umeng.socialize;

public class PlatformConfig {
    private static String weixinAppId;
    private static String weixinSecret;

    public static void setWeixin(String appId, String secret) {
        weixinAppId = appId;
        weixinSecret = secret;
    }

    public static String getWeixinAppId() {
        return weixinAppId;
    }
}
