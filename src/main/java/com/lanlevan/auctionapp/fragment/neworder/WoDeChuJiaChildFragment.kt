/*
 * Shows a paged list of auction items for the current user, requested with type "2" and the status
 * from the arguments, and shows a live countdown for items ending within a day. initData builds
 * the adapter over the shared mDataList, wires load-more and requests page 1; listGoods requests
 * the page in pageNo, then either replaces (page 1) or appends rows and notifies the adapter,
 * stepping pageNo back if the request fails. The adapter binds each row and registers the rows
 * near their end with a RvCountDownHelper, which is started in onResume, stopped in onPause and
 * destroyed in onDestroyView.
 */
package com.lanlevan.auctionapp.fragment.neworder

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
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

class WoDeChuJiaChildFragment : BaseFragment() {

    override fun initView(): Int {
        return R.layout.fragment_paimai_child_ing
    }

    /**
     * This same list instance is handed to PaiMaiAdapter, so listGoods changes what is shown by
     * mutating it and then calling notifyDataSetChanged.
     */
    val mDataList = arrayListOf<PaiMaiListM.DataBean.RowBean>()
    /**
     * Read from the arguments on every access, so it is an empty string when bindStatus was never
     * called.
     */
    private val status: String get() = arguments?.getString("status") ?: ""
    private lateinit var myRvAdapter: PaiMaiAdapter

    /**
     * Returns this so the status can be set in a chain right after construction; it is sent with
     * each request. It is kept in the arguments, so a fragment the system recreates keeps it.
     */
    fun bindStatus(status: String): WoDeChuJiaChildFragment {
        arguments = Bundle().apply { putString("status", status) }
        return this
    }

    /**
     * Going back to page 1 makes the next successful response clear the list before adding rows,
     * so it replaces the list instead of appending.
     */
    fun refresh() {
        pageNo = 1
        listGoods()
    }

    override fun initData() {
        (view!!.findViewById<RecyclerView>(R.id.recyclerViewOrder).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        // The adapter has to be created here, after the view exists, because its countDownHelper
        // field calls view!! to look up the RecyclerView when the adapter is constructed.
        myRvAdapter = PaiMaiAdapter(mDataList)
        view!!.findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter = myRvAdapter
        // Load-more moves to the next page (a failed request moves back); the indicator is closed
        // after 400 ms whether or not the request has returned.
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnLoadMoreListener { refreshLayout: RefreshLayout ->
                refreshLayout.finishLoadMore(400)
                pageNo += 1
                listGoods()
            }
        // Pull-to-refresh is disabled, so only load-more and refresh() send requests.
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableRefresh(false)
        pageNo = 1
        listGoods()
    }

    private fun listGoods() {
        val map: HashMap<String, Any> = hashMapOf()
        map["type"] = "2"
        map["status"] = status
        map["pageNum"] = pageNo
        map["pageSize"] = 10
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.listGoodsWithFocus2(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // For example, a load-more that moved pageNo from 2 to 3 and then fails
                        // brings it back to 2, so the next load-more asks for page 3 again; page 1
                        // is never decremented.
                        if (pageNo > 1) pageNo--
                    }

                    override fun onNext(t: ResponseBody) {
                        // The body is read into a string once and that string is reused for the
                        // success check and for Gson.
                        val string = t.string()
                        // Rows are only parsed when parsingReturnData reports success; otherwise
                        // the list is left unchanged.
                        CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val goodsM = Gson().fromJson(string, PaiMaiListM::class.java)
                                // pageNo is read when the response arrives, so page 1 clears the
                                // old rows and later pages add to them.
                                if (pageNo == 1) {
                                    mDataList.clear()
                                }
                                // When data is null nothing is added, but the adapter is still
                                // notified, so a page-1 response with null data leaves an empty
                                // list.
                                goodsM.data?.run {
                                    rows.run {
                                        this@WoDeChuJiaChildFragment.mDataList.addAll(this)
                                    }
                                }
                                view!!.findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter?.notifyDataSetChanged()
                            }
                        })

                    }

                }))
    }

    override fun onPause() {
        super.onPause()
        // Stops the countdown ticks while the fragment is not visible; onResume starts them again.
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

    inner class PaiMaiAdapter(data: ArrayList<PaiMaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_paimai_wode_chujia,
            data
        ) {
        /**
         * The helper is tied to this adapter and to the list's RecyclerView, and it ticks only the
         * positions added through addPosition2CountDown.
         */
        var countDownHelper = RvCountDownHelper(
            this@PaiMaiAdapter,
            view!!.findViewById<RecyclerView>(R.id.recyclerViewOrder)
        )

        override fun convert(holder: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {
            // Rows count as ended only when status is exactly "17"; every other status, including
            // empty, takes the countdown branch.
            val isJieShu = status == "17"
            CommonTools.showGlideRoundedImage(
                requireContext(),
                (item.picture ?: "").split(",")[0],
                holder.getView<RoundedImageView>(R.id.itemImg)
            )
            // The tvderatilTime text set here is overwritten below in every branch.
            holder.setText(R.id.tvTitle, item.name)
                .setText(R.id.tvCertNo, "编号：" + item.id)
                .setText(R.id.tvQiPaiJia, "￥" + item.currentPrice)
                .setText(R.id.tvderatilTime, "结束时间:" + item.endTime)
                .setText(R.id.tvBidStatus, item.bidStatus.toString())
                .setImageResource(
                    R.id.ivStatusPic,
                    if (isJieShu) R.mipmap.icon_yijieshu else R.mipmap.icon_jinxingzhong
                )
            holder.getView<View>(R.id.llAll).clickDelay {
                // A user who is not logged in is sent to the login screen instead of the goods
                // detail.
                if (!Constans.isLogin()) {
                    startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                } else {
                    startActivity(
                        Intent(
                            requireContext(),
                            GoodsDetailActivity::class.java
                        ).putExtra("goodsId", item.id)
                    )
                }
            }
            val tvDeratilTime = holder.getView<TextView>(R.id.tvderatilTime)
            val tvTimeText = holder.getView<TextView>(R.id.tvTimeText)
            val tvBidStatus = holder.getView<TextView>(R.id.tvBidStatus)
            if (isJieShu) {
                tvBidStatus.visibility = View.GONE
                tvTimeText.text = "结束时间:"
                tvDeratilTime.text = item.endTime
                tvDeratilTime.setTextColor(resources.getColor(R.color.color_333))
            } else {
                tvTimeText.text = "距结束:"
                val disTime = TimeUtils.string2Millis(item.endTime) - System.currentTimeMillis()
                // The threshold is one day in milliseconds (86,400,000). For example, an endTime
                // 3,725,000 ms away gives getShowStr(3725), which shows "01小时02分05秒" in red.
                if (disTime < 1000 * 60 * 60 * 24) {
                    tvDeratilTime.text = getShowStr(disTime / 1000)
                    tvDeratilTime.setTextColor(resources.getColor(R.color.color_CF2F2F))
                    // Only rows with more than one second left keep ticking; a row at or past its
                    // end is removed from the helper, so it stops updating.
                    if (disTime > 1000) {
                        countDownHelper.addPosition2CountDown(holder.layoutPosition)
                    } else {
                        countDownHelper.removeCountDownPosition(holder.layoutPosition)
                    }
                } else {
                    // With more than a day left, the fixed end time is shown in grey and no
                    // countdown is registered.
                    tvTimeText.text = "结束时间:"
                    tvDeratilTime.text = item.endTime
                    tvDeratilTime.setTextColor(resources.getColor(R.color.color_333))
                }
                tvBidStatus.visibility = View.VISIBLE
                // The background is red only when bidStatus equals that exact text; any other
                // value gets the grey background.
                if (item.bidStatus == "出价最高") {
                    tvBidStatus.setBackgroundResource(R.drawable.share_solidcf2f2f_round5)
                } else {
                    tvBidStatus.setBackgroundResource(R.drawable.share_solid5e5e5e_round5)
                }
            }
            // Runs after both branches, so a null bidStatus hides the label even for an ongoing
            // auction, and an ended one keeps it hidden.
            holder.setGone(R.id.tvBidStatus, isJieShu || item.bidStatus == null)

        }

        // Formats a number of seconds as "HH小时MM分SS秒", padding single-digit parts with a zero
        private fun getShowStr(second: Long): String {
            // Hours are not wrapped at 24, but convert only calls this for less than a day, so
            // they have at most two digits; 59 seconds gives "00小时00分59秒".
            val leaveHour =
                if ("${second / 3600}".length == 1) "0${second / 3600}" else "${second / 3600}"
            val leaveMinute =
                if ("${(second % 3600) / 60}".length == 1) "0${(second % 3600) / 60}" else "${(second % 3600) / 60}"
            val leaveSecond =
                if ("${(second % 3600) % 60}".length == 1) "0${(second % 3600) % 60}" else "${(second % 3600) % 60}"
            return "${leaveHour}小时${leaveMinute}分${leaveSecond}秒"
        }

        /**
         * Called from onDestroyView so the helper is released together with the view it refers to.
         */
        fun destroy() {
            countDownHelper.destroy()
        }

        fun stopCountDown() {
            countDownHelper.stopCountDown()
        }

        fun startCountDown() {
            countDownHelper.startCountDown()
        }

    }
}
