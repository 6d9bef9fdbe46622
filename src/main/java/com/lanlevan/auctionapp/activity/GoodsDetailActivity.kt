/*
 * Shows one auction lot, lets the user bid on it, and keeps its countdown running. onCreate sends
 * four requests in parallel: bid history, lot detail, a view-count increment, and (from onResume)
 * the user record. Each reply body is read as a string and passed to CommonTools.parsingReturnData
 * with a listener that gets this activity back. updateUI fills the screen from a detail bean,
 * taking a full first-load path while goodsDetailM is null and a small refresh otherwise. Bidding
 * goes from clickChuJia through the deposit, agreement and payment-password steps before bid sends
 * the offer.
 */
package com.lanlevan.auctionapp.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.SimpleItemAnimator

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.user.SetOrChangePayPassActivity
import com.lanlevan.auctionapp.activity.user.jingpai.ChuJiaListActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.BidListM
import com.lanlevan.auctionapp.bean.GoodsDetailM.DataBean
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.dialog.AutoChuJiaDialog
import com.lanlevan.auctionapp.dialog.LiuPaiDialog
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.dialog.PayPassDialog
import com.lanlevan.auctionapp.dialog.ShareDialog
import com.lanlevan.auctionapp.dialog.ZhongPaiDialog
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

import kotlinx.android.synthetic.main.activity_goods_detail.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GoodsDetailActivity : BaseActivity() {
    /**
     * Stops the win dialog and the unsold dialog from showing more than once; both check and set
     * this same flag, so at most one of them appears per activity.
     */
    private var dialogShow: Boolean = false
    /**
     * Null means the first detail has not been stored yet. updateUI uses that to choose its
     * full-build path, and the countdown thread reads it on each tick to get the latest status.
     */
    var goodsDetailM: DataBean? = null
    /**
     * Starts at 0f, so until something assigns it, any positive deposit counts as more than the
     * balance in chuJia.
     */
    var userBalance = 0f
    /**
     * When false, clickChuJia fetches the agreement before the deposit step; when true, it goes
     * straight to chuJia.
     */
    var xieYiAgree = false
    var goodsId = ""
    /**
     * The same list object is handed to BidAdapter, so rows added here show up once the adapter is
     * notified. updateUI also reads its size to word the unsold dialog.
     */
    val mBidListM = ArrayList<BidListM.DataBean.RowBean>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_detail)
        ivBack.clickDelay {
            finish()
        }
        ivShare.clickDelay {
            ShareDialog(this).show()
        }
        // With no extra, an empty id is stored and sent with every request below.
        goodsId = intent.getStringExtra("goodsId") ?: ""
        (recyclerViewJiLu.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerViewJiLu.adapter = BidAdapter(mBidListM)

        tvlookMoreJiLu.clickDelay {
            startActivity(Intent(this, ChuJiaListActivity::class.java).putExtra("goodsId", goodsId))
        }
        // These run at the same time on the io scheduler, so bid history is not guaranteed to
        // arrive before the detail. The unsold dialog in updateUI may therefore see an empty
        // mBidListM.
        listBidHistory()
        getGoodsDetail()
        addBrowseNum()

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, so coming back from another screen asks for
        // the user record again.
        selectPmUserById()
    }

    private fun selectPmUserById() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        // Every request here follows one pattern: a HashMap body, work on Schedulers.io(), the
        // result delivered on the main thread, and the Subscription collected in
        // mCompositeSubscription.
        mCompositeSubscription!!.add(retrofitService!!
                .selectPmUserById(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onNext(data: ResponseBody) {
                        // ResponseBody.string() reads the body once. The raw JSON is passed both
                        // as data to parse and to the listener, which gets this activity so it can
                        // update it.
                        val jsonData = data.string()
                        CommonTools.parsingReturnData(jsonData, SelectPmUserByIdOnNextListener(jsonData, this@GoodsDetailActivity))
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // The progress dialog is dismissed on both error and completion, so a
                        // failed request never leaves it on screen.
                        cancelProgressDialog()
                    }

                    override fun onCompleted() {
                        cancelProgressDialog()
                    }
                }))
    }

    /**
     * Public so callers with this activity can reload the lot, for example after a bid. userId
     * goes along with goodsId, and the reply's isFocus and payEarnestMoney are read for this user.
     */
    fun getGoodsDetail() {
        val map = HashMap<String, Any>()
        map["goodsId"] = goodsId
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(retrofitService!!.getGoodsDetail(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onNext(data: ResponseBody) {
                        val jsonData = data.string()
                        CommonTools.parsingReturnData(jsonData, GetGoodsDetailOnNextListener(jsonData, this@GoodsDetailActivity))
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onCompleted() {
                        cancelProgressDialog()
                    }
                }))
    }

    private fun addBrowseNum() {
        val map = HashMap<String, Any>()
        map["goodsId"] = goodsId
        mCompositeSubscription!!.add(retrofitService!!
                .addBrowseNum(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AddBrowseNumObserver()))
    }
    fun listBidHistory() {
        val map = HashMap<String, Any>()
        map["goodsId"] = goodsId
        map["userId"] = Constans.userId
        // One page of up to 1000 rows is asked for, so a lot with more bids than that shows only
        // the first 1000.
        map["pageNum"] = 1
        map["pageSize"] = 1000
        mCompositeSubscription!!.add(retrofitService!!
                .listBidHistory(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onNext(data: ResponseBody) {
                        val jsonData = data.string()
                        CommonTools.parsingReturnData(jsonData, ListBidHistoryOnNextListener(jsonData, this@GoodsDetailActivity))
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onCompleted() {
                        cancelProgressDialog()
                    }
                }))
    }

    /**
     * Call on the main thread, because it writes views directly. The first-load branch sets up the
     * banner, the text fields, a countdown thread and the end-of-auction dialogs. The else branch
     * only refreshes the view count, current price and reserve label. The click handlers and
     * status views below are bound on every call.
     */
    fun updateUI(bean: DataBean) {
        if (goodsDetailM == null) {
            // Runs only once, on the first detail. type 1 asks for proportion type "2", and any
            // other type asks for "1".
            getProportionByType(bean)
            if (bean.type == 2) {
                // For type 2 the section title is replaced; other types keep the label from the
                // layout.
                text11.text = "酒款、邮费及退换货说明"
            }
            val imageList = ArrayList<String>()
            // picture is a comma-separated list of images. A null or empty value becomes a
            // one-item list holding "", so the banner still gets one entry.
            bean.picture.orEmpty().split(",").forEach {
                imageList.add(it)
            }
            banner.setOnBannerListener {
                // The viewer gets the whole comma-joined string and the tapped index, and splits
                // it itself.
                position -> startActivity(Intent(this, ImageActivity::class.java)
                    .putExtra("image", bean.picture)
                    .putExtra("position",position))
            }
            initBanner(imageList)
            tvCurrentPrice.text = bean.currentPrice.toString()
            // The bid field is prefilled with the current price. tvChuJia rejects that value until
            // it is raised by at least markUp.
            etChuJiaMoney.setText(bean.currentPrice.toString())
            ivGuanZhu.isSelected = bean.isFocus == 1
            tvName.text = bean.name
            tvSubhead.text = "编号:【${bean.id}】 ${bean.subhead}"
            tvEarnestMoney.text = "保证金:${bean.earnestMoney}"
            tvStartingPrice.text = "起拍价:${bean.startingPrice}"
            tvWeiGuan.text = "围观:${bean.browseNum}人"
            tvMarkUp.text = "加价幅度:${bean.markUp}"
            tvReservePrice.text =
                "保留价:${
                    if (bean.reservePrice.compareTo(0.0) == 0) {
                        "无"
                    } else if (bean.currentPrice >= bean.reservePrice) {
                        "已达到"
                    } else {
                        "未达到"
                    }
                }"
            tvPaiMaiZheName.text = "拍卖者:${bean.nickName}"
            tvPaiMaiZheName2.text = "${bean.nickName}"
            CommonTools.showGlideRoundedImage(this@GoodsDetailActivity, bean.avatar, ivPaiMaiZhePic)

            // Each missing spec field shows the same placeholder instead of being left blank.
            tvPinPai.text = bean.brand ?: "暂无"
            tvWineAge.text = bean.wineAge?:"暂无"
            tvBarrelShape.text = bean.barrelShape?:"暂无"
            tvWeight.text = bean.weight?:"暂无"
            tvCondition.text = bean.condition?:"暂无"
            tvOrigin.text = bean.origin?:"暂无"
            tvWineType.text = bean.wineType?:"暂无"
            tvAlcoholicStrength.text = bean.alcoholicStrength?:"暂无"
            tvNetContent.text = bean.netContent?:"暂无"
            tvTextDetails.text = bean.textDetails?:"暂无"
            tvNetContent.text = bean.netContent?:"暂无"

            // This is built like imageList, but the copy feeds the vertical image list instead of
            // the banner.
            val imageData = ArrayList<String>()
            bean.picture.orEmpty().split(",").forEach {
                imageData.add(it)
            }
            recyclerViewPic.adapter = ImageAdapter(imageData)

            // Lots of any type other than 2 use another hint image, a fixed seller label, and hide
            // the seller avatar, name and divider.
            if (bean.type != 2) {
                tvWenXinTiXing.setImageResource(R.drawable.jipai_wenxintixing)
                tvPaiMaiZheName.text = "拍卖者:"+"示例商城"
                ivPaiMaiZhePic.visibility = View.GONE
                tvPaiMaiZheName2.visibility = View.GONE
                tvPaiMaiZhe.visibility = View.GONE
                view3.visibility = View.GONE
            }

            // Refresh the countdown once a second until the activity is destroyed
            Thread {
                // Ticks once a second until onDestroy clears isRunning. Each tick posts a redraw
                // to the UI thread, preferring goodsDetailM over the captured bean, so a status
                // change after the first load shows in the countdown. The sleep is outside the UI
                // thread, so the loop never blocks it.
                while (isRunning) {
                    runOnUiThread {
                        if (goodsDetailM == null) {
                            showTimeView(bean.status, bean)
                        } else {
                            showTimeView(goodsDetailM!!.status, goodsDetailM!!)
                        }
                    }
                    Thread.sleep(1000)
                }
            }.start()
            // A set winner hides the bid area. The dialog names the winner by winUserCryptonym
            // when present, otherwise by nickname, and shows an avatar only in the nickname case.
            if (bean.winAuctionUserId != null) {
                llChuJia.visibility = View.GONE
                if (!dialogShow) {
                    ZhongPaiDialog(
                        this@GoodsDetailActivity, if (bean.winUserCryptonym.isNullOrEmpty()) {
                            bean.winUserNickName ?: ""
                        } else {
                            bean.winUserCryptonym ?: ""
                        }, if (bean.winUserCryptonym.isNullOrEmpty()) {
                            bean.winUserAvatar ?: ""
                        } else {
                            ""
                        }
                    ).setOnDialogClickListener(ZhongPaiDialogClickListener()).show()

                    dialogShow = true
                }

            }
            // Status 15 also hides the bidding area. The message depends on whether any bid rows
            // have loaded: some rows give the reserve-not-reached text, none give the no-bids
            // text.
            if (bean.status == 15) {
                llChuJia.visibility = View.GONE
                if (!dialogShow) {
                    LiuPaiDialog(
                        this@GoodsDetailActivity, if (mBidListM.size > 0) {
                            "未达到保留价，商品流拍"
                        } else {
                            "无人出价，商品流拍"
                        }
                    ).setOnDialogClickListener(LiuPaiDialogClickListener()).show()
                    dialogShow = true
                }
            }
        } else {
            // Refresh path: only values that change during an auction are rewritten, so the
            // banner, specs and dialogs are not rebuilt.
            tvWeiGuan.text = "围观:${bean.browseNum}人"
            tvCurrentPrice.text = bean.currentPrice.toString()
            tvReservePrice.text =
                "保留价:${
                    if (bean.reservePrice.compareTo(0.0) == 0) {
                        "无"
                    } else if (bean.currentPrice >= bean.reservePrice) {
                        "已达到"
                    } else {
                        "未达到"
                    }
                }"
        }

        // Adds one increment to whatever is typed. With current 100 and markUp 10, a non-numeric
        // field becomes 110, and a field holding 120 becomes 130.
        ivAddPrice.clickDelay {
            val price = etChuJiaMoney.text.toString()

            if (price.toFloatOrNull() == null) {
                this@GoodsDetailActivity.etChuJiaMoney.setText("${bean.currentPrice + bean.markUp}")
            } else {
                this@GoodsDetailActivity.etChuJiaMoney.setText("${price.toFloat() + bean.markUp}")
            }
        }
        // Handlers capture the bean of the call that bound them. The minimum accepted is
        // currentPrice + markUp: with current 100 and markUp 10, 105 is refused and 110 passes to
        // clickChuJia as type 0.
        tvChuJia.clickDelay {
            val price = etChuJiaMoney.text.toString()
            if (price.toFloatOrNull() == null) {
                CommonTools.toastShort("请输入出价金额")
                return@clickDelay
            }
            if (price.toFloat() < bean.currentPrice + bean.markUp) {
                CommonTools.toastShort("出价金额不能少于${bean.currentPrice + bean.markUp}")
                return@clickDelay
            }
            clickChuJia(0, price)
        }
        // Same checks as tvChuJia, but the bid is sent with type 1.
        tvNiMingChuJia.clickDelay {
            val price = etChuJiaMoney.text.toString()
            if (price.toFloatOrNull() == null) {
                CommonTools.toastShort("请输入出价金额")
                return@clickDelay
            }
            if (price.toFloat() < bean.currentPrice + bean.markUp) {
                CommonTools.toastShort("出价金额不能少于${bean.currentPrice + bean.markUp}")
                return@clickDelay
            }
            clickChuJia(1, price)
        }
        tvZiDongChuJia.clickDelay {
            // Automatic bidding opens only for status 8 or 9. Every other status shows a toast
            // instead.
            if (bean.status == 8 || bean.status == 9) {
                AutoChuJiaDialog(this@GoodsDetailActivity, bean).show()
            } else {
                CommonTools.toastShort("暂无法进行自动出价")
            }
        }
        // The text set in this block is overwritten by getStatus just below, so what it really
        // decides is the colors. For example, status 10 takes the red style here but ends up with
        // the ended text.
        if (bean.status == 7 || bean.status == 8) {
            tvStatus.text = "待开始"
            tvStatus.setTextColor(resources.getColor(R.color.color_007AFF))
            tvStatus.setBackgroundColor(resources.getColor(R.color.color_12_007AFF))
        } else if (bean.status == 9 || bean.status == 10) {
            tvStatus.text = "进行中"
            tvStatus.setTextColor(resources.getColor(R.color.color_CF2F2F))
            tvStatus.setBackgroundColor(resources.getColor(R.color.color_12_CF2F2F))
        } else {
            tvFinish.visibility = View.VISIBLE
            tvStatus.text = "已结束"
            tvStatus.setTextColor(resources.getColor(R.color.color_888888))
            tvStatus.setBackgroundColor(resources.getColor(R.color.color_12_888888))
        }
        tvStatus.text = getStatus(bean.status)
        // Runs after the winner and unsold checks, so for status 9 it sets the bid area's
        // visibility again from the status alone.
        showChuJiaView(bean.status)
        // Runs last, so its tvFinish visibility and ended text win over the status block above.
        showFinishView(bean.status)
        ivGuanZhu.clickDelay {
            addFocus()
        }
    }

    /**
     * Statuses 6 and 10 to 16 show the finished marker with the ended text. Every other status
     * hides the marker and keeps getStatus's text.
     */
    private fun showFinishView(status: Int) {
        when (status) {
            6 -> {
                tvFinish.visibility = View.VISIBLE
                tvStatus.text = "已结束"
            }
            10, 11, 12, 13, 14, 15, 16 -> {
                tvFinish.visibility = View.VISIBLE
                tvStatus.text = "已结束"
            }
            else -> {
                tvFinish.visibility = View.GONE
            }
        }
    }

    /**
     * The bid input row is visible only while the status is 9.
     */
    private fun showChuJiaView(status: Int) {
        if (status == 9) {
            llChuJia.visibility = View.VISIBLE
        } else {
            llChuJia.visibility = View.GONE
        }
    }

    /**
     * Hidden first, so any status not listed below (for example 7) shows no time at all. Status 8
     * counts down to startTime, status 9 counts down to endTime, and the ended statuses show a
     * fixed grey label.
     */
    private fun showTimeView(status: Int, bean: DataBean){
        tvTime.visibility = View.GONE
        when (status) {
            8 -> {
                tvTime.visibility = View.VISIBLE
                val xj =
                    TimeUtils.string2Millis(bean.startTime) - System.currentTimeMillis()

                CommonTools.getXiaoShi(xj)
                CommonTools.getFen(xj)
                CommonTools.getMiao(xj)
                CommonTools.getTian(xj)
                // When the day part comes back as "00", the days segment is left out and only
                // hours, minutes and seconds are shown.
                if (CommonTools.getTian(xj) == "00") {
                    tvTime.text =
                        "距开始：${CommonTools.getXiaoShi(xj)}小时${CommonTools.getFen(xj)}分 ${CommonTools.getMiao(xj)}秒"
                } else {
                    tvTime.text =
                        "距开始：${CommonTools.getTian(xj)}天${CommonTools.getXiaoShi(xj)}小时${CommonTools.getFen(xj)}分 ${CommonTools.getMiao(xj)}秒"
                }

            }
            9 -> {
                tvTime.visibility = View.VISIBLE
                val xj =
                    TimeUtils.string2Millis(bean.endTime) - System.currentTimeMillis()
                if (CommonTools.getTian(xj) == "00") {
                    tvTime.text =
                        "距结束：${CommonTools.getXiaoShi(xj)}小时${CommonTools.getFen(xj)}分 ${CommonTools.getMiao(xj)}秒"
                } else {
                    tvTime.text =
                        "距结束：${CommonTools.getTian(xj)}天${CommonTools.getXiaoShi(xj)}小时${CommonTools.getFen(xj)}分 ${CommonTools.getMiao(xj)}秒"
                }
            }
            6, 10, 11, 12, 13, 14, 15, 16 -> {
                tvTime.visibility = View.VISIBLE
                tvTime.setBackgroundColor(resources.getColor(R.color.color_888888))
                tvTime.text = "拍卖已结束"
            }
        }
    }


    /**
     * Binds one picture per row. Taps go to ImageClickListener, which gets the holder so it can
     * tell which row was tapped.
     */
    inner class ImageAdapter(data: ArrayList<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_goods_image, data) {
        override fun convert(holder: BaseViewHolder, item: String) {
            CommonTools.showGlideImage(this@GoodsDetailActivity, item, holder.getView<ImageView>(R.id.ivPic))
            holder.getView<View>(R.id.ivPic).clickDelay(ImageClickListener(this@GoodsDetailActivity, holder))
        }
    }

    inner class BidAdapter(data: ArrayList<BidListM.DataBean.RowBean>) :
        BaseQuickAdapter<BidListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_bid,
            data,
        ) {
        override fun convert(holder: BaseViewHolder, item: BidListM.DataBean.RowBean) {
            // A non-empty cryptonym replaces both the avatar (with the launcher icon) and the
            // nickname.
            if (item.cryptonym.isNullOrEmpty()) {
                CommonTools.showGlideRoundedImage(
                    this@GoodsDetailActivity,
                    item.avatar,
                    holder.getView<RoundedImageView>(R.id.ivPic)
                )
            } else {
                holder.getView<RoundedImageView>(R.id.ivPic).setImageResource(R.mipmap.ic_launcher)
            }
            holder.setText(
                R.id.tvName,
                if (item.cryptonym.isNullOrEmpty()) {
                    // isAuto is force-unwrapped, so every row must carry it; a null value throws.
                    // A value of 1 appends the automatic-bid suffix to the name.
                    if (item.isAuto!! == 1) {
                        item.nickName + "(自动出价)"
                    } else {
                        item.nickName
                    }
                } else {
                    if (item.isAuto!! == 1) {
                        item.cryptonym + "(自动出价)"
                    } else {
                        item.cryptonym
                    }
                }).setText(
                R.id.tvTime,
                TimeUtils.getFriendlyTimeSpanByNow(item.createTime)
            )
            val tvPrice = holder.getView<TextView>(R.id.tvPrice)
            // Only the row at position 0 gets the latest-bid label and the red color. Setting both
            // branches each time keeps a recycled holder from keeping the other style.
            if (holder.layoutPosition == 0) {
                tvPrice.text = "最新出价" + item.bidPrice
                tvPrice.setTextColor(this@GoodsDetailActivity.resources.getColor(R.color.color_CF2F2F))
            } else {
                tvPrice.text = "出价" + item.bidPrice
                tvPrice.setTextColor(this@GoodsDetailActivity.resources.getColor(R.color.color_777))
            }
        }
    }
    /**
     * Read by the countdown thread and cleared only in onDestroy, which ends that loop after at
     * most one more tick.
     */
    private var isRunning = true
    /**
     * Needs goodsDetailM to be set, because it is force-unwrapped. If no deposit is recorded
     * (payEarnestMoney 0), the agreement is fetched first unless it was already accepted. Any
     * other value skips straight to bid.
     */
    private fun clickChuJia(type: Int, price: String) {
        if (goodsDetailM!!.payEarnestMoney == 0) {
            if (xieYiAgree) {
                chuJia(type, price)
            } else {
                selectPmProtocolById(type, price)
            }
        } else {
            bid(type,price)
        }
    }

    /**
     * Public, so the agreement listener can continue the flow after acceptance. It checks
     * payEarnestMoney again, so a deposit recorded meanwhile goes straight to bid.
     */
    fun chuJia(type: Int, price: String) {
        if (goodsDetailM!!.payEarnestMoney == 0) {

            MyBaseDialog(this@GoodsDetailActivity).setMessageText("需缴纳${goodsDetailM!!.earnestMoney}元保证金可参加！是否缴纳？")
                .setRightText("缴纳")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        // Compares the deposit with userBalance. For example, a 200 deposit
                        // against a balance of 150 offers the recharge dialog, and a balance of
                        // 200 goes on to the payment step.
                        if (goodsDetailM!!.earnestMoney > userBalance) {
                            MyBaseDialog(this@GoodsDetailActivity).setMessageText("余额不足，是否充值？")
                                .setRightText("充值")
                                .setOnDialogClickListener(RechargeDialogClickListener(this@GoodsDetailActivity))
                                .show()
                        } else {
                            auctionPayEarnestMoney(type, price)
                        }
                    }
                }).show()

        } else {
            bid(type, price)
        }
    }

    private fun addFocus() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["focusedId"] = goodsId
        // Always sends type 1 with goodsId as focusedId. Errors are only printed, and the selected
        // state is left for AddFocusOnNextListener.
        map["type"] = 1
        mCompositeSubscription!!.add(retrofitService!!
            .addFocus(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(data: ResponseBody) {
                    val jsonData = data.string()
                    CommonTools.parsingReturnData(jsonData, AddFocusOnNextListener(this@GoodsDetailActivity))

                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onCompleted() {
                }
            }))
    }

    private fun selectPmProtocolById(type: Int, price: String) {
        val map = HashMap<String, Any>()
        // Always asks for protocol id 3. type and price are passed to the listener so the bid can
        // continue once the text has been handled.
        map["id"] = 3
        mCompositeSubscription!!.add(retrofitService!!
            .selectPmProtocolById(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(data: ResponseBody) {
                    val jsonData = data.string()
                    CommonTools.parsingReturnData(
                        jsonData,
                        SelectPmProtocolByIdOnNextListener(jsonData, this@GoodsDetailActivity, type, price)
                    )
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onCompleted() {
                    cancelProgressDialog()
                }
            }))
    }


    /**
     * Sends the typed string as price without changing it, so the value that passed the minimum
     * check in updateUI is what the server gets.
     */
    private fun bid(type: Int, price: String) {
        val map = HashMap<String, Any>()
        map["type"] = type
        map["userId"] = Constans.userId
        map["goodsId"] = goodsId
        map["price"] = price
        mCompositeSubscription!!.add(retrofitService!!
            .bid(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(data: ResponseBody) {
                    val jsonData = data.string()
                    // BidOnNextListener gets no activity reference, so nothing here reloads the
                    // screen after a bid.
                    CommonTools.parsingReturnData(jsonData, BidOnNextListener())

                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onCompleted() {
                    cancelProgressDialog()
                }
            }))
    }

    /**
     * Reads the stored login JSON from Constans.userInfo to check for a payment password. Without
     * one, a single-button dialog opens the set-password screen. With one, the entered code is
     * sent with userId and goodsId, and the reply goes to AuctionPayEarnestMoneyObserver.
     */
    fun auctionPayEarnestMoney(type: Int, price: String) {
        val userInfoM = Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java)
        if (userInfoM.paymentCode.isNullOrEmpty()) {
            MyBaseDialog(this@GoodsDetailActivity)
                .setMessageText("你还未设置支付密码，请前往设置").setLeftAndRightVisibility(false)
                .setMeddleVisibility(true)
                .setMiddleText("前往设置")
                .setOnDialogClickListener(object :
                    MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {

                        startActivity(
                            Intent(
                                this@GoodsDetailActivity,
                                SetOrChangePayPassActivity::class.java
                            ).putExtra("title", "设置支付密码")
                        )

                    }
                }).show()
        } else {
            PayPassDialog(this@GoodsDetailActivity).setOnDialogClickListener(
                object : PayPassDialog.OnDialogClickListener {
                    override fun onClick(pass: String) {
                        val map = HashMap<String, Any>()
                        map["userId"] = Constans.userId
                        map["goodsId"] = goodsId
                        map["paymentCode"] = pass
                        mCompositeSubscription!!.add(retrofitService!!
                            .auctionPayEarnestMoney(map)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(AuctionPayEarnestMoneyObserver(this@GoodsDetailActivity)))
                    }
                }
            ).show()
        }
    }

    private fun initBanner(imageList: ArrayList<String>) {
        // Auto-play is off, so the banner moves only when swiped. start() must come after the
        // loader and images are set.
        banner.run {
            isAutoPlay(false)
            setImageLoader(BannerImageLoader())
            setImages(imageList)
            start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing the flag ends the countdown loop. It can still post one more redraw, because
        // the loop checks the flag only before each tick.
        isRunning = false
    }


    /**
     * Does nothing when bean is null. The reply goes to GetProportionByTypeOnNextListener along
     * with its raw JSON.
     */
    private fun getProportionByType(bean: DataBean?) {
        if (bean != null) {
            val map = HashMap<String, Any>()
            map["type"] = if (bean.type == 1) "2" else "1"
            mCompositeSubscription!!.add(retrofitService!!
                .getProportionByType(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onNext(data: ResponseBody) {
                        val jsonData = data.string()
                        CommonTools.parsingReturnData(
                            jsonData,
                            GetProportionByTypeOnNextListener(jsonData, this@GoodsDetailActivity)
                        )
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onCompleted() {
                        cancelProgressDialog()
                    }
                }))
        }
    }

    /**
     * Maps status to label text: 8 is not started, 9 is in progress, and 10 to 16 are ended. Any
     * other value, including 6 and 7, gives an empty string.
     */
    private fun getStatus(status: Int): String {
        return when (status) {
            8 -> {
                "待开始"
            }
            9 -> {
                "进行中-正在竞拍"
            }
            10, 11, 12, 13, 14, 15, 16 -> {
                "已结束"
            }
            else -> {
                ""
            }
        }
    }
}
