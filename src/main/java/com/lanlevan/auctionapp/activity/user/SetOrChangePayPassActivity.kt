/*
 * Sets or changes the user's payment password; the "title" extra chooses the mode and also becomes
 * the screen title. The user record is parsed from the JSON in Constans.userInfo. tvGetCode calls
 * sendMessage, and a successful send records the phone number in codeSentTo and starts a countdown
 * on that button. tvCommit validates the form, then changePaymentCode posts the password with
 * Constans.userId and the typed code. On success the new password is written into the record, the
 * record is serialised back to Constans.userInfo, and the screen closes; onDestroy cancels any
 * running countdown.
 */
package com.lanlevan.auctionapp.activity.user

import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.RegisterMessageCodeTimeUtil
import com.lanlevan.auctionapp.view.clickDelay

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_set_or_change_pay_pass.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SetOrChangePayPassActivity : BaseActivity() {
    /**
     * Stays null until a code request succeeds; onDestroy cancels it only when it is set.
     */
    var timeUtil: RegisterMessageCodeTimeUtil? = null
    /**
     * Set in onCreate before any request can run; the success handler in changePaymentCode updates
     * its paymentCode and saves it.
     */
    lateinit var userBean:LoginResultM.DataBean
    /**
     * Empty until sendMessage succeeds, then holds the number the code went to. The commit check
     * in change mode only tests that it is not empty.
     */
    var codeSentTo=""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_or_change_pay_pass)

        clickDelay(iv_back_title) { finish() }

        tv_title_title.text=intent.getStringExtra("title")

        // Only the change mode shows the phone row. The same title comparison also selects the
        // extra commit checks and the success message.
        if(intent.getStringExtra("title")=="修改支付密码"){
            llPhone.visibility=View.VISIBLE
        }

        userBean= Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java)

        // Pre-fills the number from the stored record; the user can still edit it before asking
        // for a code.
        etUserPhone.setText(userBean.phoneNumber)

        //获取验证码
        clickDelay(tvGetCode) {
            val phoneNum = etUserPhone.text.toString()
            if (phoneNum.isEmpty()) {
                CommonTools.toastShort("请输入手机号！")
                return@clickDelay
            }
            sendMessage(phoneNum)
        }

        //设置支付密码
        clickDelay(tvCommit) {

            // In change mode the checks run in this order: phone entered, code requested, code
            // typed. The first failure shows a toast and stops. In set mode these checks are
            // skipped and the request sends whatever etCode holds.
            if(intent.getStringExtra("title")=="修改支付密码"){
                val phoneNum = etUserPhone.text.toString()
                if (phoneNum.isEmpty()) {
                    CommonTools.toastShort("请输入注册手机号！")
                    return@clickDelay
                }

                if (codeSentTo.isEmpty()) {
                    CommonTools.toastShort("请先获取短信验证码！")
                    return@clickDelay
                }

                val msg = etCode.text.toString()
                if (msg.isEmpty()) {
                    CommonTools.toastShort("请输入短信验证码！")
                    return@clickDelay
                }


            }

            // Both entries need at least six characters and must be equal under !=, which calls
            // equals. For example, "123456" twice passes, while "123456" then "12345" stops at the
            // second length check.
            val pass = passwordView.text
            if (pass.isEmpty()||pass.length<6){
                CommonTools.toastShort("请设置6支付密码！")
                return@clickDelay
            }

            val pass2 = passwordView2.text
            if (pass2.isEmpty()||pass2.length<6){
                CommonTools.toastShort("请再次输入支付密码！")
                return@clickDelay
            }
            if (pass!=pass2) {
                CommonTools.toastShort("两次输入密码不一致！")
                return@clickDelay
            }


            changePaymentCode(pass)
        }

    }

    /**
     * Asks the server to text a code to phoneNum. The body is read once as a string and passed to
     * CommonTools.parsingReturnData, and only its success callback marks the code as sent.
     */
    private fun sendMessage(phoneNum:String) {
        val map= HashMap<String, Any>()
        map["phoneNumber"] = phoneNum

        mCompositeSubscription!!.add(retrofitService!!.sendMessage(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                // On failure the trace is printed and the dialog is dismissed, as in onCompleted.
                // codeSentTo stays unchanged, so a commit in change mode still refuses.
                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(myResult: ResponseBody) {
                    val string = myResult.string()
                    CommonTools.parsingReturnData(string,object :CommonTools.OnParsingReturnListener{
                        override fun onParsingSuccess() {
                            codeSentTo= phoneNum

                            // Counts down 60000 ms in 1000 ms ticks on tvGetCode, which is 60
                            // ticks, with both colour arguments set to the same resource.
                            timeUtil = RegisterMessageCodeTimeUtil(
                                60000,
                                1000,
                                tvGetCode,
                                resources.getColor(R.color.color_DDA76B,null),
                                resources.getColor(R.color.color_DDA76B,null)
                            )
                            timeUtil!!.start()
                        }
                    })

                }
            }))
    }

    /**
     * Sends the new password together with the user id and the typed code; only the success
     * callback changes local state.
     */
    private fun changePaymentCode(password:String) {
        val map= HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["paymentCode"] = password
        map["code"] = etCode.text.toString()

        mCompositeSubscription!!.add(retrofitService!!.changePaymentCode(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(myResult: ResponseBody) {
                    CommonTools.parsingReturnData(myResult.string(),object : CommonTools.OnParsingReturnListener{
                        override fun onParsingSuccess() {

                            // The same title comparison as in onCreate picks the toast: the change
                            // message or the set message.
                            if(intent.getStringExtra("title")=="修改支付密码"){
                                CommonTools.toastShort("修改成功")
                            }else{
                                CommonTools.toastShort("设置成功")
                            }

                            // Keeps the cached record in step with the new password by storing
                            // userBean's JSON back in Constans.userInfo, which onCreate parses the
                            // next time this screen opens.
                            userBean.paymentCode=password
                            Constans.userInfo=Gson().toJson(userBean)

                            finish()
                        }

                    })

                }
            }))
    }

    /**
     * Cancels the countdown only if a code request succeeded; otherwise timeUtil is still null and
     * nothing is cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        //停止倒计时
        if (timeUtil != null) {
            timeUtil!!.cancel()
        }

    }
}
