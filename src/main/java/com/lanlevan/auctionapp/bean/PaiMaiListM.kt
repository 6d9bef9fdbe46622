package com.lanlevan.auctionapp.bean

/**
 * A page of lots (or, for sessions, of auction sessions). status is "8" before the start, "9"
 * while bidding; isFocus "1" is a lot the user follows.
 */
class PaiMaiListM {
    var code: String? = null
    var msg: String? = null
    var data: DataBean? = null

    class DataBean {
        var rows: ArrayList<RowBean> = ArrayList()

        class RowBean {
            var id: String? = null
            var name: String? = null
            var picture: String? = null
            // Kept as text here: compare with "9", not with the Int 9 GoodsDetailM uses.
            var status: String? = null
            var startingPrice: String? = null
            var currentPrice: String? = null
            var startTime: String? = null
            var endTime: String? = null
            var userNewestBid: String? = null
            var bidStatus: String? = null

            // "1" is followed; any other value, null included, is not.
            var isFocus: String? = null
        }
    }
}
