/*
 * Shows a paged list of the user's type 2 auction orders, optionally filtered by one status, and
 * lets the user act on each row according to its status: pay a deposit, cancel, list again, ship,
 * or open details. bindData stores the filter and a tab index in the arguments. initData wires the
 * adapter and pull-to-refresh and loads page 1 through listUsertoAuction, whose first success
 * starts reloadLoadedPages, a self-rescheduling reload of every loaded page that runs every 20
 * seconds while the fragment is resumed. Row actions post KuaiPaiOrderStatusChangedEvent with tab
 * indexes, and each fragment whose own index matches reloads from page 1. The adapter's countdown
 * helper is started in onResume, stopped in onPause and destroyed in onDestroyView.
 */
package com.lanlevan.auctionapp.fragment.order

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.user.ChongZhiActivity
import com.lanlevan.auctionapp.activity.user.FaHuoActivity
import com.lanlevan.auctionapp.activity.user.SetOrChangePayPassActivity
import com.lanlevan.auctionapp.activity.user.SongPaiOrderDetailActivity
import com.lanlevan.auctionapp.activity.user.WuLiuInfoActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.bean.UserSongPaiListM
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.dialog.NoBuyReaonDialog
import com.lanlevan.auctionapp.dialog.PayPassDialog
import com.lanlevan.auctionapp.event.KuaiPaiOrderStatusChangedEvent
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.RvCountDownHelper
import com.lanlevan.auctionapp.view.clickDelay

import java.math.BigDecimal
import java.util.HashMap

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * One tab of the order list; several instances differ only by the status filter and index passed
 * to bindData.
 */
class KuaiPaiOrderChildFragment : BaseFragment() {


    /**
     * Assigned in initData; onPause, onResume and onDestroyView call into it, so initData must
     * have run before those callbacks reach it.
     */
    private lateinit var myRvAdapter: OrderAdapter
    // Kept in the arguments, so a fragment the system recreates keeps them.
    private val index: Int get() = arguments?.getInt("index") ?: 0
    /**
     * An empty string means no status filter, and in that case no "status" key is sent with the
     * list requests.
     */
    private val statusOfApi: String get() = arguments?.getString("statusOfApi") ?: ""
    /**
     * The adapter is built on this list, and every load clears or appends to it in place and then
     * calls notifyDataSetChanged, so the rows always show its current contents.
     */
    var mDataList = ArrayList<UserSongPaiListM.DataBean.RowBean>()
    /**
     * Returns the layout resource that the base class inflates for this fragment.
     */
    override fun initView(): Int {
        return R.layout.fragment_jipai_child
    }

    /**
     * Call before the fragment is attached so initData and the event handler read the values;
     * returns this so it can be chained, e.g. KuaiPaiOrderChildFragment().bindData("8", 1) filters
     * on status "8" and answers to events with index 1.
     */
    fun bindData(
        statusOfApi: String,
        index: Int
    ): KuaiPaiOrderChildFragment {
        arguments = Bundle().apply { putString("statusOfApi", statusOfApi); putInt("index", index) }
        return this
    }
    /**
     * Runs once the view exists, because both the RecyclerView lookups and the adapter constructor
     * use requireView.
     */
    override fun initData() {
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder)
            .itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The adapter is built here and not at field initialisation, because its countdown helper
        // needs the RecyclerView from the inflated view.
        myRvAdapter = OrderAdapter(mDataList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter = myRvAdapter

        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    // The header closes after 400 ms whatever the request returns; the list
                    // updates when the response arrives.
                    refreshLayout.finishRefresh(400)
                    // Resetting to page 1 makes the next successful response replace the list
                    // instead of appending to it.
                    pageNo = 1
                    listUsertoAuction()
                }

                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    refreshLayout.finishLoadMore(400)
                    // The page number goes up before the request; onError steps it back so a
                    // failed load-more can be retried on the same page.
                    pageNo++
                    listUsertoAuction()
                }
            })
        // First load of page 1; its success also starts the periodic reload.
        listUsertoAuction()
    }


    /**
     * Set by the first successful page load and never cleared; it keeps the reload chain from
     * starting twice and tells onResume whether to schedule a reload.
     */
    var isReloadStarted=false
    // The next reload of the whole loaded list, waiting while the list is in front.
    private val reloadLater = Handler(Looper.getMainLooper())
    /**
     * Posting this runnable triggers reloadLoadedPages, which posts it again, forming the
     * 20-second loop.
     */
    private val reload = Runnable { reloadLoadedPages() }
    /**
     * Loads one page of 10 rows for the current pageNo and status filter; page 1 replaces the
     * list, later pages append to it.
     */
    private fun listUsertoAuction() {
        val map = HashMap<String, Any>()
        // The same "type" value is sent by reloadLoadedPages, so both requests return the same set
        // of orders.
        map["type"] = 2
        map["userId"] = Constans.userId
        if (statusOfApi != "") {
            map["status"] = statusOfApi
        }
        map["pageNum"] = pageNo
        map["pageSize"] = 10

        // The request runs on the IO scheduler, results come back on the main thread where the
        // list and views are touched, and the subscription is added to the base class's composite
        // subscription.
        mCompositeSubscription!!.add(retrofitService!!
            .listUsertoAuction(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // Example: load-more moved pageNo from 2 to 3; if that request fails it goes
                    // back to 2. A failed refresh stays at 1.
                    if (pageNo > 1) pageNo--
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    // The body is read once into a string, because it is used both for the parse
                    // check and for Gson.
                    val returnStr = data.string()

                    // Only onParsingSuccess touches the list; any other outcome of the parse check
                    // is left to CommonTools.
                    CommonTools.parsingReturnData(
                        returnStr,
                        object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val dataBean =
                                    Gson().fromJson(returnStr, UserSongPaiListM::class.java).data
                                if (dataBean != null) {
                                    // A refresh or event reload (pageNo 1) replaces the rows, and
                                    // a load-more appends the new page after those already loaded.
                                    if (pageNo == 1)
                                        mDataList.clear()
                                    mDataList.addAll(dataBean.rows)
                                    requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder)
                                        .adapter?.notifyDataSetChanged()
                                    // Only the first successful load starts the reload chain;
                                    // later loads rely on the loop that is already scheduled.
                                    if (!isReloadStarted) {
                                        isReloadStarted = true
                                        reloadLoadedPages()
                                    }
                                }
                            }
                        })
                }
            })
        )
    }


    /**
     * Reloads everything loaded so far in one request by asking for page 1 with a page size
     * covering all pages, so rows already on screen change status without the user scrolling back
     * or refreshing.
     */
    internal fun reloadLoadedPages() {
        val map = HashMap<String, Any>()
        map["type"] = 2
        map["userId"] = Constans.userId
        if (statusOfApi!="") {
            map["status"] = statusOfApi
        }
        map["pageNum"] = 1
        // Example: after two load-mores pageNo is 3, so this asks for 30 rows from page 1, the
        // same rows the three separate pages held.
        map["pageSize"] = pageNo * 10

        mCompositeSubscription!!.add(retrofitService!!
            .listUsertoAuction(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    val returnStr = data.string()

                    CommonTools.parsingReturnData(
                        returnStr,
                        object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val dataBean =
                                    Gson().fromJson(returnStr, UserSongPaiListM::class.java).data
                                // The list is cleared before the null check, so a successful
                                // response without data or rows leaves the list empty.
                                mDataList.clear()
                                if (dataBean != null) {
                                    if (dataBean.rows!=null)
                                    mDataList.addAll(dataBean.rows)
                                }
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder)
                                    .adapter?.notifyDataSetChanged()

                                // Refresh the whole loaded list again every 20 seconds, while the
                                // list is in front; onResume starts it again
                                reloadLater.removeCallbacks(reload)
                                if (isResumed) reloadLater.postDelayed(reload, 1000 * 20)
                            }
                        })
                }
            })
        )
    }

    /**
     * Stops the countdown ticks and drops any pending reload so nothing updates the list while it
     * is not in front.
     */
    override fun onPause() {
        super.onPause()
        (myRvAdapter).stopCountDown()
        reloadLater.removeCallbacks(reload)
    }

    /**
     * Resumes the countdown and, once the first load has succeeded, schedules the next reload 20
     * seconds from now; onPause removed any earlier one, so only one is pending.
     */
    override fun onResume() {
        super.onResume()
        (myRvAdapter).startCountDown()
        if (isReloadStarted) reloadLater.postDelayed(reload, 1000 * 20)
    }


    /**
     * Fetches the current user record, caches it as JSON in Constans.userInfo for fastAuctionPay,
     * and compares the deposit price with the balance: if the price is larger it offers a recharge
     * screen, otherwise it asks to confirm the deduction and then calls fastAuctionPay.
     */
    internal fun selectPmUserById(price: Float, goodsId: String) {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId

        mCompositeSubscription!!.add(retrofitService!!
            .selectPmUserById(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    val returnStr = data.string()

                    CommonTools.parsingReturnData(
                        returnStr,
                        object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val dataBean =
                                    Gson().fromJson(returnStr, LoginResultM::class.java).data

                                if (dataBean != null) {
                                    Constans.userInfo = Gson().toJson(dataBean)
                                    // The balance string is read as a BigDecimal and compared as a
                                    // float; e.g. price 50 with balance "30.00" opens the recharge
                                    // dialog, and balance "80" opens the confirm dialog.
                                    if (price > BigDecimal(dataBean.balance).toFloat()) {
                                        MyBaseDialog(requireContext())
                                            .setMessageText("余额不足，是否充值？")
                                            .setRightText("充值")
                                            .setOnDialogClickListener(object :
                                                MyBaseDialog.OnDialogClickListener {
                                                override fun onClick() {
                                                    startActivity(
                                                        Intent(
                                                            requireContext(),
                                                            ChongZhiActivity::class.java
                                                        )
                                                    )
                                                }
                                            }).show()
                                    } else {
                                        MyBaseDialog(requireContext())
                                            .setMessageText("将扣除保证金${price}元")
                                            .setRightText("确认")
                                            .setOnDialogClickListener(object :
                                                MyBaseDialog.OnDialogClickListener {
                                                override fun onClick() {
                                                    fastAuctionPay(goodsId)
                                                }
                                            }).show()
                                    }
                                }
                            }
                        })
                }
            })
        )
    }

    /**
     * Cancels the listing of goodsId with the reason chosen in NoBuyReaonDialog, then asks tabs 0
     * and 2 to reload.
     */
    internal fun cancelSongPai(goodsId: String,cancelReason: String) {
        val map = HashMap<String, Any>()
        map["goodsId"] = goodsId
        map["cancelReason"] = cancelReason

        mCompositeSubscription!!.add(retrofitService!!
            .cancelSongPai(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    val returnStr = data.string()

                    CommonTools.parsingReturnData(
                        returnStr,
                        object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("取消拍卖成功")
                                // The events carry tab indexes; each fragment whose index matches
                                // reloads from page 1 in onKuaiPaiOrderStatusChangedMessage.
                                EventBus.getDefault().post(KuaiPaiOrderStatusChangedEvent(0))
                                EventBus.getDefault().post(KuaiPaiOrderStatusChangedEvent(2))
                            }
                        })
                }
            })
        )
    }

    /**
     * Reads the user record that selectPmUserById has just cached, so it must run after that call
     * has stored it. Without a payment code it only offers the screen to set one; otherwise it
     * collects the password in PayPassDialog and sends it with goodsId and userId.
     */
    internal fun fastAuctionPay(goodsId: String) {
        val dataBean =
            Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java)

        // Both a null and an empty payment code count as not set.
        if (dataBean.paymentCode == null || dataBean.paymentCode!!.isEmpty()) {
            MyBaseDialog(requireContext())
                .setMessageText("你还未设置支付密码，请前往设置")
                .setLeftAndRightVisibility(false)
                .setMeddleVisibility(true)
                .setMiddleText("前往设置")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        startActivity(
                            Intent(
                                requireContext(),
                                SetOrChangePayPassActivity::class.java
                            )
                                .putExtra("title", "设置支付密码")
                        )
                    }
                }).show()
        } else {
            PayPassDialog(requireContext())
                .setOnDialogClickListener(object : PayPassDialog.OnDialogClickListener {
                    override fun onClick(pass: String) {
                        val map = HashMap<String, Any>()
                        map["goodsId"] = goodsId
                        map["userId"] = Constans.userId
                        map["paymentCode"] = pass

                        mCompositeSubscription!!.add(retrofitService!!
                            .fastAuctionPay(map)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : Observer<ResponseBody> {
                                override fun onCompleted() {
                                    cancelProgressDialog()
                                }

                                override fun onError(e: Throwable) {
                                    e.printStackTrace()
                                    cancelProgressDialog()
                                }

                                override fun onNext(data: ResponseBody) {
                                    val returnStr = data.string()

                                    CommonTools.parsingReturnData(
                                        returnStr,
                                        object : CommonTools.OnParsingReturnListener {
                                            override fun onParsingSuccess() {
                                                CommonTools.toastShort("缴纳成功")
                                                // A paid deposit moves the order, so tabs 0, 2 and 3
                                                // are told to reload.
                                                EventBus.getDefault().post(KuaiPaiOrderStatusChangedEvent(0))
                                                EventBus.getDefault() .post(KuaiPaiOrderStatusChangedEvent(2))
                                                EventBus.getDefault() .post(KuaiPaiOrderStatusChangedEvent(3))
                                            }

                                        })
                                }
                            })
                        )
                    }
                }).show()
        }
    }

    /**
     * Handles KuaiPaiOrderStatusChangedEvent on the main thread; only the fragment whose index
     * equals the event's index resets to page 1 and reloads, and all the others ignore it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onKuaiPaiOrderStatusChangedMessage(message: KuaiPaiOrderStatusChangedEvent) {
        if (message.index==index){
            pageNo = 1
            listUsertoAuction()
        }
    }

    /**
     * Binds one order row. Optional views are reset on each bind and then shown per status, and
     * rows counting down are registered with countDownHelper.
     */
    inner class OrderAdapter(data: ArrayList<UserSongPaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<UserSongPaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_jipai_order,
            data
        ) {

        /**
         * Built together with the adapter in initData, with this adapter and the fragment's
         * RecyclerView; the fragment drives it through startCountDown, stopCountDown and destroy.
         */
        var countDownHelper = RvCountDownHelper(
            this,
            requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder)
        )

        /**
         * Rows are recycled, so every optional view is first put back to a default and then the
         * status decides what to show; a view left out of the reset would keep its state from the
         * row bound before.
         */
        override fun convert(holder: BaseViewHolder, item: UserSongPaiListM.DataBean.RowBean) {
            val tvNoBuy = holder.getView<TextView>(R.id.tvNoBuy)
            val tvBaoZhengJin = holder.getView<TextView>(R.id.tvBaoZhengJin)
            val tvGoFaHuo = holder.getView<TextView>(R.id.tvGoFaHuo)
            val tvGoFaHuo2 = holder.getView<TextView>(R.id.tvGoFaHuo2)
            val tvLookDetailOrder = holder.getView<TextView>(R.id.tvLookDetailOrder)
            val tvRefuseReason = holder.getView<TextView>(R.id.tvRefuseReason)
            val llDaoJiShi = holder.getView<LinearLayout>(R.id.llDaoJiShi)

            tvRefuseReason.visibility = View.GONE
            llDaoJiShi.visibility = View.VISIBLE
            holder.setGone(R.id.llBaoLiu, false).setGone(R.id.llYuShou, false)
            tvNoBuy.visibility = View.GONE
            tvBaoZhengJin.visibility = View.GONE
            tvGoFaHuo.visibility = View.GONE
            tvGoFaHuo2.visibility = View.GONE
            tvLookDetailOrder.visibility = View.GONE



            CommonTools.showGlideRoundedImage(
                requireContext(),
                (item.picture ?: "").split(",")[0],
                holder.getView<RoundedImageView>(R.id.iv_pic_good)
            )
            // Defaults for all statuses: the status label is hidden, the status image is hidden
            // for statuses 0 and 2 to 7, and the countdown block is shown only for 8 (not started)
            // and 9 (running).
            holder.setGone(R.id.tvShenHeStatus, true)
                .setGone(R.id.tvShenQingJiHui, true).setGone(R.id.tvZaiCiShangPai, true)
                .setGone(R.id.ivDaiKaiPai,
                    item.status==0||item.status==2||item.status==3||item.status==4||item.status==5||item.status==6||item.status==7)
               .setGone(R.id.daoJiShi, !(item.status == 8 || item.status == 9))
                .setText(R.id.tvname, item.name)
                .setText(R.id.tvShenHeStatus,getStatus(item.status))
                .setText(R.id.tvBianHaoDaiKaiShi,"编号："+item.id)
                .setText(R.id.tvDangQianJia, "¥" + item.currentPrice.toString())
                .setText(R.id.tvBaoLiuJia, "¥" + item.reservePrice.toString())
            // Tapping the picture opens the goods detail for this row's id, whatever the status.
            clickDelay(holder.getView(R.id.iv_pic_good)) {
                startActivity(
                    Intent(
                        requireContext(),
                        GoodsDetailActivity::class.java
                    )
                        .putExtra("goodsId", item.id)
                )
            }
            // Status-specific layout; statuses not listed, such as 0, 1, 3, 4 and 6, fall into the
            // else branch.
            when (item.status) {
                // Status 2: the countdown is replaced by a button that shows cancelReason in a
                // single-button dialog.
                2 -> {
                    llDaoJiShi.visibility = View.GONE
                    tvRefuseReason.visibility = View.VISIBLE
                    clickDelay(tvRefuseReason){
                        MyBaseDialog(requireContext())
                            .setMessageText(item.cancelReason.toString())
                            .setTitleText("拒绝原因")
                            .setLeftAndRightVisibility(false)
                            .setMeddleVisibility(true)
                            .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener{
                                override fun onClick() {

                                }
                            })
                            .show()
                    }
                }
                // Status 5 shows the deposit button; its click handler further down runs the
                // balance check in selectPmUserById.
                5 -> {
                    tvBaoZhengJin.visibility = View.VISIBLE
                    holder.setGone(R.id.llDaoJiShi, true)
                }
                // Statuses 7 and 8 share the icon and price label; only 8 has a start time to
                // count down to.
                7, 8 -> {
                    (holder.getView<ImageView>(R.id.ivDaiKaiPai)).setImageResource(R.mipmap.icon_daikaipai)
                    holder.setText(R.id.tvDangQianJiaOrQiPaiJia, "起拍价:")
                    // For status 7 the countdown block is hidden; for status 8 it stays visible.
                    holder.setGone(R.id.llDaoJiShi, item.status != 8)
                    if (item.status == 8) {
                        holder.setText(R.id.tvJuKaiShiOrJieShu, "距开始:")
                        holder.setText(R.id.tvDangQianJiaOrQiPaiJia, "当前价:")
                        // Milliseconds until startTime, parsed by TimeUtils.string2Millis; e.g. a
                        // start 90 seconds away gives 90,000. Once the start has passed the value
                        // is negative.
                        val remaining = TimeUtils.string2Millis(item.startTime) - System.currentTimeMillis()
                        holder.setText(R.id.tvTian, CommonTools.getTian(remaining))
                        holder.setText(R.id.tvShi, CommonTools.getXiaoShi(remaining))
                        holder.setText(R.id.tvFen, CommonTools.getFen(remaining))
                        holder.setText(R.id.tvMiao, CommonTools.getMiao(remaining))
                        // Registers this row's layout position so the helper keeps updating the
                        // countdown.
                        countDownHelper.addPosition2CountDown(holder.layoutPosition)
                        clickDelay(holder.getView(R.id.ivDaiKaiPai)){
                            startActivity(
                                Intent(
                                    requireContext(),
                                    GoodsDetailActivity::class.java
                                )
                                    .putExtra("goodsId", item.id)
                            )
                        }
                    }


                }
                // Status 9 counts down to endTime instead of startTime, in the same way as status
                // 8.
                9 -> {
                    (holder.getView<ImageView>(R.id.ivDaiKaiPai)).setImageResource(R.mipmap.icon_jinxingzhong)
                    holder.setText(R.id.tvJuKaiShiOrJieShu, "距结束:")

                    val remaining = TimeUtils.string2Millis(item.endTime) - System.currentTimeMillis()
                    holder.setText(R.id.tvTian, CommonTools.getTian(remaining))
                    holder.setText(R.id.tvShi, CommonTools.getXiaoShi(remaining))
                    holder.setText(R.id.tvFen, CommonTools.getFen(remaining))
                    holder.setText(R.id.tvMiao, CommonTools.getMiao(remaining))
                    countDownHelper.addPosition2CountDown(holder.layoutPosition)
                }
                // Statuses 10 to 18 show an end-time label instead of a countdown; 11 also shows
                // the ship button.
                10 -> {
                    (holder.getView<ImageView>(R.id.ivDaiKaiPai)).setImageResource(R.mipmap.icon_yijieshu)
                    holder.setText(R.id.tvDangQianJiaOrQiPaiJia, "成交价")
                    holder.setText(R.id.tvJuKaiShiOrJieShu, "结束时间:" + item.endTime.toString())

                }
                11->{
                    tvGoFaHuo.visibility=View.VISIBLE
                    (holder.getView<ImageView>(R.id.ivDaiKaiPai)).setImageResource(R.mipmap.icon_yijieshu)
                    holder.setText(R.id.tvDangQianJiaOrQiPaiJia, "成交价")
                    holder.setText(R.id.tvJuKaiShiOrJieShu, "结束时间:" + item.endTime.toString())

                }
                12,13 ->{
                    (holder.getView<ImageView>(R.id.ivDaiKaiPai)).setImageResource(R.mipmap.icon_yijieshu)
                    holder.setText(R.id.tvDangQianJiaOrQiPaiJia, "成交价")
                    holder.setText(R.id.tvJuKaiShiOrJieShu, "结束时间:" + item.endTime.toString())
                }
                14,15,16,17,18 -> {
                    (holder.getView<ImageView>(R.id.ivDaiKaiPai)).setImageResource(R.mipmap.icon_yijieshu)
                    holder.setText(R.id.tvDangQianJiaOrQiPaiJia, "成交价")
                    holder.setText(R.id.tvJuKaiShiOrJieShu, "结束时间:" + item.endTime.toString())

                }
                else -> {
                    // Statuses 0, 1, 3, 4, 6 and any value not listed: no countdown, the end time
                    // is shown, and the cancel and ship buttons appear only for status 3.
                    llDaoJiShi.visibility = View.GONE
                    holder.setText(R.id.tvJieShuShiJian, item.endTime.toString())
                    holder.setGone(R.id.tvNoBuy, item.status != 3)
                    holder.setGone(R.id.tvGoFaHuo2, item.status != 3)
                    // The reserve and pre-sale blocks stay visible only for statuses 0 and 3.
                    if (item.status == 0 || item.status == 3) {
                        holder.setGone(R.id.llBaoLiu, false)
                        holder.setGone(R.id.llYuShou, false)
                    } else {
                        holder.setGone(R.id.llBaoLiu, true)
                        holder.setGone(R.id.llYuShou, true)
                    }
                }
            }

            // This runs after the when, so for 12 and 13 its label text replaces the one set
            // there, and it adds the order-detail button.
            if (item.status ==12 || item.status ==13) {
                holder.setGone(R.id.daoJiShi, true)
                holder.setText(R.id.tvDangQianJiaOrQiPaiJia, "成交价:")
                holder.setText(R.id.tvJuKaiShiOrJieShu, "结束时间:" + item.endTime.toString())
                tvLookDetailOrder.visibility = View.VISIBLE
                clickDelay(tvLookDetailOrder) {
                    // Status 12 opens the logistics screen; 13 opens the order detail screen, both
                    // keyed by goodsId.
                    if (item.status ==12) {
                        startActivity(
                            Intent(
                                requireContext(),
                                WuLiuInfoActivity::class.java
                            )
                                .putExtra("goodsId", item.id)
                        )
                    } else {
                        startActivity(
                            Intent(
                                requireContext(),
                                SongPaiOrderDetailActivity::class.java
                            )
                                .putExtra("goodsId", item.id)
                        )
                    }
                }

            }
            // Statuses 14 and 15 get a button to list the goods again, after a confirm dialog.
            if (item.status ==15|| item.status ==14) {
                holder.setGone(R.id.daoJiShi, true)
                holder.setText(R.id.tvDangQianJiaOrQiPaiJia, "当前价:")
                holder.setText(R.id.tvJuKaiShiOrJieShu, "结束时间:" + item.endTime.toString())
                val tvZaiCiShangPai =
                    holder.getView<TextView>(R.id.tvZaiCiShangPai).apply { visibility = View.VISIBLE }
                clickDelay(tvZaiCiShangPai) {

                    MyBaseDialog(requireContext())
                        .setMessageText("是否确定再次上拍").setRightText("确定")
                        .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                            override fun onClick() {
                                // Without an id no request is sent. The button is hidden right
                                // away, but the next bind resets it from the row's status.
                                item.id?.let { fastAgainAuction(it) }
                                tvZaiCiShangPai.visibility = View.GONE
                            }
                        }).show()



                }
            }

            // These listeners are set on every row, but each button is only reachable where the
            // status branch above made it visible.
            clickDelay(tvBaoZhengJin) {
                // The row's earnestMoney is the price checked against the balance; a null id is
                // sent as an empty string.
                selectPmUserById(item.earnestMoney, item.id ?: "")
            }
            clickDelay(tvGoFaHuo) {
                startActivity(
                    Intent(
                        requireContext(),
                        FaHuoActivity::class.java
                    )
                        .putExtra("goodsId", item.id)
                )
            }
            // The cancel button asks for a reason and then calls cancelSongPai with it.
            clickDelay(tvNoBuy){
                NoBuyReaonDialog(requireContext())
                    .setOnClick(object : NoBuyReaonDialog.OnClickLister{
                        override fun onClick(reason: String) {
                            cancelSongPai(item.id ?: "",reason)
                        }
                    })
                    .show()
            }
        }

        /**
         * Called from onDestroyView so the helper releases what it holds together with the view.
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

        /**
         * Label shown in tvShenHeStatus; statuses without an entry, such as 1, 17 and 18, get an
         * empty string.
         */
        private fun getStatus(status: Int): String {
            return when (status) {
                0 -> "待审核"
                2 -> "已拒绝"
                3 -> "待发出"
                4 -> "平台待收货"
                5 -> "待支付"
                6 -> "已取消"
                7 -> "待分配时间"
                8 -> "待开始"
                9 -> "进行中-正在竞拍"
                10 -> "待付款"
                11 -> "待发货"
                12 -> "待收货"
                13 -> "交易成功"
                14 -> "交易失败"
                15 -> "流拍"
                16 -> "售后"
                else -> ""
            }
        }
    }

    /**
     * Sends the request to list goodsId again, then asks tabs 0 and 7 to reload.
     */
    internal fun fastAgainAuction(goodsId: String) {
        val map = HashMap<String, Any>()
        map["goodsId"] = goodsId


        mCompositeSubscription!!.add(retrofitService!!
            .fastAgainAuction(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    val returnStr = data.string()

                    CommonTools.parsingReturnData(
                        returnStr,
                        object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("提交成功")
                                EventBus.getDefault().post(KuaiPaiOrderStatusChangedEvent(0))
                                EventBus.getDefault().post(KuaiPaiOrderStatusChangedEvent(7))
                            }

                        })
                }
            })
        )
    }

    /**
     * Tears down the countdown helper with the view; the pending reload was already removed in
     * onPause.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        myRvAdapter.destroy()
    }

}
