/*
 * Shows remark in tvRemark with a single ivCommit button that dismisses the dialog and then
 * notifies the OnDialogClickListener registered through setOnDialogClickListener, which returns
 * the dialog for chaining.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.flyco.dialog.widget.base.BaseDialog
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.view.clickDelay

class LiuPaiDialog(context: Context, var remark: String) : BaseDialog<LiuPaiDialog>(context) {

    private val customView: View =
        LayoutInflater.from(context).inflate(R.layout.dialog_liupai, null)

    interface OnDialogClickListener {
        fun onClick()
    }

    /**
     * Stays null unless set. ivCommit then only dismisses.
     */
    private var onDialogClickListener: OnDialogClickListener? = null

    fun setOnDialogClickListener(onDialogClickListener: OnDialogClickListener): LiuPaiDialog {
        this.onDialogClickListener = onDialogClickListener
        return this
    }

    override fun onCreateView(): View {
        return customView
    }

    override fun setUiBeforShow() {
        customView.findViewById<ImageView>(R.id.ivCommit).clickDelay {
            dismiss()
            onDialogClickListener?.onClick()
        }
        // remark is read when this method runs, so a new value assigned before showing takes
        // effect.
        customView.findViewById<TextView>(R.id.tvRemark).text = remark
    }
}
