package com.lanlevan.auctionapp

import android.app.Application
import android.content.Context
import cn.jpush.android.api.JPushInterface
import com.blankj.utilcode.util.Utils
import com.tencent.bugly.Bugly
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig

/**
 * The Application. It only keeps the application context; the SDKs start through the init
 * functions, which WelcomeActivity calls once the privacy agreement has been accepted.
 */
class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, since anything reading MyApp.context before this throws
        // UninitializedPropertyAccessException.
        context = applicationContext
        // utilcode normally starts from its merged manifest provider; this build merges none.
        Utils.init(this)
    }

    companion object {
        lateinit var context: Context

        private const val UM_APP_KEY = "YOUR_UMENG_APP_KEY"
        private const val WX_APP_SECRET = "YOUR_WECHAT_APP_SECRET"
        private const val BUGLY_APP_ID = "YOUR_BUGLY_APP_ID"

        fun initJPush() {
            // Turns the SDK's debug logging off.
            JPushInterface.setDebugMode(false)
            JPushInterface.init(context)
        }

        fun initUM() {
            // "umeng" is the channel; the empty last argument is the push secret.
            UMConfigure.init(context, UM_APP_KEY, "umeng", UMConfigure.DEVICE_TYPE_PHONE, "")
            // WeChat sharing uses the same app id as Constans.wxAppId.
            PlatformConfig.setWeixin(Constans.wxAppId, WX_APP_SECRET)
        }

        fun initBugly() {
            // The last argument false turns debug mode off.
            Bugly.init(context, BUGLY_APP_ID, false)
        }
    }
}
