/*
 * Wraps a click listener so that repeated taps on the same view within the gap are ignored. One
 * shared view hash and one shared time serve all views.
 */
package com.lanlevan.auctionapp.view

import android.view.View

object ViewClickDelay {

    // 最近一次点击的控件hash
    var hash: Int = 0
    // 最近一次点击的时间
    var lastClickTime: Long = 0L
    // 间隔时间
    var SPACE_TIME: Long = 500L
}

fun View.clickDelay(clickAction: () -> Unit) {
    setOnClickListener {
        if (this.hashCode() != ViewClickDelay.hash) {   //不是同一个View点击
            ViewClickDelay.hash = this.hashCode()
            ViewClickDelay.lastClickTime = System.currentTimeMillis()
            clickAction()
        } else {    //是同一个View点击
            // Example: with a 500 ms gap, taps on one view at 0 and 300 ms run once, and a tap at
            // 600 ms runs again.
            if (System.currentTimeMillis() - ViewClickDelay.lastClickTime > ViewClickDelay.SPACE_TIME) {
                ViewClickDelay.lastClickTime = System.currentTimeMillis()
                clickAction()
            }
        }
    }
}
