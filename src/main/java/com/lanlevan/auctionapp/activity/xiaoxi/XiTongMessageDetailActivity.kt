/*
 * Shows a notice's title and content from the intent extras "title" and "content", then sends
 * readMessage with the user id and the "messageId" extra. Only when the server's answer parses as
 * success is the result set to RESULT_OK, which the caller receives once this screen finishes. A
 * failed or erroring request leaves the result unset.
 */
package com.lanlevan.auctionapp.activity.xiaoxi

import android.os.Bundle
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_xi_tong_message_detail.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * One system notice: its title and its content (HTML). Opening it marks it read; the list is told
 * so when this screen closes.
 */
class XiTongMessageDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xi_tong_message_detail)
        iv_back_title.clickDelay { finish() }
        tv_title_title.text = "消息详情"
        tvTitle.text = intent.getStringExtra("title") ?: ""
        // The content is wrapped in an html body and loaded with a null base URL, so relative
        // links in it have nothing to resolve against. A missing extra gives an empty page.
        webView.loadDataWithBaseURL(null, "<html><body>${intent.getStringExtra("content") ?: ""}</body></html>", "text/html", "utf-8", null)
        readMessage()
    }

    private fun readMessage() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["messageId"] = intent.getStringExtra("messageId") ?: ""
        // The request runs on the io scheduler, its answer is handled on the main thread, and the
        // subscription is added to the base activity's mCompositeSubscription.
        mCompositeSubscription!!.add(retrofitService!!.readMessage(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {}

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    CommonTools.parsingReturnData(data.string(), object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            setResult(RESULT_OK)
                        }
                    })
                }
            }))
    }
}
