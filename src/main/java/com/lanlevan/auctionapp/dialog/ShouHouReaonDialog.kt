/*
 * Bottom sheet where the user picks one of three reasons, shown as text views, and submits it.
 * Tapping an option copies its displayed text into reason, marks that view selected and clears the
 * other two, so at most one looks chosen. The submit view refuses with a toast while reason is
 * still empty. Otherwise it hands the text to the listener set through setOnClick and dismisses.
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

class ShouHouReaonDialog(context: Context) : BottomBaseDialog<ShouHouReaonDialog>(context) {

    private val customView: View =
        LayoutInflater.from(context).inflate(R.layout.dialog_shouhou_reaon, null)
    private var onClickLister: OnClickLister? = null
    /**
     * An empty string means nothing has been chosen yet; the submit handler checks exactly this
     * value.
     */
    private var reason: String = ""

    override fun onCreateView(): View {
        return customView
    }

    /**
     * Returns this so the call can be chained. Without a listener, a valid submit still dismisses
     * but reports nothing.
     */
    fun setOnClick(onClickLister: OnClickLister): ShouHouReaonDialog {
        this.onClickLister = onClickLister
        return this
    }

    override fun setUiBeforShow() {

        val tvCommit = customView.findViewById<View>(R.id.tvCommit)
        tvCommit.clickDelay {
            if (reason == "") {
                CommonTools.toastShort("请选择申请原因")
                return@clickDelay
            }
            onClickLister?.onClick(reason)
            dismiss()
        }

        val tvOne = customView.findViewById<TextView>(R.id.tvOne)
        val tvTwo = customView.findViewById<TextView>(R.id.tvTwo)
        val tvThree = customView.findViewById<TextView>(R.id.tvThree)
        tvOne.clickDelay {
            // The reported reason is the label the view displays, not an index, so changing the
            // layout text changes what the listener receives.
            reason = tvOne.text.toString()
            tvOne.isSelected = true
            tvTwo.isSelected = false
            tvThree.isSelected = false
        }

        tvTwo.clickDelay {
            reason = tvTwo.text.toString()
            tvTwo.isSelected = true
            tvOne.isSelected = false
            tvThree.isSelected = false
        }

        tvThree.clickDelay {
            reason = tvThree.text.toString()
            tvThree.isSelected = true
            tvTwo.isSelected = false
            tvOne.isSelected = false
        }
    }

    interface OnClickLister {
        fun onClick(reason: String)
    }
}
