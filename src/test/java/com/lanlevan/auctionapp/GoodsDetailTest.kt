/*
 * Drives the lot detail screen and the full bid list against the test server. Lots come from
 * newLot, while extra users and bids are written straight into the store under its lock, and the
 * screen is checked once its network refresh has run. A bid passes through a chain of dialogs: the
 * agreement, the deposit prompt and the pay password. payDeposit walks this chain for the tests
 * that need a paid deposit first. Several tests swap an activity's or dialog's retrofitService for
 * one that cannot connect, to show the failure path, then restore the working one.
 */
package com.lanlevan.auctionapp

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.lanlevan.auctionapp.AppTestSupport.dialog
import com.lanlevan.auctionapp.AppTestSupport.expectToast
import com.lanlevan.auctionapp.AppTestSupport.lot
import com.lanlevan.auctionapp.AppTestSupport.newLot
import com.lanlevan.auctionapp.AppTestSupport.server
import com.lanlevan.auctionapp.AppTestSupport.start
import com.lanlevan.auctionapp.AppTestSupport.startedBy
import com.lanlevan.auctionapp.AppTestSupport.tap
import com.lanlevan.auctionapp.AppTestSupport.type
import com.lanlevan.auctionapp.AppTestSupport.typePin
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.AppTestSupport.walletUser
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.ImageActivity
import com.lanlevan.auctionapp.activity.user.SetOrChangePayPassActivity
import com.lanlevan.auctionapp.activity.user.jingpai.ChuJiaListActivity
import com.lanlevan.auctionapp.api.RetrofitService
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.dialog.PayPassDialog
import com.lanlevan.auctionapp.dialog.XieYiDialog
import com.lanlevan.auctionapp.dialog.ZiDongChuJiaDialog
import com.lanlevan.auctionapp.fragment.ImageFragment
import com.lanlevan.auctionapp.view.PasswordView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.activity_goods_detail.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import java.math.BigDecimal
import java.time.Duration

/** The goods detail screen: reading a lot, its bids, following it, the deposit and bidding. */
@RunWith(RobolectricTestRunner::class)
class GoodsDetailTest {

    @After
    fun close() = AppTestSupport.closeAll()

    /**
     * Waits until goodsDetailM is set, which means the first detail response has arrived; callers
     * read the lot only after this.
     */
    private fun openLot(id: String): GoodsDetailActivity {
        val detail = start(GoodsDetailActivity::class.java, Intent().putExtra("goodsId", id))
        waitFor("the lot") { detail.goodsDetailM != null }
        return detail
    }

    /**
     * Read as BigDecimal, and callers compare with compareTo, so 850 and 850.00 count as equal.
     */
    private fun price(id: String) = BigDecimal(lot(id)["currentPrice"].toString())

    /** Pays the deposit through the screen's gates: the auction agreement, the deposit prompt, the pay password. */
    private fun payDeposit(detail: GoodsDetailActivity) {
        // The balance must be loaded before the bid button's checks can use it.
        waitFor("the balance") { detail.userBalance > 0 }
        type(detail.etChuJiaMoney, "850")
        tap(detail.tvChuJia)
        // The agreement is tapped only on this first attempt; the retry below goes straight to the
        // deposit prompt.
        tap(dialog(XieYiDialog::class.java).findViewById(R.id.tvRight))
        tap(dialog(MyBaseDialog::class.java).findViewById(R.id.tvRight))
        // A wrong PIN must give the error toast and leave no deposit row. The retry shows the
        // wallet user's PIN is "123456".
        typePin(dialog(PayPassDialog::class.java).findViewById<PasswordView>(R.id.passwordView), "654321")
        expectToast("密码错误，请重新输入！")
        assertNull(server.store.deposit(detail.goodsId, Constans.userId, "buyer"))
        tap(detail.tvChuJia)
        tap(dialog(MyBaseDialog::class.java).findViewById(R.id.tvRight))
        typePin(dialog(PayPassDialog::class.java).findViewById<PasswordView>(R.id.passwordView), "123456")
        expectToast("保证金缴纳成功")
        // Reloads the detail and waits for payEarnestMoney to be non-zero, so later bids see the
        // deposit as paid.
        detail.getGoodsDetail()
        waitFor("the paid deposit") { detail.goodsDetailM!!.payEarnestMoney != 0 }
    }

    @Test
    fun j27_detailShowsTheLotAndRefreshesEveryTenSeconds() {
        val id = newLot()
        val detail = openLot(id)
        assertEquals(lot(id)["name"], detail.tvName.text.toString())
        assertEquals("进行中-正在竞拍", detail.tvStatus.text.toString())
        waitFor("the commission") { detail.tvBianHao.text.toString() == "佣金：8%" }
        // The banner's first child is its ViewPager, which is expected to hold three pictures.
        val pictures = detail.banner.getChildAt(0) as androidx.viewpager.widget.ViewPager
        assertEquals(3, pictures.adapter!!.count)
        tap(pictures.getChildAt(0))
        // The "image" extra on this intent carries the picture URLs joined by commas.
        val open = startedBy(detail, ImageActivity::class.java)
        val gallery = start(ImageActivity::class.java, open)
        assertEquals(3, gallery.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter!!.count)
        // Turned, the gallery is made again, and the pages the system restores keep their pictures.
        val pages = AppTestSupport.recreate(gallery).supportFragmentManager.fragments.filterIsInstance<ImageFragment>()
        assertEquals(open.getStringExtra("image")!!.split(",").take(2), pages.map { it.imageUrl })
        waitFor("the view counted") { lot(id)["browseNum"].toString().toDouble() == 1.0 }
        // Another user's 2000 bid goes into the store directly. The screen only learns of it from
        // its periodic refresh, hence the 15 s wait.
        synchronized(server.store) { server.store.placeBid(lot(id), server.store.addUser(AppTestSupport.newPhone(), "abc123"), BigDecimal("2000"), false, false) }
        waitFor("the next refresh", 15_000) { detail.tvCurrentPrice.text.toString() == "2000.0" }
    }

    @Test
    fun j28_fullBidHistoryListsEveryBidNewestFirst() {
        val id = newLot()
        val bidder = server.store.addUser(AppTestSupport.newPhone(), "abc123")
        synchronized(server.store) {
            // Seven bids from 850 to 1150: 800 + 50·1 up to 800 + 50·7.
            for (p in 1..7) server.store.placeBid(lot(id), bidder, BigDecimal(800 + 50 * p), false, false)
        }
        val detail = openLot(id)
        waitFor("the history label") { detail.tvJiLuNumber.text.toString() == "拍卖纪录7条" }
        // The detail keeps only five bids, and the first is the highest, 1150. substringBefore
        // ignores any decimal part.
        assertEquals(5, detail.mBidListM.size)
        assertEquals("1150", detail.mBidListM[0].bidPrice!!.substringBefore('.'))
        tap(detail.tvlookMoreJiLu)
        val list = start(ChuJiaListActivity::class.java, startedBy(detail, ChuJiaListActivity::class.java))
        val rows = list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewJiLu)
        waitFor("all seven bids") { rows.adapter?.itemCount == 7 }
    }

    @Test
    fun j28_bidHistoryLoadsAgainThePageAFailedPullMissed() {
        val id = newLot()
        val bidder = server.store.addUser(AppTestSupport.newPhone(), "abc123")
        synchronized(server.store) {
            // Twenty-five bids, so the first page holds 20 and five are left for the next.
            for (p in 1..25) server.store.placeBid(lot(id), bidder, BigDecimal(800 + 50 * p), false, false)
        }
        val list = start(ChuJiaListActivity::class.java, Intent().putExtra("goodsId", id))
        val rows = list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewJiLu)
        waitFor("the first page") { rows.adapter?.itemCount == 20 }
        val refresh = list.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        fun pull() {
            refresh.autoLoadMore()
            // Moves the main looper's clock on two seconds so the load-more animation and its
            // callbacks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        // The network is down for one pull: nothing answers on port 1.
        val online = list.retrofitService
        // Nothing listens on port 1 of localhost, so this pull's request fails without waiting for
        // a timeout.
        list.retrofitService = Retrofit.Builder().baseUrl("http://127.0.0.1:1/pm/").addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build().create(RetrofitService::class.java)
        pull()
        // Gives the failed call and its error handling about a second to finish before the working
        // service is restored.
        repeat(20) { AppTestSupport.idle(); Thread.sleep(50) }
        list.retrofitService = online
        pull()
        // The second pull must ask again for the page the failed pull missed. If the page counter
        // had advanced anyway, the last five bids would never load.
        waitFor("the other five bids") { rows.adapter?.itemCount == 25 }
    }

    @Test
    fun j29_j30_bidNormallyAndAnonymouslyAfterTheAgreementAndTheDeposit() {
        val user = walletUser("5000")
        val id = newLot()
        val detail = openLot(id)
        // A partial number is no amount: adding starts from the price, bidding asks for an amount.
        type(detail.etChuJiaMoney, ".")
        tap(detail.ivAddPrice)
        assertEquals("850.0", detail.etChuJiaMoney.text.toString())
        type(detail.etChuJiaMoney, ".")
        tap(detail.tvChuJia)
        expectToast("请输入出价金额")
        payDeposit(detail)
        // The deposit takes 200 from the 5000 balance.
        assertEquals(BigDecimal("4800.00"), BigDecimal(server.store.user(user["id"] as String)["balance"].toString()))

        type(detail.etChuJiaMoney, "800")
        tap(detail.tvChuJia)
        // 800 is below the 850 minimum and is refused.
        expectToast("出价金额不能少于850.0")
        type(detail.etChuJiaMoney, "850")
        tap(detail.tvChuJia)
        expectToast("出价成功")
        assertEquals(0, price(id).compareTo(BigDecimal("850")))

        type(detail.etChuJiaMoney, "1000")
        tap(detail.tvNiMingChuJia)
        waitFor("the anonymous bid") { price(id).compareTo(BigDecimal("1000")) == 0 }
        detail.listBidHistory()
        waitFor("both bids") { detail.mBidListM.size == 2 }
        // The newer anonymous bid carries a cryptonym, and the earlier normal bid has none.
        assertFalse(detail.mBidListM[0].cryptonym.isNullOrEmpty())
        assertTrue(detail.mBidListM[1].cryptonym.isNullOrEmpty())
        assertEquals("拍卖纪录2条", detail.tvJiLuNumber.text.toString())
    }

    @Test
    fun j30_depositGatesOfferTopUpOrPasswordSetup() {
        // A 50 balance cannot cover the 200 deposit, so the deposit prompt leads to a top-up
        // question.
        val poor = walletUser("50")
        val detail = openLot(newLot())
        waitFor("the balance") { detail.userBalance > 0 }
        type(detail.etChuJiaMoney, "850")
        tap(detail.tvChuJia)
        tap(dialog(XieYiDialog::class.java).findViewById(R.id.tvRight))
        tap(dialog(MyBaseDialog::class.java).findViewById(R.id.tvRight))
        val topUp = dialog(MyBaseDialog::class.java)
        assertEquals("余额不足，是否充值？", topUp.findViewById<TextView>(R.id.tvMessage).text.toString())
        // The refused deposit leaves the balance untouched.
        assertEquals(BigDecimal("50.00"), BigDecimal(server.store.user(poor["id"] as String)["balance"].toString()))

        // This user gets a balance from the store directly but no pay password, so the gate offers
        // to set one up.
        AppTestSupport.logIn(AppTestSupport.newUser().also { server.store.setBalance(it["id"] as String, "5000") })
        val noPin = openLot(newLot())
        waitFor("the balance") { noPin.userBalance > 0 }
        type(noPin.etChuJiaMoney, "850")
        tap(noPin.tvChuJia)
        tap(dialog(XieYiDialog::class.java).findViewById(R.id.tvRight))
        tap(dialog(MyBaseDialog::class.java).findViewById(R.id.tvRight))
        // The middle button opens the password screen in its set mode, named by the "title" extra.
        tap(dialog(MyBaseDialog::class.java).findViewById(R.id.tvMiddle))
        assertEquals("设置支付密码", startedBy(noPin, SetOrChangePayPassActivity::class.java).getStringExtra("title"))
    }

    @Test
    fun j31_automaticBidAnswersAnotherBidderUpToItsCeiling() {
        walletUser("5000")
        val id = newLot()
        val detail = openLot(id)
        payDeposit(detail)
        // Clearing goodsDetailM first lets the wait tell the new response from the old one.
        detail.goodsDetailM = null
        detail.getGoodsDetail()
        waitFor("the refreshed lot") { detail.goodsDetailM != null }
        tap(detail.tvZiDongChuJia)
        val failing = dialog(ZiDongChuJiaDialog::class.java)
        // With the dialog's unreachable service, saving the ceiling fails with a toast. The dialog
        // is then opened again with the working service.
        failing.retrofitService = AppTestSupport.offline
        failing.findViewById<android.widget.EditText>(R.id.etZiDongJiaGe).setText("1200")
        tap(failing.findViewById(R.id.tvCommit))
        expectToast("自动出价设置失败")
        tap(detail.tvZiDongChuJia)
        val auto = dialog(ZiDongChuJiaDialog::class.java)
        auto.findViewById<android.widget.EditText>(R.id.etZiDongJiaGe).setText("1200")
        tap(auto.findViewById(R.id.tvCommit))
        expectToast("自动出价设置成功")
        val rival = server.store.addUser(AppTestSupport.newPhone(), "abc123")
        synchronized(server.store) {
            server.store.placeBid(lot(id), rival, BigDecimal("900"), false, false)
            // runAutoBids answers the rival's 900 with one step, 900 + 50 = 950. That is within
            // the 1200 ceiling, so this user is top bidder again.
            server.store.runAutoBids(lot(id))
        }
        assertEquals(0, price(id).compareTo(BigDecimal("950")))
        assertEquals(Constans.userId, server.store.topBid(id)["userId"])
    }

    @Test
    fun j10_setThenChangeThePaymentPassword() {
        val user = AppTestSupport.newUser()
        AppTestSupport.logIn(user)
        val set = start(SetOrChangePayPassActivity::class.java, Intent().putExtra("title", "设置支付密码"))
        // The text is set on each PasswordView directly, skipping key events. The two boxes differ
        // first to trigger the mismatch toast.
        set.findViewById<PasswordView>(R.id.passwordView).text = "112233"
        set.findViewById<PasswordView>(R.id.passwordView2).text = "112234"
        tap(set.findViewById(R.id.tvCommit))
        expectToast("两次输入密码不一致！")
        set.findViewById<PasswordView>(R.id.passwordView2).text = "112233"
        tap(set.findViewById(R.id.tvCommit))
        expectToast("设置成功")
        assertEquals("112233", server.store.user(user["id"] as String)["paymentCode"])
        // Setting the password updates both the server and the cached Constans.userInfo.
        assertEquals("112233", com.google.gson.Gson().fromJson(Constans.userInfo, com.lanlevan.auctionapp.bean.LoginResultM.DataBean::class.java).paymentCode)

        val change = start(SetOrChangePayPassActivity::class.java, Intent().putExtra("title", "修改支付密码"))
        change.findViewById<PasswordView>(R.id.passwordView).text = "445566"
        change.findViewById<PasswordView>(R.id.passwordView2).text = "445566"
        tap(change.findViewById(R.id.tvCommit))
        // Changing the password is refused until a code has been requested.
        expectToast("请先获取短信验证码！")
        tap(change.findViewById(R.id.tvGetCode))
        val phone = user["phoneNumber"] as String
        // The countdown on the button shows the code was sent; the store's codes map, keyed by
        // phone, supplies it.
        waitFor("the code") { change.findViewById<TextView>(R.id.tvGetCode).text.endsWith("s后重新获取") }
        change.findViewById<android.widget.EditText>(R.id.etCode).setText(server.store.codes[phone])
        tap(change.findViewById(R.id.tvCommit))
        expectToast("修改成功")
        assertEquals("445566", server.store.user(user["id"] as String)["paymentCode"])
    }

    @Test
    fun j23_followAndUnfollowALot() {
        walletUser()
        val id = newLot()
        val detail = openLot(id)
        assertFalse(detail.ivGuanZhu.isSelected)
        tap(detail.ivGuanZhu)
        waitFor("followed") { detail.ivGuanZhu.isSelected }
        assertTrue(server.store.focuses.contains("${Constans.userId}|1|$id"))
        tap(detail.ivGuanZhu)
        waitFor("unfollowed") { !detail.ivGuanZhu.isSelected }
        assertFalse(server.store.focuses.contains("${Constans.userId}|1|$id"))
    }

}
