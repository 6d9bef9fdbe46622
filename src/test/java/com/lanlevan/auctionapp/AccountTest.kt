/*
 * Runs the settings screen under Robolectric against AppTestSupport's server. Each test logs in a
 * fresh user with password abc123 and starts SettingActivity. Tests drive views by id and confirm
 * MyBaseDialog after checking its text. They rebuild started screens from the intents Robolectric
 * recorded and feed results back by hand with receiveResult. Assertions check toasts, the server
 * store, and the user JSON cached in Constans.
 */
package com.lanlevan.auctionapp

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.lanlevan.auctionapp.AppTestSupport.dialog
import com.lanlevan.auctionapp.AppTestSupport.expectToast
import com.lanlevan.auctionapp.AppTestSupport.logIn
import com.lanlevan.auctionapp.AppTestSupport.newPhone
import com.lanlevan.auctionapp.AppTestSupport.newUser
import com.lanlevan.auctionapp.AppTestSupport.server
import com.lanlevan.auctionapp.AppTestSupport.start
import com.lanlevan.auctionapp.AppTestSupport.startedBy
import com.lanlevan.auctionapp.AppTestSupport.tap
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.activity.SettingActivity
import com.lanlevan.auctionapp.activity.TouShuActivity
import com.lanlevan.auctionapp.activity.user.ChangePassActivity
import com.lanlevan.auctionapp.activity.user.ChangePhoneActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screen: log out, delete the account, password, phone, update check, feedback. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @After
    fun close() = AppTestSupport.closeAll()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.put(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = tap(findViewById(id))
    /**
     * Reads back the logged-in user as the app cached it, to check what the screens wrote locally.
     */
    private fun cached() = Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java)

    /**
     * Every test starts here, as a just-logged-in user whose id and phone come from the returned
     * map.
     */
    private fun settings(): Pair<Map<String, Any?>, SettingActivity> {
        val user = newUser("abc123")
        logIn(user)
        return user to start(SettingActivity::class.java)
    }

    /** Confirms the dialog in front after checking its message. */
    private fun confirm(message: String) {
        val dialog = dialog(MyBaseDialog::class.java)
        assertEquals(message, dialog.findViewById<TextView>(R.id.tvMessage).text.toString())
        tap(dialog.findViewById(R.id.tvRight))
    }

    @Test
    fun j06_logOutEndsTheSession() {
        val (_, setting) = settings()
        setting.click(R.id.tvLogout)
        confirm("退出后，将不能同步相关信息，确认退出吗？")
        assertTrue(setting.isFinishing)
        // The settings screen must have started the login screen; it is launched from that intent
        // before the session flag is checked.
        start(LoginByPassActivity::class.java, startedBy(setting, LoginByPassActivity::class.java))
        assertFalse(Constans.isLogin())
    }

    @Test
    fun j07_deleteTheAccount() {
        val (user, setting) = settings()
        setting.click(R.id.tvZhuXiao)
        confirm("确定要注销当前帐号？")
        expectToast("注销成功")
        // Once the success toast shows, the store must no longer hold the user.
        assertNull(server.store.user(user["id"] as String))
        startedBy(setting, LoginByPassActivity::class.java)
        assertTrue(setting.isFinishing)
    }

    @Test
    fun j08_changeTheLoginPassword() {
        val (user, setting) = settings()
        setting.click(R.id.tvChangePass)
        // The settings screen starts the change screen for a result; the recorded intent is needed
        // again to deliver that result.
        val request = shadowOf(setting).nextStartedActivityForResult.intent
        val change = start(ChangePassActivity::class.java, request)
        change.click(R.id.tvCommit)
        expectToast("请输入原密码")
        change.put(R.id.etPassOld, "abc123")
        change.put(R.id.etPassNew, "xyz789")
        // The two new-password fields differ in their last character, which must produce the
        // mismatch toast.
        change.put(R.id.etPassNewTwo, "xyz788")
        change.click(R.id.tvCommit)
        expectToast("两次输入的新密码不一致")
        // A wrong old password with matching new ones must be refused and leave abc123 stored.
        change.put(R.id.etPassOld, "abc124")
        change.put(R.id.etPassNewTwo, "xyz789")
        change.click(R.id.tvCommit)
        expectToast("请输入正确的原密码")
        assertEquals("abc123", server.store.user(user["id"] as String)["password"])
        change.put(R.id.etPassOld, "abc123")
        change.click(R.id.tvCommit)
        waitFor("the change") { change.isFinishing }
        // The change screen's result intent is passed to the settings screen by hand; the success
        // toast comes from there.
        shadowOf(setting).receiveResult(request, Activity.RESULT_OK, shadowOf(change).resultIntent)
        expectToast("密码修改成功！")
        assertEquals("xyz789", server.store.user(user["id"] as String)["password"])
        // After the change the cached user must not keep a password.
        assertNull(cached().password)
    }

    @Test
    fun j09_changeTheBoundPhoneWithAnSmsCode() {
        val (user, setting) = settings()
        val phone = newPhone()
        setting.click(R.id.tvUserPhone)
        confirm("当前绑定的手机号为${user["phoneNumber"]}")
        val request = shadowOf(setting).nextStartedActivityForResult.intent
        val change = start(ChangePhoneActivity::class.java, request)
        change.put(R.id.etUserPhone, phone)
        change.click(R.id.tvCommit)
        expectToast("请先获取短信验证码！")
        // The countdown text on the button shows the send went through; the code is then read from
        // the store under the new phone.
        change.click(R.id.tvGetCode)
        waitFor("the code") { change.text(R.id.tvGetCode).endsWith("s后重新获取") }
        change.put(R.id.etCode, server.store.codes[phone]!!)
        // The code was sent for the first number, so submitting it with another number must be
        // refused and the stored phone stay unchanged.
        change.put(R.id.etUserPhone, newPhone())
        change.click(R.id.tvCommit)
        expectToast("验证码不正确！")
        assertEquals(user["phoneNumber"], server.store.user(user["id"] as String)["phoneNumber"])
        change.put(R.id.etUserPhone, phone)
        change.click(R.id.tvCommit)
        waitFor("the change") { change.isFinishing }
        shadowOf(setting).receiveResult(request, Activity.RESULT_OK, shadowOf(change).resultIntent)
        // The new number must reach the settings row, the server and the cached user.
        assertEquals(phone, setting.text(R.id.tvUserPhone))
        assertEquals(phone, server.store.user(user["id"] as String)["phoneNumber"])
        assertEquals(phone, cached().phoneNumber)
    }

    @Test
    fun j14_versionIsShownAndTheUpdateCheckStaysOnTheScreen() {
        val (_, setting) = settings()
        // The version row shows v1.0, and tapping it must neither close the screen nor start
        // another activity.
        assertEquals("v1.0", setting.text(R.id.tvBanBenHao))
        setting.click(R.id.tvBanBenHao)
        assertFalse(setting.isFinishing)
        assertNull(shadowOf(setting).nextStartedActivity)
    }

    @Test
    fun j15_sendFeedback() {
        val (user, setting) = settings()
        setting.click(R.id.tvTouShu)
        val feedback = start(TouShuActivity::class.java, startedBy(setting, TouShuActivity::class.java))
        feedback.put(R.id.etContent, "拍品描述不够详细")
        // The counter counts characters: the eight-character text gives 8/200.
        assertEquals("8/200", feedback.text(R.id.tvContentNumber))
        feedback.click(R.id.tvCommit)
        expectToast("提交成功")
        assertTrue(feedback.isFinishing)
        // The newest stored feedback must carry the text and the logged-in user's id.
        val sent = server.store.feedbacks.last()
        assertEquals("拍品描述不够详细", sent["content"])
        assertEquals(user["id"], sent["userId"])
    }
}
