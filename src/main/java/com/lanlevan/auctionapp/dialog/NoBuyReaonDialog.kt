/*
 * Bottom sheet that makes the user pick one of two reason options from its layout and hands the
 * chosen option's text to a listener when they commit. Tapping an option stores its label in a
 * field, and the commit handler reads that field. The listener is read only at commit time, so it
 * can be attached with setOnClick at any point before then.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.flyco.dialog.widget.base.BottomBaseDialog
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

class NoBuyReaonDialog(context: Context) : BottomBaseDialog<NoBuyReaonDialog>(context) {
    private var onClickLister: OnClickLister? = null


    private val customView =
        LayoutInflater.from(context).inflate(R.layout.dialog_nobuy_reaon, null)

    /**
     * Holds the label text of the last tapped option; it stays empty until an option is tapped,
     * and the commit handler treats empty as no choice.
     */
    private var reason: String = ""
    fun setOnClick(onClickLister: OnClickLister): NoBuyReaonDialog {
        this.onClickLister = onClickLister
        return this
    }

    override fun setUiBeforShow() {
        val tvCommit = customView.findViewById<View>(R.id.tvCommit)
        tvCommit.clickDelay {
            // Blocks submission while nothing is chosen: it shows a short toast and returns
            // without calling the listener, and the dialog stays open.
            if (reason == "") {
                CommonTools.toastShort("请选择申请原因")
                return@clickDelay
            }
            // The listener gets the reason before the dialog closes; with no listener set, commit
            // still dismisses.
            onClickLister?.onClick(reason)
            dismiss()
        }
        val tvOne = customView.findViewById<TextView>(R.id.tvOne)
        val tvTwo = customView.findViewById<TextView>(R.id.tvTwo)
        // The two taps keep the choice exclusive: each marks its own view selected and clears the
        // other, so at most one option looks chosen.
        tvOne.clickDelay {
            reason = tvOne.text.toString()
            tvOne.isSelected = true
            tvTwo.isSelected = false
        }
        tvTwo.clickDelay {
            reason = tvTwo.text.toString()
            tvTwo.isSelected = true
            tvOne.isSelected = false
        }
    }

    override fun onCreateView(): View {
        return customView
    }

    interface OnClickLister {
        fun onClick(
            reason: String
        )
    }
}
