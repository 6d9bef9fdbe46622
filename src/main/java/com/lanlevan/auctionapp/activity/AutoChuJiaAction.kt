/*
 * Runs when automatic bidding is requested for an item and picks a step from the item's status and
 * earnest-money flag. A status other than 9 gets a toast. An unpaid deposit opens a confirm dialog
 * that leads to top-up or to the activity's payment call, and a paid deposit opens the auto-bid
 * dialog.
 */
package com.lanlevan.auctionapp.activity

import android.content.Intent
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.activity.user.ChongZhiActivity
import com.lanlevan.auctionapp.bean.GoodsDetailM
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.dialog.ZiDongChuJiaDialog
import com.lanlevan.auctionapp.util.CommonTools

/** 自动出价设置：开拍后可用，未缴纳保证金时先提示缴纳。 */
class AutoChuJiaAction(private val bean: GoodsDetailM.DataBean, private val activity: GoodsDetailActivity) : () -> Unit {
    override fun invoke() {
        if (bean.status != 9) {
            CommonTools.toastShort("请在开拍后设置")
        } else {
            // Only 0 counts as unpaid; any other value goes straight to the auto-bid dialog.
            if (bean.payEarnestMoney == 0) {
                MyBaseDialog(activity).setMessageText("需缴纳" + bean.earnestMoney + "元保证金可参加！是否缴纳？").setRightText("缴纳").setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        // Checked when the confirm button is tapped: an earnest of 500 against a
                        // balance of 300 opens the top-up prompt instead of paying.
                        if (bean.earnestMoney > activity.userBalance) {
                            MyBaseDialog(activity).setMessageText("余额不足，是否充值？").setRightText("充值").setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                                override fun onClick() {
                                    activity.startActivity(Intent(activity, ChongZhiActivity::class.java))

                                }
                            }).show()
                        } else {
                            activity.auctionPayEarnestMoney(1, "")
                        }
                    }
                }).show()

            } else {
                ZiDongChuJiaDialog(activity, Constans.userId, activity.goodsId).setOnClick(object : ZiDongChuJiaDialog.OnClickLister {
                    override fun onClick() {

                    }
                }).show()
            }

        }
    }
}
