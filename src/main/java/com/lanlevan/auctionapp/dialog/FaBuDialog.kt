/*
 * Full-screen, undimmed chooser that reports the tapped option as an int through OnClickLister:
 * tvFaBuDongTai gives 0 and tvFaBuHuaTi gives 1, while ivClose only dismisses. setOnClick returns
 * the dialog so it can be chained before show.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.flyco.dialog.widget.base.BaseDialog
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.view.clickDelay

class FaBuDialog(context: Context) :
    BaseDialog<FaBuDialog>(context) {

    private val customView: View =
        LayoutInflater.from(context).inflate(R.layout.dialog_fabu, null)

    interface OnClickLister {
        fun onClick(type: Int)
    }

    /**
     * Stays null unless setOnClick is called. The option taps then only close the dialog.
     */
    private var onClickLister:OnClickLister? =null
    fun setOnClick(onClickLister: OnClickLister): FaBuDialog {
        this.onClickLister  = onClickLister
        return this
    }

    override fun onCreateView(): View {
        widthScale(1f)
        heightScale(1f)
        dimEnabled(false)
        return customView
    }

    override fun setUiBeforShow() {


        customView.findViewById<ImageView>(R.id.ivClose).clickDelay {
            dismiss()
        }

        // Dismisses before the callback, so anything the listener opens follows this dialog's
        // close.
        customView.findViewById<View>(R.id.tvFaBuDongTai).clickDelay {
            dismiss()
            onClickLister?.onClick(0)
        }

        customView.findViewById<ImageView>(R.id.tvFaBuHuaTi).clickDelay {
            dismiss()
            onClickLister?.onClick(1)
        }

    }
}
