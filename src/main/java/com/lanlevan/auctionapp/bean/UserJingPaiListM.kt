package com.lanlevan.auctionapp.bean

/**
 * A page of the lots the user won, with the order's status and any after-sale request
 * (afterSaleStatus "0" is still open).
 */
class UserJingPaiListM {
    var code: String? = null
    var msg: String? = null
    var data: DataBean? = null

    class DataBean {
        var rows: ArrayList<RowBean> = ArrayList()

        class RowBean {
            var id: String? = null
            var picture: String? = null
            var orderNumber: String? = null
            var name: String? = null
            var winAuctionPrice: String? = null
            // status is an Int here, while afterSaleStatus is compared as text ("0").
            var status: Int = 0
            var afterSaleType: Int = 0
            var afterSaleStatus: String? = null
        }
    }
}
