/*
 * Parses the auction agreement and shows it in XieYiDialog. When the user agrees, the activity's
 * xieYiAgree is set and chuJia is called with the bid type and price this listener was built with,
 * so the bid waiting on the agreement goes ahead. Declining does nothing.
 */
package com.lanlevan.auctionapp.activity

import com.google.gson.Gson
import com.lanlevan.auctionapp.bean.XieYiM
import com.lanlevan.auctionapp.dialog.XieYiDialog
import com.lanlevan.auctionapp.util.CommonTools

/** 解析拍卖协议并弹窗。 */
class SelectPmProtocolByIdOnNextListener(private val json: String, private val activity: GoodsDetailActivity, private val type: Int, private val price: String) : CommonTools.OnParsingReturnListener {
    override fun onParsingSuccess() {
        val data = Gson().fromJson(json, XieYiM::class.java).data
        XieYiDialog(activity, data!!).setOnDialogClickListener(object : XieYiDialog.OnDialogClickListener {
            override fun onClick(isAgree: Boolean) {
                if (isAgree) {
                    activity.xieYiAgree = true
                    activity.chuJia(type, price)
                }
            }
        }).show()
    }
}
