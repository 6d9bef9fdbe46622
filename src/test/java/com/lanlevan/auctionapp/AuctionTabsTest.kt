package com.lanlevan.auctionapp

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import auctionserver.Store
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lanlevan.auctionapp.AppTestSupport.dialog
import com.lanlevan.auctionapp.AppTestSupport.returnTo
import com.lanlevan.auctionapp.AppTestSupport.logIn
import com.lanlevan.auctionapp.AppTestSupport.lot
import com.lanlevan.auctionapp.AppTestSupport.newLot
import com.lanlevan.auctionapp.AppTestSupport.newUser
import com.lanlevan.auctionapp.AppTestSupport.runFor
import com.lanlevan.auctionapp.AppTestSupport.server
import com.lanlevan.auctionapp.AppTestSupport.start
import com.lanlevan.auctionapp.AppTestSupport.startedBy
import com.lanlevan.auctionapp.AppTestSupport.tap
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.activity.ChangCiGoodsListActivity
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.user.GuanZhuListActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.PaiMaiListM
import com.lanlevan.auctionapp.dialog.PinPaiDialog
import com.lanlevan.auctionapp.fragment.neworder.PaiMaiWoDeChuJiaFragment
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.IOException
import java.math.BigDecimal
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/** The auction and fast-auction tabs: running lots with sort and brand, my bids, past sessions, my follows. */
@RunWith(RobolectricTestRunner::class)
class AuctionTabsTest {

    /**
     * Runs after every test, pass or fail; without it, screens from earlier tests would stay alive
     * with their refresh threads.
     */
    @After
    fun close() = AppTestSupport.closeAll()

    /**
     * Only index 2 taps tvTabPaiMai; any other index taps tvTabKuaiPai. The fragment is then
     * looked up by the tag "tab$index", so an index with no such tag throws from !!. For example,
     * tab(3) taps tvTabKuaiPai and returns the fragment tagged "tab3".
     */
    private fun tab(index: Int): Pair<MainActivity, Fragment> {
        val main = start(MainActivity::class.java)
        tap(main.findViewById(if (index == 2) R.id.tvTabPaiMai else R.id.tvTabKuaiPai))
        return main to main.supportFragmentManager.findFragmentByTag("tab$index")!!
    }

    /** The page at [i] of the pager [pagerId] inside [parent]. */
    private fun page(parent: Fragment, i: Int, pagerId: Int = R.id.viewPagerPaiMai): Fragment =
        (parent.requireView().findViewById<ViewPager>(pagerId).adapter as FragmentStatePagerAdapter).getItem(i)

    /**
     * Every list page here is expected to keep its rows in a RecyclerView with the id
     * recyclerViewOrder.
     */
    private fun list(f: Fragment) = f.requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder)

    /**
     * The cast is unchecked, so an adapter holding another row type only fails when a row field is
     * read.
     */
    @Suppress("UNCHECKED_CAST")
    private fun rows(f: Fragment) = (list(f).adapter as BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, *>).data

    /**
     * A row that is not laid out yet has no holder, so callers first wait for the holder; calling
     * this too early throws from !!.
     */
    private fun rowView(f: Fragment, i: Int): View = list(f).findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * A row whose currentPrice is not a number throws NumberFormatException out of the waiting
     * condition, which fails the test at once.
     */
    private fun prices(f: Fragment) = rows(f).map { BigDecimal(it.currentPrice) }

    /** The running timed and fast lists of one main screen, both tabs opened. */
    private fun runningLists(main: MainActivity): List<Fragment> {
        // Both tabs are tapped so that both fragments exist; the fast tab is tapped last and so is
        // in front when this returns.
        tap(main.findViewById(R.id.tvTabPaiMai))
        tap(main.findViewById(R.id.tvTabKuaiPai))
        val tabs = main.supportFragmentManager
        // In both tabs the outer pager uses the default id viewPagerPaiMai; only the fast tab's
        // inner pager is viewPagerKuaiPai.
        return listOf(page(page(tabs.findFragmentByTag("tab2")!!, 0), 0), page(page(tabs.findFragmentByTag("tab3")!!, 0), 0, R.id.viewPagerKuaiPai))
    }

    /** Counts the list's reloads from here on: each redraws the whole list, where a countdown tick redraws one row. */
    private fun reloads(f: Fragment) = AtomicInteger().also { n ->
        list(f).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { n.incrementAndGet() }
            // A one-item change is a countdown tick and is not counted; a change over more than
            // one row counts as a reload.
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { if (itemCount > 1) n.incrementAndGet() }
            // A removal also counts, since dropping ended lots comes from a reload.
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { n.incrementAndGet() }
        })
    }

    /**
     * True only when the lot is in the adapter data and its row is bound right now; an index of -1
     * stops before the holder lookup.
     */
    private fun shownRow(f: Fragment, id: String) = rows(f).indexOfFirst { it.id == id }.let { it >= 0 && list(f).findViewHolderForAdapterPosition(it) != null }

    /** A fast-auction lot of another seller, bidding open now for an hour, like seed lot 151. */
    private fun newFastLot(): String = synchronized(server.store) {
        val store = server.store
        val model = Store.find(store.goods, "151")
        // Unlike newLot, this passes 2 and a non-empty last argument, and it copies currentPrice
        // from the model instead of setting it from startingPrice.
        val lot = store.newGoods(store.newId(), 2, "9101")
        for (key in listOf("name", "picture", "brand", "startingPrice", "currentPrice", "reservePrice", "earnestMoney", "markUp")) lot[key] = model[key]
        store.goods.add(lot)
        store.schedule(lot["id"] as String, 0, 60)
        lot["id"] as String
    }

    /**
     * Places the bid straight in the store as the logged-in user (Constans.userId), without the
     * app's bid screens.
     */
    private fun bid(id: String, price: String) = synchronized(server.store) {
        server.store.placeBid(lot(id), server.store.user(Constans.userId), BigDecimal(price), false, false)
    }

    @Test
    fun j18_timedAuctionsSortByPriceAndFilterByBrand() {
        logIn(newUser())
        val (main, auctions) = tab(2)
        val each = page(auctions, 0)
        val running = page(each, 0)
        // At least three rows are needed so that the sort check below means something.
        waitFor("the running lots") { rows(running).size >= 3 }
        settleFirstRefresh()
        tap(each.requireView().findViewById(R.id.tvJiaGe))
        // The 25 s bound leaves room for one periodic refresh after the tap.
        waitFor("highest price first", 25_000) { prices(running).size >= 3 && prices(running) == prices(running).sortedDescending() }

        tap(each.requireView().findViewById(R.id.tvPinPai))
        val brands = dialog(PinPaiDialog::class.java)
        // Climbs from the TextView that shows the brand to its llAll ancestor. A missing text
        // gives an empty sequence, and first() then throws NoSuchElementException.
        val glenfiddich = generateSequence(findText(brands.window!!.decorView, "格兰菲迪")) { it.parent as? View }.first { it.id == R.id.llAll }
        tap(glenfiddich)
        // With one brand chosen, the commit label shows a count of 1.
        assertEquals("完成(1)", brands.findViewById<TextView>(R.id.tvCommit).text.toString())
        tap(brands.findViewById(R.id.tvCommit))
        waitFor("the brand's lots") { rows(running).map { it.name } == listOf("格兰菲迪18年") }
        waitFor("the row") { list(running).findViewHolderForAdapterPosition(0) != null }
        tap(rowView(running, 0).findViewById(R.id.llAll))
        // Opening a row starts GoodsDetailActivity with the lot's id as the goodsId extra; 103 is
        // the seed lot expected after the brand filter.
        assertEquals("103", startedBy(main, GoodsDetailActivity::class.java).getStringExtra("goodsId"))
    }

    /**
     * The lists follow their first load with a refresh in the order of that moment: let it land
     * before the order changes. Should an older answer still arrive last, the 20 s refresh asks in
     * the new order, hence the longer waits after a change.
     */
    private fun settleFirstRefresh() {
        // Waits on the wall clock while waitFor keeps idling the main looper, so answers that
        // arrive during the 1.5 s are delivered.
        val quiet = System.currentTimeMillis() + 1500
        waitFor("the first refresh") { System.currentTimeMillis() > quiet }
    }

    /**
     * Depth-first search, children in index order; it returns the first TextView whose whole text
     * matches, or null.
     */
    private fun findText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is android.view.ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { findText(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    @Test
    fun j19_myBidsOnTimedAuctionsRunningAndEnded() {
        logIn(newUser())
        val leading = newLot()
        val ended = newLot()
        bid(leading, "900")
        bid(ended, "900")
        // The lot is ended before the screen opens, so it should appear only on the finished page.
        server.store.endLot(ended)
        val (main, auctions) = tab(2)
        // Page 1 of the auction tab is the user's bids: running at 0, finished at 1.
        val mine = page(auctions, 1)
        val running = page(mine, 0)
        val finished = page(mine, 1)
        waitFor("my running bid") { rows(running).map { it.id } == listOf(leading) }
        waitFor("the badge") { list(running).findViewHolderForAdapterPosition(0) != null }
        val badge = rowView(running, 0).findViewById<TextView>(R.id.tvBidStatus)
        // The user's 900 is the only bid on the new lot, so the row must report it as the highest.
        assertEquals("出价最高", badge.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)
        waitFor("my ended bid") { rows(finished).map { it.id } == listOf(ended) }

        // Turned, the screen builds its tabs again from what they saved, each with its own status.
        val again = AppTestSupport.recreate(main).supportFragmentManager.findFragmentByTag("tab2")!!.childFragmentManager.fragments
            .filterIsInstance<PaiMaiWoDeChuJiaFragment>().single().childFragmentManager.fragments
        // The lists are compared as a set, so the order of the rebuilt fragments does not matter;
        // the check still fails if both pages show the same list.
        waitFor("each tab its own bids again") { again.map { f -> rows(f).map { it.id } }.toSet() == setOf(listOf(leading), listOf(ended)) }
    }

    @Test
    fun j20_pastSessionsOpenTheirGoods() {
        logIn(newUser())
        val (main, auctions) = tab(2)
        // Page 2 of the auction tab lists past sessions.
        val past = page(auctions, 2)
        waitFor("the finished session") { rows(past).map { it.name } == listOf("第11期 苏格兰单一麦芽专场") }
        waitFor("the row") { list(past).findViewHolderForAdapterPosition(0) != null }
        tap(rowView(past, 0).findViewById(R.id.llAll))
        // startedBy only returns the intent, so the test starts the session screen from it itself.
        val goods = start(ChangCiGoodsListActivity::class.java, startedBy(main, ChangCiGoodsListActivity::class.java))
        assertEquals("第11期 苏格兰单一麦芽专场", goods.findViewById<TextView>(R.id.tv_title_title).text.toString())
        waitFor("the session's goods") { goods.mDataList.map { it.id }.toSet() == setOf("105", "106") }
    }

    @Test
    fun j20_aPageThatFailedToLoadIsAskedForAgain() {
        logIn(newUser())
        val added = synchronized(server.store) {
            // Ten copies of the finished session get new ids, which makes 11 in all: a first page
            // of 10 and one more row on page 2.
            val finished = server.store.sessions.first { it["name"] == "第11期 苏格兰单一麦芽专场" }
            (1..10).map { LinkedHashMap(finished).apply { put("id", server.store.newId()) } }.also { server.store.sessions.addAll(it) }
        }
        try {
            val past = page(tab(2).second, 2) as BaseFragment
            waitFor("page 1") { rows(past).size == 10 }
            val more = past.requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            val failed = CountDownLatch(1)
            val online = past.retrofitService
            // Every request now fails, and the latch records that the load-more actually reached
            // the network.
            past.retrofitService = AppTestSupport.service { failed.countDown(); throw IOException("offline") }
            more.autoLoadMore()
            // Advances the looper clock so that any delayed work of autoLoadMore runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            waitFor("the network to fail") { failed.count == 0L }
            // Lets the failed answer be handled before the working service returns; otherwise the
            // retry could still meet the failing one.
            AppTestSupport.settle(500)
            past.retrofitService = online
            // Ending with 11 rows shows the failed page was asked for again and not skipped.
            more.autoLoadMore()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            waitFor("page 2") { rows(past).size == 11 }
        } finally {
            // Removes the copies so other tests see only the one past session.
            synchronized(server.store) { server.store.sessions.removeAll(added) }
        }
    }

    @Test
    fun j21_fastAuctionsRunningSortedByPrice() {
        logIn(newUser())
        val (main, fast) = tab(3)
        val running = page(page(fast, 0), 0, R.id.viewPagerKuaiPai)
        waitFor("the running fast lots") { rows(running).map { it.id }.containsAll(listOf("151", "152")) }
        // Seed lot 153 must not be in the running list.
        assertTrue(rows(running).none { it.id == "153" })
        settleFirstRefresh()
        tap(page(fast, 0).requireView().findViewById(R.id.tvJiaGe))
        waitFor("highest price first", 25_000) { prices(running) == prices(running).sortedDescending() && rows(running).size >= 2 }
        waitFor("the row") { list(running).findViewHolderForAdapterPosition(0) != null }
        tap(rowView(running, 0).findViewById(R.id.llAll))
        // The started detail screen must be for whichever lot is now on top.
        assertEquals(rows(running)[0].id, startedBy(main, GoodsDetailActivity::class.java).getStringExtra("goodsId"))
    }

    @Test
    fun j22_myBidsOnFastAuctions() {
        logIn(newUser())
        val id = newFastLot()
        bid(id, "400")
        val over = newFastLot()
        bid(over, "400")
        server.store.endLot(over)
        val (_, fast) = tab(3)
        // The fast tab's bids page uses the default inner pager id, unlike its running page.
        val running = page(page(fast, 1), 0)
        waitFor("my fast bid") { rows(running).map { it.id } == listOf(id) }
        assertEquals("出价最高", rows(running)[0].bidStatus)
        assertEquals("400.00", rows(running)[0].currentPrice)
        // An ended lot shows its end time and no bid badge, though the server still names the bid.
        val ended = page(page(fast, 1), 1)
        waitFor("my ended fast bid") { rows(ended).map { it.id } == listOf(over) && shownRow(ended, over) }
        assertTrue(rows(ended)[0].bidStatus != null)
        assertEquals(View.GONE, rowView(ended, 0).findViewById<TextView>(R.id.tvBidStatus).visibility)
    }

    /**
     * A 3000 dp tall screen lets every row be bound at once, so the drawn-row check below covers
     * the whole list.
     */
    @Test
    @Config(qualifiers = "h3000dp")
    fun runningListsReloadOnlyWhileShownAndDropTheLotsThatEnded() {
        logIn(newUser())
        val lots = listOf(newLot(), newFastLot())
        val main = start(MainActivity::class.java)
        val lists = runningLists(main)
        waitFor("both lots") { lists.zip(lots).all { (f, id) -> rows(f).any { it.id == id } } }
        settleFirstRefresh()
        // The counter is registered after the first refresh settles, so the initial loads are not
        // counted.
        val timedReloads = reloads(lists[0])
        lots.forEach { server.store.endLot(it) }
        // Away for longer than the timed list's 20 s reload, which waits for the user's return.
        returnTo(main) {
            runFor(21)
            // No reload may happen while the screen is behind another.
            assertEquals(0, timedReloads.get())
        }
        // On return, both lists must drop the ended lots, and the timed list must have reloaded at
        // least once.
        waitFor("the ended lots gone") { lists.zip(lots).all { (f, id) -> rows(f).none { it.id == id } } && timedReloads.get() > 0 }
        for ((tab, f) in listOf(R.id.tvTabPaiMai, R.id.tvTabKuaiPai).zip(lists)) {
            tap(main.findViewById(tab))
            waitFor("every row drawn from the reload") {
                // A leftover row view from before the removal would report a position outside the
                // current data, or -1.
                val shown = (0 until list(f).childCount).map { list(f).getChildAdapterPosition(list(f).getChildAt(it)) }
                shown.isNotEmpty() && shown.all { it in rows(f).indices }
            }
        }
    }

    @Test
    @Config(qualifiers = "h3000dp")
    fun runningListsAskOnceForALotWithoutAReadableEndTime() {
        logIn(newUser())
        val lots = listOf(newLot(), newFastLot())
        // An empty end time and a high price put each lot at the top once the list is sorted by
        // price.
        synchronized(server.store) { lots.map { Store.find(server.store.goods, it) }.forEach { it["endTime"] = ""; it["currentPrice"] = "99999.00" } }
        try {
            val main = start(MainActivity::class.java)
            val lists = runningLists(main)
            for ((i, tab) in listOf(R.id.tvTabPaiMai, R.id.tvTabKuaiPai).withIndex()) {
                tap(main.findViewById(tab))
                waitFor("the first load") { rows(lists[i]).isNotEmpty() }
                settleFirstRefresh()
                tap(lists[i].requireParentFragment().requireView().findViewById(R.id.tvJiaGe))
                waitFor("the lot on top", 25_000) { rows(lists[i]).firstOrNull()?.id == lots[i] && shownRow(lists[i], lots[i]) }
                settleFirstRefresh()
                // Counting starts once the lot is shown on top; three quiet seconds show the lot
                // without an end time does not set off repeated reloads.
                val count = reloads(lists[i])
                runFor(3)
                assertEquals(0, count.get())
            }
        } finally {
            // The lots are ended even when the test fails, so they leave the running lists of
            // later tests.
            lots.forEach { server.store.endLot(it) }
        }
    }

    @Test
    fun j24_myFollowedLotsAndTopics() {
        logIn(newUser())
        val id = newLot()
        synchronized(server.store) {
            // Each follow is stored as user id, a type number and an item id: 1 for the lot, 2 for
            // topic 301.
            server.store.focuses.add("${Constans.userId}|1|$id")
            server.store.focuses.add("${Constans.userId}|2|301")
        }
        val (main, auctions) = tab(2)
        tap(auctions.requireView().findViewById(R.id.woDeGuanZhu))
        val follows = start(GuanZhuListActivity::class.java, startedBy(main, GuanZhuListActivity::class.java))
        val pager = follows.findViewById<ViewPager>(R.id.viewPagerPaiMai).adapter as FragmentStatePagerAdapter
        val lots = pager.getItem(0)
        waitFor("the followed lot") { rows(lots).map { it.id } == listOf(id) }
        waitFor("the row") { list(lots).findViewHolderForAdapterPosition(0) != null }
        // The row's end time must match the store's endTime for the lot, after the label prefix.
        assertEquals("结束时间:${lot(id)["endTime"]}", rowView(lots, 0).findViewById<TextView>(R.id.tvEndTime).text.toString())
        // The topics page keeps its list in a RecyclerView with a different id, recyclerView.
        val topics = pager.getItem(1).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the followed topic") { topics.adapter?.itemCount == 1 }
    }
}
