/*
 * Robolectric tests of the message screens against the in-process test backend reached through
 * AppTestSupport.server. They cover system messages opened from the message hub, comment and like
 * notices on the user's own post, and which screen opening a push notification starts. Each test
 * seeds users and data straight into server.store under its lock, or posts as another user over
 * HTTP. It then drives the screens by starting each activity from the intent the previous one
 * fired, and polls with waitFor until the asynchronous loads arrive. closeAll runs after every
 * test.
 */
package com.lanlevan.auctionapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import com.lanlevan.auctionapp.AppTestSupport.idle
import com.lanlevan.auctionapp.AppTestSupport.lot
import com.lanlevan.auctionapp.AppTestSupport.logIn
import com.lanlevan.auctionapp.AppTestSupport.newLot
import com.lanlevan.auctionapp.AppTestSupport.newUser
import com.lanlevan.auctionapp.AppTestSupport.server
import com.lanlevan.auctionapp.AppTestSupport.start
import com.lanlevan.auctionapp.AppTestSupport.startedBy
import com.lanlevan.auctionapp.AppTestSupport.tap
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.activity.dtandhuati.DongTaiDetailActivity
import com.lanlevan.auctionapp.activity.user.jingpai.JingPaiOrderActivity
import com.lanlevan.auctionapp.activity.xiaoxi.PingLunMessageActivity
import com.lanlevan.auctionapp.activity.xiaoxi.XiTongMessageActivity
import com.lanlevan.auctionapp.activity.xiaoxi.XiTongMessageDetailActivity
import com.lanlevan.auctionapp.activity.xiaoxi.XiaoXIMainActivity
import com.lanlevan.auctionapp.activity.xiaoxi.ZanMessageActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** The message centre, push notifications and the WeChat callback screens. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    @After
    fun close() = AppTestSupport.closeAll()

    /** Another user acting through the backend, as their own app would. */
    private fun post(path: String, vararg fields: Pair<String, String>) {
        // Sends a form-encoded POST in which only the values are URL-encoded; the keys are sent as
        // given.
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(fields.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
        }
        // The reply must contain "code":200, so a rejected action stops the test here rather than
        // at a later, less clear assertion.
        assertTrue(connection.inputStream.bufferedReader().readText().contains("\"code\":200"))
    }

    private fun rows(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id)

    /** My post, and another user who comments on it and likes it. */
    private fun myPostWithACommentAndALike(): String {
        // Both users are real accounts in the store. The post is written straight into the store
        // at index 0, while the comment and the like go through the API as the other user, so the
        // backend's own handling produces what the comment and like screens load.
        val me = newUser()
        logIn(me)
        // The store is shared with the server's request threads, so every read-modify step on it
        // here holds its monitor.
        val postId = synchronized(server.store) {
            val post = linkedMapOf<String, Any?>("id" to server.store.newId(), "userId" to me["id"], "content" to "我的第一瓶",
                "picture" to "", "createTime" to auctionserver.Store.now())
            server.store.posts.add(0, post)
            post["id"] as String
        }
        val other = newUser()["id"] as String
        post("api/comment", "userId" to other, "level" to "1", "dynamicOrTopicId" to postId, "type" to "2", "content" to "好酒")
        post("api/like", "userId" to other, "likedId" to postId, "type" to "2")
        return postId
    }

    @Test
    fun j61_systemMessagesFromTheHubAreMarkedReadAndLinkToTheirTask() {
        val me = newUser()
        logIn(me)
        val id = me["id"] as String
        synchronized(server.store) {
            // One message is tied to a freshly seeded lot and one has no lot; the second one's
            // body is HTML.
            server.store.systemMessage(id, lot(newLot()), 4, "恭喜中拍", "您已中拍")
            server.store.systemMessage(id, null, 0, "平台公告", "<p>春节不打烊</p>")
        }
        // The hub is reached by tapping through the main screen's tabs. Robolectric only records a
        // started activity, so each next screen is built from the intent that startedBy pulls from
        // the previous one.
        val main = start(MainActivity::class.java)
        tap(main.findViewById(R.id.tvTabWoDe))
        tap(main.supportFragmentManager.findFragmentByTag("tab5")!!.requireView().findViewById(R.id.ivXiaoXi))
        val hub = start(XiaoXIMainActivity::class.java, startedBy(main, XiaoXIMainActivity::class.java))
        tap(hub.findViewById(R.id.llXiTong))
        val list = start(XiTongMessageActivity::class.java, startedBy(hub, XiTongMessageActivity::class.java))
        val rows = rows(list, R.id.recyclerViewXiaoXi)
        // childCount counts laid-out rows, so this waits for both the network load and the layout.
        waitFor("both messages") { rows.childCount == 2 }

        // The notice was stored second but is drawn first, so the list shows the newest message
        // first.
        val notice = rows.getChildAt(0)
        assertEquals("平台公告", notice.findViewById<TextView>(R.id.tv_control).text.toString())
        tap(notice.findViewById(R.id.llAll))
        // The tap starts the detail for a result. nextStartedActivityForResult takes that start,
        // and nextStartedActivity then removes the same start from the plain queue, so later
        // checks see only new starts.
        val detailIntent = shadowOf(list).nextStartedActivityForResult.intent
        shadowOf(list).nextStartedActivity
        val detail = start(XiTongMessageDetailActivity::class.java, detailIntent)
        assertEquals("平台公告", detail.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Opening the detail marks the message read on the server, where isRead is the string "1".
        waitFor("the notice read") { server.store.messages.first { it["title"] == "平台公告" }["isRead"] == "1" }
        detail.finish()
        // The detail's result is handed back to the list by hand. The list then hides tvYiDu on
        // the notice row.
        shadowOf(list).receiveResult(detailIntent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        idle()
        assertEquals(View.GONE, rows.getChildAt(0).findViewById<View>(R.id.tvYiDu).visibility)

        val won = rows.getChildAt(1)
        // The won-lot row's intro ends with a pay prompt, and tapping its goods block opens
        // JingPaiOrderActivity at position 0 and marks the message read.
        assertTrue(won.findViewById<TextView>(R.id.tvIntro).text.endsWith("点击付款>>>"))
        tap(won.findViewById(R.id.llGoods))
        // The jump is polled for rather than read at once, because it is not there straight after
        // the tap.
        waitFor("the jump") { shadowOf(list).peekNextStartedActivity() != null }
        assertEquals(0, startedBy(list, JingPaiOrderActivity::class.java).getIntExtra("position", -1))
        assertEquals("1", server.store.messages.first { it["title"] == "恭喜中拍" }["isRead"])

        // New messages move the rows down; a recycled row opens the notice only where it shows it.
        synchronized(server.store) {
            // Two newer messages push the earlier ones down. After the refresh, the recycled row
            // views hold different messages than before.
            server.store.systemMessage(id, lot(newLot()), 0, "开拍提醒", "您关注的拍品已开拍")
            server.store.systemMessage(id, null, 7, "余额变动", "您的账户余额增加了100.00元")
        }
        list.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoRefresh()
        // autoRefresh runs through the layout's animation on the main looper, so the looper's
        // clock is moved 2 s before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The adapter's count reflects the loaded data however many rows are drawn.
        waitFor("all four messages") { rows.adapter?.itemCount == 4 }
        // Every drawn row is tapped. Only a row showing 平台公告 may start a detail, and only with
        // that title. Any other row must start nothing for a result, so a click handler still
        // bound to an earlier position makes this assertion fail.
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            tap(row.findViewById(R.id.llAll))
            // When no start was recorded, the safe-call chain leaves opened null, which is what
            // non-notice rows must give.
            val opened = shadowOf(list).nextStartedActivityForResult?.intent?.getStringExtra("title")
            shadowOf(list).nextStartedActivity
            val title = row.findViewById<TextView>(R.id.tv_control).text.toString()
            // The row's title is the assertion message, so a failure names the row.
            assertEquals(title, if (title == "平台公告") "平台公告" else null, opened)
        }
    }

    @Test
    fun j62_commentsOnMyPostOpenThePost() {
        // The comment list holds just the other user's comment. Its row opens
        // DongTaiDetailActivity with the post's id as dynamicId.
        val postId = myPostWithACommentAndALike()
        val comments = start(PingLunMessageActivity::class.java)
        val rows = rows(comments, R.id.recyclerViewXiaoXi)
        waitFor("the comment") { rows.childCount == 1 }
        assertEquals("好酒", rows.getChildAt(0).findViewById<TextView>(R.id.tvContent).text.toString())
        tap(rows.getChildAt(0).findViewById(R.id.llAll))
        assertEquals(postId, startedBy(comments, DongTaiDetailActivity::class.java).getStringExtra("dynamicId"))
    }

    @Test
    fun j63_likesOfMyPostOpenThePost() {
        // Uses the same seeded post as the comment test. The like list must show one row, and it
        // opens the same post.
        val postId = myPostWithACommentAndALike()
        val likes = start(ZanMessageActivity::class.java)
        val rows = rows(likes, R.id.recyclerViewXiaoXi)
        waitFor("the like") { rows.childCount == 1 }
        tap(rows.getChildAt(0).findViewById(R.id.llAll))
        assertEquals(postId, startedBy(likes, DongTaiDetailActivity::class.java).getStringExtra("dynamicId"))
    }

    @Test
    fun openingAPushNotificationStartsTheScreenTheReceiverChooses() {
        // A logged-in user opens the same notification twice. With MainActivity resumed, the
        // receiver starts XiTongMessageActivity. Once MainActivity is paused and stopped, it
        // starts MainActivity instead, with FLAG_ACTIVITY_NEW_TASK, as Android requires for a
        // start from a non-activity context.
        logIn(newUser())
        val app = RuntimeEnvironment.getApplication()
        fun open(): Intent {
            // notificationOpened is called directly, and idle lets the handling post its start.
            // The intent is read from the application's shadow because the start does not come
            // from an activity.
            JPushInterface.notificationOpened(app, NotificationMessage("订单提醒", "您有新的系统消息", "{}"))
            idle()
            return shadowOf(app).nextStartedActivity
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(XiTongMessageActivity::class.java.name, open().component!!.className)
        main.pause().stop()
        val fromBackground = open()
        assertEquals(MainActivity::class.java.name, fromBackground.component!!.className)
        assertTrue(fromBackground.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The controller is destroyed last so the activity does not outlive the test.
        main.destroy()
    }
}
