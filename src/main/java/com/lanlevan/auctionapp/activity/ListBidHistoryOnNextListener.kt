/*
 * Parses the bid history JSON, shows the total row count and copies at most the first five rows
 * into the activity's mBidListM. It then asks recyclerViewJiLu's adapter to redraw, and a thread
 * waits 10 seconds before calling listBidHistory again.
 */
package com.lanlevan.auctionapp.activity

import android.widget.TextView
import com.google.gson.Gson
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.bean.BidListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.NoScrollRecyclerView

/** 解析竞价记录并循环刷新。 */
class ListBidHistoryOnNextListener(private val json: String, private val activity: GoodsDetailActivity) : CommonTools.OnParsingReturnListener {
    override fun onParsingSuccess() {
        val jiLuBean = Gson().fromJson(json, BidListM::class.java)
        jiLuBean.data?.apply {
            activity.mBidListM.clear()
            // The count covers every row returned, e.g. 拍卖纪录12条 for 12 rows, while mBidListM keeps
            // only five of them.
            activity.findViewById<TextView>(R.id.tvJiLuNumber).text = "拍卖纪录" + rows.size + "条"
            var index = 0
            for (r in rows) {
                if (index < 5) {
                    activity.mBidListM.add(r)
                } else {
                    break
                }
                index++
            }

            activity.findViewById<NoScrollRecyclerView>(R.id.recyclerViewJiLu).adapter?.notifyDataSetChanged()
        }
        object : Thread() {
            override fun run() {
                sleep(10000)
                activity.listBidHistory()
            }
        }.start()
    }
}
