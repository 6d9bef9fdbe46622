/*
 * Loads pages of auction goods from retrofitService, using the current filter and sort fields, and
 * shows them in a RecyclerView through PaiMaiAdapter. initData builds the adapter, wires load-more
 * and fetches the first page. refresh() swaps in new filters and starts again from page 1. Each
 * response is parsed into mDataList, which the adapter was built with, and the view is then
 * notified. The adapter's countdown helper follows the fragment lifecycle: it starts on resume,
 * stops on pause and is destroyed with the view.
 */
package com.lanlevan.auctionapp.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View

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

class PaiMaiChildStartFragment : BaseFragment() {

    /**
     * Tri-state sort flag: 0 leaves the key out of the request, 1 sends true and any other value
     * sends false.
     */
    private var orderByBrowseNum = 0
    private var orderByPrice = 0
    private var brand: String = ""
    private var newBid: Boolean = false
    /**
     * The adapter is built with this list. listGoods clears it or appends to it, then calls
     * notifyDataSetChanged.
     */
    val mDataList = ArrayList<PaiMaiListM.DataBean.RowBean>()
    private lateinit var myRvAdapter: PaiMaiAdapter

    /**
     * Stores the new filters and resets pageNo to 1, so the next successful response replaces the
     * list instead of appending to it.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun refresh(orderByBrowseNum: Int, orderByPrice: Int, brand: String, newBid: Boolean) {
        this.orderByBrowseNum = orderByBrowseNum
        this.orderByPrice = orderByPrice
        this.brand = brand
        this.newBid = newBid

        pageNo = 1
        listGoods()
    }

    override fun initView(): Int {
        return R.layout.fragment_paimai_child_start
    }

    /**
     * Change animations are turned off so that rows rebound for the countdown are not animated.
     * The adapter must be built here, after the view exists, because its countdown helper looks up
     * the RecyclerView.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun initData() {
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewOrderStart).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        myRvAdapter = PaiMaiAdapter(mDataList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrderStart).adapter = myRvAdapter
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnLoadMoreListener {
                // Paging grows pageNo (a failed page is taken back). Pull-to-refresh is disabled,
                // so refresh() is the only way back to page 1.
                it.finishLoadMore(400)
                // 加载更多
                pageNo++
                listGoods()

            }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setEnableRefresh(false)
        listGoods()
    }

    private fun listGoods() {
        val hashMap = HashMap<String, Any>()
        hashMap["status"] = 8
        hashMap["newBid"] = newBid
        // For example, orderByPrice = 2 sends "orderByPrice" = false, and orderByPrice = 0 sends
        // no price key.
        if (orderByPrice != 0) {
            hashMap["orderByPrice"] = orderByPrice == 1
        }
        if (orderByBrowseNum != 0) {
            hashMap["orderByBrowseNum"] = orderByBrowseNum == 1
        }
        hashMap["userId"] = Constans.userId
        hashMap["brand"] = brand
        hashMap["pageNum"] = pageNo
        hashMap["pageSize"] = 10

        // Each subscription is added to mCompositeSubscription, and the response is handled on the
        // main thread.
        mCompositeSubscription!!.add(
            retrofitService!!.listGoods(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {}

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // Takes back the load-more increment so the next load-more asks for the
                        // same page again. Page 1 is never lowered.
                        if (pageNo > 1) pageNo--
                    }

                    @SuppressLint("NotifyDataSetChanged")
                    override fun onNext(responseBody: ResponseBody) {
                        // The body is read once here, and the same string is reused inside the
                        // parsing callback.
                        val returnData = responseBody.string()
                        CommonTools.parsingReturnData(
                            returnData,
                            object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    val paiMaiListM =
                                        Gson().fromJson(returnData, PaiMaiListM::class.java)
                                    // Page 1 replaces the list and later pages append to it. If
                                    // rows is null, the list is left as it was but is still
                                    // redrawn.
                                    if (pageNo == 1) {
                                        mDataList.clear()
                                    }
                                    val rows = paiMaiListM.data?.rows
                                    if (rows != null) {
                                        mDataList.addAll(rows)
                                    }
                                    requireView().findViewById<RecyclerView>(R.id.recyclerViewOrderStart).adapter?.notifyDataSetChanged()
                                }
                            })
                    }

                })
        )

    }

    /**
     * Countdown ticking is paused while the fragment is not visible and is resumed in onResume.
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
        myRvAdapter.destroy()
    }

    inner class PaiMaiAdapter(data: ArrayList<PaiMaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_paimai_daikaishi, data
        ) {

        /**
         * Created together with the adapter, so it finds the RecyclerView through requireView.
         */
        var countDownHelper =
            RvCountDownHelper(this, requireView().findViewById(R.id.recyclerViewOrderStart))

        override fun convert(holder: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {
            // Only the first comma-separated entry of picture is shown. A null picture gives an
            // empty string.
            CommonTools.showGlideRoundedImage(
                requireContext(),
                (item.picture ?: "").split(",")[0],
                holder.getView(R.id.riv)
            )
            holder.setText(R.id.tvTitle, item.name)
                .setText(R.id.tvCode, "编号：" + item.id)
                .setText(R.id.tvQiPaiJia, "￥" + item.startingPrice)

            // For example, if startTime is 5000 ms away, timeLong = 5000, so minutes and seconds
            // are shown and the position is registered for ticking. At 1000 ms or less, the
            // position is removed and tvFen and tvMiao are left as they are.
            val startTime = TimeUtils.string2Millis(item.startTime)
            val timeLong = startTime - System.currentTimeMillis()
            if (timeLong > 1000) {
                holder.setText(R.id.tvFen, CommonTools.getFen(timeLong))
                holder.setText(R.id.tvMiao, CommonTools.getMiao(timeLong))
                countDownHelper.addPosition2CountDown(holder.layoutPosition)
            } else {
                countDownHelper.removeCountDownPosition(holder.layoutPosition)
            }

            // Login is checked at click time: users who are not logged in go to the password login
            // screen, and the others open the detail screen with this item's id.
            holder.getView<View>(R.id.btnEntry).clickDelay {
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
        }

        /**
         * Called from onDestroyView to release the countdown helper.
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
