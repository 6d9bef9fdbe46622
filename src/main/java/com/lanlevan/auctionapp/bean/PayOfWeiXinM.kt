package com.lanlevan.auctionapp.bean

/**
 * A WeChat Pay top-up: the payment request's parameters, under orderString.
 */
class PayOfWeiXinM {
    var code: String? = null
    var msg: String? = null
    /**
     * Here orderString is an object, unlike the plain string in BaseHaveStringM.
     */
    var orderString: DataBean? = null

    class DataBean {
        var appid: String? = null
        var partnerid: String? = null
        var prepayid: String? = null
        var noncestr: String? = null
        var timestamp: String? = null
        var sign: String? = null
    }
}
