/*
 * Bottom sheet that offers two ways to pass on the fixed share link from Constans. It can send the
 * link through WxShareUtils.shareWeb with the app id and a fixed title and description, or copy
 * the link to the system clipboard. Both actions, and the cancel view, end by dismissing the
 * sheet. All click handling is wired in setUiBeforShow, on the layout that onCreateView returns.
 */
package com.lanlevan.auctionapp.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.flyco.dialog.widget.base.BottomBaseDialog
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import com.lanlevan.auctionapp.wxapi.WxShareUtils

class ShareDialog(context: Context) : BottomBaseDialog<ShareDialog>(context) {

    /**
     * Inflated once per dialog with no parent, so onCreateView hands back this same view tree for
     * the dialog's whole life.
     */
    private val customView: View =
        LayoutInflater.from(context).inflate(R.layout.dialog_share, null)
    /**
     * Held as a field so the click lambdas can reach a context for sharing and for looking up the
     * clipboard service.
     */
    private var myContext: Context = context

    override fun onCreateView(): View {
        return customView

    }

    override fun setUiBeforShow() {
        val tvCancel = customView.findViewById<View>(R.id.tvCancel)
        tvCancel.clickDelay {
            dismiss()
        }
        val tvShareWx = customView.findViewById<TextView>(R.id.tvShareWx)
        val tvShareLink = customView.findViewById<TextView>(R.id.tvShareLink)
        tvShareWx.clickDelay {
            WxShareUtils.shareWeb(
                myContext,
                Constans.wxAppId,
                Constans.shareLink,
                "样品商城",
                "威士忌拍卖，就来样品商城"
            )
            dismiss()
        }
        tvShareLink.clickDelay {
            val clipboard = myContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip carries only the share link; the label is a description for the clipboard
            // and is not what gets pasted.
            val clip: ClipData = ClipData.newPlainText("Label", Constans.shareLink)
            clipboard.setPrimaryClip(clip)
            CommonTools.toastShort("已复制到粘贴板")
            dismiss()
        }

    }

}
