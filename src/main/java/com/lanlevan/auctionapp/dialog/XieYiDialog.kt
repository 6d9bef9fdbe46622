/*
 * Agreement dialog at 80% width that shows a XieYiM.DataBean, with its name as the title and its
 * HTML content in a WebView. setUiBeforShow fills in the title and the page, then wires the two
 * buttons. Both buttons dismiss and then report to the listener from setOnDialogClickListener:
 * false for tvLeft and true for tvRight. setTitleText and setRightText write straight into the
 * inflated layout, so they work before show. A title set by the caller is replaced when
 * setUiBeforShow applies the bean's name.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.flyco.dialog.widget.base.BaseDialog
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.bean.XieYiM
import com.lanlevan.auctionapp.view.clickDelay

class XieYiDialog(context: Context,xieYiM:XieYiM.DataBean) : BaseDialog<XieYiDialog>(context) {
    var xieYiM=xieYiM
    private val customView: View = LayoutInflater.from(context).inflate(R.layout.dialog_xieyi, null)
    private var onDialogClickListener: OnDialogClickListener? = null

    override fun onCreateView(): View {
        widthScale(0.8f)
        return customView
    }

    interface OnDialogClickListener {
        fun onClick(isAgree: Boolean)
    }

    fun setOnDialogClickListener(onDialogClickListener: OnDialogClickListener): XieYiDialog {
        this.onDialogClickListener = onDialogClickListener
        return this
    }

    fun setTitleText(text: String): XieYiDialog {
        customView.findViewById<TextView>(R.id.tvTitle).text = text
        return this
    }

    fun setRightText(text: String): XieYiDialog {
        customView.findViewById<TextView>(R.id.tvRight).text = text
        return this
    }

    override fun setUiBeforShow() {
        // A null name gives an empty title instead of failing.
        setTitleText(xieYiM.name?:"")
        //替换一下文字
        if (xieYiM.name=="隐私协议"){
            setTitleText("服务条款和隐私政策提示")
        }


        var webView = customView.findViewById<WebView>(com.umeng.R.id.webView)
        // The cache is cleared before every load. The content is then loaded as a string with a
        // null base URL, so relative links and image paths in it have no base to resolve against.
        webView.clearCache(true)

        webView.loadDataWithBaseURL(null,  getHtmlData(xieYiM.content?:""), "text/html", "utf-8", null)

        var tvLeft = customView.findViewById<View>(R.id.tvLeft)
        tvLeft.clickDelay {
            dismiss()
            // Dismissal happens even without a listener; only the report is skipped.
            if (onDialogClickListener != null)
                onDialogClickListener!!.onClick(false)

        }

        var tvRight = customView.findViewById<View>(R.id.tvRight)
        tvRight.clickDelay {

            dismiss()
            if (onDialogClickListener != null)
                onDialogClickListener!!.onClick(true)
        }

    }

    /**
     * 将html的body内容经过web渲染为完整的html
     *
     * param bodyHTML 带渲染的内容
     * return 经过包装的HTML
     */
    private fun getHtmlData(bodyHTML: String): String {
        // Wraps the body in a full page with a device-width, non-zoomable viewport and a style
        // that stretches every img to the full width with proportional height. Large images
        // therefore fit the narrow dialog instead of forcing sideways scrolling.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:100%; height:auto;}</style></head><body>$bodyHTML</body></html>"
    }


}
