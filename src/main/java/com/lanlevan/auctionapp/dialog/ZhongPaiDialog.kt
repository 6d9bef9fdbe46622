/*
 * Dialog at 80% width that shows a user's name and avatar, taken from the userName and userPic
 * passed in. setUiBeforShow puts the name into tvUserName and loads the picture into the rounded
 * image view through CommonTools.showGlideRoundedImage. It also makes ivCommit dismiss the dialog
 * and then call the listener from setOnDialogClickListener, if one was set.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.flyco.dialog.widget.base.BaseDialog
import com.makeramen.roundedimageview.RoundedImageView
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

class ZhongPaiDialog(context: Context, userName: String, userPic: String) :
    BaseDialog<ZhongPaiDialog>(context) {
    /**
     * Public and mutable; the views are filled only in setUiBeforShow, so a change made before the
     * dialog is shown is picked up.
     */
    var userName = userName
    var userPic = userPic
    private val customView: View = LayoutInflater.from(context).inflate(R.layout.dialog_zhongpai, null)
    private var onDialogClickListener: OnDialogClickListener? = null
    private val myContext =context

    override fun onCreateView(): View {
        widthScale(0.8f)
        return customView
    }

    interface OnDialogClickListener {
        fun onClick()
    }

    fun setOnDialogClickListener(onDialogClickListener: OnDialogClickListener): ZhongPaiDialog {
        this.onDialogClickListener = onDialogClickListener
        return this
    }


    override fun setUiBeforShow() {
         val tvUserName = customView.findViewById<TextView>(R.id.tvUserName)
        val ivAvatar = customView.findViewById<RoundedImageView>(R.id.ivAvatar)

        tvUserName.text = userName

        CommonTools.showGlideRoundedImage(myContext, userPic, ivAvatar)

        val ivCommit = customView.findViewById<View>(R.id.ivCommit)
        ivCommit.clickDelay {
            dismiss()

            onDialogClickListener?.let {
                it.onClick()
            }

        }
    }

}
