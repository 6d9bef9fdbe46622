/*
 * Shows the signed-in user's fast-auction bids for one status as a paged list, with a live
 * countdown on running items that end within a day. initData builds the adapter, wires load-more
 * and fetches page 1. listFastAuction then sends pageNo and the status held in the arguments, and
 * either replaces or extends mDataList before rebinding all rows. PaiMaiAdapter owns an
 * RvCountDownHelper, which receives the positions to tick. The fragment's pause, resume and
 * view-destroy callbacks stop, restart and destroy that helper.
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
 * 快拍我的出价子页面
 */
class KuaiPaiWoDeChuJiaChildFragment : BaseFragment() {

    /**
     * Backing list shared with the adapter by reference, so listFastAuction edits it in place and
     * then calls notifyDataSetChanged.
     */
    val mDataList = arrayListOf<PaiMaiListM.DataBean.RowBean>()

    private lateinit var myRvAdapter: PaiMaiAdapter

    /**
     * Read from the arguments on every access, falling back to an empty string when bindStatus was
     * never called.
     */
    private val status get() = arguments?.getString("status") ?: ""

    /**
     * Returns this so the status can be set while the fragment is being built; it must be called
     * before initData, since every request sends it. It is kept in the arguments, so a fragment
     * the system recreates keeps it.
     */
    fun bindStatus(status: String): KuaiPaiWoDeChuJiaChildFragment {
        arguments = Bundle().apply { putString("status", status) }
        return this
    }

    override fun initView(): Int {
        return R.layout.fragment_paimai_child_ing
    }

    override fun initData() {

        (view!!.findViewById<RecyclerView>(R.id.recyclerViewOrder).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        myRvAdapter = PaiMaiAdapter(mDataList)
        view!!.findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter = myRvAdapter
        // Load more bumps pageNo and appends (a failed request takes it back). finishLoadMore(400)
        // closes the footer after a fixed delay, whether or not the request succeeds.
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            it.finishLoadMore(400)
            pageNo++
            listFastAuction()
        }
        // This list only loads more; a reload from page 1 comes through refresh().
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableRefresh(false)

        pageNo = 1
        listFastAuction()
    }

    /**
     * Resetting to page 1 makes the response replace mDataList instead of appending to it.
     */
    fun refresh() {
        pageNo = 1
        listFastAuction()
    }

    inner class PaiMaiAdapter(data: ArrayList<PaiMaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_paimai_wode_chujia,
            data
        ) {

        // 倒计时助手
        var countDownHelper = RvCountDownHelper(this, view!!.findViewById(R.id.recyclerViewOrder))


        override fun convert(holder: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {

            // Every row in one fragment shares the same status, and the code treats "17" as the
            // ended list.
            val finished = status == "17"

            CommonTools.showGlideRoundedImage(
                requireContext(),
                item.picture?.split(",")?.get(0) ?: "",
                holder.getView<RoundedImageView>(R.id.ivPic)
            )
            // 名称
            holder.setText(R.id.tvName, item.name)
                // 编号
                .setText(R.id.tvNumber, "编号：${item.id}")
                // 当前价
                .setText(R.id.tvQiPaiJia, "￥${item.currentPrice}")
                // 结束时间
                .setText(R.id.tvEndTime, "结束时间:${item.endTime}")
                //竞价状态
                .setText(R.id.tvBidStatus, item.bidStatus.toString())
                .setImageResource(
                    R.id.ivStatusPic,
                    if (finished) R.mipmap.icon_yijieshu else R.mipmap.icon_jinxingzhong
                )
            // A signed-out user is sent to the login screen instead of the goods detail.
            clickDelay(holder.getView<View>(R.id.llAll)) {
                if (!Constans.isLogin()) {
                    startActivity(
                        Intent(
                            requireContext(),
                            LoginByPassActivity::class.java
                        )
                    )
                    return@clickDelay
                }
                startActivity(
                    Intent(
                        requireContext(),
                        GoodsDetailActivity::class.java
                    ).putExtra("goodsId", item.id)
                )
            }


            // Every branch below overwrites the tvEndTime text set in the chain above, either with
            // the countdown or with the bare endTime.
            val tvTimeShow: TextView = holder.getView(R.id.tvEndTime)
            val lableTime: TextView = holder.getView(R.id.tvTimeText)
            val bidStatus: TextView = holder.getView(R.id.tvBidStatus)

            if (finished) {
                bidStatus.visibility = View.GONE
                lableTime.text = "结束时间:"
                tvTimeShow.text = item.endTime
                tvTimeShow.setTextColor(resources.getColor(R.color.color_333))

            } else {
                lableTime.text = "距结束:"
                // 从现在到结束的时间
                // Time left in milliseconds. It is negative once endTime has passed.
                val leftMillis = TimeUtils.string2Millis(item.endTime) - System.currentTimeMillis()

                // Anything under 24 hours, including a time already past, shows as a countdown in
                // red. A later time shows the plain end time in grey instead.
                if (leftMillis < 1000 * 60 * 60 * 24) {
                    tvTimeShow.text = getShowStr(leftMillis / 1000)
                    tvTimeShow.setTextColor(resources.getColor(R.color.color_CF2F2F))

                    // Only rows with more than one second left stay registered for ticking, and
                    // any other row is unregistered so a recycled position stops updating.
                    if (leftMillis > 1000) {
                        countDownHelper.addPosition2CountDown(holder.layoutPosition)
                    } else {
                        countDownHelper.removeCountDownPosition(holder.layoutPosition)
                    }

                } else {
                    lableTime.text = "结束时间:"
                    tvTimeShow.text = item.endTime
                    tvTimeShow.setTextColor(resources.getColor(R.color.color_333))

                }
                bidStatus.visibility = View.VISIBLE


                // Only the exact text 出价最高 gets the red badge background; any other non-null text
                // gets the grey one.
                if (item.bidStatus == "出价最高")
                    bidStatus.setBackgroundResource(R.drawable.share_solidcf2f2f_round5)
                else
                    bidStatus.setBackgroundResource(R.drawable.share_solid5e5e5e_round5)
            }
            // Runs after both branches, so a null bidStatus hides the badge even on running items,
            // and ended items keep it hidden.
            holder.setGone(R.id.tvBidStatus, finished || item.bidStatus == null)

        }

        /**
         * Zero-pads each part to two digits. Example: 3725 s gives h=1 → "01", left=125, m=2 →
         * "02", s=5 → "05", so "01小时02分05秒". Hours are not capped, so 100 h prints as "100".
         */
        private fun getShowStr(seconds: Long): String {

            val h = (seconds / 3600).toString().let {
                if (it.length == 1) {
                    "0$it"
                } else {
                    it
                }
            }
            val left = seconds % 3600
            val m = (left / 60).toString().let {
                if (it.length == 1) {
                    "0$it"
                } else {
                    it
                }
            }

            val s = (left % 60).toString().let {
                if (it.length == 1) {
                    "0$it"
                } else {
                    it
                }
            }

            return "${h}小时${m}分${s}秒"
        }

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

    /**
     * Sends the page number and the status; pageSize stays 10 on every page.
     */
    private fun listFastAuction() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["type"] = 2
        // 状态
        map["status"] = status
        map["pageNum"] = pageNo
        map["pageSize"] = 10
        mCompositeSubscription!!.add(
            retrofitService!!.listFastAuction(map)
                .subscribeOn(
                    Schedulers.io()
                ).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // Undoes the load-more increment so the next load-more asks for the same
                        // page again; page 1 is never decremented.
                        if (pageNo > 1) pageNo--
                    }

                    override fun onNext(data: ResponseBody) {

                        // The response body can be read only once, so its text is kept in s for
                        // both the check and the Gson parse.
                        val s = data.string()

                        CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val data = Gson().fromJson(s, PaiMaiListM::class.java).data
                                // Page 1 clears the list before adding, and later pages append.
                                // Null data or rows leaves the list as it was, but all rows are
                                // still rebound.
                                if (pageNo == 1) {
                                    mDataList.clear()
                                }
                                data?.rows?.apply {
                                    mDataList.addAll(this)
                                }
                                view!!.findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter?.notifyDataSetChanged()
                            }
                        })

                    }
                })
        )
    }


    /**
     * The countdown runs only while the fragment is resumed.
     */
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
        // Releases the helper together with the view it was built on.
        myRvAdapter.destroy()

    }

}
