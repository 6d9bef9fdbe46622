/*
 * Shows one tab of the current user's auction items for one status filter, paged ten rows at a
 * time with pull-to-refresh and load-more. initData builds the adapter and loads page 1, and
 * onResume calls it again before starting the row countdowns, which onPause stops and
 * onDestroyView destroys. Each row's buttons are chosen by its numeric status and start screens or
 * requests. Cancelling and relisting post JiPaiOrderStatusChangedEvent with a tab index, and each
 * tab reloads from page 1 when the index matches its own. pageNo and mDataList are shared by the
 * refresh callbacks and the response handler, and Constans.userInfo carries the user record
 * fetched by selectPmUserById over to payOrder.
 */
package com.lanlevan.auctionapp.fragment.order

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.SimpleItemAnimator

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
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
import com.lanlevan.auctionapp.activity.user.jingpai.ShenQingJiHuiDetailActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.bean.UserSongPaiListM
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.dialog.NoBuyReaonDialog
import com.lanlevan.auctionapp.dialog.PayPassDialog
import com.lanlevan.auctionapp.event.JiPaiOrderStatusChangedEvent
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.RvCountDownHelper
import com.lanlevan.auctionapp.view.clickDelay

import java.math.BigDecimal

import kotlinx.android.synthetic.main.fragment_jipai_child.*

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class JiPaiOrderChildFragment : BaseFragment() {

    // Kept in the arguments, so a fragment the system recreates keeps them.
    private val statusOfApi get() = arguments?.getString("statusOfApi") ?: ""
    private val index get() = arguments?.getInt("index") ?: 0

    /**
     * Replaces the whole arguments Bundle and returns this so it can be chained after the
     * constructor; call it right after creating the fragment, before it is shown.
     */
    fun bindData(statusOfApi: String, index: Int): JiPaiOrderChildFragment {
        arguments = Bundle().apply { putString("statusOfApi", statusOfApi); putInt("index", index) }
        return this
    }

    /**
     * The same list instance is handed to OrderAdapter, so pages are cleared and appended in place
     * and the adapter must then be told with notifyDataSetChanged.
     */
    var mDataList = ArrayList<UserSongPaiListM.DataBean.RowBean>()

    /**
     * Each call builds a new OrderAdapter, with its own RvCountDownHelper, and replaces
     * myRvAdapter. onResume calls this, so every return to the screen rebinds the list and reloads
     * it from page 1.
     */
    override fun initData() {

        (recyclerViewOrder.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        myRvAdapter = OrderAdapter(mDataList)
        recyclerViewOrder.adapter = myRvAdapter

        smartRefreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The header closes after a fixed 400 ms, whether or not the request has finished
                // or failed.
                refreshLayout.finishRefresh(400)
                // Page 1 makes the response handler clear the list, so a refresh replaces rows
                // instead of appending to them.
                pageNo = 1
                listUsertoAuction()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                refreshLayout.finishLoadMore(400)
                // The page moves forward before the request is sent; onError moves it back so the
                // same page is asked for again on the next pull.
                pageNo += 1
                listUsertoAuction()
            }
        })
        // This runs again on each return to the screen and after a relist: the list loads anew
        // from page 1.
        pageNo = 1
        listUsertoAuction()
    }

    /**
     * Sends type 1, the user id, the optional status, pageNum and a page size of 10. The result
     * for page 1 replaces mDataList and any later page is appended to it. For example, if loading
     * page 3 fails, pageNo goes back to 2, so the next load-more asks for page 3 again.
     */
    private fun listUsertoAuction() {
        val map = HashMap<String, Any>()
        map["type"] = 1
        map["userId"] = Constans.userId
        if (statusOfApi != "") map["status"] = statusOfApi
        map["pageNum"] = pageNo
        map["pageSize"] = 10
        // The request runs on the IO scheduler and its callbacks come back on the main thread, so
        // onNext can touch the views. The subscription is tracked in the base fragment's composite
        // subscription.
        mCompositeSubscription!!.add(retrofitService!!.listUsertoAuction(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // Undoes the increment from onLoadMore; page 1 is never lowered, so pageNo
                    // stays at 1 or above.
                    if (pageNo > 1) pageNo--
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    // A ResponseBody can be read only once, so the text is kept in s and used both
                    // for the success check and for the Gson parse.
                    val s = data.string()
                    // Only the success branch is handled here; the list and the page stay
                    // unchanged when CommonTools does not call onParsingSuccess.
                    CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val listData = Gson().fromJson(s, UserSongPaiListM::class.java).data
                            if (listData != null) {
                                // A null data object leaves the list as it was. Otherwise page 1
                                // starts the list again and every later page is added after the
                                // existing rows.
                                if (pageNo == 1) mDataList.clear()
                                mDataList.addAll(listData.rows)
                                recyclerViewOrder.adapter?.notifyDataSetChanged()
                            }
                        }
                    })
                }
            })
        )
    }


    /**
     * This is an inner class so it can reach the fragment's recyclerViewOrder, requireContext and
     * request methods. It binds each RowBean to item_jipai_order.
     */
    inner class OrderAdapter(data: ArrayList<UserSongPaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<UserSongPaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_jipai_order,
            data
        ) {

        /**
         * Built with this adapter and the recycler view. Rows with a live timer (statuses 8 and 9)
         * register their positions with it through addPosition2CountDown.
         */
        var countDownHelper = RvCountDownHelper(this, recyclerViewOrder)

        /**
         * Called from onDestroyView, while stopCountDown and startCountDown follow onPause and
         * onResume.
         */
        fun destroy(){
            countDownHelper.destroy()
        }

        fun stopCountDown(){
            countDownHelper.stopCountDown()
        }

        fun startCountDown(){
            countDownHelper.startCountDown()
        }

        @SuppressLint("SetTextI18n")
        override fun convert(holder: BaseViewHolder, item: UserSongPaiListM.DataBean.RowBean) {
            // Holders are reused, so binding first resets every optional view to its default, then
            // sets the fields all rows share, then applies the status when-branch, and last
            // applies several status checks that can override what that branch did.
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
            // picture is a comma-separated list and only its first entry is shown; a null becomes
            // "", whose split still yields one element, so index 0 always exists.
            CommonTools.showGlideRoundedImage(
                requireContext(),
                (item.picture ?: "").split(",")[0],
                holder.getView<RoundedImageView>(R.id.ivPicture)
            )
            // setGone(id, true) hides a view. For example, status 7 hides the badge image and
            // hides daoJiShi, because daoJiShi stays visible only for statuses 8 and 9.
            holder.setGone(R.id.tvShenHeStatus, true)
                .setGone(R.id.tvShenQingJiHui, true).setGone(R.id.tvZaiCiShangPai, true)
                .setGone(
                    R.id.ivDaiKaiPai,
                    item.status == 0 || item.status == 2 || item.status == 3 || item.status == 4
                            || item.status == 6 || item.status == 7
                )
                .setGone(R.id.daoJiShi, item.status != 8 && item.status != 9)
                .setText(R.id.tvName, item.name)
                .setText(R.id.tvStatus, getStatus(item.status))
                .setText(R.id.tvBianHaoDaiKaiShi, "编号：" + item.id)
                .setText(R.id.tvDangQianJia, "¥" + item.currentPrice)
                .setText(R.id.tvBaoLiuJia, "¥" + item.reservePrice)
            // Tapping the picture opens the goods detail screen for this row's id, whatever the
            // status.
            holder.getView<View>(R.id.ivPicture).clickDelay {
                startActivity(
                    Intent(
                        requireContext(),
                        GoodsDetailActivity::class.java
                    ).putExtra("goodsId", item.id)
                )
            }
            when (item.status) {
                // For a refused item the countdown area is swapped for a button that shows
                // cancelReason in a dialog with a single middle button.
                2 -> {
                    llDaoJiShi.visibility = View.GONE
                    tvRefuseReason.visibility = View.VISIBLE
                    tvRefuseReason.clickDelay {
                        MyBaseDialog(requireContext())
                            .setMessageText(item.cancelReason.toString())
                            .setTitleText("拒绝原因")
                            .setLeftAndRightVisibility(false)
                            .setMeddleVisibility(true)
                            .setOnDialogClickListener(object :
                                MyBaseDialog.OnDialogClickListener {
                                override fun onClick() {

                                }
                            }).show()
                    }
                }
                // Both statuses label the price as the start price, and status 7 also hides the
                // countdown block. Status 8 switches to current price, counts down to startTime
                // and makes the badge open the detail screen.
                7, 8 -> {
                    holder.getView<ImageView>(R.id.ivDaiKaiPai).setImageResource(R.mipmap.icon_daikaipai)
                    holder.setText(R.id.tvDangQianJiaOrQiPaiJia, "起拍价:")
                        .setGone(R.id.llDaoJiShi, item.status != 8)
                    if (item.status == 8) {
                        holder.setText(R.id.tvJuKaiShiOrJieShu, "距开始:")
                            .setText(R.id.tvDangQianJiaOrQiPaiJia, "当前价:")
                        // TimeUtils.string2Millis parses with its default pattern and returns -1
                        // when it cannot parse, so a bad startTime gives a large negative
                        // remaining value. A start two hours away gives about 7,200,000 ms.
                        val remaining = TimeUtils.string2Millis(item.startTime) - System.currentTimeMillis()
                        holder.setText(R.id.tvTian, CommonTools.getTian(remaining))
                        holder.setText(R.id.tvShi, CommonTools.getXiaoShi(remaining))
                        holder.setText(R.id.tvFen, CommonTools.getFen(remaining))
                        holder.setText(R.id.tvMiao, CommonTools.getMiao(remaining))
                        // The digits are set here so the row is correct before the first tick;
                        // registering layoutPosition lets the helper refresh this row on later
                        // ticks.
                        countDownHelper.addPosition2CountDown(holder.layoutPosition)
                        holder.getView<View>(R.id.ivDaiKaiPai).clickDelay {
                            startActivity(
                                Intent(
                                    requireContext(),
                                    GoodsDetailActivity::class.java
                                ).putExtra("goodsId", item.id)
                            )
                        }
                    }
                }
                // Status 9 is running, so the same four fields count down to endTime instead of
                // startTime.
                9 -> {
                    holder.getView<ImageView>(R.id.ivDaiKaiPai).setImageResource(R.mipmap.icon_jinxingzhong)
                    holder.setText(R.id.tvJuKaiShiOrJieShu, "距结束:")
                    val remaining = TimeUtils.string2Millis(item.endTime) - System.currentTimeMillis()
                    holder.setText(R.id.tvTian, CommonTools.getTian(remaining))
                    holder.setText(R.id.tvShi, CommonTools.getXiaoShi(remaining))
                    holder.setText(R.id.tvFen, CommonTools.getFen(remaining))
                    holder.setText(R.id.tvMiao, CommonTools.getMiao(remaining))
                    countDownHelper.addPosition2CountDown(holder.layoutPosition)
                }
                // Statuses 10 to 18 are finished: they get the ended badge and the deal-price
                // label, and the end time goes in the countdown label.
                10, 11, 12, 13, 14, 15, 16, 17, 18 -> {
                    holder.getView<ImageView>(R.id.ivDaiKaiPai).setImageResource(R.mipmap.icon_yijieshu)
                    holder.setText(R.id.tvDangQianJiaOrQiPaiJia, "成交价")
                        .setText(R.id.tvJuKaiShiOrJieShu, "结束时间:" + item.endTime)
                }
                else -> {
                    // This branch covers statuses 0, 1, 3, 4 and 6 and any unknown code. The
                    // no-buy and ship buttons appear only for 3, and the two price rows show only
                    // for 0 and 3.
                    llDaoJiShi.visibility = View.GONE
                    holder.setText(R.id.tvJieShuShiJian, "" + item.endTime).setGone(R.id.tvNoBuy, item.status != 3)
                        .setGone(R.id.tvGoFaHuo2, item.status != 3)
                    if (item.status == 0 || item.status == 3) {
                        holder.setGone(R.id.llBaoLiu, false).setGone(R.id.llYuShou, false)
                    } else {
                        holder.setGone(R.id.llBaoLiu, true).setGone(R.id.llYuShou, true)
                    }
                }
            }
            // Runs after the when, so for status 18 it keeps the countdown area visible and adds a
            // detail button that opens WuLiuInfoActivity.
            if (item.status == 18) {
                tvLookDetailOrder.visibility = View.VISIBLE
                llDaoJiShi.visibility = View.VISIBLE
                holder.setText(R.id.tvJuKaiShiOrJieShu, "结束时间:" + item.endTime)
                tvLookDetailOrder.clickDelay {
                    startActivity(
                        Intent(
                            requireContext(),
                            WuLiuInfoActivity::class.java
                        ).putExtra("goodsId", item.id)
                    )
                }
            }
            // The listener is attached for all five statuses, but the button is made visible here
            // only for 13, and a tap there opens SongPaiOrderDetailActivity.
            if (item.status == 12 || item.status == 13 || item.status == 14 || item.status == 16 || item.status == 17) {
                llDaoJiShi.visibility = View.VISIBLE
                holder.setText(R.id.tvDangQianJiaOrQiPaiJia, "成交价")
                    .setText(R.id.tvJuKaiShiOrJieShu, "结束时间:" + item.endTime)
                if (item.status == 13) tvLookDetailOrder.visibility = View.VISIBLE
                tvLookDetailOrder.clickDelay {
                    if (item.status == 12)
                        startActivity(
                            Intent(
                                requireContext(),
                                WuLiuInfoActivity::class.java
                            ).putExtra("goodsId", item.id)
                        )
                    else
                        startActivity(
                            Intent(
                                requireContext(),
                                SongPaiOrderDetailActivity::class.java
                            ).putExtra("goodsId", item.id)
                        )
                }
            }
            // Attached on every row, but tvGoFaHuo2 is visible only for status 3, as set in the
            // else branch.
            tvGoFaHuo2.clickDelay {
                startActivity(
                    Intent(requireContext(), FaHuoActivity::class.java).putExtra(
                        "goodsId",
                        item.id
                    )
                )
            }


            // tvNoBuy shows only for status 3; the reason picked in the dialog goes to
            // cancelSongPai, and a null id is sent as "".
            tvNoBuy.clickDelay {
                NoBuyReaonDialog(requireContext()).setOnClick(object : NoBuyReaonDialog.OnClickLister {
                    override fun onClick(reason: String) {
                        cancelSongPai(
                            item.id ?: "",
                            reason
                        )
                    }
                }).show()
            }

            // Unsold items (15) and failed deals (14) get two extra buttons. The relist button
            // calls selectPmUserById only when both id and fuWuFei are non-null; otherwise a tap
            // does nothing.
            if (item.status == 15 || item.status == 14) {
                val tvShenQingJiHui = holder.getView<TextView>(R.id.tvShenQingJiHui)
                tvShenQingJiHui.visibility = View.VISIBLE
                tvShenQingJiHui.clickDelay {
                    startActivity(
                        Intent(
                            requireContext(),
                            ShenQingJiHuiDetailActivity::class.java
                        ).putExtra("goodsId", item.id)
                            .putExtra("fuWuFei", item.fuWuFei)
                    )
                }
                val tvZaiCiShangPai = holder.getView<TextView>(R.id.tvZaiCiShangPai)
                holder.setText(R.id.tvJuKaiShiOrJieShu, "结束时间:" + item.endTime)
                tvZaiCiShangPai.visibility = View.VISIBLE
                tvZaiCiShangPai.clickDelay {
                    item.id?.let { id ->
                        item.fuWuFei?.let { fuWuFei ->
                            selectPmUserById(
                                fuWuFei,
                                id
                            )
                        }
                    }
                }
            }

        }

        /**
         * Maps a status code to its label; 5 and any unknown code give an empty string.
         */
        private fun getStatus(status: Int): String {
            return when (status) {
                0 -> "待审核"
                1 -> "待支付"
                2 -> "已拒绝"
                3 -> "待寄出"
                4 -> "平台待收货"
                6 -> "已取消"
                7 -> "待分配"
                8 -> "待开始"
                9 -> "进行中-正在竞拍"
                10 -> "待中拍者付款"
                11 -> "平台待发货"
                12 -> "中拍者待收货"
                13 -> "交易成功"
                14 -> "交易失败"
                15 -> "流拍"
                16 -> "售后中"
                17 -> "平台待寄回"
                18 -> "已寄回"
                else -> ""
            }
        }
    }

    /**
     * Set only by initData; onPause, onResume and onDestroyView read it, so they throw
     * UninitializedPropertyAccessException if initData has not run.
     */
    private lateinit var myRvAdapter: OrderAdapter

    override fun onPause() {
        super.onPause()
        // Stops the countdown ticks while the fragment is not visible.
        myRvAdapter.stopCountDown()
    }

    override fun onResume() {
        super.onResume()
        // initData must run before startCountDown, because it replaces myRvAdapter; reversing the
        // order would start the helper of the adapter that is about to be dropped.
        initData()
        myRvAdapter.startCountDown()
    }

    /**
     * On success it posts events for tab indexes 0 and 2, so only tabs with those indexes reload;
     * this tab reloads only if its own index is one of them.
     */
    fun cancelSongPai(goodsId: String, cancelReason: String) {
        val map = HashMap<String, Any>()
        map["goodsId"] = goodsId
        map["cancelReason"] = cancelReason
        mCompositeSubscription!!.add(
            retrofitService!!.cancelSongPai(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("取消拍卖成功")
                                EventBus.getDefault().post(JiPaiOrderStatusChangedEvent(0))
                                EventBus.getDefault().post(JiPaiOrderStatusChangedEvent(2))
                            }
                        })
                    }
                })
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onJiPaiOrderStatusChangedMessage(message: JiPaiOrderStatusChangedEvent) {
        // A match resets to page 1 and reloads, so the cancelled or relisted item moves to its new
        // tab.
        if (message.index == index) {
            pageNo = 1
            listUsertoAuction()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Destroys the countdown helper together with the view, since the helper holds
        // recyclerViewOrder.
        myRvAdapter.destroy()
    }

    override fun initView(): Int = R.layout.fragment_jipai_child
    /**
     * pass defaults to "" for the free relist path, which asks for no password. On success it
     * posts events for indexes 0 and 7 and also calls initData, so this tab reloads whatever its
     * own index is.
     */
    fun againAuction(goodsId: String, pass: String = "") {
        val map = HashMap<String, Any>()
        map["goodsId"] = goodsId
        map["paymentCode"] = pass
        mCompositeSubscription!!.add(
            retrofitService!!.againAuction(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("提交成功")
                                EventBus.getDefault().post(JiPaiOrderStatusChangedEvent(0))
                                EventBus.getDefault().post(JiPaiOrderStatusChangedEvent(7))
                                initData()
                            }
                        })
                    }
                })
        )
    }

    /**
     * Fetches the current user record and stores it as JSON in Constans.userInfo, which payOrder
     * reads next. Then it asks for confirmation, with the fee in the message when there is one.
     * Both price and balance must be numeric strings, because toBigDecimal throws
     * NumberFormatException otherwise.
     */
    fun selectPmUserById(price: String, id: String) {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.selectPmUserById(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val userData = Gson().fromJson(s, LoginResultM::class.java).data
                                if (userData != null) {
                                    Constans.userInfo = Gson().toJson(userData)
                                    // compareTo ignores scale, so "0.00" counts as free; equals
                                    // would treat "0.00" and "0" as different and send a free
                                    // relist down the paid path.
                                    if (price.toBigDecimal().compareTo(BigDecimal("0")) == 0)
                                        MyBaseDialog(requireContext())
                                            .setMessageText("是否确认再次上拍？")
                                            .setRightText("确认")
                                            .setOnDialogClickListener(object :
                                                MyBaseDialog.OnDialogClickListener {
                                                override fun onClick() {
                                                    againAuction(id)
                                                }
                                            }).show()
                                    else
                                        MyBaseDialog(requireContext())
                                            .setMessageText("再次上拍需要收取${price}元服务费，是否确认再次上拍？")
                                            .setRightText("确认")
                                            .setOnDialogClickListener(object :
                                                MyBaseDialog.OnDialogClickListener {
                                                override fun onClick() {
                                                    // With price "15" and balance "10.5", 15 > 10.5, so
                                                    // the top-up prompt opens. With balance "20" the
                                                    // flow goes on to payOrder. When both are equal,
                                                    // payment goes ahead.
                                                    if (price.toBigDecimal() > userData.balance.toBigDecimal())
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
                                                    else
                                                        payOrder(id)
                                                }
                                            }).show()
                                }
                            }
                        })
                    }
                })
        )
    }


    /**
     * 1,没有支付密码走设置页面，有支付密码走输入密码和确定支付
     */
    fun payOrder(goodsId: String) {
        // Reads the user record saved by selectPmUserById just before. A null or empty paymentCode
        // opens the set-password prompt; otherwise the password typed in PayPassDialog is passed
        // to againAuction.
        val m = Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java)
        //判断是否有支付密码
        val paymentCode = m.paymentCode
        if (paymentCode == null || paymentCode.isEmpty()) {
            MyBaseDialog(requireContext())
                .setMessageText("你还未设置支付密码，请前往设置")
                .setLeftAndRightVisibility(false)
                .setMeddleVisibility(true)
                .setMiddleText("前往设置")
                .setOnDialogClickListener(object :
                    MyBaseDialog.OnDialogClickListener {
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
        } else
            PayPassDialog(requireContext())
                .setOnDialogClickListener(object :
                    PayPassDialog.OnDialogClickListener {
                    override fun onClick(pass: String) {
                        againAuction(goodsId, pass)
                    }
                }).show()
    }
}
