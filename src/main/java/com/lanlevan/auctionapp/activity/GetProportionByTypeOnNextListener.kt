/*
 * Parses the commission rate from a BaseHaveStringM and writes it into the detail screen's
 * tvBianHao view as 佣金： plus the rate plus %. For data "5" the text is 佣金：5%.
 */
package com.lanlevan.auctionapp.activity

import android.widget.TextView
import com.google.gson.Gson
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.bean.BaseHaveStringM
import com.lanlevan.auctionapp.util.CommonTools

/** 解析佣金比例。 */
class GetProportionByTypeOnNextListener(private val json: String, private val activity: GoodsDetailActivity) : CommonTools.OnParsingReturnListener {
    override fun onParsingSuccess() {
        val commissionBean = Gson().fromJson(json, BaseHaveStringM::class.java)
        commissionBean?.apply {
            activity.findViewById<TextView>(R.id.tvBianHao).text = "佣金：" + data + "%"
        }
    }
}
