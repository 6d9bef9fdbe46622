/*
 * Robolectric tests for the app's entry path: the welcome splash and its countdown, the one-time
 * agreement dialog, password and SMS-code login, registration handed back to the login screen, and
 * the two agreement pages. State carries over through Constans: xieYiShow records whether the
 * agreement was accepted or declined, and the login state and userId record the session.
 * Server-side facts, such as the SMS codes sent, are read from server.store to complete or check
 * each flow. Because Robolectric only records the activities that code starts, each test takes the
 * started intent through startedBy or the shadow and starts the next screen itself.
 */
package com.lanlevan.auctionapp

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.lanlevan.auctionapp.AppTestSupport.expectToast
import com.lanlevan.auctionapp.AppTestSupport.idle
import com.lanlevan.auctionapp.AppTestSupport.newPhone
import com.lanlevan.auctionapp.AppTestSupport.newUser
import com.lanlevan.auctionapp.AppTestSupport.server
import com.lanlevan.auctionapp.AppTestSupport.start
import com.lanlevan.auctionapp.AppTestSupport.startedBy
import com.lanlevan.auctionapp.AppTestSupport.tap
import com.lanlevan.auctionapp.AppTestSupport.type
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.activity.XieYiActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.activity.user.LoginByPhoneActivity
import com.lanlevan.auctionapp.activity.user.RegisterActivity
import com.lanlevan.auctionapp.dialog.XieYiDialog
import com.lanlevan.auctionapp.event.ToMainIndexEvent
import kotlinx.android.synthetic.main.activity_login_by_pass.*
import kotlinx.android.synthetic.main.activity_login_by_phone.tvGetCode
import kotlinx.android.synthetic.main.activity_login_by_phone.etCode
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_welcome.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {

    /**
     * Waits until the latest dialog is a XieYiDialog that is showing, then idles the main looper
     * so its content is bound before the caller reads it. The cast throws if another dialog has
     * been shown since.
     */
    private fun shownAgreement(): XieYiDialog {
        waitFor("the agreement dialog") { (ShadowDialog.getLatestDialog() as? XieYiDialog)?.isShowing == true }
        idle()
        return ShadowDialog.getLatestDialog() as XieYiDialog
    }

    @Test
    fun j01_firstLaunchAsksForTheAgreementOnceThenOpensLoginOrMain() {
        val welcome = start(WelcomeActivity::class.java)
        // Tapping skip ends the splash at once instead of waiting for the countdown.
        tap(welcome.tvSkip)
        val dialog = shownAgreement()
        assertEquals("服务条款和隐私政策提示", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        tap(dialog.findViewById(R.id.tvRight))
        // Accepting stores "1" in Constans.xieYiShow, which is what lets the next launch skip the
        // dialog.
        assertEquals("1", Constans.xieYiShow)
        // No user is logged in yet, so the app goes to the password login screen.
        startedBy(welcome, LoginByPassActivity::class.java)

        // Accepted once: the next launch asks nothing, and a logged-in user lands on the tabs.
        AppTestSupport.logIn(newUser())
        // Clears Robolectric's record of the latest dialog, so that the null check below only sees
        // dialogs from the second launch.
        ShadowDialog.reset()
        val again = start(WelcomeActivity::class.java)
        tap(again.tvSkip)
        idle()
        assertNull(ShadowDialog.getLatestDialog())
        startedBy(again, MainActivity::class.java)
    }

    @Test
    fun j01_theSplashCountdownWaitsWhileTheScreenIsAwayAndGoesOnWhenItIsBack() {
        // Marks the agreement as accepted so the splash runs its countdown without showing the
        // dialog.
        Constans.xieYiShow = "1"
        val splash = org.robolectric.Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        // The activity is paused and stopped, and 4000 ms pass while it is away. No activity may
        // be started during that time.
        splash.pause().stop()
        AppTestSupport.settle(4000)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
        splash.restart().resume()
        // peekNextStartedActivity leaves the intent queued, so startedBy can still read it on the
        // next line. The wait is up to 6000 ms after the resume.
        waitFor("the end of the countdown", 6000) { shadowOf(splash.get()).peekNextStartedActivity() != null }
        startedBy(splash.get(), LoginByPassActivity::class.java)
        // Another 1.5 s passes with no further start queued, which shows the countdown fires only
        // once.
        AppTestSupport.settle(1500)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
        splash.pause().stop().destroy()
    }

    @Test
    fun j01_decliningTheAgreementEndsTheApp() {
        val welcome = start(WelcomeActivity::class.java)
        tap(welcome.tvSkip)
        val dialog = shownAgreement()
        var exitStatus: Int? = null
        // Installs a SecurityManager that allows every permission but turns System.exit into a
        // SecurityException after recording the status. The decline button can then end the app
        // without stopping the test JVM. The empty checkPermission is needed, because otherwise
        // the manager itself would refuse ordinary calls.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("exit")
            }
        })
        try {
            // The SecurityException raised by the exit is expected and swallowed here.
            tap(dialog.findViewById(R.id.tvLeft))
        } catch (expected: SecurityException) {
        } finally {
            // The manager is removed in finally, so later tests run without it even if the tap
            // fails.
            System.setSecurityManager(null)
        }
        // Declining exits with status 0 and stores "0" in xieYiShow.
        assertEquals(0, exitStatus)
        assertEquals("0", Constans.xieYiShow)
    }

    @Test
    fun mainActivityShowsTheTabAnEventAsksFor() {
        val main = start(MainActivity::class.java)
        assertTrue(main.tvTabShouYe.isSelected)
        // Posting index 4 moves the selection from tvTabShouYe to tvTabJiaoLiu after the looper
        // idles.
        EventBus.getDefault().post(ToMainIndexEvent(4))
        idle()
        assertTrue(main.tvTabJiaoLiu.isSelected)
        assertFalse(main.tvTabShouYe.isSelected)
    }

    @Test
    fun j02_logInWithPhoneAndPassword() {
        // The same string is typed as the password below, so the server accepts this login.
        val user = newUser("abc123")
        val login = start(LoginByPassActivity::class.java)
        type(login.etUserPhone, user["phoneNumber"] as String)
        type(login.etPass, "abc123")
        tap(login.tvTongYi)
        tap(login.tvCommit)
        // Login goes through the fake server, so the test polls for the session instead of
        // checking it right away.
        waitFor("the session") { Constans.isLogin() }
        assertEquals(user["id"], Constans.userId)
        startedBy(login, MainActivity::class.java)
        assertTrue(login.isFinishing)
    }

    @Test
    fun j02_loginChecksInOrderAndShowsTheServersRefusal() {
        val user = newUser("abc123")
        val login = start(LoginByPassActivity::class.java)
        tap(login.tvCommit)
        expectToast("请阅读并同意相关协议！")
        tap(login.tvTongYi)
        tap(login.tvCommit)
        expectToast("请输入注册手机号！")
        type(login.etUserPhone, user["phoneNumber"] as String)
        type(login.etPass, "abc")
        tap(login.tvCommit)
        // "abc" has 3 characters, below the 6 that the toast asks for.
        expectToast("请设置6-20位登录密码！")
        type(login.etPass, "wrong-pass")
        tap(login.tvCommit)
        // A well-formed phone with the wrong password reaches the server, and its refusal message
        // is shown as a toast.
        expectToast("账号或密码错误")
        type(login.etUserPhone, "1234")
        tap(login.tvCommit)
        // The malformed phone "1234" is caught on the client with a format toast.
        expectToast("手机号格式不正确")
        assertFalse(Constans.isLogin())
    }

    @Test
    fun j03_logInWithAnSmsCode() {
        val user = newUser()
        val phone = user["phoneNumber"] as String
        val login = start(LoginByPhoneActivity::class.java)
        type(login.etUserPhone, phone)
        tap(login.tvGetCode)
        waitFor("the code countdown") { login.tvGetCode.text.endsWith("s后重新获取") }
        // While the countdown runs, the get-code button cannot be clicked.
        assertFalse(login.tvGetCode.isClickable)
        tap(login.tvTongYi)
        // Picks a code that is sure to be wrong: "000000", unless the server happened to send
        // exactly that, in which case "111111".
        type(login.etCode, "000000".takeIf { it != server.store.codes[phone] } ?: "111111")
        tap(login.tvCommit)
        expectToast("验证码不正确！")
        // The !! fails the test if the server stored no code for this phone after the code was
        // requested.
        type(login.etCode, server.store.codes[phone]!!)
        tap(login.tvCommit)
        waitFor("the session") { Constans.userId == user["id"] }
        startedBy(login, MainActivity::class.java)
    }

    @Test
    fun j04_registerThenTheLoginScreenHasThePhoneAndLogsIn() {
        val phone = newPhone()
        val login = start(LoginByPassActivity::class.java)
        tap(login.tvGoRegister)
        // Register is started for a result. Its intent is kept so the result can be delivered back
        // against the same request below.
        val registerIntent = shadowOf(login).nextStartedActivityForResult.intent
        val register = start(RegisterActivity::class.java, registerIntent)
        register.findViewById<android.widget.EditText>(R.id.etUserPhone).setText(phone)
        tap(register.findViewById(R.id.tvGetCode))
        waitFor("the code") { register.findViewById<TextView>(R.id.tvGetCode).text.endsWith("s后重新获取") }
        register.findViewById<android.widget.EditText>(R.id.etCode).setText(server.store.codes[phone])
        register.findViewById<android.widget.EditText>(R.id.etPass).setText("secret1")
        // The second password differs from the first, which must stop the form with the mismatch
        // toast before anything reaches the server.
        register.findViewById<android.widget.EditText>(R.id.etPassTwo).setText("secret2")
        tap(register.findViewById(R.id.tvTongYi))
        tap(register.findViewById(R.id.tvCommit))
        expectToast("两次输入密码不一致！")
        register.findViewById<android.widget.EditText>(R.id.etPassTwo).setText("secret1")
        tap(register.findViewById(R.id.tvCommit))
        // A finishing register screen means the server accepted the registration, and its result
        // code is checked next.
        waitFor("the registration") { register.isFinishing }
        val result = shadowOf(register)
        assertEquals(Activity.RESULT_OK, result.resultCode)

        // The register result is delivered to the login screen by hand, which fills in the new
        // phone number.
        shadowOf(login).receiveResult(registerIntent, result.resultCode, result.resultIntent)
        idle()
        assertEquals(phone, login.etUserPhone.text.toString())
        type(login.etPass, "secret1")
        tap(login.tvTongYi)
        tap(login.tvCommit)
        waitFor("the session") { Constans.isLogin() }
        // The session's user on the server has the phone that was just registered.
        assertEquals(phone, server.store.user(Constans.userId)["phoneNumber"])
    }

    @Test
    fun j05_readTheUserAndPrivacyAgreements() {
        val login = start(LoginByPassActivity::class.java)
        // Each link is paired with the title its page must show.
        for ((link, title) in listOf(login.tvXieYiOfUser to "用户协议", login.tvXieYiOfYinSi to "隐私协议")) {
            tap(link)
            val intent: Intent = startedBy(login, XieYiActivity::class.java)
            val page = start(XieYiActivity::class.java, intent)
            assertEquals(title, page.findViewById<TextView>(R.id.tv_title_title).text.toString())
            val webView = page.findViewById<android.webkit.WebView>(R.id.webView)
            // The page loads its text through loadDataWithBaseURL, so the test waits until the
            // shadow has recorded that call and then checks for the title heading in the HTML.
            waitFor("the $title text") { shadowOf(webView).lastLoadDataWithBaseURL != null }
            assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("<h3>$title</h3>"))
        }
    }
}
