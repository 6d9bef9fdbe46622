/*
 * Robolectric tests of OrderActivity's seller lists against the in-process backend. Each test
 * seeds listings of the logged-in user straight into server.store in a chosen status, then opens
 * the order screen on a given list and pager page. It checks which rows each page shows, each
 * row's status label and action buttons, and what each action does to the listing's status, the
 * wallet balance and the stored fields. Rows are found through the adapter's data and its view
 * holders, and dialogs through AppTestSupport.dialog. Asynchronous loads are awaited with waitFor,
 * or by moving the main looper's clock forward after a refresh or load-more.
 */
package com.lanlevan.auctionapp

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import auctionserver.Store
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lanlevan.auctionapp.AppTestSupport.controllerOf
import com.lanlevan.auctionapp.AppTestSupport.dialog
import com.lanlevan.auctionapp.AppTestSupport.expectToast
import com.lanlevan.auctionapp.AppTestSupport.idle
import com.lanlevan.auctionapp.AppTestSupport.returnTo
import com.lanlevan.auctionapp.AppTestSupport.logIn
import com.lanlevan.auctionapp.AppTestSupport.lot
import com.lanlevan.auctionapp.AppTestSupport.newUser
import com.lanlevan.auctionapp.AppTestSupport.runFor
import com.lanlevan.auctionapp.AppTestSupport.server
import com.lanlevan.auctionapp.AppTestSupport.start
import com.lanlevan.auctionapp.AppTestSupport.startedBy
import com.lanlevan.auctionapp.AppTestSupport.tap
import com.lanlevan.auctionapp.AppTestSupport.type
import com.lanlevan.auctionapp.AppTestSupport.typePin
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.AppTestSupport.walletUser
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.user.FaHuoActivity
import com.lanlevan.auctionapp.activity.user.OrderActivity
import com.lanlevan.auctionapp.activity.user.SongPaiOrderDetailActivity
import com.lanlevan.auctionapp.activity.user.WuLiuInfoActivity
import com.lanlevan.auctionapp.activity.user.jingpai.ShenQingJiHuiDetailActivity
import com.lanlevan.auctionapp.bean.UserSongPaiListM
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.dialog.NoBuyReaonDialog
import com.lanlevan.auctionapp.dialog.PayPassDialog
import com.lanlevan.auctionapp.fragment.order.JiPaiOrderFragment
import com.lanlevan.auctionapp.fragment.order.KuaiPaiOrderFragment
import com.lanlevan.auctionapp.view.PasswordView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** The seller's side: my consignments (寄拍) and fast-auction listings (快拍), and what each status lets me do. */
@RunWith(RobolectricTestRunner::class)
class SellerOrdersTest {

    @After
    fun close() = AppTestSupport.closeAll()

    /** A listing of the logged-in user in the given status, as the platform's side leaves it. */
    private fun listing(type: Int, status: Int, vararg fields: Pair<String, Any?>): String = synchronized(server.store) {
        // The lot belongs to Constans.userId, so a user must be logged in first. By default it
        // opened two hours ago and closed an hour ago, with starting and current price 800.00,
        // reserve 1000.00 and a 100.00 deposit.
        val store = server.store
        // Type 1 listings show in the 寄拍 list and type 2 in the 快拍 list, as the tests below pair
        // them.
        val g = store.newGoods(store.newId(), type, Constans.userId)
        val now = System.currentTimeMillis()
        // Naming the lot 酒款 plus its id lets shown() results be compared against ids.
        g["name"] = "酒款${g["id"]}"
        for ((key, value) in listOf("startingPrice" to "800.00", "currentPrice" to "800.00", "reservePrice" to "1000.00",
                "earnestMoney" to "100.00", "startTime" to Store.date(now - 7_200_000), "endTime" to Store.date(now - 3_600_000))) g[key] = value
        g["status"] = status
        // Extra fields are applied last, so they override the defaults above. For example, j33
        // moves an upcoming lot's start to two hours ahead.
        for ((key, value) in fields) g[key] = value
        store.goods.add(g)
        g["id"] as String
    }

    /**
     * Reads the status from the live lot in the store, so it sees changes the app's requests have
     * made.
     */
    private fun status(id: String) = Store.status(lot(id))

    /**
     * position picks the 寄拍 list (0) or the 快拍 list (1), and positionChild picks the page of that
     * list's pager.
     */
    private fun orders(position: Int, child: Int) =
        start(OrderActivity::class.java, Intent().putExtra("position", position).putExtra("positionChild", child))

    /** The order list of tab [i] (寄拍 or 快拍), brought to the front. */
    private fun tabOf(order: OrderActivity, i: Int): Fragment {
        // Both list fragments stay in the manager with one of them hidden, so the visible one is
        // the list in front. Its pager is moved to page i, and the fragment for that page is taken
        // from the pager's adapter.
        val shown = order.supportFragmentManager.fragments.first { !it.isHidden && (it is JiPaiOrderFragment || it is KuaiPaiOrderFragment) }
        val pager = shown.requireView().findViewById<ViewPager>(R.id.viewPagerPaiMai)
        pager.currentItem = i
        // idle lets the page switch and any load it starts run before the fragment is used.
        idle()
        return (pager.adapter as FragmentStatePagerAdapter).getItem(i)
    }

    private fun list(f: Fragment) = f.requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder)

    /**
     * Ids come from the adapter's data, not from drawn rows, so they include rows that are not
     * laid out.
     */
    @Suppress("UNCHECKED_CAST")
    private fun ids(f: Fragment) = (list(f).adapter as BaseQuickAdapter<UserSongPaiListM.DataBean.RowBean, *>).data.map { it.id }

    private fun row(f: Fragment, id: String): View {
        // Waits until the id is in the data and its position has a view holder, that is, the row
        // has been bound. Both are read again on each poll because reloads move positions.
        waitFor("row $id") { ids(f).contains(id) && list(f).findViewHolderForAdapterPosition(ids(f).indexOf(id)) != null }
        return list(f).findViewHolderForAdapterPosition(ids(f).indexOf(id))!!.itemView
    }

    /**
     * Lists every action button a row can carry. actions() returns the texts of the visible ones
     * in this fixed order, not in screen order.
     */
    private val actionIds = listOf(R.id.tvRefuseReason, R.id.tvNoBuy, R.id.tvBaoZhengJin, R.id.tvGoFaHuo, R.id.tvGoFaHuo2,
        R.id.tvShenQingJiHui, R.id.tvZaiCiShangPai, R.id.tvLookDetailOrder)

    private fun actions(row: View) = actionIds.map { row.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** The names on the rows the list draws, top to bottom (寄拍 rows write it in tvName, 快拍 rows in tvname). */
    private fun shown(f: Fragment) = list(f).let { l -> (0 until l.childCount).map { l.getChildAt(it) }.sortedBy { it.top } }
        .map { row -> text(row, R.id.tvName) + text(row, R.id.tvname) }

    /**
     * Checks the confirmation text exactly, then taps the right-hand button to accept.
     */
    private fun confirm(message: String) {
        val sure = dialog(MyBaseDialog::class.java)
        assertEquals(message, sure.findViewById<TextView>(R.id.tvMessage).text.toString())
        tap(sure.findViewById(R.id.tvRight))
    }

    /**
     * Enters 123456 into the pay-password dialog's PasswordView.
     */
    private fun pin() = typePin(dialog(PayPassDialog::class.java).findViewById<PasswordView>(R.id.passwordView), "123456")

    /**
     * Balance is the stored string, such as "900.00".
     */
    private fun balance() = server.store.user(Constans.userId)["balance"]

    /**
     * Adds an address for the current user. A status of "1" marks it as the default, which j39
     * expects the return screen to pick.
     */
    private fun address(name: String, default: Boolean) = synchronized(server.store) {
        server.store.addresses.add(linkedMapOf<String, Any>("id" to server.store.newId(), "userId" to Constans.userId, "consigneeName" to name,
            "consigneeTel" to "13812345678", "district" to "河南省 郑州市 中原区", "consigneeAddress" to "人民路1号", "status" to if (default) "1" else "0"))
    }

    @Test
    fun j33_myConsignmentsFromTheAuctionTabByStatus() {
        logIn(newUser())
        val waiting = listing(1, 0)
        val now = System.currentTimeMillis()
        // A status 8 lot that starts in two hours and ends in three. The status 0 lot, waiting, is
        // the only one on the review page.
        val upcoming = listing(1, 8, "startTime" to Store.date(now + 7_200_000), "endTime" to Store.date(now + 10_800_000))
        val main = start(MainActivity::class.java)
        tap(main.findViewById(R.id.tvTabPaiMai))
        // The seller list is reached through the auction tab's woDeSongPai button rather than
        // started directly.
        tap(main.supportFragmentManager.findFragmentByTag("tab2")!!.requireView().findViewById(R.id.woDeSongPai))
        val order = start(OrderActivity::class.java, startedBy(main, OrderActivity::class.java))
        val all = tabOf(order, 0)
        // upcoming was seeded second but is listed first, so page 0 is newest first.
        waitFor("both, newest first") { ids(all) == listOf(upcoming, waiting) }
        waitFor("only the one to review") { ids(tabOf(order, 1)) == listOf(waiting) }
        val row = row(tabOf(order, 0), upcoming)
        // An upcoming row labels itself 待开始 and counts down to its start. Tapping ivDaiKaiPai
        // opens GoodsDetailActivity with that goodsId.
        assertEquals("待开始", text(row, R.id.tvStatus))
        assertEquals("距开始:", text(row, R.id.tvJuKaiShiOrJieShu))
        tap(row.findViewById(R.id.ivDaiKaiPai))
        assertEquals(upcoming, startedBy(order, GoodsDetailActivity::class.java).getStringExtra("goodsId"))
    }

    @Test
    fun j34_myFastAuctionListingsByStatus() {
        logIn(newUser())
        // Seeds one listing under review (0) and one awaiting its deposit (5); the 5 one appears
        // on page 2 of the 快拍 list.
        val review = listing(2, 0)
        val toPay = listing(2, 5)
        val order = orders(1, 2)
        val unpaid = tabOf(order, 2)
        waitFor("the one to pay") { ids(unpaid) == listOf(toPay) }
        // The deposit button is the only visible action on a status 5 row.
        assertEquals(listOf("缴纳保证金"), actions(row(unpaid, toPay)))
        waitFor("all of them") { ids(tabOf(order, 0)) == listOf(toPay, review) }
        // tvMyJiPai brings the 寄拍 list to the front, and it holds none of these type 2 listings.
        tap(order.findViewById(R.id.tvMyJiPai))
        waitFor("no consignments") { list(tabOf(order, 0)).adapter?.itemCount == 0 }
    }

    @Test
    fun ordersScreenRecreatedKeepsOneListOfEachKind() {
        logIn(newUser())
        val order = orders(0, 0)
        tap(order.findViewById(R.id.tvMyKuaiPai))
        // recreate rebuilds the activity as on a configuration change. The fragment manager
        // restores the lists, and the assertions require exactly one of each kind, with one shown.
        val turned = controllerOf(order).recreate().get() as OrderActivity
        val lists = turned.supportFragmentManager.fragments.filter { it is JiPaiOrderFragment || it is KuaiPaiOrderFragment }
        assertEquals(2, lists.size)
        assertEquals(1, lists.count { !it.isHidden })
    }

    @Test
    fun j35_withdrawAConsignmentBeforeShipping() {
        logIn(newUser())
        val id = listing(1, 0)
        // Passing review moves the 寄拍 listing onto page 2, 待寄出.
        server.store.review(id, true, "")
        val order = orders(0, 2)
        val toSend = tabOf(order, 2)
        tap(row(toSend, id).findViewById(R.id.tvNoBuy))
        val reasons = dialog(NoBuyReaonDialog::class.java)
        // Committing with no reason picked is refused with a toast. After tvOne is picked, the
        // cancel succeeds, the status becomes 6 and that option's text is stored as cancelReason.
        tap(reasons.findViewById(R.id.tvCommit))
        expectToast("请选择申请原因")
        val reason = reasons.findViewById<TextView>(R.id.tvOne)
        tap(reason)
        tap(reasons.findViewById(R.id.tvCommit))
        expectToast("取消拍卖成功")
        assertEquals(6, status(id))
        assertEquals(reason.text.toString(), lot(id)["cancelReason"])
        // The page reloads after the cancel, so the row leaves 待寄出.
        waitFor("gone from 待寄出") { ids(toSend).isEmpty() }
    }

    @Test
    fun j36_shipAConsignmentToThePlatformAndASoldFastLotToTheBuyer() {
        logIn(newUser())
        val id = listing(1, 0)
        server.store.review(id, true, "")
        val order = orders(0, 2)
        tap(row(tabOf(order, 2), id).findViewById(R.id.tvGoFaHuo2))
        val ship = start(FaHuoActivity::class.java, startedBy(order, FaHuoActivity::class.java))
        val commit = ship.findViewById<TextView>(R.id.tvCommit)
        // The commit button gets its listener only once the order has loaded; a tap before that
        // would do nothing.
        waitFor("the order") { commit.hasOnClickListeners() }
        // The company is checked before the tracking number, with one toast each. With both filled
        // in, the status becomes 4, the number is stored and the screen finishes.
        tap(commit)
        expectToast("请输入快递公司")
        type(ship.findViewById(R.id.etGongSi), "顺丰速运")
        tap(commit)
        expectToast("请输入快递单号")
        type(ship.findViewById(R.id.etNumber), "SF100200300")
        tap(commit)
        expectToast("发货成功！")
        assertEquals(4, status(id))
        assertEquals("SF100200300", lot(id)["expressNumber"])
        assertTrue(ship.isFinishing)

        // A sold status 11 lot carries the buyer's address. FaHuoActivity started with only
        // goodsId shows it, and shipping moves the lot to 12 with the number stored.
        val sold = listing(2, 11, "consigneeName" to "李四", "consigneeTel" to "13700000000", "consigneeAddress" to "北京市海淀区中关村1号")
        val toBuyer = start(FaHuoActivity::class.java, Intent().putExtra("goodsId", sold))
        waitFor("the buyer's address") { toBuyer.findViewById<TextView>(R.id.tvAddressUserName).text.toString() == "李四" }
        type(toBuyer.findViewById(R.id.etGongSi), "中通快递")
        type(toBuyer.findViewById(R.id.etNumber), "ZT900")
        tap(toBuyer.findViewById(R.id.tvCommit))
        waitFor("shipped to the buyer") { status(sold) == 12 }
        assertEquals("ZT900", lot(sold)["expressNumber"])
    }

    @Test
    fun j37_payTheFastAuctionListingDeposit() {
        // The balance starts at 1000. Paying the 100.00 deposit leaves 900.00 and moves the
        // listing to 7.
        walletUser("1000")
        val id = listing(2, 0)
        server.store.review(id, true, "")
        val order = orders(1, 2)
        val toPay = tabOf(order, 2)
        tap(row(toPay, id).findViewById(R.id.tvBaoZhengJin))
        // The dialog prints the deposit as 100.0, not in the stored 100.00 form.
        confirm("将扣除保证金100.0元")
        pin()
        expectToast("缴纳成功")
        assertEquals(7, status(id))
        assertEquals("900.00", balance())
        waitFor("gone from 待支付") { ids(toPay).isEmpty() }
    }

    @Test
    fun j38_relistAnUnsoldConsignmentForItsFeeAndAFailedFastLot() {
        walletUser("500")
        // A status 15 lot with a fuWuFei of 50.00. Relisting asks to confirm that exact fee and
        // takes the PIN, then the balance goes from 500 to 450.00 and the status to 7.
        val unsold = listing(1, 15, "fuWuFei" to "50.00")
        val order = orders(0, 0)
        tap(row(tabOf(order, 0), unsold).findViewById(R.id.tvZaiCiShangPai))
        confirm("再次上拍需要收取50.00元服务费，是否确认再次上拍？")
        pin()
        expectToast("提交成功")
        assertEquals(7, status(unsold))
        assertEquals("450.00", balance())

        val failed = listing(2, 14)
        // On the 快拍 list, a status 14 lot relists after a plain confirmation with no PIN and goes
        // back to 5.
        tap(order.findViewById(R.id.tvMyKuaiPai))
        tap(row(tabOf(order, 0), failed).findViewById(R.id.tvZaiCiShangPai))
        confirm("是否确定再次上拍")
        // The status change comes back asynchronously, so it is polled for.
        waitFor("back to 待支付") { status(failed) == 5 }
    }

    @Test
    fun j39_askForAnUnsoldConsignmentBack() {
        walletUser("500")
        // The default address is what the return screen loads and then copies onto the lot.
        address("张三", true)
        val unsold = listing(1, 15, "fuWuFei" to "50.00")
        val order = orders(0, 0)
        tap(row(tabOf(order, 0), unsold).findViewById(R.id.tvShenQingJiHui))
        val back = start(ShenQingJiHuiDetailActivity::class.java, startedBy(order, ShenQingJiHuiDetailActivity::class.java))
        waitFor("the default address") { back.findViewById<TextView>(R.id.tvAddressUserName).text.toString() == "张三" }
        assertEquals("已流拍", back.findViewById<TextView>(R.id.tvStatus).text.toString())
        // Asking for the lot back also charges the fuWuFei. After the PIN, the status is 17, the
        // name and the district plus street (joined with no space) are stored on the lot, and 50
        // is taken from 500.
        tap(back.findViewById(R.id.tvJiHui))
        confirm("申请寄回需要收取50.00元服务费，是否确认寄回？")
        pin()
        expectToast("已提交申请")
        assertEquals(17, status(unsold))
        assertEquals("张三", lot(unsold)["consigneeName"])
        assertEquals("河南省 郑州市 中原区人民路1号", lot(unsold)["consigneeAddress"])
        assertEquals("450.00", balance())
    }

    @Test
    fun j40_soldOrderDetailAndShippingInfo() {
        logIn(newUser())
        // The deadline is seven days and one minute ahead, so the countdown still reads 07天 during
        // the test's first minute.
        val week = Store.date(System.currentTimeMillis() + 7 * 86_400_000L + 60_000)
        // A status 13 lot sold for 1000.00 with 50.00 brokerage. The detail shows the price minus
        // brokerage: 1000 - 50 gives ￥950.0.
        val sold = listing(2, 13, "winAuctionPrice" to "1000.00", "brokerage" to "50.00", "orderNumber" to "PM2024001",
            "retainagePayTime" to Store.now(), "consigneeName" to "李四", "consigneeTel" to "13700000000", "consigneeAddress" to "北京市海淀区")
        val sent = listing(2, 12, "expressCompany" to "顺丰速运", "expressNumber" to "SF42", "receiveDeadline" to week,
            "consigneeName" to "王五", "consigneeTel" to "13600000000", "consigneeAddress" to "上海市浦东新区")
        val order = orders(1, 0)
        val all = tabOf(order, 0)
        // tvLookDetailOrder opens SongPaiOrderDetailActivity for the status 13 row and
        // WuLiuInfoActivity for the status 12 row.
        tap(row(all, sold).findViewById(R.id.tvLookDetailOrder))
        val detail = start(SongPaiOrderDetailActivity::class.java, startedBy(order, SongPaiOrderDetailActivity::class.java))
        waitFor("the sold order") { detail.findViewById<TextView>(R.id.tvStatus).text.toString() == "交易成功" }
        assertEquals("￥950.0", detail.findViewById<TextView>(R.id.tvPayMoney).text.toString())
        assertEquals("PM2024001", detail.findViewById<TextView>(R.id.tvOrderNumber).text.toString())
        assertEquals("李四", detail.findViewById<TextView>(R.id.tvShouHuoUserName).text.toString())

        tap(row(all, sent).findViewById(R.id.tvLookDetailOrder))
        val shipping = start(WuLiuInfoActivity::class.java, startedBy(order, WuLiuInfoActivity::class.java))
        waitFor("the courier") { shipping.findViewById<TextView>(R.id.tvWuLiuNumber).text.toString() == "SF42" }
        assertEquals("王五", shipping.findViewById<TextView>(R.id.tvShouHuoUserName).text.toString())
        waitFor("the countdown") { shipping.findViewById<TextView>(R.id.tvStatus).text.startsWith("倒计时: 07天") }
    }

    @Test
    @Config(qualifiers = "h3000dp")
    fun orderRowsLabelTheirStatusAndOfferItsActions() {
        logIn(newUser())
        // status|label|the actions the row's code shows or hides on every bind|the ones it only ever turns on
        val consignments = listOf("0|待审核||", "2|已拒绝|拒绝原因|", "3|待寄出|取消送拍,去寄出|", "9|进行中-正在竞拍||",
            "15|流拍|申请寄回,再次上拍|", "13|交易成功|查看详情|", "18|已寄回|查看详情|")
        val fast = listOf("0|待审核||", "2|已拒绝|拒绝原因|", "5|待支付|缴纳保证金|", "9|进行中-正在竞拍||", "11|待发货|去发货|",
            "13|交易成功|查看详情|", "14|交易失败|再次上拍|")
        // Every lot ends an hour from now, so the running status 9 row has a countdown to show.
        val soon = "endTime" to Store.date(System.currentTimeMillis() + 3_600_000)
        // Maps each table line to the id of a listing seeded in that line's status. ids[0] holds
        // the 寄拍 lots and ids[1] the 快拍 lots.
        val ids = listOf(1 to consignments, 2 to fast).map { (type, table) -> table.associateWith { listing(type, it.substringBefore('|').toInt(), soon) } }
        val order = orders(0, 0)
        // These actions are compared exactly: a row's visible actions among them must equal the
        // table's third column, with nothing extra.
        val reset = setOf("拒绝原因", "取消送拍", "缴纳保证金", "去发货", "去寄出", "查看详情", "申请寄回", "再次上拍")
        // Splitting an empty column gives one empty string, which the filter turns into an empty
        // list.
        fun words(s: String) = s.split(",").filter { it.isNotEmpty() }
        // A fast-auction row writes its label into tvShenHeStatus, which both lists keep hidden.
        for ((i, label) in listOf(R.id.tvStatus, R.id.tvShenHeStatus).withIndex()) {
            // tabOf finds the visible list each time, so the second pass works on the 快拍 list
            // brought forward at the end of the first.
            val all = tabOf(order, 0)
            for ((line, id) in ids[i]) {
                val (_, name, each, only) = line.split("|")
                val row = row(all, id)
                assertEquals(name, text(row, label))
                // The table line is the assertion message, so a failure names the status it came
                // from.
                assertEquals(line, words(each), actions(row).filter { it in reset })
                assertTrue(line, actions(row).containsAll(words(only)))
            }
            // Relisted, the 14 and 15 rows reload as 待分配 and offer nothing; rows are recycled, and each offers only
            // its own actions; the running row shows its countdown.
            val ended = ids[i].filterKeys { it.startsWith("14|") || it.startsWith("15|") }.values
            // The 14 and 15 lots are set to 7 on the server only, so the list learns of it only
            // through the refresh.
            synchronized(server.store) { ended.forEach { Store.find(server.store.goods, it)["status"] = 7 } }
            all.requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoRefresh()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // Waits until each relisted row's label starts with 待分配.
            waitFor("the reload") { ended.all { text(row(all, it), label).startsWith("待分配") } }
            for ((line, id) in ids[i]) {
                val row = row(all, id)
                // After the reload, relisted rows must show none of the reset actions and every
                // other row exactly its own. A recycled row that keeps a button from a 14 or 15
                // row therefore fails here.
                assertEquals(line, if (id in ended) listOf() else words(line.split("|")[2]), actions(row).filter { it in reset })
                if (line.startsWith("9|")) assertEquals(line, View.VISIBLE, row.findViewById<View>(R.id.llDaoJiShi).visibility)
            }
            // Brings the 快拍 list forward for the second pass.
            tap(order.findViewById(R.id.tvMyKuaiPai))
        }
    }

    @Test
    fun aReceivedConsignmentRunsInTheRowItHad() {
        logIn(newUser())
        // A status 4 row hides llYuShou. After platformReceived and schedule, the same row must be
        // running and show its price and countdown blocks again.
        val id = listing(1, 4)
        val all = tabOf(orders(0, 0), 0)
        assertEquals(View.GONE, row(all, id).findViewById<View>(R.id.llYuShou).visibility)
        server.store.platformReceived(id)
        server.store.schedule(id, 0, 60)
        all.requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoRefresh()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("running") { text(row(all, id), R.id.tvStatus) == "进行中-正在竞拍" }
        // Its prices and its countdown show again.
        for (block in listOf(R.id.llYuShou, R.id.llBaoLiu, R.id.llDaoJiShi)) assertEquals(View.VISIBLE, row(all, id).findViewById<View>(block).visibility)
    }

    @Test
    @Config(qualifiers = "h3000dp")
    fun pagingReplacesOnTheFirstPageAndAppendsLaterOnes() {
        logIn(newUser())
        for (type in 1..2) {
            // Seeds twelve lots and reverses their ids to match the newest-first list. Page 1
            // holds the first 10, so loading more must append the other 2.
            val ids = (1..12).map { listing(type, 0) }.reversed()
            val names = ids.map { "酒款$it" }
            val order = orders(type - 1, 0)
            val all = tabOf(order, 0)
            waitFor("page 1") { ids(all) == ids.take(10) }
            val refresh = all.requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            refresh.autoLoadMore()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // Both the data and the drawn names must match, so rows drawn from old data fail the
            // check.
            waitFor("page 2 appended") { ids(all) == ids && shown(all) == names }
            // Back on the screen, the 寄拍 list loads again from page 1; the 快拍 list keeps its pages.
            returnTo(order)
            // The expected list differs by type: 寄拍 is back to its first 10, while 快拍 still holds
            // all 12.
            waitFor("the list on return") { ids(all) == (if (type == 1) ids.take(10) else ids) && shown(all) == ids(all).map { "酒款$it" } }
            refresh.autoRefresh()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // A refresh always goes back to the first page of 10.
            waitFor("page 1 again") { ids(all) == ids.take(10) && shown(all) == names.take(10) }
        }
    }

    @Test
    fun fastListingsReloadOnlyWhileTheListIsInFront() {
        logIn(newUser())
        // Seeds two lots awaiting their deposit; one is marked paid while the screen is away.
        val paid = listing(2, 5)
        val unpaid = listing(2, 5)
        val order = orders(1, 2)
        val toPay = tabOf(order, 2)
        waitFor("both to pay") { ids(toPay).toSet() == setOf(paid, unpaid) }
        // Lets the first load's work finish before the observer is attached, so only later reloads
        // are counted.
        runFor(2)
        val reloads = AtomicInteger()
        // Counts both whole-list and ranged change notifications as reloads.
        list(toPay).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { reloads.incrementAndGet() }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { reloads.incrementAndGet() }
        })
        // Away for longer than the list's 20 s reload; meanwhile one of them is paid.
        returnTo(order) {
            // While the screen is away, one lot is marked paid on the server and 21 s pass, more
            // than the 20 s reload. No change may reach the adapter in that time.
            synchronized(server.store) { Store.find(server.store.goods, paid)["status"] = 7 }
            runFor(21)
            assertEquals(0, reloads.get())
        }
        // Back in front, another 21 s on the main looper lets the reload run. Only the unpaid lot
        // then remains, both in the data and on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        waitFor("the reload") { ids(toPay) == listOf(unpaid) && shown(toPay) == listOf("酒款$unpaid") }
    }
}
