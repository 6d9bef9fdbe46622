/*
 * Lets the logged-in user change their password. On submit, the old password, the new password and
 * its repeat must all be non-empty and the two new entries must match before any request is sent.
 * The request carries the old and new passwords together with the user id from Constans. On a
 * parsed success, the new password goes back to the caller as the "pass" extra with RESULT_OK, and
 * the screen closes.
 */
package com.lanlevan.auctionapp.activity.user

import android.content.Intent
import android.os.Bundle
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.CommonTools.Companion.parsingReturnData
import com.lanlevan.auctionapp.util.CommonTools.Companion.toastShort
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_change_pass.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ChangePassActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pass)

        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text = "修改密码"

        tvCommit.clickDelay {
            val passOld = etPassOld.text.toString()
            if(passOld.isEmpty()){
                toastShort("请输入原密码")
                return@clickDelay
            }
            val passNew = etPassNew.text.toString()
            if(passNew.isEmpty()){
                toastShort("请输入新密码")
                return@clickDelay
            }
            val passNewT = etPassNewTwo.text.toString()
            if(passNewT.isEmpty()){
                toastShort("请再次输入新密码")
                return@clickDelay
            }
            // The match is checked only after all three fields are non-empty, so a blank field
            // gets its own message before any mismatch message.
            if (passNew != passNewT) {
                toastShort("两次输入的新密码不一致")
                return@clickDelay
            }
            changePassword(passOld, passNew)

        }

    }

    private fun changePassword(passOld: String, pass: String) {
        val map = HashMap<String, Any>()
        map["oldPassword"] = passOld
        map["password"] = pass
        map["userId"] = Constans.userId
        // The request runs on the io scheduler and its callbacks on the main thread. The
        // subscription is kept in mCompositeSubscription alongside the activity's others.
        mCompositeSubscription!!.add(
                retrofitService!!.changePassword(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ResponseBody> {
                            override fun onCompleted() {
                                cancelProgressDialog()
                            }

                            // A failure only logs the error and dismisses the dialog. No result is
                            // set, so the screen stays open for another try.
                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                cancelProgressDialog()
                            }

                            override fun onNext(responseBody: ResponseBody) {
                                val data = responseBody.string()
                                parsingReturnData(data,object :CommonTools.OnParsingReturnListener{
                                    override fun onParsingSuccess() {
                                        // A caller that receives RESULT_OK reads the new password
                                        // under the "pass" key. If the screen is closed any other
                                        // way, for example with the back button, no result is set
                                        // here.
                                        setResult(RESULT_OK,Intent().putExtra("pass", pass))
                                        finish()
                                    }

                                })
                            }
                        })
        )
    }
}
