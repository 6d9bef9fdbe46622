package com.lanlevan.auctionapp.bean

/**
 * An after-sale request: type "1" is return and refund, otherwise refund only.
 */
class ShouHouDetailM {
    var code: String? = null
    var msg: String? = null
    var data: DataBean? = null

    class DataBean {
        var picture: String? = null
        var name: String? = null
        var money: String? = null
        /**
         * Any value but "1", null included, is refund only.
         */
        var type: String? = null
        var reaon: String? = null
        var textExplain: String? = null
        var pictureExplain: String? = null
    }
}
