/*
 * Handles a tap on a push notification. If the app is in the foreground it opens
 * XiTongMessageActivity, otherwise MainActivity, in a new task and with any activities above an
 * existing instance cleared.
 */
package com.lanlevan.auctionapp

import android.content.Context
import android.content.Intent

import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.blankj.utilcode.util.AppUtils
import com.lanlevan.auctionapp.activity.xiaoxi.XiTongMessageActivity

class MyJPushMessageReceiver:JPushMessageReceiver() {

    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        if(AppUtils.isAppForeground()) {
            val intent = Intent(MyApp.context,XiTongMessageActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            // context is nullable here. When it is null, nothing is started.
            context?.startActivity(intent)
        }else{
            val intent = Intent(MyApp.context,MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            context?.startActivity(intent)
        }
    }

}
