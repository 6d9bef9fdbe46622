/*
 * Centered dialog that collects a payment password through a PasswordView and passes it to a
 * listener once entry is finished. Keystroke updates from typing are ignored; only the finish
 * callback acts. The dialog then closes itself, and closing it with the close icon never calls the
 * listener.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.flyco.dialog.widget.base.BaseDialog
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.view.PasswordView
import com.lanlevan.auctionapp.view.clickDelay

class PayPassDialog(context: Context) : BaseDialog<PayPassDialog>(context) {
    private var onDialogClickListener: OnDialogClickListener? = null
    private val customView =
        LayoutInflater.from(context).inflate(R.layout.dialog_pay_pass, null)

    fun setOnDialogClickListener(onDialogClickListener: OnDialogClickListener): PayPassDialog {
        this.onDialogClickListener = onDialogClickListener
        return this
    }

    override fun onCreateView(): View {
        // Sets the dialog to 90% of the screen width before its view is returned.
        widthScale(0.9f)
        return customView
    }


    override fun setUiBeforShow() {
        val ivClose = customView.findViewById<View>(R.id.ivClose)
        ivClose.clickDelay {
            dismiss()
        }
        val passwordView = customView.findViewById<PasswordView>(R.id.passwordView)


        passwordView.setOnResultListener(object : PasswordView.OnResultListener {
            override fun typing(s: String?) {

            }

            override fun finish(s: String?) {
                // The password goes with the payment request; the server checks it.
                onDialogClickListener?.onClick(s ?: "")
                // Closes only after the listener has run, so one finished entry gives one
                // callback.
                dismiss()
            }

        })

    }

    interface OnDialogClickListener {
        fun onClick(pass: String)
    }
}
