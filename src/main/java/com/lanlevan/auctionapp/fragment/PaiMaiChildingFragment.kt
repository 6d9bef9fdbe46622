/*
 * Shows a paged list of auctions with status 9, filtered and sorted by the values refresh sets,
 * and counts down the rows that end within the hour. initData and refresh call listGoods, which
 * sends the filters and pageNo, then on success clears the list for page 1, appends the page's
 * rows and redraws. PaiMaiAdapter binds each row and hands rows in their last hour to
 * RvCountDownHelper, which is started in onResume, stopped in onPause and destroyed in
 * onDestroyView. A row found ended while being bound sends the list back to page 1, and reloadedAt
 * keeps this to once per reload.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.SimpleItemAnimator

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.PaiMaiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.RvCountDownHelper
import com.lanlevan.auctionapp.view.clickDelay

import java.util.GregorianCalendar
import java.util.TimeZone

import kotlinx.android.synthetic.main.fragment_paimai_child_ing.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 拍卖-进行中
 */
class PaiMaiChildingFragment : BaseFragment() {

    /**
     * 0 leaves this sort out of the request, 1 sends true and any other value sends false;
     * orderByPrice follows the same rule.
     */
    private var orderByBrowseNum = 0
    private var orderByPrice = 0
    private var brand = ""//品牌名字符串
    private var newBid = false
    // When the last load of the list came back.
    private var reloadedAt = 0L

    /**
     * Replaces all four filters and starts again from page 1; the list is cleared only when the
     * new first page arrives, so the old rows stay on screen until then.
     */
    fun refresh(
        orderByBrowseNum: Int,
        orderByPrice: Int,
        brand: String,
        newBid: Boolean
    ) {
        this.orderByBrowseNum = orderByBrowseNum
        this.orderByPrice = orderByPrice
        this.brand = brand
        this.newBid = newBid
        pageNo = 1
        listGoods()
    }

    private val mDataList = ArrayList<PaiMaiListM.DataBean.RowBean>()
    private lateinit var myRvAdapter: PaiMaiAdapter


    override fun initView() = R.layout.fragment_paimai_child_ing


    override fun initData() {
        (recyclerViewOrder.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        myRvAdapter = PaiMaiAdapter(mDataList)
        recyclerViewOrder.adapter = myRvAdapter
        smartRefreshLayout.setOnLoadMoreListener {
            // Ends the footer's loading state after 400 ms, whether or not the request has
            // finished by then.
            smartRefreshLayout.finishLoadMore(400)
            // pageNo moves forward before the request; listGoods takes it back if the request fails.
            pageNo++
            listGoods()
        }
        // Pull-to-refresh is off, so a reload from page 1 comes only from refresh or from an ended
        // row in convert.
        smartRefreshLayout.setEnableRefresh(false)
        listGoods()
    }

    /**
     * 获取商品列表
     */
    private fun listGoods() {
        val map = HashMap<String, Any>()
        map["status"] = 9//进行中
        map["newBid"] = newBid
        // Example: orderByPrice 2 sends orderByPrice=false, 1 sends true and 0 sends nothing.
        if (orderByPrice != 0) {
            map["orderByPrice"] = orderByPrice == 1
        }
        if (orderByBrowseNum != 0) {
            map["orderByBrowseNum"] = orderByBrowseNum == 1
        }

        map["brand"] = brand
        map["pageNum"] = pageNo
        map["pageSize"] = 10
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.listGoods(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // Takes back the page that load-more moved forward, so the next scroll
                        // asks for the same page again; pageNo never drops below 1.
                        if (pageNo > 1) pageNo--
                    }

                    override fun onCompleted() {
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body is read once here and the same text is used both for the status
                        // check and for the Gson parse.
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val bean = Gson().fromJson(s, PaiMaiListM::class.java).data
                                // Page 1 replaces the list; any later page is appended to it.
                                if (pageNo == 1) {
                                    mDataList.clear()
                                }
                                // A page with no data or no rows adds nothing, but it still stamps
                                // reloadedAt and redraws.
                                if (null != bean && null != bean.rows) {
                                    mDataList.addAll(bean.rows)
                                }
                                // Stamped before notifyDataSetChanged, so each row that convert
                                // binds after this load is compared with this time; rows only
                                // reach the list here, so reloadedAt is already set before any row
                                // is bound.
                                reloadedAt = System.currentTimeMillis()
                                recyclerViewOrder.adapter?.notifyDataSetChanged()
                            }
                        })
                    }

                })
        )

    }

    override fun onPause() {
        super.onPause()
        myRvAdapter.stopCountDown()
    }

    override fun onResume() {
        super.onResume()
        myRvAdapter.startCountDown()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        myRvAdapter.destroy()
    }

    /**
     * Binds one auction row and shows either its end time or a countdown in minutes and seconds,
     * depending on how far off the end is.
     */
    inner class PaiMaiAdapter(data: ArrayList<PaiMaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_paimai_jinxingzhong,
            data
        ) {

        /**
         * Built when initData creates the adapter, after recyclerViewOrder exists; convert adds
         * and removes the positions it tracks.
         */
        var countDownHelper = RvCountDownHelper(this, recyclerViewOrder)

        override fun convert(helper: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {
            // Only the first of the comma-separated picture entries is shown, and a null picture
            // becomes an empty string.
            CommonTools.showGlideRoundedImage(
                requireContext(),
                (item.picture
                    ?: "").split(",")[0], helper.getView(R.id.ivImage)
            )
            helper.setText(R.id.tvTitle, item.name)
                .setText(R.id.tvBianHao, "编号：" + item.id)
                .setText(R.id.text, "当前价")
                .setText(R.id.tvQiPaiJia, "￥" + item.currentPrice)

            val tvNowUserName = helper.getView<TextView>(R.id.tvNowUserName)
            val tvDaoJiShi2 = helper.getView<TextView>(R.id.text2)
            val tvDaoJiShi = helper.getView<TextView>(R.id.tvDaoJiShi)

            // All three start hidden so a recycled holder carries nothing over from its previous
            // row before a branch below shows its own views.
            tvDaoJiShi.visibility = View.INVISIBLE
            tvDaoJiShi2.visibility = View.INVISIBLE
            tvNowUserName.visibility = View.INVISIBLE

            // Text that TimeUtils cannot parse gives a negative value, which falls into the ended
            // branch.
            val endTime = TimeUtils.string2Millis(item.endTime)
            // timeInMillis is epoch milliseconds whatever the time zone, so timeDiff is plain
            // milliseconds left.
            val timeNow = GregorianCalendar(TimeZone.getTimeZone("GMT+8")).timeInMillis
            val timeDiff = endTime - timeNow

            // Example: 90 minutes left is 5,400,000 ms, which is above 3,600,000, so the end time
            // text is shown; 2 minutes left is 120,000 ms and goes to the countdown.
            if (timeDiff > 60 * 60 * 1000L) {
                //倒计时时间大于一小时
                helper.setGone(R.id.llDaoJiShi, true)
                    .setGone(R.id.text2, true)
                    .setVisible(R.id.tvNowUserName, true)
                    .setText(R.id.tvNowUserName, "结束时间: " + item.endTime)
            } else {
                //倒计时时间不超过一小时
                helper.setGone(R.id.tvNowUserName, true)
                    .setVisible(R.id.llDaoJiShi, true)
                    .setVisible(R.id.text2, true)
                // More than one second left keeps the row counting down; one second or less counts
                // as ended.
                if (timeDiff > 1000) {
                    //倒计时没结束
                    helper.setText(R.id.tvFen2, CommonTools.getFen(timeDiff))
                        .setText(R.id.tvMiao2, CommonTools.getMiao(timeDiff))
                    // The helper is given the row's layoutPosition, not its item id.
                    countDownHelper.addPosition2CountDown(helper.layoutPosition)
                } else {
                    //倒计时结束
                    countDownHelper.removeCountDownPosition(helper.layoutPosition)
                    // A row that ended after the last reload came back reloads the list from page
                    // 1, so the ended auction drops out of the "in progress" list; not when it had
                    // already ended then (the server still lists it, or its end time cannot be read).
                    if (endTime > reloadedAt) {
                        // Example: the list is stamped at 10:00:00 and a row ends at 10:05:00;
                        // binding it after its end reloads, the new stamp falls after 10:05:00,
                        // and so a server that still returns the row causes no second reload.
                        pageNo = 1
                        listGoods()
                    }
                }
            }

            // Logged-out users go to the login screen instead of the detail page, which receives
            // the row id as goodsId.
            helper.getView<View>(R.id.llAll).clickDelay {
                if (!Constans.isLogin()) {
                    startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                    return@clickDelay
                }
                startActivity(
                    Intent(requireContext(), GoodsDetailActivity::class.java).putExtra(
                        "goodsId",
                        item.id
                    )
                )
            }

        }

        /**
         * Formats a count of seconds as hours, minutes and seconds, each padded to two digits:
         * 3725 gives 01小时02分05秒, and hours of 100 or more keep all their digits.
         */
        private fun getShowStr(time: Long): String {
            var str_hour = (time / (60 * 60)).toString()
            if (str_hour.length == 1) str_hour = "0$str_hour"
            val seconds = time % (60 * 60)
            var str_minute = (seconds / 60).toString()
            if (str_minute.length == 1) str_minute = "0$str_minute"
            var str_second = (seconds % 60).toString()
            if (str_second.length == 1) str_second = "0$str_second"

            return "${str_hour}小时${str_minute}分${str_second}秒"
        }

        /**
         * Called from onDestroyView, once the list view is going away.
         */
        fun destroy() {
            countDownHelper.destroy()
        }

        /**
         * Called from onPause; startCountDown below is its counterpart, called from onResume.
         */
        fun stopCountDown() {
            countDownHelper.stopCountDown()
        }

        fun startCountDown() {
            countDownHelper.startCountDown()
        }
    }
}
