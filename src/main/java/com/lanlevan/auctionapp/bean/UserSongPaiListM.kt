package com.lanlevan.auctionapp.bean

/**
 * A page of the user's own listings, consignments (寄拍) or fast auctions (快拍), with the lot's
 * status code.
 */
class UserSongPaiListM {
    var code: String? = null
    var msg: String? = null
    var data: DataBean? = null

    class DataBean {
        var rows: ArrayList<RowBean> = ArrayList()

        class RowBean {
            var id: String? = null
            var name: String? = null
            var picture: String? = null
            // status is an Int here, unlike the text status in PaiMaiListM.
            var status: Int = 0
            var currentPrice: String? = null
            var reservePrice: String? = null
            var cancelReason: String? = null
            var startTime: String? = null
            var endTime: String? = null
            var fuWuFei: String? = null
            // A number here, while the other amounts are text.
            var earnestMoney: Float = 0f
        }
    }
}
