package com.lanlevan.auctionapp.bean

/**
 * A page of the wallet's income and expense rows. type: 1 top-up, 2 withdrawal, 3 payment,
 * 4 credited, 5 failed withdrawal, 6 deposit returned, 7 failed deal returned, 8 after-sale refund.
 */
class LiuShuiListM {
    var code: String? = null
    var msg: String? = null
    var data: DataBean? = null

    class DataBean {
        var rows: ArrayList<RowBean> = ArrayList()

        class RowBean {
            var createTime: String? = null
            // An absent type gives 0, which matches none of 1 to 8.
            var type: Int = 0
            var money: String? = null
        }
    }
}
