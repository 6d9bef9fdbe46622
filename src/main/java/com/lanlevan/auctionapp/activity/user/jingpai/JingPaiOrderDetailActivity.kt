/*
 * Shows one auction order, looked up by the goodsId extra, and runs its lifecycle. On every resume
 * getOrderDetail requests the order, and when data comes back updateUI redraws the views for its
 * numeric status and rebinds the order action buttons. While the order is unpaid, a background
 * thread recomputes the time left to the payment deadline once a second. The address section lets
 * the user pick a saved address, add one, or choose self-pickup; each of these ends up in
 * addressBean. Paying goes through selectPmUserById, which caches the user in Constans.userInfo
 * before payOrder reads the payment code from it, and each successful order action posts
 * JingPaiOrderStatusChangedEvent and closes the screen.
 */
package com.lanlevan.auctionapp.activity.user.jingpai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.TimeUtils
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.user.ChongZhiActivity
import com.lanlevan.auctionapp.activity.user.SetOrChangePayPassActivity
import com.lanlevan.auctionapp.activity.user.UserAddressActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.AddressListM
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.bean.OrderDetailM
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.dialog.PayPassDialog
import com.lanlevan.auctionapp.event.AddOrDeleteAddressEvent
import com.lanlevan.auctionapp.event.JingPaiOrderStatusChangedEvent
import com.lanlevan.auctionapp.dialog.KeFuDialog
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.CommonTools.OnParsingReturnListener
import com.lanlevan.auctionapp.util.startActivityForResult
import com.lanlevan.auctionapp.view.clickDelay

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Every request below follows one pattern. The call runs on an IO thread, and the result arrives
 * on the main thread. The subscription is added to mCompositeSubscription, and the body string is
 * handed to CommonTools.parsingReturnData, whose success callback is the only outcome acted on
 * here. onCompleted and onError dismiss the progress dialog, except in listKeFu, and onError just
 * prints the stack trace.
 */
class JingPaiOrderDetailActivity : BaseActivity() {

    /**
     * Holds the last status read by getOrderDetail. updateUI branches on the bean's own status,
     * not on this field.
     */
    var orderStatus = 0

    /**
     * Handle to the countdown thread started for status 10. It is cleared on each updateUI and in
     * onDestroy, but the loop itself stops only through threadRunning.
     */
    private var threadTime: Thread? = null

    /**
     * Read once in onCreate from the goodsId extra, and empty when the extra is missing. It is the
     * key sent with every order request and passed on to the goods and after-sale screens.
     */
    private var goodsId = ""

    /**
     * Copy of the last consignee list loaded by selectPmConsigneeList. tvUseAddress checks that it
     * is non-empty before switching back to a saved address.
     */
    val mAddressList = ArrayList<AddressListM.DataBean>()

    /**
     * The address payOrder sends. It holds a saved address, a newly added one, or the fixed
     * self-pickup address; while it is null, tvGoPay refuses to start payment.
     */
    var addressBean: AddressListM.DataBean? = null
    /**
     * The last saved address taken from the list or from the add flow, kept so tvUseAddress can
     * restore it after self-pickup was chosen. Picking through llUserAddress does not change it.
     */
    var selectAddressBean: AddressListM.DataBean? = null

    /**
     * Loop flag for the countdown thread, cleared when the deadline passes and in onDestroy.
     * Nothing in this class sets it back to true, so once it is cleared any later countdown thread
     * exits at its first check.
     */
    private var threadRunning = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jing_pai_order_detail)

        // The address and delivery-mode listeners are set once here, while the order action
        // buttons are bound in updateUI on each detail load.
        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay { finish() }
        findViewById<TextView>(R.id.tv_title_title).text = "订单详情"

        goodsId = intent.getStringExtra("goodsId") ?: ""

        // Shown when the user has no saved address. The address picked in UserAddressActivity
        // becomes both the address to pay with and the one tvUseAddress restores.
        findViewById<TextView>(R.id.tvAddAddress).clickDelay {
            // The result callback acts only on a non-null intent. That intent must carry a bean
            // extra of type AddressListM.DataBean, because the cast to a non-null type throws
            // otherwise.
            this@JingPaiOrderDetailActivity.startActivityForResult(
                Intent(
                    this@JingPaiOrderDetailActivity,
                    UserAddressActivity::class.java
                ), true
            ) { intent ->
                if (intent != null) {
                    addressBean = intent.getSerializableExtra("bean") as AddressListM.DataBean
                    selectAddressBean = intent.getSerializableExtra("bean") as AddressListM.DataBean
                    findViewById<TextView>(R.id.tvAddressUserName).text = addressBean?.consigneeName
                    findViewById<TextView>(R.id.tvAddressUserPhone).text = addressBean?.consigneeTel
                    findViewById<TextView>(R.id.tvAddressDetail).text =
                        "${addressBean?.district}${addressBean?.consigneeAddress}"
                }
            }
        }
        // Tapping the shown address picks another one. Unlike tvAddAddress, this replaces only
        // addressBean and leaves selectAddressBean as it was.
        findViewById<ConstraintLayout>(R.id.llUserAddress).clickDelay {
            this@JingPaiOrderDetailActivity.startActivityForResult(
                Intent(
                    this@JingPaiOrderDetailActivity,
                    UserAddressActivity::class.java
                ), true
            ) { intent ->
                if (intent != null) {
                    addressBean = intent.getSerializableExtra("bean") as AddressListM.DataBean
                    findViewById<TextView>(R.id.tvAddressUserName).text = addressBean?.consigneeName
                    findViewById<TextView>(R.id.tvAddressUserPhone).text = addressBean?.consigneeTel
                    findViewById<TextView>(R.id.tvAddressDetail).text =
                        "${addressBean?.district}${addressBean?.consigneeAddress}"
                }
            }
        }

        findViewById<TextView>(R.id.tvUseAddress).clickDelay {

            // Switching back needs both a loaded list and a remembered saved address. If either is
            // missing, only the add-address toast appears and addressBean keeps its value, for
            // example the self-pickup address.
            if (mAddressList.size > 0 && selectAddressBean != null) {
                addressBean = selectAddressBean
                findViewById<TextView>(R.id.tvUseAddress).isSelected = true
                findViewById<TextView>(R.id.tvUseZiTi).isSelected = false
            } else {
                CommonTools.toastShort("请添加收货地址！")
            }
        }
        // Self-pickup fills addressBean with a fixed consignee built here, so tvGoPay's null check
        // passes and payOrder sends these fixed fields. selectAddressBean is kept so the user can
        // switch back.
        findViewById<TextView>(R.id.tvUseZiTi).clickDelay {
            findViewById<TextView>(R.id.tvUseAddress).isSelected = false
            findViewById<TextView>(R.id.tvUseZiTi).isSelected = true
            addressBean = AddressListM.DataBean().apply {
                consigneeName = "张三"
                consigneeTel = "13800000000"
                consigneeAddress = "示例路1号示例大厦1A"
                district = "示例市示例区"
            }
        }

    }

    /**
     * The order is fetched again whenever the screen returns to the front, for example from the
     * recharge, address or after-sale screens, so the status shown follows the server.
     */
    override fun onResume() {
        super.onResume()
        getOrderDetail()
    }

    /**
     * 查询收货地址列表
     */
    private fun selectPmConsigneeList() {

        val map = hashMapOf<String, Any>(
            "userId" to Constans.userId
        )

        mCompositeSubscription!!.add(
            retrofitService!!.selectPmConsigneeList(map)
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
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // The reply replaces mAddressList completely, so an address
                                // deleted elsewhere drops out of it on the next load.
                                val mData = Gson().fromJson(s, AddressListM::class.java).data

                                mAddressList.clear()
                                mAddressList.addAll(mData)

                                // A non-empty list shows the address card and marks tvUseAddress
                                // selected. It also overwrites both addressBean and
                                // selectAddressBean with the default, replacing any earlier
                                // choice, including self-pickup.
                                if (mData.size > 0) {
                                    findViewById<TextView>(R.id.tvUseAddress).isSelected = true
                                    findViewById<TextView>(R.id.tvAddAddress).visibility = View.GONE
                                    findViewById<ConstraintLayout>(R.id.llUserAddress).visibility =
                                        View.VISIBLE
                                    // The default is the last entry whose status is "1", otherwise
                                    // the first entry. Statuses ["0","1","0","1"] select index 3,
                                    // and ["0","0"] select index 0.
                                    var selectPosition = 0
                                    mData.forEachIndexed { index, dataBean ->
                                        if (dataBean.status == "1") {
                                            selectPosition = index
                                        }
                                    }
                                    selectAddressBean = mData[selectPosition]
                                    addressBean = mData[selectPosition]

                                    findViewById<TextView>(R.id.tvAddressUserName).text =
                                        addressBean?.consigneeName
                                    findViewById<TextView>(R.id.tvAddressUserPhone).text =
                                        addressBean?.consigneeTel
                                    findViewById<TextView>(R.id.tvAddressDetail).text =
                                        "${addressBean?.district}${addressBean?.consigneeAddress}"

                                } else {
                                    // With no saved addresses, both choices are cleared, so
                                    // tvGoPay blocks payment until an address is added or
                                    // self-pickup is chosen.
                                    selectAddressBean = null
                                    addressBean = null
                                    findViewById<TextView>(R.id.tvAddAddress).visibility =
                                        View.VISIBLE
                                    findViewById<ConstraintLayout>(R.id.llUserAddress).visibility =
                                        View.GONE
                                }
                            }
                        })

                    }
                })
        )
    }

    /**
     * 获取订单详情
     */
    private fun getOrderDetail() {

        val map = hashMapOf<String, Any>(
            "goodsId" to goodsId
        )

        mCompositeSubscription!!.add(
            retrofitService!!.getOrderDetail(map)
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
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // A null data object leaves the screen as it was. Otherwise the
                                // status is kept and the whole detail view is redrawn from the
                                // bean.
                                val mData = Gson().fromJson(s, OrderDetailM::class.java).data
                                if (mData != null) {
                                    orderStatus = mData.status
                                    updateUI(mData)
                                }
                            }
                        })

                    }
                })
        )
    }

    /**
     * Fills in the goods, prices and order number, then shows the views for bean.status. Next it
     * fills the delivery block for statuses above 10, and finally binds the action buttons with
     * listeners that capture this bean. It runs again after every successful detail load.
     */
    fun updateUI(bean: OrderDetailM.DataBean) {
        // Only the handle is dropped here. A countdown thread that is already running keeps going
        // until threadRunning is cleared.
        threadTime = null

        // Only the first comma-separated picture is shown: "a.jpg,b.jpg" gives "a.jpg", and a null
        // picture becomes an empty string.
        var img = bean.picture ?: ""
        img = img.split(",")[0]
        CommonTools.showGlideRoundedImage(this, img, findViewById<RoundedImageView>(R.id.ivGoodsPic))
        findViewById<TextView>(R.id.tvGoodsName).text = bean.name
        findViewById<TextView>(R.id.tvGoodsPrice).text = "￥${bean.winAuctionPrice}"

        findViewById<TextView>(R.id.tvTotalMoney).text = "￥${bean.winAuctionPrice}"
        // The amount to pay adds the commission to the winning price, so a price of 100.0 with a
        // commission of 5.0 shows ￥105.0, with the commission in brackets. tvTotalMoney shows the
        // price alone.
        findViewById<TextView>(R.id.tvPayMoney).text =
            "￥${bean.winAuctionPrice + bean.winUserBrokerage} (含佣金${bean.winUserBrokerage})"
        findViewById<TextView>(R.id.tvOrderNumber).text = bean.orderNumber.toString()

        // Each branch only makes its own views visible and sets texts. A status with no branch,
        // such as 15, leaves these views untouched, while the address and button blocks after the
        // when still run.
        when (bean.status) {
            // Status 10 is the unpaid state. It reveals the address chooser and the pay and cancel
            // buttons, and starts the payment-deadline countdown.
            10 -> {
                //待付款
                findViewById<ConstraintLayout>(R.id.llSelectAddress).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvCancelOrder).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvGoPay).visibility = View.VISIBLE
                // Each resume comes here again; the list (and its default) is loaded only while no
                // address or self-pickup is chosen, so a choice made meanwhile stays.
                if (addressBean == null) selectPmConsigneeList()
                findViewById<TextView>(R.id.tvStatus).text = "待付款"
                findViewById<TextView>(R.id.textHH).text = "需付款"
                findViewById<TextView>(R.id.tvRemark).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvOrderCancelTime).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvRemark).text = "请您在72小时内支付，超时视为放弃，将扣除保证金！"
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.icon_status_daifukuan)

                // Once a second the worker posts one tick to the UI thread. Each tick recomputes
                // the time left from bean.retainageDeadline instead of decrementing a stored
                // value, so the label stays right even if ticks are late.
                threadTime = Thread {
                    while (threadRunning) {
                        runOnUiThread {
                            // TimeUtils.string2Millis parses with the library's default yyyy-MM-dd
                            // HH:mm:ss pattern. A deadline 90 seconds ahead gives daoJiShiTime of
                            // 90000.
                            val endTime = TimeUtils.string2Millis(bean.retainageDeadline)
                            val nowTime = System.currentTimeMillis()
                            val daoJiShiTime = endTime - nowTime

                            // At or past the deadline the tick shows the toast and clears
                            // threadRunning, but the label is still written for this tick. The
                            // worker leaves its loop at its next check, after the one-second
                            // sleep, and the order is not reloaded here.
                            if (daoJiShiTime <= 0) {
                                CommonTools.toastShort("订单已自动取消！")
                                threadRunning = false
                            }

                            // The CommonTools getters each take the same remaining milliseconds.
                            // Their results fill the slots labelled 天, 时, 分 and 秒.
                            findViewById<TextView>(R.id.tvOrderCancelTime).text =
                                "距离订单取消时间: ${CommonTools.getTian(daoJiShiTime)}天 ${
                                    CommonTools.getXiaoShi(
                                        daoJiShiTime
                                    )
                                }时 ${CommonTools.getFen(daoJiShiTime)}分 ${CommonTools.getMiao(daoJiShiTime)}秒"
                        }

                        // The sleep sits outside runOnUiThread, so only the worker thread waits
                        // and the posted tick returns at once.
                        Thread.sleep(1000)
                    }

                }.apply {
                    start()
                }
            }

            // Status 11 awaits shipping. It shows the customer-service button and the payment time
            // here, because the status > 11 block below does not cover this status.
            11 -> {
                //待发货
                findViewById<ConstraintLayout>(R.id.llShouHuoAddress).visibility = View.VISIBLE

                findViewById<TextView>(R.id.tvLianXiKeFu).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvStatus).text = "待发货"
                findViewById<TextView>(R.id.tvRemark).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvRemark).text = "您的商品商家正在紧张备货，请耐心等待"
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.icon_status_daifahuo)
                findViewById<LinearLayout>(R.id.llPayTime).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvPayTime).text = bean.retainagePayTime


            }

            12 -> {
                //待收货
                findViewById<ConstraintLayout>(R.id.llShouHuoAddress).visibility = View.VISIBLE

                findViewById<TextView>(R.id.tvShouHuo).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvApplyShouHou).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvStatus).text = "待收货"
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.icon_status_finish)
            }

            13 -> {
                findViewById<ConstraintLayout>(R.id.llShouHuoAddress).visibility = View.VISIBLE

                findViewById<TextView>(R.id.tvApplyShouHou).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvStatus).text = "已完成"
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.icon_status_finish)
            }

            14 -> {
                findViewById<ConstraintLayout>(R.id.llShouHuoAddress).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvApplyShouHou).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvStatus).text = "已完成"
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.icon_status_finish)

            }

            // Status 16 is after-sale in progress. The withdraw button appears only while
            // afterSaleStatus is "0", while the after-sale details link always appears.
            16 -> {
                //售后中
                findViewById<ConstraintLayout>(R.id.llShouHuoAddress).visibility = View.VISIBLE

                if (bean.afterSaleStatus == "0") {
                    findViewById<TextView>(R.id.tvCancelShouHou).visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.tvLookShouHou).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvStatus).text = "等待商家处理"
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.icon_status_shouhuo)
            }

        }

        //不可取消时，已支付，都需要显示收货地址
        if (bean.status > 10) {
            // For any status above 10, the delivery address shown comes from the order itself, not
            // from the local address choice.
            findViewById<TextView>(R.id.tvShouHuoUserName).text = bean.consigneeName
            findViewById<TextView>(R.id.tvShouHuoUserPhone).text = bean.consigneeTel
            findViewById<TextView>(R.id.tvShouHuoDetail).text = bean.consigneeAddress

            // From status 12 up, the payment, shipping and courier rows are shown, and tapping the
            // courier number copies it.
            if (bean.status > 11) {
                findViewById<LinearLayout>(R.id.llPayTime).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llFaHuoTime).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llWuLiuName).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llWuLiuNumber).visibility = View.VISIBLE

                findViewById<TextView>(R.id.tvPayTime).text = bean.retainagePayTime
                findViewById<TextView>(R.id.tvFaHuoTime).text = bean.deliverTime
                findViewById<TextView>(R.id.tvWuLiuName).text = bean.expressCompany
                findViewById<TextView>(R.id.tvWuLiuNumber).text = bean.expressNumber

                // Copies whatever the courier TextView shows at tap time, as plain text.
                findViewById<TextView>(R.id.tvWuLiuNumber).clickDelay {
                    //得到剪贴板管理器
                    val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cmb.primaryClip =
                        ClipData.newPlainText(
                            "Label",
                            findViewById<TextView>(R.id.tvWuLiuNumber).text.toString()
                        )
                    CommonTools.toastShort("已复制到粘贴板")
                }

            }

        }

        // These listeners are set again on every updateUI and are bound whether or not the button
        // is visible. The give-up request is sent only after the dialog is confirmed.
        findViewById<TextView>(R.id.tvCancelOrder).clickDelay {
            MyBaseDialog(this)
                .setMessageText("放弃支付尾款，将扣除保证金，确认放弃？")
                .setRightText("确认")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        giveUpPay()
                    }
                }).show()
        }

        // Payment needs an address choice first. The balance check then uses bean.winAuctionPrice,
        // and the actual payment starts only from the dialog that selectPmUserById opens.
        findViewById<TextView>(R.id.tvGoPay).clickDelay {

            if (addressBean == null) {
                CommonTools.toastShort("请选择收货地址")
                return@clickDelay
            }

            //获取信息查看余额
            selectPmUserById(bean.winAuctionPrice)
        }

        findViewById<TextView>(R.id.tvShouHuo).clickDelay {
            MyBaseDialog(this)
                .setMessageText("是否确认收货？")
                .setRightText("确认")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        receive()
                    }
                }).show()
        }

        findViewById<TextView>(R.id.tvCancelShouHou).clickDelay {
            MyBaseDialog(this)
                .setMessageText("是否确认撤销售后申请？")
                .setRightText("确认")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        cancelAfterSale()
                    }
                }).show()
        }

        // The after-sale form gets the order number from this bean, so it uses the latest loaded
        // detail.
        findViewById<TextView>(R.id.tvApplyShouHou).clickDelay {
            startActivity(
                Intent(this@JingPaiOrderDetailActivity, ApplyShouHouActivity::class.java)
                    .putExtra("goodsId", goodsId)
                    .putExtra("orderNumber", bean.orderNumber)
            )
        }

        findViewById<TextView>(R.id.tvLookShouHou).clickDelay {
            startActivity(
                Intent(this@JingPaiOrderDetailActivity, ShouHouDetailActivity::class.java)
                    .putExtra("goodsId", goodsId)
            )
        }

        findViewById<TextView>(R.id.tvLianXiKeFu).clickDelay {
            //联系客服
            listKeFu()
        }

        findViewById<ConstraintLayout>(R.id.llGoodsInfo).clickDelay {
            startActivity(
                Intent(this@JingPaiOrderDetailActivity, GoodsDetailActivity::class.java).putExtra(
                    "goodsId",
                    goodsId
                )
            )
        }

    }

    /**
     * 获取信息查看余额
     */
    private fun selectPmUserById(price: Float) {

        val map = hashMapOf<String, Any>(
            "userId" to Constans.userId
        )

        mCompositeSubscription!!.add(
            retrofitService!!.selectPmUserById(map)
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
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val mData = Gson().fromJson(s, LoginResultM::class.java).data

                                // A null data object opens no dialog, so tapping pay then shows
                                // nothing further.
                                if (mData != null) {
                                    // The fresh user record is cached as JSON in Constans.userInfo
                                    // before any dialog opens. payOrder reads paymentCode from
                                    // this cache, so it depends on this call having succeeded
                                    // first.
                                    Constans.userInfo = Gson().toJson(mData)

                                    // The balance goes through BigDecimal and then Float before
                                    // the comparison, and equal amounts count as enough. With a
                                    // price of 100.0, a balance of 100 opens the pay confirmation,
                                    // while 99.5 opens the recharge offer.
                                    if (price > mData.balance.toBigDecimal().toFloat()) {
                                        MyBaseDialog(this@JingPaiOrderDetailActivity)
                                            .setMessageText("余额不足，是否充值？")
                                            .setRightText("充值")
                                            .setOnDialogClickListener(object :
                                                MyBaseDialog.OnDialogClickListener {
                                                override fun onClick() {
                                                    startActivity(
                                                        Intent(
                                                            this@JingPaiOrderDetailActivity,
                                                            ChongZhiActivity::class.java
                                                        )
                                                    )
                                                }
                                            }).show()
                                    } else {
                                        MyBaseDialog(this@JingPaiOrderDetailActivity).setMessageText(
                                            "是否确认支付？"
                                        )
                                            .setRightText("确认")
                                            .setOnDialogClickListener(object :
                                                MyBaseDialog.OnDialogClickListener {
                                                override fun onClick() {
                                                    payOrder()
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
     * 放弃支付
     */
    fun giveUpPay() {

        val map = hashMapOf<String, Any>(
            "goodsId" to goodsId
        )

        mCompositeSubscription!!.add(
            retrofitService!!.giveUpPay(map)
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
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("已放弃支付！")
                                // The status-changed event is posted before the screen closes, so
                                // the order list subscribers can reload.
                                EventBus.getDefault().post(JingPaiOrderStatusChangedEvent())
                                finish()
                            }
                        })

                    }
                })
        )
    }

    /**
     * 确认支付
     */
    fun payOrder() {
        // Reads the user cached by selectPmUserById. In this class payOrder is called only from
        // that method's confirm dialog, so the cache has just been refreshed.
        val userInfo = Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java)
        val paymentCode = userInfo.paymentCode

        // An empty or null payment code sends the user to set one instead of paying. Nothing
        // resumes afterwards; the user taps pay again, which re-fetches the user.
        if (TextUtils.isEmpty(paymentCode)) {
            MyBaseDialog(this@JingPaiOrderDetailActivity)
                .setMessageText("你还未设置支付密码，请前往设置")
                .setLeftAndRightVisibility(false)
                .setMeddleVisibility(true)
                .setMiddleText("前往设置")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        startActivity(
                            Intent(
                                this@JingPaiOrderDetailActivity,
                                SetOrChangePayPassActivity::class.java
                            ).putExtra("title", "设置支付密码")
                        )
                    }
                }).show()
        } else {
            PayPassDialog(this)
                .setOnDialogClickListener(object : PayPassDialog.OnDialogClickListener {
                    // The typed password is sent as paymentCode together with the chosen
                    // consignee. A null name or phone is sent as an empty string, while a null
                    // district or address appears as the text null inside consigneeAddress.
                    override fun onClick(pass: String) {

                        //拍卖类 订单支付
                        val map = hashMapOf<String, Any>(
                            "userId" to Constans.userId,
                            "goodsId" to goodsId,
                            "consigneeName" to (addressBean?.consigneeName ?: ""),
                            "consigneeTel" to (addressBean?.consigneeTel ?: ""),
                            "consigneeAddress" to "${addressBean?.district}${addressBean?.consigneeAddress}",
                            "paymentCode" to pass
                        )

                        mCompositeSubscription!!.add(
                            retrofitService!!.payOrder(map)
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
                                        val s = data.string()
                                        CommonTools.parsingReturnData(
                                            s,
                                            object : OnParsingReturnListener {
                                                // Success posts the same status-changed event as the
                                                // other order actions and closes the screen, so this
                                                // screen never shows the paid state itself.
                                                override fun onParsingSuccess() {
                                                    CommonTools.toastShort("支付成功！")
                                                    EventBus.getDefault()
                                                        .post(JingPaiOrderStatusChangedEvent())
                                                    finish()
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
     * 确认收货
     */
    fun receive() {

        val map = hashMapOf<String, Any>(
            "goodsId" to goodsId
        )

        mCompositeSubscription!!.add(
            retrofitService!!.receive(map)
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
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : OnParsingReturnListener {
                            // After a confirmed receipt the screen closes instead of reloading,
                            // and the new status is left to the event subscribers.
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("收货成功！")
                                EventBus.getDefault().post(JingPaiOrderStatusChangedEvent())
                                finish()
                            }
                        })

                    }
                })
        )
    }

    /**
     * Gson target for the customer-service reply: a data array of contacts, any of whose fields
     * may be missing.
     */
    private class KeFuListM {
        var data: ArrayList<KeFu> = ArrayList()

        class KeFu {
            var name: String? = null
            var phone: String? = null
            var wechat: String? = null
            var workTime: String? = null
        }
    }

    /**
     * Asks for the customer-service contacts and shows them.
     */
    private fun listKeFu() {
        // Sends an empty parameter map. Unlike the other requests, it never dismisses a progress
        // dialog.
        mCompositeSubscription!!.add(retrofitService!!.listKeFu(HashMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {}

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object : OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // Each contact becomes a four-line block, and blocks are separated by
                            // a blank line. An empty data array gives empty dialog text, and a
                            // missing field prints as null.
                            val content = Gson().fromJson(s, KeFuListM::class.java).data.joinToString("\n\n") {
                                "${it.name}\n电话：${it.phone}\n微信：${it.wechat}\n服务时间：${it.workTime}"
                            }
                            KeFuDialog(this@JingPaiOrderDetailActivity, content).show()
                        }
                    })
                }
            }))
    }

    /**
     * 撤销售后
     */
    fun cancelAfterSale() {

        val map = hashMapOf<String, Any>(
            "goodsId" to goodsId
        )

        mCompositeSubscription!!.add(
            retrofitService!!.cancelAfterSale(map)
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
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // Withdrawing the after-sale request ends this screen the same way
                                // as the other order actions: toast, status-changed event, finish.
                                CommonTools.toastShort("撤销成功！")
                                EventBus.getDefault().post(JingPaiOrderStatusChangedEvent())
                                finish()
                            }
                        })

                    }
                })
        )
    }

    /**
     * Any address add or delete reloads the list. The reload resets the current choice to the
     * default address, or to none, even if self-pickup was chosen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddOrDeleteAddressMessage(message: AddOrDeleteAddressEvent) {
        selectPmConsigneeList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag ends the countdown loop after its current sleep, though one tick
        // already posted may still run on the UI thread.
        threadRunning = false
        if (threadTime != null) {
            threadTime = null
        }
    }
}
