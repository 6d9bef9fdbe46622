package com.lanlevan.auctionapp.bean

/**
 * A lot's bid history, newest first. A non-empty cryptonym is an anonymous bid; isAuto 1 is a
 * bid placed by an automatic bid.
 */
class BidListM {
    var code: String? = null
    var msg: String? = null
    var data: DataBean? = null

    class DataBean {
        var rows: ArrayList<RowBean> = ArrayList()

        class RowBean {
            var cryptonym: String? = null
            var avatar: String? = null
            // Nullable: a JSON null gives null, so compare with 1 rather than unbox.
            var isAuto: Int? = 0
            var nickName: String? = null
            var createTime: String? = null
            var bidPrice: String? = null
        }
    }
}
