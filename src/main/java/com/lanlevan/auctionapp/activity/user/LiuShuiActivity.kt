/*
 * Shows a user's money records for one month as a paged list, fetched from the server and bound to
 * rows by a type code. The month is held twice: once as header text and once in dateTime for
 * requests. Both start at the current month and change together when the year-month picker is
 * used. Picking a month or pulling down resets the page to 1 and refetches, while pulling up
 * raises the page first. Each response either replaces or extends mDataList, which the list's
 * adapter renders.
 */
package com.lanlevan.auctionapp.activity.user

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.LiuShuiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import okhttp3.ResponseBody
import org.jaaksi.pickerview.picker.TimePicker
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LiuShuiActivity : BaseActivity() {
    /**
     * Month sent as the date parameter, as a four-digit year, a dash and a two-digit month; it
     * stays empty only until onCreate fills it.
     */
    private var dateTime = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liu_shui)
        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }
        findViewById<TextView>(R.id.tv_title_title).text = "收支明细"

        // The header uses the year-month pattern with Chinese unit characters while dateTime uses
        // the dash form, so any change of month must update both together.
        findViewById<TextView>(R.id.tvTime).text = TimeUtils.getNowString(
            SimpleDateFormat(
                "yyyy年MM月",
                Locale.getDefault()
            )
        )
        dateTime = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM", Locale.getDefault()))
        findViewById<TextView>(R.id.tvTime).clickDelay {
            // Only the year and month columns are offered, so the day and time of the chosen date
            // never reach the query string.
            val picker = TimePicker.Builder(this, TimePicker.TYPE_YEAR or TimePicker.TYPE_MONTH, TimePicker.OnTimeSelectListener { timePicker, date ->
                findViewById<TextView>(R.id.tvTime).text = TimeUtils.date2String(
                    date,
                    SimpleDateFormat(
                        "yyyy年MM月",
                        Locale.getDefault()
                    )
                )
                dateTime = TimeUtils.date2String(date, SimpleDateFormat("yyyy-MM", Locale.getDefault()))
                // Going back to page 1 makes the result handler clear the previous month's rows
                // instead of appending to them.
                pageNo = 1
                listUserMoneyHistory()
                timePicker.pickerDialog.dismiss()
            })
                .setSelectedDate(System.currentTimeMillis())
                // earliest selectable date: 1770-01-01 UTC
                .setRangDate(-6311347200000L, System.currentTimeMillis())
                .create()
            picker.pickerViews.forEach {
                it.setColor(
                    resources.getColor(R.color.color_333),
                    resources.getColor(R.color.color_777)
                )
            }
            picker.topBar.topBarView.setBackgroundResource(R.drawable.share_solidwhite_roundtop15)
            (picker.topBar.btnCancel as TextView).setTextColor(resources.getColor(R.color.color_777))
            (picker.topBar.btnConfirm as TextView).setTextColor(resources.getColor(R.color.color_DDA76B))
            picker.pickerDialog.show()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshLoadMoreListener(object :OnRefreshLoadMoreListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                //下拉刷新
                refreshLayout.finishRefresh(400)
                pageNo = 1
                listUserMoneyHistory()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                //上拉加载
                refreshLayout.finishLoadMore(400)
                // The page number goes up before the request is sent and goes back down when the
                // request fails, so the next pull asks for the same page again.
                pageNo++
                listUserMoneyHistory()
            }
        })
        // mDataList is declared further down, but as a property it is initialized during
        // construction, before onCreate runs, so it already exists here.
        findViewById<RecyclerView>(R.id.recyclerViewLiuShui).adapter = MyAdapter(mDataList)
        listUserMoneyHistory()
    }
    private val mDataList = arrayListOf<LiuShuiListM.DataBean.RowBean>()
    /**
     * Builds the query from the current user, month and page, with 20 rows per page. The request
     * runs on the IO scheduler and its results are handled on the main thread.
     */
    private fun listUserMoneyHistory() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["date"] = dateTime
        // The map keeps the page number as it was at this call, and the success handler reads it
        // back to choose between replacing and appending.
        map["pageNum"] = pageNo
        map["pageSize"] = 20
        mCompositeSubscription!!.add(
            retrofitService!!.listUserMoneyHistory(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                        // The progress dialog is cancelled on both completion and error, so it is
                        // closed whichever way the request ends.
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                        if (pageNo > 1) pageNo--
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body is read into a string once because it is used twice, first by
                        // the response check and then by Gson.
                        val str: String = data.string()
                        CommonTools.parsingReturnData(str, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val rowsM = Gson().fromJson(str, LiuShuiListM::class.java).data
                                // When the parsed data section is null, the list and the adapter
                                // are left unchanged.
                                rowsM?.let {
                                    // Page 1 replaces the list and any later page appends to it,
                                    // so a refresh or a new month drops the rows of the previous
                                    // query. The page is the one this request asked for, as a
                                    // load-more may have moved pageNo on since.
                                    if(map["pageNum"] == 1){
                                        mDataList.clear()
                                    }
                                    mDataList.addAll(it.rows)
                                    findViewById<RecyclerView>(R.id.recyclerViewLiuShui).adapter?.notifyDataSetChanged()
                                }
                            }
                        })
                    }
                })
        )
    }

    inner class MyAdapter(data: ArrayList<LiuShuiListM.DataBean.RowBean>) :
        BaseQuickAdapter<LiuShuiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_liushui,
            data
        ) {
        override fun convert(holder: BaseViewHolder, item: LiuShuiListM.DataBean.RowBean) {
            val tvTitle = holder.getView<TextView>(R.id.tvTitle)
            val tvMoney = holder.getView<TextView>(R.id.tvMoney)
            holder.setText(R.id.tvTime,item.createTime)
            // Maps the numeric type to a label, a sign and a color. Types 1, 4, 5, 6, 7 and 8
            // count as money coming in, shown with a plus sign in one color. Types 2 and 3 count
            // as money going out, shown with a minus sign in another color. For example, a type 2
            // row whose money is 50 shows "-50".
            when (item.type) {
                1 -> {
                    tvTitle.text = "充值"
                    tvMoney.text = "+${item.money}"
                    tvMoney.setTextColor(resources.getColor(R.color.color_DDA76B))
                }
                2 -> {
                    tvTitle.text = "提现"
                    tvMoney.text = "-${item.money}"
                    tvMoney.setTextColor(resources.getColor(R.color.color_CF2F2F))
                }
                3 -> {
                    tvTitle.text = "付款"
                    tvMoney.text = "-${item.money}"
                    tvMoney.setTextColor(resources.getColor(R.color.color_CF2F2F))
                }
                4 -> {
                    tvTitle.text = "到账"
                    tvMoney.text = "+${item.money}"
                    tvMoney.setTextColor(resources.getColor(R.color.color_DDA76B))
                }
                5 -> {
                    tvTitle.text = "提现失败"
                    tvMoney.text = "+${item.money}"
                    tvMoney.setTextColor(resources.getColor(R.color.color_DDA76B))
                }
                6 -> {
                    tvTitle.text = "保证金退回"
                    tvMoney.text = "+${item.money}"
                    tvMoney.setTextColor(resources.getColor(R.color.color_DDA76B))
                }
                7 -> {
                    tvTitle.text = "交易失败退回"
                    tvMoney.text = "+${item.money}"
                    tvMoney.setTextColor(resources.getColor(R.color.color_DDA76B))
                }
                8 -> {
                    tvTitle.text = "售后退款"
                    tvMoney.text = "+${item.money}"
                    tvMoney.setTextColor(resources.getColor(R.color.color_DDA76B))
                }
            }
        }

    }
}
