/*
 * Password login screen: on creation it clears the stored user id and user info, and on submit it
 * checks the agreement toggle, phone and password before posting them to the password login
 * service. The request runs on an IO thread and its response is handled on the main thread, where
 * CommonTools.parsingReturnData decides success before the body is parsed as LoginResultM. On
 * success the user id and the user serialized as JSON go into Constans, a push alias is set to the
 * phone number, and MainActivity starts while this screen finishes. Closing, back and a successful
 * login all lead to MainActivity.
 */
package com.lanlevan.auctionapp.activity.user

import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.MainActivity
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.XieYiActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.startActivityForResult
import com.lanlevan.auctionapp.view.AsteriskPasswordTransformationMethod
import com.lanlevan.auctionapp.view.clickDelay
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_login_by_pass.*
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import okhttp3.ResponseBody

class LoginByPassActivity : BaseActivity() {

    /**
     * True while the password is masked; it starts true, so the first tap on ivPass unmasks.
     */
    private var isCloseYanPass = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_by_pass)

        // Wiping the stored login here means that leaving this screen without logging in leaves no
        // user id behind.
        Constans.userId = ""
        Constans.userInfo = ""

        iv_back.setImageResource(R.mipmap.icon_close)
        iv_back_title.clickDelay {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        tvTongYi.clickDelay {
            // The selected state of tvTongYi is the only record of agreement, and submit reads it.
            tvTongYi.isSelected = !tvTongYi.isSelected
        }

        tvXieYiOfUser.clickDelay {
            XieYiActivity.openMain(this, "1", "用户协议")
        }
        tvXieYiOfYinSi.clickDelay {
            XieYiActivity.openMain(this, "2", "隐私协议")
        }

        tvLoginByPhone.clickDelay {
            startActivity(Intent(this, LoginByPhoneActivity::class.java))
        }

        tvGoRegister.clickDelay {
            // A null result intent, such as when registration returns no data, leaves the phone
            // field as it was.
            startActivityForResult(Intent(this, RegisterActivity::class.java), true) { intent ->
                if (null != intent) {
                    etUserPhone.setText(intent.getStringExtra("phone"))
                }
            }
        }

        ivPass.clickDelay {
            // The flag flips before the branch, so the icon and transformation set below match the
            // new state.
            isCloseYanPass = !isCloseYanPass
            if (isCloseYanPass) {
                ivPass.setImageResource(R.mipmap.icon_biyan)
                etPass.transformationMethod = AsteriskPasswordTransformationMethod()
            } else {
                ivPass.setImageResource(R.mipmap.icon_zhengyan)
                etPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
        }

        tvCommit.clickDelay {
            if (!tvTongYi.isSelected) {
                CommonTools.toastShort("请阅读并同意相关协议！")
                return@clickDelay
            }
            //手机号
            val phone = etUserPhone.text.toString()
            if (phone.isEmpty()) {
                CommonTools.toastShort("请输入注册手机号！")
                return@clickDelay
            }
            //密码
            val pass = etPass.text.toString()
            // Only a minimum length is enforced here, so "12345" is rejected while "123456"
            // passes.
            if (pass.isEmpty() || pass.length < 6) {
                CommonTools.toastShort("请设置6-20位登录密码！")
                return@clickDelay
            }

            passwordLogin(phone, pass)
        }
    }

    private fun passwordLogin(phone: String, password: String) {
        val param = HashMap<String, Any>()
        param["phoneNumber"] = phone
        param["password"] = password

        // The subscription is added to mCompositeSubscription, which is assumed non-null at this
        // point along with retrofitService.
        mCompositeSubscription!!.add(retrofitService!!.passwordLogin(param)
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
                    // The body is read into a string once so the same text can feed both the
                    // status check and the Gson parse.
                    val string = data.string()
                    CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // If data is null the let block is skipped, so nothing is stored and
                            // the screen stays open.
                            Gson().fromJson(string, LoginResultM::class.java).data?.let {
                                Constans.userId = it.id ?: ""
                                Constans.userInfo = Gson().toJson(it)
                                // The current time, truncated to Int, is passed as the sequence
                                // number of the alias call.
                                JPushInterface.setAlias(this@LoginByPassActivity, System.currentTimeMillis().toInt(), it.phoneNumber)
                                startActivity(Intent(this@LoginByPassActivity, MainActivity::class.java))
                                finish()
                            }
                        }
                    })
                }
            }))
    }

    override fun onBackPressed() {
        // Default back handling runs first, and MainActivity is then opened in place of this
        // screen.
        super.onBackPressed()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
