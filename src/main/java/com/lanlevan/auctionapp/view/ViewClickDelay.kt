package com.lanlevan.auctionapp.view

object ViewClickDelay {

    // 最近一次点击的控件hash
    var hash: Int = 0
    // 最近一次点击的时间
    var lastClickTime: Long = 0L
    // 间隔时间
    var SPACE_TIME: Long = 500L
}
