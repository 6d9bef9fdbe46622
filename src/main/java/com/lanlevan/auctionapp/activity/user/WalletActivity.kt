/*
 * Shows the user's wallet balance and opens the top-up, withdrawal and transaction-history
 * screens. On each onResume it asks the server for the user's record by Constans.userId. The
 * request runs on an IO thread, and its result is delivered on the main thread. On a successful
 * reply the user object is written back to Constans.userInfo as JSON, which the profile screen
 * reads, and the balance labels are filled. Because the query repeats on every resume, the balance
 * is fetched again after returning from a top-up or withdrawal screen.
 */
package com.lanlevan.auctionapp.activity.user

import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.startActivityForResult
import com.lanlevan.auctionapp.view.clickDelay

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_wallet.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class WalletActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        setStatusBar(resources.getColor(R.color.color_touming),true,false)

        clickDelay(ivBack){
            finish()
        }

        clickDelay(tvChongZhi){
            startActivityForResult(Intent(this, ChongZhiActivity::class.java),true){}
        }

        clickDelay(tvTiXian){
            startActivityForResult(Intent(this, TiXianActivity::class.java),true){}
        }

        clickDelay(tvLookDetail){
            startActivityForResult(Intent(this, LiuShuiActivity::class.java),true){}
        }


    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, not only at creation, so the balance reflects
        // changes made in the screens opened from here.
        selectPmUserById()
    }

    /**
     * 查询个人信息
     */
    private fun selectPmUserById() {
        val map = HashMap<String,Any>()
        map["userId"] = Constans.userId

        // Both fields are dereferenced with !!, so BaseActivity must have set them before onResume
        // runs.
        mCompositeSubscription!!.add(
            retrofitService!!.selectPmUserById(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    // The dialog is dismissed on both completion and error, so it is cleared
                    // whichever way the call ends.
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        // An OkHttp body can be read only once, so the text is kept and used for
                        // both the status check and the full parse.
                        val string = data.string()
                        CommonTools.parsingReturnData(string,object : CommonTools.OnParsingReturnListener{
                            override fun onParsingSuccess() {

                                val userBean = Gson().fromJson(string, LoginResultM::class.java).data

                                userBean?.let {
                                    // Overwrites the cached user JSON so other screens, such as
                                    // the profile page, read the fresh balance and details.
                                    Constans.userInfo = Gson().toJson(userBean)

                                    tvTotalMoney.text = it.balance.toString()
                                    tvTiXianMoney.text = "当前可提现金额:" + it.balance + "元"

                                }
                            }
                        })

                    }
                }))

    }
}
