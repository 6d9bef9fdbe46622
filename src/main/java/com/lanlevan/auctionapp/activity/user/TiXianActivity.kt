/*
 * Runs the withdrawal screen, where the user picks Alipay or bank card, enters an amount and
 * account details, and submits a withdrawal request. The selected method lives in tiXianType,
 * which the two option handlers set and both the submit checks and the request builder read. A
 * submit passes the amount check against the balance from the stored user info JSON, then the
 * per-method field checks, before withdraw runs. withdraw stops if no payment password is set,
 * otherwise collects the password in a dialog and posts the request on an IO thread, finishing the
 * screen on a parsed success.
 */
package com.lanlevan.auctionapp.activity.user

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.dialog.PayPassDialog
import com.lanlevan.auctionapp.util.CashierInputFilter
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

import java.math.BigDecimal
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_ti_xian.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class TiXianActivity : BaseActivity() {
    /**
     * Withdrawal method: 1 for Alipay, 2 for bank card, matching the "method" value sent to the
     * server.
     */
    private var tiXianType = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ti_xian)
        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text = "提现"

        llAli.clickDelay {
            llAli.setBackgroundResource(R.mipmap.icon_tixian_type_bg)
            llBank.setBackgroundResource(R.drawable.share_solidf5f5f5_round5)
            llAliInfo.visibility = View.VISIBLE
            llBankInfo.visibility = View.GONE
            tiXianType = 1
        }

        llBank.clickDelay {
            llBank.setBackgroundResource(R.mipmap.icon_tixian_type_bg)
            llAli.setBackgroundResource(R.drawable.share_solidf5f5f5_round5)
            llBankInfo.visibility = View.VISIBLE
            llAliInfo.visibility = View.GONE
            tiXianType = 2
        }
        // Triggers the Alipay option's handler so the screen opens with Alipay highlighted, its
        // fields shown and tiXianType at 1.
        llAli.performClick()


        // Parsed once here, so the balance shown and the one compared on submit are those in
        // Constans.userInfo when the screen was created.
        val instance = Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java)
        tvKeTiMoney.text = "当前可提现${instance.balance}元"
        etMoney.run {
            //限制键盘只能输入 0.01 型的金额
            filters = arrayOf(CashierInputFilter())
        }

        tvCommit.clickDelay {
            val tiXianJinE = etMoney.text.toString()
            if (tiXianJinE.isEmpty()) {
                CommonTools.toastShort("请输入要提现的金额")
                return@clickDelay
            }

            // Both sides are compared as floats. With a balance of "100.00", "100.01" is rejected
            // and the field is cleared, while "100" or "100.00" passes because only a strictly
            // larger amount is refused.
            if (tiXianJinE.toFloat() > BigDecimal(instance.balance).toFloat()) {
                CommonTools.toastShort("提现金额不能大于${instance.balance}")
                etMoney.setText("")
                return@clickDelay
            }

            // Only the fields of the selected method are checked, each just for emptiness. The
            // first empty one shows its toast and stops the submit.
            if (tiXianType == 1) {
                val aliName = etAliName.text.toString()
                if (aliName.isEmpty()) {
                    CommonTools.toastShort("请输入支付宝姓名")
                    return@clickDelay
                }
                val aliAccount = etAliAccount.text.toString()
                if (aliAccount.isEmpty()) {
                    CommonTools.toastShort("请输入支付宝账号")
                    return@clickDelay
                }
                withdraw(tiXianJinE, alipayName = aliName, alipayNumber = aliAccount)
            } else {
                val kaiHuHang = etKaiHuHang.text.toString()
                if (kaiHuHang.isEmpty()) {
                    CommonTools.toastShort("请输入银行开户行")
                    return@clickDelay
                }
                val kaiHuName = etKaiHuMing.text.toString()
                if (kaiHuName.isEmpty()) {
                    CommonTools.toastShort("请输入银行开户名")
                    return@clickDelay
                }
                val kaiHuAccount = etCardNumber.text.toString()
                if (kaiHuAccount.isEmpty()) {
                    CommonTools.toastShort("请输入银行卡号")
                    return@clickDelay
                }

                withdraw(
                    tiXianJinE,
                    bankName = kaiHuHang,
                    accountName = kaiHuName,
                    cardNumber = kaiHuAccount
                )
            }
        }
    }


    /**
     *提现申请接口
     */
    private fun withdraw(
        money: String,
        alipayName: String = "",//支付宝姓名，申请类型是支付宝时必填
        alipayNumber: String = "",//支付宝账号，申请类型是支付宝时必填
        bankName: String = "",//开户行名称，提现方式为银行时必填
        accountName: String = "",//开户姓名，提现方式为银行时必填
        cardNumber: String = ""//银行卡号，提现方式为银行时必填
    ) {
        // The user info is parsed again on each call rather than reusing the copy from onCreate,
        // so paymentCode reflects Constans.userInfo at submit time.
        val instance = Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java)
        val paymentCode = instance.paymentCode
        // A null or empty paymentCode means no payment password exists. A single-button dialog
        // offers to open SetOrChangePayPassActivity with a "title" extra, and the return ensures
        // no request is sent.
        if (paymentCode.isNullOrEmpty()) {
            MyBaseDialog(this@TiXianActivity)
                .setMessageText("你还未设置支付密码，请前往设置")
                .setLeftAndRightVisibility(false)
                .setMeddleVisibility(true)
                .setMiddleText("前往设置")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        startActivity(
                            Intent(
                                this@TiXianActivity,
                                SetOrChangePayPassActivity::class.java
                            ).putExtra(
                                "title",
                                "设置支付密码"
                            )
                        )
                    }
                })
                .show()

            return
        }
        // The typed password is never compared with paymentCode here. It is only sent as
        // "paymentCode", so any check of it happens on the server.
        PayPassDialog(this)
            .setOnDialogClickListener(object : PayPassDialog.OnDialogClickListener {
                override fun onClick(pass: String) {
                    val map: HashMap<String, Any> = HashMap()
                    map["userId"] = Constans.userId//用户ID
                    map["method"] = tiXianType//	提现方式（1：支付宝 2：银行卡）
                    map["money"] = money//		提现金额
                    map["paymentCode"] = pass
                    // Only the chosen method's details go into the map. The empty defaults of the
                    // other method's parameters are never sent.
                    if (tiXianType == 1) {
                        map["alipayName"] = alipayName //	支付宝姓名
                        map["alipayNumber"] = alipayNumber //	支付宝账号
                    } else {
                        map["bankName"] = bankName //		开户行名称
                        map["accountName"] = accountName //		开户姓名
                        map["cardNumber"] = cardNumber //			银行卡号
                    }
                    // The request runs on the IO scheduler and its callbacks run on the main
                    // thread, which the toast and finish in onNext need.
                    mCompositeSubscription!!.add(
                        retrofitService!!.withdraw( map)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : Observer<ResponseBody> {
                                override fun onCompleted() {
                                    // The progress dialog is cancelled on both normal completion
                                    // and error, so neither path leaves it open.
                                    cancelProgressDialog()
                                }

                                override fun onError(e: Throwable) {
                                    e.printStackTrace()
                                    cancelProgressDialog()
                                }

                                override fun onNext(t: ResponseBody) {
                                    // The body is read in full once and handed to
                                    // parsingReturnData. The toast and finish happen only if it
                                    // calls onParsingSuccess, and any other outcome is left to
                                    // that method.
                                    val string = t.string()
                                    CommonTools.parsingReturnData(
                                        string, object : CommonTools.OnParsingReturnListener {
                                            override fun onParsingSuccess() {
                                               CommonTools.toastShort("提交成功！")
                                                finish()
                                            }
                                        }
                                    )
                                }
                            })
                    )
                }
            })
            .show()
    }


}
