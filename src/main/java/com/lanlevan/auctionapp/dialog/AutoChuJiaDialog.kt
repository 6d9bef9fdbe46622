package com.lanlevan.auctionapp.dialog

import com.lanlevan.auctionapp.activity.AutoChuJiaAction
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.bean.GoodsDetailM

/**
 * The goods detail screen's automatic bid: AutoChuJiaAction checks the lot and the deposit, then
 * opens ZiDongChuJiaDialog.
 */
class AutoChuJiaDialog(private val activity: GoodsDetailActivity, private val bean: GoodsDetailM.DataBean) {
    /**
     * The arguments are swapped relative to AutoChuJiaAction's constructor: bean first, then
     * activity.
     */
    fun show() = AutoChuJiaAction(bean, activity).invoke()
}
