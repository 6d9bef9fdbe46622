/*
 * Logs a user in with a phone number and a text-message code. The code button sends the typed
 * number to the server; on a parsed success it records that number in codeSentTo and starts a
 * timer bound to the button. The confirm button goes on only when the agreement toggle is
 * selected, a number is typed, some code has been sent and a code is typed. A successful login
 * stores the user in Constans, sets a push alias and replaces this screen with MainActivity.
 */
package com.lanlevan.auctionapp.activity.user

import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.MainActivity
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.XieYiActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.RegisterMessageCodeTimeUtil
import com.lanlevan.auctionapp.util.startActivityForResult
import com.lanlevan.auctionapp.view.clickDelay

import cn.jpush.android.api.JPushInterface

import kotlinx.android.synthetic.main.activity_login_by_phone.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LoginByPhoneActivity : BaseActivity() {
    /**
     * A new instance replaces this on every successful send, so only the newest one is kept and
     * cancelled in onDestroy.
     */
    var timeUtil: RegisterMessageCodeTimeUtil?=null
    /**
     * Empty until a send succeeds. The confirm button checks only that it is non-empty, and the
     * number submitted is whatever is in the field at that moment.
     */
    var codeSentTo="" //已发验证码的手机号

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_by_phone)

        iv_back.setImageResource(R.mipmap.icon_close)
        iv_back_title.clickDelay {
            finish()
        }
        //密码登录
        tvLoginByPass.clickDelay {
            finish()
        }
        //选择框
        tvTongYi.clickDelay {
            // Acts as the agreement checkbox: each tap flips its selected state, and the confirm
            // button reads that state.
            tvTongYi.isSelected=!tvTongYi.isSelected
        }
        //用户协议
        tvXieYiOfUser.clickDelay {
            XieYiActivity.openMain(this@LoginByPhoneActivity, "1", "用户协议")
        }
        //隐私协议
        tvXieYiOfYinSi.clickDelay {
            XieYiActivity.openMain(this@LoginByPhoneActivity, "2", "隐私协议")
        }
        //立即注册
        tvGoRegister.clickDelay {
            // The callback may receive a null intent. When it gets one, its "phone" extra is
            // written into the number field.
            startActivityForResult(Intent(this@LoginByPhoneActivity,  RegisterActivity::class.java),true){
                if(it!=null){
                    etUserPhone.setText(it.getStringExtra("phone"))
                }
            }
        }
        //获取验证码
        tvGetCode.clickDelay {
            val phone=etUserPhone.text.toString()
            if (phone.isEmpty()){
                CommonTools.toastShort("请输入手机号！")
                return@clickDelay
            }
            sendMessage(phone)
        }
        //确定
        tvCommit.clickDelay {
            if (!tvTongYi.isSelected){
                CommonTools.toastShort("请阅读并同意相关协议！")
                return@clickDelay
            }
            val phone=etUserPhone.text.toString()
            if (phone.isEmpty()){
                CommonTools.toastShort("请输入注册手机号！")
                return@clickDelay
            }
            if (codeSentTo.isEmpty()){
                CommonTools.toastShort("请先获取短信验证码！")
                return@clickDelay
            }
            val code=etCode.text.toString()
            if (code.isEmpty()){
                CommonTools.toastShort("请输入短信验证码！")
                return@clickDelay
            }
            verificationCodeLogin(phone, code)
        }
    }

    /**
     * 获取验证码
     */
    private fun sendMessage(phone: String) {
        val map = HashMap<String, Any>()
        map["phoneNumber"] = phone

        // The request runs on the IO scheduler and its results arrive on the main thread, so the
        // callbacks can touch views. Adding it to mCompositeSubscription keeps it with the
        // screen's other subscriptions.
        mCompositeSubscription!!.add(
            retrofitService!!.sendMessage(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    // A failure only logs and dismisses the dialog, and it leaves codeSentTo and
                    // the timer unchanged.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(responseBody: ResponseBody) {
                        // string() reads the whole body once. The same text is then given to the
                        // parser, and in the login call it is also given to Gson.
                        val str = responseBody.string()
                        // Only a success callback is supplied here. What happens on a failed
                        // result is left to CommonTools.
                        CommonTools.parsingReturnData(str, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                codeSentTo=phone
                                // The timer gets 60000, 1000, the code button and the same color
                                // for both color arguments, and it starts right away.
                                timeUtil= RegisterMessageCodeTimeUtil(60000, 1000,tvGetCode,resources.getColor(R.color.color_DDA76B),resources.getColor(R.color.color_DDA76B))
                                timeUtil!!.start()
                            }
                        })
                    }
                })
        )
    }

    /**
     * 短信验证码登入
     */
    private fun verificationCodeLogin(phone:String, code:String) {
        val map= HashMap<String,Any>()
        map["phoneNumber"]=phone
        map["code"]=code
        // This follows the same threading and subscription handling as sendMessage, with the typed
        // code added under the key "code".
        mCompositeSubscription!!.add(retrofitService!!.verificationCodeLogin(map)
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

                override fun onNext(responseBody: ResponseBody) {
                    val str =responseBody.string()
                    CommonTools.parsingReturnData(str, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // The response is parsed a second time into LoginResultM. If its data
                            // is null, nothing more happens and the screen stays open.
                            val userM = Gson().fromJson(str, LoginResultM::class.java).data
                            if (userM!=null){
                                // A null id is stored as an empty string, and the whole user
                                // object is kept as JSON in Constans.userInfo.
                                Constans.userId=userM.id ?: ""
                                Constans.userInfo=Gson().toJson(userM)

                                // The current time, narrowed to Int, is passed as the setAlias
                                // sequence number, and the user's phone number becomes the alias.
                                JPushInterface.setAlias(this@LoginByPhoneActivity, System.currentTimeMillis().toInt(), userM.phoneNumber)//设置jPush唯一别名
                                startActivity(Intent(this@LoginByPhoneActivity,MainActivity::class.java))
                                // Finishing removes this screen, so going back from MainActivity
                                // does not return to it.
                                finish()
                            }
                        }
                    })
                }
            })
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels only the most recent timer, so it stops running once the screen is gone.
        if (timeUtil!=null)timeUtil!!.cancel()
    }
}
