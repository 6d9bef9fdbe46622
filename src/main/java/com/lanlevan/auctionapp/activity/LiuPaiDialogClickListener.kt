/*
 * Click listener for LiuPaiDialog; its onClick does nothing.
 */
package com.lanlevan.auctionapp.activity

import com.lanlevan.auctionapp.dialog.LiuPaiDialog

/** 流拍弹窗点击监听。 */
class LiuPaiDialogClickListener : LiuPaiDialog.OnDialogClickListener {
    override fun onClick() {

    }
}
