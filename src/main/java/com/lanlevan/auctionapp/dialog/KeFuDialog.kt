/*
 * Bottom-anchored dialog that shows the content string in tvMessage and closes on ivClose. It has
 * no callback, so it only displays text. content is read in setUiBeforShow, so reassigning it
 * before showing changes the text.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.flyco.dialog.widget.base.BottomBaseDialog
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.view.clickDelay

class KeFuDialog(context: Context, var content: String) :
    BottomBaseDialog<KeFuDialog>(context) {

    private val customView: View =
        LayoutInflater.from(context).inflate(R.layout.dialog_kefu, null)

    override fun onCreateView(): View {
        return customView
    }

    override fun setUiBeforShow() {
        customView.findViewById<ImageView>(R.id.ivClose).clickDelay {
            dismiss()
        }
        customView.findViewById<TextView>(R.id.tvMessage).text = content
    }
}
