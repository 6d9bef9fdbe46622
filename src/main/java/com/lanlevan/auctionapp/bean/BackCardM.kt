package com.lanlevan.auctionapp.bean

/**
 * The platform's bank account for a top-up by bank transfer.
 */
class BackCardM {
    var code: String? = null
    var msg: String? = null
    /**
     * Null when the reply has no data.
     */
    var data: DataBean? = null

    class DataBean {
        var bankName: String? = null
        var accountName: String? = null
        var cardNumber: String? = null
    }
}
