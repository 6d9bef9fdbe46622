/*
 * Shows one bank card from bean in a dialog 85% of the screen wide and copies its card number to
 * the clipboard on tap. onCreateView supplies the inflated layout, and setUiBeforShow fills the
 * text fields from bean and attaches the click handlers.
 */
package com.lanlevan.auctionapp.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.flyco.dialog.widget.base.BaseDialog
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.bean.BackCardM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

class BankInfoDialog(context: Context, var bean: BackCardM.DataBean) :
    BaseDialog<BankInfoDialog>(context) {

    private val customView: View =
        LayoutInflater.from(context).inflate(R.layout.dialog_bank_info, null)

    /**
     * Keeps the constructor context so the card-number click handler can look up the clipboard
     * service.
     */
    private val myContext: Context = context

    override fun onCreateView(): View {
        widthScale(0.85f)
        return customView
    }

    override fun setUiBeforShow() {
        customView.findViewById<ImageView>(R.id.ivClose).clickDelay {
            dismiss()
        }
        // bean is read when this method runs, so assigning a new bean before the dialog shows
        // changes what is displayed.
        customView.findViewById<TextView>(R.id.tvKaiHuHang).text = bean.bankName
        customView.findViewById<TextView>(R.id.tvKaiHuMing).text = bean.accountName
        customView.findViewById<TextView>(R.id.tvCardNumber).text = bean.cardNumber
        // The clipboard gets the card number after a fixed prefix, not the bare number. A toast
        // confirms the copy.
        customView.findViewById<TextView>(R.id.tvCardNumber).clickDelay {
            val myClipboard = myContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val myClip = ClipData.newPlainText("Label", "银行卡号：${bean.cardNumber}")
            myClipboard.setPrimaryClip(myClip)
            CommonTools.toastShort("已复制到粘贴板")
        }

    }
}
