/*
 * Robolectric tests for the wallet: the balance shown on the Me tab and in the wallet, a bank-card
 * withdrawal confirmed with a pay PIN, switching the monthly history with the date picker, and the
 * order of the withdrawal form's checks. Data is seeded straight into the fake server's store,
 * through walletUser, setBalance or moneyRow, and every effect is read back from that store
 * afterwards. The helpers find views anywhere in a window or a dialog tree, and bind each history
 * row the way the list adapter does, so that its title, amount and colour can be compared as plain
 * strings.
 */
package com.lanlevan.auctionapp

import android.app.Activity
import android.view.View
import android.view.ViewGroup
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
import com.lanlevan.auctionapp.AppTestSupport.typePin
import com.lanlevan.auctionapp.AppTestSupport.waitFor
import com.lanlevan.auctionapp.AppTestSupport.walletUser
import com.lanlevan.auctionapp.activity.user.LiuShuiActivity
import com.lanlevan.auctionapp.activity.user.SetOrChangePayPassActivity
import com.lanlevan.auctionapp.activity.user.TiXianActivity
import com.lanlevan.auctionapp.activity.user.WalletActivity
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.dialog.PayPassDialog
import com.lanlevan.auctionapp.view.PasswordView
import org.jaaksi.pickerview.widget.PickerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar

/** The wallet: balance, withdrawal, and the monthly income and expense history. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {

    @After
    fun close() = AppTestSupport.closeAll()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Looks the view up under the window's decor view, which covers all of the activity's content.
     */
    private fun Activity.text(id: Int) = window.decorView.text(id)
    private fun Activity.put(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = tap(findViewById(id))

    private fun <T : View> ViewGroup.all(type: Class<T>): List<View> = (0 until childCount).map { getChildAt(it) }
        .flatMap { listOfNotNull(it.takeIf(type::isInstance)) + ((it as? ViewGroup)?.all(type) ?: emptyList()) }

    /**
     * Fixes the day at the 15th before shifting months, so the shift cannot spill into another
     * month. For example, March 31 with offset -1 gives February 15 rather than a clamped
     * end-of-month date.
     */
    private fun month(offset: Int) = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 15); add(Calendar.MONTH, offset) }

    /** A money row of the user, as the wallet's own moves leave them. */
    private fun moneyRow(type: Int, money: String, time: Calendar = month(0)) = synchronized(server.store) {
        // Inserts at index 0 while holding the store's lock. The row belongs to Constans.userId,
        // so a user must already be logged in, and createTime is noon on the given date.
        server.store.moneyRows.add(0, linkedMapOf<String, Any>("id" to server.store.newId(), "userId" to Constans.userId, "type" to type, "money" to money,
            "createTime" to SimpleDateFormat("yyyy-MM-dd 12:00:00").format(time.time)))
    }

    /** Each row's title and signed amount, bound as the list binds it. */
    private fun rows(history: Activity): List<String> {
        val list = history.findViewById<RecyclerView>(R.id.recyclerViewLiuShui)
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { i ->
            val row = adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
            val money = row.findViewById<TextView>(R.id.tvMoney)
            "${row.text(R.id.tvTitle)} ${money.text}" + if (money.currentTextColor == history.getColor(R.color.color_CF2F2F)) " red" else ""
        }
    }

    @Test
    fun j48_walletShowsTheBalanceFromTheMeTab() {
        walletUser("1234.50")
        val main = start(MainActivity::class.java)
        tap(main.findViewById(R.id.tvTabWoDe))
        val money = main.supportFragmentManager.findFragmentByTag("tab5")!!.requireView().findViewById<TextView>(R.id.tvMoney)
        // The Me tab loads the balance asynchronously, so the test polls until the text matches
        // the seeded "1234.50".
        waitFor("the balance") { money.text.toString() == "1234.50" }
        tap(money)
        val wallet = start(WalletActivity::class.java, startedBy(main, WalletActivity::class.java))
        waitFor("the wallet") { wallet.text(R.id.tvTotalMoney) == "1234.50" }
        assertEquals("当前可提现金额:1234.50元", wallet.text(R.id.tvTiXianMoney))
    }

    @Test
    fun j50_withdrawToABankCard() {
        // A seeded balance of "5000" is shown with two decimals as "5000.00".
        walletUser("5000")
        val wallet = start(WalletActivity::class.java)
        waitFor("the wallet") { wallet.text(R.id.tvTotalMoney) == "5000.00" }
        wallet.click(R.id.tvTiXian)
        val withdraw = start(TiXianActivity::class.java, shadowOf(wallet).nextStartedActivityForResult.intent)
        assertEquals("当前可提现5000.00元", withdraw.text(R.id.tvKeTiMoney))
        // Choosing the bank option makes the request carry method "2", as the assertion below
        // checks.
        withdraw.click(R.id.llBank)
        withdraw.put(R.id.etMoney, "1200")
        withdraw.put(R.id.etKaiHuHang, "招商银行上海分行")
        withdraw.put(R.id.etKaiHuMing, "张三")
        withdraw.put(R.id.etCardNumber, "6225880112345678")
        withdraw.click(R.id.tvCommit)
        // Entering the six-digit PIN in the pay dialog is what sends the withdrawal.
        typePin(dialog(PayPassDialog::class.java).findViewById<PasswordView>(R.id.passwordView), "123456")
        expectToast("提交成功！")
        val sent = server.store.withdrawals.last()
        assertEquals(listOf("2", "1200.00", "招商银行上海分行", "张三", "6225880112345678"),
            listOf("method", "money", "bankName", "accountName", "cardNumber").map { sent[it] })
        // 5000 minus 1200 leaves 3800.00. The values are compared as BigDecimal, whose equals also
        // compares scale, so "3800.0" would not match.
        assertEquals(BigDecimal("3800.00"), BigDecimal(server.store.user(Constans.userId)["balance"].toString()))
        // The first row the store holds for this user must be a type-2 row for the withdrawn
        // amount.
        assertEquals("2:1200.00", server.store.moneyRows.first { it["userId"] == Constans.userId }.let { "${it["type"]}:${it["money"]}" })
    }

    @Test
    fun j51_historyOfAnotherMonthFromThePicker() {
        walletUser()
        moneyRow(1, "100.00")
        moneyRow(2, "30.00")
        // Two rows fall in this month and a type-8 row falls in the previous month.
        moneyRow(8, "55.00", month(-1))
        val history = start(LiuShuiActivity::class.java)
        val label = SimpleDateFormat("yyyy年MM月")
        assertEquals(label.format(month(0).time), history.text(R.id.tvTime))
        // Only this month's two rows are listed at first.
        waitFor("this month's rows") { history.findViewById<RecyclerView>(R.id.recyclerViewLiuShui).adapter?.itemCount == 2 }

        history.click(R.id.tvTime)
        val picker = ShadowDialog.getLatestDialog()
        val content = picker.window!!.decorView as ViewGroup
        // In tree order, the first PickerView is the year wheel and the second is the month wheel.
        val (year, monthWheel) = content.all(PickerView::class.java).map { it as PickerView }
        year.value = month(-1).get(Calendar.YEAR)
        // Calendar.MONTH counts from 0, so 1 is added to get the month number the wheel shows.
        monthWheel.value = month(-1).get(Calendar.MONTH) + 1
        // The confirm button is found by its text, anywhere in the dialog's tree.
        tap(content.all(TextView::class.java).first { (it as TextView).text == "确定" })
        assertFalse(picker.isShowing)
        assertEquals(label.format(month(-1).time), history.text(R.id.tvTime))
        // Last month's single type-8 row is listed with a positive amount and without the red
        // colour.
        waitFor("last month's row") { rows(history) == listOf("售后退款 +55.00") }
    }

    @Test
    fun withdrawChecksAmountAccountAndPayPasswordInOrder() {
        // The balance is set on the server before login, which makes the withdrawal limit 500.00.
        logIn(newUser().also { server.store.setBalance(it["id"] as String, "500") })
        val withdraw = start(TiXianActivity::class.java)
        fun expect(message: String) {
            withdraw.click(R.id.tvCommit)
            expectToast(message)
        }
        expect("请输入要提现的金额")
        withdraw.put(R.id.etMoney, "500.01")
        // 500.01 exceeds the limit, so the toast states the limit and the amount field is cleared,
        // as the next line checks.
        expect("提现金额不能大于500.00")
        assertEquals("", withdraw.text(R.id.etMoney))
        withdraw.put(R.id.etMoney, "500")
        // Until llBank is tapped, the form checks etAliName and then the account field that
        // follows it.
        expect("请输入支付宝姓名")
        withdraw.put(R.id.etAliName, "张三")
        expect("请输入支付宝账号")
        withdraw.click(R.id.llBank)
        // Choosing the bank option switches the checks to the three bank fields, in this order.
        expect("请输入银行开户行")
        withdraw.put(R.id.etKaiHuHang, "招商银行")
        expect("请输入银行开户名")
        withdraw.put(R.id.etKaiHuMing, "张三")
        expect("请输入银行卡号")
        withdraw.put(R.id.etCardNumber, "6225880112345678")
        withdraw.click(R.id.tvCommit)
        // This user has no pay password, so the form shows a MyBaseDialog instead of the PIN
        // entry.
        val setPin = dialog(MyBaseDialog::class.java)
        assertEquals("你还未设置支付密码，请前往设置", setPin.findViewById<TextView>(R.id.tvMessage).text.toString())
        tap(setPin.findViewById(R.id.tvMiddle))
        // The dialog's middle button opens the pay-password screen with the title extra checked
        // here.
        assertEquals("设置支付密码", startedBy(withdraw, SetOrChangePayPassActivity::class.java).getStringExtra("title"))
        // No withdrawal was recorded for this user at any point in the test.
        assertEquals(0, server.store.withdrawals.count { it["userId"] == Constans.userId })
    }
}
