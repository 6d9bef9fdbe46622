/*
 * Covers the home tab, the me tab, the user's own page, profile editing and the contact and
 * process pages. The tests drive MainActivity's tab fragments, found by tags "tab1" to "tab5", and
 * the activities they start, against the test server. The publish helper seeds posts or topics
 * into the store and then calls recount, so the user's counters match. One test deletes a topic
 * through its swipe menu. Another holds a delete response until a refresh has finished, to check
 * that the refreshed list is kept.
 */
package com.lanlevan.auctionapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import auctionserver.Store
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.lanlevan.auctionapp.AppTestSupport.expectToast
import com.lanlevan.auctionapp.AppTestSupport.logIn
import com.lanlevan.auctionapp.AppTestSupport.newUser
import com.lanlevan.auctionapp.AppTestSupport.server
import com.lanlevan.auctionapp.AppTestSupport.start
import com.lanlevan.auctionapp.AppTestSupport.startedBy
import com.lanlevan.auctionapp.AppTestSupport.tap
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.AppTestSupport.walletUser
import com.lanlevan.auctionapp.activity.AddOrEditGoodsActivity
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.LianXiActivity
import com.lanlevan.auctionapp.activity.SettingActivity
import com.lanlevan.auctionapp.activity.user.EditUserInfoActivity
import com.lanlevan.auctionapp.activity.user.SetNameActivity
import com.lanlevan.auctionapp.activity.user.SetQianMingActivity
import com.lanlevan.auctionapp.activity.user.UserMainActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.HuaTiOrDongTaiListM
import com.lanlevan.auctionapp.bean.LoginResultM
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The home tab, the me tab, my page and my profile, and contacting the platform. */
@RunWith(RobolectricTestRunner::class)
class HomeAndMeTest {

    @After
    fun close() = AppTestSupport.closeAll()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Searches the whole window, so ids inside fragments are found too.
     */
    private fun Activity.text(id: Int) = window.decorView.text(id)
    private fun RecyclerView.rows() = adapter?.itemCount ?: 0
    /**
     * requireView throws if the fragment for that tag has no view yet.
     */
    private fun tab(main: MainActivity, index: Int) = main.supportFragmentManager.findFragmentByTag("tab$index")!!.requireView()

    /** A post (or a topic) the user published earlier. */
    private fun publish(userId: String, topic: Boolean, text: String) = synchronized(server.store) {
        val row = linkedMapOf<String, Any?>("id" to server.store.newId(), "userId" to userId, "content" to text, "picture" to "",
            "likeNum" to 0, "commentNum" to 0, "createTime" to Store.now())
        if (topic) row.putAll(mapOf("title" to text, "classifyId" to "1"))
        (if (topic) server.store.topics else server.store.posts).add(0, row)
        server.store.recount(userId)
    }

    @Test
    fun j17_homeShowsBannerAuctionsFastAuctionsTopicsPostsAndLinksToTheTabs() {
        logIn(newUser())
        val main = start(MainActivity::class.java)
        val home = tab(main, 1)
        // Auction rows are counted by adapter, fast-auction rows by laid-out children, because the
        // test taps the first child.
        val (lots, fast) = home.findViewById<RecyclerView>(R.id.recyclerViewPaiMai) to home.findViewById<RecyclerView>(R.id.recyclerViewKuaiPai)
        waitFor("the home lists") {
            lots.rows() > 0 && fast.childCount > 0 && home.findViewById<RecyclerView>(R.id.recyclerViewHuaTi).rows() > 0 &&
                home.findViewById<RecyclerView>(R.id.recyclerViewDongTai).rows() > 0
        }
        val banner = home.findViewById<ViewGroup>(R.id.banner).getChildAt(0) as ViewPager
        waitFor("the banner") { banner.adapter?.count == 2 }
        assertTrue(lots.getChildAt(0).text(R.id.goodsId).startsWith("编号:"))
        tap(fast.getChildAt(0).findViewById(R.id.llAll))
        val goodsId = startedBy(main, GoodsDetailActivity::class.java).getStringExtra("goodsId")
        // The fast-auction row opens a lot whose type in the store is 2.
        assertEquals(2, Store.num(AppTestSupport.lot(goodsId!!)["type"]).toInt())
        // Each link must select the matching bottom tab and show fragment tab2 to tab4 while
        // hiding home. index - 2 maps 2..4 onto the three tab views.
        for ((link, index) in listOf(R.id.tvLookAllPaiMai to 2, R.id.tvLookAllKuaiPai to 3, R.id.tvLookAllHuaTi to 4)) {
            tap(home.findViewById(link))
            assertTrue(main.findViewById<View>(listOf(R.id.tvTabPaiMai, R.id.tvTabKuaiPai, R.id.tvTabJiaoLiu)[index - 2]).isSelected)
            assertTrue(main.supportFragmentManager.findFragmentByTag("tab$index")!!.isVisible && !home.isShown)
        }
    }

    @Test
    fun j12_meTabShowsTheAccountAsTheServerHasIt() {
        val loggedOut = start(MainActivity::class.java)
        tap(loggedOut.findViewById(R.id.tvTabWoDe))
        // With no login, the me tab shows the logged-out name.
        assertEquals("未登录", tab(loggedOut, 5).text(R.id.tvUserName))

        val user = walletUser("321.50")
        val id = user["id"] as String
        synchronized(server.store) {
            server.store.user(id)["signature"] = "只喝单一麦芽"
            // One focus row added directly, so the follow count below reads 1.
            server.store.focuses.add("$id|2|301")
        }
        publish(id, false, "今晚的酒")
        val main = start(MainActivity::class.java)
        tap(main.findViewById(R.id.tvTabWoDe))
        val me = tab(main, 5)
        // The balance shows exactly as stored, with two decimals.
        waitFor("the account") { me.text(R.id.tvMoney) == "321.50" }
        assertEquals(user["nickName"], me.text(R.id.tvUserName))
        assertEquals("只喝单一麦芽", me.text(R.id.tvUserRemark))
        assertEquals("1", me.text(R.id.tvFaBuNumber))
        assertEquals("1", me.text(R.id.tvGuanZhuNumber))
        // Loading the me tab writes the server's account into the cached Constans.userInfo.
        assertEquals("只喝单一麦芽", Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java).signature)
        tap(me.findViewById(R.id.ivSetting))
        startedBy(main, SettingActivity::class.java)
    }

    @Test
    fun j16_contactUsEndsWithoutWeChatAndTheProcessPagesShow() {
        val main = start(MainActivity::class.java)
        tap(main.findViewById(R.id.tvTabWoDe))
        tap(tab(main, 5).findViewById(R.id.tvLianXiWoMen))
        // The required app is not installed in the test environment, so contacting ends in a
        // toast.
        expectToast("您还没有安装微信，请安装后重试")
        for ((type, title) in listOf(1 to "寄拍流程", 2 to "快拍流程")) {
            // Form type 1 and type 2 each open the process page with their own title. That page
            // shows the process image and hides the logo.
            val form = start(AddOrEditGoodsActivity::class.java, Intent().putExtra("type", type))
            tap(form.findViewById(R.id.tv_right_title))
            val page = start(LianXiActivity::class.java, startedBy(form, LianXiActivity::class.java))
            assertEquals(title, page.text(R.id.tv_title_title))
            assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ivLiuCheng).visibility)
            assertEquals(View.GONE, page.findViewById<View>(R.id.ivLogo).visibility)
        }
    }

    @Test
    fun j13_myPageListsMyPostsAndTopicsAndDeletesThem() {
        val id = newUser().also { logIn(it) }["id"] as String
        publish(id, false, "第一条动态")
        publish(id, false, "第二条动态")
        publish(id, true, "我的话题")
        val page = start(UserMainActivity::class.java)
        val pages = page.findViewById<ViewPager>(R.id.viewPager).adapter as FragmentStatePagerAdapter
        val posts = pages.getItem(0).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val topics = pages.getItem(1).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Also waits for laid-out children, because the test taps rows next.
        waitFor("my posts and topics") { posts.rows() == 2 && topics.rows() == 1 && posts.childCount > 0 && topics.childCount == 1 }
        tap(posts.getChildAt(0).findViewById(R.id.tvDelete))
        waitFor("one post left") { posts.rows() == 1 }
        // Only one of this user's posts remains in the store.
        assertEquals(1, server.store.posts.count { it["userId"] == id })

        // Swipe the topic's row open, then tap its menu's 删除.
        val row = topics.getChildAt(0) as SwipeMenuLayout
        // Opens the menu with zero duration; computeScroll then applies the scroll so the menu
        // buttons are in place.
        row.smoothOpenRightMenu(0)
        row.computeScroll()
        // The menu button is found by its SwipeMenuBridge tag.
        tap(findTagged(row)!!)
        waitFor("no topic left") { topics.rows() == 0 }
        assertEquals(0, server.store.topics.count { it["userId"] == id })
    }

    @Test
    fun j13_aDeleteAnsweredAfterARefreshRemovesThePostDeleted() {
        val id = newUser().also { logIn(it) }["id"] as String
        publish(id, false, "第一条动态")
        publish(id, false, "第二条动态")
        val page = start(UserMainActivity::class.java)
        val mine = (page.findViewById<ViewPager>(R.id.viewPager).adapter as FragmentStatePagerAdapter).getItem(0) as BaseFragment
        val posts = mine.requireView().findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)
        @Suppress("UNCHECKED_CAST")
        fun shown() = (posts.originAdapter as BaseQuickAdapter<HuaTiOrDongTaiListM.DataBean.RowBean, *>).data.map { it.content }
        waitFor("my posts") { shown() == listOf("第二条动态", "第一条动态") && posts.childCount > 0 }
        // The delete's answer is slow: a refresh, with a post made meanwhile on another device,
        // is shown before it.
        val refreshed = CountDownLatch(1)
        // This client makes the delete response wait on the latch, for up to 20 s, after the
        // server has answered. Every other call passes through at once.
        mine.retrofitService = AppTestSupport.service { chain ->
            chain.proceed(chain.request()).also { if (chain.request().url.encodedPath.endsWith("deleteUserTopicOrDynamic")) refreshed.await(20, TimeUnit.SECONDS) }
        }
        // A third post appears in the store as if made on another device.
        publish(id, false, "第三条动态")
        // The top row is the second post, the newest one shown.
        tap(posts.getChildAt(0).findViewById(R.id.tvDelete))
        // The server has already deleted it, while the client is still waiting for its answer.
        waitFor("the delete done") { synchronized(server.store) { server.store.posts.none { it["content"] == "第二条动态" } } }
        mine.requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoRefresh()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("the refresh") { shown() == listOf("第三条动态", "第一条动态") }
        // Releases the held answer. The late delete must leave the refreshed list as it was, and
        // must not take out another row by its old position.
        refreshed.countDown()
        AppTestSupport.settle()
        assertEquals(listOf("第三条动态", "第一条动态"), shown())
    }

    /**
     * Depth-first search for the first view tagged with a SwipeMenuBridge; returns null if there
     * is none.
     */
    private fun findTagged(view: View): View? = when {
        view.tag is SwipeMenuBridge -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findTagged(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun j11_editNicknameSignatureAndAvatar() {
        val id = newUser().also { logIn(it) }["id"] as String
        val edit = start(EditUserInfoActivity::class.java)
        fun change(field: Int, screen: Class<out Activity>, value: String) {
            tap(edit.findViewById(field))
            // The edit screen is started for a result. Its recorded intent is launched here, and
            // its result is fed back with receiveResult as the system would.
            val request = shadowOf(edit).nextStartedActivityForResult.intent
            val set = start(screen, request)
            set.findViewById<EditText>(R.id.etContent).setText(value)
            tap(set.findViewById(R.id.tvCommit))
            // A commit finishes the edit screen.
            assertTrue(set.isFinishing)
            shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(set).resultIntent)
        }
        fun cached() = Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java)
        change(R.id.tvUserName, SetNameActivity::class.java, "老饕")
        waitFor("the nickname") { cached().nickName == "老饕" }
        change(R.id.tvRemark, SetQianMingActivity::class.java, "只喝单一麦芽")
        waitFor("the signature") { cached().signature == "只喝单一麦芽" }

        val picture = File(RuntimeEnvironment.getApplication().cacheDir, "me.png")
        picture.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        AppTestSupport.pickPicture(edit.findViewById(R.id.ivUserPic), picture)
        // The avatar upload is done once the cached avatar holds the server's file path; it can
        // take up to 15 s.
        waitFor("the avatar", 15_000) { cached().avatar.orEmpty().contains("/pm/files/") }
        // The server stores all three new values.
        assertEquals(listOf("老饕", "只喝单一麦芽", cached().avatar), listOf("nickName", "signature", "avatar").map { server.store.user(id)[it] })
    }
}
