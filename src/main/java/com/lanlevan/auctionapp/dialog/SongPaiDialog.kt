/*
 * Full-screen, undimmed dialog offering two publish choices and a close view. Each choice
 * dismisses first and then reports a code to the listener from setOnClick: 1 for tvFaBuDongTai, 2
 * for tvFaBuHuaTi. Closing reports nothing.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.flyco.dialog.widget.base.BaseDialog
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.view.clickDelay

class SongPaiDialog(context: Context) : BaseDialog<SongPaiDialog>(context) {

    private val customView: View =
        LayoutInflater.from(context).inflate(R.layout.dialog_songpai, null)
    private var onClickLister: OnClickLister? = null

    override fun onCreateView(): View {
        // Scales of 1 make the dialog fill the whole width and height, and with dimming off
        // nothing behind it is darkened.
        widthScale(1f)
        heightScale(1f)
        dimEnabled(false)
        return customView
    }

    fun setOnClick(onClickLister: OnClickLister): SongPaiDialog {
        this.onClickLister = onClickLister
        return this
    }

    override fun setUiBeforShow() {
        val ivClose = customView.findViewById<View>(R.id.ivClose)
        ivClose.clickDelay {
            dismiss()
        }

        val tvFaBuDongTai = customView.findViewById<View>(R.id.tvFaBuDongTai)
        tvFaBuDongTai.clickDelay {
            dismiss()
            onClickLister?.onClick(1)

        }

        val tvFaBuHuaTi = customView.findViewById<View>(R.id.tvFaBuHuaTi)
        tvFaBuHuaTi.clickDelay {
            dismiss()
            onClickLister?.onClick(2)
        }

    }

    interface OnClickLister {
        fun onClick(type: Int)
    }
}
