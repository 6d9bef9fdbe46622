/*
 * Menu of the message centre: each of the three rows, llXiTong, llPingLun and llZan, opens its own
 * screen (XiTongMessageActivity, PingLunMessageActivity or ZanMessageActivity). Every row and the
 * back button use clickDelay.
 */
package com.lanlevan.auctionapp.activity.xiaoxi

import android.content.Intent
import android.os.Bundle
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_xiao_xi_main.*

/**
 * 消息中心: the three kinds of messages.
 */
class XiaoXIMainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xiao_xi_main)
        iv_back_title.clickDelay { finish() }
        tv_title_title.text = "消息"
        llXiTong.clickDelay { startActivity(Intent(this, XiTongMessageActivity::class.java)) }
        llPingLun.clickDelay { startActivity(Intent(this, PingLunMessageActivity::class.java)) }
        llZan.clickDelay { startActivity(Intent(this, ZanMessageActivity::class.java)) }
    }
}
