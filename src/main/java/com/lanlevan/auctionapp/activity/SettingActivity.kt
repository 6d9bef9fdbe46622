/*
 * Shows the account settings screen and wires each row to an action: changing phone, login
 * password or payment password, addresses, agreement pages, complaints, upgrade check, account
 * deletion and logout. onCreate parses the cached user JSON into userBean and then registers click
 * handlers through clickDelay. The phone-change result is written back to both the label and the
 * cached JSON, so later reads of Constans.userInfo see the new number. Logout and deletion both
 * remove the push alias, open the password login screen and finish this activity.
 */
package com.lanlevan.auctionapp.activity

import android.content.Intent
import android.os.Bundle

import cn.jpush.android.api.JPushInterface

import com.blankj.utilcode.util.AppUtils
import com.google.gson.Gson
import com.tencent.bugly.beta.Beta
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.user.ChangePassActivity
import com.lanlevan.auctionapp.activity.user.ChangePhoneActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.activity.user.SetOrChangePayPassActivity
import com.lanlevan.auctionapp.activity.user.UserAddressActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.startActivityForResult
import com.lanlevan.auctionapp.view.clickDelay

import kotlinx.android.synthetic.main.activity_setting.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SettingActivity : BaseActivity() {
    /**
     * Assigned in onCreate before any click handler is registered, so handlers can read it safely;
     * it is a parsed copy of Constans.userInfo, not a live view.
     */
    lateinit var userBean: LoginResultM.DataBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        clickDelay(iv_back_title){
            finish()
        }
        tv_title_title.text = "设置"
        // The version label shows the installed version name prefixed with "v", e.g. "v1.2.0".
        tvBanBenHao.text = "v"+AppUtils.getAppVersionName()
        userBean = Gson().fromJson(Constans.userInfo, LoginResultM.DataBean::class.java)
        tvUserPhone.text = userBean.phoneNumber
        clickDelay(tvUserPhone){
            MyBaseDialog(this@SettingActivity)
                .setTitleText("更换绑定的手机号")
                .setMessageText("当前绑定的手机号为${userBean.phoneNumber}")
                .setRightText("更换").setOnDialogClickListener(
                    object : MyBaseDialog.OnDialogClickListener {
                        override fun onClick() {
                            // The result callback gets the returned Intent, which may be null, for
                            // instance when the user backs out; the null check skips the update in
                            // that case.
                            startActivityForResult(Intent(
                                this@SettingActivity,
                                ChangePhoneActivity::class.java
                            ), true) { data ->
                                if (data != null) {
                                    tvUserPhone.text = data.getStringExtra("phone")
                                    // The model is updated as well as the label, so the dialog
                                    // message built on the next tap shows the new number.
                                    userBean.phoneNumber = data.getStringExtra("phone")
                                    // Re-serialising userBean keeps the shared cached JSON in step
                                    // with the change; without this, the old number would come
                                    // back the next time userInfo is parsed.
                                    Constans.userInfo = Gson().toJson(userBean)

                                }
                            }

                        }
                    }).show()

        }
        clickDelay(tvBanBenHao) {
            // Manual upgrade check through the Bugly Beta SDK, started by the user tapping the
            // version label.
            Beta.checkUpgrade(true, false)
        }

        clickDelay(tvChangePass) {
            startActivityForResult(Intent(
                this@SettingActivity,
                ChangePassActivity::class.java
            ), true) { data ->
                if (data != null) {
                    // The toast is shown only when the password screen returns a non-null result
                    // Intent.
                    CommonTools.toastShort("密码修改成功！")
                }
            }
        }
        clickDelay(tvChangePayPass){
            startActivity(
                Intent(this@SettingActivity, SetOrChangePayPassActivity::class.java)
                    .putExtra("title", "修改支付密码")
            )
        }
        clickDelay(tvMyAddress){
            startActivity(
                Intent(this@SettingActivity, UserAddressActivity::class.java)
            )
        }
        // The second argument selects which document XieYiActivity loads; the third is its title.
        clickDelay(tvAboutMe){XieYiActivity.openMain(this@SettingActivity, "4", "关于我们")

        }
        clickDelay(tvXieYiOfYinSi){
            XieYiActivity.openMain(this@SettingActivity, "2", "隐私协议")
        }
        clickDelay(tvXieYiOfUser){
            XieYiActivity.openMain(this@SettingActivity, "1", "用户协议")
        }
        clickDelay(tvTouShu){
            startActivity(Intent(this@SettingActivity, TouShuActivity::class.java))
        }
        clickDelay(tvZhuXiao){
            MyBaseDialog(this@SettingActivity)
                .setTitleText("注销账号")
                .setMessageText("确定要注销当前帐号？")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        deleteUser()
                    }
                }).show()
        }
        clickDelay(tvLogout){
            MyBaseDialog(this@SettingActivity)
                .setTitleText("退出登录")
                .setMessageText("退出后，将不能同步相关信息，确认退出吗？")
                .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        // The alias is deleted before leaving so this device stops receiving
                        // pushes for the user; the current time, truncated to Int, serves as the
                        // request sequence number.
                        JPushInterface.deleteAlias(
                            this@SettingActivity,
                            System.currentTimeMillis().toInt()
                        )
                        startActivity(Intent(this@SettingActivity, LoginByPassActivity::class.java))
                        // Finishing after starting the login screen removes settings from the back
                        // stack, so Back does not return to it.
                        finish()
                    }
                })
                .show()
        }
    }


    /**
     * 删除用户
     */
    fun deleteUser(){
        // The request body holds only the current user's id, taken from Constans.
        val parms: MutableMap<String, Any> = HashMap()
        parms["userId"] = Constans.userId
        // The subscription is added to the activity's composite; the request runs on the IO
        // scheduler and its callbacks are delivered on the main thread.
        mCompositeSubscription!!.add(
            retrofitService!!.deleteUser(parms)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                        // The progress dialog is cancelled on completion as well as on error, so
                        // it is dismissed whichever way the request ends.
                        cancelProgressDialog()

                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                        CommonTools.toastShort("注销失败")
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body is read once into a string, because an OkHttp ResponseBody can
                        // be consumed only a single time.
                        val jsonS = data.string()
                        // Only the success callback is overridden, so any other parse outcome is
                        // left to CommonTools.
                        CommonTools.parsingReturnData(jsonS,
                            object : CommonTools.OnParsingReturnListener{
                                override fun onParsingSuccess() {
                                   CommonTools.toastShort("注销成功")
                                    // Mirrors the logout path: the push alias is removed, the
                                    // login screen is opened and this screen finishes.
                                    JPushInterface.deleteAlias(
                                        this@SettingActivity,
                                        System.currentTimeMillis().toInt()
                                    )
                                    startActivity(
                                        Intent(
                                            this@SettingActivity,
                                            LoginByPassActivity::class.java
                                        )
                                    )
                                    finish()
                                }
                            })



                    }
                })
        )
    }
}
