package com.lanlevan.auctionapp.util

import android.os.CountDownTimer
import android.widget.TextView

/**
 * Countdown on the "get code" button after an SMS code was sent: the button stays disabled and
 * shows the seconds left, then offers to send again.
 */
class RegisterMessageCodeTimeUtil(
    millisInFuture: Long,
    countDownInterval: Long,
    private val textView: TextView,
    private val tickColor: Int,
    private val finishColor: Int
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // Clicks stay blocked on every tick, so no new code can be requested while counting.
        textView.isClickable = false
        textView.setTextColor(tickColor)
        // Rounds up, so 59,400 ms left reads 60s rather than 59s.
        textView.text = "${(millisUntilFinished + 999) / 1000}s后重新获取"
    }

    override fun onFinish() {
        textView.isClickable = true
        textView.setTextColor(finishColor)
        textView.text = "重新获取"
    }
}
