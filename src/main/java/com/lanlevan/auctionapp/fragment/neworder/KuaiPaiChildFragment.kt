/*
 * Shows a paged list of fast auctions and refetches every loaded row so that rows near their end
 * show current data. listFastAuction fetches one page of 20 rows into mDataList, and PaiMaiAdapter
 * shares that same list. reloadLoadedPages fetches all loaded rows again in one request, replaces
 * the list and records reloadedAt. The adapter shows either an end time or a countdown run by
 * RvCountDownHelper, and a row whose countdown runs out starts another full reload. The sort
 * settings from refresh apply to both requests, and the lifecycle callbacks pause, resume and
 * release the countdown.
 */
package com.lanlevan.auctionapp.fragment.neworder

import android.content.Intent
import android.view.View
import android.widget.ImageView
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

class KuaiPaiChildFragment : BaseFragment() {
    /**
     * Sort switches for the request: 0 leaves the key out, 1 sends true and any other value sends
     * false.
     */
    private var orderByBrowseNum = 0
    private var orderByPrice = 0
    private var newBid = false
    /**
     * Stores the new sort settings before going back to page 1, so both the page request and later
     * reloads use them.
     */
    fun refresh(orderByBrowseNum: Int, orderByPrice: Int, newBid: Boolean) {
        this.orderByBrowseNum = orderByBrowseNum
        this.orderByPrice = orderByPrice
        this.newBid = newBid
        pageNo = 1
        listFastAuction()
    }

    /**
     * The adapter is built here and not at field init because its countdown helper calls
     * requireView, which needs the view to exist.
     */
    override fun initData() {
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        // The adapter gets the same mDataList instance, so clearing or filling the list changes
        // what it shows once it is notified.
        myRvAdapter = PaiMaiAdapter(mDataList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter = myRvAdapter
        // 加载监听
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            // The footer is closed on a fixed 400 ms delay and does not wait for the request; a
            // failed page takes pageNo back in onError.
            it.finishLoadMore(400)
            // Example: with pages 1 and 2 loaded, pageNo becomes 3 and only page 3 is requested
            // and appended.
            pageNo++
            listFastAuction()
        }
        // 关闭刷新
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableRefresh(false)
        // Starts the first page load, and if the first reload has not succeeded yet, that load
        // goes on to trigger it.
        listFastAuction()
    }

    private val mDataList = ArrayList<PaiMaiListM.DataBean.RowBean>()
    private lateinit var myRvAdapter: PaiMaiAdapter
    inner class PaiMaiAdapter(data: ArrayList<PaiMaiListM.DataBean.RowBean>) :
            BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, BaseViewHolder>(
                R.layout.item_paimai_jinxingzhong,
                data
            ) {
        /**
         * The helper is given this adapter and the list's RecyclerView, and the rows register
         * their positions with it in convert.
         */
        var countDownHelper: RvCountDownHelper = RvCountDownHelper(this, requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder))

        override fun convert(holder: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {
            // Both views start hidden on every bind because holders are reused; the branches below
            // decide which one shows.
            holder.getView<TextView>(R.id.text2).visibility = View.INVISIBLE
            holder.getView<TextView>(R.id.tvJiShi).visibility = View.INVISIBLE


            // Only the first entry of the comma-separated picture field is loaded, and a null
            // field is treated as empty.
            CommonTools.showGlideRoundedImage(requireContext(),
                (item.picture ?: "").split(",")[0],
                holder.getView<RoundedImageView>(R.id.listRoundedImage))
            holder
                .setText(R.id.listGoodsName, item.name)
                .setText(R.id.tvNumber, "编号：${item.id}")
                .setText(R.id.text, "当前价")
                .setText(R.id.tvQiPaiJia, "￥" + "${item.currentPrice}")
            // Remaining time in milliseconds. Example: an end 30 minutes away gives 1,800,000,
            // which is under the 3,600,000 one-hour limit, so the row shows a countdown.
            val endTimeMillis = TimeUtils.string2Millis(item.endTime) - System.currentTimeMillis()
            if (endTimeMillis > 60 * 60 * 1000L) {
                holder
                    .setGone(R.id.llDaoJiShi,true)
                    .setGone(R.id.text2,true)
                    .setVisible(R.id.tvJiShi,true)
                    .setText(R.id.tvJiShi, "结束时间: " + item.endTime)
            } else {
                holder
                    .setGone(R.id.tvJiShi,true)
                    .setVisible(R.id.llDaoJiShi,true)
                    .setVisible(R.id.text2,true)
                // With one second or less left, the row leaves the countdown and the whole list is
                // reloaded to pick up the ended state, unless the row had already ended when the
                // last reload came back (the server still lists it, or its end time cannot be read).
                if (endTimeMillis > 1000L) {
                    holder
                        .setText(R.id.tvFen2, CommonTools.getFen(endTimeMillis))
                        .setText(R.id.tvMiao2, CommonTools.getMiao(endTimeMillis))
                    // The layout position is registered so that the helper can tick this row.
                    countDownHelper.addPosition2CountDown(holder.layoutPosition)
                } else {
                    countDownHelper.removeCountDownPosition(holder.layoutPosition)
                    // reloadedAt stops a loop. Example: a row ending at 10:00:00.5 that came back
                    // in a reload finished at 10:00:01 is not reloaded again.
                    if (TimeUtils.string2Millis(item.endTime) > reloadedAt) reloadLoadedPages()
                }
            }

            // Without a login the tap opens the password login screen rather than the detail.
            holder.getView<View>(R.id.llAll).clickDelay {
                if (Constans.isLogin()) {
                    startActivity(Intent(requireContext(), GoodsDetailActivity::class.java)
                        .putExtra("goodsId", item.id)
                    )

                } else {
                    startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                }
            }

            val ivGuanZhu = holder.getView<ImageView>(R.id.listGuanZhu)
            if (!Constans.isLogin()) {
                ivGuanZhu.isSelected = false
            } else {
                // Any focus value whose string form is not "0" shows as focused.
                if (item.isFocus.toString() == "0") {
                    ivGuanZhu.isSelected = false
                } else {
                    ivGuanZhu.isSelected = true
                }
            }
            ivGuanZhu.clickDelay {
                if (!Constans.isLogin()) {
                    startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                } else {
                    // The request is sent, and the icon and item.isFocus flip straight away
                    // without waiting for the reply, so a later rebind shows the new state.
                    addFocus("${item.id}")
                    if (ivGuanZhu.isSelected) {
                        item.isFocus = "0"
                    } else {
                        item.isFocus = "1"
                    }
                    ivGuanZhu.isSelected = !ivGuanZhu.isSelected
                }
            }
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
     * Posts a focus toggle for one goods id with type 1; the reply is only parsed, and an error is
     * only printed.
     */
    fun addFocus(id: String) {
        val map: MutableMap<String, Any> = HashMap()
        map["userId"] = Constans.userId
        map["focusedId"] = id
        map["type"] = 1
        mCompositeSubscription!!.add(retrofitService!!.addFocus(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {}
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    val content = data.string()
                    CommonTools.parsingReturnData(content, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {

                        }
                    })
                }
            })
        )
    }

    /**
     * Stays false until the first reload succeeds, and it is never set back. Until then, each
     * loaded page also triggers a reload.
     */
    var isStartThread = false
    // When the last reload of every loaded row came back.
    private var reloadedAt = 0L
    /**
     * Requests one page at pageNo with the current sort keys; page 1 replaces the list and later
     * pages append to it.
     */
    private fun listFastAuction() {
        val map: MutableMap<String, Any> = HashMap()
        map["userId"] = Constans.userId
        map["type"] = 1
        map["status"] = 9
        map["name"] = ""
        map["newBid"] = newBid
        if (orderByPrice != 0) {
            map["orderByPrice"] = orderByPrice == 1
        }
        if (orderByBrowseNum != 0) {
            map["orderByBrowseNum"] = orderByBrowseNum == 1
        }
        map["pageNum"] = pageNo
        // The page size of 20 must match the multiplier in reloadLoadedPages, or its refresh covers
        // the wrong number of rows.
        map["pageSize"] = 20

        mCompositeSubscription!!.add(retrofitService!!.listFastAuction(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {}
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // A failed page takes pageNo back so the next load-more asks for it again.
                    // Example: page 3 fails and pageNo returns to 2.
                    if (pageNo > 1) pageNo--
                }

                override fun onNext(data: ResponseBody) {
                    val content = data.string()
                    CommonTools.parsingReturnData(content, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val data = Gson().fromJson(content, PaiMaiListM::class.java).data
                            // A refresh or the first load starts from an empty list; later pages
                            // keep the rows already shown.
                            if (pageNo == 1) {
                                mDataList.clear()
                            }
                            if (data != null && data.rows != null) mDataList.addAll(data.rows)
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter?.notifyDataSetChanged()
                            if (!isStartThread) {
                                reloadLoadedPages()
                            }
                        }
                    })
                }
            })
        )
    }

    // 从第一页起重新拉取已加载的全部数据
    fun reloadLoadedPages() {
        // Uses the same keys as listFastAuction, but asks for page 1 with a page size that covers
        // every loaded page.
        val map: MutableMap<String, Any> = HashMap()
        map["userId"] = Constans.userId
        map["type"] = 1
        map["status"] = 9
        map["name"] = ""
        map["newBid"] = newBid
        if (orderByPrice != 0) {
            map["orderByPrice"] = orderByPrice == 1
        }
        if (orderByBrowseNum != 0) {
            map["orderByBrowseNum"] = orderByBrowseNum == 1
        }
        map["pageNum"] = 1
        // Example: with pageNo 3, one request for 60 rows stands in for pages 1 to 3.
        map["pageSize"] = pageNo * 20

        mCompositeSubscription!!.add(retrofitService!!.listFastAuction(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {}
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    val content = data.string()
                    CommonTools.parsingReturnData(content, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val data = Gson().fromJson(content, PaiMaiListM::class.java).data
                                // The list is cleared before the null check, so a reply without
                                // rows leaves the list empty.
                                mDataList.clear()
                            if (data != null && data.rows != null) mDataList.addAll(data.rows)
                            // Set before notifying, so the binds that follow compare row end times
                            // against this moment.
                            reloadedAt = System.currentTimeMillis()
                            // The row count can differ from before, so the adapter redraws every
                            // row against the newly replaced list.
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter?.notifyDataSetChanged()
                            // Only the first successful reload starts the thread, so after it only
                            // one extra reload runs 20 seconds later. That reload still delivers
                            // its reply on the main thread through observeOn.
                            if (!isStartThread) {
                                isStartThread = true
                                // 20 秒后再刷新一次
                                Thread {
                                    Thread.sleep(20000L)
                                    reloadLoadedPages()
                                }.start()
                            }
                        }
                    })
                }
            })
        )
    }



    override fun onPause() {
        super.onPause()
        // Stops ticking while the fragment is hidden.
        myRvAdapter.stopCountDown()
    }

    override fun onResume() {
        super.onResume()
        // Restarts the ticking, then refetches the loaded rows because end times and prices may
        // have changed while paused.
        myRvAdapter.startCountDown()
        reloadLoadedPages()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the countdown helper along with the view it was built on.
        myRvAdapter.destroy()
    }

    override fun initView(): Int {
        return R.layout.fragment_kuaipai_child_ing
    }
}
