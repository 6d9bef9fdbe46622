/*
 * Parses the goods detail JSON it was built with, hands the data to updateUI and keeps it in
 * goodsDetailM. It then starts a thread that waits 10 seconds and calls getGoodsDetail, so each
 * success schedules the next refresh.
 */
package com.lanlevan.auctionapp.activity

import com.google.gson.Gson
import com.lanlevan.auctionapp.bean.GoodsDetailM
import com.lanlevan.auctionapp.util.CommonTools

/** 解析商品详情并循环刷新。 */
class GetGoodsDetailOnNextListener(private val json: String, private val activity: GoodsDetailActivity) : CommonTools.OnParsingReturnListener {
    override fun onParsingSuccess() {
        val goodsBean = Gson().fromJson(json, GoodsDetailM::class.java)
        goodsBean.data?.apply {
            activity.updateUI(this)
            activity.goodsDetailM = this
        }


        object : Thread() {
            override fun run() {
                sleep(10000)
                activity.getGoodsDetail()
            }
        }.start()
    }
}
