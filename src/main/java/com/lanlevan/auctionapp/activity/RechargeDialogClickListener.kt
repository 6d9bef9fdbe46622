/*
 * When the dialog's button is clicked, opens ChongZhiActivity from the goods detail activity.
 */
package com.lanlevan.auctionapp.activity

import android.content.Intent
import com.lanlevan.auctionapp.activity.user.ChongZhiActivity
import com.lanlevan.auctionapp.dialog.MyBaseDialog

/** 跳转充值页。 */
class RechargeDialogClickListener(private val activity: GoodsDetailActivity) : MyBaseDialog.OnDialogClickListener {
    override fun onClick() {
        activity.startActivity(Intent(activity, ChongZhiActivity::class.java))
    }
}
