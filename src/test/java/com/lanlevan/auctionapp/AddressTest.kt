/*
 * Exercises the address list and address form under Robolectric against the store of
 * AppTestSupport's server, each test logging in a fresh user. Fixture addresses are written
 * straight into the store, and added or edited ones are checked there after the form submits. The
 * helpers lock the store while they read or write it. Rows are taken from RecyclerView view
 * holders once bound. The last test opens the list as a picker and checks that the chosen address
 * comes back.
 */
package com.lanlevan.auctionapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import auctionserver.Store
import com.lanlevan.auctionapp.AppTestSupport.dialog
import com.lanlevan.auctionapp.AppTestSupport.expectToast
import com.lanlevan.auctionapp.AppTestSupport.idle
import com.lanlevan.auctionapp.AppTestSupport.logIn
import com.lanlevan.auctionapp.AppTestSupport.newUser
import com.lanlevan.auctionapp.AppTestSupport.returnTo
import com.lanlevan.auctionapp.AppTestSupport.server
import com.lanlevan.auctionapp.AppTestSupport.start
import com.lanlevan.auctionapp.AppTestSupport.startedBy
import com.lanlevan.auctionapp.AppTestSupport.tap
import com.lanlevan.auctionapp.AppTestSupport.type
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.activity.user.AddOrEditAddressActivity
import com.lanlevan.auctionapp.activity.user.UserAddressActivity
import com.lanlevan.auctionapp.activity.user.jingpai.ShenQingJiHuiDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Delivery addresses: add with the region picker, edit, set the default, delete, and pick one for another screen. */
@RunWith(RobolectricTestRunner::class)
class AddressTest {

    @After
    fun close() = AppTestSupport.closeAll()

    /**
     * Addresses of the logged-in user in store order, read under the store's lock.
     */
    private fun mine() = synchronized(server.store) { server.store.addresses.filter { it["userId"] == Constans.userId } }

    /**
     * Inserts an address for the logged-in user with a fixed phone, region and street; status "1"
     * marks the default and "0" any other. Answers the new id.
     */
    private fun address(name: String, default: Boolean): String = synchronized(server.store) {
        val id = server.store.newId()
        server.store.addresses.add(linkedMapOf<String, Any>("id" to id, "userId" to Constans.userId, "consigneeName" to name,
            "consigneeTel" to "13812345678", "district" to "广东省 深圳市 南山区", "consigneeAddress" to "科技园1号", "status" to if (default) "1" else "0"))
        id
    }

    private fun row(list: UserAddressActivity, i: Int): View {
        val rows = list.findViewById<RecyclerView>(R.id.recyclerViewAddress)
        // A row exists only once the list has loaded and bound that position, so the test waits
        // before taking its view.
        waitFor("address row $i") { rows.findViewHolderForAdapterPosition(i) != null }
        return rows.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun j52_addAnAddressWithTheRegionPicker() {
        logIn(newUser())
        val list = start(UserAddressActivity::class.java)
        // A new user has no addresses, so the empty view must show.
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.llEmpty).visibility)
        tap(list.findViewById(R.id.tvAdd))
        val add = start(AddOrEditAddressActivity::class.java, startedBy(list, AddOrEditAddressActivity::class.java))
        assertEquals("新增收货地址", text(add, R.id.tv_title_title))
        tap(add.findViewById(R.id.tvCommit))
        expectToast("请输入姓名")
        type(add.findViewById(R.id.etUserName), "王小明")
        type(add.findViewById(R.id.etUserPhone), "13812345678")
        tap(add.findViewById(R.id.tvCommit))
        expectToast("请选择所在地")
        tap(add.findViewById(R.id.tvQuYu))
        // Accepting the region dialog untouched must give 河南省 郑州市 中原区, which the form shows after
        // idle runs the pending work.
        dialog(AlertDialog::class.java).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("河南省 郑州市 中原区", text(add, R.id.tvQuYu))
        tap(add.findViewById(R.id.tvCommit))
        expectToast("请输入详细地址")
        type(add.findViewById(R.id.etAddressDetail), "人民路1号")
        // Toggling the default switch before the last submit must store status "1".
        tap(add.findViewById(R.id.tbMoRen))
        tap(add.findViewById(R.id.tvCommit))
        expectToast("新增地址成功")

        val saved = mine().single()
        // Compares the five stored fields in one assertion, so a failure shows all of them.
        assertEquals(listOf("王小明", "13812345678", "河南省 郑州市 中原区", "人民路1号", "1"),
            listOf("consigneeName", "consigneeTel", "district", "consigneeAddress", "status").map { saved[it] })
        val again = start(UserAddressActivity::class.java)
        // The row joins region and street with no separator.
        assertEquals("河南省 郑州市 中原区人民路1号", row(again, 0).findViewById<TextView>(R.id.tvUserAddress).text.toString())
        assertEquals(View.GONE, again.findViewById<View>(R.id.llEmpty).visibility)
    }

    @Test
    fun j52_editSetTheDefaultAndDelete() {
        logIn(newUser())
        val home = address("张三", true)
        val office = address("李四", false)
        val list = start(UserAddressActivity::class.java)
        // Row 1 holds 李四, the second address inserted; the form must open on it with the name
        // filled in.
        tap(row(list, 1).findViewById(R.id.ivEditAddress))
        val edit = start(AddOrEditAddressActivity::class.java, startedBy(list, AddOrEditAddressActivity::class.java))
        assertEquals("编辑收货地址", text(edit, R.id.tv_title_title))
        assertEquals("李四", edit.findViewById<EditText>(R.id.etUserName).text.toString())
        type(edit.findViewById(R.id.etUserName), "李四公司")
        tap(edit.findViewById(R.id.tvCommit))
        // Editing shows the same toast as adding; the store row keeps its id and gets the new
        // name.
        expectToast("新增地址成功")
        assertEquals("李四公司", Store.find(server.store.addresses, office)["consigneeName"])

        tap(row(list, 1).findViewById(R.id.tvSetMoRen))
        // Setting row 1 as the default must flip both stored statuses, leaving exactly one
        // default.
        waitFor("the new default") { mine().map { it["status"] } == listOf("0", "1") }
        // The old default's mark must then disappear, and row 1's set-default control must show as
        // selected.
        waitFor("the marks") { row(list, 0).findViewById<View>(R.id.ivMoRen).visibility == View.GONE }
        assertTrue(row(list, 1).findViewById<View>(R.id.tvSetMoRen).isSelected)

        // Deleting row 0 must remove 张三 from the store and leave one row on screen.
        tap(row(list, 0).findViewById(R.id.tvDelete))
        waitFor("deleted") { mine().map { it["id"] } == listOf(office) }
        waitFor("one row left") { list.findViewById<RecyclerView>(R.id.recyclerViewAddress).adapter?.itemCount == 1 }
        assertTrue(Store.find(server.store.addresses, home) == null)
    }

    @Test
    fun j52_pickAnAddressForTheScreenThatAsks() {
        logIn(newUser())
        address("张三", true)
        address("李四", false)
        // Builds a goods entry owned by the user directly in the store; its id opens the detail
        // screen below.
        val unsold = synchronized(server.store) {
            val g = server.store.newGoods(server.store.newId(), 1, Constans.userId)
            g["name"] = "流拍的酒"
            g["status"] = 15
            server.store.goods.add(g)
            g["id"] as String
        }
        val back = start(ShenQingJiHuiDetailActivity::class.java, Intent().putExtra("goodsId", unsold).putExtra("fuWuFei", "0.00"))
        // The detail screen must first fill in the default address, 张三.
        waitFor("the default address") { text(back, R.id.tvAddressUserName) == "张三" }
        tap(back.findViewById(R.id.llUserAddress))
        val request = startedBy(back, UserAddressActivity::class.java)
        val picker = start(UserAddressActivity::class.java, request)
        // Tapping row 1 in picker mode must close the list at once. returnTo then delivers its
        // result, and the detail screen must show 李四 with region and street joined.
        tap(row(picker, 1).findViewById(R.id.llAll))
        assertTrue(picker.isFinishing)
        returnTo(back, request, picker)
        assertEquals("李四", text(back, R.id.tvAddressUserName))
        assertEquals("广东省 深圳市 南山区科技园1号", text(back, R.id.tvAddressDetail))
    }
}
