/*
 * Click listener for ZhongPaiDialog; a click takes no action.
 */
package com.lanlevan.auctionapp.activity

import com.lanlevan.auctionapp.dialog.ZhongPaiDialog

/** 中拍弹窗点击监听。 */
class ZhongPaiDialogClickListener : ZhongPaiDialog.OnDialogClickListener {
    override fun onClick() {

    }
}
