/*
 * Shows one auction item's order detail and, when the sale failed or the item went unsold, lets
 * the user ask for it to be sent back to a chosen address or held for self pickup. Each resume
 * runs getOrderDetail, which passes the order to updateUI; updateUI sets the status text and
 * visible sections and, for those two states, loads the address list. The return button runs
 * selectPmUserById, which refreshes the stored user info and shows a confirm dialog. A free return
 * goes straight to shenQingJiHui; a paid one checks the balance, then either offers a recharge or
 * goes through payOrder's password dialog to shenQingJiHui. addressBean holds the address that
 * will be submitted, and the address list, the address picker and self pickup all write it.
 */
package com.lanlevan.auctionapp.activity.user.jingpai

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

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
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.startActivityForResult
import com.lanlevan.auctionapp.view.clickDelay

import java.math.BigDecimal

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Uses retrofitService, mCompositeSubscription and cancelProgressDialog from BaseActivity; the
 * first two are dereferenced with !!, so a request made while either is null throws a
 * NullPointerException.
 */
class ShenQingJiHuiDetailActivity : BaseActivity() {

    private var threadTime: Thread? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shenqingjihui)
        clickDelay(findViewById<LinearLayout>(R.id.iv_back_title)) { finish() }
        findViewById<TextView>(R.id.tv_title_title).text = "申请寄回"
        // Both extras fall back to an empty string when missing; fuWuFei is later parsed as a
        // BigDecimal, which throws NumberFormatException for empty or non-numeric text.
        goodsId = intent.getStringExtra("goodsId") ?: ""
        fuWuFei = intent.getStringExtra("fuWuFei") ?: ""
        // Shown when the user has no saved address. The picked bean is stored as both the current
        // and the remembered choice, so tvUseAddress can switch back to it after self pickup.
        clickDelay(findViewById<TextView>(R.id.tvAddAddress)) {
            startActivityForResult(Intent(this@ShenQingJiHuiDetailActivity, UserAddressActivity::class.java), true) {
                if (it != null) {
                    // The result Intent must carry a serializable AddressListM.DataBean under
                    // "bean"; any other type makes the cast throw ClassCastException.
                    addressBean = it.getSerializableExtra("bean") as AddressListM.DataBean
                    selectAddressBean = it.getSerializableExtra("bean") as AddressListM.DataBean
                    findViewById<TextView>(R.id.tvAddressUserName).text = addressBean?.consigneeName
                    findViewById<TextView>(R.id.tvAddressUserPhone).text = addressBean?.consigneeTel
                    // Kotlin's nullable String plus turns a null part into the text "null", so a
                    // missing district or address shows that way.
                    findViewById<TextView>(R.id.tvAddressDetail).text =
                        addressBean?.district + addressBean?.consigneeAddress
                }
            }
        }
        // Tapping the shown address card changes only addressBean. selectAddressBean keeps the
        // address loaded from the list, so tvUseAddress later goes back to that address and not to
        // this pick.
        clickDelay(findViewById<ConstraintLayout>(R.id.llUserAddress)) {
            startActivityForResult(Intent(this@ShenQingJiHuiDetailActivity, UserAddressActivity::class.java), true) {
                if (it != null) {
                    addressBean = it.getSerializableExtra("bean") as AddressListM.DataBean
                    findViewById<TextView>(R.id.tvAddressUserName).text = addressBean?.consigneeName
                    findViewById<TextView>(R.id.tvAddressUserPhone).text = addressBean?.consigneeTel
                    findViewById<TextView>(R.id.tvAddressDetail).text =
                        addressBean?.district + addressBean?.consigneeAddress
                }
            }
        }
        clickDelay(findViewById<TextView>(R.id.tvUseAddress)) {
            // Switching back to delivery needs both a loaded list and a remembered address; this
            // restores addressBean after self pickup replaced it.
            if (mAddressList.size > 0 && selectAddressBean != null) {
                addressBean = selectAddressBean
                findViewById<TextView>(R.id.tvUseAddress).isSelected = true
                findViewById<TextView>(R.id.tvUseZiTi).isSelected = false
            } else {
                CommonTools.toastShort("请添加收货地址！")
            }
        }
        // Self pickup swaps addressBean for a new bean holding a fixed pickup contact and address,
        // and leaves selectAddressBean alone so delivery can be chosen again.
        clickDelay(findViewById<TextView>(R.id.tvUseZiTi)) {
            findViewById<TextView>(R.id.tvUseAddress).isSelected = false
            findViewById<TextView>(R.id.tvUseZiTi).isSelected = true
            // Self pickup: use the fixed pickup address
            addressBean = AddressListM.DataBean()
            addressBean?.consigneeName = "王五"
            addressBean?.consigneeTel = "13800000000"
            addressBean?.consigneeAddress = "示例路1号示例大厦1A"
            addressBean?.district = "示例市示例区"
        }
    }

    private var goodsId = ""
    private var fuWuFei = ""
    /**
     * The address sent by shenQingJiHui. tvJiHui refuses to proceed while it is null.
     */
    var addressBean: AddressListM.DataBean? = null
    /**
     * The last delivery address, kept apart from addressBean so that choosing self pickup does not
     * lose it.
     */
    var selectAddressBean: AddressListM.DataBean? = null
    /**
     * Filled only by selectPmConsigneeList; tvUseAddress checks it is non-empty before allowing
     * delivery.
     */
    val mAddressList = ArrayList<AddressListM.DataBean>()

    /**
     * Last status from getOrderDetail, the same code updateUI branches on.
     */
    var orderStatus = 0
    /**
     * Reloads the order on every resume, so coming back from recharge, password setup or the
     * address screen shows fresh state.
     */
    override fun onResume() {
        super.onResume()
        getOrderDetail()
    }

    /**
     * Loads the user's saved addresses and chooses a default. It runs from updateUI only while
     * nothing is chosen, but the address event always runs it, and that resets any current choice.
     */
    private fun selectPmConsigneeList() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.selectPmConsigneeList(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                    rx.Observer<ResponseBody> {
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    // The handlers run on the main thread because of observeOn, so the views can
                    // be updated directly here.
                    override fun onNext(data: ResponseBody) {
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val results = Gson().fromJson(s, AddressListM::class.java).data
                                mAddressList.clear()
                                mAddressList.addAll(results)
                                if (results.size > 0) {
                                    findViewById<TextView>(R.id.tvUseAddress).isSelected = true
                                    findViewById<TextView>(R.id.tvAddAddress).visibility = View.GONE
                                    findViewById<ConstraintLayout>(R.id.llUserAddress).visibility = View.VISIBLE
                                    // The last entry with status "1" wins, and index 0 is used
                                    // when none has it. For statuses ["0","1","0","1"] the loop
                                    // ends with position 3; for ["0","0"] it stays 0.
                                    var position = 0
                                    results.forEachIndexed { index, dataBean ->
                                        if (dataBean.status == "1") {
                                            position = index
                                        }
                                    }
                                    selectAddressBean = results[position]
                                    addressBean = results[position]
                                    findViewById<TextView>(R.id.tvAddressUserName).text =
                                        addressBean?.consigneeName
                                    findViewById<TextView>(R.id.tvAddressUserPhone).text =
                                        addressBean?.consigneeTel
                                    findViewById<TextView>(R.id.tvAddressDetail).text =
                                        addressBean?.district + addressBean?.consigneeAddress
                                } else {
                                    // With no saved addresses both choices are cleared, so tvJiHui
                                    // asks for an address until one is added or self pickup is
                                    // picked.
                                    selectAddressBean=null
                                    addressBean=null
                                    findViewById<TextView>(R.id.tvAddAddress).visibility = View.VISIBLE
                                    findViewById<ConstraintLayout>(R.id.llUserAddress).visibility = View.GONE
                                }
                            }

                        })
                    }
                })
        )
    }

    /**
     * Fetches the order by goodsId. updateUI runs only when the success callback fires and the
     * data is non-null; errors just close the progress dialog.
     */
    private fun getOrderDetail() {
        val map = HashMap<String, Any>()
        map["goodsId"] = goodsId
        mCompositeSubscription!!.add(
            retrofitService!!.getOrderDetail(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                    rx.Observer<ResponseBody> {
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
                                val bean = Gson().fromJson(s, OrderDetailM::class.java)
                                if (bean.data != null) {
                                    orderStatus = bean.data.status
                                    updateUI(bean.data)
                                }
                            }

                        })
                    }
                })
        )
    }

    private var threadRunning = true
    /**
     * Called on each successful order load, so the views and click handlers below are set up again
     * on every resume.
     */
    fun updateUI(bean: OrderDetailM.DataBean) {
        threadTime = null
        // Pictures are a comma-separated string. Splitting "" gives a list with one empty element,
        // so picList[0] is always there even when no picture is set.
        val picList = (bean.picture ?: "").split(",")
        CommonTools.showGlideRoundedImage(
            this,
            picList[0],
            findViewById<RoundedImageView>(R.id.ivGoodsPic)
        )
        findViewById<TextView>(R.id.tvGoodsName).text = bean.name
        findViewById<TextView>(R.id.tvGoodsPrice).text = bean.currentPrice.toString()
        // 14 means the sale failed and 15 means unsold; both show the address choice and the
        // return button. 17 is awaiting shipment, 18 awaiting receipt (shows confirm receipt), and
        // 19 is completed. Any other code has no branch and leaves the status text unchanged.
        when (bean.status) {
            14, 15 -> {
                findViewById<TextView>(R.id.tvStatus).text = if (bean.status == 14) "交易失败" else "已流拍"
                findViewById<ConstraintLayout>(R.id.llShouHuoAddress).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.llSelectAddress).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvJiHui).visibility = View.VISIBLE
                // Each resume comes here again; the list (and its default) is loaded only while no
                // address or self-pickup is chosen, so a choice made meanwhile stays.
                if (addressBean == null) selectPmConsigneeList()
            }
            17 -> {
                findViewById<ConstraintLayout>(R.id.llShouHuoAddress).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvStatus).text = "待发货"
            }
            18 -> {
                findViewById<TextView>(R.id.tvShouHuo).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.llShouHuoAddress).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvStatus).text = "待收货"
            }
            19 -> {
                findViewById<ConstraintLayout>(R.id.llShouHuoAddress).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvStatus).text = "已完成"
            }
        }
        // The return request needs a chosen address or self pickup, and then checks the fee
        // against fresh user data.
        clickDelay(findViewById<TextView>(R.id.tvJiHui)){
            if(addressBean==null){
                CommonTools.toastShort("请选择收货地址")
                return@clickDelay
            }
            selectPmUserById(fuWuFei)
        }
        // Receipt is confirmed in a dialog before receive() is called.
        clickDelay(findViewById<TextView>(R.id.tvShouHuo)) {
            MyBaseDialog(this@ShenQingJiHuiDetailActivity)
                .setMessageText("是否确认收货？")
                .setRightText("确认")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        receive()
                    }
                }).show()
        }
        clickDelay(findViewById<ConstraintLayout>(R.id.llGoodsInfo)) {
            startActivity(Intent(this@ShenQingJiHuiDetailActivity, GoodsDetailActivity::class.java).putExtra("goodsId", goodsId))
        }
    }

    /**
     * Fetches current user info, including balance and paymentCode, and saves it as JSON in
     * Constans.userInfo before any dialog opens; payOrder reads that stored copy, so this refresh
     * has to come first.
     */
    private fun selectPmUserById(price:String) {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId

        mCompositeSubscription!!.add(
            retrofitService!!.selectPmUserById(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : rx.Observer<ResponseBody> {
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
                                val result = Gson().fromJson(s, LoginResultM::class.java)
                                if (result.data != null) {
                                    val userinfo = Gson().toJson(result.data)
                                    Constans.userInfo =userinfo

                                    // compareTo ignores scale, so "0", "0.00" and "0.0" all count
                                    // as free. A free return skips payment and calls shenQingJiHui
                                    // with an empty password.
                                    if (BigDecimal(price).compareTo(BigDecimal(0)) == 0) {
                                        MyBaseDialog(this@ShenQingJiHuiDetailActivity)
                                            .setMessageText("是否确认寄回？")
                                            .setRightText("确认")
                                            .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                                                override fun onClick() {
                                                  shenQingJiHui()
                                                }
                                            }).show()
                                    } else {
                                        MyBaseDialog(this@ShenQingJiHuiDetailActivity)
                                            .setMessageText("申请寄回需要收取" + price + "元服务费，是否确认寄回？")
                                            .setRightText("确认")
                                            .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                                                override fun onClick() {
                                                    // BigDecimal.compareTo returns -1, 0 or 1, so this
                                                    // branch runs only when the fee is strictly greater
                                                    // than the balance. Fee 10 with balance 5.5 gives 1
                                                    // and opens the recharge prompt; fee 5.50 with
                                                    // balance 5.5 gives 0 and goes on to payOrder.
                                                    if (BigDecimal(price).compareTo(
                                                            BigDecimal(result.data.balance)
                                                        ) == 1
                                                    ) {
                                                        MyBaseDialog(this@ShenQingJiHuiDetailActivity)
                                                            .setMessageText("余额不足，是否充值？")
                                                            .setRightText("充值")
                                                            .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                                                                override fun onClick() {
                                                                    startActivity(Intent(this@ShenQingJiHuiDetailActivity,
                                                                        ChongZhiActivity::class.java))
                                                                }
                                                            }).show()
                                                    } else {
                                                        payOrder()
                                                    }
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
     * Reads paymentCode from the user info that selectPmUserById just stored. A null or empty code
     * sends the user to set a payment password; otherwise the password dialog passes what was
     * entered to shenQingJiHui.
     */
    fun payOrder() {
        val paymentCode = Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java).paymentCode
        if (paymentCode == null || paymentCode.isEmpty()) {
            MyBaseDialog(this)
                .setMessageText("你还未设置支付密码，请前往设置")
                .setLeftAndRightVisibility(false)
                .setMeddleVisibility(true)
                .setMiddleText("前往设置")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        startActivity(
                            Intent(this@ShenQingJiHuiDetailActivity, SetOrChangePayPassActivity::class.java)
                                .putExtra("title", "设置支付密码")
                        )
                    }
                }).show()
        } else {
            PayPassDialog(this).setOnDialogClickListener(object : PayPassDialog.OnDialogClickListener {
                override fun onClick(pass: String) {
                  shenQingJiHui(pass)
                }
            }).show()
        }
    }
    /**
     * pass defaults to empty for the free path. Sends the order id and the chosen consignee to
     * payFuWuFei; on success it posts JingPaiOrderStatusChangedEvent and closes the screen.
     */
    fun shenQingJiHui(pass: String = ""){
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["paymentCode"] = pass
        map["goodsId"] = goodsId
        map["consigneeName"] = addressBean?.consigneeName ?: ""
        map["consigneeTel"] = addressBean?.consigneeTel ?: ""
        // Joined the same way as the displayed address, so a null part is sent as the text "null",
        // and with no address both parts become "null".
        map["consigneeAddress"] = addressBean?.district + addressBean?.consigneeAddress
        mCompositeSubscription!!.add(
            retrofitService!!.payFuWuFei(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                    rx.Observer<ResponseBody> {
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
                                CommonTools.toastShort("已提交申请")
                                EventBus.getDefault().post(JingPaiOrderStatusChangedEvent())
                                finish()
                            }

                        })
                    }
                })
        )
    }
    /**
     * Confirms receipt for goodsId; on success it posts the same status-changed event as a return
     * request and closes the screen.
     */
    fun receive() {
        val map = HashMap<String, Any>()
        map["goodsId"] = goodsId
        mCompositeSubscription!!.add(
            retrofitService!!.receive(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                    rx.Observer<ResponseBody> {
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
     * Runs on the main thread when an address is added or deleted and reloads the list. That
     * resets addressBean to the new default, or to null, and replaces a self-pickup choice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddOrDeleteAddressMessage(message: AddOrDeleteAddressEvent) {
        selectPmConsigneeList()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (threadTime != null) {
            threadTime = null
        }
    }
}
