/*
 * Robolectric tests that fill the goods form and check what the fake server stores for it, once
 * for a fast auction reached from the Me tab and once for a consignment started with a type extra.
 * Each test logs in a fresh user, opens AddOrEditGoodsActivity and taps commit before each missing
 * field, so the toasts show the order in which the form checks its input. It then finds the last
 * goods row the server stored for that user and compares its fields. The picture helpers write a
 * small PNG into the cache directory and push it through the gallery picker into a picture grid.
 * AppTestSupport.closeAll runs after every test.
 */
package com.lanlevan.auctionapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanlevan.auctionapp.AppTestSupport.dialog
import com.lanlevan.auctionapp.AppTestSupport.expectToast
import com.lanlevan.auctionapp.AppTestSupport.logIn
import com.lanlevan.auctionapp.AppTestSupport.newUser
import com.lanlevan.auctionapp.AppTestSupport.server
import com.lanlevan.auctionapp.AppTestSupport.start
import com.lanlevan.auctionapp.AppTestSupport.startedBy
import com.lanlevan.auctionapp.AppTestSupport.tap
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.activity.AddOrEditGoodsActivity
import com.lanlevan.auctionapp.dialog.SongPaiDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Submitting an item for a fast auction (快拍) or for consignment (寄拍). */
@RunWith(RobolectricTestRunner::class)
class SellingTest {

    /**
     * JUnit runs this after each test, even a failing one.
     */
    @After
    fun close() = AppTestSupport.closeAll()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.put(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * The toast shows the first check the form still fails, so calling this before each field is
     * filled walks the checks in order.
     */
    private fun Activity.commit(expected: String) {
        tap(findViewById(R.id.tvCommit))
        expectToast(expected)
    }

    /**
     * Writes a 60x80 ARGB bitmap as a quality-100 PNG to cover.png in the app cache directory and
     * returns that file. Each call overwrites the same file.
     */
    private fun picture() = File(RuntimeEnvironment.getApplication().cacheDir, "cover.png").also { picture ->
        picture.outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Picks a picture in the gallery for the cover (or the detail) grid and waits for its upload. */
    private fun addCover(form: Activity, gridId: Int = R.id.recyclerViewPic) {
        val grid = form.findViewById<RecyclerView>(gridId)
        // Before any picture is picked, the add tile is the grid's only child, so child 0 is the
        // tile that is tapped next.
        waitFor("the add tile") { grid.childCount == 1 }
        AppTestSupport.pickPicture(grid.getChildAt(0).findViewById(R.id.ivAddImage), picture())
        // Two adapter items mean the picked picture now sits beside the add tile. The longer 15 s
        // limit covers the upload round trip.
        waitFor("the uploaded picture", 15_000) { grid.adapter?.itemCount == 2 }
    }

    /**
     * Takes the newest goods row whose userId matches. Kotlin's last with a predicate throws
     * NoSuchElementException if the form stored nothing.
     */
    private fun submitted(userId: String) = server.store.goods.last { it["userId"] == userId }

    @Test
    fun j32_submitAFastAuctionFromTheMeTab() {
        val user = newUser()
        logIn(user)
        val main = start(MainActivity::class.java)
        tap(main.findViewById(R.id.tvTabWoDe))
        // The Me tab's fragment is looked up by its tag "tab5". The !! and requireView fail the
        // test if that fragment or its view does not exist yet.
        tap(main.supportFragmentManager.findFragmentByTag("tab5")!!.requireView().findViewById(R.id.tvGoSongPai))
        tap(dialog(SongPaiDialog::class.java).findViewById(R.id.tvFaBuHuaTi))
        // Robolectric records a started activity but does not launch it, so the intent the main
        // screen sent is started here by hand.
        val form = start(AddOrEditGoodsActivity::class.java, startedBy(main, AddOrEditGoodsActivity::class.java))
        assertEquals("我要快拍", form.text(R.id.tv_title_title))
        // The fee line reads 5% for a fast auction and 8% for a consignment.
        waitFor("the fee") { form.text(R.id.tvTiCheng).contains(" 5% ") }

        // The agreement is checked first, before any picture or text.
        form.commit("请阅读并同意相关协议！")
        tap(form.findViewById(R.id.tvXieYi))
        form.commit("请上传酒封面图")
        addCover(form)
        // Both grids get a picture before the description check is reached.
        addCover(form, R.id.recyclerViewDetail)
        form.commit("请输入酒款说明！")
        form.put(R.id.etTextDetails, "原箱原封，酒标完好")
        form.commit("请输入保留价！")
        form.put(R.id.etReservePrice, "1500")
        form.commit("请输入主标题！")
        form.put(R.id.etName, "格兰杰18年")
        form.put(R.id.etSubhead, "2005年装瓶")
        form.commit("请输入品牌！")
        form.put(R.id.tvPinPai, "格兰杰")
        form.put(R.id.etWineAge, "18年")
        form.put(R.id.etAlcoholicStrength, "43%")
        form.commit("请输入起拍价！")
        form.put(R.id.etStartingPrice, "1200")
        form.commit("提交成功")
        assertTrue(form.isFinishing)

        val lot = submitted(user["id"] as String)
        // The prices typed as "1200" and "1500" are stored with two decimals. Type 2 marks the
        // fast auction, and status starts at 0.
        assertEquals(listOf(2, 0, "格兰杰18年", "2005年装瓶", "格兰杰", "18年", "43%", "原箱原封，酒标完好", "1200.00", "1500.00"),
            listOf("type", "status", "name", "subhead", "brand", "wineAge", "alcoholicStrength", "textDetails", "startingPrice", "reservePrice").map { lot[it] })
        // Both picture fields must hold server file paths, which shows the uploads were stored
        // rather than kept as local files.
        assertTrue(lot["picture"].toString().contains("/pm/files/"))
        assertTrue(lot["pictureDetails"].toString().contains("/pm/files/"))
    }

    @Test
    fun consignmentHidesTheWineFieldsAndSendsPlaceholders() {
        val user = newUser()
        logIn(user)
        // The extra type 1 selects consignment, which changes the title and the fee.
        val form = start(AddOrEditGoodsActivity::class.java, Intent().putExtra("type", 1))
        assertEquals("我要寄拍", form.text(R.id.tv_title_title))
        waitFor("the fee") { form.text(R.id.tvTiCheng).contains(" 8% ") }
        assertEquals(View.GONE, form.findViewById<View>(R.id.llZhuTitle).visibility)
        tap(form.findViewById(R.id.tvXieYi))
        // A cover whose upload fails on the network leaves nothing to submit and its add tile back.
        form.retrofitService = AppTestSupport.offline
        // The add tile is tapped directly rather than through addCover, because addCover waits for
        // an upload that cannot succeed offline.
        AppTestSupport.pickPicture(form.findViewById<RecyclerView>(R.id.recyclerViewPic).getChildAt(0).findViewById(R.id.ivAddImage), picture())
        // After the failed upload, the list holds a single empty entry again.
        waitFor("the add tile back") { form.imageListBanner == listOf("") }
        form.commit("请上传酒封面图")
        // The real service is restored before a cover is added, so this upload reaches the fake
        // server.
        form.retrofitService = com.lanlevan.auctionapp.api.RetrofitHelper.getInstance(form).server
        addCover(form)
        form.put(R.id.etTextDetails, "老酒一瓶")
        // With the wine fields hidden, a cover and a description are enough to submit.
        form.commit("提交成功")
        val lot = submitted(user["id"] as String)
        // The hidden fields are sent as the placeholder text and zero prices, and type is 1 for
        // consignment.
        assertEquals(listOf(1, 0, "暂无", "暂无", "0.00", "0.00"), listOf("type", "status", "name", "brand", "startingPrice", "reservePrice").map { lot[it] })
    }
}
