/*
 * Lets the user change their phone number in two steps: request an SMS code for the entered
 * number, then submit the number, the code and Constans.userId. codeSentTo links the steps: it is
 * set only after a code request succeeds, and submit is refused while it is empty. A successful
 * code request also starts a countdown on tvGetCode, which onDestroy cancels. A successful update
 * returns the new number to the caller and closes the screen.
 */
package com.lanlevan.auctionapp.activity.user

import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.ToastUtils
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.RegisterMessageCodeTimeUtil
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_change_phone.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 更换手机号
 */
class ChangePhoneActivity : BaseActivity() {
    /**
     * Stays null until the first successful code request; each later success replaces it with a
     * new countdown.
     */
    private var timeUtil: RegisterMessageCodeTimeUtil? = null
    /**
     * Number used by the last successful code request. It is empty until one succeeds, and submit
     * checks only that it is non-empty.
     */
    private var codeSentTo: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_phone)
        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text = "更换手机号"

        // Only emptiness is checked here; any non-empty text is sent as the phone number.
        tvGetCode.clickDelay {
            val phone = etUserPhone.text.toString()
            if (phone.isEmpty()) {
                CommonTools.toastShort("请输入手机号！")
                return@clickDelay
            }

            sendMessage(phone)
        }

        // Checks run in order (phone, code requested, code entered); the first one that fails
        // shows a toast and stops the click.
        tvCommit.clickDelay {
            val phone = etUserPhone.text.toString()
            if (phone.isEmpty()) {
                ToastUtils.showShort("请输入手机号！")
                return@clickDelay
            }
            if (codeSentTo.isEmpty()) {
                CommonTools.toastShort("请先获取短信验证码！")
                return@clickDelay
            }
            val code = etCode.text.toString()
            if (code.isEmpty()) {
                CommonTools.toastShort("请输入短信验证码！")
                return@clickDelay
            }

            updatePmUser(phone, code)
        }

    }

    /**
     * Runs the request on the io scheduler and handles results on the main thread. The
     * subscription joins mCompositeSubscription, and both completion and error dismiss the
     * progress dialog.
     */
    private fun sendMessage(phone: String) {
        val hashMap = hashMapOf<String, Any>()
        hashMap["phoneNumber"] = phone
        mCompositeSubscription!!.add(
            retrofitService!!.sendMessage(hashMap)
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
                        // Reads the response body as text; it can be read only once.
                        val json = data.string()
                        CommonTools.parsingReturnData(
                            json,
                            object : CommonTools.OnParsingReturnListener {
                                // Runs only when CommonTools reports a successful reply: it
                                // records the number and starts a 60000 ms countdown with 1000 ms
                                // ticks, which is 60 ticks, on tvGetCode.
                                override fun onParsingSuccess() {
                                    codeSentTo = phone
                                    timeUtil = RegisterMessageCodeTimeUtil(
                                        60000,
                                        1000,
                                        tvGetCode,
                                        resources.getColor(R.color.color_DDA76B),
                                        resources.getColor(R.color.color_DDA76B)
                                    )
                                    timeUtil!!.start()
                                }
                            })
                    }

                })
        )
    }

    /**
     * Sends phoneNumber, code and userId. The activity closes only on a successful reply, so on
     * failure the user stays on this screen.
     */
    private fun updatePmUser(phone: String, code: String) {
        val hashMap = hashMapOf<String, Any>()
        hashMap["phoneNumber"] = phone
        hashMap["code"] = code
        hashMap["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.updatePmUser(hashMap)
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
                        val json = data.string()
                        CommonTools.parsingReturnData(
                            json,
                            object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    // The caller receives RESULT_OK with the new number under the
                                    // extra key "phone".
                                    setResult(RESULT_OK, Intent().putExtra("phone", phone))
                                    finish()
                                }
                            })
                    }
                })
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so it does not keep updating tvGetCode after the activity is
        // destroyed.
        timeUtil?.cancel()
    }
}
