package com.lanlevan.auctionapp.activity.xiaoxi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_xiao_xi_main.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 消息中心: the three kinds of messages, each with its unread count, refreshed on every return.
 */
class XiaoXIMainActivity : BaseActivity() {

    private class UnReadM {
        var data: Counts? = null

        class Counts {
            var xiTong = 0
            var pingLun = 0
            var zan = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xiao_xi_main)
        iv_back_title.clickDelay { finish() }
        tv_title_title.text = "消息"
        llXiTong.clickDelay { startActivity(Intent(this, XiTongMessageActivity::class.java)) }
        llPingLun.clickDelay { startActivity(Intent(this, PingLunMessageActivity::class.java)) }
        llZan.clickDelay { startActivity(Intent(this, ZanMessageActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        countUserUnRead()
    }

    private fun countUserUnRead() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(retrofitService!!.countUserUnRead(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {}

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val counts = Gson().fromJson(s, UnReadM::class.java).data ?: return
                            showCount(tvXiTongNum, counts.xiTong)
                            showCount(tvPingLunNum, counts.pingLun)
                            showCount(tvZanNum, counts.zan)
                        }
                    })
                }
            }))
    }

    private fun showCount(badge: TextView, count: Int) {
        badge.text = if (count > 99) "99+" else count.toString()
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}
