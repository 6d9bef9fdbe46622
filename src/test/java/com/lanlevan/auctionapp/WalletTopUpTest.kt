/*
 * Robolectric tests that top up the wallet through ChongZhiActivity against the in-process server
 * and then read the server's store to see what was recorded. Each test starts the wallet user with
 * walletUser and fills in the amount. It taps commit, walks any screen the app opens, and enters
 * the pin in PayPassDialog. It then checks the user's top-up rows and balance. Alipay and WeChat
 * orders stay 待支付 with the balance unchanged, and WeChat's order closes only when
 * WXPayEntryActivity reports success. A bank transfer needs a voucher uploaded on
 * UploadPingZhengActivity, and its result is handed back by hand before the pin.
 */
package com.lanlevan.auctionapp

import android.app.Activity
import android.graphics.Bitmap
import com.lanlevan.auctionapp.AppTestSupport.dialog
import com.lanlevan.auctionapp.AppTestSupport.expectToast
import com.lanlevan.auctionapp.AppTestSupport.server
import com.lanlevan.auctionapp.AppTestSupport.start
import com.lanlevan.auctionapp.AppTestSupport.startedBy
import com.lanlevan.auctionapp.AppTestSupport.tap
import com.lanlevan.auctionapp.AppTestSupport.type
import com.lanlevan.auctionapp.AppTestSupport.typePin
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.AppTestSupport.walletUser
import com.lanlevan.auctionapp.activity.UploadPingZhengActivity
import com.lanlevan.auctionapp.activity.user.ChongZhiActivity
import com.lanlevan.auctionapp.dialog.PayPassDialog
import com.lanlevan.auctionapp.view.PasswordView
import com.lanlevan.auctionapp.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Topping up the wallet: Alipay and WeChat Pay stay unpaid here; a bank transfer goes in with its voucher for review. */
@RunWith(RobolectricTestRunner::class)
class WalletTopUpTest {

    @After
    fun close() = AppTestSupport.closeAll()

    /**
     * The user's top-up rows, read while holding the store's monitor, the same one the tests take
     * around direct store writes.
     */
    private fun topUps() = synchronized(server.store) { server.store.topUps.filter { it["userId"] == Constans.userId } }

    /**
     * The balance as the store keeps it, a two-decimal string such as "100.00".
     */
    private fun balance() = server.store.user(Constans.userId)["balance"]

    /**
     * Enters the wallet user's pin 123456 into whichever PayPassDialog is showing; it must come
     * after tapping commit, which opens that dialog.
     */
    private fun pin() = typePin(dialog(PayPassDialog::class.java).findViewById<PasswordView>(R.id.passwordView), "123456")

    @Test
    fun j49_alipayAndWeChatTopUpsStayUnpaid() {
        // The wallet user starts with 100, so any credit from these top-ups would show as a
        // changed balance.
        walletUser("100")
        val alipay = start(ChongZhiActivity::class.java)
        tap(alipay.findViewById(R.id.tvCommit))
        expectToast("请输入充值金额")
        // An empty amount and then 0 are each refused with their own toast before a valid 200 goes
        // through.
        type(alipay.findViewById(R.id.etMoney), "0")
        tap(alipay.findViewById(R.id.tvCommit))
        expectToast("充值金额必须大于0")
        type(alipay.findViewById(R.id.etMoney), "200")
        tap(alipay.findViewById(R.id.tvCommit))
        pin()
        // A second screen, as each screen reads its method when the server's answer comes back.
        val weChat = start(ChongZhiActivity::class.java)
        tap(weChat.findViewById(R.id.llPayOfWX))
        type(weChat.findViewById(R.id.etMoney), "200")
        tap(weChat.findViewById(R.id.tvCommit))
        pin()
        waitFor("both orders") { topUps().size == 2 }
        // About two seconds of idling the main looper, 40 rounds of 50 ms, give a late reply time
        // to mark an order paid or finish a screen before the checks below.
        repeat(40) { AppTestSupport.idle(); Thread.sleep(50) }

        // Orders keep the order they were created in: the Alipay screen sends method 1 and the
        // WeChat screen, after tapping llPayOfWX, sends method 2.
        assertEquals(listOf("1", "2"), topUps().map { it["payMethod"] })
        assertEquals(listOf("待支付", "待支付"), topUps().map { it["status"] })
        assertEquals(listOf("200.00", "200.00"), topUps().map { it["money"] })
        // Neither unpaid order touches the balance, which is still the starting 100.
        assertEquals("100.00", balance())
        assertFalse(alipay.isFinishing || weChat.isFinishing)
        assertTrue(AppTestSupport.toast() != "充值成功")

        // WeChat answers a payment on the app's pay callback screen: paid, the top-up closes.
        start(WXPayEntryActivity::class.java).onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        expectToast("充值成功")
        assertTrue(weChat.isFinishing)
    }

    @Test
    fun j49_bankTransferSendsItsVoucherForReview() {
        walletUser("100")
        // A 60×40 PNG written to the cache directory serves as the payment voucher picked below.
        val voucher = File(RuntimeEnvironment.getApplication().cacheDir, "voucher.png")
        voucher.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val screen = start(ChongZhiActivity::class.java)
        tap(screen.findViewById(R.id.llPayOfBank))
        type(screen.findViewById(R.id.etMoney), "300")
        tap(screen.findViewById(R.id.tvCommit))
        // The intent the top-up screen sent to the voucher screen is launched by hand, so the
        // upload screen can later return its result for that same request.
        val request = startedBy(screen, UploadPingZhengActivity::class.java)
        val upload = start(UploadPingZhengActivity::class.java, request)
        tap(upload.findViewById(R.id.tvCommit))
        // Committing with no picture is refused before any upload.
        expectToast("请上传支付凭证！")
        AppTestSupport.pickPicture(upload.findViewById(R.id.ivPic), voucher)
        // The picture field becomes non-empty only once the upload has come back from the server,
        // which can take up to 15 seconds here.
        waitFor("the uploaded voucher", 15_000) { ReflectionHelpers.getField<String>(upload, "picture").isNotEmpty() }
        tap(upload.findViewById(R.id.tvCommit))
        assertTrue(upload.isFinishing)
        // The upload screen's result is delivered to the top-up screen by hand, since Robolectric
        // does not pass results between activities itself; the pin dialog appears only after this.
        shadowOf(screen).receiveResult(request, shadowOf(upload).resultCode, shadowOf(upload).resultIntent)
        pin()
        expectToast("提交成功，审核通过后，账户余额增加")

        val order = topUps().single()
        assertEquals("3", order["payMethod"])
        assertEquals("待审核", order["status"])
        assertEquals("300.00", order["money"])
        // The stored picture is the server's file path for the upload, not the local cache file.
        assertTrue(order["picture"].toString().contains("/pm/files/"))
        // A bank top-up waits for review, so the balance stays at 100 while the order is 待审核.
        assertEquals("100.00", balance())
        assertEquals(Activity.RESULT_OK, shadowOf(upload).resultCode)
    }
}
