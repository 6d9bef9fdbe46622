/*
 * Collects a complaint or suggestion from a text field and posts it to the server. onCreate wires
 * the back button, the title, a live character counter and the submit button. Submit reads the
 * text and, if it is not empty, hands it to feedback. feedback sends the text with Constans.userId
 * through retrofitService on an IO thread and handles the reply on the main thread. The screen
 * closes only once the reply parses as a success.
 */
package com.lanlevan.auctionapp.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * @des 投诉建议界面
 */
class TouShuActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tou_shu)

        //返回
        clickDelay(findViewById<LinearLayout>(R.id.iv_back_title)) {
            finish()
        }
        //标题
        findViewById<TextView>(R.id.tv_title_title).text = "投诉建议"

        findViewById<EditText>(R.id.etContent).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

            // Recomputes the counter from the whole text after every edit, so typing 12 characters
            // shows "12/200"; the counter only displays the length.
            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.tvContentNumber).text = "${s.toString().length}/200"
            }

        })
        //提交
        clickDelay(findViewById<TextView>(R.id.tvCommit)) {
            var content = findViewById<EditText>(R.id.etContent).text.toString()
            // Only zero-length text is rejected, so a text of just spaces passes and is sent.
            if (content.isEmpty()) {
                ToastUtils.showShort("请输入您的意见或建议！")
                return@clickDelay
            }
            feedback(content)
        }
    }

    /**
     * 投诉建议
     */
    private fun feedback(content: String) {
        val map: MutableMap<String, Any> = mutableMapOf()
        map["content"] = content
        // Constans.userId is read when the request is built, not when the screen opens.
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.feedback(map)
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

                    override fun onNext(t: ResponseBody) {
                        // The body is read into a string once, because a ResponseBody can be
                        // consumed only once, and that same string is handed to the parser.
                        val string = t.string()
                        CommonTools.parsingReturnData(
                            string,
                            object : CommonTools.OnParsingReturnListener {
                                // Runs only when CommonTools.parsingReturnData calls back with
                                // success; finish is called only here, so otherwise the screen
                                // stays open with the text kept.
                                override fun onParsingSuccess() {
                                    CommonTools.toastShort("提交成功")
                                    finish()
                                }

                            })
                    }

                })
        )
    }
}
