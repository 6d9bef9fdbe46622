/*
 * Parses the user record, stores it as JSON in Constans.userInfo and sets the activity's
 * userBalance from the balance string through BigDecimal. For example, "12.50" becomes 12.5f, and
 * a balance that is not a number throws.
 */
package com.lanlevan.auctionapp.activity

import com.google.gson.Gson
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.util.CommonTools
import java.math.BigDecimal

/** 解析拍卖用户余额。 */
class SelectPmUserByIdOnNextListener(private val json: String, private val activity: GoodsDetailActivity) : CommonTools.OnParsingReturnListener {
    override fun onParsingSuccess() {
        val dataBean = Gson().fromJson(json, LoginResultM::class.java).data
        dataBean?.apply {
            Constans.userInfo = Gson().toJson(this)
            activity.userBalance = BigDecimal(balance).toFloat()
        }
    }
}
