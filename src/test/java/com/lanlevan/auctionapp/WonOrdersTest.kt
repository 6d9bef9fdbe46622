/*
 * Robolectric tests of the orders for lots the user won, driving the order list, order detail and
 * after-sale screens against the in-process server. The helpers build each state directly in the
 * server's store, under its monitor. wonLot gives a lot won at 1200 with its deposit paid (status
 * 10), shippedLot also pays it through Retrofit and ships it (12), and applied then files an
 * after-sale request. Tests open screens with start, follow the intents a screen sent with
 * startedBy, and answer MyBaseDialog prompts with confirm. They then check the numeric status, the
 * store's records and the balance.
 */
package com.lanlevan.auctionapp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import auctionserver.Store
import com.lanlevan.auctionapp.AppTestSupport.dialog
import com.lanlevan.auctionapp.AppTestSupport.expectToast
import com.lanlevan.auctionapp.AppTestSupport.lot
import com.lanlevan.auctionapp.AppTestSupport.newLot
import com.lanlevan.auctionapp.AppTestSupport.returnTo
import com.lanlevan.auctionapp.AppTestSupport.server
import com.lanlevan.auctionapp.AppTestSupport.start
import com.lanlevan.auctionapp.AppTestSupport.startedBy
import com.lanlevan.auctionapp.AppTestSupport.tap
import com.lanlevan.auctionapp.AppTestSupport.typePin
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.AppTestSupport.walletUser
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.user.jingpai.ApplyShouHouActivity
import com.lanlevan.auctionapp.activity.user.jingpai.JingPaiOrderActivity
import com.lanlevan.auctionapp.activity.user.jingpai.JingPaiOrderDetailActivity
import com.lanlevan.auctionapp.activity.user.jingpai.ShouHouDetailActivity
import com.lanlevan.auctionapp.api.RetrofitHelper
import com.lanlevan.auctionapp.api.RetrofitService
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.dialog.PayPassDialog
import com.lanlevan.auctionapp.dialog.ShouHouReaonDialog
import com.lanlevan.auctionapp.fragment.order.JingPaiOrderChildFragment
import com.lanlevan.auctionapp.view.PasswordView
import okhttp3.ResponseBody
import com.lanlevan.auctionapp.dialog.KeFuDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rx.Observable
import java.math.BigDecimal

/** Lots the user won: the order list, paying, giving up, receiving, and after-sale. */
@RunWith(RobolectricTestRunner::class)
class WonOrdersTest {

    /**
     * Closes whatever AppTestSupport opened, so no screen or dialog carries over to the next test.
     */
    @After
    fun close() = AppTestSupport.closeAll()

    /**
     * Reads a TextView's text as a plain string.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = window.decorView.text(id)
    /**
     * The lot's numeric order status as the store computes it, e.g. 10 for 待付款, 12 for 待收货, 14 for
     * given up.
     */
    private fun status(id: String) = Store.status(lot(id))
    /**
     * BigDecimal equality also compares scale, so the checks below expect the store's two-decimal
     * strings such as "3704.00".
     */
    private fun balance() = BigDecimal(server.store.user(Constans.userId)["balance"].toString())

    /** A lot the logged-in wallet user (5000, pin 123456) won at 1200 after paying its 200 deposit: 待付款 (10). */
    private fun wonLot(): String {
        val user = walletUser("5000")
        val id = newLot()
        synchronized(server.store) {
            val lot = server.store.needGoods(id)
            // The 200 deposit is taken before the bid, then the user bids 1200, so ending the lot
            // makes this user the winner at that price.
            server.store.addDeposit(lot, server.store.user(user["id"] as String), "buyer")
            server.store.placeBid(lot, server.store.user(user["id"] as String), BigDecimal("1200"), false, false)
        }
        server.store.endLot(id)
        return id
    }

    /** Sends a request as the app's screens do; it must be accepted. */
    private fun send(request: (RetrofitService) -> Observable<ResponseBody>) {
        // toBlocking().single() waits for the one reply of the call; string() reads its body.
        val reply = request(RetrofitHelper.getInstance(RuntimeEnvironment.getApplication()).server).toBlocking().single().string()
        // The reply is also the assertion message, so a refusal shows the server's own answer.
        assertTrue(reply, reply.contains("\"code\":200"))
    }

    private fun pay(id: String) = send {
        // Pays the won lot with a fixed consignee and the pin 123456, which moves it on to 待发货
        // (11) before shippedLot ships it.
        it.payOrder(mapOf("userId" to Constans.userId, "goodsId" to id, "consigneeName" to "李四", "consigneeTel" to "13912345678", "consigneeAddress" to "上海市南京东路1号", "paymentCode" to "123456"))
    }

    /** Won, paid and shipped: 待收货 (12). */
    private fun shippedLot() = wonLot().also { pay(it); server.store.ship(it, "顺丰", "SF1234") }

    /**
     * Files an after-sale request of the given type on a shipped lot; type 1 is later shown as 退货
     * (退货退款 on its detail) and type 2 is what the 退款 choice sends.
     */
    private fun applied(type: String) = shippedLot().also { id ->
        send { it.afterSale(mapOf("orderNumber" to lot(id)["orderNumber"]!!, "goodsId" to id, "money" to "1200.00", "userId" to Constans.userId,
            "type" to type, "reaon" to "商品破损", "textExplain" to "瓶口漏酒", "pictureExplain" to "")) }
    }

    /**
     * Set by orders(), so a test can look up what the order list screen started.
     */
    private lateinit var screen: Activity

    /**
     * Opens the order list on the given tab: 0 is 待付款, 2 is 待收货 and 4 is after-sale in these
     * tests.
     */
    private fun orders(position: Int): RecyclerView {
        screen = start(JingPaiOrderActivity::class.java, Intent().putExtra("position", position))
        val pages = screen.findViewById<ViewPager>(R.id.viewPagerPaiMai).adapter as FragmentStatePagerAdapter
        // requireView needs getItem to hand back the fragment the pager already shows; a fresh
        // fragment would have no view yet.
        return pages.getItem(position).requireView().findViewById(R.id.recyclerViewOrder)
    }

    private fun detail(id: String) = start(JingPaiOrderDetailActivity::class.java, Intent().putExtra("goodsId", id))

    /**
     * Checks that the confirmation dialog asks exactly this question, then taps its right button
     * to accept.
     */
    private fun confirm(message: String) {
        val dialog = dialog(MyBaseDialog::class.java)
        assertEquals(message, dialog.findViewById<TextView>(R.id.tvMessage).text.toString())
        tap(dialog.findViewById(R.id.tvRight))
    }

    @Test
    fun j41_wonLotIsListedUnderToPayAndOpensItsOrder() {
        val id = wonLot()
        val main = start(MainActivity::class.java)
        tap(main.findViewById(R.id.tvTabWoDe))
        // The 待付款 entry on the 我的 tab opens the order list at position 0, not -1 from a missing
        // extra.
        tap(main.supportFragmentManager.findFragmentByTag("tab5")!!.requireView().findViewById(R.id.tvDaiFuKuan))
        assertEquals(0, startedBy(main, JingPaiOrderActivity::class.java).getIntExtra("position", -1))
        val list = orders(0)
        // Both counts are awaited, since the adapter can hold the row before it is laid out as a
        // child for getChildAt.
        waitFor("the won lot") { list.adapter?.itemCount == 1 && list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("订单编号:${lot(id)["orderNumber"]}", row.text(R.id.tvNumber))
        assertEquals(listOf(lot(id)["name"], "￥1200.00", "待付款"), listOf(row.text(R.id.tvTitle), row.text(R.id.tvPrice), row.text(R.id.tvStatus)))
        tap(row.findViewById(R.id.tvDetail))
        assertEquals(id, startedBy(screen, JingPaiOrderDetailActivity::class.java).getStringExtra("goodsId"))
    }

    /** The won lot's order, shown with the user's default address 王五. */
    private fun orderWithAnAddress(id: String): Activity {
        synchronized(server.store) {
            // A default address (status "1") for the user is added before the order opens, so the
            // screen loads it as the consignee.
            server.store.addresses.add(linkedMapOf<String, Any>("id" to server.store.newId(), "userId" to Constans.userId, "consigneeName" to "王五",
                "consigneeTel" to "13812345678", "district" to "上海市黄浦区", "consigneeAddress" to "南京东路1号", "status" to "1"))
        }
        return detail(id).also { order -> waitFor("the address") { order.text(R.id.tvAddressUserName) == "王五" } }
    }

    private fun payWithPin(order: Activity) {
        tap(order.findViewById(R.id.tvGoPay))
        confirm("是否确认支付？")
        typePin(dialog(PayPassDialog::class.java).findViewById<PasswordView>(R.id.passwordView), "123456")
        expectToast("支付成功！")
    }

    @Test
    fun j42_payWithTheDefaultAddressFromTheWallet() {
        val id = wonLot()
        val order = orderWithAnAddress(id)
        // The amount due is the 1200 bid plus a 96 commission: 1200 + 96 = 1296.
        assertEquals("￥1296.0 (含佣金96.0)", order.text(R.id.tvPayMoney))
        payWithPin(order)
        assertEquals(11, status(id))
        assertEquals(listOf("王五", "13812345678", "上海市黄浦区南京东路1号"), listOf("consigneeName", "consigneeTel", "consigneeAddress").map { lot(id)[it] })
        // 5000 − 200 deposit + 200 deposit back − 1296 paid = 3704.
        assertEquals(BigDecimal("3704.00"), balance())
        val rows = server.store.moneyRows.filter { it["userId"] == Constans.userId }.map { "${it["type"]}:${it["money"]}" }
        // The 1296 payment row comes first, then a 200 row of type 6, then the 200 deposit row of
        // type 3.
        assertEquals(listOf("3:1296.00", "6:200.00", "3:200.00"), rows)
    }

    @Test
    fun j42_selfPickupStaysChosenWhenTheOrderComesBack() {
        val id = wonLot()
        val order = orderWithAnAddress(id)
        // Self-pickup is chosen, then the screen is left for the goods detail and shown again; the
        // payment must still carry the pickup contact rather than 王五.
        tap(order.findViewById(R.id.tvUseZiTi))
        tap(order.findViewById(R.id.llGoodsInfo))
        startedBy(order, GoodsDetailActivity::class.java)
        returnTo(order)
        payWithPin(order)
        assertEquals(listOf("张三", "示例市示例区示例路1号示例大厦1A"), listOf("consigneeName", "consigneeAddress").map { lot(id)[it] })
    }

    @Test
    fun j43_giveUpPayingForfeitsTheDeposit() {
        val id = wonLot()
        val order = detail(id)
        // The status label proves the order has loaded before cancelling.
        waitFor("the order") { order.text(R.id.tvStatus) == "待付款" }
        tap(order.findViewById(R.id.tvCancelOrder))
        confirm("放弃支付尾款，将扣除保证金，确认放弃？")
        expectToast("已放弃支付！")
        assertTrue(order.isFinishing)
        assertEquals(14, status(id))
        // Giving up keeps the 200 deposit: 5000 − 200 = 4800.
        assertEquals(BigDecimal("4800.00"), balance())
    }

    @Test
    fun j44_confirmReceiptFromTheToReceiveList() {
        val id = shippedLot()
        val list = orders(2)
        waitFor("the shipped lot") { list.childCount == 1 }
        assertEquals("待收货", list.getChildAt(0).text(R.id.tvStatus))
        tap(list.getChildAt(0).findViewById(R.id.tvShouHuo))
        confirm("是否确认收货？")
        expectToast("收货成功！")
        assertEquals(13, status(id))
        // Once received, the lot is 13 and no longer belongs under 待收货, so the reloaded list is
        // empty.
        waitFor("the list reloaded") { list.adapter?.itemCount == 0 }
    }

    @Test
    fun j45_applyForARefundOnAReceivedLot() {
        val id = shippedLot()
        val order = detail(id)
        // The tracking number set by ship shows that the shipped order has loaded.
        waitFor("the shipped order") { order.text(R.id.tvWuLiuNumber) == "SF1234" }
        tap(order.findViewById(R.id.tvApplyShouHou))
        val apply = start(ApplyShouHouActivity::class.java, startedBy(order, ApplyShouHouActivity::class.java))
        // Here the price is shown with one decimal, unlike the list's ￥1200.00.
        waitFor("the lot") { apply.text(R.id.tvGoodsPrice) == "￥1200.0" }
        // Commit is refused in a fixed order: first the 退单方式, then the reason, then the written
        // explanation.
        tap(apply.findViewById(R.id.tvCommit))
        expectToast("请选择退单方式")
        tap(apply.findViewById(R.id.tvTuiKuan))
        tap(apply.findViewById(R.id.tvCommit))
        expectToast("请选择申请原因")
        tap(apply.findViewById(R.id.tvYuanYin))
        val reasons = dialog(ShouHouReaonDialog::class.java)
        // The reason is read from the dialog's second option, so the check below does not depend
        // on its wording.
        val reason = reasons.findViewById<TextView>(R.id.tvTwo).text.toString()
        tap(reasons.findViewById(R.id.tvTwo))
        tap(reasons.findViewById(R.id.tvCommit))
        assertEquals(reason, apply.text(R.id.tvYuanYin))
        tap(apply.findViewById(R.id.tvCommit))
        expectToast("请详细填写申请理由")
        apply.findViewById<EditText>(R.id.etReamrk).setText("瓶身有裂痕")
        tap(apply.findViewById(R.id.tvCommit))
        expectToast("提交成功")
        val request = server.store.afterSales[id]!!
        // The 退款 choice is sent as type 2, and the money is the won price 1200.00.
        assertEquals(listOf("2", reason, "瓶身有裂痕", "1200.00"), listOf("type", "reaon", "textExplain", "money").map { request[it] })
        // An open after-sale request puts the lot at 16.
        assertEquals(16, status(id))
    }

    @Test
    fun j45_applySentBeforeTheOrderHasLoadedAsksForThePricePaid() {
        val id = shippedLot()
        val order = detail(id)
        waitFor("the shipped order") { order.text(R.id.tvWuLiuNumber) == "SF1234" }
        tap(order.findViewById(R.id.tvApplyShouHou))
        // The server is busy: the lot's price has not come back when the form is sent.
        synchronized(server.store) {
            val apply = start(ApplyShouHouActivity::class.java, startedBy(order, ApplyShouHouActivity::class.java))
            tap(apply.findViewById(R.id.tvTuiKuan))
            tap(apply.findViewById(R.id.tvYuanYin))
            val reasons = dialog(ShouHouReaonDialog::class.java)
            tap(reasons.findViewById(R.id.tvTwo))
            tap(reasons.findViewById(R.id.tvCommit))
            apply.findViewById<EditText>(R.id.etReamrk).setText("瓶身有裂痕")
            tap(apply.findViewById(R.id.tvCommit))
        }
        expectToast("提交成功")
        // Although the form was sent before the price came back, the request is still stored with
        // the 1200.00 paid.
        assertEquals("1200.00", server.store.afterSales[id]!!["money"])
    }

    @Test
    fun j46_viewTheAfterSaleRequestFromTheList() {
        val id = applied("1")
        val list = orders(4)
        waitFor("the after-sale order") { list.childCount == 1 }
        // A type 1 request shows as 退货 in the after-sale list.
        assertEquals("退货", list.getChildAt(0).text(R.id.tvStatus))
        tap(list.getChildAt(0).findViewById(R.id.tvShouHouDetail))
        val intent = startedBy(screen, ShouHouDetailActivity::class.java)
        val shown = start(ShouHouDetailActivity::class.java, intent)
        waitFor("the request") { shown.text(R.id.tvReason) == "商品破损" }
        assertEquals(listOf("退货退款", "瓶口漏酒", "￥1200.00", lot(id)["name"]),
            listOf(shown.text(R.id.tvType), shown.text(R.id.tvRemark), shown.text(R.id.tvGoodsPrice), shown.text(R.id.tvGoodsName)))
    }

    @Test
    fun j47_cancelTheAfterSaleRequestFromTheOrder() {
        val id = applied("2")
        val order = detail(id)
        waitFor("the open request") { order.findViewById<View>(R.id.tvCancelShouHou).visibility == View.VISIBLE }
        tap(order.findViewById(R.id.tvCancelShouHou))
        confirm("是否确认撤销售后申请？")
        expectToast("撤销成功！")
        // Withdrawing the request returns the lot to 待收货 (12) and deletes its record.
        assertEquals(12, status(id))
        assertNull(server.store.afterSales[id])
    }

    @Test
    fun j16_customerServiceFromTheOrderListsTheContacts() {
        val order = detail(wonLot())
        waitFor("the order") { order.text(R.id.tvGoodsName).isNotEmpty() }
        tap(order.findViewById(R.id.tvLianXiKeFu))
        val contacts = dialog(KeFuDialog::class.java).findViewById<TextView>(R.id.tvMessage).text.toString()
        // The customer service dialog lists the contact phone number.
        assertTrue(contacts.contains("电话：400-800-0000"))
    }

    @Test
    fun orderRowsShowTheLabelAndButtonsOfTheirStatus() {
        val user = walletUser()
        // Each case is a status, an after-sale type and an after-sale state; the two 16 cases
        // differ only in type and state.
        val cases = listOf(Triple(10, 0, null), Triple(11, 0, null), Triple(12, 0, null), Triple(13, 0, null), Triple(14, 0, null),
            Triple(16, 1, "0"), Triple(16, 2, "1"))
        synchronized(server.store) {
            cases.forEachIndexed { i, (status, type, state) ->
                server.store.needGoods(newLot()).putAll(mapOf("status" to status, "afterSaleType" to type, "afterSaleStatus" to state,
                    "winAuctionUserId" to user["id"], "winAuctionPrice" to "900.00", "orderNumber" to "NO$i"))
            }
        }
        val host = start(FragmentActivity::class.java)
        // The list fragment runs in a bare FragmentActivity, so no pager or tab is involved.
        val fragment = JingPaiOrderChildFragment().bindData("")
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder)
        // The list must hold all seven orders before rows are bound.
        waitFor("every order") { list.adapter?.itemCount == cases.size }
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val buttons = listOf(R.id.tvDeposit, R.id.tvDetail, R.id.tvWuLiu, R.id.tvShouHuo, R.id.tvShenQing, R.id.tvJieChu, R.id.tvShouHouDetail)
        // Every position is bound into a fresh holder directly, since a RecyclerView lays out only
        // the rows that fit the screen; rows are keyed by their order number text.
        val shown = (0 until cases.size).associate { i ->
            val row = adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
            // Visible buttons are listed by resource entry name, so a mismatch reads as, e.g.,
            // "待收货 tvShouHuo,tvShenQing".
            row.text(R.id.tvNumber) to "${row.text(R.id.tvStatus)} " + buttons.filter { row.findViewById<View>(it).visibility == View.VISIBLE }
                .joinToString(",") { row.resources.getResourceEntryName(it) }
        }
        // For example, 13 and 14 both read 已完成 but only 13 can still apply for after-sale, and a
        // type 1 request in state 0 shows tvJieChu as well as tvShouHouDetail.
        assertEquals(listOf("待付款 tvDeposit,tvDetail", "待发货 tvWuLiu", "待收货 tvShouHuo,tvShenQing", "已完成 tvShenQing", "已完成 ",
            "退货 tvJieChu,tvShouHouDetail", "退款 tvShouHouDetail"), cases.indices.map { shown["订单编号:NO$it"] })
    }
}
