/*
 * Checks three client-side pieces without the server: the CommonTools countdown getters, the
 * PasswordView keypad with its result listener, and the CashierInputFilter money filter. Each test
 * drives its piece directly with plain millisecond values, synthetic key-down events, or a filter
 * call against a SpannableStringBuilder, so no activity is started.
 */
package com.lanlevan.auctionapp

import android.view.KeyEvent
import com.lanlevan.auctionapp.util.CashierInputFilter
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.PasswordView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.text.SpannableStringBuilder

/** The rules bidding rests on: countdown text, the payment password boxes, money input. */
@RunWith(RobolectricTestRunner::class)
class BiddingRulesTest {

    @Test
    fun countdownSplitsMillisIntoPaddedDaysHoursMinutesSeconds() {
        // 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000 + 1,000, so each field is 1 and is
        // padded to "01".
        val oneDayOneHourOneMinuteOneSecond = 90_061_000L
        assertEquals(listOf("01", "01", "01", "01"), parts(oneDayOneHourOneMinuteOneSecond))
        // 3,599,000 ms is one second short of an hour, which gives zero days and hours and 59
        // minutes 59 seconds.
        assertEquals(listOf("00", "00", "59", "59"), parts(3_599_000L))
        // (12*24+23) hours comes out as 12 days and 23 hours, with nothing left over for minutes
        // or seconds.
        assertEquals(listOf("12", "23", "00", "00"), parts((12 * 24 + 23) * 3_600_000L))
    }

    private fun parts(ms: Long) = listOf(CommonTools.getTian(ms), CommonTools.getXiaoShi(ms), CommonTools.getFen(ms), CommonTools.getMiao(ms))

    @Test
    fun paymentPasswordFinishesOnceAtTheSixthDigit() {
        val pin = PasswordView(RuntimeEnvironment.getApplication())
        val finished = mutableListOf<String?>()
        val typed = mutableListOf<String?>()
        pin.setOnResultListener(object : PasswordView.OnResultListener {
            override fun typing(s: String?) { typed += s }
            override fun finish(s: String?) { finished += s }
        })
        // Each key goes to onKeyDown as an ACTION_DOWN event, the same path a keyboard takes.
        fun key(code: Int) = pin.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        "12345".forEach { key(KeyEvent.KEYCODE_0 + (it - '0')) }
        // Deleting the fifth digit leaves "1234". The asserts below show that deletion is tracked.
        key(KeyEvent.KEYCODE_DEL)
        "49".forEach { key(KeyEvent.KEYCODE_0 + (it - '0')) }
        // This seventh key comes after six digits are already entered. It must neither change the
        // text nor fire finish a second time, so finished ends with exactly one entry.
        key(KeyEvent.KEYCODE_7)
        assertEquals(listOf("123449"), finished)
        assertEquals("123449", pin.text)
        // Five digits make typed[0..4], so typed[5] is the callback fired by DEL. It reports
        // "1234", which shows that typing also follows deletions.
        assertEquals("1234", typed[5])
    }

    @Test
    fun moneyInputKeepsTwoDecimalsAndNoLeadingZeros() {
        fun accepts(current: String, typed: String): Boolean {
            val dest = SpannableStringBuilder(current)
            // An InputFilter that returns null keeps the typed text as it is, so any non-null
            // result counts here as a rejection.
            return CashierInputFilter().filter(typed, 0, typed.length, dest, current.length, current.length) == null
        }
        assertEquals(true, accepts("12", ".3"))
        assertEquals(true, accepts("12.3", "4"))
        assertEquals(false, accepts("12.34", "5"))
        // A "1" after a lone "0" would make a leading zero.
        assertEquals(false, accepts("0", "1"))
        assertEquals(false, accepts("", "."))
        assertEquals(false, accepts("12", "a"))
        // A decimal point after a single zero is allowed, unlike a point with no integer part at
        // all.
        assertEquals(true, accepts("0", ".5"))
    }
}
