@file:JvmName("ViewClickDelayKt")

package com.lanlevan.auctionapp.view

import android.view.View

fun View.clickDelay(clickAction: () -> Unit) {
    setOnClickListener {
        if (this.hashCode() != ViewClickDelay.hash) {   //不是同一个View点击
            ViewClickDelay.hash = this.hashCode()
            ViewClickDelay.lastClickTime = System.currentTimeMillis()
            clickAction()
        } else {    //是同一个View点击
            if (System.currentTimeMillis() - ViewClickDelay.lastClickTime > ViewClickDelay.SPACE_TIME) {
                ViewClickDelay.lastClickTime = System.currentTimeMillis()
                clickAction()
            }
        }
    }
}
