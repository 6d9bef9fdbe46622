/*
 * Robolectric unit tests of the small helpers behind start-up and log-in: how CommonTools reads a
 * server reply and checks phone numbers and amounts, the verification-code countdown on a
 * TextView, and masking of passwords with asterisks. Toasts and the main looper are Robolectric
 * shadows. The tests read the latest toast directly and move the looper's clock forward instead of
 * waiting in real time.
 */
package com.lanlevan.auctionapp

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.RegisterMessageCodeTimeUtil
import com.lanlevan.auctionapp.view.AsteriskPasswordTransformationMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The rules the start and log-in jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {

    /**
     * Reports whether parsingReturnData called onParsingSuccess. The flag is read as soon as the
     * call returns, so only a callback made during the call counts, and false covers both a
     * failing reply and no call at all.
     */
    private fun parses(json: String): Boolean {
        var success = false
        CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
            override fun onParsingSuccess() {
                success = true
            }
        })
        return success
    }

    @Test
    fun replyCodesDecideSuccessOrTheServersMessage() {
        // Codes 200, "0" and -1 all count as success, whether sent as a number or a string, and
        // none of the three shows a toast.
        assertTrue(parses("""{"code":200,"msg":"ok"}"""))
        assertTrue(parses("""{"code":"0","msg":""}"""))
        assertTrue(parses("""{"code":-1,"msg":""}"""))
        assertNull(ShadowToast.getTextOfLatestToast())
        // A failing code with a message toasts that message. After the reset, a failing code with
        // an empty msg toasts nothing.
        assertFalse(parses("""{"code":500,"msg":"账号或密码错误"}"""))
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        assertFalse(parses("""{"code":401,"msg":""}"""))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun phoneAndMoneyChecks() {
        // An 11-digit number starting 13 passes, while one starting 12 and a 10-digit one both
        // fail.
        assertTrue(CommonTools.isMobileNumber("13812345678"))
        assertFalse(CommonTools.isMobileNumber("12812345678"))
        assertFalse(CommonTools.isMobileNumber("1381234567"))
        // Masking keeps the first 3 and last 4 digits, and a 7-digit input gives an empty string
        // instead.
        assertEquals("138****5678", CommonTools.changPhoneNumber("13812345678"))
        assertEquals("", CommonTools.changPhoneNumber("1381234"))
        // A leading 0 is allowed only before a decimal point, a bare trailing point is accepted,
        // and three decimals are rejected.
        assertTrue(CommonTools.isMoney("0.5"))
        assertTrue(CommonTools.isMoney("12."))
        assertFalse(CommonTools.isMoney("012"))
        assertFalse(CommonTools.isMoney("1.234"))
    }

    @Test
    fun codeButtonCountsDownThenOffersToSendAgain() {
        val button = TextView(RuntimeEnvironment.getApplication())
        // A 60000 ms countdown ticking every 1000 ms on the button. The last argument is what
        // currentTextColor reads once the countdown ends.
        RegisterMessageCodeTimeUtil(60000, 1000, button, 1, 2).start()
        // Idling runs the first tick, so the text shows 60s and the button cannot be clicked while
        // counting.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("60s后重新获取", button.text.toString())
        assertFalse(button.isClickable)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals("45s后重新获取", button.text.toString())
        // 15 s plus 46 s is past the 60 s total, so the finish step has set the retry text, made
        // the button clickable again and applied the colour 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        assertEquals("重新获取", button.text.toString())
        assertTrue(button.isClickable)
        assertEquals(2, button.currentTextColor)
    }

    @Test
    fun passwordsAreMaskedWithAsterisks() {
        val field = EditText(RuntimeEnvironment.getApplication())
        // Each of the 5 characters becomes one asterisk.
        assertEquals("*****", AsteriskPasswordTransformationMethod().getTransformation("abc12", field).toString())
    }
}
