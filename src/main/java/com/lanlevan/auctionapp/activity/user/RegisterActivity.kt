/*
 * Drives the phone sign-up screen: it wires up the close and login links, the agreement checkbox,
 * the two password visibility toggles, the code request button and the submit button. A code
 * request posts the phone number and, once the server reply parses as success, records that number
 * in codeSentTo and starts a RegisterMessageCodeTimeUtil on the code button. Submit checks the
 * form in a fixed order and then calls register, which on success hands the phone back to the
 * caller through the result Intent and closes. Both network calls run on the io scheduler and
 * report back on the main thread.
 */
package com.lanlevan.auctionapp.activity.user

import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.XieYiActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.RegisterMessageCodeTimeUtil
import com.lanlevan.auctionapp.view.AsteriskPasswordTransformationMethod
import com.lanlevan.auctionapp.view.clickDelay
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.HashMap

class RegisterActivity : BaseActivity() {

    /**
     * Created anew on each successful code send and cancelled in onDestroy; stays null until the
     * first send succeeds.
     */
    private var timeUtil: RegisterMessageCodeTimeUtil? = null
    /**
     * Empty until a send succeeds, and only its emptiness is checked before submit, so the user
     * must request a code at least once.
     */
    private var codeSentTo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val ivBack: ImageView = findViewById(R.id.iv_back)
        ivBack.setImageResource(R.mipmap.icon_close)
        val ivBackTitle: LinearLayout = findViewById(R.id.iv_back_title)
        ivBackTitle.clickDelay {
            finish()
        }

        val tvGoLogin: TextView = findViewById(R.id.tvGoLogin)
        // Going to login only finishes this screen, returning to whichever screen opened it.
        tvGoLogin.clickDelay {
            finish()
        }

        val tvTongYi: TextView = findViewById(R.id.tvTongYi)
        // The view's selected flag itself holds the agreement state; submit reads it and stops
        // while it is unselected.
        tvTongYi.clickDelay {
            tvTongYi.isSelected = !tvTongYi.isSelected
        }

        val tvXieYiOfUser: TextView = findViewById(R.id.tvXieYiOfUser)
        tvXieYiOfUser.clickDelay {
            XieYiActivity.openMain(this, "1", "用户协议")
        }

        val tvXieYiOfYinSi: TextView = findViewById(R.id.tvXieYiOfYinSi)
        tvXieYiOfYinSi.clickDelay {
            XieYiActivity.openMain(this, "2", "隐私协议")
        }

        val ivPass: ImageView = findViewById(R.id.ivPass)
        // isCloseYanPass starts true (masked), so the first tap sets it false, shows the open-eye
        // icon and reveals the text through HideReturnsTransformationMethod; the next tap masks it
        // again with AsteriskPasswordTransformationMethod.
        ivPass.clickDelay {
            isCloseYanPass = !isCloseYanPass
            if (isCloseYanPass) {
                ivPass.setImageResource(R.mipmap.icon_biyan)
                val etPass: EditText = findViewById(R.id.etPass)
                etPass.transformationMethod = AsteriskPasswordTransformationMethod()
            } else {
                ivPass.setImageResource(R.mipmap.icon_zhengyan)
                val etPass: EditText = findViewById(R.id.etPass)
                etPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
        }

        val ivPassTwo: ImageView = findViewById(R.id.ivPassTwo)
        // Same toggle as above, but with its own flag so the confirm field is masked or shown
        // independently.
        ivPassTwo.clickDelay {
            isCloseYanPassTwo = !isCloseYanPassTwo
            if (isCloseYanPassTwo) {
                ivPassTwo.setImageResource(R.mipmap.icon_biyan)
                val etPassTwo: EditText = findViewById(R.id.etPassTwo)
                etPassTwo.transformationMethod = AsteriskPasswordTransformationMethod()
            } else {
                ivPassTwo.setImageResource(R.mipmap.icon_zhengyan)
                val etPassTwo: EditText = findViewById(R.id.etPassTwo)
                etPassTwo.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
        }

        val tvGetCode: TextView = findViewById(R.id.tvGetCode)
        // Only an empty phone field is rejected here; any other text is sent as is.
        tvGetCode.clickDelay {
            val etUserPhone: EditText = findViewById(R.id.etUserPhone)
            val phone: String = etUserPhone.text.toString()
            if (phone.isEmpty()) {
                CommonTools.toastShort("请输入手机号！")
            } else {
                sendMessage(phone)
            }
        }

        val tvCommit: TextView = findViewById(R.id.tvCommit)
        // Checks run in order and the first failure shows its toast and returns, so for example a
        // ticked agreement, a filled phone and code but password "abc12" (5 characters) stops at
        // the length check before the two passwords are compared.
        tvCommit.clickDelay {
            if (!tvTongYi.isSelected) {
                CommonTools.toastShort("请阅读并同意相关协议！")
                return@clickDelay
            }
            val etUserPhone: EditText = findViewById(R.id.etUserPhone)
            val phone: String = etUserPhone.text.toString()
            if (phone.isEmpty()) {
                CommonTools.toastShort("请输入注册手机号！")
                return@clickDelay
            }

            if (codeSentTo.isEmpty()) {
                CommonTools.toastShort("请先获取短信验证码！")
                return@clickDelay
            }

            val etCode: EditText = findViewById(R.id.etCode)
            val code: String = etCode.text.toString()
            if (code.isEmpty()) {
                CommonTools.toastShort("请输入短信验证码！")
                return@clickDelay
            }

            val etPass: EditText = findViewById(R.id.etPass)
            val password = etPass.text.toString()
            // Only a minimum of 6 characters is enforced here.
            if (password.isEmpty() || password.length < 6) {
                CommonTools.toastShort("请设置6-20位登录密码！")
                return@clickDelay
            }
            val etPassTwo: EditText = findViewById(R.id.etPassTwo)
            val passwordTwo = etPassTwo.text.toString()
            if (passwordTwo.isEmpty() || passwordTwo.length < 6) {
                CommonTools.toastShort("请再次输入登录密码！")
                return@clickDelay
            }

            if (password != passwordTwo) {
                CommonTools.toastShort("两次输入密码不一致！")
                return@clickDelay
            }

            register(phone, password, code)
        }
    }

    /**
     * Posts the phone under "phoneNumber"; the subscription goes into the base activity's
     * composite subscription, and the progress dialog is cancelled whether the stream completes or
     * errors.
     */
    private fun sendMessage(phone: String) {
        val map: MutableMap<String, Any> = HashMap()
        map["phoneNumber"] = phone
        mCompositeSubscription!!.add(
            retrofitService!!.sendMessage(map)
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
                        // A ResponseBody can be read only once, so the text is taken here and
                        // passed to the parser.
                        val string: String = data.string()
                        CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // Recorded only after the reply parses as success, so a failed
                                // send leaves submit blocked.
                                codeSentTo = phone
                                val tvGetCode: TextView = findViewById(R.id.tvGetCode)
                                val tickColor: Int = resources.getColor(R.color.color_DDA76B)
                                val finishColor: Int = resources.getColor(R.color.color_DDA76B)
                                // Built with 60000 and 1000, the code button and the same color
                                // for both color arguments.
                                timeUtil = RegisterMessageCodeTimeUtil(
                                    60000,
                                    1000,
                                    tvGetCode,
                                    tickColor,
                                    finishColor
                                )
                                timeUtil!!.start()
                            }
                        })
                    }
                })
        )
    }

    /**
     * Sends the phone, password and code as one map under the keys the server reads.
     */
    private fun register(phone: String, password: String, code: String) {
        val map: MutableMap<String, Any> = HashMap()
        map["phoneNumber"] = phone
        map["password"] = password
        map["code"] = code
        mCompositeSubscription!!.add(
            retrofitService!!.register(map)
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
                        val string: String = data.string()
                        CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // The launching screen receives the registered number under the
                                // "phone" extra with RESULT_OK.
                                setResult(RESULT_OK, Intent().putExtra("phone", phone))
                                finish()
                            }
                        })
                    }
                })
        )
    }

    /**
     * true means the field is masked; both fields start masked and each flag belongs to one
     * password field.
     */
    private var isCloseYanPass: Boolean = true
    private var isCloseYanPassTwo: Boolean = true

    override fun onDestroy() {
        super.onDestroy()
        // Safe call because the timer exists only if a code send succeeded while this screen was
        // open.
        timeUtil?.cancel()
    }
}
