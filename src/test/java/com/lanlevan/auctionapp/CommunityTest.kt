/*
 * Exercises the community screens end to end against the in-process test server held by
 * AppTestSupport. Activities are started with intent extras, views are tapped or filled in, and
 * waitFor polls until the network replies reach the UI. Several tests seed posts or comments
 * straight into the server's store under its lock. They then check both what the screen shows and
 * what the store recorded: comment parents, like and follow keys, category ids and uploaded
 * picture paths. After each test, cleanup is handed to AppTestSupport.closeAll.
 */
package com.lanlevan.auctionapp

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flyco.tablayout.SlidingTabLayout
import com.lanlevan.auctionapp.AppTestSupport.dialog
import com.lanlevan.auctionapp.AppTestSupport.expectToast
import com.lanlevan.auctionapp.AppTestSupport.logIn
import com.lanlevan.auctionapp.AppTestSupport.newUser
import com.lanlevan.auctionapp.AppTestSupport.server
import com.lanlevan.auctionapp.AppTestSupport.start
import com.lanlevan.auctionapp.AppTestSupport.startedBy
import com.lanlevan.auctionapp.AppTestSupport.tap
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.activity.SearchActivity
import com.lanlevan.auctionapp.activity.SearchResultActivity
import com.lanlevan.auctionapp.activity.dtandhuati.DongTaiDetailActivity
import com.lanlevan.auctionapp.activity.dtandhuati.FaBuActivity
import com.lanlevan.auctionapp.activity.dtandhuati.HuaTiDetailActivity
import com.lanlevan.auctionapp.activity.dtandhuati.LookMoreHuaTiActivity
import com.lanlevan.auctionapp.activity.dtandhuati.SearchHuaTiActivity
import com.lanlevan.auctionapp.dialog.CommendInputDialogFragment
import com.lanlevan.auctionapp.dialog.SeletHtTypeDialog
import com.lanlevan.auctionapp.dialog.ShareDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The community: the tab, topics and posts, comments, likes, publishing, sharing and search. */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {

    @After
    fun close() = AppTestSupport.closeAll()

    /**
     * Counts adapter rows rather than laid-out children. A missing adapter counts as zero, so
     * waitFor can poll before the first response arrives.
     */
    private fun rows(activity: android.app.Activity, id: Int) = activity.findViewById<RecyclerView>(id).adapter?.itemCount ?: 0

    /**
     * Inserts a post at the front of the store's list, written by a fresh user rather than the
     * logged-in one. It locks the store the same way the other direct edits do. The new id is
     * returned for use as the "dynamicId" extra.
     */
    private fun newPost(content: String): String = synchronized(server.store) {
        val author = newUser()
        val post = linkedMapOf<String, Any?>("id" to server.store.newId(), "userId" to author["id"], "content" to content,
            "picture" to "", "createTime" to auctionserver.Store.now())
        server.store.posts.add(0, post)
        post["id"] as String
    }

    @Test
    fun j53_communityTabShowsCategoriesTopTopicsAndPosts() {
        val main = start(MainActivity::class.java)
        tap(main.findViewById(R.id.tvTabJiaoLiu))
        // The community tab's fragment is looked up by its "tab4" tag. requireView throws if the
        // fragment has no view yet.
        val tab = main.supportFragmentManager.findFragmentByTag("tab4")!!.requireView()
        waitFor("the posts") { (tab.findViewById<RecyclerView>(R.id.recyclerViewDongTai).adapter?.itemCount ?: 0) >= 3 }
        waitFor("the top topics") { (tab.findViewById<RecyclerView>(R.id.recyclerViewHuaTi).adapter?.itemCount ?: 0) > 0 }
        assertEquals(3, tab.findViewById<SlidingTabLayout>(R.id.tabLayoutFenLei).tabCount)
    }

    @Test
    fun j54_allTopicsAreListed() {
        val all = start(LookMoreHuaTiActivity::class.java)
        waitFor("the topics") { rows(all, R.id.recyclerView) >= 3 }
    }

    @Test
    fun j55_readATopicAndAPostWithTheirComments() {
        // "301" and "401" are rows already present in the test server's store; the expected title
        // and content below match them.
        val topic = start(HuaTiDetailActivity::class.java, Intent().putExtra("topicId", "301"))
        waitFor("the topic") { topic.findViewById<TextView>(R.id.tvTitle).text.toString() == "#雪莉桶威士忌怎么品" }
        val post = start(DongTaiDetailActivity::class.java, Intent().putExtra("dynamicId", "401"))
        waitFor("the post") { post.findViewById<TextView>(R.id.tvContent).text.startsWith("今晚开了一瓶麦卡伦12年") }
        waitFor("its comments") { rows(post, R.id.recyclerViewPingLun) >= 1 }
    }

    @Test
    fun j56_commentOnAPostThenReplyToTheComment() {
        logIn(newUser())
        val postId = newPost("求推荐入门酒")
        val post = start(DongTaiDetailActivity::class.java, Intent().putExtra("dynamicId", postId))
        fun send(text: String) {
            // The comment box is a dialog fragment opened by the tap before each send. single()
            // fails if none, or more than one, is showing.
            val input = post.supportFragmentManager.fragments.filterIsInstance<CommendInputDialogFragment>().single().requireView()
            input.findViewById<EditText>(R.id.etCommend).setText(text)
            tap(input.findViewById(R.id.tvSend))
        }
        tap(post.findViewById(R.id.tvPingLun))
        send("试试格兰菲迪12年")
        // Exactly one row, so the first child below is this comment.
        waitFor("the comment") { rows(post, R.id.recyclerViewPingLun) == 1 }
        val comment = server.store.comments.first { it["content"] == "试试格兰菲迪12年" }
        assertEquals(postId, comment["dynamicOrTopicId"])

        val row = post.findViewById<RecyclerView>(R.id.recyclerViewPingLun).getChildAt(0)
        tap(row.findViewById(R.id.tvHuiFu))
        send("谢谢")
        // The reply may appear in the nested list of the row captured above. If the list has
        // rebuilt its rows, it may instead appear in the current first row, so either count is
        // accepted.
        waitFor("the reply") { (row.findViewById<RecyclerView>(R.id.recyclerViewPL).adapter?.itemCount ?: 0) == 1 || rowsOfReplies(post) == 1 }
        // The reply's superiorId must point to the comment it answers.
        assertEquals(comment["id"], server.store.comments.first { it["content"] == "谢谢" }["superiorId"])
    }

    @Test
    fun j56_aCommentAfterALoadMoreReloadsTheFirstPage() {
        val me = newUser()
        logIn(me)
        val postId = newPost("老酒收藏心得")
        synchronized(server.store) {
            // Eleven first-level comments by this user, one more than the ten that page 1 is
            // expected to hold.
            for (n in 1..11) server.store.comments.add(linkedMapOf("id" to server.store.newId(), "type" to 2, "dynamicOrTopicId" to postId,
                "level" to 1, "rootId" to null, "userId" to me["id"], "content" to "第${n}条", "createTime" to auctionserver.Store.now(), "likeNum" to 0))
        }
        val post = start(DongTaiDetailActivity::class.java, Intent().putExtra("dynamicId", postId))
        waitFor("page 1") { rows(post, R.id.recyclerViewPingLun) == 10 }
        // autoLoadMore runs the refresh layout's load-more path as a scroll to the bottom would,
        // which fetches page 2 and brings the count to 11.
        post.findViewById<com.scwang.smartrefresh.layout.SmartRefreshLayout>(R.id.smartRefreshLayout).autoLoadMore()
        waitFor("page 2") { rows(post, R.id.recyclerViewPingLun) == 11 }
        tap(post.findViewById(R.id.tvPingLun))
        val input = post.supportFragmentManager.fragments.filterIsInstance<CommendInputDialogFragment>().single().requireView()
        input.findViewById<EditText>(R.id.etCommend).setText("第12条")
        tap(input.findViewById(R.id.tvSend))
        // After a send, the list must hold page 1 fetched again, not page 2 with the new comment
        // appended. That page is newest first, from comment 12 down to comment 3: ten rows, so the
        // two oldest drop out.
        waitFor("page 1 with the new comment") { post.mPingLunList.map { it.content } == (12 downTo 3).map { "第${it}条" } }
        // The count label ends in 10, the size of the reloaded page, not the 12 comments stored.
        assertEquals("评论10", post.findViewById<TextView>(R.id.tvPingLunNumber).text.toString())
    }

    /**
     * Returns 0 while no row is laid out yet, so waitFor can keep polling.
     */
    private fun rowsOfReplies(post: DongTaiDetailActivity): Int {
        val row = post.findViewById<RecyclerView>(R.id.recyclerViewPingLun).getChildAt(0) ?: return 0
        return row.findViewById<RecyclerView>(R.id.recyclerViewPL).adapter?.itemCount ?: 0
    }

    @Test
    fun j57_likeThenUnlikeAPost() {
        logIn(newUser())
        val postId = newPost("今晚喝什么")
        val post = start(DongTaiDetailActivity::class.java, Intent().putExtra("dynamicId", postId))
        val like = post.findViewById<TextView>(R.id.tvDianZanDT)
        waitFor("the post") { post.findViewById<TextView>(R.id.tvContent).text.toString() == "今晚喝什么" }
        // A post stored with an empty picture string shows no picture rows.
        assertEquals(0, rows(post, R.id.recyclerViewPic))
        assertEquals("0", like.text.toString())
        tap(like)
        waitFor("liked") { like.text.toString() == "1" }
        // A like is stored as the key "userId|2|postId"; topic follows below use the same key
        // shape.
        assertTrue(server.store.likes.contains("${Constans.userId}|2|$postId"))
        tap(like)
        waitFor("unliked") { like.text.toString() == "0" }
        assertTrue(!server.store.likes.contains("${Constans.userId}|2|$postId"))
    }

    /**
     * Writes a 64×48 PNG into the cache directory for the picker, replacing the file on each call.
     */
    private fun picture() = File(RuntimeEnvironment.getApplication().cacheDir, "bottle.png").also { picture ->
        picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Picks a picture for the post and waits for its upload. */
    private fun addPicture(publish: FaBuActivity): RecyclerView {
        val grid = publish.findViewById<RecyclerView>(R.id.recyclerViewPic)
        // An empty grid holds one child, the add tile.
        waitFor("the add tile") { grid.childCount == 1 }
        AppTestSupport.pickPicture(grid.getChildAt(0).findViewById(R.id.ivAddImage), picture())
        // Two items after the upload: the picture, plus the add entry, which stays last as the
        // empty string checked in j59.
        waitFor("the uploaded picture", 15_000) { grid.adapter?.itemCount == 2 }
        return grid
    }

    @Test
    fun j58_publishAPostWithAPicture() {
        logIn(newUser())
        val publish = start(FaBuActivity::class.java, Intent().putExtra("type", 0))
        // A picture whose upload fails on the network gives the add tile back.
        publish.retrofitService = AppTestSupport.offline
        AppTestSupport.pickPicture(publish.findViewById<RecyclerView>(R.id.recyclerViewPic).getChildAt(0).findViewById(R.id.ivAddImage), picture())
        waitFor("the add tile back") { publish.imageList == listOf("") }
        // Puts back the working service from RetrofitHelper before the upload that should succeed.
        publish.retrofitService = com.lanlevan.auctionapp.api.RetrofitHelper.getInstance(publish).server
        addPicture(publish)
        publish.findViewById<EditText>(R.id.etContent).setText("新开的一瓶")
        tap(publish.findViewById(R.id.tvCommit))
        expectToast("发布成功")
        val post = server.store.posts.first { it["content"] == "新开的一瓶" }
        assertEquals(Constans.userId, post["userId"])
        // The stored picture holds the server's file path, so the uploaded URL was submitted, not
        // the local file.
        assertTrue(post["picture"].toString().contains("/pm/files/"))
    }

    @Test
    fun j59_publishATopicInACategory() {
        logIn(newUser())
        // Type 1 opens the form for a topic; type 0 above is for a post.
        val publish = start(FaBuActivity::class.java, Intent().putExtra("type", 1))
        val grid = addPicture(publish)
        publish.findViewById<EditText>(R.id.etContent).setText("大家最爱哪个产区？")
        // A refused submit keeps the add tile; deleting the only picture then leaves just the tile.
        tap(publish.findViewById(R.id.tvCommit))
        // A submit with no title is refused with this toast, and the add tile stays last in the
        // list.
        expectToast("请输入标题")
        assertEquals("", publish.imageList.last())
        // The first tile is the uploaded picture, and deleting it leaves only the add entry.
        tap(grid.getChildAt(0).findViewById(R.id.ivDelete))
        assertEquals(listOf(""), publish.imageList)
        publish.findViewById<EditText>(R.id.etTitle).setText("产区之争")
        val category = publish.findViewById<TextView>(R.id.tvFenLei)
        // Once the categories have loaded, the form preselects the first one.
        waitFor("the first category chosen") { category.text.toString() == "品鉴" }
        tap(publish.findViewById(R.id.llFenLei))
        val types = dialog(SeletHtTypeDialog::class.java).findViewById<RecyclerView>(R.id.recyclerViewType)
        waitFor("the categories") { types.childCount == 3 }
        // Picking the second row shows its name, and the topic is stored with classifyId "2".
        tap(types.getChildAt(1).findViewById(R.id.llAll))
        assertEquals("收藏", category.text.toString())
        tap(publish.findViewById(R.id.tvCommit))
        expectToast("发布成功")
        val topic = server.store.topics.first { it["title"] == "产区之争" }
        assertEquals("2", topic["classifyId"])
    }

    @Test
    fun j60_shareWithoutWeChatAndCopyTheLink() {
        val post = start(DongTaiDetailActivity::class.java, Intent().putExtra("dynamicId", "401"))
        tap(post.findViewById(R.id.iv_right_logo))
        // The required app is not installed in the test environment, so this share option ends in
        // a toast.
        tap(dialog(ShareDialog::class.java).findViewById(R.id.tvShareWx))
        expectToast("您还没有安装微信")
        tap(post.findViewById(R.id.iv_right_logo))
        tap(dialog(ShareDialog::class.java).findViewById(R.id.tvShareLink))
        expectToast("已复制到粘贴板")
        val clipboard = post.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copying the link puts Constans.shareLink into the clipboard's first item.
        assertEquals(Constans.shareLink, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun j25_searchAuctionsAndTopicsKeepsTheTerm() {
        val search = start(SearchActivity::class.java, Intent().putExtra("type", "1"))
        search.findViewById<EditText>(R.id.etSearch).setText("麦卡伦")
        search.findViewById<EditText>(R.id.etSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The submitted term is saved to search history before the result screen opens.
        assertEquals(listOf("麦卡伦"), com.lanlevan.auctionapp.util.CommonTools.getSearchHistoryList())
        // startedBy returns the intent the search screen fired. Launching it gives the result
        // screen the same extras.
        val result = start(SearchResultActivity::class.java, startedBy(search, SearchResultActivity::class.java))
        val pager = result.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPagerSearch)
        val goods = (pager.adapter as androidx.fragment.app.FragmentStatePagerAdapter).getItem(0).requireView()
        waitFor("the lots") { (goods.findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter?.itemCount ?: 0) >= 2 }
    }

    @Test
    fun j26_searchTopicsByTitle() {
        val search = start(SearchActivity::class.java, Intent().putExtra("type", "3"))
        search.findViewById<EditText>(R.id.etSearch).setText("雪莉")
        search.findViewById<EditText>(R.id.etSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Type "3" leads to the topic search screen, which must arrive with the term already
        // filled in.
        val result = start(SearchHuaTiActivity::class.java, startedBy(search, SearchHuaTiActivity::class.java))
        assertEquals("雪莉", result.findViewById<EditText>(R.id.etSearch).text.toString())
        result.findViewById<EditText>(R.id.etSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("the matching topics") { rows(result, R.id.recyclerView) >= 2 }
    }

    @Test
    fun j23_followAndUnfollowATopic() {
        logIn(newUser())
        val topic = start(HuaTiDetailActivity::class.java, Intent().putExtra("topicId", "302"))
        val follow = topic.findViewById<android.view.View>(R.id.ivGuanZhu)
        waitFor("the topic") { topic.findViewById<TextView>(R.id.tvTitle).text.isNotEmpty() }
        tap(follow)
        waitFor("followed") { follow.isSelected }
        // A topic follow is stored as "userId|2|topicId"; a lot follow uses 1 in the middle.
        assertTrue(server.store.focuses.contains("${Constans.userId}|2|302"))
        tap(follow)
        waitFor("unfollowed") { !follow.isSelected }
    }
}
