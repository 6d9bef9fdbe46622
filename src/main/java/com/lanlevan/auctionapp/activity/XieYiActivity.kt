/*
 * Shows an agreement text fetched from the server inside a WebView. openMain starts the screen
 * with a "type" extra, used as the protocol id in the request, and a "title" extra, shown in the
 * title bar. onCreate sets up the WebView before getAgreementInfo requests the content. A
 * successful reply is wrapped by getHtmlData and loaded as HTML. The lifecycle overrides pause,
 * resume and destroy the same WebView alongside the activity.
 */
package com.lanlevan.auctionapp.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.XieYiM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * @Description 协议界面
 */
class XieYiActivity : BaseActivity() {

    companion object {
        /**
         * Callers pass the protocol id as type and the title text; both travel as string extras
         * read back in onCreate and getAgreementInfo.
         */
        fun openMain(context: Context, type: String, title: String) {
            val intent = Intent(context, XieYiActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("title", title)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xie_yi)

        //返回
        clickDelay(findViewById<LinearLayout>(R.id.iv_back_title)) {
            finish()
        }
        //标题
        findViewById<TextView>(R.id.tv_title_title).text = intent.getStringExtra("title") ?: ""

        initWebView()

        getAgreementInfo()

    }

    /**
     * 初始化WebView
     */
    private fun initWebView() {
        // JavaScript and DOM storage are turned on, local file access and form saving are turned
        // off, and wide viewport with overview mode fits the page to the screen width.
        val webSettings = findViewById<WebView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.allowFileAccess = false
        webSettings.saveFormData = false
        webSettings.domStorageEnabled = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // Transparent, so the layout background shows through.
        findViewById<WebView>(R.id.webView).setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * 获取内容
     */
    private fun getAgreementInfo() {
        val map: MutableMap<String, Any> = mutableMapOf()
        map["id"] = intent.getStringExtra("type") ?: ""
        mCompositeSubscription!!.add(
            retrofitService!!.selectPmProtocolById(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    // This screen shows no progress dialog, so completion needs no cleanup, and an
                    // error only prints its stack trace and loads nothing.
                    override fun onCompleted() {}
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(t: ResponseBody) {
                        val string = t.string()
                        CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val data = Gson().fromJson(string, XieYiM::class.java).data
                                // A reply without data loads nothing; a null content is loaded as
                                // an empty body.
                                if (data != null) {
                                    // Clears the WebView cache, including files on disk, before
                                    // the new HTML is loaded.
                                    findViewById<WebView>(R.id.webView).clearCache(true)
                                    val html = getHtmlData(data.content ?: "")
                                    // With null base and history URLs the string itself is loaded
                                    // as text/html in UTF-8.
                                    findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
                                        null,
                                        html,
                                        "text/html",
                                        "utf-8",
                                        null
                                    )
                                }
                            }

                        })
                    }
                })
        )
    }

    /**
     * Wraps the fragment in a full document. The viewport meta sets the width to the device and
     * disables zoom, and the style makes every img fill the width with proportional height, so a
     * 1200px wide image scales down to the screen width.
     */
    fun getHtmlData(bodyHTML: String): String {
        val head =
            "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:100%; height:auto;}</style></head>"
        return "<html>$head<body>$bodyHTML</body></html>"
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.webView).onPause()
        // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
        // one; resumeTimers in onResume undoes it.
        findViewById<WebView>(R.id.webView).pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.webView).onResume()
        findViewById<WebView>(R.id.webView).resumeTimers()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<WebView>(R.id.webView).destroy()
    }
}
