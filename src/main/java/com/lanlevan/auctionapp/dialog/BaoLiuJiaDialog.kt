/*
 * Collects one or two prices in a half-width dialog. Type 2 shows the llQiPaiJia row and requires
 * both etQiPaiJia and etBaoLiuJia. Other types require only etBaoLiuJia. A caller registers an
 * OnClickLister through setOnClick. The confirm button validates the fields, fires that listener,
 * which reads the values through getContent, and then dismisses.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.flyco.dialog.widget.base.BaseDialog
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

/**
 * Only 1 and 2 get their own branches. Any other type validates like type 1 but gets the
 * comma-joined form from getContent.
 */
class BaoLiuJiaDialog(context: Context, val type: Int) : BaseDialog<BaoLiuJiaDialog>(context) {

    private val customView: View =
        LayoutInflater.from(context).inflate(R.layout.dialog_baoliujia_qipaijia, null)

    /**
     * Both fields are looked up once at construction because getContent and the confirm handler
     * both read them.
     */
    private val etQiPaiJia: EditText = customView.findViewById(R.id.etQiPaiJia)
    private val etBaoLiuJia: EditText = customView.findViewById(R.id.etBaoLiuJia)

    override fun onCreateView(): View {
        widthScale(0.5f)
        return customView
    }

    /**
     * Stays null until setOnClick is called. Confirm then passes validation and only dismisses.
     */
    private var onClickLister:OnClickLister? = null

    interface OnClickLister {
        fun onClick()
    }

    fun setOnClick(onClickLister: OnClickLister): BaoLiuJiaDialog {
        this.onClickLister = onClickLister
        return this
    }

    interface ResultEditListener {
        fun CancleListener()
        fun SureListener(content: String)
    }


    /**
     * Reads the fields as they are, with no empty check. For type 1 it returns only etBaoLiuJia.
     * Otherwise it joins both with a comma, e.g. "100" and "80" give "100,80".
     */
    fun getContent(): String{
        if (type == 1) {
            return etBaoLiuJia.text.toString()
        } else {
            return etQiPaiJia.text.toString() + "," + etBaoLiuJia.text
        }
    }

    override fun setUiBeforShow() {
        val llQiPaiJia = customView.findViewById<ConstraintLayout>(R.id.llQiPaiJia)
        // Only type 2 sets the row visible. Other types leave it at the visibility the layout
        // gives it.
        if (type == 2) {
            llQiPaiJia.visibility = View.VISIBLE
        }
        customView.findViewById<ImageView>(R.id.ivClose).clickDelay {
            dismiss()
        }
        customView.findViewById<Button>(R.id.cancelBtn).clickDelay {
            dismiss()
        }
        // Validates input: it shows a toast for an empty required field; once the required prices
        // are filled in it calls the listener, which can read getContent, and dismisses.
        customView.findViewById<Button>(R.id.confirmBtn).clickDelay {

            // Each empty check returns at once, so a tap shows at most one toast. isEmpty lets a
            // blank made of spaces through.
            if (type == 2) {
                if (etQiPaiJia.text.toString().isEmpty()) {
                    CommonTools.toastShort("请输入起拍价")
                    return@clickDelay
                }
                if (etBaoLiuJia.text.toString().isEmpty()) {
                    CommonTools.toastShort("请输入保留价")
                    return@clickDelay
                }


            } else {
                if (etBaoLiuJia.text.toString().isEmpty()) {
                    CommonTools.toastShort("请输入保留价")
                    return@clickDelay
                }

            }
            // The listener runs before dismiss, while the fields still hold the entered values.
            onClickLister?.onClick()
            dismiss()

        }

    }

}
