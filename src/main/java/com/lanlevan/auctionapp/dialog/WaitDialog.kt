/*
 * Waiting dialog at 85% width that only shows its layout. It wires no controls, so closing is left
 * to the caller or the base dialog.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.flyco.dialog.widget.base.BaseDialog
import com.lanlevan.auctionapp.R

class WaitDialog(context: Context) : BaseDialog<WaitDialog>(context) {

    private val customView: View =
        LayoutInflater.from(context).inflate(R.layout.dialog_waiting, null)

    override fun onCreateView(): View {
        widthScale(0.85f)
        return customView
    }

    override fun setUiBeforShow() {

    }

}
