/*
 * Shows a paged list of auction goods, queried with type "1" and status 9 plus the sort, brand and
 * newBid filters, and keeps it current while the page is visible. listGoods loads 20 rows per page
 * into mDataList, clearing it on page 1 and appending on later pages. After the first success,
 * reloadLoadedPages starts: it fetches every loaded row in one request, replaces the list, and
 * reschedules itself on reloadLater every 20 seconds while resumed. PaiMaiAdapter binds each row
 * by its status and ticks running rows through RvCountDownHelper. It also asks for an extra reload
 * when a running row's time runs out. onPause and onResume stop and restart both the countdown and
 * the timed reload.
 */
package com.lanlevan.auctionapp.fragment.neworder

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.PaiMaiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.RvCountDownHelper
import com.lanlevan.auctionapp.view.clickDelay

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The fragment holds the query filters and paging state, and both request paths read them. A
 * filter change made through refresh is therefore also used by the next timed reload.
 */
class MeiQiPaiMaiChildFragment() : BaseFragment() {
    /**
     * The adapter is built on this same list, so the request callbacks change it in place and then
     * call notifyDataSetChanged.
     */
    val mDataList = ArrayList<PaiMaiListM.DataBean.RowBean>()
    /**
     * Three-way sort flag: 0 leaves the key out of the query, 1 sends true, and any other value
     * sends false. For example, 2 sends "orderByBrowseNum" = false.
     */
    private var orderByBrowseNum = 0
    /**
     * Same three-way rule as orderByBrowseNum, sent as "orderByPrice".
     */
    private var orderByPrice = 0
    private var newBid = false
    private var brand = ""
    /**
     * Only written and read inside convert, for the row being bound.
     */
    private var timeLeft = 0L
    /**
     * Set only in the first successful listGoods callback and never cleared, so refresh does not
     * start a second reload loop.
     */
    var isReloadStarted = false
    // When the last reload of every loaded page came back, and the next one waiting.
    private var reloadedAt = 0L
    /**
     * Runs on the main thread, so the delayed reload touches mDataList and the views on the same
     * thread as the request callbacks.
     */
    private val reloadLater = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks(reload) can cancel the one pending run before
     * another is posted.
     */
    private val reload = Runnable { reloadLoadedPages() }
    /**
     * Assigned in initData. onPause, onResume and onDestroyView use it, and a lateinit property
     * throws if it is read before assignment.
     */
    private lateinit var myRvAdapter: PaiMaiAdapter

    /**
     * Replaces all four filters and starts again from page 1. The page-1 success clears mDataList,
     * so rows from the old filters are dropped.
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

    override fun initView(): Int {
        return R.layout.fragment_paimai_child_ing
    }

    /**
     * Builds the list, wires load-more paging, and makes the first request. The adapter must be
     * created here, after the view exists, because its countDownHelper looks up the RecyclerView
     * through requireView.
     */
    override fun initData() {
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        myRvAdapter = PaiMaiAdapter(mDataList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter = myRvAdapter
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnLoadMoreListener {
                // The footer is closed after 400 ms whether or not the request succeeds. A failed
                // request takes pageNo back in onError, so the page is asked for again.
                it.finishLoadMore(400)
                // The counter is raised before the request. listGoods then asks for the new page
                // number, and onError lowers it again.
                pageNo++
                listGoods()
            }
        // Pull-to-refresh is off, so new pages come only from load-more and fresh data only from
        // the timed reload.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableRefresh(
            false
        )
        listGoods()
    }

    /**
     * Requests one page of 20 rows at the current pageNo. On success it clears the list for page 1
     * or appends for later pages, then redraws.
     */
    private fun listGoods() {
        val map = HashMap<String, Any>()
        map["type"] = "1"
        map["status"] = 9
        map["newBid"] = newBid
        if (orderByPrice != 0)
            map["orderByPrice"] = orderByPrice == 1
        if (orderByBrowseNum != 0)
            map["orderByBrowseNum"] = orderByBrowseNum == 1
        map["brand"] = brand
        // For example, pageNo 3 asks for rows 41 to 60 of the filtered list.
        map["pageNum"] = pageNo
        map["pageSize"] = 20
        map["userId"] = Constans.userId
        // Adding the subscription to mCompositeSubscription groups it with the fragment's other
        // requests.
        mCompositeSubscription!!.add(
            retrofitService!!.listGoodsWithFocus2(
                map
            ).subscribeOn(
                Schedulers.io()
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // Undoes the load-more increment, but never below 1. A failed first page
                    // leaves pageNo at 1.
                    if (pageNo > 1) pageNo--
                }

                override fun onCompleted() {
                }

                override fun onNext(data: ResponseBody) {
                    // string() reads the body once, and the same text is then parsed by
                    // CommonTools and by Gson.
                    val s = data.string()
                    // The rows are only applied inside onParsingSuccess, so nothing in the list
                    // changes unless CommonTools calls it.
                    CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val dataBean = Gson().fromJson(s, PaiMaiListM::class.java).data
                            if (pageNo == 1)
                                mDataList.clear()
                            // If data or rows is null, nothing is added. On page 1 the list has
                            // already been cleared and shows empty.
                            dataBean?.rows?.let {
                                mDataList.addAll(it)
                            }
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter?.notifyDataSetChanged()
                            // The refresh loop starts only after the first page loads, and only
                            // once, because reloadLoadedPages schedules its own next run.
                            if (!isReloadStarted) {
                                isReloadStarted = true
                                reloadLoadedPages()
                            }
                        }
                    })
                }
            })
        )
    }

    /**
     * Re-fetches every row loaded so far in one request: page 1 with a page size of pageNo × 20.
     * For example, after three pages it asks for 60 rows. It is called after the first page loads,
     * from onResume, from the delayed Runnable, and from convert when a running row's time runs
     * out.
     */
    internal fun reloadLoadedPages() {
        val map = HashMap<String, Any>()
        map["type"] = "1"
        map["status"] = 9
        map["newBid"] = newBid
        if (orderByPrice != 0)
            map["orderByPrice"] = orderByPrice == 1
        if (orderByBrowseNum != 0)
            map["orderByBrowseNum"] = orderByBrowseNum == 1
        map["brand"] = brand
        map["pageNum"] = 1
        map["pageSize"] = (pageNo) * 20
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.listGoodsWithFocus2(
                map
            ).subscribeOn(
                Schedulers.io()
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(object : Observer<ResponseBody> {
                // Only logged. The next timed run is posted only on success, so after a failure
                // the loop waits for onResume or a row ending in convert to call this again.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onCompleted() {
                }

                override fun onNext(data: ResponseBody) {
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val dataBean = Gson().fromJson(s, PaiMaiListM::class.java).data
                            // The reply replaces the whole list rather than being merged, so rows
                            // that left status 9 on the server disappear.
                            mDataList.clear()
                            dataBean?.rows?.let {
                                mDataList.addAll(it)
                            }
                            // Stamped after each successful reload. convert compares a row's end
                            // time with this value to decide whether another reload is worth
                            // asking for.
                            reloadedAt = System.currentTimeMillis()

                            // The reply can hold more or fewer rows than are on screen, so the
                            // whole list is redrawn; change animations are turned off in initData,
                            // so rows update in place without flicker.
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter?.notifyDataSetChanged()
                            // reload all loaded pages again after 20 seconds: one reload waits at
                            // a time, and none while the page is paused (onResume reloads)
                            reloadLater.removeCallbacks(reload)
                            // isResumed is false after onPause, so a reply that arrives while the
                            // page is hidden does not restart the loop.
                            if (isResumed) reloadLater.postDelayed(reload, 20000)
                        }
                    })
                }
            })
        )
    }

    override fun onPause() {
        super.onPause()
        // The countdown and the timed reload are stopped while the page is hidden, and onResume
        // restarts the countdown and reloads the data at once, which starts the timed reload again.
        myRvAdapter.stopCountDown()
        reloadLater.removeCallbacks(reload)
    }

    /**
     * The reload here makes the first request after coming back. Its success posts the next
     * 20-second run.
     */
    override fun onResume() {
        super.onResume()
        myRvAdapter.startCountDown()
        reloadLoadedPages()
    }

    /**
     * onPause has already removed the pending reload by this point in the fragment lifecycle. This
     * only releases the countdown helper.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        myRvAdapter.destroy()
    }

    /**
     * Sends the current user, the goods id and type 1 to addFocus. The success callback does
     * nothing and errors are only printed. The icon state is changed in convert without waiting
     * for this reply.
     */
    internal fun addFocus(id: String) {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["focusedId"] = id
        map["type"] = 1
        mCompositeSubscription!!.add(
            retrofitService!!.addFocus(
                map
            ).subscribeOn(
                Schedulers.io()
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onCompleted() {
                }

                override fun onNext(data: ResponseBody) {
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {}
                    })
                }
            })
        )
    }

    /**
     * Inner class so it can reach the fragment's requireView, requireContext, startActivity,
     * addFocus, timeLeft and reloadedAt.
     */
    inner class PaiMaiAdapter(data: ArrayList<PaiMaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_paimai_meiqi,
            data
        ) {
        /**
         * Created together with the adapter and bound to this RecyclerView. convert adds and
         * removes row positions on it, and the fragment starts, stops and destroys it through the
         * wrappers below.
         */
        var countDownHelper = RvCountDownHelper(
            this,
            requireView().findViewById(R.id.recyclerViewOrder)
        )

        /**
         * Binds one row in one of three modes by status: "9" shows current price and end time or
         * countdown, "8" shows starting price and start time, and any other value shows the end
         * time with the countdown and focus icon hidden.
         */
        override fun convert(holder: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {

            // Only the first comma-separated picture is shown. A null picture becomes "", which
            // still splits into one element, so [0] is present.
            CommonTools.showGlideRoundedImage(
                requireContext(),
                (item.picture ?: "").split(",")[0],
                holder.getView(R.id.ivGoodsPic)
            )
            // Statuses other than "8" show the current price in tvQiPaiJia2. "8" shows the
            // starting price there as well.
            holder
                .setText(R.id.tvGoodsName, item.name)
                .setText(R.id.tvId, "编号：${item.id}")
                .setText(
                    R.id.text22,
                    if (item.status != "8") "当前价" else "起拍价"
                )
                .setText(R.id.tvQiPaiJia, "￥" + item.startingPrice)
                .setText(
                    R.id.tvQiPaiJia2,
                    if (item.status != "8") "￥" + item.currentPrice else "￥" + item.startingPrice
                )

                .setImageResource(
                    R.id.ivStatusPic,
                    if (item.status == "9") {
                        R.mipmap.icon_jinxingzhong
                    } else if (item.status == "8") {
                        R.mipmap.icon_yuzhanzhong
                    } else {
                        R.mipmap.icon_yijieshu
                    }
                )

            holder.getView<ConstraintLayout>(R.id.llStatusDaiKaiShi).let { llDaiKaiShi ->
                holder.getView<ConstraintLayout>(R.id.llStatusJingXingZhong)
                    .let { llJingXingZhong ->
                        holder.getView<TextView>(R.id.tvEndTime).let { tvEndTime ->
                            holder.getView<TextView>(R.id.text222).let { tvText222 ->
                                if (item.status == "9") {
                                    llDaiKaiShi.visibility = View.GONE
                                    llJingXingZhong.visibility = View.VISIBLE
                                    // timeLeft holds the milliseconds left until endTime. It is a
                                    // single field shared by every row and is overwritten on each
                                    // bind.
                                    timeLeft = TimeUtils.string2Millis(
                                        item.endTime
                                    ) - System.currentTimeMillis()
                                    // Rows with more than one hour left (3,600,000 ms) show the
                                    // fixed end time. Closer rows show a minute-and-second
                                    // countdown. For example, an end 30 minutes away gives
                                    // timeLeft 1,800,000, which goes to the countdown.
                                    if (timeLeft > 60 * 60 * 1000) {
                                        holder
                                            .setGone(R.id.llDaoJiShi, true)
                                            .setVisible(R.id.tvEndTime, true)
                                            .setText(R.id.tvEndTime, "结束时间: ${item.endTime}")
                                    } else {
                                        holder.setGone(R.id.tvEndTime, true)
                                            .setVisible(R.id.llDaoJiShi, true)
                                        // At one second or less the row stops counting down and a
                                        // full reload is requested, so the server can report the
                                        // auction's new status; not when the row had already ended
                                        // when the last reload came back (the server still lists it
                                        // as running, or its end time cannot be read).
                                        if (timeLeft > 1000) {
                                            holder.setText(R.id.tvFen2, CommonTools.getFen(timeLeft))
                                                .setText(R.id.tvMiao2, CommonTools.getMiao(timeLeft))

                                            // layoutPosition is the row's current place in the
                                            // list. The helper keeps it in the set of rows it
                                            // updates while counting down.
                                            countDownHelper.addPosition2CountDown(holder.layoutPosition)
                                        } else {
                                            countDownHelper.removeCountDownPosition(holder.layoutPosition)
                                            // Without the comparison, every rebind after a reload
                                            // would see the same expired row and ask again. For
                                            // example, if a row ended at 95,000 ms and the last
                                            // reload came back at 100,000 ms, 95,000 > 100,000 is
                                            // false, so nothing is sent.
                                            if (TimeUtils.string2Millis(item.endTime) > reloadedAt) reloadLoadedPages()
                                        }
                                    }
                                    // In each of the three branches, a tap sends a logged-out user
                                    // to LoginByPassActivity. Otherwise it opens
                                    // GoodsDetailActivity with the row's id as "goodsId".
                                    holder.getView<View>(R.id.llAll).clickDelay {
                                        if (!Constans.isLogin()) {
                                            startActivity(
                                                Intent(
                                                    requireContext(),
                                                    LoginByPassActivity::class.java
                                                )
                                            )
                                        } else {
                                            startActivity(
                                                Intent(
                                                    requireContext(),
                                                    GoodsDetailActivity::class.java
                                                ).putExtra("goodsId", item.id)
                                            )
                                        }
                                    }
                                } else if (item.status == "8") {
                                    llDaiKaiShi.visibility = View.VISIBLE
                                    llJingXingZhong.visibility = View.GONE
                                    // Rows in status "8" have no countdown, so llDaoJiShi is
                                    // hidden and only the start time is shown.
                                    holder
                                        .setGone(R.id.llDaoJiShi, true)
                                        .setText(
                                            R.id.tvKaiShiShiJian,
                                            "开始时间: ${item.startTime}"
                                        )
                                    holder.getView<View>(R.id.llAll).clickDelay {
                                        if (!Constans.isLogin()) {
                                            startActivity(
                                                Intent(
                                                    requireContext(),
                                                    LoginByPassActivity::class.java
                                                )
                                            )
                                        } else {
                                            startActivity(
                                                Intent(
                                                    requireContext(),
                                                    GoodsDetailActivity::class.java
                                                ).putExtra("goodsId", item.id)
                                            )
                                        }
                                    }
                                } else {
                                    // Ended rows reuse the running layout, with the countdown and
                                    // focus icon removed. text222 is INVISIBLE rather than GONE,
                                    // so it keeps its space in the layout.
                                    holder.getView<ImageView>(R.id.listGuanZhu)
                                        .let { ivGuanZhu ->
                                            llDaiKaiShi.visibility = View.GONE
                                            llJingXingZhong.visibility = View.VISIBLE
                                            holder.getView<LinearLayout>(R.id.llDaoJiShi).visibility =
                                                View.GONE
                                            ivGuanZhu.visibility = View.GONE
                                            tvText222.visibility = View.INVISIBLE
                                            tvEndTime.visibility = View.VISIBLE
                                            tvEndTime.text = "结束时间:${item.endTime}"
                                            holder.getView<View>(R.id.llAll).clickDelay {
                                                if (!Constans.isLogin()) {
                                                    startActivity(
                                                        Intent(
                                                            requireContext(),
                                                            LoginByPassActivity::class.java
                                                        )
                                                    )
                                                } else {
                                                    startActivity(
                                                        Intent(
                                                            requireContext(),
                                                            GoodsDetailActivity::class.java
                                                        ).putExtra("goodsId", item.id)
                                                    )
                                                }
                                            }
                                        }
                                }
                            }
                        }
                    }
            }



            // Applied after the status branches for every row. The focus icon's selected state and
            // click handler are set here whatever the status.
            holder
                .getView<ImageView>(R.id.listGuanZhu)
                .let { ivGuanZhu ->
                    if (!Constans.isLogin()) {
                        ivGuanZhu.isSelected = false
                    } else {
                        // Elvis binds tighter than !=, so a null isFocus compares "" with "0" and
                        // shows as selected. Only "0" shows as not selected.
                        ivGuanZhu.isSelected = item.isFocus ?: "" != "0"
                    }
                    ivGuanZhu.clickDelay {
                        if (!Constans.isLogin()) {
                            startActivity(
                                Intent(
                                    requireContext(),
                                    LoginByPassActivity::class.java
                                )
                            )
                        } else {
                            // The same addFocus request is sent whether the icon is being turned
                            // on or off. The item's isFocus and the icon are flipped locally
                            // straight away, so a rebind keeps the new state.
                            addFocus(item.id.toString())
                            if (ivGuanZhu.isSelected) item.isFocus = "0"
                            else item.isFocus = "1"
                            ivGuanZhu.isSelected = !ivGuanZhu.isSelected
                        }
                    }
                }

        }

        /**
         * Formats a count of seconds as hours, minutes and seconds, padding single digits. For
         * example, 3725 gives h=1, m=2, s=5 and returns "01小时02分05秒". Hours of 100 or more keep
         * all their digits.
         */
        private fun getShowStr(time: Long): String {
            var time = time
            val h = (time / 3600).toString()
            time = time % 3600
            val m = (time / 60).toString()
            time %= 60
            val s = time.toString()
            return (if (h.length == 1) "0$h" else h) + "小时" +
                    (if (m.length == 1) "0$m" else m) + "分" +
                    (if (s.length == 1) "0$s" else s) + "秒"
        }

        /**
         * Called from onDestroyView to release the countdown helper.
         */
        fun destroy() {
            countDownHelper.destroy()
        }

        /**
         * Called from onPause. startCountDown is its counterpart in onResume.
         */
        fun stopCountDown() {
            countDownHelper.stopCountDown()
        }

        fun startCountDown() {
            countDownHelper.startCountDown()
        }
    }


}
