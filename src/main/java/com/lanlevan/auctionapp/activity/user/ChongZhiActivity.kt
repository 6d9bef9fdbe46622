/*
 * Runs a balance top-up screen with three payment routes: Alipay, WeChat Pay and bank transfer
 * with an uploaded proof image. Tapping a payment row sets payType. Commit checks the amount and
 * that the stored user info has a payment password, then asks for the password and calls topUp.
 * topUp reads payType twice: once to send it as payMethod, and again when the reply arrives, to
 * decide what to do next. Alipay results come back through mHandler, WeChat results through a
 * WXPaySuccessEvent, and a bank transfer finishes right after the server accepts it.
 */
package com.lanlevan.auctionapp.activity.user

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputFilter
import android.text.TextUtils

import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.UploadPingZhengActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.BackCardM
import com.lanlevan.auctionapp.bean.BaseHaveStringM
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.bean.PayOfWeiXinM
import com.lanlevan.auctionapp.bean.PayResult
import com.lanlevan.auctionapp.dialog.BankInfoDialog
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.dialog.PayPassDialog
import com.lanlevan.auctionapp.event.WXPaySuccessEvent
import com.lanlevan.auctionapp.util.CashierInputFilter
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.startActivityForResult
import com.lanlevan.auctionapp.view.clickDelay

import kotlinx.android.synthetic.main.activity_chong_zhi.*

import okhttp3.ResponseBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ChongZhiActivity : BaseActivity() {
    /**
     * Sent to the server as payMethod, and read again in topUp's success callback to choose how
     * the reply is handled.
     */
    var payType = 1//1支付宝   2微信，3银行转账

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chong_zhi)
        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text = "充值"

        etMoney.filters = arrayOf<InputFilter>(CashierInputFilter())

        // The three row handlers select only their own row, so exactly one row is highlighted and
        // it always matches payType.
        llPayOfALi.clickDelay {
            llPayOfALi.isSelected = true
            llPayOfWX.isSelected = false
            llPayOfBank.isSelected = false
            payType = 1
        }
        llPayOfWX.clickDelay {
            llPayOfWX.isSelected = true
            llPayOfALi.isSelected = false
            llPayOfBank.isSelected = false
            payType = 2
        }
        llPayOfBank.clickDelay {
            llPayOfBank.isSelected = true
            llPayOfWX.isSelected = false
            llPayOfALi.isSelected = false
            payType = 3
        }
        tvLookBankInfo.clickDelay {
            selectPmBankById()
        }
        tvCommit.clickDelay {
            val money = etMoney.text.toString()
            // An empty field fails toFloat, so it is rejected before parsing.
            if (money.isEmpty()) {
                CommonTools.toastShort("请输入充值金额")
                return@clickDelay
            }
            // The value is compared as a float, so entries such as "0" or "0.00" both give 0f and
            // are blocked, while "0.01" passes.
            if (money.toFloat() == 0f) {
                CommonTools.toastShort("充值金额必须大于0")
                return@clickDelay
            }

            // Parsed from Constans.userInfo on every tap, so the check uses whatever user JSON is
            // stored at that moment.
            val dataBean = Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java)

            // With no payment password, the dialog offers the set-password screen and returns
            // without sending any request.
            if (dataBean.paymentCode == null || dataBean.paymentCode.length == 0) {
                MyBaseDialog(this).setMessageText("你还未设置支付密码，请前往设置").setLeftAndRightVisibility(false)
                    .setMeddleVisibility(true).setMiddleText("前往设置").setOnDialogClickListener(object :
                        MyBaseDialog.OnDialogClickListener {
                        override fun onClick() {
                            startActivity(
                                Intent(
                                    this@ChongZhiActivity,
                                    SetOrChangePayPassActivity::class.java
                                ).putExtra("title", "设置支付密码")
                            )
                        }

                    }).show()
                return@clickDelay
            }
            if (payType == 3) {
                // Bank transfer first opens the proof upload screen and only asks for the password
                // once that screen hands back a result.
                startActivityForResult(
                    Intent(
                        this,
                        UploadPingZhengActivity::class.java
                    ), true
                ) {
                    // A null result does nothing, so no top-up is sent.
                    if (it != null) {
                        // A missing "picture" extra becomes an empty string below, and topUp then
                        // leaves the picture key out of the request.
                        val picuture = it.getStringExtra("picture")
                        PayPassDialog(this).setOnDialogClickListener(object :
                            PayPassDialog.OnDialogClickListener {
                            override fun onClick(pass: String) {
                                topUp(money, picuture?:"", pass)
                            }
                        }).show()
                    }
                }
            } else {
                PayPassDialog(this).setOnDialogClickListener(object :
                    PayPassDialog.OnDialogClickListener {
                    override fun onClick(pass: String) {
                        topUp(money, pass = pass)
                    }
                }).show()
            }

        }
        // Starts with Alipay selected so the highlighted row matches the initial payType of 1.
        llPayOfALi.performClick()
    }

    /**
     * Builds the request map and posts it on the IO scheduler; the reply is handled on the main
     * thread and only goes further if CommonTools reports success.
     */
    fun topUp(money: String,picture:String="",pass:String) {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["paymentCode"] = pass
        // The picture key is included only for a non-empty path, which in practice means the
        // bank-transfer route.
        if (picture!="") {
            map["picture"] = picture
        }
        map["money"] = money
        map["payMethod"] = payType
        mCompositeSubscription!!
            .add(
                retrofitService!!.topUp(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<ResponseBody> {
                        override fun onCompleted() {}
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                        }

                        override fun onNext(data: ResponseBody) {
                            // The body is read into a string once and reused, first for the status
                            // check and then for the bean that matches payType.
                            val string = data.string()
                            CommonTools.parsingReturnData(
                                string,
                                object : CommonTools.OnParsingReturnListener {
                                    override fun onParsingSuccess() {
                                        when (payType) {
                                            1 -> {
                                                val bean = Gson().fromJson(
                                                    string,
                                                    BaseHaveStringM::class.java
                                                )
                                                // The server's order string is passed straight to
                                                // the Alipay SDK.
                                                payByALi(bean.orderString)
                                            }
                                            2 -> {
                                                val bean = Gson().fromJson(
                                                    string,
                                                    PayOfWeiXinM::class.java
                                                )
                                                // WeChat payment starts only if the reply carries
                                                // its order data; otherwise nothing happens.
                                                bean.orderString?.let { payByWeiXin(it) }
                                            }
                                            3 -> {
                                                // Bank transfers are not paid in the app; the server
                                                // reviews the proof, so the screen closes once the
                                                // request is accepted.
                                                CommonTools.toastShort("提交成功，审核通过后，账户余额增加")
                                                finish()
                                            }
                                        }

                                    }
                                }
                            )
                        }

                    })
            )
    }

    /**
     * Fetches the bank account details for the current user and shows them in a dialog, but only
     * when the reply's data field is not null.
     */
    private fun selectPmBankById() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        mCompositeSubscription!!
            .add(
                retrofitService!!.selectPmBankById(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<ResponseBody> {
                        override fun onCompleted() {}
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                        }

                        override fun onNext(data: ResponseBody) {
                            val string = data.string()
                            CommonTools.parsingReturnData(
                                string,
                                object : CommonTools.OnParsingReturnListener {
                                    override fun onParsingSuccess() {
                                        val dataBean =
                                            Gson().fromJson(string, BackCardM::class.java).data
                                       dataBean?.let { BankInfoDialog(this@ChongZhiActivity,it).show() }
                                    }
                                }
                            )
                        }

                    })
            )
    }

    /**
     * Created with the no-argument Handler while the activity is built on the main thread, so
     * Alipay results read here arrive on the UI thread.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // The object is the map returned by payV2 in payByALi.
            val payResult = PayResult(msg.obj as Map<String?, String?>)
            val resultStatus = payResult.resultStatus
            // Only status "9000" counts as success; any other status leaves the screen open and
            // shows nothing.
            if (TextUtils.equals(resultStatus, "9000")) {
                CommonTools.toastShort("充值成功")
                finish()
            }
        }
    }

    fun payByALi(orderInfo: String) {
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread and the result is
        // posted back through mHandler.
        val payRunnable = Runnable {
            val alipay = PayTask(this@ChongZhiActivity)
            val result: MutableMap<String, String> = alipay.payV2(orderInfo, true)
            val msg = Message()
            // The handler does not check what, so this value has no effect on how the result is
            // handled.
            msg.what = 100
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        // 必须异步调用
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Fills a PayReq from the server's fields and passes it to WeChat; this call returns no
     * result, and success comes back later through onPaySuccessMessage.
     */
    fun payByWeiXin(bean: PayOfWeiXinM.DataBean) {
        //第二步：通过WXAPIFactory工厂生成 IWXAPI的类实例
        val api = WXAPIFactory.createWXAPI(this, null)
        //第三步：生成支付请求参数对象
        val request = PayReq()
        request.appId = bean.appid
        request.partnerId = bean.partnerid
        request.prepayId = bean.prepayid
        // A fixed package string, not taken from the server reply.
        request.packageValue = "Sign=WXPay"
        request.nonceStr = bean.noncestr
        request.timeStamp = bean.timestamp
        request.sign = bean.sign
        //第四步：向微信发送支付请求
        api.sendReq(request)
    }

    /**
     * Delivered on the main thread through EventBus when a WXPaySuccessEvent is posted; it closes
     * the screen the same way a "9000" Alipay result does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccessMessage(message: WXPaySuccessEvent) {
        CommonTools.toastShort("充值成功")
        finish()
    }
}
